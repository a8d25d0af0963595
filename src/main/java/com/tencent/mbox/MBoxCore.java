/*
 * Ties a host MIDlet to a client screen and its network session. Field initialisation loads
 * settings from record 1 of a shared record store. The constructor then fills in the user agent,
 * the screen and font size keys, and a ClientScreen wired to the listener. Request methods such as
 * onRequest, uploadData and joinChallenge mostly bring that screen to the display with
 * switchToScreen, show a connecting message, and pass the work to the screen's session. Settings
 * live in a Hashtable of underscore-prefixed string keys. saveSettings overwrites record 1 with
 * bytes the caller has already encoded.
 */
package com.tencent.mbox;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.cp.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class MBoxCore {
    public static boolean debugMode = false;
    public boolean hasPointer;
    public javax.microedition.lcdui.Display display;
    public javax.microedition.lcdui.Displayable canvas;
    public int width;
    public int height;
    public final int leftSoftKey;
    public final int rightSoftKey;
    public int gridCount;
    public int padding;
    public int margin;
    public String title;
    public int lastRequestType;
    /**
     * Runs before the constructor body, so settings are read from storage, and
     * HttpRequest.primaryUrl may be set from _server, before any constructor argument is stored.
     */
    public Hashtable settings = this.loadSettings();
    private String userAgent;
    private String sizeKey;
    private String largeFontSize;
    private String mediumFontSize;
    private String smallFontSize;
    private InfoListener listener;
    private static javax.microedition.rms.RecordStore recordStore = null;
    private MessageCanvas screen;
    public MIDlet midlet;
    /**
     * Static, so it is shared across instances; switchToScreen sets it to true the first time it
     * actually changes the display, and nothing here clears it.
     */
    public static boolean screenShown = false;

    public MBoxCore(MIDlet context, javax.microedition.lcdui.Display display,
            javax.microedition.lcdui.Displayable canvas, InfoListener listener, int width,
            int height, int leftSoftKey, int rightSoftKey, int gridCount,
            int padding, int margin, String title, boolean showMenu) {
        if (this.settings == null) {
            this.settings = new Hashtable();
        }
        // The setting mbox.server points the request URLs and the WAP gateway at one server.
        String server = System.getProperty("mbox.server");
        if (server != null) {
            HttpRequest.primaryUrl = HttpRequest.gameUrl = HttpRequest.fallbackUrl = server;
            RequestDispatcher.gateway = server.substring(0, server.indexOf('/', 7));
        }
        String platform = System.getProperty("microedition.platform");
        // microedition.platform is assumed to be non-null. The name is cut at the first '/'.
        int slashIndex = platform.indexOf('/');

        if (slashIndex > 0) {
            platform = platform.substring(0, slashIndex);
        }

        // The platform name, cut at the first slash, is embedded between a fixed prefix and a
        // fixed suffix.
        this.userAgent = "SN2010-"
                + platform + "/" + "4".trim();
        this.display = display;
        this.canvas = canvas;
        this.midlet = context;
        this.width = width;
        this.height = height;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.gridCount = gridCount;
        this.padding = padding;
        this.margin = margin;
        this.title = title;
        // Screen size key in widthXheight form, e.g. 240X320 for a 240 by 320 canvas.
        this.sizeKey = this.width + "X" + this.height;
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Each font key is the pixel width of one wide CJK glyph, then X, then the font height,
        // e.g. 16X18.
        this.largeFontSize = f.stringWidth("国") + "X"
                + f.getHeight();
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.mediumFontSize = f.stringWidth("国") + "X"
                + f.getHeight();
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.smallFontSize = f.stringWidth("国") + "X"
                + f.getHeight();
        this.listener = listener;
        // The screen receives this core, so every field above is assigned before it is made.
        this.screen = new ClientScreen(this);
        this.screen.setInfoListener(this.listener);
    }

    /**
     * Reads length bytes one at a time. Returns null when length is zero or below or the stream is
     * null. If the stream ends early the IOException is swallowed, and a partly filled array comes
     * back with zeros in the unread places.
     */
    private static byte[] readBytes(int length, DataInputStream input) {
        byte[] bytes = null;

        if (length > 0 && input != null) {
            try {
                bytes = new byte[length];

                for (int i = 0; i < length; i++) {
                    bytes[i] = input.readByte();
                }
            } catch (IOException _ex) {
            }
        }

        return bytes;
    }

    /**
     * Returns -1 when the request can be answered locally, and the input code otherwise. Code 17
     * needs non-empty _uid and _sid. Code 18 needs a non-zero _vertifyUser, a _vertifyValue below
     * _vCInterval, and today's yyyyMMdd value within _vTInterval of _lastvTime. Each pass of 18
     * increments _vertifyValue in the table only; nothing is written to storage here. Any other
     * code returns -1.
     */
    private int checkVerification(int verificationState) {
        switch (verificationState) {
        case 17: {
            String uid = (String) this.settings.get("_uid");
            String sid = (String) this.settings.get("_sid");

            if (uid != null && uid.length() != 0 && sid != null
                    && sid.length() != 0) {
                verificationState = -1;
            }

            return verificationState;
        }
        case 18: {
            String vertifyUser = (String) this.settings.get("_vertifyUser");
            String vertifyValue = (String) this.settings.get("_vertifyValue");
            String lastvTime = (String) this.settings.get("_lastvTime");
            String vCInterval = (String) this.settings.get("_vCInterval");
            String vTInterval = (String) this.settings.get("_vTInterval");
            if (vertifyUser != null
                    && Integer.parseInt(vertifyUser) != 0) {
                int vertifyVal = Integer.parseInt(vertifyValue);

                if (vertifyVal < Integer.parseInt(vCInterval)) {
                    Calendar currentCalendar = Calendar.getInstance();

                    // date encoded as yyyyMMdd
                    int currentDate = currentCalendar.get(1) * 10000
                            + (currentCalendar.get(2) + 1) * 100
                            + currentCalendar.get(5);
                    int dateDiff = currentDate
                            - Integer.parseInt(lastvTime);

                    // The difference is between yyyyMMdd numbers, not a day count, so it jumps by
                    // far more than one across a month end. A stored value later than today gives
                    // a negative difference and fails the check.
                    if (dateDiff < Integer.parseInt(vTInterval)
                            && dateDiff >= 0) {
                        ++vertifyVal;
                        this.settings.put("_vertifyValue",
                                String.valueOf(vertifyVal));
                        verificationState = -1;
                    }

                    return verificationState;
                }
            }

            return verificationState;
        }
        }

        verificationState = -1;
        return verificationState;
    }

    /**
     * Rebuilds the length-prefixed form that DataInputStream.readUTF expects by writing len as a
     * big-endian two-byte header before the copied bytes. Any failure, including a null array from
     * readBytes, returns the empty string.
     */
    private static String decodeString(byte[] value, int off, int len) {
        String decoded = "";
        DataInputStream input = null;
        int count = len + 2;
        ByteArrayInputStream inputStream = null;

        try {
            byte[] temp = new byte[count];
            temp[0] = (byte) (len >> 8);
            temp[1] = (byte) len;
            System.arraycopy(value, 0, temp, 2, len);
            inputStream = new ByteArrayInputStream(temp);
            input = new DataInputStream(inputStream);

            decoded = input.readUTF();
            input.close();
            inputStream.close();
        } catch (IOException _ex) {
        } catch (Exception _ex) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException _ex) {
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException _ex) {
                }
            }
        }

        return decoded;
    }

    /**
     * Does nothing if the screen is already current. Otherwise it runs the secondary action when
     * returnsToHost is set, shows the screen, starts a fresh repaint thread and restarts the
     * session's requests.
     */
    private void switchToScreen() {
        if (this.display.getCurrent() != this.screen) {
            screenShown = true;

            if (this.screen.returnsToHost) {
                this.screen.onSecondaryAction();
            }

            this.display.setCurrent(this.screen);
            this.screen.repaintThread = new Thread(this.screen);
            // Set before start, so the flag is already true when the new thread begins.
            this.screen.running = true;
            this.screen.repaintThread.start();
            this.screen.session.startRequests();
        }

    }

    /**
     * Opens the store once; later calls, from any instance, return the cached handle.
     */
    private static javax.microedition.rms.RecordStore getRecordStore()
            throws javax.microedition.rms.RecordStoreException {
        if (recordStore == null) {
            // Opens or creates the "mboxclient" store. A new store gets an empty record 1 for
            // saveSettings to overwrite.
            recordStore = javax.microedition.rms.RecordStore.openRecordStore("mboxclient", true);
            byte[] indicator = new byte[0];
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(indicator, 0, 0);
            }
        }

        return recordStore;
    }

    /**
     * Parses record 1 as a short entry count, followed by pairs of byte key length, key bytes,
     * short value length and value bytes. With no stored bytes it returns defaults for the
     * verification interval and counter keys instead. A parse error keeps whatever pairs were read
     * before it.
     */
    private Hashtable loadSettings() {
        Hashtable<String, String> data = new Hashtable<String, String>();
        byte[] bytes = this.readSettingsBytes();

        if (bytes == null) {
            data.put("_vCInterval", "5");
            data.put("_vTInterval", "3");
            data.put("_vertifyValue", "0");
            data.put("_lastvTime", "0");
        } else {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                DataInputStream input = new DataInputStream(stream);
                short count = input.readShort();

                for (int i = 0; i < count; i++) {
                    // The key length is a signed byte, so a length over 127 reads as negative,
                    // readBytes returns null and the key decodes to the empty string.
                    byte ksize = input.readByte();
                    String key = decodeString(readBytes(ksize, input), 0, ksize);
                    short vsize = input.readShort();
                    String value = decodeString(readBytes(vsize, input), 0, vsize);
                    data.put(key, value);
                }
            } catch (Exception _ex) {
            }

            // A stored _server replaces only the primary URL; the constructor's mbox.server
            // property can still override it afterwards.
            String server = data.get("_server");

            if (server != null && server.length() > 0) {
                HttpRequest.primaryUrl = server;
            }
        }

        return data;
    }

    /**
     * An empty record 1, as getRecordStore adds to a new store, counts as no data, so loadSettings
     * uses its defaults.
     */
    private byte[] readSettingsBytes() {
        byte[] bytes = null;
        try {
            bytes = getRecordStore().getRecord(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (bytes == null || bytes.length == 0) {
            bytes = null;
        }

        return bytes;
    }

    public static void setViaGateway(boolean newValue) {
        RequestDispatcher.viaGateway = newValue;
    }

    /**
     * Codes 17 and 18 are checked locally first. When checkVerification returns -1, the listener
     * gets an immediate response (1 for 17; 2 for 18, after the screen's primary action) and no
     * screen is shown. Otherwise the screen comes up and the type is remembered. State 2 sends
     * command 0; any other state sends the request by code and then command 1.
     */
    protected final void onRequest(int state, int type) {
        int errorCode;
        switch (type) {
        case 17:
            errorCode = this.checkVerification(type);

            if (errorCode == -1) {
                this.listener.onResponse(1, new ResponseInfo(0, 0, (String) null));
                return;
            }
            // When the check fails, both codes continue to the screen path below.
            break;
        case 18:
            errorCode = this.checkVerification(type);

            if (errorCode == -1) {
                this.screen.onPrimaryAction();
                this.listener.onResponse(2, new ResponseInfo(0, 0, (String) null));
                return;
            }
        }

        this.switchToScreen();
        this.lastRequestType = type;

        if (state == 2) {
            this.screen.onCommand(0);
        } else {
            ((ClientScreen) this.screen).sendRequestByCode(type);
            this.screen.onCommand(1);
        }
    }

    protected final void giveUpChallenge(String oppUin) {
        this.switchToScreen();
        ((ClientScreen) this.screen).showText("正在连接中...请稍后!");
        this.screen.onCommand(1);
        this.screen.session.giveUpChallenge(oppUin);
    }

    /**
     * Unlike onRequest, this does not change the display; it only restarts the session's requests
     * and sends the code.
     */
    protected final void sendRequestByCode(int type) {
        this.screen.session.startRequests();
        this.screen.session.sendRequestByCode(type);
    }

    /**
     * Same pattern as giveUpChallenge, uploadData and joinChallenge: show the screen, show the
     * connecting text, issue command 1, then hand the arguments to the session.
     */
    protected final void connectWith(int count, int index, String name,
            String token, String playerName) {
        this.switchToScreen();
        ((ClientScreen) this.screen).showText("正在连接中...请稍后!");
        this.screen.onCommand(1);
        this.screen.session.sendPayment(count, index, name, token, playerName);
    }

    protected final void uploadData(int score, String oppUin,
            int oppScore, int winner, String dataKey, String dataValue,
            String extInfo) {
        this.switchToScreen();
        ((ClientScreen) this.screen).showText("正在连接中...请稍后!");
        this.screen.onCommand(1);
        this.screen.session.sendUploadData(score, oppUin, oppScore,
                winner, dataKey, dataValue, extInfo);
    }

    protected final void joinChallenge(String oppUin, String dataKey,
            int oppScore) {
        this.switchToScreen();
        ((ClientScreen) this.screen).showText("正在连接中...请稍后!");
        this.screen.onCommand(1);
        this.screen.session.sendJoinChallenge(oppUin, dataKey, oppScore);
    }

    public final String getUserAgent() {
        return this.userAgent;
    }

    public final String getLargeFontSize() {
        return this.largeFontSize;
    }

    public final String getMediumFontSize() {
        return this.mediumFontSize;
    }

    public final String getSizeKey() {
        return this.sizeKey;
    }

    public final String getSmallFontSize() {
        return this.smallFontSize;
    }

    /**
     * A _uid that is present but empty counts as not logged in.
     */
    public final boolean isLoggedIn() {
        return this.settings.get("_uid") != null
                && this.settings.get("_uid").toString().length() > 0;
    }

    /**
     * Always returns 1, after sending command 2 to the screen.
     */
    public final int refreshState() {
        this.screen.onCommand(2);
        return 1;
    }

    public final ClientScreen getMainScreen() {
        // The cast holds because the constructor only ever assigns a ClientScreen.
        return (ClientScreen) this.screen;
    }

    public final MessageCanvas getCurrentScreen() {
        return this.screen;
    }

    public final UserInfo getUserInfo() {
        return this.screen.session.getSelfUser();
    }

    public final OppUserInfo getOppUserInfo() {
        return this.screen.session.getOppUser();
    }

    public final PlayerInfo[] getPlayerInfos() {
        return this.screen.session.getPlayers();
    }

    public final String getLastMessage() {
        return this.screen.session.getLastMessage();
    }

    /**
     * Writes the caller's bytes over record 1 without serialising settings itself. The data must
     * follow the layout loadSettings parses, or the next load keeps only the entries it could
     * read. Errors are only printed.
     */
    public final void saveSettings(byte[] data) {
        try {
            getRecordStore().setRecord(1, data, 0, data.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Like sendRequestByCode, this does not switch the display.
     */
    protected final void requestFeed(int type, int size, int withDataValue) {
        this.screen.session.startRequests();
        this.screen.session.sendFeedRequest(type, size, withDataValue);
    }
}
