/*
 * Sends a payment through MBoxClient to a local MboxServer and checks the packet the server
 * decoded and the reply that reaches the listener. It then repeats the payment with a null title.
 * The host keeps the type and ResponseInfo of the latest onResponse, and the test polls info to
 * know that a reply came.
 */
package com.tencent.mbox;

import static org.junit.Assert.*;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.server.MboxServer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import support.Emulator;

public class MBoxClientTest {

	public static class Host extends MIDlet implements InfoListener {
		volatile int type;
		volatile ResponseInfo info;
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean b) {}
		public void onResponse(int type, ResponseInfo info) { this.type = type; this.info = info; }
	}

	@Test
	public void aPaymentIsSentAsThePacketTheServerDecodesAndItsRefusalReachesTheListener() throws Exception {
		System.setProperty("mbox.server", "http://127.0.0.1:" + MboxServer.start(0).getAddress().getPort() + "/");
		Host host = (Host) Emulator.start(Host.class);
		Display display = Display.getDisplay(host);
		Form home = new Form("home");
		// sendAuth's string arguments become the _goodsId, _goodsName and _extInfo params, and its
		// 100 becomes _amount. All are checked below.
		new MBoxClient(host, display, home, host, 360, 360, -6, -7, 7, 9, "测试游戏").sendAuth(1, 100, "g1", "道具", "ext");
		for (int i = 0; i < 100 && host.info == null; i++) {
			Emulator.sleep(50);
		}
		// The server's refusal arrives as type 3 with code 1.
		assertEquals(3, host.type);
		assertEquals(1, host.info.getCode());
		MboxServer.Packet sent = MboxServer.last;
		// padding is expected to hold the constructor's 9 and gridCount its 7, which is the
		// reverse of their order in the call.
		assertEquals("测试游戏 888888 9 7 1", sent.title + " " + sent.margin + " " + sent.padding + " " + sent.gridCount + " " + sent.version);
		// _pwd is expected to be empty, which leaves the trailing space.
		assertEquals("100 g1 道具 ext ", sent.params.get("_amount") + " " + sent.params.get("_goodsId") + " "
				+ sent.params.get("_goodsName") + " " + sent.params.get("_extInfo") + " " + sent.params.get("_pwd"));
		// After the reply the client puts home back as the current screen. The loop waits for that
		// switch.
		for (int i = 0; i < 100 && display.getCurrent() != home; i++) {
			Emulator.sleep(10);
		}
		assertSame(home, display.getCurrent());

		host.info = null;
		// The title is null here and is expected to reach the server as an empty string, with the
		// refusal still delivered.
		new MBoxClient(host, display, home, host, 360, 360, -6, -7, 7, 9, null).sendAuth(1, 100, "g1", "道具", "ext");
		for (int i = 0; i < 100 && host.info == null; i++) {
			Emulator.sleep(50);
		}
		assertEquals("", MboxServer.last.title);
		assertEquals(1, host.info.getCode());
	}
}
