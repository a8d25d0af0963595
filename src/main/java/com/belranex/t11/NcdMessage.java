package com.belranex.t11;

import javax.microedition.midlet.MIDlet;

/**
 * SMS payment message that charges through SMSChargeProxy.send with the item's cost code, on
 * behalf of the MIDlet the channel names.
 */
public abstract class NcdMessage extends XMessage
{
	public boolean pay(int itemIndex)
	{
		return SMSChargeProxy.send(getTitleText(), getExtraCode(), getTextSize(), getServiceCode(), getSpacing(), getVersion(), getCost(itemIndex), getMidlet());

	}

	public String describeCost(int itemIndex)
	{
		// Price 6 at unit price 2 reads as 3 messages, and a balance of 2 makes the prompt name
		// message 3. A unit price of 0 throws ArithmeticException.
		return "信息费" + getUnitPrice(itemIndex) + "元/条（共" + prices[itemIndex] / getUnitPrice(itemIndex)
				+ "条，合计" + prices[itemIndex] + "元）|请点击确认发送第" + (balance / getUnitPrice(itemIndex) + 1) + "条。";

	}

	public int getDefaultColor()
	{
		return 0xFFFFFF;

	}

	public abstract MIDlet getMidlet();

	public abstract int getCost(int itemIndex);

}
