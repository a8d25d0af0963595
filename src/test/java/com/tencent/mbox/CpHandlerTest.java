/*
 * Drives a login through the box screen against a local MboxServer, then checks that a second
 * CpHandler start skips the screen and reuses the stored user. The host MIDlet counts finish
 * callbacks. After each key, press waits for pendingKey before the next key is sent.
 */
package com.tencent.mbox;

import static org.junit.Assert.*;

import com.tencent.mbox.cp.AppHandler;
import com.tencent.mbox.cp.CpHandler;
import com.tencent.mbox.server.MboxServer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import support.Emulator;

public class CpHandlerTest {

	/**
	 * finished is volatile because the test thread polls it while finish may be called from
	 * elsewhere.
	 */
	public static class Host extends MIDlet implements AppHandler {
		volatile int finished;
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean b) {}
		public void finish() { finished++; }
	}

	static void press(MessageCanvas box, int key) {
		box.keyPressed(key);
		// Polls for up to about one second (100 × 10 ms) until pendingKey is back at -9999, the
		// value the loop treats as no key pending.
		for (int i = 0; i < 100 && box.pendingKey != -9999; i++) {
			Emulator.sleep(10);
		}
	}

	@Test
	public void loginThroughTheBoxReturnsToTheHostAndIsKeptForTheNextStart() throws Exception {
		// Port 0 lets the server choose a free port, which is written into mbox.server before any
		// client is built.
		System.setProperty("mbox.server", "http://127.0.0.1:" + MboxServer.start(0).getAddress().getPort() + "/");
		Host host = (Host) Emulator.start(Host.class);
		// One empty record goes into mboxclient first, and the count is checked to be still 1
		// after the login.
		RecordStore.openRecordStore("mboxclient", true).addRecord(new byte[0], 0, 0);
		Display display = Display.getDisplay(host);
		Form home = new Form("home");
		display.setCurrent(home);
		// setCurrent takes effect asynchronously, so this waits until home is current before
		// CpHandler replaces it.
		for (int i = 0; i < 100 && display.getCurrent() != home; i++) {
			Emulator.sleep(10);
		}
		// The new CpHandler is expected to put a ClientScreen on the display at once.
		new CpHandler(host, host, display, 360, 360, -6, -7, 1, 2, 3, "host");
		ClientScreen box = (ClientScreen) display.getCurrent();
		// Waits up to 5 s for five items, then expects an InputItem at index 1 and a TextItem at
		// index 4.
		for (int i = 0; i < 100 && box.items.size() < 5; i++) {
			Emulator.sleep(50);
		}
		assertTrue(box.items.elementAt(1) instanceof InputItem && box.items.elementAt(4) instanceof TextItem);
		// 49, 50 and 51 are the character codes of '1', '2' and '3'. The login packet is expected
		// to carry _uid "123".
		int[] keys = { -5, 49, 50, 51, -5, -2, -5, 50, 50, 51, -5, -2, -5 };
		for (int i = 0; i < keys.length; i++) {
			press(box, keys[i]);
		}
		for (int i = 0; i < 100 && host.finished == 0; i++) {
			Emulator.sleep(50);
		}
		assertEquals(1, host.finished);
		assertSame(home, display.getCurrent());
		assertEquals(1, RecordStore.openRecordStore("mboxclient", false).getNumRecords());

		// The packet sent by the login. A second start must send nothing new, so last has to stay
		// this same object.
		MboxServer.Packet verify = MboxServer.last;
		new CpHandler(host, host, display, 360, 360, -6, -7, 1, 2, 3, "host");
		// finished is read with no wait, so the stored login finishes the host inside the
		// constructor.
		assertEquals(2, host.finished);
		assertSame(verify, MboxServer.last);
		assertEquals("123", verify.params.get("_uid"));
	}
}
