package com.belranex.t11;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Emulator;

public class XMessageTest {

	public static class Host extends MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean b) {}
	}

	/** A channel as the game's adapters make one; the player confirms `confirms` prompts, then backs out. */
	static class Channel extends BeiweiM3Message {
		int confirms = 99;
		Graphics g = Image.createImage(176, 208).getGraphics();
		public void loadItems() {
			setItem(1, 13, new String[]{"exp"}, new String[]{"ok"}, 1, 2, 1, "已经达到上限");
			setItem(2, 6, new String[]{"money"}, new String[]{"ok"}, 0, 2, 1, "");
		}
		public int getUnitPrice(int i) { return points[i]; }
		public String getRecordName() { return "test_SMS_RS"; }
		public boolean isFirePressed() { return confirms-- > 0; }
		public boolean isExitPressed() { return true; }
		public String[] splitText(String t, char c, int w) { return new String[]{t}; }
		public Graphics beginFrame() { return g; }
		public Graphics getGraphics() { return g; }
		public int getLineHeight() { return 16; }
		public int getScreenWidth() { return 176; }
		public int getScreenHeight() { return 208; }
		public String getNotice() { return ""; }
		public int getTextColor() { return 0; }
		public int getBackgroundColor() { return 0; }
		public int getRequiredPoints() { return 0; }
		public String getTitleText() { return "X875 "; }
		public String getServiceCode() { return "888"; }
		public String getExtraCode() { return "10660000"; }
		public int getTextSize() { return 46; }
		public int getSpacing() { return 10; }
		public int getVersion() { return 100; }
		public void afterStateSync() {}
		public void drawFrame() {}
		public boolean isFixedPage() { return false; }
		public void showDialog(String l, String r, int w, int h) {}
		public void endFrame() {}
		public boolean isConfirmPressed() { return false; }
		public boolean isSwapped() { return false; }
		public int getUpKey() { return 1; }
		public int getDownKey() { return 16; }
		public int getSelectKey() { return 64; }
		public int getBackKey() { return 4; }
		public int getPlatformState() { return 0; }
		public boolean isKeyPressed(int k) { return false; }
		public void setFullScreenMode(boolean b) {}
	}

	static Channel open() {
		Channel c = new Channel();
		c.init();
		return c;
	}

	@BeforeClass
	public static void start() {
		Emulator.start(Host.class);
	}

	@Before
	public void clearRecord() throws Exception {
		try {
			RecordStore.deleteRecordStore("test_SMS_RS");
		} catch (RecordStoreNotFoundException e) {
		}
	}

	@Test
	public void refusedPaymentGrantsAndCountsNothing() {
		SMSChargeProxy.setPaid(false);
		Channel c = open();
		assertFalse(c.purchase(1));
		assertEquals(0, c.usedCounts[1]);
		assertEquals(0, c.balance);
		assertFalse(c.purchase(7)); // not a channel item
		assertEquals(0, open().usedCounts[1]);
	}

	@Test
	public void paidPurchaseIsCountedSavedAndRestored() {
		SMSChargeProxy.setPaid(true);
		try {
			Channel c = open();
			c.confirms = 1; // one prompt confirmed, then backed out: 1 of 2 yuan paid
			assertFalse(c.purchase(2));
			assertEquals(0, c.usedCounts[2]);
			assertEquals(1, open().balance);
			c.confirms = 99;
			assertTrue(c.purchase(1));
			assertFalse(c.purchase(1)); // a kept item is sold once
			assertTrue(c.purchase(2));
			Channel restored = open();
			assertEquals(1, restored.usedCounts[1]);
			assertEquals(1, restored.usedCounts[2]);
		} finally {
			SMSChargeProxy.setPaid(false);
		}
	}
}
