/*
 * Public entry point. It builds an MBoxCore from the MIDlet, display, home screen, listener, size,
 * soft-key codes, grid and spacing settings and title, then forwards each input event to it.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import com.tencent.mbox.cp.InfoListener;

import javax.microedition.midlet.MIDlet;

/** 消息盒子主类 */
public class MBox {

    public static final int MODE_ONE = 0x0011;

    public static final int MODE_TWO = 0x0012;

    private MBoxCore core;

    /** 创建消息盒子 */
    public MBox(MIDlet mIDlet, Display display, Displayable home,
            InfoListener info, int width, int height,
            int leftSoftKey, int rightSoftKey, int gridCount, int padding,
            int margin, String title) {
        // The final core argument is fixed to true here.
        core = new MBoxCore(mIDlet, display, home,
                info, width, height,
                leftSoftKey, rightSoftKey, gridCount, padding,
                margin, title, true);
    }

    /** 处理输入事件 */
    public void dispatchInput(int keyCode, int params) {
        core.onRequest(keyCode, params);
    }
}
