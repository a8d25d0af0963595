/*
 * Stand-in for the game platform's message-box server, which is not part of this project: a small
 * HTTP server on 127.0.0.1 for runs and tests. It decodes the client's packets (the layout
 * PacketSender.buildPacket writes, encoded with the TEA variant of TeaCipher and its key) and
 * answers each path in the markup XmlParser reads, from what it was sent. Login takes any non-empty
 * number with any password (the client sends the password's MD5); payment always answers unpaid.
 */
package com.tencent.mbox.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class MboxServer implements HttpHandler {

	static final byte[] KEY = "REPLACE_WITH_KEY".getBytes();

	/** One decoded request packet */
	public static final class Packet {
		public String title, uuid;
		public int margin, padding, gridCount, version;
		public Hashtable params = new Hashtable();
	}

	/** The last packet received, for tests */
	public static volatile Packet last;

	private final Hashtable sessions = new Hashtable(); // uid -> sid
	private final Hashtable scores = new Hashtable(); // uid -> score
	private final Random random = new Random();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new MboxServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("mbox stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		InputStream body = exchange.getRequestBody();
		for (int b; (b = body.read()) >= 0;) {
			in.write(b);
		}
		Packet packet = in.size() > 0 ? decode(in.toByteArray()) : new Packet();
		last = packet;
		String path = exchange.getRequestURI().getPath().substring(1);
		String query = exchange.getRequestURI().getQuery();
		byte[] page;
		synchronized (this) {
			page = ("<tml>" + answer(path, query, packet.params) + "</tml>").getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, page.length);
		exchange.getResponseBody().write(page);
		exchange.close();
	}

	private static String get(Hashtable params, String key) {
		String value = (String) params.get(key);
		return value == null ? "" : value;
	}

	private static String struct(int id, String uid, String score) {
		return "<struct id=\"" + id + "\" uid=\"" + uid + "\" nickName=\"" + uid + "\" level=\"1\" score=\"" + score + "\"/>";
	}

	private static String loginPage() {
		return "<a text=\"号码\"/><br/><input name=\"uin\" mode=\"2\" maxLen=\"12\"/><br/>"
				+ "<a text=\"密码\"/><br/><input name=\"pwd\" mode=\"65536\" maxLen=\"16\"/><br/>"
				+ "<button text=\"登录\" href=\"login.m\"/>";
	}

	private String answer(String path, String query, Hashtable params) {
		String uid = get(params, "_uid");
		boolean loggedIn = uid.length() > 0 && get(params, "_sid").equals(sessions.get(uid));
		if (path.equals("loginInput.m")) {
			return loginPage();
		} else if (path.equals("login.m")) {
			String uin = get(params, "uin");
			if (uin.length() == 0) {
				return loginPage() + "<return id=\"1\" code=\"1\" msg=\"请输入号码\"/>";
			}
			String sid = Long.toHexString(random.nextLong());
			sessions.put(uin, sid);
			return "<cache name=\"_uid\" value=\"" + uin + "\"/><cache name=\"_sid\" value=\"" + sid + "\"/>"
					+ "<a text=\"登录成功\"/><return id=\"1\" code=\"0\" msg=\"登录成功\"/>";
		} else if (path.equals("verify.m")) {
			if (!loggedIn) {
				return "<return id=\"2\" code=\"1\" msg=\"验证失败, 是否重新登录?\"/>";
			}
			return "<cache name=\"_vertifyUser\" value=\"1\"/><cache name=\"_lastvTime\" value=\""
					+ new SimpleDateFormat("yyyyMMdd").format(new Date()) + "\"/><return id=\"2\" code=\"0\"/>";
		} else if (path.equals("logout.m")) {
			sessions.remove(uid);
			return "<cache name=\"_uid\" value=\"\"/><cache name=\"_sid\" value=\"\"/><redirect href=\"loginInput.m\"/>";
		} else if (path.equals("invoke/pay.m")) {
			return "<return id=\"3\" code=\"1\" msg=\"支付未完成\"/>";
		} else if (!loggedIn) {
			return path.startsWith("invoke/") ? "<return id=\"0\" code=\"1\" msg=\"请先登录\"/>"
					: "<a text=\"请先登录\"/><br/><a text=\"登录\" href=\"loginInput.m\"/>";
		} else if (path.equals("index.m")) {
			return "<a text=\"" + uid + "\"/><partline/><a text=\"我的资料\" href=\"profile.m\" cache=\"_uid&_sid\"/><br/>"
					+ "<a text=\"排行榜\" href=\"scoreTop.m\" cache=\"_uid&_sid\"/><br/>"
					+ "<a text=\"在线玩家\" href=\"onlineList.m\" cache=\"_uid&_sid\"/><br/>"
					+ "<a text=\"退出登录\" href=\"logout.m\" cache=\"_uid&_sid\"/>";
		} else if (path.equals("profile.m")) {
			return "<a text=\"号码: " + uid + "\"/><br/><a text=\"积分: " + get(scores, uid) + "\"/>";
		} else if (path.equals("scoreTop.m") || path.equals("onlineList.m") || path.equals("help.m")) {
			StringBuffer list = new StringBuffer();
			Hashtable names = path.equals("scoreTop.m") ? scores : sessions;
			for (Enumeration e = names.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				list.append("<a text=\"" + name + " " + get(scores, name) + "\"/><br/>");
			}
			return list.toString();
		} else if (path.equals("invoke/uploadData.m")) {
			scores.put(uid, get(params, "_score"));
			return "<return id=\"4\" code=\"0\"/>";
		} else if (path.equals("invoke/getUserInfo.m")) {
			return struct(7, uid, get(scores, uid)) + "<return id=\"7\" code=\"0\"/>";
		} else if (path.equals("invoke/getOppUserInfo.m") || path.equals("invoke/joinChallenge.m")) {
			String opp = get(params, "_oppUin");
			return struct(8, opp, get(scores, opp)) + "<return id=\"8\" code=\"0\"/>";
		} else if (path.equals("invoke/getRankData.m") || path.equals("invoke/getFeedInfo.m")) {
			StringBuffer list = new StringBuffer();
			for (Enumeration e = scores.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				list.append(struct(9, name, get(scores, name)));
			}
			return list + "<return id=\"9\" code=\"0\"/>";
		} else if (path.equals("invoke/getServTime.m")) {
			return "<return id=\"6\" code=\"0\" msg=\"" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "\"/>";
		}
		return "<return id=\"0\" code=\"1\" msg=\"" + path + (query == null ? "" : "?" + query) + "\"/>";
	}

	/** Decrypts a request body and reads the packet in it */
	public static Packet decode(byte[] body) throws IOException {
		byte[] plain = decrypt(body, KEY);
		int pad = plain[0] & 7;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain, 3 + pad, plain.length - 10 - pad));
		Packet packet = new Packet();
		if (in.readByte() != 2 || in.readInt() != plain.length - 10 - pad) {
			throw new IOException("bad packet");
		}
		in.readShort();
		in.readInt();
		packet.margin = in.readInt();
		packet.padding = in.readInt();
		packet.gridCount = in.readInt();
		packet.title = readString(in, in.readUnsignedShort());
		packet.uuid = readString(in, in.readUnsignedShort());
		in.readInt();
		packet.version = in.readShort();
		for (int n = in.readUnsignedShort(); n > 0; n--) {
			String key = readString(in, in.readUnsignedByte());
			packet.params.put(key, readString(in, in.readUnsignedShort()));
		}
		return packet;
	}

	private static String readString(DataInputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	/** Undoes TeaCipher.encrypt: T = D(C ^ prevT), P = T ^ prevC */
	static byte[] decrypt(byte[] data, byte[] key) throws IOException {
		DataInputStream k = new DataInputStream(new ByteArrayInputStream(key));
		int a = k.readInt(), b = k.readInt(), c = k.readInt(), d = k.readInt();
		byte[] out = new byte[data.length];
		byte[] prevT = new byte[8], prevC = new byte[8], t = new byte[8];
		for (int i = 0; i + 8 <= data.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				t[j] = (byte) (data[i + j] ^ prevT[j]);
			}
			DataInputStream block = new DataInputStream(new ByteArrayInputStream(t));
			int y = block.readInt(), z = block.readInt(), sum = 0x9E3779B9 * 16;
			for (int n = 0; n < 16; n++) {
				z -= ((y << 4) + c) ^ (y + sum) ^ ((y >>> 5) + d);
				y -= ((z << 4) + a) ^ (z + sum) ^ ((z >>> 5) + b);
				sum -= 0x9E3779B9;
			}
			int[] words = { y, z };
			for (int j = 0; j < 8; j++) {
				t[j] = (byte) (words[j >> 2] >> (24 - 8 * (j & 3)));
				out[i + j] = (byte) (t[j] ^ prevC[j]);
			}
			System.arraycopy(t, 0, prevT, 0, 8);
			System.arraycopy(data, i, prevC, 0, 8);
		}
		return out;
	}
}
