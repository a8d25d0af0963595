package com.downjoy.j2me.smspack.util;

/**
 * Stand-in for the SMS pack SDK's pack info: number, content, unit price, description and the
 * optional free message.
 */
public class SMSPackInfoVO
{
	private String smsNumber, smsContent, description, freeSmsNumber, freeSmsContent;
	private int price;

	public SMSPackInfoVO(String number, String content, int price, String description, String freeNumber, String freeContent)
	{
		smsNumber = number;
		smsContent = content;
		this.price = price;
		this.description = description;
		freeSmsNumber = freeNumber;
		freeSmsContent = freeContent;

	}

	public String getSmsNumber()
	{
		return smsNumber;

	}

	public String getSmsContent()
	{
		return smsContent;

	}

	public int getPrice()
	{
		return price;

	}

	public String getDescription()
	{
		return description;

	}

	public String getFreeSmsNumber()
	{
		return freeSmsNumber;

	}

	public String getFreeSmsContent()
	{
		return freeSmsContent;

	}

}
