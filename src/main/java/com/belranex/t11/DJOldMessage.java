/*
 * Runs the same SMS payment flow as DJMessage, but takes contents, numbers, descriptions and
 * free-SMS fields from the resource /dcn.bin, loaded by allocArrays into the static messageTable.
 * loadData splits the file into lines. buildTable then splits the text after each line's ':' on
 * ';' and, depending on the mode, unscrambles it, prefixes it with the channel code or keeps it.
 * parseTable also sets messageType and freeSms from the file. The static sendIndex selects an
 * entry modulo each row's length and advances after each purchase.
 */
package com.belranex.t11;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

public abstract class DJOldMessage extends XMessage
{
	private static final int FIELD_LIMIT = 7;
	private static final int MODE_FIRST = 0; // 第一种拆分方式，解码
	private static final int MODE_SECOND = 1; // 第二种拆分方式，解码
	private static final int MODE_THIRD = 2; // 第三种拆分方式，不解码
	private static final int MODE_FOURTH = 3; // 第四种拆分方式，解码后插入前缀文本
	private static final int LONG_LINE_LENGTH = 12;
	private static final int INDEX_TITLE = 0;
	private static final int INDEX_SUBTITLE = 1;
	private static final int INDEX_PRICE = 2;
	private static final int INDEX_POINTS = 3;
	private static final int INDEX_EXTRA = 4;
	private static final int INDEX_NOTE = 5;
	private static final String DATA_PATH = "/dcn.bin";
	/**
	 * Row indices into messageTable; buildTable allocates only rows 0 to 4.
	 */
	private static final int ROW_SMS_CONTENT = 0;
	private static final int ROW_SMS_NUMBER = 1;
	private static final int ROW_DESCRIPTION = 2;
	private static final int ROW_FREE_CONTENT = 3;
	private static final int ROW_FREE_NUMBER = 4;
	private static final int ROW_NOTE = 5;
	private static final int ROW_LIMIT = 6;

	/**
	 * Static, so the rotation is shared by all instances; each getter takes it modulo its row's
	 * length.
	 */
	public static int sendIndex = 0;
	/**
	 * Stays null until allocArrays runs, and every getter reading it needs it set.
	 */
	private static String[][] messageTable = null;
	static boolean freeSms = false;
	public int messageType;

	public DJOldMessage()
	{
		messageType = 2;

	}

	private String confirmSendPrompt(String phone)
	{
		return "是否允许程序“" + getAppName() + "”向号码" + phone + "发送免费短信？";

	}

	/**
	 * Puts the channel code in place of the first '|', e.g. "ab|cd" becomes "ab" + code + "cd".
	 * The input must contain a '|'.
	 */
	private String insertPrefix(String old)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(old.substring(0, old.indexOf('|')));
		buffer.append(getChannelCode());
		buffer.append(old.substring(old.indexOf('|') + 1));
		System.out.println(buffer.toString());
		return buffer.toString();

	}

	/**
	 * Drops the last character, then shifts digits and uppercase letters back by three with
	 * wraparound ('3'-'9' to '0'-'6', '0'-'2' to '7'-'9', 'D'-'Z' to 'A'-'W', 'A'-'C' to 'X'-'Z').
	 * All other bytes are copied unchanged.
	 */
	private String unscramble(String s)
	{
		s = s.substring(0, s.length() - 1);
		// getBytes and new String use the platform default charset, so only single-byte characters
		// map one to one.
		byte[] b = s.getBytes();
		byte[] d = new byte[b.length];

		for (int i = 0; i < b.length; i++)
		{
			if (b[i] >= '0' && b[i] <= '9')
			{
				if (b[i] <= '2')
				{
					d[i] = (byte)(7 + b[i]);

				}
				else
				{
					d[i] = (byte)(-3 + b[i]);

				}
			}
			else if (b[i] >= 'A' && b[i] <= 'Z')
			{
				if (b[i] <= 'C')
				{
					d[i] = (byte)(23 + b[i]);

				}
				else
				{
					d[i] = (byte)(-3 + b[i]);

				}
			}
			else
			{
				d[i] = b[i];

			}
		}

		return new String(d);

	}

	/**
	 * Currently gives the same result as unscramble; MODE_SECOND calls it, so a change here
	 * affects only numbers.
	 */
	private String unscrambleField(String s)
	{
		return unscramble(s);

	}

	/**
	 * Row order matters: filterRows reads the content, number and description rows, so all three
	 * must be filled first.
	 */
	private String[][] buildTable(String[] rawData, int contentIndex, int numberIndex, int descriptionIndex)
	{
		// Rows 3 and 4 are filled after filtering, once free mode is known.
		String[][] fieldTable = new String[5][];
		// A line without ':' makes indexOf return -1, so the whole line is used.
		fieldTable[ROW_SMS_NUMBER] = splitField(rawData[numberIndex].substring(rawData[numberIndex].indexOf(":") + 1), ';', MODE_SECOND);
		fieldTable[ROW_SMS_CONTENT] = splitField(rawData[contentIndex].substring(rawData[contentIndex].indexOf(':') + 1), ';', MODE_FIRST);
		fieldTable[ROW_DESCRIPTION] = splitField(rawData[descriptionIndex].substring(rawData[descriptionIndex].indexOf(':') + 1), ';', MODE_THIRD);

		// 只保留含 X 标记的行
		String[][] newfieldTable = filterRows(fieldTable);

		// Throws if filterRows left an empty number row. When no row keeps an 'X', the first
		// number has none, so free-SMS mode is turned off.
		if (newfieldTable[ROW_SMS_NUMBER][0].indexOf('X') == -1)
		{
			newfieldTable[ROW_FREE_CONTENT] = new String[0];
			newfieldTable[ROW_FREE_NUMBER] = new String[0];
			freeSms = false;

		}
		else
		{
			String freeSmsLine = rawData[6];
			newfieldTable[ROW_FREE_CONTENT] = splitField(freeSmsLine.substring(freeSmsLine.indexOf(':') + 1), ';', MODE_FOURTH);
			freeSmsLine = rawData[7];

			newfieldTable[ROW_FREE_NUMBER] = splitField(freeSmsLine.substring(freeSmsLine.indexOf(':') + 1), ';', MODE_SECOND);
			for (int i = 0; i < newfieldTable[ROW_SMS_NUMBER].length; i++)
			{
				// Drops the leading 'X' marker from each kept number.
				newfieldTable[ROW_SMS_NUMBER][i] = newfieldTable[ROW_SMS_NUMBER][i].substring(1, newfieldTable[ROW_SMS_NUMBER][i].length());

			}

			freeSms = true;

		}

		for (int i = 0; i < newfieldTable[ROW_SMS_CONTENT].length; i++)
		{
			String content = newfieldTable[ROW_SMS_CONTENT][i];

			if (freeSms == false)
			{
				// Without free SMS, each content gets the channel code in place of its first '|'.
				newfieldTable[ROW_SMS_CONTENT][i] = insertPrefix(content);

			}
			else
			{
				// In free-SMS mode, the content keeps only the text before the first '|'.
				newfieldTable[ROW_SMS_CONTENT][i] = content.substring(0, content.indexOf('|'));

			}
		}

		return newfieldTable;

	}

	/**
	 * Sizes the array as separators plus one, then trims trailing nulls. Example: "a\nb\n" gives
	 * count 3, pieces "a", "b", null, trimmed to ["a","b"]; "a\n\nb" keeps an empty middle piece.
	 */
	private String[] splitLines(String text, char delimiter)
	{
		String[] pieces = null;

		if (text == null)
		{
			return null;

		}
		else
		{
			int count = 1;

			for (int i = 0; i < text.length(); i++)
			{
				// Both the delimiter and '\n' split, and a '\r' stays inside the piece.
				if (text.charAt(i) == delimiter || text.charAt(i) == '\n')
				{
					count++;

				}
			}

			pieces = new String[count];
			// Makes an empty text yield [""] rather than a trailing null that the trim loop would
			// remove.
			pieces[0] = "";
			int index = 0;
			int start = 0;
			int end = 0;

			while (end < text.length())
			{
				while (end < text.length() && text.charAt(end) != delimiter && text.charAt(end) != '\n')
				{
					end++;

				}

				pieces[index] = text.substring(start, end);
				index++;

				if (end < text.length() && (text.charAt(end) == delimiter || text.charAt(end) == '\n'))
				{
					end++;

				}

				start = end;

			}

			// 清除空值
			while (pieces[pieces.length - 1] == null)
			{
				String[] trimmed = new String[pieces.length - 1];

				for (int i = 0; i < trimmed.length; i++)
				{
					trimmed[i] = pieces[i];

				}

				pieces = trimmed;

			}
		}
		return pieces;

	}

	private String[][] parseTable(String[] rawData)
	{
		String[][] fieldTable;

		if (rawData[INDEX_EXTRA].length() > LONG_LINE_LENGTH)
		{
			messageType = 2;
			fieldTable = buildTable(rawData, 3, 4, 5);

		}
		else
		{
			messageType = 1;
			fieldTable = buildTable(rawData, 0, 1, 2);

		}

		return fieldTable;

	}

	private String[] loadData()
	{
		// Returns null when the resource is missing or reading fails.
		InputStream openStream = MIDPHelper.d(DATA_PATH.getClass(), DATA_PATH);
		String[] result = null;

		if (openStream != null)
		{
			ByteArrayOutputStream bosOutStream = new ByteArrayOutputStream();
			int c = -1;

			try
			{
				while ((c = openStream.read()) != -1)
				{
					bosOutStream.write(c);

				}

				byte[] b = bosOutStream.toByteArray();
				// The bytes are decoded as UTF-8 only after the whole stream is read.
				String s = new String(b, "UTF-8");
				result = splitLines(s, '\n');
				openStream.close();
				bosOutStream.close();

			}
			catch (Exception e)
			{
				e.printStackTrace();

			}
		}

		return result;

	}

	@Override
	public boolean pay(int itemIndex)
	{
		return SMSChargeProxy.sendSms(getTitleText(), getExtraCode());

	}

	@Override
	public String describeCost(int itemIndex)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("|需");
		buffer.append(prices[itemIndex] / getUnitPrice(itemIndex));
		buffer.append("条收费短信，");
		buffer.append(getUnitPrice(itemIndex));
		buffer.append("元/条，合计");
		buffer.append(prices[itemIndex]);
		buffer.append("元(不含通信费)，客服电话：010-55501234-100。|");
		// The description rotates with sendIndex like the content and number.
		buffer.append(messageTable[ROW_DESCRIPTION][sendIndex % messageTable[ROW_DESCRIPTION].length]);

		if (freeSms == true)
		{
			buffer.append("|您已经发送");
			buffer.append(balance / getUnitPrice(itemIndex) + 1);
			buffer.append("条短信，还需发送");
			buffer.append((prices[itemIndex] - balance) / getUnitPrice(itemIndex));
			buffer.append("条短信，第一条免费短信是用来接收免费游戏信息。");

		}
		else
		{
			buffer.append("|您已经发送");
			buffer.append(balance / getUnitPrice(itemIndex));
			buffer.append("条短信，还需发送");
			buffer.append((prices[itemIndex] - balance) / getUnitPrice(itemIndex));
			buffer.append("条短信。");

		}

		return buffer.toString();

	}

	@Override
	public void onPurchased(int itemIndex)
	{
		super.onPurchased(itemIndex);
		// Advances the rotation so the next purchase uses the next content, number and
		// description.
		sendIndex++;

	}

	/**
	 * Keeps only the columns whose number contains 'X'. Rows 3 and 4 of the result start out
	 * sized to match, but buildTable replaces them. If no column matches, the input table is
	 * returned unchanged.
	 */
	public String[][] filterRows(String[][] oldTable)
	{
		String[][] newTable;

		java.util.Vector vector = new java.util.Vector();

		// Collects matching columns as triples (content, number, description) in column order.
		for (int i = 0; i < oldTable[ROW_SMS_NUMBER].length; i++)
		{
			if (oldTable[ROW_SMS_NUMBER][i].indexOf("X") != -1)
			{
				vector.addElement(oldTable[ROW_SMS_CONTENT][i]);
				vector.addElement(oldTable[ROW_SMS_NUMBER][i]);
				vector.addElement(oldTable[ROW_DESCRIPTION][i]);

			}
		}

		if (vector.size() != 0)
		{
			int[] lengths =
				{
					5, vector.size() / 3
			};
			// Builds a 5 by n array; e.g. 2 matches give a vector of 6 and a 5x2 table.
			newTable = (String[][])Array.newInstance(String.class, (lengths));

			for (int j = 0; j < newTable[ROW_SMS_NUMBER].length; j++)
			{
				newTable[ROW_SMS_CONTENT][j] = (String)vector.elementAt(j * 3);
				newTable[ROW_SMS_NUMBER][j] = (String)vector.elementAt(j * 3 + 1);
				newTable[ROW_DESCRIPTION][j] = (String)vector.elementAt(j * 3 + 2);

			}

			return newTable;

		}
		else
		{
			return oldTable;

		}
	}

	@Override
	public String[] getButtonLabels()
	{
		return new String[]
		               {
				"点播", "返回"
		};

	}

	@Override
	public String getActionHint()
	{
		return "点击“点播”，";

	}

	@Override
	public String getItemSuffix()
	{
		return "";

	}

	@Override
	public int getBackgroundColor()
	{
		return 0;

	}

	@Override
	public int getTextColor()
	{
		return 0x000000;

	}

	@Override
	public int getRequiredPoints()
	{
		return 0;

	}

	@Override
	public int checkUsable(int itemIndex)
	{
		int c = super.checkUsable(itemIndex);
		// Defaults to 2, returned for each cancel or failed send.
		int result = 2;

		if (c == 0)
		{
			// freeSms comes from the table built in allocArrays, not from this item.
			if (freeSms)
			{
				String description = describeItem(itemIndex);
				boolean confirmed = runMenu(description, new String[]
				                            { "点播", "取消" });

				if (!confirmed)
				{
					return result;

				}

				boolean allowed = showDialog(
						confirmSendPrompt(messageTable[ROW_FREE_NUMBER][sendIndex % messageTable[ROW_FREE_NUMBER].length]), new String[]
						                                                                                                   { "确定", "取消" }, true,
						                                                                                                   false);

				if (!allowed)
				{
					return result;

				}

				// The free content and free number use the same rotation index, with "-" and the
				// item price appended to the content.
				boolean sent = SMSChargeProxy.sendSms(
						messageTable[ROW_FREE_CONTENT][sendIndex % messageTable[ROW_FREE_CONTENT].length] + "-" + prices[itemIndex],
						messageTable[ROW_FREE_NUMBER][sendIndex % messageTable[ROW_FREE_NUMBER].length]);

				if (!sent)
				{
					return result;

				}

				showSendSuccess(itemIndex);

			}

			result = 0;

		}
		else
		{
			result = c;

		}

		return result;

	}

	/**
	 * Splits on the delimiter and drops the last character of the final piece only, e.g. "a;b;c."
	 * gives "a", "b", "c", then applies the mode to each piece. An empty final piece throws.
	 */
	public String[] splitField(String fieldData, char delimiter, int mode)
	{
		Vector vector = new Vector();
		String rest = fieldData;

		while (rest.indexOf(delimiter) != -1)
		{
			vector.addElement(rest.substring(0, rest.indexOf(delimiter)));
			rest = rest.substring(rest.indexOf(delimiter) + 1);

		}

		// Makes no check that the character it drops is a terminator.
		vector.addElement(rest.substring(0, rest.length() - 1));
		String[] fields = new String[vector.size()];

		for (int i = 0; i < fields.length; i++)
		{
			String item = (String)vector.elementAt(i);

			// An unknown mode leaves the entry null.
			switch (mode)
			{
			case MODE_FIRST:
				fields[i] = unscramble(item);
				break;

			case MODE_SECOND:
				fields[i] = unscrambleField(item);
				break;

			case MODE_THIRD:
				fields[i] = item;
				break;

			case MODE_FOURTH:
				fields[i] = insertPrefix(unscramble(item));
				break;

			default:
			}
		}

		return fields;

	}

	@Override
	public int getDefaultColor()
	{
		return 0xFFFFFF;

	}

	public String describeItem(int itemIndex)
	{
		// Matches DJMessage.describeItem, but takes the description from the rotated table row.
		return getItemPrefix(itemIndex) + getPromptText(itemIndex) + "|需"
				+ prices[itemIndex] / getUnitPrice(itemIndex) + "条收费短信，" + getUnitPrice(itemIndex) + "元/条，合计"
				+ prices[itemIndex] + "元(不含通信费)，客服电话：010-55501234-100。|"
				+ messageTable[ROW_DESCRIPTION][sendIndex % messageTable[ROW_DESCRIPTION].length] + "|您已经发送"
				+ balance / getUnitPrice(itemIndex) + "条短信，还需发送"
				+ ((prices[itemIndex] - balance) / getUnitPrice(itemIndex) + 1) + "条短信，第一条免费短信是用来接收免费游戏信息。";

	}

	@Override
	public int getRemainingCount(int itemIndex)
	{
		if (freeSms)
		{
			// The +1 counts the free SMS.
			return balance / getUnitPrice(itemIndex) + 1;

		}
		else
		{
			return balance / getUnitPrice(itemIndex);

		}
	}

	public abstract String getChannelCode();

	public abstract String getAppName();

	@Override
	public String getServiceCode()
	{
		return "888";

	}

	@Override
	public String getTitleText()
	{
		return messageTable[ROW_SMS_CONTENT][sendIndex % messageTable[ROW_SMS_CONTENT].length];

	}

	@Override
	public String getExtraCode()
	{
		return messageTable[ROW_SMS_NUMBER][sendIndex % messageTable[ROW_SMS_NUMBER].length];

	}

	@Override
	public int getUnitPrice(int itemIndex)
	{
		// Unlike DJMessage, the unit price comes per item from points.
		return points[itemIndex];

	}

	@Override
	public void allocArrays()
	{
		super.allocArrays();
		// Each call reloads and reparses the file, replacing the table and resetting messageType
		// and freeSms.
		messageTable = parseTable(loadData());

	}

}
