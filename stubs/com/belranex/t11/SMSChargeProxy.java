package com.belranex.t11;

/**
 * Stand-in for the SMS billing SDK's charge proxy, which sends the charging messages. MicroEmulator
 * has no javax.wireless.messaging, so nothing is sent: every payment answers unpaid. Only a test
 * may switch it to paid, through setPaid.
 */
public class SMSChargeProxy
{
	private static boolean paid;

	public static void setPaid(boolean p)
	{
		paid = p;

	}

	public static boolean charge(String title, String port, int size, String service, int spacing, int version, int code, Object owner)
	{
		return paid;

	}

	public static boolean send(String title, String port, int size, String service, int spacing, int version, int code, Object owner)
	{
		return paid;

	}

	public static boolean sendSms(String content, String number)
	{
		return paid;

	}

}
