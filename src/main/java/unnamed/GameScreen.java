package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's canvas: a 360x360 back buffer drawn through one shared Graphics and shown with
 * flush(), the drawing helpers of the game, and the input latch that the key and pointer events
 * feed. Key bits: 1 up, 4 right, 16 down, 64 left, 256 fire, 4096 left soft key, 8192 right soft
 * key, 32/8/128/2 the A/B/C/D functions.
 */
public class GameScreen extends Canvas {

	public static final int WIDTH = 360, HEIGHT = 360;

	public static Font font;
	public static int lineHeight;
	public static int charWidth, charHeight;
	public static int clipTop = 0, clipBottom = HEIGHT;
	public static boolean imagesEnabled = true;
	public static boolean soundDisabled;
	public static int timeScale;
	/** Timed messages that ignore the keys, and a confirm key that is not taken. */
	public static boolean autoMode, confirmBlocked;

	/** Keys down now, keys pressed since the last beginInput/pollKeys, keys a menu frame took. */
	private static int down, pressed, taken;
	/** The snapshot a menu or world frame reads. */
	private static volatile int frameDown, framePressed;
	public static volatile long pressTime;
	public static long lastInputTime;

	private final Image buffer;
	private final Graphics graphics;

	public GameScreen() {
		setFullScreenMode(true);
		buffer = Image.createImage(WIDTH, HEIGHT);
		graphics = buffer.getGraphics();
	}

	/** The one Graphics of the back buffer. */
	public Graphics getGraphics() {
		return graphics;
	}

	/** Shows the back buffer. */
	public void flush() {
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Input latch.

	private static int keyBit(int keyCode, int action) {
		// Key codes are tried before game actions; the soft keys -6 and -7 map only here.
		switch (keyCode) {
		case -6: return 4096;
		case -7: return 8192;
		case KEY_NUM2: return 1;
		case KEY_NUM6: return 4;
		case KEY_NUM8: return 16;
		case KEY_NUM4: return 64;
		case KEY_NUM5: return 256;
		case KEY_NUM7: return 32;
		case KEY_NUM9: return 8;
		case KEY_NUM1: return 128;
		case KEY_NUM3: return 2;
		}
		switch (action) {
		case UP: return 1;
		case RIGHT: return 4;
		case DOWN: return 16;
		case LEFT: return 64;
		case FIRE: return 256;
		case GAME_A: return 32;
		case GAME_B: return 8;
		case GAME_C: return 128;
		case GAME_D: return 2;
		}
		return 0;
	}

	private int bitOf(int keyCode) {
		int action = 0;
		try {
			// getGameAction throws on a code it does not know; action 0 then maps to no bit.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		return keyBit(keyCode, action);
	}

	static synchronized void press(int bit) {
		if (bit != 0) {
			down |= bit;
			pressed |= bit;
			// A new press clears taken, so the key counts in world frames again.
			taken &= ~bit;
			pressTime = System.currentTimeMillis();
		}
	}

	static synchronized void release(int bit) {
		down &= ~bit;
		taken &= ~bit;
	}

	protected void keyPressed(int keyCode) {
		press(bitOf(keyCode));
	}

	protected void keyRepeated(int keyCode) {
		synchronized (GameScreen.class) {
			// A repeat keeps the key down but is not a new press, and does not reset pressTime.
			down |= bitOf(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		release(bitOf(keyCode));
	}

	/** Touch: the corner icons of the map screen and the two side icons. */
	protected void pointerPressed(int x, int y) {
		int bit = 0;
		// Bottom 30 px: soft keys at the 60 px corners. Top 30 px: A left, B right. Band y 70 to
		// 109: C on the left 70 px, D on the right 30 px. Elsewhere no bit.
		if (y >= HEIGHT - 30) {
			bit = x < 60 ? 4096 : x >= WIDTH - 60 ? 8192 : 0;
		} else if (y < 30) {
			bit = x < 60 ? 32 : x >= WIDTH - 60 ? 8 : 0;
		} else if (y >= 70 && y < 110) {
			bit = x < 70 ? 128 : x >= WIDTH - 30 ? 2 : 0;
		}
		press(bit);
		// The release event may come elsewhere, so it releases the bit this press set.
		touchBit = bit;
	}

	private static int touchBit;

	protected void pointerReleased(int x, int y) {
		release(touchBit);
	}

	protected void hideNotify() {
		// Keys held while hidden would otherwise stay down after the screen returns.
		clearKeys();
		GameUtil.paused = true;
		GameUtil.releaseSound();
	}

	protected void showNotify() {
		clearKeys();
		if (GameUtil.paused) {
			GameUtil.paused = false;
			GameUtil.restartSound();
		}
	}

	/** Menu family: takes a snapshot of the keys for one menu frame. */
	public static synchronized void beginInput() {
		frameDown = down;
		framePressed = pressed;
		pressed = 0;
		// Keys down during a menu frame become taken; see pollKeys.
		taken |= down;
	}

	/** Consumes the keys pressed in this frame. */
	public static synchronized void endInput() {
		framePressed = 0;
	}

	public static boolean isPressed(int mask) {
		return (framePressed & mask) != 0;
	}

	public static boolean isHeld(int mask) {
		return (frameDown & mask) != 0;
	}

	/** Pressed, or held past the repeat delay. */
	public static boolean isRepeated(int mask) {
		// 230 ms after the last press of any key, since pressTime is shared.
		return isPressed(mask) || isHeld(mask) && System.currentTimeMillis() - pressTime > 230L;
	}

	public static boolean isConfirm() {
		return isPressed(256 | 4096);
	}

	public static boolean isBack() {
		return isPressed(8192);
	}

	public static boolean isAnyKey() {
		return framePressed != 0;
	}

	/** Drops every latched key. */
	public static synchronized void clearKeys() {
		down = pressed = taken = frameDown = framePressed = 0;
	}

	/**
	 * World family: a key tapped between two frames counts as held in the next one; a key a menu
	 * frame took counts again only once it is pressed anew.
	 */
	public static synchronized void pollKeys() {
		// Held and taken 256 gives frameDown 0; a tap of 1, already released, still gives
		// frameDown 1 for this frame.
		frameDown = down & ~taken | pressed;
		framePressed = pressed;
		pressed = 0;
	}

	public static boolean isKeyHeld(int mask) {
		return (frameDown & mask) != 0;
	}

	public static boolean isKeyPressed(int mask) {
		return (framePressed & mask) != 0;
	}

	public static boolean isFirePressed() {
		return isKeyPressed(256);
	}

	public static boolean isExitPressed() {
		return isKeyPressed(8192);
	}

	public static synchronized void releaseKeys() {
		framePressed = 0;
	}

	public static synchronized void clearKeyState() {
		frameDown = framePressed = 0;
		pressed = 0;
	}

	// Clip, transform.

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, WIDTH, HEIGHT);
	}

	public static void clearScreen() {
		Graphics g = Game.graphics;
		g.setClip(0, 0, WIDTH, HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, WIDTH, HEIGHT);
	}

	/** The Sprite transform for an X and a Y mirror. */
	public static int transform(boolean mirrorX, boolean mirrorY) {
		// Mirroring both ways is a 180 turn; a Y mirror alone is an X mirror turned 180.
		return mirrorX ? (mirrorY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (mirrorY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
	}

	/** After a battle: releases what the battle screens loaded. */
	public static void cleanUp() {
		GameUi.releaseBattleState();
		clearKeys();
	}

	// Drawing helpers on the back buffer.

	/** The top of a text line drawn at y with the anchor; VCENTER and no vertical bit centre it. */
	private static int textTop(Graphics g, int y, int anchor) {
		Font f = g.getFont();
		if (anchor == 0 || (anchor & Graphics.TOP) != 0) {
			return y;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			return y - f.getHeight();
		}
		if ((anchor & Graphics.BASELINE) != 0) {
			return y - f.getBaselinePosition();
		}
		// With font height 20, y 100 gives top 90.
		return y - f.getHeight() / 2;
	}

	private static int textAnchor(int anchor) {
		// The vertical bits are dropped, since textTop has already worked out the top.
		int h = anchor & (Graphics.HCENTER | Graphics.RIGHT);
		return (h == 0 ? Graphics.LEFT : h) | Graphics.TOP;
	}

	/** drawString that also takes the vertical centre (anchors 1, 3, 6). */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		g.drawString(s, x, textTop(g, y, anchor), textAnchor(anchor));
	}

	public void drawStringBold(Graphics g, String s, int x, int y, int anchor) {
		drawString(g, s, x, y, anchor);
		drawString(g, s, x + 1, y, anchor);
	}

	/** Text in a vertical gradient: each pixel row blends from one colour to the next, top to bottom. */
	public void drawGradientString(Graphics g, String s, int x, int y, int anchor, int[] colors) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		int top = textTop(g, y, anchor);
		int h = g.getFont().getHeight();
		for (int i = 0; i < h; i++) {
			// pos spreads the rows over the colour segments. With h 20 and 3 colours, row 15 gives
			// pos 30, k 1 and 10/20, halfway from colors[1] to colors[2].
			int pos = i * (colors.length - 1);
			int k = pos / h;
			g.clipRect(0, top + i, WIDTH, 1);
			g.setColor(GameUi.blendColor(pos % h, h, colors[k], colors[Math.min(k + 1, colors.length - 1)]));
			g.drawString(s, x, top, textAnchor(anchor));
			// The caller's clip is restored after each row.
			g.setClip(cx, cy, cw, ch);
		}
	}

	/** Gradient text, with a black outline when asked. */
	public void drawColoredString(Graphics g, String s, int x, int y, int anchor, int[] colors, boolean outline) {
		if (outline) {
			g.setColor(0);
			drawString(g, s, x - 1, y, anchor);
			drawString(g, s, x + 1, y, anchor);
			drawString(g, s, x, y - 1, anchor);
			drawString(g, s, x, y + 1, anchor);
		}
		drawGradientString(g, s, x, y, anchor, colors);
	}

	/** Draws the whole image, mirrored or turned by the transform. */
	public void drawImage(Image img, int transform, int x, int y, int anchor) {
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		graphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
	}

	/** A band of the colour, half transparent when translucent. */
	public void drawFade(Graphics g, int x, int y, int w, int h, boolean translucent, int color) {
		// The colour must fit in 24 bits; the top byte is alpha, 0x80 or 0xFF.
		Painter.fillTranslucent(g, x, y, w, h, (translucent ? 0x80000000 : 0xFF000000) | color);
	}

	/** A filled bar, with a black border when asked. */
	public void drawBar(Graphics g, int x, int y, int w, int h, int color, boolean border) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		if (border) {
			g.setColor(0);
			// drawRect covers w+1 by h+1 pixels, hence the minus one.
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	/** A rectangle shading from the first colour to the last, top to bottom or left to right. */
	public void drawGradientRect(Graphics g, int x, int y, int w, int h, int[] colors, boolean vertical) {
		int n = vertical ? h : w;
		for (int i = 0; i < n; i++) {
			int pos = i * (colors.length - 1);
			int k = pos / n;
			int a = colors[k], b = colors[Math.min(k + 1, colors.length - 1)];
			int t = pos % n;
			int c = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int ca = a >> shift & 255, cb = b >> shift & 255;
				// Each of the three channels moves t/n of the way from a to b.
				c |= (ca + (cb - ca) * t / n) << shift;
			}
			g.setColor(c);
			if (vertical) {
				g.drawLine(x, y + i, x + w - 1, y + i);
			} else {
				g.drawLine(x + i, y, x + i, y + h - 1);
			}
		}
	}

	/** The game draws on one layer only. */
	public void setLayer(int layer) {
	}
}
