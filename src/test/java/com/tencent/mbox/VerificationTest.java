/*
 * Checks that MBoxCore passes a verification locally, without a server reply, using counters from
 * its settings table. Each case writes _vertifyUser, _vertifyValue and _lastvTime, calls
 * onRequest(1, 18), and compares how many successful responses the host counted. A pass also
 * raises _vertifyValue by one, and the last stored value is expected to carry over into a new
 * MBoxCore.
 */
package com.tencent.mbox;

import static org.junit.Assert.*;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.server.MboxServer;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import support.Emulator;

public class VerificationTest {

	public static class Host extends MIDlet implements InfoListener {
		volatile int passed;
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean b) {}
		/**
		 * Counts only type-2 responses with code 0.
		 */
		public void onResponse(int type, ResponseInfo info) { if (type == 2 && info.getCode() == 0) passed++; }
	}

	@Test
	public void verificationPassesWithoutTheServerOnlyWithinItsCountAndDays() throws Exception {
		System.setProperty("mbox.server", "http://127.0.0.1:" + MboxServer.start(0).getAddress().getPort() + "/");
		Host host = (Host) Emulator.start(Host.class);
		MBoxCore client = new MBoxCore(host, Display.getDisplay(host), new Form("home"), host, 360, 360, -6, -7, 1, 2, 3, "t", true);
		// Today as a yyyyMMdd number. The cases shift days by adding to or subtracting from its
		// integer value.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Passing cases are count 3 today and count 4 two days back. Failing cases are count 5,
		// user flag 0, three days back, and a date after today.
		String[][] cases = { // _vertifyUser, _vertifyValue, _lastvTime, passes
				{ "1", "3", today, "1" }, { "1", "4", String.valueOf(Integer.parseInt(today) - 2), "1" },
				{ "1", "5", today, "0" }, { "0", "0", today, "0" }, { "1", "0", String.valueOf(Integer.parseInt(today) - 3), "0" },
				{ "1", "0", String.valueOf(Integer.parseInt(today) + 1), "0" } };
		for (int i = 0; i < cases.length; i++) {
			client.settings.put("_vertifyUser", cases[i][0]);
			client.settings.put("_vertifyValue", cases[i][1]);
			client.settings.put("_lastvTime", cases[i][2]);
			int before = host.passed;
			client.onRequest(1, 18);
			assertEquals("case " + i, Integer.parseInt(cases[i][3]), host.passed - before);
			// The count goes up by one exactly when the case passes: "3" becomes "4" in the first
			// case, and "5" stays "5" in the third.
			assertEquals("case " + i, String.valueOf(Integer.parseInt(cases[i][1]) + host.passed - before), client.settings.get("_vertifyValue"));
		}
		// After the loop the main screen's request is expected to point at verify.m.
		assertEquals("verify.m", client.getMainScreen().request.url);
		// the count of the last pass is kept for the next start, though the box was never shown
		assertEquals("5", new MBoxCore(host, Display.getDisplay(host), new Form("home"), host, 360, 360, -6, -7, 1, 2, 3, "t", true).settings.get("_vertifyValue"));
	}
}
