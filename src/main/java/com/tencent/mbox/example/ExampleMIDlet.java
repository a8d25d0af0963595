package com.tencent.mbox.example;

import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.AppHandler;
import com.tencent.mbox.cp.CpHandler;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Example host of the message box: it shows its own screen and lets CpHandler log in and verify
 * over it; once back, "购买" asks for a payment through MBoxClient. Soft keys are -6 and -7. The
 * system property mbox.server points the box at its server.
 */
public class ExampleMIDlet extends MIDlet implements AppHandler, InfoListener, CommandListener, Runnable {

	private Display display;
	private Form home;
	private Command pay = new Command("购买", Command.SCREEN, 1);
	private Command exit = new Command("退出", Command.EXIT, 2);

	protected void startApp() {
		// startApp runs again after every pause, so the screen and CpHandler are built only on the
		// first call.
		if (home == null) {
			display = Display.getDisplay(this);
			home = new Form("MBox");
			home.addCommand(exit);
			home.setCommandListener(this);
			display.setCurrent(home);
			// run is queued behind the setCurrent, so the box starts over a home screen that is
			// already shown.
			display.callSerially(this);
		}
	}

	/** Runs once home is shown, so that the box returns to it */
	public void run() {
		new CpHandler(this, this, display, 360, 360, -6, -7, 1, 2, 3, "example");
	}

	public void finish() {
		home.append("登录验证通过\n");
		home.addCommand(pay);
	}

	public void onResponse(int type, ResponseInfo info) {
		// Code 0 means success; any other code also shows the response message.
		home.append("支付" + (info.getCode() == 0 ? "成功" : "失败: " + info.getMessage()) + "\n");
	}

	public void commandAction(Command c, Displayable d) {
		if (c == pay) {
			// A new client on each press, with the screen size and soft keys given to CpHandler.
			new MBoxClient(this, display, home, this, 360, 360, -6, -7, 1, 2, "example").sendAuth(1, 100, "1", "道具", "");
		} else {
			// The only other command on this screen is exit.
			notifyDestroyed();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
