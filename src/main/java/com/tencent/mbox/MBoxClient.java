/*
 * Client facade over one MBoxCore. The constructor builds the core, and every other method
 * forwards directly to a core method or a static MBoxCore field, often under a different name. All
 * behaviour therefore lives in MBoxCore. The constants are values for callers to pass; this class
 * reads none of them.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.UserInfo;

import javax.microedition.midlet.MIDlet;

/** 消息盒子客户端类 */
public class MBoxClient {

    public static final int EVENT_1001 = 1001;

    public static final int EVENT_1002 = 1002;

    public static final int EVENT_1003 = 1003;

    public static final int EVENT_2002 = 2002;

    public static final int EVENT_2003 = 2003;

    public static final int EVENT_2005 = 2005;

    public static final int LEVEL_1 = 1;

    public static final int LEVEL_2 = 2;

    public static final int ROLE_1 = 1;

    public static final int ROLE_2 = 2;

    public static final int TYPE_A = 1;

    public static final int TYPE_B = 2;

    public static final int CODE_10 = 10;

    public static final int CODE_12 = 12;

    public static final int CODE_16 = 16;

    public static final int CODE_20 = 20;

    private MBoxCore core;

    /** 创建消息盒子 */
    public MBoxClient(MIDlet mIDlet, Display display, Displayable home,
            InfoListener info, int width, int height, int leftSoftKey, int rightSoftKey, int gridCount,
            int padding, String title) {
        // Unlike MBox, this class does not take the margin argument from the caller but fixes it
        // at 888888.
        core = new MBoxCore(mIDlet, display, home,
                info, width, height, leftSoftKey, rightSoftKey, gridCount, padding, 888888,
                title, true);
    }

    /** 处理输入事件 */
    public void dispatchInput(int keyCode, int params) {
        core.onRequest(keyCode, params);
    }

    /**
     * Each method below forwards one-to-one. The core member named in the body, not this method's
     * name, defines what happens.
     */
    public void sendText(String qq) {
        core.giveUpChallenge(qq);
    }

    public void sendAuth(int rank, int level, String openId, String token, String adsId) {
        core.connectWith(rank, level, openId, token, adsId);
    }

    public void sendEvent(int score, String oppUin, int oppScore, int winner, String dataKey, String dataValue, String extInfo) {
        core.uploadData(score, oppUin, oppScore, winner, dataKey, dataValue, extInfo);
    }

    public void setLevel(int code) {
        core.sendRequestByCode(code);
    }

    public void submitResult(String oppUin, String dataKey, int oppScore) {
        core.joinChallenge(oppUin, dataKey, oppScore);
    }

    public UserInfo getUserInfo() {
        return core.getUserInfo();
    }

    public OppUserInfo getOppUserInfo() {
        return core.getOppUserInfo();
    }

    public PlayerInfo[] getPlayerInfos() {
        return core.getPlayerInfos();
    }

    public String getSessionId() {
        return core.getLastMessage();
    }

    public boolean isReady() {
        return core.isLoggedIn();
    }

    public boolean isConnected() {
        // This reads a static flag, so it shows shared core state rather than anything held by
        // this instance.
        return MBoxCore.screenShown;
    }

    public void enableFeature() {
        // This sets a static flag shared by every core, and nothing in this class clears it again.
        MBoxCore.debugMode = true;
    }

    public void setDebug(boolean flag) {
        // The flag goes to the static MBoxCore.setViaGateway rather than to this instance's core.
        MBoxCore.setViaGateway(flag);
    }

    public void setLayout(int type, int size, int withDataValue) {
        core.requestFeed(type, size, withDataValue);
    }
}
