/*
 * Builds binary request packets, encrypts them with TeaCipher, queues them on a RequestDispatcher
 * and turns the XML replies into tables for a GameSession. request merges stored settings and
 * input values into the request's parameter table. buildPacket wraps encodeParams output in a
 * framed header. request then picks a base URL and enqueues an HttpRequest with this object as its
 * callback. onComplete decodes the reply body with decodeTables and hands the same array to the
 * listener's processResponses and then endResponses, while onError forwards the error text. start,
 * stop and cancelAll pass straight through to the dispatcher.
 */
package com.tencent.mbox;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PacketSender implements Callback {

	private RequestDispatcher transport;

	private GameSession listener;
	
	private MBoxCore context;
	
	public PacketSender(MBoxCore context, GameSession listener) {
		this.listener = listener;
		this.context = context;
		
		this.transport = new RequestDispatcher(context, 20);
	}

	/**
	 * Writes the value big-endian into two bytes at index, so 300 (0x012C) becomes 0x01, 0x2C; the
	 * caller must leave room for both bytes.
	 */
	private static void putShort(byte[] out, int index, short value) {
		out[index] = (byte) (value >> 8);
		out[index + 1] = (byte) (value);
	}

	/**
	 * Returns null when the request or its encoded parameters are null; otherwise it lays out the
	 * frame as start byte, total length, fixed fields, length-prefixed title and "_uuid" setting,
	 * version, body and end byte.
	 */
	private byte[] buildPacket(RequestParams request) {
		if (request == null)
			return null;
		byte[] body = encodeParams(request.params);
		if (body == null)
			return null;
		
		// 手动将 title 编码为 UTF-8
		byte[] username = new byte[0];
		String str = context.title;
		if (str != null) {
			int count = str.length();
			// Four bytes per char is the most any branch below writes, so the buffer cannot
			// overflow.
			byte[] buffer = new byte[count << 2];
			int pos = 0;
			for (int i = 0; i < count; i++) {
				char ch = str.charAt(i);
				// Chooses the byte count by code point range; for example 'é' (233) takes the
				// second branch and becomes 0xC3, 0xA9.
				if (ch < 128) {
					buffer[pos++] = (byte) ch;
				} else if (ch < 2048) {
					buffer[pos++] = (byte) (ch >> 6 & 31 | 192);
					buffer[pos++] = (byte) (ch & 63 | 128);
				} else if (ch < 65536) {
					buffer[pos++] = (byte) (ch >> 12 & 15 | 224);
					buffer[pos++] = (byte) (ch >> 6 & 63 | 128);
					buffer[pos++] = (byte) (ch & 63 | 128);
				} else if (ch < 2097152) {
					buffer[pos++] = (byte) (ch >> 18 & 7 | 240);
					buffer[pos++] = (byte) (ch >> 12 & 63 | 128);
					buffer[pos++] = (byte) (ch >> 6 & 63 | 128);
					buffer[pos++] = (byte) (ch & 63 | 128);
				}
			}

			// Trims the working buffer to the pos bytes actually written.
			username = new byte[pos];
			for (int i = 0; i < pos; i++) {
				username[i] = buffer[i];
			}
		}

		// The title field is capped at 32 bytes, cut at a byte boundary rather than a character
		// boundary.
		int nameLen = (username.length > 32) ? 32 : username.length;
		String skey = "";
		// Without an "_uuid" setting the key stays empty and is sent as a zero-length field.
		if (context.settings.containsKey("_uuid")) {
			skey = (String)context.settings.get("_uuid");
		}
		byte[] skeyBytes = new byte[0];
		try {
			skeyBytes = skey.getBytes("UTF-8");
		} catch (Exception e) {
			try {
				skeyBytes = skey.getBytes("UTF-8");
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e.printStackTrace();
		}
		
		// 25 covers the 23 fixed header bytes plus the title length short, 2 is the key length
		// short, 4 the zero word, 2 the version and 1 the end marker; empty title, empty key and
		// an empty parameter table (2 bytes) give 36.
		int len = 25 + 2 + nameLen + skeyBytes.length + 4 + 2 + body.length + 1;
		byte[] out = new byte[len];
		
		short ver = request.version;
		int j = 0;
		out[j++] = 2; // 起始标记
		
		// The length counts the whole frame, start and end markers included.
		putUInt32(out, j, len);
		j += 4;
		
		putShort(out, j, (short) 100);
		j += 2;
		
		final int skeySize = 4;
		putUInt32(out, j, skeySize);
		j += 4;
		
		putUInt32(out, j, context.margin);
		j += 4;
		
		putUInt32(out, j, context.padding);
		j += 4;
		
		putUInt32(out, j, context.gridCount);
		j += 4;
		
		putShort(out, j, (short) nameLen);
		j += 2;
		
		System.arraycopy(username, 0, out, j, nameLen);
		j += nameLen;
		
		putShort(out, j, (short) skeyBytes.length);
		j += 2;
		
		System.arraycopy(skeyBytes, 0, out, j, skeyBytes.length);
		j += skeyBytes.length;
		
		putUInt32(out, j, 0);
		j += 4;
		
		putShort(out, j, ver);
		j += 2;
		
		System.arraycopy(body, 0, out, j, body.length);
		j += body.length;
		
		out[j++] = 3; // 结束标记
		
		// Every write advanced j, so a mismatch with the precomputed length returns null, and
		// request then sends a GET with no body.
		if (len == j) {
			// The whole frame is encrypted; a new cipher is made each call because TeaCipher keeps
			// per-run state in its fields.
			return new TeaCipher().encrypt(out, "REPLACE_WITH_KEY".getBytes());
		}
		
		return null;
	}

	/**
	 * Encodes the table as a 2-byte entry count followed by entries of one key-length byte, UTF-8
	 * key, 2-byte value length and UTF-8 value, so {"a":"bc"} gives 00 01 01 61 00 02 62 63.
	 * Entries follow Hashtable enumeration order. Keys and values must be Strings; any exception,
	 * such as a null or non-String value, yields null.
	 */
	public static byte[] encodeParams(Hashtable params) {
		if (params == null) {
			return null;
		}
		byte[] stream = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int count = params.size();
		int j;
		try {
			Enumeration e = params.keys();
			byte[] countBytes = new byte[2];
			putShort(countBytes, 0, (short) count);
			out.write(countBytes);
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				byte[] keyBytes = key.getBytes("UTF-8");
				j = keyBytes.length;
				String value = (String) params.get(key);
				byte[] valueBytes = value.getBytes("UTF-8");
				// Adds one byte for the key length and two for the value length.
				j += 3;
				j += valueBytes.length;
				byte[] elem = new byte[j];
				// The key length is stored in a single byte, so key byte lengths must stay below
				// 256.
				elem[0] = (byte) keyBytes.length;
				int offset = 1;
				System.arraycopy(keyBytes, 0, elem, offset, keyBytes.length);

				offset += keyBytes.length;
				putShort(elem, offset, (short) valueBytes.length);
				offset += 2;
				System.arraycopy(valueBytes, 0, elem, offset, valueBytes.length);
				out.write(elem);
			}

			stream = out.toByteArray();
		} catch (Exception pex) {
			stream = null;
			pex.printStackTrace();
		}
		return stream;
	}
	
	
	/**
	 * Writes the low 32 bits of len big-endian, so 36 becomes 00 00 00 24; int arguments are
	 * sign-extended, so negatives write their two's-complement bytes.
	 */
	private static void putUInt32(byte[] out, int off, long len) {
		int mask = 0xff;
		out[off] = (byte) ((len >> 24) & mask);
		out[off + 1] = (byte) ((len >> 16) & mask);
		out[off + 2] = (byte) ((len >> 8) & mask);
		out[off + 3] = (byte) (len & mask);
	}
	
	/**
	 * Reverses putShort; masking the low byte stops sign extension, so 0x01, 0x2C reads back as
	 * 300.
	 */
	public static short readShort(byte[] data, int offset) {
		return (short)((data[offset] << 8) 
				| (data[offset + 1] & 0xff));
	}
	
	/**
	 * 解析返回之后的数据
	 */
	private static Hashtable[] decodeTables(byte[] stream) {
		// Produces one table per parsed XML element, holding "type" mapped to the tag name plus
		// each attribute name mapped to its value. Decoding or parse failures return null.
		Hashtable[] ret;
		XmlParser parser;
		try {
			final String xml = new String(stream, "UTF-8");
			parser = new XmlParser();
			parser.parse(xml);
			ret = new Hashtable[parser.getElementCount()];
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// 出错时返回已解析的部分
		try {
			// If an exception stops this loop, entries after the failing element stay null in the
			// returned array.
			for (int i = 0; i < ret.length; i++) {
				ret[i] = new Hashtable(10);
				XmlTag tag = parser.getElement(i);
				ret[i].put("type", tag.name);
				for (int j = 0; j < tag.attributes.size(); j++) {
					XmlAttribute attribute = (XmlAttribute) (tag.attributes.size() == 0 ? null : tag.attributes.elementAt(j));
					// Attributes are put after "type", so an attribute named "type" replaces the
					// tag name.
					ret[i].put(attribute.getName(), attribute.getValue());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * Records the request on the main screen, cancels queued work when the listener state is 1 and
	 * resets the listener before anything is sent.
	 */
	public final void request(RequestParams request,InputItem[] items) {
		context.getMainScreen().request = request;
		if (listener.state == 1) {
			transport.cancelAll();
		}
		listener.reset();
		// URLs starting with "http" are opened by the platform and never produce a packet.
		if (request.url != null && request.url.startsWith("http")) {
			try {
				context.midlet.platformRequest(request.url);
			} catch (javax.microedition.io.ConnectionNotFoundException ex1) {
				ex1.printStackTrace();
			}
			return;
		}

		if (request.params == null)
			request.params = new Hashtable();
		// Values for paramNames come from the stored settings; input items are put afterwards, so
		// an item with the same name overrides the setting.
		if (request.paramNames != null)
			for (int i = 0; i < request.paramNames.length; i++)
				request.params.put(request.paramNames[i], GameSession.getString(
						context.settings, request.paramNames[i]));

		if(items!=null){
			for (int i = 0; i < items.length; i++) {
				request.params.put(items[i].getName(), items[i].getText());
			}
		}
		
		byte[] stream = buildPacket(request);
		String urlNode = request.url;
		// An empty or blank url falls back to the "main" node, which is then appended directly to
		// the chosen base URL.
		if (urlNode == null || urlNode.trim().length() == 0) {
			urlNode = "main";
		}
		String url;
		// A margin of exactly 888888 picks the fallback or game base URL depending on debug mode;
		// any other margin uses the primary base.
		if (context.margin == 888888) {
			if (MBoxCore.debugMode) {
				StringBuffer address = new StringBuffer(String.valueOf(HttpRequest.fallbackUrl));
				url = address.append(urlNode).toString();
			} else {
				StringBuffer address = new StringBuffer(String.valueOf(HttpRequest.gameUrl));
				url = address.append(urlNode).toString();
			}
		} else {
			StringBuffer address = new StringBuffer(String.valueOf(HttpRequest.primaryUrl));
			url = address.append(urlNode).toString();
		}
		HttpRequest req = new HttpRequest(url, stream, this);
		// A null packet is sent as GET, a built packet as POST.
		if (stream == null) {
			req.setMethod("GET");
		} else {
			req.setMethod("POST");
		}
		this.transport.enqueue(req);
	}

	@Override
	public final void onComplete(HttpRequest response) {
		byte[] stream = response.getBody();
		if (stream != null) {
			// tables may be null when parsing failed; it is still passed to both listener calls,
			// and a null body skips them.
			Hashtable[] tables = decodeTables(stream);
			this.listener.processResponses(tables);
			this.listener.endResponses(tables);
		}
	}

	@Override
	public final void onError(HttpRequest response) {
		this.listener.displayMessage(response.getErrorText());
	}

	public final void start() {
		this.transport.start();
	}

	public final void stop() {
		this.transport.stop();
	}

	public final void cancelAll() {
		this.transport.cancelAll();
	}
}
