package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belranex.t11.SMSChargeProxy;

import support.Emulator;

/** The paid entries as the game runs them: system menu, 破, revive and the story gate. */
public class PurchaseTest {

	/**
	 * A bare host: no game thread, the test drives the game itself.
	 */
	public static class Host extends MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean b) {}
	}

	/** While set, the player keeps pressing fire: every prompt is confirmed, every message closed. */
	static volatile boolean firing;

	@BeforeClass
	public static void start() {
		MIDlet host = Emulator.start(Host.class);
		Game.create();
		Display.getDisplay(host).setCurrent(Game.canvas);
		GameUi.initMenus();
		Thread player = new Thread() {
			public void run() {
				while (true) {
					// Press and release fire every 200 ms while firing is set.
					Game.sleep(200);
					if (firing) {
						GameScreen.press(256);
						GameScreen.release(256);
					}
				}
			}
		};
		player.setDaemon(true);
		player.start();
	}

	/** A new game and the channel as the game's start makes it, over an empty record. */
	@Before
	public void newGame() throws Exception {
		SMSChargeProxy.setPaid(false);
		// listRecordStores gives null when there are no stores.
		if (RecordStore.listRecordStores() != null) {
			RecordStore.deleteRecordStore("Save58bmv_SMS_RS");
		}
		// Delete the store before the channel reads it, so no earlier purchase is restored.
		restart();
		Game.startNewGame();
	}

	static void restart() {
		// A new channel reads the record again, as at game start.
		Game.message = new DjChannel();
		Game.message.init();
	}

	/** Chooses a system menu entry (the menu's own action code). */
	static void menu(int action) throws Exception {
		Method m = GameUi.class.getDeclaredMethod("handleSystemMenuAction", Graphics.class, int.class);
		// Firing is cleared in finally so a failing entry does not leave prompts confirmed for the
		// next test.
		m.setAccessible(true);
		firing = true;
		try {
			m.invoke(null, Game.graphics, action);
		} finally {
			firing = false;
		}
	}

	static boolean buy(int id) {
		firing = true;
		try {
			// Id 5 goes through the hero's special function, the others through applyPurchase.
			return id == 5 ? Game.playerData.heroes[0].useSpecialFunction() : GameUi.applyPurchase(Game.graphics, id);
		} finally {
			firing = false;
		}
	}

	static int counted() {
		int n = 0;
		for (int i = 0; i < Game.message.usedCounts.length; i++) {
			n += Game.message.usedCounts[i];
		}
		return n;
	}

	@Test(timeout = 60000)
	public void refusedPaymentsGrantNothing() throws Exception {
		int gold = Game.playerData.getGold();
		int level = Game.playerData.heroes[0].level;
		// System menu: triple experience, money, 凌波微步, level +3; each prompt confirmed, then refused.
		menu(2);
		menu(3);
		menu(7);
		menu(8);
		assertFalse(buy(5)); // 破
		assertFalse(buy(6)); // story gate
		assertFalse(buy(7)); // revive: its priced offer, refused by the Verifier
		assertEquals(1, Game.expMultiplier);
		assertFalse(Game.skipBattle);
		assertEquals(0, Game.flagMask);
		assertEquals(gold, Game.playerData.getGold());
		assertEquals(level, Game.playerData.heroes[0].level);
		assertEquals(0, counted());
		// A fresh channel restores nothing, so nothing was stored.
		restart();
		assertEquals(0, counted());
	}

	@Test(timeout = 60000)
	public void paidFeaturesAreAppliedCountedAndRestored() throws Exception {
		SMSChargeProxy.setPaid(true);
		int gold = Game.playerData.getGold();
		int level = Game.playerData.heroes[0].level;
		menu(2);
		menu(3);
		menu(7);
		menu(8);
		assertEquals(3, Game.expMultiplier);
		assertTrue(Game.skipBattle);
		assertEquals(level + 3, Game.playerData.heroes[0].level);
		// The four entries raise gold by 11000 in all.
		assertEquals(gold + 1000 + 8000 + 1000 + 1000, Game.playerData.getGold());
		assertTrue(buy(6));
		assertEquals(1, Game.flagMask);
		// A second try on entry 2 must not count again.
		menu(2); // bought once: not sold again
		assertEquals(1, Game.message.usedCounts[1]);
		// Cleared here so restart alone must bring them back from the record.
		Game.expMultiplier = 1;
		Game.skipBattle = false;
		Game.flagMask = 0;
		restart();
		assertEquals(3, Game.expMultiplier);
		assertTrue(Game.skipBattle);
		assertEquals(1, Game.flagMask);
		// Four system menu entries and the story gate.
		assertEquals(5, counted());
	}

	@Test(timeout = 60000)
	public void aPaymentPageCoversTheSoftKeyLabelsOfThePageBefore() {
		Image screen = Image.createImage(360, 360);
		Graphics shown = Game.graphics;
		// Draw into a 360 by 360 image; the screen's graphics are put back in finally.
		Game.graphics = screen.getGraphics();
		try {
			Game.message.showDialog("点播", "返回", 0, 0);
			Game.message.drawFrame();
		} finally {
			Game.graphics = shown;
		}
		int[] corner = new int[40 * GameScreen.lineHeight];
		// A 40 pixel strip, one line high, at x 6 ending 5 pixels above the bottom edge; every
		// pixel must match the first.
		screen.getRGB(corner, 0, 40, 6, 359 - 5 - GameScreen.lineHeight, 40, GameScreen.lineHeight);
		for (int i = 0; i < corner.length; i++) {
			assertEquals("no 点播 left bottom-left", corner[0], corner[i]);
		}
	}
}
