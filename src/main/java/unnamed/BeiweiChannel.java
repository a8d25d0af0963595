/*
 * Plugs the game into BeiweiM3Message by answering each of its hooks with a call to a static
 * ChannelConfig method, so this class keeps no state of its own. The hooks cover item loading,
 * page drawing through beginFrame, drawFrame and endFrame, key input, layout numbers, colours, and
 * text and codes. A change to screen size, keys or shop text therefore belongs in ChannelConfig,
 * which DjChannel and NcdChannel share.
 */
package unnamed;

import com.belranex.t11.BeiweiM3Message;

/**
 * Adapter that fills the BeiweiM3Message hooks from ChannelConfig.
 */
public class BeiweiChannel extends BeiweiM3Message {
    @Override
    public void loadItems() {
        // Resets messageMode and defaultMode, then writes the six shop entries into Game.message
        // through setItem. Each call repeats all the setItem calls.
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
        // Records the frame start time that endFrame measures from, so each beginFrame must come
        // before its endFrame.
        return ChannelConfig.beginFrame();
    }

    @Override
    public void endFrame() {
        // Closes input, flushes the canvas, then sleeps out the rest of a 70 ms frame if the frame
        // ran short.
        ChannelConfig.endFrame();
    }

    @Override
    public int getLineHeight() {
        // The line height is the current GameScreen.lineHeight, not a fixed constant.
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

    /**
     * Left empty here, while DjChannel and NcdChannel copy the bought items into Game's flags
     * through syncWorldFlags.
     */
    @Override
    public void afterStateSync() {
    }

    @Override
    public int getBackgroundColor() {
        return ChannelConfig.getBackgroundColor();
    }

    @Override
    public int getTextColor() {
        // White (16777215, 0xFFFFFF) text on the background colour, which is 0.
        return ChannelConfig.getWhiteRgb();
    }

    @Override
    public int getRequiredPoints() {
        // Always 0.
        return ChannelConfig.getRequiredPoints();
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
    public int getContentBottom() {
        // 81 + 173, so 254.
        return ChannelConfig.getContentBottom();
    }

    @Override
    public int getContentWidth() {
        return ChannelConfig.getContentWidth();
    }

    @Override
    public int getContentLeft() {
        // The left edge comes from Painter.LEFT, while getContentWidth takes 10 pixels off each
        // side of the screen width.
        return ChannelConfig.getLeftMargin();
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
    public String[] getButtonLabels() {
        return ChannelConfig.getDialogButtons();
    }

    @Override
    public int getTextSize() {
        return ChannelConfig.getVersionCode();
    }

    @Override
    public int getSpacing() {
        return ChannelConfig.getPageSize();
    }

    @Override
    public String getPrefixText() {
        return ChannelConfig.getPrefixText();
    }

    @Override
    public String getSuffixText() {
        return ChannelConfig.getSuffixText();
    }

    @Override
    public String getTitleText() {
        // Gives the product prefix "X875 " rather than the full game title that DjChannel returns
        // from getAppName.
        return ChannelConfig.getProductPrefix();
    }

    @Override
    public String getServiceCode() {
        // Read from GameUtil.agentCode at each call, unlike getExtraCode, which returns a fixed
        // string.
        return ChannelConfig.getAgentCode();
    }

    @Override
    public String getExtraCode() {
        return ChannelConfig.getSmsPort();
    }

    @Override
    public String getNotice() {
        return ChannelConfig.getSmsNoticeText();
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
        // Asks GameScreen for the key state, so the answer follows the input opened by beginFrame.
        return ChannelConfig.isKeyPressed(key);
    }

    @Override
    public void setFullScreenMode(boolean mode) {
        // Acts on Game.canvas, not on a canvas owned by this object.
        ChannelConfig.setFullScreenMode(mode);
    }

    @Override
    public int getUnitPrice(int index) {
        // Reads Game.message.points, so an index outside that array throws
        // ArrayIndexOutOfBoundsException.
        return ChannelConfig.getUnitPrice(index);
    }
}
