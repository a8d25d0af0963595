/*
 * Adapts NcdMessage to the game by forwarding its hooks to ChannelConfig, as BeiweiChannel does,
 * with no fields of its own. Beyond those hooks it exposes getMidlet, which returns
 * GameMIDlet.instance, and getCost, which reads the fixed costTable. afterStateSync runs
 * syncWorldFlags to copy bought items into Game's flags. It overrides no content-area hook and no
 * notice hook.
 */
package unnamed;

import com.belranex.t11.NcdMessage;

import javax.microedition.midlet.MIDlet;

public class NcdChannel extends NcdMessage {

    @Override
    public void loadItems() {
        // Resets the modes and writes the six shop entries into Game.message, not into this
        // instance directly.
        ChannelConfig.resetState();
    }

    public MIDlet getMidlet() {
        return ChannelConfig.getMidlet();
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
        // Must be paired with endFrame, which sleeps out the rest of a 70 ms frame measured from
        // the time stored here.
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
        // Reads usedCounts 1, 3 and 6 of Game.message. A count of 0 clears the matching flag.
        ChannelConfig.syncWorldFlags();
    }

    @Override
    public int getBackgroundColor() {
        return ChannelConfig.getBackgroundColor();
    }

    @Override
    public int getTextColor() {
        // White text, 0xFFFFFF, on the background colour, which is 0.
        return ChannelConfig.getWhiteRgb();
    }

    @Override
    public int getRequiredPoints() {
        // ChannelConfig returns 0 here.
        return ChannelConfig.getRequiredPoints();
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
        // Gives the product prefix "X875 ", not the full game title.
        return ChannelConfig.getProductPrefix();
    }

    @Override
    public String getServiceCode() {
        // Read from GameUtil.agentCode at each call, while getExtraCode returns a fixed string.
        return ChannelConfig.getAgentCode();
    }

    @Override
    public String getExtraCode() {
        return ChannelConfig.getSmsPort();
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
        ChannelConfig.setFullScreenMode(mode);
    }

    @Override
    public int getUnitPrice(int index) {
        // Reads Game.message.points, so an index outside that array throws
        // ArrayIndexOutOfBoundsException.
        return ChannelConfig.getUnitPrice(index);
    }

    /**
     * Prices come from the fixed costTable rather than from Game.message.points as in
     * getUnitPrice. Valid indexes are 0 to 6, and index 0 gives -1. Each call prints the index to
     * standard output.
     */
    public int getCost(int index){
    	return ChannelConfig.getCost( index);
    }
}
