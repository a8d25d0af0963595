/*
 * GameUtil gathers the static helpers the game shares: purchase prompts that confirm with a dialog
 * and then call Verifier, a MIDI background-music player cut from one packed resource, PNG
 * recolouring that rewrites a chunk's bytes and stores a fresh CRC, pixel-width text wrapping, and
 * small math, array and random helpers. Static state links these parts. dataChunkLength is set by
 * the chunk search and read by the filters and by the CRC step after it, so those calls must run
 * in that order and must not interleave across threads. bgmPlayer, volumeControl, soundOn,
 * currentSoundId and soundVolume are shared by every sound method. textLines is a scratch buffer
 * that each wrap call clears and refills.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static except findChunkOffset, so the class is used through its name rather than
 * through instances.
 */
public class GameUtil {

    /**
     * Matches the seven numbered cases, 1 to 7, that purchaseFeature has prompts and item codes
     * for.
     */
    public static final int PURCHASE_ITEM_COUNT = 7;
    public static final int PURCHASE_QUANTITY = 1;
    public static final boolean DEBUG = false;
    /**
     * Prompt values index the three text tables filled in the static block: menuLabels, tipTexts
     * and messageTexts.
     */
    public static final int PROMPT_MULTI_EXP = 0;
    public static final int PROMPT_MONEY = 1;
    public static final int PROMPT_REVIVE = 2;
    public static final int PROMPT_COMPANION = 3;
    public static final int PROMPT_LEVEL_CAP = 4;
    public static final int PROMPT_RAGE_LIMIT = 5;
    public static final int PROMPT_STORY_REWARD = 6;
    public static final int PROMPT_SWIFT_STEP = 7;
    public static final int PROMPT_PICKPOCKET = 8;
    public static final int PROMPT_DISCOUNT = 9;
    public static final int PROMPT_INSTANT_SAVE = 10;
    public static final int PROMPT_STORY_UNLOCK = 11;
    public static final int PROMPT_JOB_SWITCH = 12;
    public static final int PROMPT_ANCIENT_POWER = 13;
    public static final int PROMPT_FULL_VERSION = 14;
    public static final int PROMPT_LEVEL_BOOST = 15;
    /**
     * Each of the three text tables has exactly 14 entries, so this count covers prompt values 0
     * to 13. PROMPT_FULL_VERSION and PROMPT_LEVEL_BOOST (14 and 15) have no entry in those tables.
     */
    public static final int PROMPT_COUNT = 14;
    /**
     * BUILD_SELECTED holds the same value as BUILD_FIRST.
     */
    public static final int BUILD_FIRST = 0;
    public static final int BUILD_SECOND = 1;
    public static final int BUILD_THIRD = 2;
    public static final int BUILD_FOURTH = 3;
    public static final int BUILD_FIFTH = 4;
    public static final int BUILD_SELECTED = 0;
    /**
     * Constant switches fixed for this build; because they are static final, changing one changes
     * every place that tests it.
     */
    public static final boolean TEST_MODE = false;
    public static final boolean DEMO_MODE = false;
    public static final boolean SHOW_FPS = false;
    public static final boolean SOUND_SUPPORTED = true;
    public static final boolean TOUCH_SUPPORTED = true;
    public static final boolean LOG_ENABLED = false;
    public static final boolean CHEATS_ENABLED = false;
    public static final boolean NETWORK_ENABLED = false;
    public static final boolean X6_BUILD = false;
    /**
     * Operation codes for the opType argument of applyListOp; any other value leaves the list
     * unchanged.
     */
    public static final int LIST_INTERSECT = 0;
    public static final int LIST_SUBTRACT = 1;
    public static final int LIST_UNION = 2;
    /**
     * Packed resource read by loadSoundTrack: an int track count, then one int offset per track,
     * then the MIDI data of the tracks back to back.
     */
    private static final String SOUND_RESOURCE_PATH = "/s.bin";
    /**
     * Result codes for callers; the purchase and unlock methods here report their outcome as a
     * boolean.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_CANCEL = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_UNKNOWN = 3;
    public static final int BONUS_SILVER = 1000;
    /**
     * Feature ids 1 to 9 form the basic range closed by FEATURE_BASIC_LAST; ids 10 to 14 are
     * declared further down.
     */
    public static final byte FEATURE_MULTI_EXP = 1;
    public static final byte FEATURE_MONEY = 2;
    public static final byte FEATURE_REVIVE = 3;
    public static final byte FEATURE_COMPANION = 4;
    public static final byte FEATURE_LEVEL_CAP = 5;
    public static final byte FEATURE_RAGE_LIMIT = 6;
    public static final byte FEATURE_STORY_REWARD = 7;
    public static final byte FEATURE_SWIFT_STEP = 8;
    public static final byte FEATURE_PICKPOCKET = 9;
    public static final byte FEATURE_BASIC_LAST = 9;
    /**
     * Variant codes for loadImageByType. That method also handles 1 (gray) and 7 (full fade to
     * black), which are written there as plain numbers.
     */
    public static final int IMAGE_NORMAL = 0;
    public static final int IMAGE_LIGHT = 2;
    public static final int IMAGE_LIGHTER = 3;
    public static final int IMAGE_WHITE = 4;
    public static final int IMAGE_DIM = 5;
    public static final int IMAGE_DIMMER = 6;
    public static final int IMAGE_INVERTED = 8;
    public static final int IMAGE_SEPIA = 9;
    /**
     * Branch codes for applyPixelFilter. Branches 6, 8, 9 and 10 exist there only as plain
     * numbers.
     */
    public static final int FILTER_TINT = 0;
    public static final int FILTER_FADE = 1;
    public static final int FILTER_CONTRAST = 2;
    public static final int FILTER_INVERT = 3;
    public static final int FILTER_GRAY = 4;
    public static final int FILTER_THRESHOLD = 5;
    public static final int FILTER_ADD = 7;
    public static final int FILTER_SUBTRACT = 11;
    public static final int FILTER_SEPIA = 12;
    public static final int FILTER_DARKEN = 13;
    public static final int FILTER_YELLOW = 14;
    public static final int FILTER_CROSS = 15;
    public static final int FILTER_DIFFERENCE = 16;
    /**
     * Keys for getInfoText. Most return fixed text, and some return a JAD property that can be
     * null.
     */
    public static final byte INFO_GAME_CENTER_URL = 20;
    public static final byte INFO_PORTAL_URL = 21;
    public static final byte INFO_DOWNLOAD_URL = 22;
    /**
     * These four keys match getInfoText cases 100 to 103, which return strings built from fixed
     * byte arrays.
     */
    public static final byte INFO_PROBE_FIRST = 100;
    public static final byte INFO_PROBE_SECOND = 101;
    public static final byte INFO_PROBE_THIRD = 102;
    public static final byte INFO_PROBE_FOURTH = 103;
    public static final int SILVER_COST = 8000;
    public static final byte FEATURE_DISCOUNT = 10;
    public static final byte FEATURE_INSTANT_SAVE = 11;
    public static final byte FEATURE_STORY_UNLOCK = 12;
    public static final byte FEATURE_JOB_SWITCH = 13;
    public static final byte FEATURE_ANCIENT_POWER = 14;
    /**
     * Keys 0 to 10 also select getInfoText cases; a key without a case yields "ERROR".
     */
    public static final byte INFO_HELP = 0;
    public static final byte INFO_ABOUT = 1;
    public static final byte INFO_FEE = 2;
    public static final byte INFO_VENDOR = 3;
    public static final byte INFO_PLATFORM = 4;
    public static final byte INFO_CHANNEL_ID = 5;
    public static final byte INFO_STORY_FEE = 6;
    public static final byte INFO_SILVER_COST = 7;
    public static final byte INFO_VERSION = 10;

    /**
     * The single music player. loadSoundTrack leaves it realized and prefetched; releaseSound
     * closes it and sets it to null so the next play loads the track again.
     */
    public static Player bgmPlayer;
    /**
     * Taken from the player by loadSoundTrack. releaseSound does not reset it, which is why
     * setVolume and getSoundLevel also test bgmPlayer before using it.
     */
    public static VolumeControl volumeControl;
    public static boolean paused = false;

    public static int[] expTableA = new int[]{0, 10, 20, 30};
    public static int[] expTableB = new int[]{0, 10, 20, 30};
    public static int[] expTableC = new int[]{40, 40};
    public static int upgradeLimit = 60;

    /**
     * Byte length of the chunk found by the most recent chunk search. The pixel filters,
     * remapPixels and the CRC step in the two loaders all read it, so the search must come right
     * before them with no other image load in between.
     */
    public static int dataChunkLength = 0;
    /**
     * Sine from 0 to 90 degrees in 5-degree steps, scaled so 1.0 is 256. Entry 6 (30 degrees) is
     * 127 and entry 18 (90 degrees) is 256. sineValue mirrors the table for the other three
     * quadrants.
     */
    public static final int sineTable[] = new int[]{0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209,
            221, 232, 240, 247, 252, 255, 256};

    /**
     * Seeded from the clock when the class loads; randomRange and randomUpTo both draw from it.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Shared scratch list. wrapTextWithHash and splitLines clear it, fill it, then copy it into a
     * new array, so each returned array is separate but two wraps must not run at once.
     */
    public static Vector textLines = new Vector();
    /**
     * Maps getCurve's argument key to the array it built. Nothing here removes entries, so each
     * distinct argument set stays in memory.
     */
    private static Hashtable curveCache;
    /**
     * Set by setVolume (level above 0) and by initVolume. playSoundWithVolume builds or starts a
     * player only while this is true.
     */
    public static boolean soundOn = false;
    /**
     * -1 means no track. playSoundWithVolume records the id even when it does not play, so
     * restartSound can bring the track back later.
     */
    public static int currentSoundId = -1;
    public static boolean soundLooping = true;
    /**
     * Level used by playSoundById and restartSound, and applied to each newly loaded player. MMAPI
     * volume levels run from 0 to 100.
     */
    public static int soundVolume = 50;

    public static String statusText = "";
    /**
     * Three text tables with 14 entries each, one entry per PROMPT_ value from 0 to 13.
     */
    public static final String menuLabels[];
    public static final String tipTexts[];
    public static final String messageTexts[];
    public static String channelName;
    public static String agentCode;
    public static String userInfo;
    public static int versionCode;
    public static int pageSize;
    public static int gameId;
    public static int frameCounter;
    public static boolean useUcMode;
    public static boolean useCnServer;
    public static boolean chargeEnabled;
    public static boolean textDisabled;
    public static boolean linkBlocked;

    static {
        // Created here so the cache exists before any getCurve call.
        curveCache = new Hashtable();

        menuLabels = new String[]{"\u5f00\u542f\u591a\u500d\u7ecf\u9a8c:", "\u91d1\u94b1\u4e0d\u8db3?",
                "\u590d\u6d3b\u961f\u53cb\uff1f", "\u60f3\u8ba9\u6bd5\u65b9\u52a0\u5165\u961f\u4f0d\u5417\uff1f",
                "\u6253\u5f00\u7b49\u7ea7\u4e0a\u9650:", "\u89e3\u9664\u52aa\u6c14\u9650\u5236:", "\u60f3\u8981\u5f00\u901a\u5267\u60c5\u5956\u52b1\u5417\uff1f",
                "\u5b66\u4e60\u51cc\u6ce2\u5fae\u6b65:", "\u5b66\u4e60\u5999\u624b\u7a7a\u7a7a:", "\u8d2d\u4e70\u6253\u6298\u5361:", "\u5f00\u542f\u5373\u65f6\u5b58\u6863:",
                "\u5267\u60c5\u5f00\u542f\uff1a", "\u804c\u4e1a\u5207\u6362\uff1a", "\u53d1\u52a8\u4e0a\u53e4\u795e\u529b\uff1a"};

        tipTexts = new String[]{"\u7ec3\u7ea7\u7ecf\u9a8c\u6c38\u4e45\u52a0\u500d\uff0c\u9644\u90011000\u94f6", "\u8d2d\u4e70\u91d1\u94b1\uff0c\u53ef\u83b7\u8d605000\u94f6\uff0c\u518d\u90013000\u94f6\u3002",
                "\u590d\u6d3b\u5168\u4f53\u961f\u53cb\uff0c\u8840\u7cbe\u5168\u6ee1\uff0c\u9644\u90011000\u94f6\u3002", "\u4e3a\u6bd5\u65b9\u89e3\u9664\u9501\u5fc3\u4e4b\u9635\u4f7f\u4e4b\u52a0\u5165\u6218\u6597\uff0c", "\u89d2\u8272\u7b49\u7ea7\u8fbe\u5230\u4e0a\u9650\uff0c\u6253\u5f00\u89d2\u8272\u768445\u7ea7\u9650\u5236\uff0c\u9644\u90011000\u94f6\u3002", "\u89e3\u9664\u6012\u6c14\u9650\u5236\uff0c",
                "\u5f00\u901a\u6240\u6709\u5267\u60c5\u5956\u52b1\uff0c", "\u6c38\u4e45\u4e60\u5f97\u51cc\u6ce2\u5fae\u6b65\uff0c\u9644\u90011000\u94f6\uff0c", "\u6c38\u4e45\u4e60\u5f97\u5999\u624b\u7a7a\u7a7a\uff0c\u9644\u90011000\u94f6\uff0c",
                "\u8d2d\u4e70\u6253\u6298\u5361\u4eab\u53d7\u4e94\u6298\u4f18\u60e0\uff0c", "\u6c38\u4e45\u5f00\u542f\u5373\u65f6\u5b58\u6863\u529f\u80fd\uff0c", "\u5f00\u542f\u540e\u7eed\u6240\u6709\u5267\u60c5,\u4e0e\u795e\u4e50\u4e00\u8d77\u8ffd\u6c42\u68a6\u60f3\uff1f", "\u662f\u5426\u5b66\u4e60\u804c\u4e1a\u5207\u6362\uff0c",
                "\u662f\u5426\u4f7f\u7528\u201c\u4e0a\u53e4\u795e\u529b\uff0c\u7834\u706d\u6606\u4ed1\uff01\u201d\u79d2\u6740\u6240\u6709\u654c\u4eba\uff0c\u4ec5\u9650\u672c\u6b21\uff0c\u63a8\u8350\u4ec5\u5bf9\u5f3a\u529b\u602a\u4f7f\u7528\u3002\u9644\u8d601000\u94f6\u3002"};

        // The second message joins Game.rewardCount into the text once, when this class is
        // initialized. Later changes to that count do not appear in the stored string.
        messageTexts = new String[]{"\u83b7\u53d6\u591a\u500d\u7ecf\u9a8c\u6210\u529f\uff0c\u8be5\u529f\u80fd\u5df2\u50a8\u5b58", "\u60a8\u83b7\u5f97\u4e86" + Game.rewardCount +
                "\u4e24|\u8bf7\u60a8\u6ce8\u610f\u5373\u65f6\u5b58\u6863", "\u961f\u53cb\u5168\u90e8\u590d\u6d3b", "\u6210\u529f\u89e3\u9664\u9501\u5fc3\u4e4b\u9635\uff0c\u6bd5\u65b9\u968f\u65f6\u53ef\u4ee5\u52a0\u5165\u6218\u6597",
                "\u7b49\u7ea7\u9650\u5236\u5df2\u7ecf\u89e3\u9664", "\u6012\u6c14\u9650\u5236\u5df2\u7ecf\u89e3\u9664", "\u6240\u6709\u5267\u60c5\u5956\u52b1\u5df2\u7ecf\u5f00\u901a",
                "\u5b66\u4f1a\u4e86\u51cc\u6ce2\u5fae\u6b65\u3002\u8be5\u529f\u80fd\u5df2\u50a8\u5b58\uff0c\u91cd\u65b0\u6e38\u620f\u65f6\u65e0\u9700\u518d\u6b21\u8d2d\u4e70", "\u5b66\u4f1a\u4e86\u5999\u624b\u7a7a\u7a7a\u3002\u8be5\u529f\u80fd\u5df2\u50a8\u5b58\uff0c\u91cd\u65b0\u6e38\u620f\u65f6\u65e0\u9700\u518d\u6b21\u8d2d\u4e70", "\u4eca\u540e\u8d2d\u7269\u5c06\u4eab\u53d7\u4e94\u6298\u4f18\u60e0\u3002",
                "\u5373\u65f6\u5b58\u6863\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u8be5\u529f\u80fd\u5df2\u50a8\u5b58\uff0c\u91cd\u65b0\u6e38\u620f\u65f6\u65e0\u9700\u518d\u6b21\u8d2d\u4e70", "\u795e\u4e50\u60a0\u7136\u4e00\u7b11\uff01", "\u4e60\u5f97\u804c\u4e1a\u5207\u6362", "\u201c\u4e0a\u53e4\u795e\u529b\uff0c\u7834\u706d\u6606\u4ed1\uff01\u201d"};

        // Starting values of the runtime settings. useCnServer chooses between the two portal
        // strings in getInfoText.
        channelName = null;
        agentCode = "888";
        userInfo = null;
        versionCode = 46;
        pageSize = 10;
        gameId = 101;
        frameCounter = 0;
        useUcMode = false;
        useCnServer = true;
        chargeEnabled = true;

    }

    // A paid entry through the channel; revive in place (7), no channel item, through purchaseFeature.
    public static boolean purchase(int id) {
        // Every id other than 7 returns whatever Game.message.purchase reports. So purchase(3)
        // goes through the channel even though purchaseFeature has its own case 3.
        return id == 7 ? purchaseFeature(id) : Game.message.purchase(id);
    }

    /**
     * Shows the id's prompt in a confirmation dialog. Only if the player accepts does it pass the
     * item code to Verifier.verify, and it returns true only when both steps succeed. An id
     * outside 1 to 7 keeps an empty code and message but still shows the dialog.
     */
    public static boolean purchaseFeature(int featureId) {
        boolean confirmed = false;
        String msg = "";
        String itemId = "";
        switch (featureId) {
            default: {
                break;
            }
            case 1: {
                // Each case pairs an item code with its prompt text. The code is joined with a
                // quantity suffix below to form the verifier key.
                itemId = "YOUR_PAYCODE_01";
                msg = "\u8d2d\u4e70\u4e09\u500d\u7ecf\u9a8c\uff0c\u5373\u53ef\u5f00\u542f\u4e09\u500d\u7ecf\u9a8c\u5e76\u9644\u8d601000\u94f6\u3002\u5f53\u524d\u4e3a\u4e00\u500d\u7ecf\u9a8c\u3002\u53ea\u97006\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f";
                break;
            }
            case 2: {
                itemId = "YOUR_PAYCODE_02";
                msg = "\u8d2d\u4e70\u91d1\u94b1\uff0c\u53ef\u83b7\u8d605000\u94f6\uff0c\u518d\u90013000\u94f6\u3002\u53ea\u9700\u652f\u4ed84\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f";
                break;
            }
            case 3: {
                itemId = "YOUR_PAYCODE_03";
                msg = "\u4e60\u5f97\u51cc\u6ce2\u5fae\u6b65\uff0c\u4e0d\u9047\u654c\uff0c\u8de8\u969c\u788d\u3002\u9644\u8d601000\u94f6\u3002\u53ea\u9700\u652f\u4ed810\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f";
                break;
            }
            case 4: {
                itemId = "YOUR_PAYCODE_04";
                msg = "\u7acb\u523b\u8ba9\u5168\u4f53\u6210\u5458\u8fde\u5347\u4e09\u7ea7\uff0c\u9644\u8d601000\u94f6\u3002\u53ea\u9700\u652f\u4ed85\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f";
                break;
            }
            case 5: {
                itemId = "YOUR_PAYCODE_05";
                msg = "\u8d2d\u4e70\u7834\uff0c\u4f7f\u7528\u7834\u547d\u95ea\u7edd\u6280\uff0c\u77ac\u95f4\u79d2\u6740\u5168\u90e8\u654c\u4eba\uff01\u63a8\u8350\u4ec5\u5bf9\u5f3a\u529b\u602a\u4f7f\u7528\u3002\u9644\u8d601000\u94f6\u3002\u53ea\u9700\u652f\u4ed82\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f";
                break;
            }
            case 6: {
                itemId = "YOUR_PAYCODE_06";
                msg = "\u8d2d\u4e70\u6fc0\u6d3b\u6b63\u7248\u3002\u63a2\u79d8\u5929\u4e0b\u7b2c\u4e00\u51b3\u6218\uff0c\u8ffd\u5bfb\u53f6\u5a9a\u513f\u79bb\u5947\u8eab\u4e16\uff0c\u4ece\u6b64\u4ed7\u5251\u6c5f\u6e56\uff0c\u50b2\u89c6\u7fa4\u96c4\u3002\u9644\u8d605000\u94f6\u3002\u53ea\u9700\u652f\u4ed84.9\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f";
                break;
            }
            case 7: {
                itemId = "YOUR_PAYCODE_07";
                msg = "\u8d2d\u4e70\u539f\u5730\u590d\u6d3b\uff0c\u5373\u53ef\u590d\u6d3b\u5168\u4f53\u961f\u53cb\uff0c\u6ee1\u8840\u590d\u6d3b\uff0c\u9644\u8d601000\u94f6\uff0c\u53ea\u9700\u652f\u4ed83\u5143\uff0c\u8bf7\u60a8\u786e\u8ba4\u662f\u5426\u8d2d\u4e70\uff1f";
                break;
            }
        }
        if (GameUi.showConfirmDialog(Game.graphics, msg, true)) {
            // The key is the item code followed by ",1", the same quantity as PURCHASE_QUANTITY,
            // so code C becomes "C,1".
            confirmed = Verifier.verify(new StringBuffer().append(itemId).append(",1").toString(), "123456789");
        }
        if (confirmed) {
            // The status message appears only after a verified purchase. A declined dialog returns
            // false without showing it.
            GameUi.showStatusMessage("\u529f\u80fd\u5f00\u542f\u6210\u529f\uff01");
        }
        return confirmed;
    }

    /**
     * Builds the standard 256-entry CRC-32 table for the reflected polynomial 0xEDB88320. Each
     * byte value is shifted right eight times, and the polynomial is XORed in whenever the bit
     * shifted out is 1.
     */
    private static long[] buildCrcTable() {
        long[] buf = new long[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int j = 0; j < 8; j++) {
                if ((c & 1) == 1) {
                    c = c >>> 1 ^ 0xedb88320;
                } else {
                    c >>>= 1;
                }
            }
            // Masking to an unsigned long keeps entries with the top bit set positive. crc32
            // relies on this when it shifts its running value right.
            buf[i] = 0xffffffffL & c;
        }
        return buf;
    }

    /**
     * Formats the current local time as month/day hour:minute. The month is not padded, while day,
     * hour and minute are padded to two digits.
     */
    public static String currentTimeText() {
        Date currentTime = new Date();
        StringBuffer buffer = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        // Calendar.MONTH counts from 0, so 1 is added to print the usual month number.
        buffer.append(calendar.get(Calendar.MONTH) + 1);
        buffer.append("/");
        if (calendar.get(Calendar.DAY_OF_MONTH) <= 9) {
            buffer.append("0");
        }
        buffer.append(calendar.get(Calendar.DAY_OF_MONTH));
        buffer.append(" ");
        if (calendar.get(Calendar.HOUR_OF_DAY) <= 9) {
            buffer.append("0");
        }
        buffer.append(calendar.get(Calendar.HOUR_OF_DAY));
        buffer.append(":");
        if (calendar.get(Calendar.MINUTE) <= 9) {
            buffer.append("0");
        }
        buffer.append(calendar.get(Calendar.MINUTE));
        return buffer.toString();
    }

    /**
     * Moves a menu index by one per call: back when key code 1 is pressed or held, forward
     * otherwise. The result is then wrapped or clamped into 0..count-1, and
     * GameScreen.lastInputTime is stamped. With count 5 and wrap on, stepping back from 0 gives
     * -1, which wrapCyclic turns into 4; without wrap the index stays at 0.
     */
    public static int nextIndexVertical(int currentIdx, int count, boolean wrap) {
        GameScreen.lastInputTime = System.currentTimeMillis();
        int next;
        if (!GameScreen.isPressed(1) && !GameScreen.isHeld(1)) {
            next = currentIdx + 1;
        } else {
            next = currentIdx - 1;
        }
        return wrap ? GameUtil.wrapCyclic(next, 0, count - 1) : GameUtil.clamp(next, 0, count - 1);
    }

    /**
     * Linear search that returns the index of the first element equal to VALUE, or -1 when there
     * is none. ARRAY must not be null.
     */
    public static int idx(final int VALUE,
                          final int[] ARRAY) {
        for (int i = 0; i < ARRAY.length; i++) {
            if (VALUE == ARRAY[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * VALUE is compared with each short after widening, so a VALUE outside the short range never
     * matches.
     */
    public static int idx(final int VALUE,
                          final short[] ARRAY) {
        for (int i = 0; i < ARRAY.length; i++) {
            if (VALUE == ARRAY[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * This instance variant does the same chunk walk as findPaletteOffset, but matches the
     * caller's type id. It returns 0 when the id is absent.
     */
    private int findChunkOffset(byte[] bytes, int id) {
        // The scan starts at byte 33: the 8-byte PNG signature plus the 25-byte header chunk (4
        // length, 4 type, 13 data, 4 CRC).
        for (int offset = 33; offset < bytes.length; ) {
            long size = readUInt32(bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3]);
            if ((readUInt32(bytes[offset + 4], bytes[offset + 5], bytes[offset + 6], bytes[offset + 7]) & 0xFFFFFFFF) == id) {
                dataChunkLength = (int) readUInt32(bytes[offset], bytes[offset + 1], bytes[offset
                        + 2], bytes[offset + 3]);
                return offset + 8;
            } else {
                // Skips a whole chunk: its data length plus 12 bytes for the length, type and CRC
                // fields around the data.
                offset += size + 12;
            }
        }
        return 0;
    }

    /**
     * Combines three bytes big-endian, first byte highest. 0xFF, 0x00, 0x80 gives 16711808, which
     * can be compared directly with a packed 0xRRGGBB colour.
     */
    public static long readUInt24(byte b1, byte b2, byte b3) {
        return ((b1 & 255) << 16)
                + ((b2 & 255) << 8) + (b3 & 255);
    }

    /**
     * Combines four bytes big-endian: 0, 0, 1, 2 gives 258. The shifts and sums are done in int,
     * and the result is widened to long only at the end.
     */
    public static long readUInt32(byte b1, byte b2, byte b3, byte b4) {
        return ((b1 & 255) << 24)
                + ((b2 & 255) << 16)
                + ((b3 & 255) << 8) + (b4 & 255);
    }

    /**
     * Delegates to createImageSafe, so it returns null when images are disabled or when building
     * the image throws.
     */
    public static Image createSolidImage(int color,
                                             int width,
                                             int height) {
        return createImageSafe(color, width, height);
    }

    /**
     * Fills a new image with color, then adds tint to every non-zero pixel through applyTint. The
     * result is null when GameScreen.imagesEnabled is false.
     */
    public static Image createFilledImage(int tint, int color, int width,
                                              int height) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        return GameUtil.applyTint(tint, image);
    }

    /**
     * Reads every pixel as a packed ARGB int and adds TintColor to each non-zero value, so only 0
     * stays as it is. The addition works on the whole int, so carries cross channel borders:
     * 0xFF102030 plus 0x00010101 gives 0xFF112131. Returns null when images are disabled.
     */
    public static Image applyTint(int TintColor,
                                      Image SourceImage) {
        if (!GameScreen.imagesEnabled) {
            return null;
        }
        int Width = SourceImage.getWidth();
        int height = SourceImage.getHeight();
        int n = Width * height;
        int[] rgb = new int[n];
        int[] rgbData = new int[n];
        try {
            // If getRGB throws, rgbData stays all zero and the loop yields a fully transparent
            // image of the same size.
            SourceImage.getRGB(rgbData, 0, Width, 0, 0, Width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < n; i++) {
            rgb[i] = rgbData[i] + (rgbData[i] == 0 ? 0 : TintColor);
        }
        return Image.createRGBImage(rgb, Width, height, true);
    }

    /**
     * Reads the PNG bytes, finds the chunk located by findPaletteOffset and rewrites its colour
     * triples with applyPixelFilter. It then stores a fresh CRC so Image.createImage accepts the
     * changed file. The resource is read again on every call, so nothing is cached.
     */
    private static Image loadFilteredImage(final String RESOURCE_PATH,
                                               final int FILTER_TYPE,
                                               final int AMOUNT,
                                               final int SCALE,
                                               final int COLOR) throws IOException {
        byte[] imageBytes = readResourceBytes(RESOURCE_PATH);
        int chunkOffset = findPaletteOffset(imageBytes);
        applyPixelFilter(imageBytes,
                chunkOffset,
                FILTER_TYPE,
                AMOUNT,
                SCALE,
                COLOR);
        // The CRC covers the 4 type bytes plus the data, which is why it starts at chunkOffset - 4
        // and spans dataChunkLength + 4. It is written into the 4 bytes right after the data.
        long checksum = crc32(imageBytes, chunkOffset - 4, dataChunkLength + 4);
        writeUInt32(imageBytes, chunkOffset + dataChunkLength, checksum);
        return Image.createImage(imageBytes, 0, imageBytes.length);
    }

    /**
     * Overwrites patch.length bytes of the raw resource from offset onward, then decodes the
     * result. Unlike the filtered loaders it computes no CRC. offset + patch.length must not
     * exceed the resource size, or the copy throws ArrayIndexOutOfBoundsException.
     */
    public static Image loadImageWithOverlay(final String RESOURCE_PATH, final int offset, final byte[] patch) throws IOException {
        byte[] imageBytes = readResourceBytes(RESOURCE_PATH);

        for (int i = 0; i < patch.length; i++) {
            imageBytes[i + offset] = patch[i];
        }

        return Image.createImage(imageBytes, 0, imageBytes.length);
    }

    /**
     * Same steps as loadFilteredImage, except remapPixels replaces listed colours with their
     * counterparts before the CRC is rewritten.
     */
    private static Image loadRemappedImage(final String RESOURCE_PATH, int[] SOURCE_PALETTE, int[] TARGET_PALETTE) throws IOException {
        byte[] imageBytes = readResourceBytes(RESOURCE_PATH);
        int chunkOffset = findPaletteOffset(imageBytes);
        remapPixels(imageBytes, chunkOffset, SOURCE_PALETTE, TARGET_PALETTE);
        long checksum = crc32(imageBytes, chunkOffset - 4, dataChunkLength + 4);
        writeUInt32(imageBytes, chunkOffset + dataChunkLength, checksum);
        return Image.createImage(imageBytes, 0, imageBytes.length);
    }

    /**
     * Changes sourceList in place and returns that same Vector. All matching uses equals. An
     * opType other than the three LIST_ codes returns the list untouched.
     */
    public static Vector applyListOp(Vector sourceList, Vector filterList, int opType) {
        int j;
        int i = 0;
        int k;
        switch (opType) {
            // Elements of sourceList are kept only if they also appear in filterList. k is
            // decremented after a removal so the shifted next element is not skipped.
            case LIST_INTERSECT: {
                for (k = 0; k < sourceList.size(); ++k) {
                    boolean notFound = true;
                    for (j = 0; j < filterList.size(); ++j) {
                        if (!sourceList.elementAt(k).equals(filterList.elementAt(j))) continue;
                        notFound = false;
                        break;
                    }
                    if (!notFound) continue;
                    sourceList.removeElementAt(k);
                    --k;
                }
                break;
            }
            // For each element of filterList, removes only the first equal element of sourceList,
            // so duplicates go one per match: [a, a, b] minus [a] gives [a, b].
            case LIST_SUBTRACT: {
                for (k = i; k < filterList.size(); ++k) {
                    j = sourceList.indexOf(filterList.elementAt(k));
                    if (j == -1) continue;
                    sourceList.removeElementAt(j);
                }
                break;
            }
            // Appends filter elements that are not yet present. A value repeated in filterList is
            // added once, and duplicates already in sourceList stay.
            case LIST_UNION: {
                for (k = i; k < filterList.size(); ++k) {
                    if (sourceList.indexOf(filterList.elementAt(k)) != -1) continue;
                    sourceList.addElement(filterList.elementAt(k));
                }
                break;
            }
        }
        return sourceList;
    }

    /**
     * Plays track soundId at volume. If the current player already holds that track and is
     * running, only the volume changes. A negative id or a volume of 0 or less just records the id
     * and loop flag for a later restartSound. MediaException from the player is dropped.
     */
    private static void playSoundWithVolume(int soundId, boolean loop, int volume) {
        if (soundId >= 0 && volume > 0) {
            if (GameScreen.soundDisabled) {
                return;
            }
            // Rebuilds or restarts the player in three cases: a different track, no player at all,
            // or a player that is loaded but not started.
            if (currentSoundId != soundId || bgmPlayer == null || bgmPlayer.getState() != Player.STARTED) {
                try {
                    // Switching to another track releases the old player first, so the
                    // loadSoundTrack call below builds the new one.
                    if (currentSoundId != soundId) {
                        releaseSound();
                    }
                    currentSoundId = soundId;
                    GameUtil.soundLooping = loop;
                    if (GameUtil.soundOn) {
                        if (bgmPlayer == null) {
                            loadSoundTrack(currentSoundId);
                        }
                        if (bgmPlayer == null) {
                            return;
                        }
                        if (bgmPlayer.getState() == Player.STARTED) {
                            bgmPlayer.stop();
                        }
                        // A loop count of -1 repeats forever; 1 plays the track once.
                        if (loop) {
                            bgmPlayer.setLoopCount(-1);
                        } else {
                            bgmPlayer.setLoopCount(1);
                        }
                        bgmPlayer.start();
                        // setVolume also sets soundOn from the level. volume is above 0 on this
                        // path, so sound stays on.
                        GameUtil.setVolume(volume);
                    }
                } catch (MediaException ME) {
                }
            } else {
                GameUtil.setVolume(volume);
            }
        } else {
            // Recording without playing lets restartSound replay this id and loop flag once a
            // usable volume is set.
            currentSoundId = soundId;
            GameUtil.soundLooping = loop;
        }
    }

    /**
     * Draws the lines in cyan (0x00FFFF), 20 pixels apart starting at y = 10, then a fixed label
     * anchored bottom-left at y = 355. Nothing is cleared first, so the caller's last frame shows
     * through.
     */
    private static void drawMenuLines(Graphics graphics, String[] lines) {
        graphics.setColor(65535);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 5, 10 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawString("\u8fd4\u56de", 5, 355, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Blocks in its own loop until key code 4096 is pressed, redrawing the message each frame with
     * Game.sleep(60) between frames. The shown text is prefix plus throwable.toString(), or only
     * prefix when throwable is null.
     */
    public static void showError(String prefix, Throwable throwable) {
        String errorMsg = null;
        if (throwable != null) {
            errorMsg = prefix + throwable.toString();
        } else {
            errorMsg = prefix;
        }
        // '|' forces a break, and lines wrap at 350 pixels of GameScreen.font width.
        String[] lines = wrapText(errorMsg, '|', 350);
        boolean exited = false;
        Graphics g = Game.graphics;
        while (!exited) {
            GameScreen.beginInput();
            if (GameScreen.isPressed(4096)) {
                exited = true;
            }
            GameScreen.endInput();
            drawMenuLines(g, lines);
            Game.canvas.flush();
            Game.sleep(60);
        }
    }

    private static void onSoundError(String s, MediaException mediaException) {
    }

    // Applies a colour effect to every RGB triple of the chunk data found by findPaletteOffset.
    private static void applyPixelFilter(byte[] pixels, int offset, int filterType, int amount, int scale, int color) {
        int i;
        int red;
        int green;
        int blue;
        switch (filterType) {
            // amount is a packed 0xRRGGBB colour here. Each triple is reduced to its gray mean g,
            // then each channel becomes c + (255 - c) * g / 255, so black maps to the colour and
            // white stays white. With a red part of 128: g = 0 gives 128, and g = 255 gives 255.
            case FILTER_TINT: {
                i = 0;
                while (i < dataChunkLength) {
                    int gray = ((pixels[offset + i] & 255) + (pixels[offset + i + 1] & 255) + (pixels[offset + i + 2] & 255)) / 3;
                    red = amount >> 16 & 255;
                    green = amount >> 8 & 255;
                    blue = amount & 255;
                    pixels[offset + i] = (byte) (red + (255 - red) * gray / 255);
                    pixels[offset + i + 1] = (byte) (green + (255 - green) * gray / 255);
                    pixels[offset + i + 2] = (byte) (blue + gray * (255 - blue) / 255);
                    i += 3;
                }
                break;
            }
            // Moves each channel toward color by amount/scale. With amount 1, scale 3 and color
            // white, red 30 becomes 30 + 225 * 1 / 3 = 105. scale must not be 0.
            case FILTER_FADE: {
                int targetRed = color >> 16 & 255;
                int targetGreen = color >> 8 & 255;
                int targetBlue = color & 255;
                for (i = 0; i < dataChunkLength; i += 3) {
                    red = pixels[offset + i] & 255;
                    green = pixels[offset + i + 1] & 255;
                    blue = pixels[offset + i + 2] & 255;
                    pixels[offset + i] = (byte) (red + (targetRed - red) * amount / scale);
                    pixels[offset + i + 1] = (byte) (green + (targetGreen - green) * amount / scale);
                    pixels[offset + i + 2] = (byte) (blue + (targetBlue - blue) * amount / scale);
                }
                break;
            }
            // Scales each channel's distance from 128 by (amount + 256)^2 >> 16, which is ((amount
            // + 256) / 256)^2 in fixed point. amount 0 leaves values unchanged. amount 256
            // multiplies the distance by 4, so 160 becomes 128 + 32 * 4 = 256 and is clamped to
            // 255.
            case FILTER_CONTRAST: {
                i = 0;
                while (i < dataChunkLength) {
                    red = pixels[offset + i] & 255;
                    green = pixels[offset + i + 1] & 255;
                    blue = pixels[offset + i + 2] & 255;
                    pixels[offset + i] = (byte) clamp(((red - 128) * ((amount + 256) * (amount + 256)) >> 16) + 128, 0, 255);
                    pixels[offset + i + 1] = (byte) clamp(((green - 128) * ((amount + 256) * (amount + 256)) >> 16) + 128, 0, 255);
                    pixels[offset + i + 2] = (byte) clamp(((blue - 128) * ((amount + 256) * (amount + 256)) >> 16) + 128, 0, 255);
                    i += 3;
                }
                break;
            }
            // XOR with 255 flips the low eight bits, and the byte cast drops the sign-extended
            // high bits, so 0x10 becomes 0xEF.
            case FILTER_INVERT: {
                i = 0;
                while (i < dataChunkLength) {
                    red = pixels[offset + i] ^ 255;
                    green = pixels[offset + i + 1] ^ 255;
                    blue = pixels[offset + i + 2] ^ 255;
                    pixels[offset + i] = (byte) red;
                    pixels[offset + i + 1] = (byte) green;
                    pixels[offset + i + 2] = (byte) blue;
                    i += 3;
                }
                break;
            }
            // Integer mean of the three channels, written to all three: 10, 20, 31 gives 20 each.
            case FILTER_GRAY: {
                i = 0;
                while (i < dataChunkLength) {
                    int gray = ((pixels[offset + i] & 255) + (pixels[offset + i + 1] & 255) + (pixels[offset + i + 2] & 255)) / 3;
                    pixels[offset + i] = (byte) gray;
                    pixels[offset + i + 1] = (byte) gray;
                    pixels[offset + i + 2] = (byte) gray;
                    i += 3;
                }
                break;
            }
            // amount is compared with the channel sum, which ranges from 0 to 765. Above it the
            // colour turns white (byte -1 is 0xFF); otherwise it turns black.
            case FILTER_THRESHOLD: {
                i = 0;
                while (i < dataChunkLength) {
                    if ((pixels[offset + i] & 255) + (pixels[offset + i + 1] & 255) + (pixels[offset + i + 2] & 255) > amount) {
                        pixels[offset + i] = -1;
                        pixels[offset + i + 1] = -1;
                        pixels[offset + i + 2] = -1;
                    } else {
                        pixels[offset + i] = 0;
                        pixels[offset + i + 1] = 0;
                        pixels[offset + i + 2] = 0;
                    }
                    i += 3;
                }
                break;
            }
            // Like the threshold branch, but colours whose channel sum exceeds amount turn into
            // their gray mean, and the rest are left unchanged.
            case 6: {
                i = 0;
                while (i < dataChunkLength) {
                    red = pixels[offset + i] & 255;
                    green = pixels[offset + i + 1] & 255;
                    blue = pixels[offset + i + 2] & 255;
                    if (red + green + blue > amount) {
                        int gray = (red + green + blue) / 3;
                        pixels[offset + i] = (byte) gray;
                        pixels[offset + i + 1] = (byte) gray;
                        pixels[offset + i + 2] = (byte) gray;
                    }
                    i += 3;
                }
                break;
            }
            // amount is a packed 0xRRGGBB colour; each of its bytes is added to the matching
            // channel, clamped at 255.
            case FILTER_ADD: {
                i = 0;
                while (i < dataChunkLength) {
                    red = pixels[offset + i] & 255;
                    green = pixels[offset + i + 1] & 255;
                    blue = pixels[offset + i + 2] & 255;
                    pixels[offset + i] = (byte) clamp(red + (amount >> 16 & 255), 0, 255);
                    pixels[offset + i + 1] = (byte) clamp(green + (amount >> 8 & 255), 0, 255);
                    pixels[offset + i + 2] = (byte) clamp(blue + (amount & 255), 0, 255);
                    i += 3;
                }
                break;
            }
            // amount is a packed 0xRRGGBB colour to keep. Every other colour is replaced by color,
            // so only exact matches of amount survive.
            case 8: {
                i = 0;
                while (i < dataChunkLength) {
                    long pixel = readUInt24(pixels[offset + i], pixels[offset + i + 1], pixels[offset + i + 2]);
                    if (pixel != amount) {
                        red = color >> 16 & 255;
                        green = color >> 8 & 255;
                        blue = color & 255;
                        pixels[offset + i] = (byte) red;
                        pixels[offset + i + 1] = (byte) green;
                        pixels[offset + i + 2] = (byte) blue;
                    }
                    i += 3;
                }
                break;
            }
            // Colours that differ from amount become their gray mean, while exact matches of
            // amount keep their colour.
            case 9: {
                i = 0;
                while (i < dataChunkLength) {
                    long pixel = readUInt24(pixels[offset + i], pixels[offset + i + 1], pixels[offset + i + 2]);
                    if (pixel != amount) {
                        int gray = ((pixels[offset + i] & 255) + (pixels[offset + i + 1] & 255) + (pixels[offset + i + 2] & 255)) / 3;
                        pixels[offset + i] = (byte) gray;
                        pixels[offset + i + 1] = (byte) gray;
                        pixels[offset + i + 2] = (byte) gray;
                    }
                    i += 3;
                }
                break;
            }
            // amount serves both as the colour to keep and as a shift count. In other colours each
            // channel loses its low amount bits: with a shift of 4, 0x37 becomes 0x30.
            case 10: {
                i = 0;
                while (i < dataChunkLength) {
                    long pixel = readUInt24(pixels[offset + i], pixels[offset + i + 1], pixels[offset + i + 2]);
                    if (pixel != amount) {
                        red = pixels[offset + i] & 255;
                        green = pixels[offset + i + 1] & 255;
                        blue = pixels[offset + i + 2] & 255;
                        pixels[offset + i] = (byte) (red >> amount << amount);
                        pixels[offset + i + 1] = (byte) (green >> amount << amount);
                        pixels[offset + i + 2] = (byte) (blue >> amount << amount);
                    }
                    i += 3;
                }
                break;
            }
            // This mirrors FILTER_ADD: each packed byte of amount is subtracted, and results
            // are clamped at 0.
            case FILTER_SUBTRACT: {
                i = 0;
                while (i < dataChunkLength) {
                    red = pixels[offset + i] & 255;
                    green = pixels[offset + i + 1] & 255;
                    blue = pixels[offset + i + 2] & 255;
                    pixels[offset + i] = (byte) clamp(red - (amount >> 16 & 255), 0, 255);
                    pixels[offset + i + 1] = (byte) clamp(green - (amount >> 8 & 255), 0, 255);
                    pixels[offset + i + 2] = (byte) clamp(blue - (amount & 255), 0, 255);
                    i += 3;
                }
                break;
            }
            // Weights are out of 65536, and each row sums to more than that for the red and green
            // outputs. So white becomes 255, 255, 238 after clamping: red 344 and green 306 are
            // clamped, and blue is 238.
            case FILTER_SEPIA: {
                i = 0;
                while (i < dataChunkLength) {
                    red = pixels[offset + i] & 255;
                    green = pixels[offset + i + 1] & 255;
                    blue = pixels[offset + i + 2] & 255;
                    pixels[offset + i] = (byte) clamp((red * 25756 + green * 50397 + blue * 12386) >> 16, 0, 255);
                    pixels[offset + i + 1] = (byte) clamp((red * 22872 + green * 44958 + blue * 11010) >> 16, 0, 255);
                    pixels[offset + i + 2] = (byte) clamp((red * 17826 + green * 34996 + blue * 8585) >> 16, 0, 255);
                    i += 3;
                }
                break;
            }
            // Squares each channel in 0..1 terms: 128 becomes 64 and 255 becomes 254, so mid-tones
            // darken more than highlights.
            case FILTER_DARKEN: {
                i = 0;
                while (i < dataChunkLength) {
                    red = pixels[offset + i] & 255;
                    green = pixels[offset + i + 1] & 255;
                    blue = pixels[offset + i + 2] & 255;
                    pixels[offset + i] = (byte) (red * red / 256);
                    pixels[offset + i + 1] = (byte) (green * green / 256);
                    pixels[offset + i + 2] = (byte) (blue * blue / 256);
                    i += 3;
                }
                break;
            }
            // Red and green both take the gray mean, and blue is set to 255 whatever the input.
            case FILTER_YELLOW: {
                i = 0;
                while (i < dataChunkLength) {
                    int gray = ((pixels[offset + i] & 255) + (pixels[offset + i + 1] & 255) + (pixels[offset + i + 2] & 255)) / 3;
                    pixels[offset + i] = (byte) clamp(255 * gray / 255 + 0, 0, 255);
                    pixels[offset + i + 1] = (byte) clamp(255 * gray / 255 + 0, 0, 255);
                    pixels[offset + i + 2] = (byte) clamp(0 * gray / 255 + 255, 0, 255);
                    i += 3;
                }
                break;
            }
            // Each channel becomes the product of the other two over 256: 200, 100, 50 gives 19,
            // 39, 78.
            case FILTER_CROSS: {
                i = 0;
                while (i < dataChunkLength) {
                    red = pixels[offset + i] & 255;
                    green = pixels[offset + i + 1] & 255;
                    blue = pixels[offset + i + 2] & 255;
                    pixels[offset + i] = (byte) clamp(green * blue / 256, 0, 255);
                    pixels[offset + i + 1] = (byte) clamp(blue * red / 256, 0, 255);
                    pixels[offset + i + 2] = (byte) clamp(red * green / 256, 0, 255);
                    i += 3;
                }
                break;
            }
            // Each channel becomes the signed square of a difference of the other two channels,
            // over 128, and negative results clamp to 0. With green 200 and blue 100, red becomes
            // 100 * 100 / 128 = 78; with those two swapped it becomes 0.
            case FILTER_DIFFERENCE: {
                i = 0;
                while (i < dataChunkLength) {
                    red = pixels[offset + i] & 255;
                    green = pixels[offset + i + 1] & 255;
                    blue = pixels[offset + i + 2] & 255;
                    pixels[offset + i] = (byte) clamp(Math.abs(green - blue) * (green - blue) / 128, 0, 255);
                    pixels[offset + i + 1] = (byte) clamp((red - blue) * Math.abs(red - blue) / 128, 0, 255);
                    pixels[offset + i + 2] = (byte) clamp((red - green) * Math.abs(red - green) / 128, 0, 255);
                    i += 3;
                }
                break;
            }
        }
    }

    /**
     * Stores the low 32 bits of value big-endian in offset..offset+3, the layout readUInt32 reads
     * back: 258 is written as 0, 0, 1, 2.
     */
    private static void writeUInt32(byte[] bytes, int offset, long value) {
        for (int i = 0; i < 4; ++i) {
            bytes[offset + i] = (byte) (255 & value >> 24 - i * 8);
        }
    }

    /**
     * For each colour triple, every entry of oldColors is tested in order, and each match writes
     * the newColors entry at the same index. newColors must be at least as long as oldColors.
     */
    private static void remapPixels(byte[] pixels, int dataOffset, int[] oldColors, int[] newColors) {
        for (int position = 0; position < dataChunkLength; position += 3) {
            long number = GameUtil.readUInt24(pixels[dataOffset + position], pixels[dataOffset + position + 1], pixels[dataOffset + position + 2]);
            for (int i = 0; i < oldColors.length; ++i) {
                // number is read once before this loop, so later entries are compared with the
                // original colour and replacements never chain. If oldColors lists the same colour
                // twice, the last match wins.
                if (number != oldColors[i]) continue;
                pixels[dataOffset + position] = (byte) (newColors[i] >> 16 & 255);
                pixels[dataOffset + position + 1] = (byte) (newColors[i] >> 8 & 255);
                pixels[dataOffset + position + 2] = (byte) (newColors[i] & 255);
            }
        }
    }

    /**
     * Copies a row-major source block into a row-major destination with its top-left corner at
     * (START_X, START_Y), cut off at the destination's right edge and bottom row. With
     * SKIP_TRANSPARENT set, source pixels equal to 0 leave the destination as it was.
     */
    public static void copyTile(int[] destination, final int Width, final int[] SOURCE_ARRAY, final int SOURCE_WIDTH, final int START_X, final int START_Y, final boolean SKIP_TRANSPARENT) {
        // Heights come from array length over width, rounded up for a partial last row: 10 pixels
        // at width 4 count as 3 rows.
        int destinationHeight = destination.length / Width + (destination.length % Width == 0 ? 0 : 1);
        int sourceHeight = SOURCE_ARRAY.length / SOURCE_WIDTH + (SOURCE_ARRAY.length % SOURCE_WIDTH != 0 ? 1
                : 0);
        for (int i = START_Y; i < Math.min(destinationHeight, START_Y + sourceHeight); ++i) {
            for (int k = START_X; k < Math.min(Width, START_X + SOURCE_WIDTH); ++k) {
                int destIdx = i * Width + k;
                int srcIdx = k - START_X + (i - START_Y) * SOURCE_WIDTH;
                // Example of the right-edge cut: destination width 4 and source width 2 at START_X
                // 3 copy only source column 0, into x = 3.
                if (SKIP_TRANSPARENT && SOURCE_ARRAY[srcIdx] == 0) {
                    continue;
                }
                destination[destIdx] = SOURCE_ARRAY[srcIdx];
            }
        }
    }

    /**
     * Inclusive on all four edges, so a point on the border counts as inside.
     */
    public static boolean inRect(final int POINT_X,
                                 final int POINT_Y,
                                 final int MIN_X,
                                 final int MIN_Y,
                                 final int MAX_X,
                                 final int MAX_Y) {
        return POINT_X <= MAX_X && POINT_X >= MIN_X && POINT_Y <= MAX_Y && POINT_Y >= MIN_Y;
    }

    /**
     * Inclusive test, so rectangles that only touch, where right1 equals left2, count as
     * intersecting.
     */
    public static boolean rectsIntersect(final int left1,
                                         final int top1,
                                         final int right1,
                                         final int bottom1,
                                         final int left2,
                                         final int top2,
                                         final int right2,
                                         final int bottom2) {
        return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
    }

    /**
     * Returns GameMIDlet.instance.hasFlag(TARGET_KEY), or false when that call throws.
     */
    public static boolean checkFlag(final String TARGET_KEY, final boolean DEFAULT_VALUE) {
        boolean ret = false;
        try {
            ret = GameMIDlet.instance.hasFlag(TARGET_KEY);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Linear search that stops at the first element equal to KEY; an empty array gives false.
     */
    public static boolean hasShort(final short KEY,
                                   final short[] VALUES) {
        boolean flag = false;
        for (int i = 0; i < VALUES.length; ++i) {
            if (KEY == VALUES[i]) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * The table runs from startValue toward endValue and is built with blendColor, so each of the
     * four bytes of the ints is interpolated separately.
     */
    public static int[] getCurve(final int CURVE_LENGTH,
                                 final int startValue,
                                 final int endValue,
                                 final boolean USE_BEZIER) {
        int[] curve;
        // The cache key is the decimal arguments joined by commas. The returned array is the cached
        // instance itself, so callers must not modify it.
        String strHashVal = String.valueOf(startValue) + ',' + String.valueOf(endValue) + ',' + String.valueOf(CURVE_LENGTH) + ',' + String.valueOf(USE_BEZIER);
        if (curveCache.containsKey(strHashVal)) {
            curve = (int[]) curveCache.get(strHashVal);
        } else {
            // The bezier form builds half a ramp and mirrors it, so the values rise to
            // endValue at the middle and fall back.
            if (USE_BEZIER) {
                int[] firstHalf = makeCurve(CURVE_LENGTH / 2, startValue, endValue);
                curve = new int[CURVE_LENGTH];
                for (int i = 0; i < firstHalf.length; ++i) {
                    curve[i] = firstHalf[i];
                    curve[CURVE_LENGTH - i - 1] = firstHalf[i];
                }
                // The mirror loop does not cover the middle slot of an odd length. With length 5
                // from 0 to 100 the curve is 0, 50, 100, 50, 0.
                curve[CURVE_LENGTH / 2] = endValue;
            } else {
                curve = makeCurve(CURVE_LENGTH, startValue, endValue);
            }
            curveCache.put(strHashVal, curve);
        }
        return curve;
    }

    /**
     * A null source gives a new empty array, so callers never receive null.
     */
    public static int[] copyIntArray(int[] source) {
        int[] copy;
        if (source == null) {
            copy = new int[0];
        } else {
            copy = new int[source.length];
            GameUtil.arraycopy(source, 0, copy, 0, source.length);
        }
        return copy;
    }

    /**
     * Cuts text at each ASCII or full-width comma and returns the pieces. The array is sized by
     * counting DELIM_CHAR and LINE_BREAK_CHAR plus one, and unused slots are trimmed at the end.
     * Null text returns null.
     */
    private static String[] splitText(final String TEXT, final char DELIM_CHAR, final char LINE_BREAK_CHAR) {
        String[] pieces = null;
        if (TEXT == null) {
            pieces = null;
        } else {
            String text = TEXT;
            // Drops one trailing comma, so "1,2,3," is handled as "1,2,3" and yields "1", "2",
            // "3".
            if (text.endsWith("\uff0c") || text.endsWith(",")) {
                text = text.substring(0, text.length() - 1);
            }
            // A text starting with a single quote loses both its first and its last character.
            if (text.startsWith("'")) {
                text = text.substring(1, text.length() - 1);
            }
            int numSeparators = 1;
            for (int i = 0; i < text.length(); ++i) {
                if (text.charAt(i) == DELIM_CHAR || text.charAt(i) == LINE_BREAK_CHAR) {
                    ++numSeparators;
                }
            }
            pieces = new String[numSeparators];
            pieces[0] = "";
            int pieceIdx = 0;
            int piecePos = 0;
            int textPos = 0;
            while (textPos < text.length()) {
                // The inner scan stops only at ASCII or full-width commas, whatever delimiter
                // characters were passed in.
                while (textPos < text.length() && text.charAt(textPos) != '\uff0c' && text.charAt(textPos) != ',') {
                    ++textPos;
                }
                pieces[pieceIdx] = text.substring(piecePos, textPos);
                ++pieceIdx;
                if (textPos < text.length() && (text.charAt(textPos) == ',' || text.charAt(textPos) == '\uff0c')) {
                    ++textPos;
                }
                piecePos = textPos;
            }
            // Trims slots left null when fewer pieces were cut than counted: "1,2,," gives "1",
            // "2". pieces[0] starts as "", so at least one slot always remains.
            while (pieces[pieces.length - 1] == null) {
                String[] newPieces = new String[pieces.length - 1];
                System.arraycopy(pieces, 0, newPieces, 0, newPieces.length);
                pieces = newPieces;
            }
        }
        return pieces;
    }

    /**
     * Same wrapping as wrapTextWithHash, with '#' codes left out of the lines.
     */
    public static String[] wrapText(final String TEXT, final char DELIM, final int WRAP_LIMIT) {
        return wrapTextWithHash(TEXT, DELIM, WRAP_LIMIT, false);
    }

    /**
     * Breaks text at DELIM, at '\n', and wherever the next character would push the measured width
     * past WRAP_LIMIT pixels; a limit of 0 or less turns width wrapping off. Returns null for null
     * or empty text.
     */
    public static String[] wrapTextWithHash(final String TEXT,
                                            final char DELIM,
                                            final int WRAP_LIMIT,
                                            final boolean INCLUDE_HASH) {
        String[] lines = null;
        if (TEXT != null && TEXT.length() > 0) {
            textLines.removeAllElements();
            Font fontMetrics = GameScreen.font;
            StringBuffer lineBuffer = new StringBuffer();

            int i;
            char ch;

            int charWidth;
            int widthUsed = 0;
            for (i = 0; i < TEXT.length(); ++i) {
                ch = TEXT.charAt(i);

                if (ch != DELIM && ch != '\n') {
                    // '#' and the character after it are skipped without adding width. With
                    // INCLUDE_HASH, the seven characters starting at '#' are also appended, so
                    // TEXT must hold that many from there.
                    if (ch == '#') {
                        if (INCLUDE_HASH) {
                            lineBuffer.append(TEXT.substring(i, i + 7));
                        }
                        ++i;
                    } else {
                        charWidth = fontMetrics.charWidth(ch);
                        // When a character does not fit, the line so far is emitted and i is
                        // stepped back, so the same character starts the next line.
                        if (WRAP_LIMIT > 0 && widthUsed + charWidth > WRAP_LIMIT) {
                            textLines.addElement(lineBuffer.toString());
                            lineBuffer.delete(0, lineBuffer.length());
                            --i;
                            widthUsed = 0;
                        } else {
                            widthUsed += charWidth;
                            lineBuffer.append(ch);
                        }
                    }
                } else {
                    // A delimiter or newline always ends a line, even an empty one: "a||b" gives
                    // "a", "", "b".
                    textLines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                    widthUsed = 0;
                }
            }

            // A trailing delimiter leaves an empty buffer, which is not added, so "a|" gives just
            // "a".
            if (lineBuffer.length() > 0) {
                textLines.addElement(lineBuffer.toString());
            }
            lines = new String[textLines.size()];
            textLines.copyInto(lines);
        } else {
            lines = null;
        }
        return lines;
    }

    /**
     * A null source gives a new empty array instead of null.
     */
    public static short[] copyShortArray(final short[] SOURCE_ARRAY) {
        short[] copy = null;
        if (SOURCE_ARRAY == null) {
            copy = new short[0];
        } else {
            copy = new short[SOURCE_ARRAY.length];
            GameUtil.arraycopy(SOURCE_ARRAY, 0, copy, 0, SOURCE_ARRAY.length);
        }
        return copy;
    }

    /**
     * Copies source and sorts the copy ascending: each position i is compared with every later one
     * and swapped when larger, which leaves the smallest remaining value at i. The caller's array
     * is not changed, and null gives an empty array.
     */
    public static short[] sortedUnique(short[] source, boolean unique) {
        short[] result = null;
        if (source == null) {
            result = new short[0];
        } else {
            result = new short[source.length];
            System.arraycopy(source, 0, result, 0, source.length);

            int i = 0;
            while (i < result.length) {
                // The enhanced for runs exactly once; it only serves to start j at i + 1.
                for (int j : new int[]{i + 1}) {
                    while (j < result.length) {
                        if (result[i] > result[j]) {
                            short temp = result[i];
                            result[i] = result[j];
                            result[j] = temp;
                        }
                        ++j;
                    }
                }
                ++i;
            }

            if (unique) {
                // 去重
                short[] tempArray = new short[source.length];
                int uniqueCount = 0;

                // Keeps the first occurrence of each value in sorted order, so {3, 1, 3, 2}
                // becomes {1, 2, 3}.
                for (i = 0; i < result.length; ++i) {
                    boolean isDuplicate = false;
                    for (int j = 0; j < uniqueCount; ++j) {
                        if (result[i] == tempArray[j]) {
                            isDuplicate = true;
                            break;
                        }
                    }
                    if (!isDuplicate) {
                        tempArray[uniqueCount] = result[i];
                        uniqueCount++;
                    }
                }

                short[] finalArray = new short[uniqueCount];
                System.arraycopy(tempArray, 0, finalArray, 0, uniqueCount);
                result = finalArray;
            }
        }
        return result;
    }

    /**
     * Concatenates both arrays, then sorts and removes duplicates: {5, 1} and {1, 3} give {1, 3,
     * 5}. Neither argument may be null.
     */
    public static short[] mergeShortArrays(final short[] SOURCE_ARRAY_1, final short[] SOURCE_ARRAY_2) {
        short[] merged = new short[SOURCE_ARRAY_1.length + SOURCE_ARRAY_2.length];
        System.arraycopy(SOURCE_ARRAY_1, 0, merged, 0, SOURCE_ARRAY_1.length);
        System.arraycopy(SOURCE_ARRAY_2, 0, merged, SOURCE_ARRAY_1.length, SOURCE_ARRAY_2.length);
        return GameUtil.sortedUnique(merged, true);
    }

    /**
     * Returns 0 while sound is off, the live level when both a player and a control exist, and 50
     * otherwise.
     */
    public static int getSoundLevel() {
        if (!GameUtil.soundOn) {
            return 0;
        }
        if (bgmPlayer != null && GameUtil.volumeControl != null) {
            return volumeControl.getLevel();
        }
        return 50;
    }

    /**
     * Replays the recorded track with its loop flag at soundVolume. With id -1 it only records
     * those values again.
     */
    public static void restartSound() {
        GameUtil.playSoundWithVolume(currentSoundId, GameUtil.soundLooping, soundVolume);
    }

    /**
     * Stops a running player, deallocates it if prefetched, then closes it and clears the
     * reference. Errors are logged; if close throws, bgmPlayer keeps its old reference.
     */
    public static void releaseSound() {
        if (bgmPlayer != null) {
            try {
                // stop moves an MMAPI player back to PREFETCHED, so the second check also catches
                // a player that was just stopped.
                if (bgmPlayer.getState() == Player.STARTED) {
                    bgmPlayer.stop();
                }
                if (bgmPlayer.getState() == Player.PREFETCHED) {
                    bgmPlayer.deallocate();
                }
                bgmPlayer.close();
                bgmPlayer = null;
            } catch (Throwable t) {
                Game.logError("loadsound ", t);
            }
        }
    }

    /**
     * Loads a track to read the device's starting volume, then adopts that level as soundVolume
     * and switches sound on or off from it. A level of 0 releases the player and leaves soundOn
     * false.
     */
    public static void initVolume() {
        // With currentSoundId at -1, no track index is below it, so the first track in the
        // resource is loaded.
        loadSoundTrack(currentSoundId);
        if (bgmPlayer == null) {
            return;
        }
        VolumeControl vc = (VolumeControl) bgmPlayer.getControl("VolumeControl");
        int currentLevel = vc.getLevel();
        vc.isMuted();
        // setVolume runs before the restart, so a level of 0 has already released the player by
        // the time the branch below runs.
        GameUtil.setVolume(currentLevel);
        soundVolume = currentLevel;
        System.out.println(new StringBuffer().append("111sound level:  ").append(currentLevel).toString());
        if (currentLevel > 0) {
            GameUtil.restartSound();
            soundOn = true;
        } else {
            GameUtil.releaseSound();
            soundOn = false;
        }
    }

    /**
     * True only when the JAD property X6GAME, trimmed, is exactly "TRUE"; a missing property or
     * any other case gives false.
     */
    public static boolean isX6Game() {
        String paramValue = GameMIDlet.instance.getAppProperty("X6GAME");
        return paramValue != null && paramValue.trim().equals("TRUE");
    }

    /**
     * Thin wrapper with the same contract and exceptions as System.arraycopy.
     */
    public static void arraycopy(Object source, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(source, srcPos, dest, destPos, length);
    }

    /**
     * Same stepping as nextIndexVertical, but key 64 steps back. count is the item count, not the
     * last index.
     */
    public static int nextIndex(int currentIdx, final int count, final boolean wrap) {
        GameScreen.lastInputTime = System.currentTimeMillis();
        int result;
        if (!GameScreen.isPressed(64) && !GameScreen.isHeld(64)) {
            result = currentIdx + 1;
        } else {
            result = currentIdx - 1;
        }
        // With count 3 and wrap off, moving forward from index 2 stays at 2; with wrap on it
        // becomes 0.
        return wrap ? GameUtil.wrapCyclic(result, 0, count - 1) : GameUtil.clamp(result, 0, count - 1);
    }

    /**
     * Returns null when images are disabled, or when createTintedImage throws; the exception's
     * stack trace is printed.
     */
    private static Image createImageSafe(int colorVal, int width, int height) {
        Image img = null;
        if (!GameScreen.imagesEnabled) {
            return null;
        }
        try {
            img = createTintedImage(colorVal, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Computes the same result as applyTint with OVERLAY_COLOR as the tint: the colour is added to
     * every non-zero ARGB pixel.
     */
    public static Image applyOverlay(int OVERLAY_COLOR,
                                         Image SOURCE_IMAGE) {
        if (!GameScreen.imagesEnabled) {
            return null;
        }
        int Width = SOURCE_IMAGE.getWidth();
        int height = SOURCE_IMAGE.getHeight();
        int n = Width * height;
        int[] rgb = new int[n];
        int[] rgbData = new int[n];
        try {
            SOURCE_IMAGE.getRGB(rgbData, 0, Width, 0, 0, Width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < n; i++) {
            rgb[i] = rgbData[i] + (rgbData[i] == 0 ? 0 : OVERLAY_COLOR);
        }
        return Image.createRGBImage(rgb, Width, height, true);
    }

    /**
     * Maps an IMAGE_ code to one load. NORMAL loads unchanged through Game.loadImage; the fade
     * codes move palette colours one, two or three thirds toward black or white; 1 grays; INVERTED
     * inverts; SEPIA applies the sepia weights. An unknown code returns null.
     */
    public static Image loadImageByType(final int IMAGE_TYPE,
                                            final String RESOURCE_PATH) throws IOException {
        Image image = null;
        switch (IMAGE_TYPE) {
            case IMAGE_DIMMER: {
                image = loadFilteredImage(RESOURCE_PATH, FILTER_FADE, 2, 3, 0);
                break;
            }
            case IMAGE_LIGHT: {
                image = loadFilteredImage(RESOURCE_PATH, FILTER_FADE, 1, 3, 16777215);
                break;
            }
            // Fading 3 of 3 toward black turns every palette colour black; IMAGE_WHITE does the
            // same toward white.
            case 7: {
                image = loadFilteredImage(RESOURCE_PATH, FILTER_FADE, 3, 3, 0);
                break;
            }
            case 1: {
                image = loadFilteredImage(RESOURCE_PATH, FILTER_GRAY, 0, 0, 0);
                break;
            }
            case IMAGE_LIGHTER: {
                image = loadFilteredImage(RESOURCE_PATH, FILTER_FADE, 2, 3, 16777215);
                break;
            }
            case IMAGE_DIM: {
                image = loadFilteredImage(RESOURCE_PATH, FILTER_FADE, 1, 3, 0);
                break;
            }
            case IMAGE_NORMAL: {
                image = Game.loadImage(RESOURCE_PATH);
                break;
            }
            case IMAGE_INVERTED: {
                image = loadFilteredImage(RESOURCE_PATH, FILTER_INVERT, 0, 0, 0);
                break;
            }
            case IMAGE_WHITE: {
                image = loadFilteredImage(RESOURCE_PATH, FILTER_FADE, 3, 3, 16777215);
                break;
            }
            case IMAGE_SEPIA: {
                image = loadFilteredImage(RESOURCE_PATH, FILTER_SEPIA, 0, 0, 0);
            }
        }
        return image;
    }

    /**
     * Counts matching pairs, not distinct values, so {1, 1} against {1, 1} gives 4.
     */
    public static short countCommon(final short[] ARRAY_A,
                                    final short[] ARRAY_B) {
        short commonCount = 0;
        for (int i = 0; i < ARRAY_A.length; ++i) {
            for (int j = 0; j < ARRAY_B.length; ++j) {
                if (ARRAY_A[i] != ARRAY_B[j]) continue;
                ++commonCount;
            }
        }
        return commonCount;
    }

    static void noop4(int w1, int w2, int h1, int h2) {
    }

    /**
     * A null array is ignored; otherwise every slot is set to null and the length stays the same.
     */
    public static void clearArray(Object[] array) {
        if (array == null) return;
        for (int i = 0; i < array.length; ++i) {
            array[i] = null;
        }
    }

    /**
     * True when idx finds target; ARRAY must not be null.
     */
    public static boolean containsInt(int target, final int[] ARRAY) {
        return idx(target, ARRAY) >= 0;
    }

    /**
     * Widens each short before comparing, so any int value outside the short range gives false.
     */
    public static boolean containsShort(int value, final short[] VALUES) {
        return idx(value, VALUES) >= 0;
    }

    /**
     * Like wrapText, the limit is a pixel width, but "#d" colour codes stay in the lines and take
     * no width. TEXT must not be null.
     */
    public static String[] splitLines(final String TEXT, final char DELIM, final int WRAP_LIMIT) {
        textLines.removeAllElements();
        StringBuffer lineBuffer = new StringBuffer();

        int lineLength = 0;
        int i = 0;
        while (i < TEXT.length()) {
            char ch = TEXT.charAt(i);
            // A '#' in the last position is read as an ordinary character. Otherwise '#' and the
            // next character go into the line together, and i moves past both.
            if (ch == '#' && i + 1 < TEXT.length()) {
                lineBuffer.append(ch).append(TEXT.charAt(++i));
            } else if (ch != DELIM && ch != '\n') {
                int charWidth = GameScreen.font.charWidth(ch);
                if (WRAP_LIMIT > 0 && lineLength + charWidth > WRAP_LIMIT) {
                    textLines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                    // Stepping back makes the character that did not fit start the next line, as
                    // in wrapTextWithHash.
                    --i;
                    lineLength = 0;
                } else {
                    lineLength += charWidth;
                    lineBuffer.append(ch);
                }
            } else {
                // A delimiter or newline ends the line even when it is empty, so "a||b" also gives
                // an empty middle line here.
                textLines.addElement(lineBuffer.toString());
                lineBuffer.delete(0, lineBuffer.length());
                lineLength = 0;
            }
            ++i;
        }
        if (lineBuffer.length() > 0) {
            textLines.addElement(lineBuffer.toString());
        }
        String[] lines = new String[textLines.size()];
        textLines.copyInto(lines);
        return lines;
    }

    /**
     * '|' forces a break, and maxLen is a pixel width; 0 or less turns width wrapping off.
     */
    public static String[] splitByBar(String text, int maxLen) {
        return wrapText(text, '|', maxLen);
    }

    /**
     * Only the first maxParts keyword positions are recorded, and the result array has exactly
     * maxParts slots; a maxParts of 0 or less records every position, one slot each. Matches at
     * position 0 of a substring are skipped.
     */
    public static String[] splitByString(String text, String keyword, int maxParts) {
        int k = 0;
        String[] parts = null;
        if (text.length() >= keyword.length()) {
            int len = keyword.length();
            Vector positions = new Vector();
            int i = 0;
            // For each j, indexOf searches from j, and the match's start is j + pos. After a match
            // j jumps past the keyword. For "a,b,c" split by "," the starts 1 and 3 are recorded,
            // giving "a" and "b"; text after the last keyword is never returned.
            for (int j = 0; j < text.length() - len; ++j) {
                int pos = text.substring(j).indexOf(keyword);
                // pos of 0 means the keyword begins exactly at j, and such a match is skipped, as
                // the method comment says.
                if (pos <= 0) continue;
                if (maxParts > 0 && i == maxParts) break;
                ++i;
                j += pos + len - 1;
                positions.addElement(String.valueOf(j - len + 1));
            }
            // With maxParts larger than the number of matches, the extra slots stay null.
            parts = new String[maxParts > 0 ? maxParts : i];
            int fromIndex = 0;
            int toIndex = 0;
            while (k < i) {
                toIndex = Integer.parseInt(String.valueOf(positions.elementAt(k)));
                parts[k] = text.substring(fromIndex, toIndex);
                // The next part starts just after the keyword that ended the current one.
                fromIndex = toIndex + len;
                ++k;
            }
        } else {
            // Text shorter than the keyword prints a message and returns null.
            System.out.println("\u4ee5\u5b57\u7b26\u4e32\u5206\u5272\u5b57\u7b26\u4e32,\u957f\u5ea6\u4e0d\u5bf9\uff0c\u5feb\u68c0\u67e5~~~~~~~~~~~");
        }
        return parts;
    }

    // Blends each ARGB channel of from towards to by step / steps.
    public static int blendColor(final int step, final int steps, final int from, final int to) {
        int color = from;
        // A step of 0 or less returns from, and a step at or past steps returns to, so a steps of
        // 0 never reaches the division. In between, from 0xFF000000 to 0xFF0000FF at step 1 of 4
        // gives blue 255 * 1 / 4 = 63.
        if (step > 0) {
            if (step >= steps) {
                color = to;
            } else {
                int alpha = from >> 24 & 255;
                int red = from >> 16 & 255;
                int green = from >> 8 & 255;
                int blue = from & 255;
                int alpha2 = alpha + ((to >> 24 & 255) - alpha) * step / steps;
                int red2 = red + ((to >> 16 & 255) - red) * step / steps;
                int green2 = green + ((to >> 8 & 255) - green) * step / steps;
                int blue2 = blue + ((to & 255) - blue) * step / steps;
                // Each rebuilt field lies between the two source bytes, so joining them with +
                // gives the same result as OR.
                color = (alpha2 << 24) + (red2 << 16) + (green2 << 8) + blue2;
            }
        }
        return color;
    }

    /**
     * Fills a width by height image with the colour's RGB part, then passes only the alpha byte to
     * applyTint. applyTint adds it to every non-zero pixel and returns null when images are
     * disabled.
     */
    public static Image createTintedImage(final int color, int width,
                                              final int height) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        // Masking keeps the low 24 bits, the RGB part; the alpha byte is passed on to applyTint
        // below.
        graphics.setColor(color & 16777215);
        graphics.fillRect(0, 0, width, height);
        return applyTint(color & -16777216, image);
    }

    /**
     * Plays at the stored soundVolume, so a volume of 0 only records the id and loop flag.
     */
    public static void playSoundById(int soundId,
                                     boolean loop) {
        playSoundWithVolume(soundId, loop, soundVolume);
    }

    public static void noop() {
    }

    /**
     * The range is 0 to max in either order, since clamp sorts its bounds: clampToMax(5, -3) gives
     * 0.
     */
    public static int clampToMax(int value,
                                 int max) {
        return clamp(value, 0, max);
    }

    /**
     * The bounds may come in either order: clamp(7, 5, 0) gives 5, and clamp(-2, 5, 0) gives 0.
     */
    public static int clamp(int value, int bound1,
                            int bound2) {
        int lowerBound;
        int upperBound;
        if (bound1 > bound2) {
            upperBound = bound1;
            lowerBound = bound2;
        } else {
            upperBound = bound2;
            lowerBound = bound1;
        }
        if (value > upperBound) {
            value = upperBound;
        } else if (value < lowerBound) {
            value = lowerBound;
        }

        return value;
    }

    // CRC-32 over bytes[n .. n + n2), as stored after each PNG chunk.
    private static long crc32(byte[] bytes, int offset, int length) {
        // The table is rebuilt on every call, so each CRC costs 256 times 8 shift steps before the
        // data is read.
        long[] crcTable = buildCrcTable();
        // Starting from all ones and XORing the result with all ones is the standard CRC-32
        // conditioning, as used in PNG chunks.
        long crc = 4294967295L;
        for (int i = offset; i < offset + length; ++i) {
            // The byte sign-extends when promoted, but masking with 255 after the XOR keeps only
            // the low byte, so negative bytes index the table correctly.
            crc = crcTable[(int) (255L & (crc ^ bytes[i]))] ^ crc >> 8;
        }
        return crc ^ 4294967295L;
    }

    /**
     * Returns fixed text or a JAD property for KEY, and "ERROR" for a key with no case. Property
     * keys return null when the JAD lacks the entry, and moreGamesEnabled relies on that null.
     */
    public static String getInfoText(final byte KEY) {
        String result = "ERROR";
        switch (KEY) {
            case INFO_FEE: {
                // SELECTED_IDX is fixed at 14, which matches none of the inner cases, so INFO_FEE
                // always returns the default text.
                int SELECTED_IDX = 14;
                switch (SELECTED_IDX) {
                    case 0: {
                        break;
                    }
                    case 5: {
                        result = Game.smsSentCount == 0 ? "\u4fe1\u606f\u8d391\u5143/\u6761(\u51712\u6761\uff0c\u5408\u8ba12\u5143)\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39,\u5ba2\u670d\u7535\u8bdd:000-00000000" : "\u4fe1\u606f\u8d391\u5143/\u6761(\u51711\u6761\uff0c\u5408\u8ba11\u5143\uff0c\u60a8\u5df2\u7ecf\u53d1\u9001\u8fc71\u6761\u4e86)\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39,\u5ba2\u670d\u7535\u8bdd:000-00000000";
                        break;
                    }
                    case 10: {
                        result = "\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09";
                        break;
                    }
                    case 12: {
                        result = Game.consumedCount < 10 ? "\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39,10\u6761\u5c01\u9876\uff09" : "\u4f60\u5df2\u6d88\u8d3910\u6761\uff0c\u6b64\u529f\u80fd\u514d\u8d39\u3002";
                        break;
                    }
                    default: {
                        result = "\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09";
                    }
                }
                break;
            }
            case INFO_HELP: {
                result = "\u3010\u64cd\u4f5c\u8bf4\u660e\u3011|\u65b9\u5411\u952e\u4e0a\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8|\u65b9\u5411\u952e\u4e0b\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8|\u65b9\u5411\u952e\u5de6\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\u52a8|\u65b9\u5411\u952e\u53f3\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8|\u65b9\u5411\u952e\u4e2d\uff1a\u786e\u5b9a/\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1|\u70b9\u51fb\u5c4f\u5e55\u5de6\u4e0a\u89d2\uff08\u6216A\u952e\uff09\uff1a\u5267\u60c5\u63d0\u793a|\u70b9\u51fb\u5c4f\u5e55\u53f3\u4e0a\u89d2\uff08\u6216B\u952e\uff09\uff1a\u5f00\u542f/\u5173\u95ed\u51cc\u6ce2\u5fae\u6b65|\u70b9\u51fb\u6280\u80fd\u5347\u7ea7\u56fe\u6807\uff08\u6216C\u952e\uff09\uff1a\u8c03\u51fa\u6280\u80fd\u5347\u7ea7\u754c\u9762|\u70b9\u51fb\u6e38\u620f\u63d0\u793a\u56fe\u6807\uff08\u6216D\u952e\uff09\uff1a\u8c03\u51fa\u6e38\u620f\u63d0\u793a\u754c\u9762|\u70b9\u51fb\u5c4f\u5e55\u5de6\u4e0b\u89d2\uff08\u6216\u5de6\u8f6f\u952e\uff09\uff1a\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355/\u786e\u5b9a\u64cd\u4f5c|\u70b9\u51fb\u5c4f\u5e55\u53f3\u4e0b\u89d2\uff08\u6216\u53f3\u8f6f\u952e\uff09\uff1a\u8c03\u51fa\u5c5e\u6027\u83dc\u5355/\u53d6\u6d88\u64cd\u4f5c|";
                break;
            }
            case INFO_VENDOR: {
                result = "Nokia";
                break;
            }
            case INFO_PLATFORM: {
                result = "X6";
                break;
            }
            case INFO_STORY_FEE: {
                result = "\uff08\u6b64\u5904\u8d2d\u4e70\u5c06\u5f00\u542f\u6240\u6709\u5267\u60c5\uff09\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09";
                break;
            }
            case INFO_ABOUT: {
                result = "\u300a\u5251\u795e\u4e00\u7b11-\u51b3\u6218\u7d2b\u7981\u57ce\u300b|\u7248\u672c\uff1a1.0.0|\u793a\u4f8b\u5de5\u4f5c\u5ba4";
                break;
            }
            case INFO_VERSION: {
                // MIDlet-Version is a standard MIDlet attribute, read through getAppProperty.
                result = GameMIDlet.instance.getAppProperty("MIDlet-Version");
                break;
            }
            case INFO_GAME_CENTER_URL: {
                result = GameMIDlet.instance.getAppProperty("GameCenterUrl");
                break;
            }
            case INFO_SILVER_COST: {
                result = "\u9700\u82b1\u8d398000\u94f6\u3002";
                break;
            }
            case INFO_CHANNEL_ID: {
                result = GameMIDlet.instance.getAppProperty("Channel-ID");
                break;
            }
            case INFO_PORTAL_URL: {
                // useCnServer chooses between two fixed portal strings.
                result = GameUtil.useCnServer ? "http://g2.ucweb.com/ucgame/wap/provider?id=APP_ID&ch=CHANNEL_ID" : "http://wap.publisher.example";
                break;
            }
            case INFO_DOWNLOAD_URL: {
                result = "http://yx.d.cn/wml/pdcs.jw?act=index&id=50";
                break;
            }
            // Cases 100 to 103 build strings from fixed byte arrays using the platform's default
            // encoding.
            case 100: {
                result = new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116});
                break;
            }
            case 101: {
                result = new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114});
                break;
            }
            case 102: {
                result = new String(new byte[]{88, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110});
                break;
            }
            case 103: {
                result = new String(new byte[]{88, 77, 101, 115, 115, 97, 103, 101});
            }
        }
        return result;
    }

    /**
     * Returns a value between the two arguments, both ends included, and they may come in either
     * order: randomRange(3, 6) gives 3 to 6.
     */
    public static int randomRange(int high,
                                  int low) {
        int c;
        if (low >= high) {
            c = low;
            low = high;
            high = c;
        }
        c = Math.abs(random.nextInt());
        return c % (high - low + 1) + low;
    }

    /**
     * Wraps by one span only, so callers step by one. With bounds 0 and 4, 5 becomes 0 and -1
     * becomes 4, but 11 becomes 6, which is still outside the range.
     */
    public static int wrapCyclic(int value, int bound1, int bound2) {
        int maxCycle;
        int minCycle;
        if (bound1 <= bound2) {
            maxCycle = bound2;
            minCycle = bound1;
        } else {
            maxCycle = bound1;
            minCycle = bound2;
        }
        if (value > maxCycle) {
            value -= maxCycle - minCycle + 1;
        } else if (value < minCycle) {
            value += maxCycle - minCycle + 1;
        }

        return value;
    }

    /**
     * Counts digits from the right starting at 1: digitAt(4735, 2) gives 3, and an INDEX of 1 or
     * less gives the last digit. A negative number gives a negative digit, so digitAt(-47, 1) is
     * -7.
     */
    public static int digitAt(int number, final int INDEX) {
        for (int i = 1; i < INDEX; ++i) {
            number /= 10;
        }
        return number % 10;
    }

    /**
     * Example: length 4 from 0 to 100 gives 0, 25, 50, 75.
     */
    public static int[] makeCurve(final int CURVE_LENGTH, final int startValue, final int endValue) {
        // Entry i holds the interpolation at i/CURVE_LENGTH. The last entry therefore stops one
        // step short of endValue.
        int[] block = new int[CURVE_LENGTH];
        for (int i = 0; i < block.length; ++i) {
            block[i] = blendColor(i, CURVE_LENGTH, startValue, endValue);
        }
        return block;
    }

    /**
     * Reads the whole stream obtained from MIDPHelper.d for RESOURCE_PATH into a byte array. On
     * IOException the stack trace is printed and null is returned.
     */
    public static byte[] readResourceBytes(final String RESOURCE_PATH) {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            InputStream inputStream = MIDPHelper.d(RESOURCE_PATH.getClass(), RESOURCE_PATH);
            int readVal;
            // Reads one byte per call until read returns -1.
            for (; (readVal = inputStream.read()) > -1; byteArrayOutputStream.write(readVal)) {
            }
            bytes = byteArrayOutputStream.toByteArray();
            inputStream.close();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Parses each comma-separated piece as a decimal int: "10,20,30" gives 10, 20, 30. Spaces are
     * not trimmed, so " 20" throws NumberFormatException. Null input makes parts null, and the
     * length read then throws NullPointerException.
     */
    public static int[] parseIntList(final String STRING_LIST) {
        String[] parts = GameUtil.splitText(STRING_LIST, ',', '\uff0c');
        int[] result = new int[parts.length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    /** The stages of a quest text, separated by '@'. */
    public static String[] splitStages(String text) {
        // A width of 0 turns width wrapping off, so only '@' and newlines end a stage.
        return wrapText(text, '@', 0);
    }

    /** Opens a link in the platform's browser; false when it cannot. */
    public static boolean openUrl(String url, boolean unused) {
        try {
            // In MIDP, platformRequest's return value says whether the MIDlet must exit first;
            // that value is ignored here.
            GameMIDlet.instance.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A link to more games only where the JAD names a game centre. */
    public static boolean moreGamesEnabled() {
        return getInfoText(INFO_GAME_CENTER_URL) != null;
    }

    /**
     * Width 0 turns width wrapping off, so only '|' and newlines break lines.
     */
    public static String[] splitByBarDefault(String text) {
        return wrapText(text, '|', 0);
    }

    /**
     * Sums per-character widths from GameScreen.font, the same measure the wrap methods use. '#'
     * codes are measured like ordinary text here.
     */
    public static int textWidth(final String MESSAGE) {
        int sum = 0;
        for (int i = 0; i < MESSAGE.length(); ++i) {
            sum += GameScreen.font.charWidth(MESSAGE.charAt(i));
        }
        return sum;
    }

    /**
     * angleStep is in 5-degree units, 72 per turn, and the result is the sine scaled by 256:
     * sineValue(42) (210 degrees) reads entry 6 and returns -127. angleStep must not be negative,
     * because % keeps the sign and the table index would go below 0.
     */
    public static int sineValue(int angleStep) {
        angleStep %= 72;
        int sine;

        if (angleStep <= 18) {   // 0-90
            sine = sineTable[angleStep];
        } else if (angleStep <= 36) {  // 90-180
            sine = sineTable[36 - angleStep];
        } else if (angleStep <= 54) {  //180-270
            sine = -sineTable[angleStep - 36];
        } else {   //270-360
            sine = -sineTable[72 - angleStep];
        }

        return sine;
    }

    /**
     * Adds 18 steps (90 degrees), so cosineValue(0) returns sineValue(18), which is 256.
     */
    public static int cosineValue(int angleStep) {
        return GameUtil.sineValue(angleStep + 18);
    }

    /**
     * Returns 0 to maxValue inclusive; maxValue + 1 must be positive for the modulo to work.
     */
    public static int randomUpTo(int maxValue) {
        return Math.abs(GameUtil.random.nextInt()) % (maxValue + 1);
    }

    // Locates the PNG palette (PLTE) chunk; returns its data offset and stores its length in dataChunkLength.
    private static int findPaletteOffset(byte[] bytes) {
        // Byte 33 is where the first chunk after the PNG signature and header begins, as in
        // findChunkOffset.
        int offset = 33;
        while (offset < bytes.length) {
            int chunkSize = (int) readUInt32(bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3]);
            int chunkType = (int) (readUInt32(bytes[offset + 4], bytes[offset + 5], bytes[offset + 6], bytes[offset + 7]) & 0xFFFFFFFF);
            if (chunkType == 1347179589) {
                // dataChunkLength changes only on a match, so a failed search leaves the value
                // from the previous image.
                dataChunkLength = (int) readUInt32(bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3]);
                return offset + 8;
            }
            // Skips the data plus 12 bytes for the length, type and CRC fields.
            offset += chunkSize + 12;
        }
        return 0;
    }

    /**
     * Requests garbage collection, then sleeps the given milliseconds. An interrupt ends the sleep
     * early without reporting it.
     */
    public static void gcAndSleep(int Milliseconds) {
        try {
            System.gc();
            Thread.sleep(Milliseconds);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Counts the decimal digits of the magnitude, with 0 counting as 1 digit: -305 gives 3.
     */
    public static int digitCount(int VALUE) {
        int count = 1;
        if (VALUE < 0) {
            VALUE = Math.abs(VALUE);
        }
        while (VALUE >= 10) {
            VALUE /= 10;
            ++count;
        }
        return count;
    }

    /**
     * Vibrates only when setting slot 2 of GameUi.settingsValues is 1; any other value does
     * nothing.
     */
    public static void vibrate(final int duration) {
        switch (GameUi.settingsValues[2]) {
            default: {
                break;
            }
            case 1: {
                Display.getDisplay(GameMIDlet.instance).vibrate(duration);
            }
        }
    }

    /**
     * Walks the packed sound resource: tracks before track are read and thrown away, and the next
     * one becomes bgmPlayer as audio/midi, realized and prefetched. Any failure is logged and
     * releases the player. Offsets are used only as differences, so their base does not matter.
     */
    private static void loadSoundTrack(int track) {
        DataInputStream dis = null;
        try {

            // The header is an int count followed by one int offset per track, read in that order.
            dis = new DataInputStream(MIDPHelper.d(SOUND_RESOURCE_PATH.getClass(), SOUND_RESOURCE_PATH));
            int soundCount = dis.readInt();
            int i = 0;

            int[] offsets = new int[soundCount];
            for (i = 0; i < soundCount; i++) {
                offsets[i] = dis.readInt();
            }
            int size = 0;
            for (i = 0; i < soundCount; i++) {
                if (i < soundCount - 1) {
                    // A track's size is the next offset minus its own. With offsets 0, 100, 250
                    // and track 1, 100 bytes are skipped and the next 150 become the player's
                    // data. The last track's size is counted as 0.
                    size = offsets[i + 1] - offsets[i];
                } else {
                    size = 0;
                }
                // Skipping uses readFully, so a resource shorter than the offsets claim throws
                // EOFException into the catch below.
                if (i < track) {
                    dis.readFully(new byte[size]);
                } else {
                    byte[] soundStream = new byte[size];
                    dis.readFully(soundStream);
                    ByteArrayInputStream bais = new ByteArrayInputStream(soundStream);
                    bgmPlayer = Manager.createPlayer(bais, "audio/midi");
                    bais.close();
                    bgmPlayer.realize();
                    bgmPlayer.prefetch();
                    dis.close();
                    volumeControl = (VolumeControl) bgmPlayer.getControl("VolumeControl");
                    // With soundVolume at 0, this call sets soundOn false and releases the player
                    // that was just built.
                    GameUtil.setVolume(soundVolume);
                    return;
                }
            }

        } catch (Throwable t) {
            Game.logError("loadsound ", t);
            // Releasing on failure leaves bgmPlayer null, which the callers check before using it.
            releaseSound();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * A level of 0 or below turns sound off and releases the player. A positive level is applied
     * only when both a player and a control exist; otherwise it just marks sound as on.
     */
    public static void setVolume(int level) {
        soundOn = level > 0;

        if (soundOn) {

            if (bgmPlayer != null && volumeControl != null) {
                volumeControl.setLevel(level);
            }

        } else {
            releaseSound();
        }
    }

    /** Script op 43: tips page value (0-based) can be read with the D key. */
    public static void unlockNote(int value) {
        // Only raises Game.noteCount, never lowers it: with a count of 5, value 2 leaves 5 and
        // value 7 makes 8.
        Game.noteCount = Math.max(Game.noteCount, value + 1);
    }

    /**
     * Builds a key from n and passes it to Verifier.verify, showing the success message when it
     * passes. Ids 2, 4 and 5 use "true" as the middle part; 1, 3 and 6 use "false"; any other n
     * leaves both parts empty.
     */
    public static boolean checkUnlock(int n) {
        boolean res = false;
        String key = "";
        String exp = "";
        switch (n) {
            case 2: {
                key = "002";
                exp = "true";
                break;
            }
            case 4: {
                key = "004";
                exp = "true";
                break;
            }
            case 5: {
                key = "005";
                exp = "true";
                break;
            }
            case 3: {
                key = "003";
                exp = "false";
                break;
            }
            case 1: {
                key = "001";
                exp = "false";
                break;
            }
            case 6: {
                key = "006";
                exp = "false";
            }
        }
        // The key is "true", the middle part and the id code joined by ":::", so n = 3 gives
        // "true:::false:::003".
        String unlockKey = new StringBuffer().append("true").append(":::").append(exp).append(":::").append(key).toString();
        res = Verifier.verify(unlockKey, "123456789");
        if (res) {
            GameUi.showStatusMessage("\u529f\u80fd\u5f00\u542f\u6210\u529f\uff01");
        }
        return res;
    }

}
