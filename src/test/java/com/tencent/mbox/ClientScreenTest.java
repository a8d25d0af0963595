/*
 * Drives a client core against a local MboxServer on a free port: markup pages are pushed straight
 * into the main screen's sender callback as if an HTTP response had arrived, then the resulting
 * elements, the static image list, the settings and the requests the server records are checked.
 * One client is built before any test and is shared, so the tests must run in name order.
 */
package com.tencent.mbox;

import static org.junit.Assert.*;

import com.tencent.mbox.server.MboxServer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Emulator;

/**
 * Name order matters because the first test must clear the page and the static image list before
 * the second test counts exactly one image.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientScreenTest {

	/**
	 * An empty MIDlet that only gives the emulator something to start and the display a host.
	 */
	public static class Host extends MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean b) {}
	}

	static MBoxCore client;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server choose a free port, which is then put into the property before
		// the client is built.
		System.setProperty("mbox.server", "http://127.0.0.1:" + MboxServer.start(0).getAddress().getPort() + "/");
		MIDlet host = Emulator.start(Host.class);
		client = new MBoxCore(host, Display.getDisplay(host), new Form("home"), null, 360, 360, -6, -7, 1, 2, 3, "t", true);
	}

	/**
	 * Wraps the page's UTF-8 bytes in an HttpRequest and hands it to the sender's completion
	 * callback, so parsing runs with no network call.
	 */
	static void respond(String page) throws Exception {
		client.getMainScreen().sender.onComplete(new HttpRequest(null, page.getBytes("UTF-8"), null));
	}

	@Test
	public void aLooseAttributesAndAnUnpaddedImageKeepThePage() throws Exception {
		respond("<tml><a text=\"更多\" href =\"more.m\"/><input checked name=\"uin\"/>"
				+ "<img value=\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg\"/>"
				+ "<button text=\"登录\" href=\"login.m\" disabled/></tml>");
		StringBuffer kinds = new StringBuffer();
		for (int i = 0; i < client.getMainScreen().items.size(); i++) {
			Element e = (Element) client.getMainScreen().items.elementAt(i);
			kinds.append(e.kind + ":" + e.selectedIndex + " ");
		}
		// The image has no href, so it gets -1 and the button still takes selectable index 2.
		assertEquals("0:0 1:1 5:-1 2:2 ", kinds.toString());
		assertEquals("uin", ((InputItem) client.getMainScreen().items.elementAt(1)).getName());
		assertEquals(1, MessageCanvas.images.size());
		// These resets keep this page's elements and image out of the next test's counts.
		client.getMainScreen().clearPage();
		MessageCanvas.images.removeAllElements();
	}

	@Test
	public void aPagesTagsBecomeItsElementsInRows() throws Exception {
		respond("<?xml version=\"1.0\"?><tml><!-- page --><a text=\"标题\"/><a text=\"更多\" href=\"more.m\"/><br/>"
				+ "<input name=\"uin\" mode=\"2\"/><button text=\"登录\" href=\"login.m\"/><blank pixel=\"400\"/>"
				+ "<img value=\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==\" href=\"p.m\"/>"
				+ "<partline/><cache name=\"_k\" value=\"v\"/><tab/></tml><!-");
		StringBuffer kinds = new StringBuffer();
		for (int i = 0; i < client.getMainScreen().items.size(); i++) {
			Element e = (Element) client.getMainScreen().items.elementAt(i);
			kinds.append(e.kind + ":" + e.selectedIndex + ":" + e.position + " ");
		}
		// Blank, cache and tab add no element. The br puts both links at position 0 and moves the
		// input to 1.
		assertEquals("0:-1:0 0:0:0 1:1:1 2:2:2 5:3:3 8:-1:4 ", kinds.toString());
		assertEquals(1, MessageCanvas.images.size());
		// The cache tag writes its name and value into the client's settings.
		assertEquals("v", client.settings.get("_k"));
	}

	@Test
	public void aRedirectSendsItsFieldsAndCachedSettings() throws Exception {
		client.settings.put("_k", "v");
		client.getMainScreen().session.startRequests();
		respond("<tml><redirect href=\"next.m\" addField=\"a=1&b=\" cache=\"_k\"/></tml>");
		// Polls up to 100 times at 50 ms each, about five seconds, until the server records a
		// request carrying a.
		for (int i = 0; i < 100 && (MboxServer.last == null || !MboxServer.last.params.containsKey("a")); i++) {
			Emulator.sleep(50);
		}
		// A "b" that arrives empty adds nothing, so "1" + "" + " " + "v" gives "1 v".
		assertEquals("1 v", MboxServer.last.params.get("a") + (String) MboxServer.last.params.get("b") + " " + MboxServer.last.params.get("_k"));
		respond("<tml><redirect href=\"n.m\" addField=\"a=2\"/></tml>");
		// This redirect has no cache attribute, so the wait is only for a to change to 2.
		for (int i = 0; i < 100 && !"2".equals(MboxServer.last.params.get("a")); i++) {
			Emulator.sleep(50);
		}
		assertEquals("2", MboxServer.last.params.get("a"));
	}
}
