package unnamed;

import com.belranex.t11.BeiweiM3Message;

/**
 * Adapter that fills the BeiweiM3Message hooks from ChannelConfig. Several hooks are backed by
 * helpers whose names do not match, so the returned value comes from the ChannelConfig method, not
 * the hook name.
 */
public class BeiweiChannel extends BeiweiM3Message {
    @Override
    public void loadItems() {
        ChannelConfig.resetState();
    }

    @Override
    public void drawFrame() {
        ChannelConfig.drawBackground();
    }

    @Override
    public boolean isFixedPage() {
        return ChannelConfig.hasExtraFeature();
    }

    @Override
    public void showDialog(String t1, String t, int wid, int hei) {
        ChannelConfig.showDialog(t1, t, wid, hei);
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
        return ChannelConfig.beginFrame();
    }

    @Override
    public void endFrame() {
        ChannelConfig.endFrame();
    }

    @Override
    public int getLineHeight() {
        // The line height is the current GeometryUtil.lineHeight, not a fixed constant.
        return ChannelConfig.getStateValue();
    }

    @Override
    public boolean isConfirmPressed() {
        return ChannelConfig.isFlagSet();
    }

    @Override
    public boolean isSwapped() {
        return ChannelConfig.isDebugMode();
    }

    @Override
    public int getUpKey() {
        // The key codes are fixed: up 1, down 16, select 64, back 4.
        return ChannelConfig.getDefaultLevel();
    }

    @Override
    public int getDownKey() {
        return ChannelConfig.getBorderSize();
    }

    @Override
    public int getSelectKey() {
        return ChannelConfig.getPanelSize();
    }

    @Override
    public int getBackKey() {
        return ChannelConfig.getPadding();
    }

    @Override
    public int getPlatformState() {
        return ChannelConfig.getDefaultOffset();
    }

    @Override
    public void afterStateSync() {
    }

    @Override
    public int getBackgroundColor() {
        // The background is 0 (black) and the text is 0xFFFFFF (white).
        return ChannelConfig.getBaseOffset();
    }

    @Override
    public int getTextColor() {
        return ChannelConfig.getWhiteRgb();
    }

    @Override
    public int getRequiredPoints() {
        // Always 0, although it is routed through the black-colour helper.
        return ChannelConfig.getBlackRgb();
    }

    @Override
    public int getContentTop() {
        return ChannelConfig.getHeaderHeight();
    }

    @Override
    public int getContentHeight() {
        return ChannelConfig.getFooterHeight();
    }

    @Override
    public int getContentBottom() {
        // Returns top plus height (254), not a separate bottom coordinate.
        return ChannelConfig.getCombinedSize();
    }

    @Override
    public int getContentWidth() {
        return ChannelConfig.getContentWidth();
    }

    @Override
    public int getContentLeft() {
        return ChannelConfig.getLeftMargin();
    }

    @Override
    public boolean isExitPressed() {
        return ChannelConfig.isReady();
    }

    @Override
    public boolean isFirePressed() {
        return ChannelConfig.isPaused();
    }

    @Override
    public String getRecordName() {
        return ChannelConfig.getSmsRequestKey();
    }

    @Override
    public String[] getButtonLabels() {
        return ChannelConfig.getDialogButtons();
    }

    @Override
    public int getTextSize() {
        return ChannelConfig.getPrimaryValue();
    }

    @Override
    public int getSpacing() {
        return ChannelConfig.getSecondaryValue();
    }

    @Override
    public String getPrefixText() {
        return ChannelConfig.getEmptyText();
    }

    @Override
    public String getSuffixText() {
        return ChannelConfig.getBlankText();
    }

    @Override
    public String getTitleText() {
        return ChannelConfig.getProductPrefix();
    }

    @Override
    public String getServiceCode() {
        return ChannelConfig.getProductName();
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
        return ChannelConfig.checkFlag(key);
    }

    @Override
    public void setFullScreenMode(boolean mode) {
        ChannelConfig.setFullScreenMode(mode);
    }

    @Override
    public int getUnitPrice(int index) {
        // Reads Game.message.points, so the price depends on whichever message object is active.
        return ChannelConfig.getItemCount(index);
    }
}
