package com.tencent.mbox.cp;

import javax.microedition.lcdui.Display;
import com.tencent.mbox.MBox;
import com.tencent.mbox.MBoxCore;

import javax.microedition.midlet.MIDlet;

/**
 * Bridges an MBox session to the host app: it starts the box, reacts to its responses and calls
 * AppHandler.finish when it closes.
 */
public class CpHandler implements InfoListener {
	private MBox mbox;
	private AppHandler handler;

	public CpHandler(MIDlet app, AppHandler handler, Display display, int width, int height, int leftSoftKey, int rightSoftKey, int gridCount, int padding, int margin, String title) {
		// While MBoxCore.screenShown is set, nothing is built, so mbox and handler stay null and
		// onResponse or finish would throw.
		if (!MBoxCore.screenShown) {
			this.handler = handler;
			// The host's current screen is the one the box returns to.
			this.mbox = new MBox(app, display, display.getCurrent(), this, width, height, leftSoftKey,rightSoftKey, gridCount, padding, margin,title);
			this.mbox.dispatchInput(1,17);
		}
	}

	@Override
	public void onResponse(int type, ResponseInfo info) {
		switch (type) {
		case InfoListener.CODE_1:
			switch (info.code) {
			case 0:
				// Only a code-0 CODE_1 response moves the box on to input 18; any other code is
				// ignored.
				this.mbox.dispatchInput(1,18);
				break;
			}
			break;
		case InfoListener.CODE_2:
			switch (info.code) {
			case 0:
				// There is no break here, but this is the last case, so nothing falls through.
				this.finish();
			}
		}
	}

	public void finish() {
		// Drops the box reference before notifying the host, so a later onResponse call would
		// throw on mbox.
		this.mbox = null;
		this.handler.finish();
	}
}
