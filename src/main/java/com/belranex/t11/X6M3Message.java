/*
 * Bills purchases by premium SMS, spreading the messages over several carrier channels so that
 * each stays within its own daily and monthly cap. When arrays are allocated, the SMS-centre
 * number read from a system property picks an ordered list of channel codes, and carrierIndex
 * points into that list. Each successful pay() adds the fee to that channel's counters, which are
 * static and so shared by every instance, then moves on to the next channel that still has room.
 * The current channel supplies the send codes, the receipt text and the cost notice, and
 * writeState/readState persist the index, the last date and all counters in one fixed order.
 */
package com.belranex.t11;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Only the billing-channel choice, the per-channel counters and the user-facing cost text are
 * defined here; sending goes through SMSChargeProxy.
 */
public abstract class X6M3Message extends XMessage
{
    // 运营商选择编码
    private static final int OPERATOR_CM = 0;
    private static final int OPERATOR_CU = 1;
    private static final int OPERATOR_CT = 2;
    private static final int OPERATOR_CM_ALT = 3;
    private static final int OPERATOR_CU_ALT = 4;
    private static final int OPERATOR_CT_ALT = 5;
    private static final int OPERATOR_OTHER  = 6;
    private static final int CHANNEL_ONE  = 1;
    private static final int CHANNEL_ZERO = 0;
    // 各运营商端口
    private static final String[][] CARRIER_CODES = {
        {"X875 ", "10661098"}, {"8827 ", "106698812"}, {"8086 ", "10660122036"},
        {"X875 ", "10661098"}, {"6811 ", "10669516"},  {"A8086", "10660122655"}
    };
    //各通道限额,数组内从前到后依次为日上限/月上限
    private static final int[][] CARRIER_LIMITS = {
        {100, 100}, {15, 30}, {30, 40},
        {15,  30},  {100, 100},{50, 200}
    };
    //各运营商信息公告,数组内从前到后依次为企业名称/业务名称/客户电话
    private static final String[][] CARRIER_INFO = {
        {"北京北纬通信","短信互动","4007361098"}, {"北京宇宙之讯","咨询中心","010-82349399"}, {"全天通","游戏风云榜","4008185558"},
        {"北京北纬通信","短信互动","4007361098"}, {"北京北纬通信","短信互动","4007361098"},    {"全天通","游戏风云榜","4008185558"}
    };
    // 短信发送日期记录
    private static int lastYear  = 0;
    private static int lastMonth = 0;
    private static int lastDay   = 0;

    // 各运营商的短信发送计数与端口顺序缓存
    private static int dailyAmount[]   = new int[6];
    private static int monthlyAmount[] = new int[6];
    private static int carrierOrder[]  = {
              OPERATOR_CU, OPERATOR_CT, OPERATOR_CM
    };
    // 每条短信的价格
    public int unitFee = 1;
    public String[] buttonLabels = { "点播", "取消" };

    // 正在使用的运营商编号
    private int carrierIndex = 0;

    boolean sent = false;

    // 构建运营商使用计划
    private int[] buildCarrierOrder(String smsc)
    {
        int[] rst;

        // A missing SMS-centre number falls back to channel 2 alone.
        if (smsc==null || smsc.equals(""))
            { rst = new int[] { OPERATOR_CT }; }
        else
        {
            int prefixCode = extractPrefixCode(smsc);

            // Only prefix 138 gets the region table; any other prefix, including 0 after a parse
            // failure, uses the short rule.
            if (prefixCode != 138)
                { rst = buildOrderPlain(smsc); }
            else
                { rst = buildOrderTable(smsc); }
        }
        return rst;
    }

    // 简单方法
    private int[] buildOrderPlain(String smsc)
    {
        int[] rst = null;
        int suffixCode = extractSuffixCode(smsc);

        // A suffix of 0 from a failed parse takes the default branch and yields channels 4 then
        // 3's counterpart, i.e. {4, 5}.
        switch(suffixCode)
        {
            case 11:
            case 38:
                { rst = new int[]{OPERATOR_CT_ALT}; }
                break;
            default:
                { rst = new int[]{OPERATOR_CU_ALT, OPERATOR_CT_ALT}; }
                break;
        }
        return rst;
    }

    // 查表方法
    private int[] buildOrderTable(String smsc)
    {
        int[] rst = null;

        int suffixCode = extractSuffixCode(smsc);
        // Each case lists channels in priority order. For example, last eleven characters
        // 13800990000 give prefix 138 and suffix 99, which selects {0, 2, 1}. Unlisted suffixes
        // use channel 2 only.
        switch(suffixCode)
        {
            case 20:
            case 29:
            case 43:
            case 45:
            case 53:
            case 54:
            case 63:
            case 66:
            case 69:
            case 75:
            case 76:
            case 77:
            case 87:
            case 88:
            case 91:
            case 95:
                { rst = new int[]{ OPERATOR_CM, OPERATOR_CU, OPERATOR_CT }; }
                break;
            case 21:
            case 28:
            case 37:
            case 39:
            case 47:
            case 48:
            case 57:
            case 58:
            case 81:
            case 82:
            case 83:
            case 89:
            case 90:
            case 97:
            case 99:
                { rst = new int[]{ OPERATOR_CM, OPERATOR_CT, OPERATOR_CU }; }
                break;
            case 10:
            case 31:
            case 33:
                { rst = new int[]{ OPERATOR_CU }; }
                break;
            case 22:
                { rst = new int[]{ OPERATOR_CM, OPERATOR_CU }; }
                break;
            case 23:
            case 70:
            case 79:
                { rst = new int[]{ OPERATOR_CU, OPERATOR_CT }; }
                break;
            case 24:
            case 41:
            case 42:
                { rst = new int[]{ OPERATOR_CU, OPERATOR_CT, OPERATOR_CM_ALT }; }
                break;
            case 25:
            case 51:
            case 52:
            case 93:
            case 94:
                { rst = new int[]{ OPERATOR_CT, OPERATOR_CU, OPERATOR_CM }; }
                break;
            case 59:
                { rst = new int[]{ OPERATOR_CT, OPERATOR_CU }; }
                break;
            case 27:
            case 71:
            case 72:
                { rst = new int[]{ OPERATOR_CM_ALT, OPERATOR_CT }; }
                break;
            case 34:
            case 35:
            case 55:
            case 56:
                { rst = new int[]{ OPERATOR_CT, OPERATOR_CM, OPERATOR_CU }; }
                break;
            case 73:
            case 74:
                { rst = new int[]{ OPERATOR_CT, OPERATOR_CM }; }
                break;
            case 1:
            case 85:
                { rst = new int[]{ OPERATOR_CU, OPERATOR_CT, OPERATOR_CM }; }
                break;
            default:
                { rst = new int[]{ OPERATOR_CT }; }
        }
        return rst;
    }

    // 提取前三位运营商属性码
    private int extractPrefixCode(String smsc)
    {
        int rst = 0;
        try {
            // Takes the three characters that start eleven from the end; a shorter or non-numeric
            // string throws, the exception is swallowed and 0 is returned.
            rst = Integer.parseInt(smsc.substring(smsc.length()-11, smsc.length()-8));
            System.out.println(smsc+" "+rst);
        } catch (Exception ex) {}
        return rst;
    }

    // 提取后两位地区属性码
    private int extractSuffixCode(String smsc)
    {
        int rst = 0;
        try{
            // Takes the two characters six and five from the end, e.g. 99 from 13800990000;
            // failures return 0 the same way.
            rst = Integer.parseInt(smsc.substring(smsc.length()-6, smsc.length()-4));
            System.out.println(smsc+" "+rst);
        } catch (Exception ex) {}
        return rst;
    }

    // 滚动每日和每月发送计数
    private void rollDailyCounters()
    {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        // A change of year or month clears both counters, because a new month also starts a new
        // day; only a change of day clears just the daily counters.
        if (year != lastYear || month != lastMonth)
        {
            for (int i = 0; i < 6; i++)
            {
                dailyAmount[i]   = 0;
                monthlyAmount[i] = 0;
            }
        }
        else if (day != lastDay)
        {
            for (int i = 0; i < 6; i++)
            {
                dailyAmount[i] = 0;
            }
        }
        // Recording the date after resetting makes later calls on the same day leave the counts
        // untouched.
        lastYear   = year;
        lastMonth  = month;
        lastDay    = day;
    }

    // 得到下一个运营商的索引
    private int nextCarrierIndex(int[] carrierOrder)
    {
        // Walks cyclically from the slot after the current one and stops at the first channel
        // below both caps. If it comes back to the start it stops there even when that channel is
        // full. For example, with three entries at index 0 and only entry 0 free, it tries 1 and 2
        // and then returns 0. A one-entry list always returns 0.
        int origIndex = carrierIndex;
        while (true)
        {
            carrierIndex++;
            carrierIndex = carrierIndex % carrierOrder.length;
            if (origIndex == carrierIndex)
            {
                break;
            }
            else if (monthlyAmount[carrierOrder[carrierIndex]] < CARRIER_LIMITS[carrierOrder[carrierIndex]][1]
                  && dailyAmount[carrierOrder[carrierIndex]] < CARRIER_LIMITS[carrierOrder[carrierIndex]][0])
            {
                break;
            }
        }
        return carrierIndex;
    }

    // 扣款
    @Override
    public boolean pay(int index)
    {
        // The current channel's codes come from getTitleText and getExtraCode, so carrierIndex
        // must not change before this call.
        sent = SMSChargeProxy.send(
            getTitleText(), getExtraCode(),
            getTextSize(), getServiceCode(),
            getSpacing(), getVersion(),
            itemLimits[index], null
        );
        if (sent)
        {
            // The date must be rolled before incrementing, so that a charge on a new day is not
            // cleared right after it is counted.
            rollDailyCounters();
            dailyAmount[carrierOrder[carrierIndex]] += unitFee;
            monthlyAmount[carrierOrder[carrierIndex]] += unitFee;
            // Rotation happens only after a successful send; a failed send leaves the same channel
            // for the retry.
            carrierIndex = nextCarrierIndex(carrierOrder);
        }
        return sent;
    }

    // 生成说明文字
    @Override
    public String describeCost(int index)
    {
        StringBuffer rst = new StringBuffer();
        rst.append("需支付");
        rst.append(prices[index]);
        // When the balance is short, the text shows the number of messages, price divided by unit
        // price, and which one to send next, balance divided by unit price plus one. For example,
        // price 4, unit price 2 and balance 2 gives two messages, and the user is sending the
        // second.
        if(balance < prices[index])
        {
            rst.append("元，共需要发送");
            rst.append(prices[index]/getUnitPrice(index));
            rst.append("条扣费短信，信息费");
            rst.append(getUnitPrice(index));
            rst.append("元/条（共");
            rst.append(prices[index]/getUnitPrice(index));
            rst.append("条，合计");
            rst.append(prices[index]);
            rst.append("元）请点击点播发送第");
            rst.append(balance/getUnitPrice(index)+1);
            rst.append("条。|");
            // The receipt text names the channel that the next pay() will use.
            rst.append(buildReceiptText());
        }
        else
        {
            rst.append("元。您本游戏中短信账户余额为");
            rst.append(balance);
            rst.append("元。点击确认无需发送短信即可完成本次支付，费用在本游戏短信账户余额中扣除。");
        }
        return rst.toString();
    }

    // 返回按钮标签
    @Override
    public String[] getButtonLabels()
    {
        // A new array is built on each call.
        return new String[]{"点播", "返回"};
    }

    // 当前标题码
    @Override
    public String getTitleText()
    {
        return CARRIER_CODES[carrierOrder[carrierIndex]][0];
    }

    // 当前端口码
    @Override
    public String getExtraCode()
    {
        return CARRIER_CODES[carrierOrder[carrierIndex]][1];
    }

    // 保存状态
    @Override
    public void writeState(DataOutputStream out)
    throws IOException
    {
        super.writeState(out);
        // Field order here must match readState exactly: index, year, month, day, then six
        // interleaved daily/monthly pairs.
        out.writeInt(carrierIndex);
        out.writeInt(lastYear);
        out.writeInt(lastMonth);
        out.writeInt(lastDay);
        for (int i=0; i<6; i++)
        {
            out.writeInt(dailyAmount[i]);
            out.writeInt(monthlyAmount[i]);
        }
    }

    // 默认颜色：白色
    @Override
    public int getDefaultColor()
    {
        return 0xffffff;
    }

    // 根据短信中心号码确定通道顺序
    @Override
    public void allocArrays()
    {
        super.allocArrays();
        // Replaces the shared static order for all instances; the property may be absent, which
        // gives the fallback list.
        carrierOrder = buildCarrierOrder(System.getProperty("wireless.messaging.sms.smsc"));
    }

    // 检查日期并重置计数
    @Override
    public void loadFromRecord()
    {
        super.loadFromRecord();
        // Restored counters from an earlier day or month are cleared before they are used.
        rollDailyCounters();
    }

    // 生成并返回选择运营商后文字信息
    public String buildReceiptText()
    {
        StringBuffer rst = new StringBuffer();
        rst.append("您将选择使用由");
        rst.append(CARRIER_INFO[carrierOrder[carrierIndex]][0]);
        rst.append("公司提供的");
        rst.append(CARRIER_INFO[carrierOrder[carrierIndex]][1]);
        rst.append("业务，信息费");
        rst.append(unitFee);
        rst.append("元/条，不含通信费，继续点播开始享受服务，返回则不扣费。客服电话：");
        rst.append(CARRIER_INFO[carrierOrder[carrierIndex]][2]);
        return rst.toString();
    }

    // 读取状态
    @Override
    public void readState(DataInputStream in)
    throws IOException
    {
        super.readState(in);
        // Restores into the static counters, overwriting any values already held by other
        // instances.
        carrierIndex = in.readInt();
        lastYear     = in.readInt();
        lastMonth    = in.readInt();
        lastDay      = in.readInt();
        for (int i=0; i<6; i++)
            {dailyAmount[i]=in.readInt(); monthlyAmount[i]=in.readInt();}
    }
}
