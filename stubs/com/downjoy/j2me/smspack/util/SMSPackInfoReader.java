package com.downjoy.j2me.smspack.util;

/**
 * Stand-in for the SMS pack SDK's reader, which looks up the pack of a channel code. It builds the
 * pack from its arguments: the first three parts of the code make the number, the rest the
 * content, the last argument the unit price; no free message.
 */
public class SMSPackInfoReader
{
	public static SMSPackInfoVO read(String a, String b, String c, String d, String price)
	{
		return new SMSPackInfoVO(a + b + c, d, Integer.parseInt(price), a + b + c + d, null, null);

	}

}
