/*
 * Charges through SMSChargeProxy.charge, passing a fixed set of getters and the item's limit, and
 * builds the cost text from the item price and the unit price. Subclasses supply getNotice, which
 * is appended last.
 */
package com.belranex.t11;

public abstract class BeiweiM3Message extends XMessage
{
    public int messageType;
    public String[] confirmLabels = {"确认", "取消"};

    @Override
    public boolean pay(int itemIndex)
    {
        // itemIndex indexes itemLimits here and prices in describeCost, so both arrays must cover
        // it.
        return SMSChargeProxy.charge(getTitleText(), getExtraCode(), getTextSize(), getServiceCode(), getSpacing(), getVersion(), itemLimits[itemIndex], null);

    }

    @Override
    public String describeCost(int itemIndex)
    {
        // Example: price 6 and unit 2 give 3 messages; with balance 2 the prompt asks for message
        // 2 (2/2+1). The unit price must be nonzero.
        return "信息费" + getUnitPrice(itemIndex) + "元/条（共" + prices[itemIndex] / getUnitPrice(itemIndex)
                + "条，合计" + prices[itemIndex] + "元）|"
                + "需支付" + prices[itemIndex] + "元,共需发送" + prices[itemIndex] / getUnitPrice(itemIndex) + "条扣费短信，" + "请点击确认发送第" + (balance
                        / getUnitPrice(itemIndex) + 1) + "条。|" + getNotice();

    }

    @Override
    public int getDefaultColor()
    {
        return 0xFFFFFF;

    }

    public abstract String getNotice();

    @Override
    public String[] getButtonLabels()
    {
        return new String[]
               {
                       "确认",    "返回"
               };

    }

    {
        // Runs after XMessage's constructor, so messageType is 1 for every instance.
        messageType = 1;
    }
}
