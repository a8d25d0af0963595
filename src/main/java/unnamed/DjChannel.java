package unnamed;

import com.belranex.t11.DJMessage;

/**
 * Adapter that fills the DJMessage hooks from ChannelConfig. It is also the source that
 * loadMessageModeFromChannel casts to.
 */
public class DjChannel extends DJMessage {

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
        // After each state sync, this reapplies the purchased items to the Game flags so they take
        // effect immediately.
        ChannelConfig.syncWorldFlags();
    }

    @Override
    public int getContentTop() {
        // Content runs from y=81 for a height of 173. No bottom or colour hooks are overridden
        // here.
        return ChannelConfig.getHeaderHeight();
    }

    @Override
    public int getContentHeight() {
        return ChannelConfig.getFooterHeight();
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
    public String getChannelCode() {
        // The channel code and app name come from the order code and the title string.
        return ChannelConfig.getOrderCode();
    }

    @Override
    public String getAppName() {
        return ChannelConfig.getTitleText();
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
    public int getTextSize() {
        return ChannelConfig.getPrimaryValue();
    }

    @Override
    public int getSpacing() {
        return ChannelConfig.getSecondaryValue();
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
}
