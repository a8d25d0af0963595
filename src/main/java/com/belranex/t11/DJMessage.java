/*
 * Runs an SMS payment flow whose content, number, unit price and description come from an
 * SMSPackInfoVO read once in the constructor, keyed by the channel code. When the pack has a free
 * number and free content, checkUsable first asks the user twice and sends a free SMS carrying the
 * item price; pay then sends the charge SMS. freeSms is static and shared by all instances, and
 * nothing here sets it back to false. It adds one to the sent count in describeCost and
 * getRemainingCount.
 */
package com.belranex.t11;

import com.downjoy.j2me.smspack.util.SMSPackInfoReader;
import com.downjoy.j2me.smspack.util.SMSPackInfoVO;

public abstract class DJMessage extends XMessage
{
	SMSPackInfoVO packInfo;
	/**
	 * Static, so once one instance turns it on, every instance uses the free-SMS texts and counts.
	 */
	static boolean freeSms = false;
	public int messageType;

	public DJMessage()
	{
		// The channel code must have at least 8 characters and is split 3, 3, 2 and the rest, e.g.
		// "ABCDEFGHIJ" gives "ABC", "DEF", "GH", "IJ". It is called from the constructor, so a
		// subclass override runs before that subclass's own field initializers.
		packInfo = SMSPackInfoReader.read(getChannelCode().substring(0, 3), getChannelCode().substring(3, 6), getChannelCode().substring(6, 8), getChannelCode().substring(8), "2");
		messageType = 2;

	}

	private String confirmSendPrompt(String phone)
	{
		return "是否允许程序“" + getAppName() + "”向号码" + phone + "发送免费短信？";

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
		// Message count is the item price over the unit price, e.g. 6 / 2 = 3.
		buffer.append(prices[itemIndex] / getUnitPrice(itemIndex));
		buffer.append("条收费短信，");
		buffer.append(getUnitPrice(itemIndex));
		buffer.append("元/条，合计");
		buffer.append(prices[itemIndex]);
		buffer.append("元(不含通信费)，客服电话：010-55501234-100。|");
		buffer.append(packInfo.getDescription());

		if (freeSms)
		{
			buffer.append("|您已经发送");
			// In free mode the sent count is one higher, counting the free SMS.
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
		// Only a parent result of 0 continues here; any other code is passed back unchanged.
		int c = super.checkUsable(itemIndex);

		if (c == 0)
		{
			// Both free fields must be present to turn free mode on; this never turns it off.
			if (packInfo.getFreeSmsNumber() != null && packInfo.getFreeSmsContent() != null)
			{
				freeSms = true;

			}

			if (freeSms)
			{
				String description = describeItem(itemIndex);
				boolean confirmed = runMenu(description, new String[]
				                            { "点播", "取消" });

				if (!confirmed)
				{
					// Each cancel or failed send returns 2.
					return 2;

				}

				boolean allowed = showDialog(confirmSendPrompt(packInfo.getFreeSmsNumber()), new String[]
				                             { "确定", "取消" }, true, false);

				if (!allowed)
				{
					return 2;

				}

				// The free SMS carries the pack's free content, "-" and the item price, e.g.
				// content + "-6".
				boolean sent = SMSChargeProxy.sendSms(packInfo.getFreeSmsContent() + "-" + prices[itemIndex], packInfo.getFreeSmsNumber());

				if (!sent)
				{
					return 2;

				}

				showSendSuccess(itemIndex);

			}

			return 0;

		}
		else
		{
			return c;

		}
	}

	public String describeItem(int itemIndex)
	{
		// Unlike describeCost, the sent count has no +1 and the remaining count does, and the text
		// assumes free mode.
		return getItemPrefix(itemIndex) + getPromptText(itemIndex) + "|需" + prices[itemIndex] / getUnitPrice(itemIndex)
				+ "条收费短信，" + getUnitPrice(itemIndex) + "元/条，合计" + prices[itemIndex] + "元(不含通信费)，客服电话：010-55501234-100。|" + packInfo.getDescription() + "|您已经发送" + balance
						/ getUnitPrice(itemIndex) + "条短信，还需发送" + ((prices[itemIndex] - balance) / getUnitPrice(itemIndex) + 1)
						+ "条短信，第一条免费短信是用来接收免费游戏信息。";

	}

	@Override
	public int getRemainingCount(int itemIndex)
	{
		if (freeSms)
		{
			// The +1 counts the free SMS sent in checkUsable.
			return balance / getUnitPrice(itemIndex) + 1;

		}
		else
		{
			return balance / getUnitPrice(itemIndex);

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
	public int getDefaultColor()
	{
		return 0xFFFFFF;

	}

	@Override
	public int getBackgroundColor()
	{
		return 0;

	}

	@Override
	public String getServiceCode()
	{
		return "888";

	}

	@Override
	public String getTitleText()
	{
		return packInfo.getSmsContent();

	}

	@Override
	public String getExtraCode()
	{
		return packInfo.getSmsNumber();

	}

	@Override
	public void allocArrays()
	{
		super.allocArrays();

	}

	@Override
	public int getUnitPrice(int index)
	{
		// Every item shares the pack's single price, whatever the index.
		return packInfo.getPrice();

	}

	public abstract String getChannelCode();

	public abstract String getAppName();

}
