/*
 * Connects DJMessage to the game through the same ChannelConfig delegation as BeiweiChannel, with
 * no fields of its own. It differs in three ways. afterStateSync copies the bought items into
 * Game's flags through syncWorldFlags. getChannelCode and getAppName supply the order code and the
 * full game title. It overrides no colour, price, prefix, suffix, notice, button-label or
 * content-bottom hook.
 */
package unnamed;

import com.belranex.t11.DJMessage;

public class DjChannel extends DJMessage {

    @Override
    public void loadItems() {
        // The shop entries are written into Game.message through setItem, not into this instance
        // directly.
        ChannelConfig.resetState();
    }

    @Override
    public void drawFrame() {
        ChannelConfig.drawBackground();
    }

    @Override
    public boolean isFixedPage() {
        return ChannelConfig.isFixedPage();
    }

    @Override
    public void showDialog(String left, String right, int width, int height) {
        ChannelConfig.showDialog(left, right, width, height);
    }

    @Override
    public String[] splitText(String text, char lineSeparator, int viewWidth) {
        return ChannelConfig.splitText(text, lineSeparator, viewWidth);
    }

    @Override
    public int getScreenHeight() {
        return ChannelConfig.getScreenHeight();
    }

    @Override
    public int getScreenWidth() {
        return ChannelConfig.getScreenWidth();
    }

    @Override
    public javax.microedition.lcdui.Graphics beginFrame() {
        // Must be paired with endFrame, which paces the frame from the time stored here.
        return ChannelConfig.beginFrame();
    }

    @Override
    public void endFrame() {
        ChannelConfig.endFrame();
    }

    @Override
    public int getLineHeight() {
        return ChannelConfig.getLineHeight();
    }

    @Override
    public boolean isConfirmPressed() {
        return ChannelConfig.isConfirmPressed();
    }

    @Override
    public boolean isSwapped() {
        return ChannelConfig.isSwapped();
    }

    @Override
    public int getUpKey() {
        return ChannelConfig.getUpKey();
    }

    @Override
    public int getDownKey() {
        return ChannelConfig.getDownKey();
    }

    @Override
    public int getSelectKey() {
        return ChannelConfig.getSelectKey();
    }

    @Override
    public int getBackKey() {
        return ChannelConfig.getBackKey();
    }

    @Override
    public int getPlatformState() {
        return ChannelConfig.getPlatformState();
    }

    @Override
    public void afterStateSync() {
        // Reads Game.message.usedCounts, so after each sync the experience multiplier, encounter
        // skip and flag mask follow the current counts.
        ChannelConfig.syncWorldFlags();
    }

    @Override
    public int getContentTop() {
        return ChannelConfig.getContentTop();
    }

    @Override
    public int getContentHeight() {
        return ChannelConfig.getContentHeight();
    }

    @Override
    public int getContentWidth() {
        return ChannelConfig.getContentWidth();
    }

    @Override
    public int getContentLeft() {
        // Painter.LEFT, while getContentWidth takes 10 pixels off each side.
        return ChannelConfig.getLeftMargin();
    }

    @Override
    public String getChannelCode() {
        // The channel code and app name come from the order code and the title string.
        return ChannelConfig.getOrderCode();
    }

    @Override
    public String getAppName() {
        // The full game title, while BeiweiChannel and NcdChannel return the shorter product
        // prefix from getTitleText.
        return ChannelConfig.getTitleText();
    }

    @Override
    public boolean isExitPressed() {
        return ChannelConfig.isExitPressed();
    }

    @Override
    public boolean isFirePressed() {
        return ChannelConfig.isFirePressed();
    }

    @Override
    public String getRecordName() {
        return ChannelConfig.getRecordName();
    }

    @Override
    public int getTextSize() {
        return ChannelConfig.getVersionCode();
    }

    @Override
    public int getSpacing() {
        // Passes GameUtil.pageSize, read at each call.
        return ChannelConfig.getPageSize();
    }

    @Override
    public javax.microedition.lcdui.Graphics getGraphics() {
        return ChannelConfig.getGraphics();
    }

    @Override
    public int getVersion() {
        return ChannelConfig.getVersion();
    }

    @Override
    public boolean isKeyPressed(int key) {
        return ChannelConfig.isKeyPressed(key);
    }

    @Override
    public void setFullScreenMode(boolean mode) {
        // Acts on Game.canvas, not on a canvas owned by this object.
        ChannelConfig.setFullScreenMode(mode);
    }
}
