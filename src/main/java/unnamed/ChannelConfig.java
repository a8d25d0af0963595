/*
 * Holds the settings and helpers that BeiweiChannel, DjChannel and NcdChannel all delegate to.
 * These are fixed screen and key numbers, text strings, and calls through to Game, GameScreen,
 * Painter and GameUtil. resetState sets messageMode and defaultMode, then fills Game.message with
 * six shop entries through setItem, so Game.message must exist before it runs. beginFrame and
 * endFrame bracket each frame and share sTime to cap its pace. syncWorldFlags reads
 * Game.message.usedCounts back into Game's experience multiplier, encounter flag and flag mask.
 */
package unnamed;

import com.belranex.t11.XMessage;

import javax.microedition.midlet.MIDlet;

public class ChannelConfig {
    /**
     * Passed as the mode argument of the setItem calls in initShopMessages, so it must hold its
     * value before those calls run. resetDefaults sets it to 1.
     */
    public static int messageMode = 1;

    static String getSuffixText() {
        return "";
    }

    static String getPrefixText() {
        return "";
    }

    static int getBackKey() {
        return 4;
    }

    static int getLevelValue(int id) {
        // levelTable has 8 entries, so ids 0 to 7 are valid and any other id throws. For example,
        // id 3 gives 10 and id 0 gives -1.
        int[] vals = levelTable;
        return vals[id];
    }

    static boolean isSwapped() {
        return false;
    }

    static void setFullScreenMode(boolean full) {
        Game.canvas.setFullScreenMode(full);
    }

    static String getOrderCode() {
        return "YOUR_ORDER_CODE";
    }

    static int getVersion() {
        return 100;
    }

    static String getSmsNoticeText() {
        return "你将选择使用示例服务商提供的短信互动业务，信息费1元/条，不含通信费，继续点播开始享受服务，返回则不扣费。客服电话：4000000000";
    }

    static String getAgentCode() {
        return GameUtil.agentCode;
    }

    static boolean isFirePressed() {
        return GameScreen.isFirePressed();
    }

    static String getProductPrefix() {
        return "X875 ";
    }

    static boolean isConfirmPressed() {
        return GameScreen.isKeyHeld(0x1000);
    }

    static void noOp(String[] ids) {
    }

    static int getVersionCode() {
        return GameUtil.versionCode;
    }

    static int getPlatformState() {
        return 0;
    }

    static int getBackgroundColor() {
        return 0;
    }

    static int getUpKey() {
        return 1;
    }

    static String getTitleText() {
        return "剑神一笑决战紫禁城";
    }

    static int getSelectKey() {
        return 64;
    }

    static boolean isKeyPressed(int value) {
        return GameScreen.isKeyPressed(value);
    }

    public static int getContentTop() {
        return 81;
    }

    static int getScreenHeight() {
        return 208;
    }

    static int getDownKey() {
        return 16;
    }

    /**
     * Left labels map to soft-key types as follows: "点播" gives 3, any other non-empty label gives
     * 0, and an empty label gives -1. A non-empty right label gives type 1, an empty one gives -1.
     * The width and height arguments are ignored. A null label throws.
     */
    public static void showDialog(String left, String right, int width, int height) {
        // For example, left "确认" with right "" gives leftType 0 and rightType -1, so drawSoftKeys
        // gets (0, -1). The byte casts keep -1, 0, 1 and 3 unchanged.
        int leftType = 0;
        if ("点播".equals(left)) {
            leftType = 3;
        } else if (left.length() > 0) {
            leftType = 0;
        } else {
            leftType = -1;
        }
        int rightType = -1;
        if (right.length() > 0) {
            rightType = 1;
        }
        Painter.drawSoftKeys(getGraphics(), (byte) leftType, (byte) rightType);
    }

    static int getWhiteRgb() {
        return 16777215;
    }

    static int getRequiredPoints() {
        return 0;
    }

    public static int getLeftMargin() {
        return Painter.LEFT;
    }

    static boolean isExitPressed() {
        return GameScreen.isExitPressed();
    }

    static int getScreenWidth() {
        return Painter.WIDTH;
    }

    static String getSmsPort() {
        return "10660000";
    }

    public static int getContentHeight() {
        return 173;
    }

    static int getLineHeight() {
        return GameScreen.lineHeight;
    }

    static javax.microedition.lcdui.Graphics getGraphics() {
        return Game.graphics;
    }

    public static void drawBackground() {
        Painter.drawTitleBar(getGraphics(), (byte) -2, (byte) -1, (byte) -1);
        // Blank plates (label 4 is empty) cover the soft-key labels of the page before.
        Painter.drawSoftKeys(getGraphics(), (byte) 4, (byte) 4);
        // Replaces the clip with a 360 by 360 area at the origin, which covers the 208-pixel
        // screen height, so a clip set earlier does not cut what the page draws next.
        Game.graphics.setClip(0, 0, 360, 360);
    }

    static javax.microedition.lcdui.Graphics beginFrame() {
        // Stored for endFrame, which measures the frame length from it.
        sTime = System.currentTimeMillis();
        GameScreen.beginInput();
        return getGraphics();
    }

    // Waits out the rest of a 70 ms frame when it finished early
    static void endFrame() {
        // Input is closed and the canvas flushed before the clock is read, so the flush counts
        // toward the 70 ms.
        GameScreen.endInput();
        Game.canvas.flush();
        long endTime = System.currentTimeMillis();
        // Example: a start at 1000 and an end at 1030 sleep 1000 + 70 - 1030 = 40 ms. A frame of
        // 70 ms or more does not sleep at all.
        if (endTime - sTime < 70L) {
            Game.sleep(sTime + 70L - endTime);
        }
    }

    public static int getContentBottom() {
        // 81 + 173 gives 254.
        return getContentTop() + getContentHeight();
    }

    private static void resetDefaults() {
        messageMode = 1;
        defaultMode = 2;
    }

    static int getPageSize() {
        return GameUtil.pageSize;
    }

    static int getUnitPrice(int id) {
        // Reads points from the current message object without a bounds check.
        return Game.message.points[id];
    }

    static int getCost(int id) {
        // The id is printed to standard output before the lookup. costTable has 7 entries, so ids
        // 0 to 6 are valid. Id 0 gives -1, and id 4 gives 2.
        System.out.println("////////////////////costId " + id);
        int val = costTable[id];
        return val;
    }

    // Applies the bought items (triple experience, no encounters, full version) to the game state
    static void syncWorldFlags() {
        System.out.println("transVar2World");
        // Indexes 1, 3 and 6 are the same ids that initShopMessages passes to setItem for those
        // items. Each flag is assigned, not only set, so a count of 0 turns it back off. For
        // example, usedCounts[1] = 2 gives a multiplier of 3.
        Game.expMultiplier = Game.message.usedCounts[1] > 0 ? 3 : 1;
        Game.skipBattle = Game.message.usedCounts[3] > 0;
        Game.flagMask = Game.message.usedCounts[6] > 0 ? 1 : 0;
    }

    static void resetState() {
        // resetDefaults must run first, because registerShopItems passes messageMode to the
        // setItem calls.
        resetDefaults();
        registerShopItems();
    }

    static MIDlet getMidlet() {
        return GameMIDlet.instance;
    }

    private static void registerShopItems() {
        initShopMessages();
    }

    public static boolean isFixedPage() {
        return false;
    }

    static String[] getDialogButtons() {
        return new String[]{"确认", "取消"};
    }

    static String getRecordName() {
        return "Save58bmv_SMS_RS";
    }

    static String[] splitText(String text, char sep, int width) {
        return GameUtil.wrapText(text, sep, width);
    }

    public static int getContentWidth() {
        // Screen width less a 10-pixel margin on each side.
        return getScreenWidth() - 10 - 10;
    }

    static long sTime = 0L;
    private static final int maxCount = 5;
    /**
     * Read by getCost. Entry 0 is -1, and ids 1 to 6 line up with the setItem ids in
     * initShopMessages.
     */
    static int[] costTable = new int[]{-1, 2, 1, 3, 2, 3, 4};
    static int[] levelTable = new int[]{-1, 13, 3, 10, 15, 10, 2, 1};
    public static int defaultMode = 2;
    /**
     * Writes ids 1 to 6 into Game.message, each with a one-line description, a one-line success
     * text and messageMode. Ids 1, 3 and 6 pass 1 as the fifth argument and the others pass 0.
     * Only id 6 passes 4 as the sixth argument and the rest pass 2. The last text is empty for ids
     * 2 and 6, and its parts are joined with '|'.
     */
    private static void initShopMessages() {
        XMessage msg = Game.message;
        String[] str = new String[]{"购买三倍经验，即可开启三倍经验并附赠1000银。当前为一倍经验。"};
        String[] success = new String[]{"获取三倍经验成功，该功能已储存，重新游戏时无需再次购买。"};
        msg.setItem(1, 13, str, success, 1, 2, messageMode, "已经达到上限" + "|" + "不能重复购买");
        msg.setItem(2, 6, new String[]{"购买金钱，可获赠5000银，再送3000银。"}, new String[]{"\u83b7\u5f97\u4e868000\u94f6\u3002\u8bf7\u53ca\u65f6\u5b58\u6863\u3002"}, 0, 2, messageMode, "");
        msg.setItem(3, 10, new String[]{"习得凌波微步，不遇敌，跨障碍。附赠1000银。"}, new String[]{"习得凌波微步。该功能已储存，重新游戏时无需再次购买。"}, 1, 2, messageMode, "当前操作不可用");
        msg.setItem(4, 15, new String[]{"立刻让全体成员连升三级，附赠1000银。"}, new String[]{"\u5168\u4f53\u6210\u5458\u5df2\u5347\u4e09\u7ea7\u3002\u83b7\u5f971000\u94f6\u3002\u8bf7\u53ca\u65f6\u5b58\u6863\u3002"}, 0, 2, messageMode, "角色均升级封顶|不必购买");
        msg.setItem(5, 10, new String[]{"购买破，使用破命闪绝技，瞬间秒杀全部敌人！推荐仅对强力怪使用。附赠1000银。"}, new String[]{"剑神出世，破风斩命！请及时存档。"}, 0, 2, messageMode, "当前操作不可用");
        str = new String[]{"购买激活正版。探秘天下第一决战，追寻叶媚儿离奇身世，从此仗剑江湖，傲视群雄。附赠5000银。"};
        String[] fullUnlockSuccess = new String[]{"\u540e\u7eed\u5267\u60c5\u5168\u90e8\u5f00\u542f\uff01\u8be5\u529f\u80fd\u5df2\u50a8\u5b58\uff0c\u91cd\u65b0\u6e38\u620f\u65f6\u65e0\u9700\u518d\u6b21\u8d2d\u4e70\u3002"};
        msg.setItem(6, 1, str, fullUnlockSuccess, 1, 4, messageMode, "");
    }

    /**
     * Writes the same six ids as initShopMessages. Id 6 differs: its description ends with a price
     * question, its success text is shorter, and it passes a fixed mode of 4 instead of
     * messageMode.
     */
    private static void initShopMessagesWithPrice() {
        XMessage msg = Game.message;
        String[] str = new String[]{"购买三倍经验，即可开启三倍经验并附赠1000银。当前为一倍经验。"};
        String[] success = new String[]{"获取三倍经验成功，该功能已储存，重新游戏时无需再次购买。"};
        msg.setItem(1, 13, str, success, 1, 2, messageMode, "已经达到上限" + "|" + "不能重复购买");
        msg.setItem(2, 6, new String[]{"购买金钱，可获赠5000银，再送3000银。"}, new String[]{"\u83b7\u5f97\u4e868000\u94f6\u3002\u8bf7\u53ca\u65f6\u5b58\u6863\u3002"}, 0, 2, messageMode, "");
        msg.setItem(3, 10, new String[]{"习得凌波微步，不遇敌，跨障碍。附赠1000银。"}, new String[]{"习得凌波微步。该功能已储存，重新游戏时无需再次购买。"}, 1, 2, messageMode, "当前操作不可用");
        msg.setItem(4, 15, new String[]{"立刻让全体成员连升三级，附赠1000银。"}, new String[]{"\u5168\u4f53\u6210\u5458\u5df2\u5347\u4e09\u7ea7\uff0c\u83b7\u5f971000\u94f6\uff0c\u8bf7\u53ca\u65f6\u5b58\u6863\u3002"}, 0, 2, messageMode, "角色均升级封顶|不必购买");
        msg.setItem(5, 10, new String[]{"购买破，使用破命闪绝技，瞬间秒杀全部敌人！推荐仅对强力怪使用。附赠1000银。"}, new String[]{"剑神出世，破风斩命！请及时存档。"}, 0, 2, messageMode, "当前操作不可用");
        str = new String[]{"购买激活正版。探秘天下第一决战，追寻叶媚儿离奇身世，从此仗剑江湖，傲视群雄。附赠5000银。只需支付4.9元，请您确认是否购买？"};
        String[] fullUnlockSuccess = new String[]{"\u540e\u7eed\u5267\u60c5\u5168\u90e8\u5f00\u542f\uff01\u91cd\u65b0\u6e38\u620f\u65f6\u65e0\u9700\u518d\u6b21\u8d2d\u4e70\u3002"};
        msg.setItem(6, 1, str, fullUnlockSuccess, 1, 4, 4, "");
    }

    private static void loadMessageModeFromChannel() {
        // Game.message must be a DjChannel here. Any other type makes the cast throw
        // ClassCastException.
        messageMode = ((DjChannel) Game.message).messageType;
    }

}
