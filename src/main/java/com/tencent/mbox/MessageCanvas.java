/*
 * Provides a shared full-screen canvas on which a background thread repaints every 100 ms. Each
 * paint first acts on the key or pointer input stored by keyPressed and pointerPressed, then lets
 * the subclass update and draw its content between a gradient body and a soft key bar. Input is
 * only stored by the event methods and is acted on inside paint, so all handling runs on the paint
 * path. A modal message box with its own soft keys can be drawn over the screen, and dismissing it
 * restores the soft keys saved by setSoftKeys. layoutScreen must run before the first paint,
 * because it sets the static sizes and builds the gradients that paint, drawFooter and drawMessage
 * read.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import com.tencent.mbox.cp.InfoListener;

import java.util.Vector;

public abstract class MessageCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Keeps run looping and paint drawing; releaseResources clears it.
     */
    protected boolean running;
    public GameSession session;
    public static int screenWidth, screenHeight, rowHeight;
    public static Vector images;
    public final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static String cancelLabel = "取消";
    /**
     * Soft key labels; leftKey and rightKey hold indexes into this array, and processKeyAction
     * acts on left index 6 or 0 and right index 1.
     */
    public static String labels[] = { "是", "否", "登录", "验证", "返回", "菜单", "确定", "加入专区",
	    "更换QQ", "返回", "", "" };
    private boolean showingMessage;
    private boolean pointerActive;
    protected boolean retrying;
    /**
     * pendingKey holds a raw key code or one of the internal codes -501 to -507, with -9999
     * meaning nothing is pending.
     */
    protected int pageState, pendingKey, gameAction;
    protected int pointerX, pointerY;
    protected int buttonAreaHeight, asteriskWidth, barTop;
    private String messageLines[];
    private int footerGradient[];
    private int titleGradient[];
    private int progressGradient[];
    private int dialogGradient[];
    protected int messageGradient[];
    private int bodyGradient[];
    protected int barOffset;
    public boolean flag, returnsToHost;
    protected boolean paused;
    /**
     * Label indexes of the current soft keys, where -1 means no label is drawn on that side.
     */
    protected byte leftKey = -1, rightKey = -1;
    public byte prevLeftKey, prevRightKey;
    protected MBoxCore app;
    public TextBox progressInfo;
    public Command leftAction, rightAction;
    public Thread repaintThread;

    public MessageCanvas(MBoxCore app) {
	setFullScreenMode(true);
	running = true;
	showingMessage = false;
	this.retrying = false;
	this.flag = false;
	this.paused = false;
	this.app = app;
	this.app.hasPointer = hasPointerEvents();
	session = new GameSession(app);

    }

    /**
     * Draws the message box just above the soft key bar.
     */
    private void drawMessage(Graphics g) {
	// Each line takes rowHeight + 2 pixels, plus one spare row and 2 pixels; e.g. rowHeight 16 and
	// two lines give 18 * 3 + 2 = 56, and the box ends barOffset above the screen bottom.
	int boxHeight = (MessageCanvas.rowHeight + 2) * (messageLines.length + 1)
		+ 2;
	int base = screenHeight - boxHeight - barOffset;
	g.setColor(0xA2A44);
	g.drawLine(0, base, screenWidth, base);
	base++;
	g.setColor(0x255D8C);
	g.drawLine(0, base, screenWidth, base);
	base++;
	drawGradientBar(g, 0, base, screenWidth, boxHeight - 2, dialogGradient);
	// Moves to the vertical middle of the first row, so that a TOP | LEFT anchor places text half a row
	// below the rule lines.
	base += (MessageCanvas.rowHeight + 2) >> 1;
	for (int i = 0; i < messageLines.length; i++) {
	    if (i == 0)
		drawShadowText(g, "提示 : " + messageLines[i], 12, base,
			0x5E4300, 0xFFE62A, Graphics.TOP | Graphics.LEFT);
	    else
		drawShadowText(g, messageLines[i], 24, base, 0x5E4300,
			0xFFE62A, Graphics.TOP | Graphics.LEFT);

	    base += (MessageCanvas.rowHeight + 2);

	}

    }

    /**
     * Fills a box line by line with the gradient colors, repeating the last
     * color when the box is taller than the gradient.
     */
    public static void drawGradientBar(Graphics g, int x, int y, int width,
	    int height, int gradient[]) {
	// Example: a 14-color gradient in a 20-pixel box draws colors 0 to 13 on rows 0 to 13 and
	// repeats color 13 on rows 14 to 19, while a longer gradient is cut at the box height.
	int rows = gradient.length;
	if (rows > height)
	    rows = height;
	int i;
	for (i = 0; i < rows; i++) {
	    g.setColor(gradient[i]);
	    g.drawLine(x, y + i, x + width, y + i);
	}

	if (height > rows) {
	    for (; i < height; i++) {
		g.setColor(gradient[rows - 1]);
		g.drawLine(x, y + i, x + width, y + i);
	    }

	}
    }

    /**
     * Handles the pending key, either for the shown message or by passing it
     * on to the screen.
     */
    private void processKeyAction() {
	// While a message is shown, only the two soft keys act and other keys are dropped; otherwise
	// the subclass gets every key through onIdle.
	if (pendingKey != -9999) {
	    if (showingMessage) {
		switch (pendingKey) {
		case -506:
		    switch (leftKey) {
		    case 6:
			showingMessage = false;
			messageLines = null;
			setSoftKeys(prevLeftKey, prevRightKey);
			break;

		    // Confirm while retrying restores the soft keys, clears the session's users and sends
		    // request 102. Otherwise it either saves the settings and ends the MIDlet, or, when
		    // returnsToHost is set, runs the primary action and shows app.canvas.
		    case 0:
			if (retrying) {
			    retrying = false;
			    showingMessage = false;
			    messageLines = null;
			    setSoftKeys(prevLeftKey, prevRightKey);
			    session.clearUsers();
			    session.sendRequestByCode(102);
			} else if (!returnsToHost) {
			    app.saveSettings(PacketSender.encodeParams(app.settings));
			    app.midlet.notifyDestroyed();
			} else {
			    onPrimaryAction();
			    app.display.setCurrent(app.canvas);
			}
			break;
		    }
		    break;

		case -507:
		    switch (rightKey) {
		    case 1:
			showingMessage = false;
			messageLines = null;
			setSoftKeys(prevLeftKey, prevRightKey);
			break;
		    }
		}
	    } else {
		onIdle();
	    }
	    // Resetting both codes after handling means each key press acts once, even though paint
	    // runs every 100 ms.
	    pendingKey = gameAction = -9999;
	}
    }

    private void clearPointer() {
	pointerX = pointerY = -1;
	pointerActive = false;
    }

    /**
     * Draws text with a shadow offset by one pixel on both sides.
     */
    protected static void drawShadowText(Graphics g, String text, int x, int y,
	    int shadowColor, int textColor, int anchor) {
	g.setColor(shadowColor);
	g.drawString(text, x - 1, y - 1, anchor);
	g.drawString(text, x + 1, y + 1, anchor);
	g.setColor(textColor);
	g.drawString(text, x, y, anchor);
    }

    /**
     * Tells whether the point (x, y) lies inside the given box, edges included.
     */
    public static boolean containsPoint(int x, int y, int bx, int by, int bw,
	    int bh) {
	// Both edges count, so a box of width 25 at x 0 accepts x from 0 to 25.
	return x >= bx && x <= bx + bw && y >= by && y <= by + bh;
    }

    /**
     * Forms a gradient
     * 
     * @param length the pixel length of the gradient
     * @param startColor the starting color
     * @param endColor the end color
     * @return the gradient color array
     */
    private static int[] buildGradient(int length, int startColor, int endColor) {
	// Channels are split with plain shifts, which expects 24-bit colors with no alpha bits set.
	int startRed = startColor >> 16;
	int startGreen = (startColor >> 8) & 0xff;
	int startBlue = startColor & 0xff;
	// Steps are kept in hundredths for integer precision, so length must exceed 2 or the division
	// by length - 2 fails; e.g. red from 48 to 25 over 12 entries gives -2300 / 10 = -230, so
	// entry 1 gets red 48 - 2 = 46.
	int redIncrement = (((endColor >> 16) - startRed) * 100)
		/ (length - 2);
	int greenIncrement = ((((endColor >> 8) & 0xff) - startGreen) * 100)
		/ (length - 2);
	int blueIncrement = (((endColor & 0xff) - startBlue) * 100)
		/ (length - 2);
	int gradient[] = new int[length];
	// Both end colors are stored exactly, so rounding in the loop cannot shift them.
	gradient[0] = startColor;
	gradient[length - 1] = endColor;
	for (int i = 1; i < length - 1; i++) {
	    gradient[i] = ((i * redIncrement / 100 + startRed) << 16)
		    | ((i * greenIncrement / 100 + startGreen) << 8)
		    | (i * blueIncrement / 100 + startBlue);
	}

	return gradient;
    }

    public abstract void paintContent(Graphics g);

    /**
     * Sets the soft keys for this screen, remembering the previous ones.
     * 
     * @param left the left soft key's label index, or -1 for none
     * @param right the right soft key's label index, or -1 for none
     */
    protected final void setSoftKeys(byte left, byte right) {
	// The replaced keys are saved so that dismissing a message can bring them back through
	// setSoftKeys(prevLeftKey, prevRightKey).
	prevLeftKey = leftKey;
	prevRightKey = rightKey;
	leftKey = left;
	rightKey = right;
    }

    public void setInfoListener(InfoListener listener) {
	session.listener = listener;
    }

    public abstract void onCommand(int cmd);

    public abstract void onMessage(int state, String msg);

    /**
     * Performs the primary action
     */
    public abstract void onPrimaryAction();

    /**
     * Performs a secondary action
     */
    public abstract void onSecondaryAction();

    /**
     * Handles a pointer press outside the soft key areas.
     */
    protected abstract void onPointerTap();

    protected final void releaseResources() {
	// MBoxCore.screenShown is cleared here as well. Once running is false, the run loop stops and
	// paint draws nothing.
	paused = showingMessage = running = MBoxCore.screenShown = false;
	messageLines = null;
	images.removeAllElements();
	footerGradient = titleGradient = progressGradient = dialogGradient = messageGradient = bodyGradient = null;
    }

    /**
     * Handles a key press while no message is shown.
     */
    protected abstract void onIdle();

    /**
     * Called on every repaint before the screen is drawn.
     */
    public abstract void updateState();

    public final void showMessage(String message, int windowType)
    {
	// Type 0 sets left label 6 with no right key, and type 1 sets left 0 and right 1; any other
	// type keeps the current soft keys.
	switch (windowType) {
	case 0:
	    setSoftKeys((byte) 6, (byte) -1);
	    break;

	case 1:
	    setSoftKeys((byte) 0, (byte) 1);
	    break;

	}
	// Lines are wrapped 20 pixels narrower than the screen to leave margins around the indented
	// text.
	messageLines = TextUtil.wrapText(message, font, screenWidth - 20);
	showingMessage = true;
    }

    /**
     * 根据内容部分的高度来布局整个画面
     */
    public final void layoutScreen(boolean hasCancel) {
	screenWidth = app.width;
	screenHeight = app.height;
	font.stringWidth("\u56FD");
	asteriskWidth = font.charWidth('*');
	// rowHeight adds 2 pixels of spacing to the font height and is static, so every screen shares
	// it.
	rowHeight = font.getHeight() + 2;
	if (!hasCancel)
	    buttonAreaHeight = font.getHeight() << 1;
	else
	    buttonAreaHeight = MessageCanvas.rowHeight;

	// barOffset is the height of the soft key bar at the bottom; the body ends there, and the
	// message box sits just above it.
	barOffset = 10 + rowHeight;
	barTop = screenHeight - buttonAreaHeight - barOffset;
	int progressGradientWidth = font.getHeight() + 4;
	footerGradient = buildGradient(12, 0x304860, 0x193042);
	titleGradient = buildGradient(screenWidth / 4, 0x234560, 0x75A4CE);
	bodyGradient = buildGradient(
		(screenHeight - barOffset - buttonAreaHeight) / 4 + 1,
		0xB3252, 0x154B7A);
	// The progress gradient has two colors fewer than font height + 4, capped at 16, e.g. font
	// height 12 gives 16 - 2 = 14 colors.
	progressGradient = buildGradient(
		progressGradientWidth > 18 ? 16 : progressGradientWidth - 2,
		0x2C7BBF, 0x134B7B);
	messageGradient = buildGradient(progressGradientWidth, 0x32A2FF, 0x114D7F);
	buildGradient(progressGradientWidth, 0xA5FC, 0x167B7);
	dialogGradient = buildGradient(progressGradientWidth, 0xE5282, 0xD375B);
    }

    /**
     * Maps the soft keys and the game actions to the internal key codes.
     */
    @Override
    protected void keyPressed(int keyCode) {
	pendingKey = keyCode;
	if (pendingKey == app.leftSoftKey)
	    pendingKey = -506;
	else if (pendingKey == app.rightSoftKey)
	    pendingKey = -507;
	else {
	    try {
		// getGameAction may throw for a key code with no game action; the error is printed and
		// gameAction keeps its earlier value.
		gameAction = getGameAction(pendingKey);
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	    switch (gameAction) {

	    // Direction and fire keys become internal codes, but digit keys 2, 4, 5, 6 and 8 keep
	    // their own codes, so subclasses can tell them apart.
	    case UP:
		if (pendingKey != KEY_NUM2)
		    pendingKey = -501;
		break;

	    case LEFT:
		if (pendingKey != KEY_NUM4)
		    pendingKey = -503;
		break;

	    case RIGHT:
		if (pendingKey != KEY_NUM6)
		    pendingKey = -504;
		break;

	    case DOWN:
		if (pendingKey != KEY_NUM8)
		    pendingKey = -502;
		break;

	    case FIRE:
		if (pendingKey != KEY_NUM5) {
		    pendingKey = -505;
		}
		break;
	    }
	}
    }

    /**
     * Draws the soft key bar starting at the given y position.
     */
    public final void drawFooter(Graphics g, int startY, int barY,
	    int width, int barHeight) {
	g.setColor(0x31625);
	g.drawLine(0, barY, width, barY);
	// Each title gradient color is drawn as a 2-pixel dash, mirrored from both screen edges toward
	// the middle.
	for (int i = 0; i < titleGradient.length; i++) {
	    g.setColor(titleGradient[i]);
	    g.drawLine(i << 1, barY + 1, (i << 1) + 1, barY + 1);
	    g.drawLine(width - (i << 1) - 1, barY + 1, width - (i << 1) - 2,
		    barY + 1);
	}

	int rowY = 2;
	// Footer colors start at index 1 on row 2, e.g. 12 colors fill rows 2 to 12; any bar height
	// beyond that gets one flat color.
	for (int i = 1; i < footerGradient.length; i++) {
	    g.setColor(footerGradient[i]);
	    g.drawLine(0, barY + rowY, width, barY + rowY);
	    rowY++;
	}

	if (barHeight > rowY) {
	    g.setColor(0x11321);
	    g.fillRect(0, barY + rowY, width, barHeight - rowY);
	}
    }

    @Override
    protected void paint(Graphics g) {
	// Input is handled before anything is drawn, so state changed by a key already shows in this
	// same frame.
	processKeyAction();
	if (running) {
	    // A tap within 25 pixels of either bottom corner, inside the bar, acts as that soft key;
	    // any other tap goes to the subclass.
	    if (app.hasPointer && pointerActive) {
		int actionType = 0;
		if (containsPoint(pointerX, pointerY, 0, screenHeight
			- barOffset, 25, barOffset))
		    actionType = 1;
		else if (containsPoint(pointerX, pointerY, screenWidth - 25,
			screenHeight - barOffset, 25, barOffset))
		    actionType = 2;
		switch (actionType) {
		case 1:
		    pendingKey = -506;
		    processKeyAction();
		    break;

		case 2:
		    pendingKey = -507;
		    processKeyAction();
		    break;

		default:
		    onPointerTap();
		    break;
		}
		clearPointer();
	    }
	    updateState();
	    g.setColor(0x155183);
	    g.fillRect(0, 0, screenWidth, screenHeight);
	    g.setColor(0);
	    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
	    session.updateProgress();
	    // The body gradient is painted in 4-pixel bands from buttonAreaHeight down to the bar, and
	    // its last color fills whatever height remains.
	    int y = buttonAreaHeight;
	    int bodyHeight = screenHeight - barOffset;
	    int i = 0;
	    int blockHeight = 4;
	    int bodyElements = bodyGradient.length;

	    for (; y < bodyHeight && i < bodyElements; i++) {
		g.setColor(bodyGradient[i]);
		g.fillRect(0, y, screenWidth, blockHeight);
		y += blockHeight;
	    }

	    if (y < bodyHeight) {
		g.setColor(bodyGradient[bodyElements - 1]);
		g.fillRect(0, y, screenWidth, bodyHeight - y);
	    }

	    paintContent(g);

	    drawFooter(g, 0, screenHeight - barOffset, screenWidth,
		    barOffset);
	    // While the session is in state 1, a progress bar is drawn in the bar and the cancel label
	    // takes the place of the right soft key label.
	    if (session.state == 1) {
		int barWidth = 112;
		// The bar is at most 112 pixels wide and leaves 84 pixels of margin; shift binds looser
		// than minus, so width 176 gives 92 and barX (176 - 92) >> 1 = 42.
		if (screenWidth - 84 <= barWidth)
		    barWidth = screenWidth - 84;
		int barX = screenWidth - barWidth >> 1;
		int barY = screenHeight - barOffset;
		g.setColor(0x41724);
		g.fillRect(barX, barY + 2, barWidth, rowHeight);
		// The fill width scales with session.progress out of 100, e.g. 50 percent of 112 gives 56
		// pixels.
		drawGradientBar(g, barX + 1, barY + 2, session.progress
			* barWidth / 100, rowHeight, progressGradient);
		g.setColor(0x1B3242);
		g.drawRect(barX, barY + 2, barWidth, rowHeight);
		g.setColor(0x86B9E6);
		if (session.progress != 100)
		    g.drawString("连接中..." + session.progress + "%",
			    screenWidth >> 1, barY + 2, Graphics.TOP | Graphics.HCENTER);

		drawShadowText(g, cancelLabel, screenWidth - 5, screenHeight
			- barOffset + 4, 0x5E4300, 0xFFE62A, Graphics.TOP | Graphics.RIGHT);
	    } else if (rightKey != -1)
		drawShadowText(g, labels[rightKey], screenWidth - 5,
			screenHeight - barOffset + 4, 0x5E4300, 0xFFE62A, Graphics.TOP | Graphics.RIGHT);
	    if (leftKey != -1)
		drawShadowText(g, labels[leftKey], 5,
			screenHeight - barOffset + 4, 0x5E4300, 0xFFE62A, Graphics.TOP | Graphics.LEFT);

	    // Drawn last so the message box lies over the content painted above.
	    if (showingMessage)
		drawMessage(g);
	}
    }

    @Override
    protected void pointerPressed(int x, int y) {
	pointerX = x;
	pointerY = y;
	pointerActive = true;
    }

    @Override
    public void run() {
	// The loop only asks for repaints; all input handling and state updates happen inside paint on
	// the next repaint.
	while (running) {
	    try {
		Thread.sleep(100L);
		repaint();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
    }
}
