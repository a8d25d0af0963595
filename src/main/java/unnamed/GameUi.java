package unnamed;

import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import me.gall.verdandi.APIBridge;
import me.gall.verdandi.APINotAvailableException;

public class GameUi {

    public static final byte KIND_A = 0;
    public static final byte KIND_B = 1;
    public static final byte KIND_C = 0;
    public static final byte KIND_D = 1;
    public static final byte KIND_E = 2;
    public static final byte KIND_F = 3;
    public static final byte KIND_G = 5;

    private static final int SELECT_NONE = 0;
    private static final byte STATE_1 = 1;
    private static final byte STATE_2 = 2;
    private static final byte STATE_3 = 3;
    private static final byte STATE_4 = 4;
    private static final byte STATE_5 = 5;

    public static final int HEIGHT = 220;
    public static final int PAGE_0 = 0;
    public static final int PAGE_1 = 1;
    public static final int PAGE_2 = 2;
    public static final int PAGE_3 = 3;

    private static final byte MENU_0 = 0;
    private static final byte MENU_1 = 1;
    private static final byte MENU_2 = 2;
    private static final byte MENU_3 = 3;
    private static final byte MENU_4 = 4;
    private static final byte MENU_5 = 5;
    private static final byte MENU_6 = 6;
    private static final byte MENU_7 = 7;
    private static final byte MENU_8 = 8;
    private static final byte MENU_9 = 9;
    private static final byte MENU_10 = 10;
    private static final byte MENU_11 = 11;
    private static final byte MENU_12 = 12;

    private static final int ROW_COUNT = 10;

    private static final int CHOICE_1 = 1;
    private static final int CHOICE_2 = 2;
    private static final int CHOICE_3 = 3;
    private static final int CHOICE_4 = 4;
    private static final int CHOICE_5 = 5;
    private static final int CHOICE_6 = 6;
    private static final int CHOICE_7 = 7;
    private static final int CHOICE_8 = 8;
    private static final int CHOICE_9 = 9;

    private static final byte LEVEL_1 = 1;
    private static final byte LEVEL_2 = 2;
    private static final byte LEVEL_3 = 3;

    private static final byte SIDE_1 = 1;
    private static final byte SIDE_2 = 2;
    private static final byte SIDE_3 = 3;

    private static final byte BIT_1 = 1;
    private static final byte BIT_2 = 2;
    private static final byte BIT_4 = 4;
    private static final byte BIT_8 = 8;
    private static final byte BIT_16 = 16;

    /**
     * Fill color for the main-menu label in drawMainMenuFrame and for the currency label in
     * confirmLevelUp.
     */
    private static final int COLOR_TEXT = 0xf4c75a;
    private static final byte NONE_BYTE = 0;


    public static final int PHASE_1 = 1;
    public static final int PHASE_2 = 2;
    public static final int PHASE_3 = 3;
    public static final int PHASE_0 = 0;

    public static final int PHASE_1_ALT = 1;
    public static final int PHASE_3_ALT = 3;
    static final int PHASE_6 = 6;


    public static final int COLOR_DARK_RED = 0xcf1700;
    public static final int COLOR_GOLD = 0xf08716;
    public static final int COLOR_PALE_GOLD = 0xf5d587;


    public static final int LIMIT_25 = 25;

    public static final byte TAG_0 = 0;
    public static final byte TAG_1 = 1;

    public static final int DIGIT_0 = 0;
    public static final int DIGIT_1 = 1;
    public static final int DIGIT_2 = 2;
    public static final int DIGIT_3 = 3;
    public static final int DIGIT_4 = 4;
    public static final int DIGIT_5 = 5;
    public static final int DIGIT_6 = 6;
    public static final int DIGIT_7 = 7;
    public static final int DIGIT_8 = 8;
    public static final int DIGIT_9 = 9;

    public static final byte TYPE_4 = 4;


    public static final byte TYPE_0 = 0;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4_ALT = 4;
    public static final byte TYPE_5 = 5;


    public static final int SIZE_4 = 4;
    public static final int SIZE_0 = 0;

    private static final int ORDER_0 = 0;
    private static final int ORDER_1 = 1;
    private static final int ORDER_2 = 2;
    private static final int ORDER_3 = 3;

    private static final int LIMIT_10 = 10;
    private static final int LIMIT_10_ALT = 10;

    private static final short SEL_0 = 0;
    private static final short SEL_1 = 1;
    private static final short SEL_2 = 2;
    private static final short SEL_3 = 3;

    private static final int IDX_0 = 0;
    private static final int IDX_1 = 1;
    private static final int IDX_2 = 2;
    private static final int IDX_3 = 3;
    private static final int IDX_4 = 4;
    private static final int IDX_5 = 5;
    private static final int IDX_6 = 6;
    private static final int IDX_7 = 7;

    public static final byte ROLE_2 = 2;
    public static final byte ROLE_3 = 3;
    public static final byte ROLE_4 = 4;
    public static final byte ROLE_2_ALT = 2;
    public static final byte ROLE_3_ALT = 3;
    public static final byte ROLE_5 = 5;

    private static final short SHORT_0 = 0;
    private static final short SHORT_1 = 1;
    private static final short SHORT_2 = 2;
    private static final short SHORT_3 = 3;
    private static final short SHORT_4 = 4;


    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;

    public static final int TOP = 70;


    /**
     * Up to three recruited heroes in hero order, built by initBattleState and shown by the party
     * status panel in runCommandRing and selectCombatants; null after releaseBattleState.
     */
    private static Hero[] partyHeroes;
    /**
     * Battle backdrop tile, loaded by initBattleState and tiled by drawBattleScene, which
     * dereferences it, so the scene cannot be drawn before that setup.
     */
    private static Image bgImage;
    private static Image tempImage3;
    private static Image tempImage2;
    private static Image tempImage;
    /**
     * Command ring sprite created by initBattleState; runCommandRing switches its animation and
     * mirror flag for each command.
     */
    public static Actor battleSprite;
    /**
     * Text shown in drawHeader's title bar; selectCombatants sets it to the highlighted
     * candidate's status text.
     */
    private static String titleText;
    private static Actor battleSpriteUnused;
    /**
     * Both loading pictures are fetched on the first showLoadingScreen call, which tests only
     * loadingImage2, and are kept for later calls.
     */
    public static Image loadingImage;
    public static Image loadingImage2;
    /**
     * Main menu entries as keys, set by initMenus; the key, not the list position, picks the
     * label, the strip row and the action.
     */
    private static byte[] menuKeys;
    /**
     * Three main-menu pictures loaded by runMainMenu on first use and cleared when it closes.
     */
    private static Image[] menuImages;
    /**
     * One row per particle: x, y, x speed, y speed; sized by setupParticles and read by
     * initParticle and drawParticles.
     */
    private static short[][] particles;
    public static Image speedImage;
    /**
     * Wrapped credits text set by setCreditsText; null makes drawCreditsList return at once.
     */
    public static String[] creditsLines;
    static final int PARTICLE_LAYER_A = 4;
    static final int PARTICLE_LAYER_B = 5;
    /**
     * One row of five shorts per sparkle: x, y, size class (a row of liziDims), horizontal
     * direction, and flag bits toggled by drawSparkles.
     */
    private static short[][] lizi;
    /**
     * Sheet holding the sparkle cells listed in liziDims; loaded by initSparkles and dropped by
     * releaseSparkles.
     */
    private static Image liziImage;

    public static final int MENU_BAR_HEIGHT = 54;


    public static int colorCreamBase = 0xeedfc0;
    public static int colorRedBase = 0xff0000;

    /**
     * Current text color; handleTextCode sets it from Game.textColors whenever it meets a '#'
     * code, so measuring or drawing marked-up text changes it for later callers, and showMessage
     * and showTextPage set it back to textColors[0] before writing.
     */
    public static int textColor = 0x2f1800;
    public static int colorWhite = 0xffffff;

    /**
     * Room left in the current row (width) and column (height) while a text is typed;
     * showMultiLineMessage starts them at the box size and handleTextCode drops one below a
     * character size to force a wrap at the next character.
     */
    public static int textWidthLeft = 0;
    public static int textHeightLeft = 0;


    /**
     * Page pause for showTextPage, passed to Game.waitOrSkip; showTextPage sets it to speed * 80,
     * so speed 2 gives 160.
     */
    public static int waitTicks = 10000;
    /**
     * Set by waitForConfirmOrBack to the System.currentTimeMillis value at the moment its wait
     * ended.
     */
    public static long lastTickTime = 0L;

    /**
     * Both references are taken once, during class initialization, so Game.canvas must already
     * exist the first time GameUi is used; screenGraphics is the canvas graphics most loops here
     * draw on, while several methods draw through Game.graphics instead.
     */
    public static GameScreen gameCanvas = Game.canvas;

    private static Graphics screenGraphics = gameCanvas.getGraphics();

    /**
     * Evaluates to 176, the width of message and dialog boxes; with the 360-pixel screen used
     * throughout this class LEFT comes to (360 - 176) / 2 = 92.
     */
    public static final int WIDTH = Math.min(176, 360);

    /** Left edge of a centered box of {@link #WIDTH}. */
    public static final int LEFT = (360 - WIDTH) / 2;

    /** Cache of color gradients keyed by their parameters. */
    private static Hashtable gradientCache = new Hashtable();


    public static boolean showHint = false;

    /** Set by Actor when fire talks to an NPC, and by PlayerData around a purchase offer. */
    public static boolean talkFlag, inputLocked;

    /**
     * When set, showMessage clears the keys a second time after closing its box and then resets
     * this flag.
     */
    public static boolean needsReset = false;

    public static boolean soundOn = true;

    private static Image menuBackImage = null;
    private static Actor menuSprite = null;

    /**
     * Labels indexed by the main-menu key that handleMenuAction switches on; initMenus only puts
     * keys 0, 1, 3, 2 and 5 into menuKeys, so drawMainMenuFrame reaches only those rows.
     */
    public static final String[] menuLabels = new String[]{
            "新游戏",
            "继续游戏",
            "游戏关于",
            "游戏帮助",
            "音乐设置",
            "退出游戏",
            "Nova俱乐部",
            "更多游戏",
            "QQ游戏中心",
            "精品游戏",
            "更多精彩",
            "QQ",
            "QQ"
    };

    /**
     * Action codes of the in-game system menu in display order, set by initMenus; runSystemMenu
     * reads its length, so initMenus must run first.
     */
    private static int[] menuOrder = null;

    private static String[] systemMenuLabels = new String[]{"即时存档","读取进度","三倍经验","购买金钱","打折卡片","游戏设置","返回主菜单","凌波微步","连升三级","积分论坛"};

    /**
     * Heroes for the status, shop and skill screens, copied from Game.playerData by loadRoles and
     * cleared by clearMenuRoles; pickRole and the equipment and role screens read it without
     * checking for null.
     */
    public static Hero[] roles = null;

    public static int pageIndex = 0;

    public static int pageCount = 0;

    /**
     * checkBattleImage sets bgIndex to 2 for paths beginning /b_1 and to 3 for other /b_ paths,
     * and copies the result into bgIndexCopy.
     */
    public static int bgIndex = 0;
    public static int bgIndexCopy = 0;

    /**
     * Filled across the whole screen behind the backdrop tiles in drawBattleScene; initBattleState
     * leaves it at 0.
     */
    private static int bgColor = 0;

    public static boolean isPlaying = true;

    public static int screenTop = 180;

    public static int screenBottom = 164;

    /** Darkens the battle scene while a menu is shown over it. */
    public static boolean battleShowing = false;

    /** Fills the battle scene with black instead of drawing it. */
    private static boolean forceBlack = false;

    /** Remaining shake frames and shake directions. */
    public static int shakeCount = 0;
    private static boolean shakeX = false;
    private static boolean shakeY = false;

    /** Remaining flash frames and the flash color. */
    public static int flashCount = 0;
    private static int flashColor = 0;

    public static int pendingCount = 0;

    /**
     * liziCount is the number of sparkle rows initSparkles allocates; initSparkle places x in
     * 0..liziRangeX and y in -liziRangeY..0, above the visible area, and drawSparkles respawns a
     * sparkle once x + 20 falls below liziMinX or y + 20 passes liziRangeY.
     */
    private static short liziCount = 10;
    private static short liziMinX = 0;
    private static short liziMinY = 0;
    private static short liziRangeX = 360;
    private static short liziRangeY = 360;

    /**
     * Source rectangles in liziImage as x, y, width, height, one row per sparkle size class stored
     * in lizi[i][2]; row 0 is a 10 by 10 cell at (20, 10).
     */
    private static final byte[][] liziDims = new byte[][]{{
            20, 10, 10, 10
    }, {
            30, 20, 10, 10
    }, {
            20, 30, 20, 10
    }, {
            0, 30, 20, 10
    }};

    /**
     * Area {x, y, width, height} the particles live in, kept by reference from setupParticles;
     * initParticle spawns relative to it and drawParticles respawns particles that leave it.
     */
    private static int[] particleRect = null;

    /**
     * Number of rows in particles; drawParticles loops over exactly this many, so it must match
     * the array setupParticles allocated.
     */
    private static int particleCount = 20;

    /**
     * Motion pattern used by initParticle and drawParticles: 0, 6 and 7 fall, 1 and 2 rise, 3
     * bursts from the centre, 4 and 5 follow circular paths.
     */
    private static int particleMode = 0;

    /**
     * Top-left of the 10 by 10 particle cell in the particle sheet, from setupParticles' frame
     * argument: frame % 3 * 10 and frame / 3 * 10, so frame 4 gives (10, 10).
     */
    private static int particleSrcX = 0;
    private static int particleSrcY = 0;

    /**
     * Phase counter for mode 4; drawParticles advances it after every call and keeps it within
     * 1..359.
     */
    private static int particleFrame = 6;

    /**
     * Offset from the screen centre (180, 180) where drawSpeedImage joins its four copies; set by
     * loadSpeedImage.
     */
    public static int speedX = 0;
    public static int speedY = 0;

    public static boolean creditsCentered = true;

    /**
     * One lazily created actor per entry of Game.spriteNames; showSprite fills a slot on first use
     * and releaseSprites disposes them all.
     */
    public static Actor[] sprites = new Actor[Game.spriteNames.length];

    /**
     * Settings rows edited by runSoundSettings: row 0 is the volume step (volume = value * 16, so
     * 0..96 within the bounds below); when row 1 is 0, runCommandRing and runStatusMenu dim the
     * screen behind their menus. applyPurchase copies these values into Game.savedValues.
     */
    public static int[] settingsValues = new int[]{3,0,0};

    /**
     * Lowest value per settings row, used as the clamp floor in runSoundSettings.
     */
    public static int[] settingsMin = new int[]{0,0,0};

    /**
     * Highest value per settings row; row 0 stops at 6.
     */
    public static int[] settingsMax = new int[]{6,1,1};

    /**
     * Paints one loading frame: black screen, two centred pictures with the percentage over the
     * lower one and the current loading tip, then shows it and sleeps 30 through Game.sleep;
     * callers call it once per progress step.
     */
    public static void showLoadingScreen(int percent){
        Graphics graphics = Game.graphics;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 360);
        if(GameUi.loadingImage2 == null){
            GameUi.loadingImage = Game.loadImage("/laoding.png");
            GameUi.loadingImage2 = Game.loadImage("/loading2.png");
        }
        // x 180 is the centre of the 360-pixel screen; the picture centres sit at y 122 and 255,
        // and the percent text at 254 lands on the lower picture.
        graphics.drawImage(GameUi.loadingImage, 180, 122, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(GameUi.loadingImage2, 180, 255, Graphics.HCENTER | Graphics.VCENTER);
        GameUi.gameCanvas.drawStringBold(graphics, percent + "%", 180, 254, Graphics.HCENTER | Graphics.VCENTER);

        graphics.setColor(16777215);
        // The tip comes from Game.loadingTips at Game.loadingTipIndex, so that index must be in
        // range.
        GameUi.gameCanvas.drawString(graphics, Game.loadingTips[Game.loadingTipIndex], 180, 320, Graphics.HCENTER | Graphics.VCENTER);
        GameUi.gameCanvas.flush();
        Game.sleep(30L);
    }

    /**
     * Shows the back buffer and then pauses through Game.sleep for the given delay, instead of the
     * fixed frame pace of flushAndRefresh.
     */
    private static void flushAndWait(int delay)
    {
        gameCanvas.flush();
        Game.sleep(delay);
    }


    /**
     * Maps an inventory tab to its list: tab 0 equipment of types 0 to 4, tab 1 items of types 0
     * and 2, tab 2 type 3, tab 3 type 7; any other tab gives null. runInventoryMenu only asks for
     * tabs 0 to 3 and rebuilds the list after each action.
     */
    private static UnitData[] getItemsForTab(int tab) {
        UnitData[] items = null;
        switch (tab) {
        case 0:
            items = Game.playerData.getEquipsByTypes(new int[]{0,1,2,3,4});
            break;
        case 1:
            items = Game.playerData.getFilteredItems(new int[]{0,2}, true, true);
            break;
        case 2:
            items = Game.playerData.getFilteredItems(new int[]{3}, true, true);
            break;
        case 3:
            items = Game.playerData.getFilteredItems(new int[]{7}, true, true);
            break;
        default:
            break;
        }
        return items;
    }

    /**
     * Pass-through to ItemDatabase.getQuests; runQuestMenu asks for type 6 in the finished view
     * and 5 in the active view.
     */
    private static UnitData[] getQuests(int type) {
        return ItemDatabase.getQuests(type);
    }


    /**
     * Plays frameCount frames of the battle scene with no input; each drawBattleScene call ticks
     * the shake and flash counters, so this lets those effects run out between inputs.
     */
    public static void drawFrames(int frameCount) {
        for (int i = 0; i < frameCount; i++) {
            drawBattleScene(Game.graphics);
            flushAndRefresh();
        }
    }

    /**
     * Respawns a sparkle above the screen with a size class from randomUpTo(3) and a horizontal
     * direction from randomRange(-1, 1); column 4, the flag bits flipped by drawSparkles, keeps
     * its value across respawns.
     */
    private static void initSparkle(int index) {
        lizi[index][0] = (short)GameUtil.randomRange(0, liziRangeX);
        lizi[index][1] = (short)GameUtil.randomRange(-liziRangeY, 0);
        lizi[index][2] = (short)GameUtil.randomUpTo(3);
        lizi[index][3] = (short)GameUtil.randomRange(-1, 1);
    }

    /**
     * Places a particle for the current particleMode relative to particleRect. Falling modes 0, 6
     * and 7 start in a band one rect-height above the top with a downward speed of 1 to 2; rising
     * modes 1 and 2 start in a band one height below the bottom moving up; mode 3 starts at the
     * centre; modes 4 and 5 need no start because drawParticles computes their positions. Example:
     * rect {0, 0, 360, 360} in mode 6 gives x in 0..360 and y in -360..0.
     */
    private static void initParticle(int index) {
        switch (particleMode) {
        case 0:
        case 1:
        case 2:
        case 6:
        case 7:
            particles[index][0] = (short)(particleRect[0] + GameUtil.randomUpTo(particleRect[2]));
            particles[index][2] = (short)GameUtil.randomRange(-1, 1);
            // True only for modes 1 and 2, which enter from below; modes 0, 6 and 7 fall through
            // to the band above the rect.
            if (particleMode != 0 && particleMode != 6 && particleMode != 7) {
                particles[index][1] = (short)(particleRect[1] + particleRect[3] + GameUtil.randomUpTo(particleRect[3]));
                particles[index][3] = (short)GameUtil.randomRange(-1, -2);
                break;
            }
            particles[index][1] = (short)(particleRect[1] - particleRect[3] + GameUtil.randomUpTo(particleRect[3]));
            particles[index][3] = (short)GameUtil.randomRange(1, 2);
            break;
        case 3:
            {
                // Mode 3 bursts from the rect centre; each axis gets a speed from randomRange(1,
                // 4) with a sign picked by randomUpTo(1), so particles head into any of the four
                // quadrants.
                particles[index][0] = (short)(particleRect[0] + particleRect[2] / 2);
                particles[index][1] = (short)(particleRect[1] + particleRect[3] / 2);
                int speedH = GameUtil.randomRange(1, 4);
                particles[index][2] = (short)((GameUtil.randomUpTo(1) > 0 ? 1 : -1) * speedH);
                int speedV = GameUtil.randomRange(1, 4);
                particles[index][3] = (short)((GameUtil.randomUpTo(1) <= 0 ? -1 : 1) * speedV);
                break;
            }
        default:
            break;
        }
    }


    /**
     * Splits text on '|' with a 360-pixel wrap width and runs it as a vertical menu; a two-part
     * text gives a two-entry menu, and the result is the entry index, or -1 after back when
     * cancelable.
     */
    public static int showChoiceMenu(int cursor, String title, String text, boolean cancelable, GameWorld world)
    {
        return runMenuLoop(cursor, title, GameUtil.splitLines(text, '|', 360), cancelable, world);
    }

    /**
     * Vertical menu loop: keys 1 and 16 move the cursor one entry per fresh press and clamp at
     * both ends instead of wrapping, confirm returns the cursor, and back returns -1 when
     * cancelable. Painter.drawChoiceMenu redraws the menu every frame, including the frame that
     * ends the loop.
     */
    public static int runMenuLoop(int cursor, String title, String[] menuItems, boolean cancelable, GameWorld world) {
        GameScreen.clearKeys();
        int running = 1;
        while (running != 0) {
            GameScreen.beginInput();
            if (GameScreen.isPressed(1)) {
                cursor--;
                cursor = GameUtil.clamp(cursor, 0, menuItems.length - 1);
            } else if (GameScreen.isPressed(16)) {
                cursor++;
                cursor = GameUtil.clamp(cursor, 0, menuItems.length - 1);
            } else if (GameScreen.isConfirm()) {
                running = 0;
            } else if (cancelable && GameScreen.isBack()) {
                cursor = -1;
                running = 0;
            }
            GameScreen.endInput();
            Painter.drawChoiceMenu(Game.graphics, cursor, title, menuItems, world);
            flushAndRefresh();
        }
        return cursor;
    }

    /**
     * Adds charWidth plus spacing for each visible character in the graphics' current font; markup
     * is skipped through handleTextCode, so '#' codes and '|' add nothing. A null text measures 0.
     * Example: "#1ab" with spacing 2 gives width(a) + width(b) + 4.
     */
    public static int measureTextWidth(Graphics graphics, String text, int spacing)
    {
        int width = 0;
        if (text != null)
        {
            // lineH only matters to handleTextCode for vertical text; with direction 0 a '|' sets
            // textWidthLeft instead.
            int lineH = graphics.getFont().getHeight() + 2;
            width = 0;
            for (int i = 0; i < text.length(); i++)
            {
                int charW = graphics.getFont().charWidth(text.charAt(i));
                // Side effect: a '#' code met while measuring also changes the shared textColor,
                // and a '|' changes textWidthLeft.
                int code = handleTextCode(text, 0, charW, lineH, i);
                if (code != 0) {
                    // The markup length minus one, because the loop's own i++ steps over the last
                    // markup character; a two-character '#' code advances i by 1 here and 1 more
                    // in the loop.
                    i += code - 1;
                } else {
                    width += charW + spacing;
                }
            }
        }
        return width;
    }

    /**
     * Returns -1 for any arguments without reading them.
     */
    public static int measureTextStub(Graphics graphics, String text, String[] lines) {
        return -1;
    }


    /**
     * Save-slot picker: keys 1 and 16 move with auto-repeat and wrap through the slots, leaving
     * out the last slot when skipLast is set; confirm returns the slot index and back returns -1.
     * The frame counter goes to Painter.drawSaveSlots for animation.
     */
    public static int runSaveSlots(String title, int menuIndex, boolean[] emptySlots, Image[] slotIcons, String[] slotStats, String[] slotExtra, boolean skipLast) {
        int selectedSlot = -1;
        int frame = 0;
        int running = 1;
        // With skipLast the last slot cannot be chosen, and a start index of 2 or more falls back
        // to 0; e.g. three slots with skipLast allow only 0 and 1.
        int currentSlot = skipLast && menuIndex >= 2 ? 0 : menuIndex;

        while (running != 0) {
            GameScreen.beginInput();
            if (GameScreen.isRepeated(1)) {
                currentSlot--;
                currentSlot = GameUtil.wrapCyclic(currentSlot, 0, skipLast ? emptySlots.length - 2 : emptySlots.length - 1);
            } else if (GameScreen.isRepeated(16)) {
                currentSlot++;
                currentSlot = GameUtil.wrapCyclic(currentSlot, 0, skipLast ? emptySlots.length - 2 : emptySlots.length - 1);
            } else if (GameScreen.isConfirm()) {
                running = 0;
                selectedSlot = currentSlot;
            } else if (GameScreen.isBack()) {
                running = 0;
                selectedSlot = -1;
            }
            GameScreen.endInput();
            frame++;
            Painter.clearScreen(screenGraphics);
            Painter.drawSaveSlots(screenGraphics, title, currentSlot, emptySlots, slotIcons, slotStats, slotExtra, frame);
            flushAndRefresh();
        }
        return selectedSlot;
    }


    /**
     * Lets the player pick a battle command on the command ring.
     * @return the chosen command (1..6), or -1 when cancelled
     */
    public static int runCommandRing(Hero hero, int command) {
        // Command numbers run 1 to 6; any value at or below 0 starts on 1, which also keeps the
        // filler at animations[0] from being used.
        if (command <= 0) {
            command = 1;
        }
        Graphics graphics = Game.graphics;
        // Settings row 1 being 0 turns on the translucent dimming drawBattleScene applies while
        // battleShowing is set; it is cleared again when the ring closes.
        if (settingsValues[1] == 0) {
            battleShowing = true;
        }
        // animation of the command ring for each command
        int[] animations = {-1, 1, 3, 4, 5, 2, 0};
        battleSprite.setAnim(animations[command], true);
        battleSprite.flipX = command == 6;
        int running = 1;
        while (running != 0) {
            GameScreen.beginInput();
            if (GameScreen.isPressed(128)) {}
            // Mask 85 is 1 | 4 | 16 | 64, so any direction key enters here and then moves to a
            // neighbour: key 1 sends 1, 2 and 4 to 5, 3 to 1, and swaps 5 and 6; key 16 sends 1, 2
            // and 4 to 3, 5 to 1 and 6 to 5; key 64 sends 1, 3, 5 and 6 to 2 and 4 to 1; key 4
            // sends those same four to 4 and 2 to 1.
            if (GameScreen.isPressed(85)) {
                if (GameScreen.isPressed(1)) {
                    if (command == 6) {
                        command = 5;
                    } else if (command == 5) {
                        command = 6;
                    } else if (command != 1 && command != 2 && command != 4) {
                        if (command == 3) {
                            command = 1;
                        }
                    } else {
                        command = 5;
                    }
                } else if (GameScreen.isPressed(16)) {
                    if (command == 6) {
                        command = 5;
                    } else if (command == 5) {
                        command = 1;
                    } else if (command == 1 || command == 2 || command == 4) {
                        command = 3;
                    }
                } else if (GameScreen.isPressed(64)) {
                    if (command != 1 && command != 3 && command != 5 && command != 6) {
                        if (command == 4) {
                            command = 1;
                        }
                    } else {
                        command = 2;
                    }
                } else if (GameScreen.isPressed(4)) {
                    if (command != 1 && command != 3 && command != 5 && command != 6) {
                        if (command == 2) {
                            command = 1;
                        }
                    } else {
                        command = 4;
                    }
                }
                // The sprite is refreshed after every direction press so the ring shows the new
                // command in the same frame.
                battleSprite.setAnim(animations[command], true);
                battleSprite.flipX = command == 6;
            } else if (GameScreen.isConfirm()) {
                running = 0;
            } else if (GameScreen.isBack()) {
                // Back returns -1; there is no cancelable flag here, so the ring can always be
                // left.
                command = -1;
                running = 0;
            }
            GameScreen.endInput();
            drawBattleScene(graphics);
            Painter.drawPartyStatus(graphics, partyHeroes, hero.id);
            // The ring painter takes a 0-based index, hence command - 1.
            Painter.drawCommandRing(graphics, command - 1);
            flushAndRefresh();
        }
        // Cleared on every exit so later battle frames are drawn without the dimming.
        battleShowing = false;
        return command;
    }

    /**
     * Save or load slot selection.
     * @param load true to load a record, false to save one
     * @return the chosen slot, or a negative value when cancelled
     */
    public static int pickSaveSlot(boolean load, int menuIndex, Image[] slotIcons, boolean[] emptySlots, String[] slotStats, String[] slotExtra, boolean skipLast)
    {
        // Loops until a usable slot is chosen: loading an empty slot shows a message and reopens
        // the list, saving over a filled slot asks first and reopens the list when declined, and
        // back returns the negative value at once. Each reopening starts again from menuIndex.
        String[] labels = new String[slotStats.length];
        for (int i = 0; i < slotStats.length; i++) {
            labels[i] = slotExtra[i];
        }

        while (true) {
            int selectedSlot = runSaveSlots(load ? "载入进度" : "存储进度", menuIndex, emptySlots, slotIcons, slotStats, slotExtra, skipLast);
            if (selectedSlot < 0) {
                return selectedSlot;
            }

            // An empty slot can always be saved to, so only loading from it is refused.
            if (emptySlots[selectedSlot]) {
                if (load) {
                    showMessage(screenGraphics, "当前记录为空", -1, 0);
                    continue;
                }
            } else if (!load && !showConfirmDialog(screenGraphics, "是否覆盖当前记录？", true)) {
                continue;
            }
            return selectedSlot;
        }
    }


    /**
     * Counts quests whose id is flagged in Game.questDone; runQuestMenu passes the count to the
     * finished-quest list.
     */
    private static int countDoneQuests(UnitData[] quests)
    {
        int count = 0;
        for (int i = 0; i < quests.length; i++) {
            if (Game.questDone[quests[i].id]) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return the chosen item, or null when cancelled
     */
    public static UnitData pickFromList(UnitData[] items, int rows, int columns, boolean drawScene)
    {
        // Grid picker over items: moveGridCursor handles direction keys, and confirm or back are
        // read only on frames without a move. The grid has a spare row past the items, so
        // confirming an empty cell returns null just like back.
        int[] cursor = {0, 0};
        int running = 1;
        UnitData choice = null;

        while (running != 0) {
            GameScreen.beginInput();
            if (!moveGridCursor(cursor, rows, columns, items.length)) {
                if (GameScreen.isConfirm()) {
                    if (cursor[1] < items.length) {
                        choice = items[cursor[1]];
                    }
                    running = 0;
                } else if (GameScreen.isBack()) {
                    running = 0;
                    choice = null;
                }
            }
            GameScreen.endInput();
            // drawScene puts the battle scene behind the grid when picking during a fight.
            if (drawScene) {
                drawBattleScene(screenGraphics);
            }
            Painter.drawItemGrid(screenGraphics, cursor[0], cursor[1], items, rows, columns, 0, true);
            flushAndRefresh();
        }
        return choice;
    }


    public static UnitData pickSkill(UnitData[] skills, Hero hero)
    {
        // Vertical list with three visible rows: cursor[0] is the top row and scrolls once the
        // selection is more than two rows below it, e.g. moving from row 2 to row 3 with top 0
        // sets top to 1. Keys 1 and 16 auto-repeat and stop at the list ends; back returns null.
        int[] cursor = {0, 0};
        int frame = 0;
        int running = 1;
        UnitData selected = null;
        while (running != 0)
        {
            GameScreen.beginInput();
            if (GameScreen.isRepeated(1)) {
                if (cursor[1] > 0) {
                    cursor[1]--;
                    if (cursor[0] > cursor[1]) {
                        cursor[0]--;
                    }
                }
            } else if (GameScreen.isRepeated(16)) {
                if (cursor[1] + 1 < skills.length) {
                    cursor[1]++;
                    if (cursor[0] + 2 < cursor[1]) {
                        cursor[0]++;
                    }
                }
            } else if (GameScreen.isConfirm()) {
                if (cursor[1] < skills.length) {
                    selected = skills[cursor[1]];
                }
                // An empty list has nothing to confirm and closes like back. Skills are checked
                // against their cost (mode 2).
                if (selected != null && !hero.canAfford(2, selected)) {
                    // The hero's refusal reason is shown for 15 ticks and the picker stays open on
                    // the same row.
                    showMessage(screenGraphics, hero.lastFailReason, 15, 0);
                } else {
                    running = 0;
                }
            } else if (GameScreen.isBack()) {
                running = 0;
                selected = null;
            }
            GameScreen.endInput();
            drawBattleScene(screenGraphics);
            Painter.drawSkillList(screenGraphics, hero, skills, cursor[0], cursor[1], frame);
            flushAndRefresh();
            // frame only feeds Painter.drawSkillList for its animation.
            frame++;
        }
        return selected;
    }

    private static UnitData pickItemAt(UnitData[] items, int[] cursor)
    {
        // Out-of-range positions, including the -1 runInventoryMenu uses for no selection and the
        // spare grid cells, give null.
        return cursor[1] >= 0 && cursor[1] < items.length ? items[cursor[1]] : null;
    }


    /**
     * Slides two portraits in from the sides, holds them and slides them out again.
     */
    public static void showBattleIntro(int leftIndex, int leftBaseY, int leftOffsetY, int leftSide, int leftTargetX,
            int leftAnimation, boolean leftMirrored, int leftEnterFrame, int leftMoveFrames, int leftHoldFrames,
            int rightIndex, int rightBaseY, int rightOffsetY, int rightSide, int rightTargetX, int rightAnimation,
            boolean rightMirrored, int rightEnterFrame, int rightMoveFrames, int rightHoldFrames)
    {
        // Each side runs three phases counted from its enter frame: a linear slide from the start
        // x to the end x over moveFrames, a hold at the end x for holdFrames, then a slide that
        // keeps going by the same per-frame step until the actor leaves the far edge. A missing
        // side (index below 0) counts as done at once. moveFrames must be above zero for a present
        // actor because it divides the distance.
        Actor leftActor;
        if (leftIndex >= 0) {
            leftActor = Game.world.sprites[leftIndex];
        } else {
            leftActor = null;
        }
        int leftEndX;
        int leftStartX;
        if (leftActor != null) {
            leftActor.setAnim(leftAnimation, true);
            leftActor.flipX = leftMirrored;
            // The left portrait stands 180 below its base value plus the offset; the right one
            // uses 252, so the two sit on different screen bands.
            leftActor.posY = leftBaseY + 180 + leftOffsetY;
            // Side 0 starts just off the left edge (its right extent left of x 0); any other side
            // starts just off the right edge at 360.
            if (leftSide == 0) {
                leftStartX = 0 - leftActor.getRight();
            } else {
                leftStartX = 360 - leftActor.getOffsetX();
            }
            // The target is measured from the screen centre. It is pulled back so that
            // x + getRight() stays within 0..360 at rest.
            leftEndX = leftTargetX + 180;
            if (leftTargetX > 0) {
                if (leftActor.getRight() + leftEndX > 360) {
                    // E.g. target 150 gives end x 330; with getRight() 60 the sum 390 is 30 past
                    // the edge, so the end x becomes 300.
                    leftEndX -= leftActor.getRight() + leftEndX - 360;
                }
            } else if (leftActor.getRight() + leftEndX < 0) {
                leftEndX -= leftActor.getRight() + leftEndX;
            }
        } else {
            // No actor: both positions stay 0 and the loop below treats this side as finished.
            leftEndX = 0;
            leftStartX = 0;
        }

        Actor rightActor;
        if (rightIndex >= 0) {
            rightActor = Game.world.sprites[rightIndex];
        } else {
            rightActor = null;
        }
        int rightEndX;
        int rightStartX;
        if (rightActor != null) {
            rightActor.setAnim(rightAnimation, true);
            rightActor.flipX = rightMirrored;
            rightActor.posY = rightBaseY + 252 + rightOffsetY;
            if (rightSide == 0) {
                rightStartX = 0 - rightActor.getRight();
            } else {
                rightStartX = 360 - rightActor.getOffsetX();
            }
            rightEndX = rightTargetX + 180;
            if (rightTargetX > 0) {
                if (rightActor.getRight() + rightEndX > 360) {
                    rightEndX -= rightActor.getRight() + rightEndX - 360;
                }
            } else if (rightActor.getRight() + rightEndX < 0) {
                rightEndX -= rightActor.getRight() + rightEndX;
            }
        } else {
            rightEndX = 0;
            rightStartX = 0;
        }

        int frame = 0;
        boolean leftDone;
        boolean rightDone;
        do {
            // rightDone starts true so an absent right actor never holds the loop open; leftDone
            // is set in both of its branches.
            rightDone = true;
            if (leftActor != null) {
                // x 10000 lies far past the 360-pixel screen; the actors are parked there at the
                // start of each frame and again when the intro ends.
                leftActor.posX = 10000;
            }
            if (rightActor != null) {
                rightActor.posX = 10000;
            }
            Painter.clearScreen(screenGraphics);
            if (leftActor != null) {
                leftDone = false;
                // A 72-pixel fade band is drawn from leftBaseY + 108 to leftBaseY + 180 for the
                // left portrait, and from rightBaseY + 180 downward for the right one.
                gameCanvas.drawFade(screenGraphics, 0, leftBaseY + 180 - 72, 360, 72, true, 0);
                if (frame >= leftEnterFrame && frame < leftEnterFrame + leftMoveFrames) {
                    // Linear slide: start -40, end 180 and 10 move frames put the actor at 220 * 5
                    // / 10 - 40 = 70 five frames in.
                    leftActor.posX = (leftEndX - leftStartX) * (frame - leftEnterFrame) / leftMoveFrames + leftStartX;
                    leftActor.render(screenGraphics);
                } else if (frame >= leftEnterFrame + leftMoveFrames && frame < leftEnterFrame + leftMoveFrames + leftHoldFrames) {
                    leftActor.posX = leftEndX;
                    leftActor.render(screenGraphics);
                } else if (frame >= leftEnterFrame + leftMoveFrames + leftHoldFrames) {
                    // The exit slide divides first, so it moves by (end - start) / moveFrames per
                    // frame; with the numbers above, 22 pixels a frame past the end x.
                    leftActor.posX = (leftEndX - leftStartX) / leftMoveFrames * (frame - (leftEnterFrame + leftMoveFrames + leftHoldFrames)) + leftEndX;
                    leftActor.render(screenGraphics);
                    // Side 0 entered from the left and is done once its left extent passes x 360;
                    // side 1 entered from the right and is done once its right extent is below 0.
                    if (leftSide == 0 && leftActor.posX + leftActor.getOffsetX() > 360) {
                        leftDone = true;
                    } else if (leftSide == 1 && leftActor.posX + leftActor.getRight() < 0) {
                        leftDone = true;
                    }
                }
            } else {
                leftDone = true;
            }

            if (rightActor != null) {
                rightDone = false;
                gameCanvas.drawFade(screenGraphics, 0, rightBaseY + 180, 360, 72, true, 0);
                if (frame >= rightEnterFrame && frame < rightEnterFrame + rightMoveFrames) {
                    rightActor.posX = (rightEndX - rightStartX) * (frame - rightEnterFrame) / rightMoveFrames + rightStartX;
                    rightActor.render(screenGraphics);
                } else if (frame >= rightEnterFrame + rightMoveFrames && frame < rightEnterFrame + rightMoveFrames + rightHoldFrames) {
                    rightActor.posX = rightEndX;
                    rightActor.render(screenGraphics);
                } else if (frame >= rightEnterFrame + rightMoveFrames + rightHoldFrames) {
                    rightActor.posX = (rightEndX - rightStartX) / rightMoveFrames * (frame - (rightEnterFrame + rightMoveFrames + rightHoldFrames)) + rightEndX;
                    rightActor.render(screenGraphics);
                    if (rightSide == 0 && rightActor.posX + rightActor.getOffsetX() > 360) {
                        rightDone = true;
                    } else if (rightSide == 1 && rightActor.posX + rightActor.getRight() < 0) {
                        rightDone = true;
                    }
                }
            }
            flushAndRefresh();
            frame++;
        } while (!leftDone || !rightDone);

        if (leftActor != null) {
            leftActor.posX = 10000;
        }
        if (rightActor != null) {
            rightActor.posX = 10000;
        }
    }

    private static void setupParticles(int mode, int frame, int count, int[] rect)
    {
        // Configures and seeds the particle system that drawParticles animates: stores mode, count
        // and area (rect is kept by reference), picks the image cell from frame, and allocates a
        // count by 4 short array, one row per particle. It must run before drawParticles;
        // releaseParticles undoes it.
        particleMode = mode;
        particleCount = count;
        particleRect = rect;
        particleSrcX = frame % 3 * 10;
        particleSrcY = frame / 3 * 10;
        int[] dims = {particleCount, 4};
        // Array.newInstance with dims {count, 4} builds the same short[count][4] a plain array
        // creation would.
        particles = (short[][]) Array.newInstance(short.class, dims);
        for (int i = 0; i < particleCount; i++)
        {
            initParticle(i);
        }
    }


    /**
     * Pages a '|'-separated text through a vertically centred box: each page waits until back is
     * pressed, then, if lines remain, the old page slides up and the next page follows it in. rows
     * is how many lines of lineHeight + 2 fit; boxHeight 100 and lineHeight 16 give 97 / 18 = 5
     * rows per page.
     */
    public static void showScrollDialog(int boxHeight, int position,
            int margin, int[] frameA, int[] frameB, int[] frameC, String text) {
        int top = (360 - boxHeight) / 2;
        int textX;
        // Position 0 indents the text by margin; any other value starts it at x 5.
        if (position == 0) {
            textX = margin;
        } else {
            textX = 5;
        }
        int textY = top + 5;
        String[] lines = GameUtil.splitLines(text, '|', 360 - margin - 5);
        int rows = (boxHeight - 5 + 2) / (GameScreen.lineHeight + 2);
        int first = 0;
        while (first < lines.length) {
            Painter.clearScreen(screenGraphics);
            Painter.drawDialogBox(screenGraphics, boxHeight, position, margin, frameA, frameB, frameC);
            int frame = 0;
            int waiting = 1;
            while (waiting != 0) {
                GameScreen.beginInput();
                // Only back turns the page; confirm has no effect in this dialog.
                if (GameScreen.isBack()) {
                    waiting = 0;
                }
                GameScreen.endInput();
                Painter.clearScreen(screenGraphics);
                Painter.drawDialogBox(screenGraphics, boxHeight, position, margin, frameA, frameB, frameC);
                for (int i = first; i - first < rows && i < lines.length; i++) {
                    screenGraphics.setColor(16777215);
                    gameCanvas.drawString(screenGraphics, lines[i], textX, textY + (i - first) * (GameScreen.lineHeight + 2), Graphics.TOP | Graphics.LEFT);
                }
                // The advance happens after the page was drawn, so the frame that ends the wait
                // still shows the old page.
                if (waiting == 0) {
                    first = Math.min(first + rows, lines.length);
                }
                if (waiting != 0) {
                    // Soft-key hints are shown only while the page waits.
                    Painter.drawSoftKeys(screenGraphics, (byte) -1, (byte) 15);
                }
                flushAndRefresh();
                frame++;
            }
            if (first < lines.length) {
                // scroll the previous page up to reveal the next one
                for (int step = 0; step <= rows * 4; step++) {
                    Painter.clearScreen(screenGraphics);
                    Painter.drawDialogBox(screenGraphics, boxHeight, position, margin, frameA, frameB, frameC);
                    for (int i = first - rows; i < lines.length && i < first + rows; i++) {
                        screenGraphics.setColor(16777215);
                        GameScreen.setClip(screenGraphics, 0, textY, 360, (GameScreen.lineHeight + 2) * rows - 2);
                        int scrolledY = textY - GameScreen.lineHeight * step / 4;
                        gameCanvas.drawString(screenGraphics, lines[i], textX, (i - (first - rows)) * (GameScreen.lineHeight + 2) + scrolledY, Graphics.TOP | Graphics.LEFT);
                        // The clip goes back to the full screen after every line so later drawing
                        // is not cut.
                        GameScreen.setClip(screenGraphics, 0, 0, 360, 360);
                    }
                    flushAndRefresh();
                }
            }
        }
    }

    /**
     * Plays frameCount battle-scene frames without reading input, ticking the scene's shake and
     * flash counters like drawFrames.
     */
    public static void playIdleFrames(int frameCount, Hero hero)
    {
        for (int i = 0; i < frameCount; i++)
        {
            drawBattleScene(Game.graphics);
            if (Battle.inBattle) {}
            flushAndRefresh();
        }
    }

    /**
     * Types a text character by character, fading each one in until a key skips the effect.
     * @param direction 0 for horizontal rows, 1 for vertical columns from right to left
     */
    public static void showMultiLineMessage(GameWorld world, Graphics graphics, String text, int mode, int direction, int left, int top, int width, int height, int charWidth, int lineHeight)
    {
        // Nothing is drawn when text output is disabled or text is null. Each page fills until the
        // room counters run out, then the player presses a key, Game.world.clearDialog is called
        // and the next page starts at the origin. Until confirm is pressed each character fades in
        // over five flushed frames; after that the rest of the page is drawn without pauses, and a
        // new page turns the fading back on.
        if (!GameUtil.textDisabled && text != null) {
            // These shared counters track the room left and are also cut by handleTextCode on '|',
            // which forces a wrap.
            textWidthLeft = width;
            textHeightLeft = height;
            // Vertical text starts in the rightmost column and moves left one charWidth per
            // column.
            int x = direction == 1 ? left + width - charWidth : left;
            // Five-step ramps from 0 toward the final fill and outline; makeGradient never reaches
            // its end color, so the full color is drawn once more after each ramp.
            int[] fadeColors = makeGradientCached(5, 0, 1035179);
            int[] fadeOutlines = makeGradientCached(5, 0, 12115);
            int y = top;
            int skip = 0;
            for (int i = 0; i < text.length(); i++) {
                int code = handleTextCode(text, direction, charWidth, lineHeight, i);
                if (code != 0) {
                    code--;
                    // Skips the rest of the markup; the loop's i++ covers its last character.
                    i += code;
                } else {
                    if (direction == 0) {
                        // Horizontal: a new row when less than one character width remains, a new
                        // page when less than one line height remains. Example: width 100 and
                        // charWidth 20 fit five characters, after which textWidthLeft is 0 and the
                        // sixth starts a new row.
                        if (textWidthLeft < charWidth) {
                            textHeightLeft -= lineHeight;
                            textWidthLeft = width;
                            y += lineHeight;
                            x = left;
                        }
                        if (textHeightLeft < lineHeight) {
                            gameCanvas.flush();
                            Game.waitForAnyKey();
                            Game.world.clearDialog();
                            textHeightLeft = height;
                            textWidthLeft = width;
                            skip = 0;
                            y = top;
                            x = left;
                        }
                    } else {
                        // Vertical: the same rules with rows and columns swapped, wrapping to the
                        // next column to the left.
                        if (textHeightLeft < lineHeight) {
                            textWidthLeft -= charWidth;
                            textHeightLeft = height;
                            x -= charWidth;
                            y = top;
                        }
                        if (textWidthLeft < charWidth) {
                            gameCanvas.flush();
                            Game.waitForAnyKey();
                            Game.world.clearDialog();
                            textHeightLeft = height;
                            textWidthLeft = width;
                            x = left + width - charWidth;
                            skip = 0;
                            y = top;
                        }
                    }
                    if (skip == 0) {
                        for (int k = 0; k < fadeColors.length; k++) {
                            drawBorderedText(graphics, text.substring(i, i + 1), x, y, fadeOutlines[k], fadeColors[k], 0);
                            GameScreen.beginInput();
                            // Confirm turns off the fade for the rest of this page.
                            if (GameScreen.isConfirm()) {
                                skip = 1;
                                break;
                            }
                            GameScreen.endInput();
                            gameCanvas.flush();
                        }
                        drawBorderedText(graphics, text.substring(i, i + 1), x, y, 12115, 1035179, 0);
                        flushAndRefresh();
                    } else {
                        drawBorderedText(graphics, text.substring(i, i + 1), x, y, 12115, 1035179, 0);
                    }
                    if (direction == 0) {
                        textWidthLeft -= charWidth;
                        x += charWidth;
                    } else {
                        textHeightLeft -= lineHeight;
                        y += lineHeight;
                    }
                }
            }
            // After the last character the continue label is drawn and the call waits for any key
            // before returning.
            drawContinueButton(graphics);
            gameCanvas.flush();
            Game.waitForAnyKey();
        }
    }

    /**
     * Draws a bar outline 216 by 6 at x 72 and fills value * 212 / max pixels inside it; value 50
     * of 100 fills 106 pixels. max must not be 0.
     */
    private static void drawBarSegment(Graphics graphics, int y, int value, int max) {
        graphics.setColor(16711680);
        graphics.drawRect(72, y, 216, 6);
        graphics.fillRect(74, y + 2, value * 212 / max, 3);
    }


    /**
     * Draws five main-menu frames with the phase values 0, 1, 2, 1, 0, showing and pacing each
     * one.
     */
    private static void drawMainMenuFrames(Graphics graphics, int count, int width, int height,
                                        int left, int top, int selected) {
        int[] phases = { 0, 1, 2, 1, 0 };
        for (int i = 0; i < phases.length; i++) {
            drawMainMenuFrame(graphics, count, width, height, left, top, selected, phases[i]);
            flushAndRefresh();
        }
    }

    /**
     * Composes one main-menu frame: background centred, two edge pictures, the selected entry's
     * strip from menuBackImage with its label, and the menu sprite on top. The strip image stacks
     * one row of the given height per key, so srcY is key * height; height 20 and key 3 cut rows
     * 60 to 80. menuKeys, menuImages, menuBackImage and menuSprite must already be set by
     * initMenus and runMainMenu.
     */
    private static void drawMainMenuFrame(Graphics graphics, int count, int width, int height,
                                     int left, int top, int selected, int phase) {
        graphics.drawImage(menuImages[0], 180, 180, Graphics.HCENTER | Graphics.VCENTER);
        GameUi.gameCanvas.drawImage(menuImages[1], 0, 184, 5, Graphics.TOP | Graphics.HCENTER);
        GameUi.gameCanvas.drawImage(menuImages[2], 0, 193, 353, Graphics.BOTTOM | Graphics.HCENTER);
        int srcY = menuKeys[selected] * height;
        GameUi.gameCanvas.drawRegion(menuBackImage, 0, srcY, width, height, 0, 180, 351, Graphics.BOTTOM | Graphics.HCENTER);
        // The entry's label (menuLabels is indexed by the same key) as text over the strip.
        drawBorderedText(graphics, menuLabels[menuKeys[selected]], 180, 351 - height / 2, 0, COLOR_TEXT, Graphics.HCENTER | Graphics.VCENTER);
        menuSprite.render(graphics);
    }

    /**
     * Draws the bottom corners of a box from u_2.png, whose upper half is used at the left and
     * lower half at the right, both aligned to the box's bottom edge y + height; each side is
     * optional.
     */
    public static void drawSideBorders(Graphics graphics, int x, int y, int width, int height, boolean drawLeft, boolean drawRight, boolean unused)
    {
        Image image = Game.loadImage("/u_2.png");
        int imageWidth = image.getWidth();
        int halfHeight = image.getHeight() / 2;
        if (drawLeft) {
            GameUi.gameCanvas.drawRegion(image, 0, 0, imageWidth, halfHeight, GameScreen.transform(false, false), x, y + height - halfHeight, 0);
        }
        if (drawRight) {
            GameUi.gameCanvas.drawRegion(image, 0, halfHeight, imageWidth, halfHeight, GameScreen.transform(false, false), x + width - imageWidth, y + height - halfHeight, 0);
        }
    }


    /**
     * Shop screen over the world map: items come from the shop's entries in Game.shopLists, a
     * 6-row by 5-column grid moves the selection, confirm buys the selected item through
     * tryBuyOrSell when it is enabled, and back leaves. loadRoles and clearMenuRoles bracket the
     * screen.
     */
    public static void runItemShop(Graphics graphics, int shop, GameWorld world)
    {
        loadRoles();
        UnitData[] items = ItemDatabase.findItems(Game.shopLists[shop][0][0], Game.shopLists[shop][1]);
        // The first item is selected before any move, so the shop list must not be empty;
        // afterwards the selection follows the cursor and is null on spare cells.
        UnitData selected = items[0];
        int[] cursor = {0, 0};
        int running = 1;
        int frame = 0;
        while (running != 0) {
            GameScreen.beginInput();
            if (moveGridCursor(cursor, 6, 5, items.length)) {
                selected = pickItemAt(items, cursor);
            } else if (GameScreen.isConfirm() && selected != null && selected.enabled) {
                // A completed or cancelled trade leaves the grid as it was; the list is not
                // rebuilt.
                tryBuyOrSell(selected, false);
            } else {
                running = GameScreen.isBack() ? 0 : running;
            }
            GameScreen.endInput();
            frame++;
            Painter.drawWorld(graphics, world, false);
            Painter.drawTitleBar(graphics, (byte) 2, (byte) 9, (byte) 2);
            Painter.drawShopGrid(graphics, cursor[0], cursor[1], items, 6, 5, frame, selected);
            flushAndRefresh();
        }
        clearMenuRoles();
    }

    /**
     * Draws lines scrolling upwards through a clipped area.
     */
    private static void drawScrollList(Graphics graphics, int frame, String[] lines, int x, int y, int width, int height, int outlineColor, int color)
    {
        int step = GameScreen.charHeight + 5;
        if (lines != null) {
            int offset = frame % ((lines.length * step + height) / 1) * 1 - height;
            GameScreen.setClip(graphics, x, y, width, height);
            for (int i = 0; i < lines.length; i++) {
                // Only lines whose centre is within half a step of the clip are drawn.
                if (i * step - offset > -step / 2 && i * step - offset < step / 2 + height) {
                    drawBorderedText(graphics, lines[i], x + width / 2, i * step + (y - offset), outlineColor, color, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            GameScreen.resetClip(graphics);
        }
    }


    /**
     * In-game system menu: keys 1 and 16 wrap through menuOrder (up from the first entry goes to
     * index 7 of 8), confirm runs the entry's action code through handleSystemMenuAction and
     * closes when that returns true, and back closes. initMenus must have set menuOrder.
     */
    public static void runSystemMenu(Graphics graphics, GameWorld world)
    {
        int running = 1;
        int index = 0;
        while (running != 0) {
            GameScreen.beginInput();
            if (GameScreen.isRepeated(1)) {
                if (--index < 0) {
                    index = menuOrder.length - 1;
                }
            } else if (GameScreen.isRepeated(16)) {
                index++;
                index %= menuOrder.length;
            } else if (GameScreen.isBack()) {
                running = 0;
            } else if (GameScreen.isConfirm()) {
                running = !handleSystemMenuAction(graphics, menuOrder[index]) ? 1 : 0;
            }
            GameScreen.endInput();
            Painter.clearScreen(graphics);
            Painter.clearScreen(graphics);
            Painter.drawTitleBar(graphics, (byte) 4, (byte) 0, (byte) 2);
            Painter.drawSystemMenu(graphics, menuOrder, systemMenuLabels, index);
            flushAndRefresh();
        }
    }

    /**
     * Shows a centered message box.
     * @param ticks frames to show it, or less than 1 to wait for a key
     */
    public static void showMessage(Graphics graphics, String text, int ticks, int unused)
    {
        // Nothing is shown when text output is disabled or the text is empty; the text then goes
        // to System.err instead. Otherwise the box is sized to the wrapped lines, grows in over
        // two frames, is written character by character, and stays for the given ticks or until a
        // key.
        if (!GameUtil.textDisabled && text != null && text.length() != 0) {
            if (ticks < 1) {
                ticks = -1;
            }
            // Auto mode always uses a 30-tick limit, which the key checks below cut short once
            // they start.
            if (GameScreen.autoMode) {
                ticks = 30;
            }
            // Box width is WIDTH - 1 = 175 and lines wrap at 145; boxX comes to (360 - 175) >> 1 =
            // 92, and boxY puts the box at two fifths of the free height, e.g. 128 for a 40-pixel
            // box.
            int boxW = WIDTH - 1;
            String[] lines = GameUtil.splitLines(text, '|', boxW - 30);
            int boxH = GameScreen.lineHeight * lines.length + 8;
            int boxX = 360 - boxW >> 1;
            int boxY = (360 - boxH) * 2 / 5;
            // the box grows in two steps
            for (int step = 2; step < 4; step++) {
                // Steps 2 and 3 draw the frame at half and three quarters of the full size (86 and
                // 129 pixels wide for 175); the full frame follows below.
                Painter.drawFrame(graphics, (360 - boxW / 4 * step) / 2, (360 - boxH / 4 * step) * 2 / 5, boxW / 4 * step, boxH / 4 * step);
                textColor = Game.textColors[0];
                graphics.setColor(textColor);
                flushAndRefresh();
            }
            textColor = Game.textColors[0];
            Painter.drawFrame(graphics, boxX, boxY, boxW, boxH);
            for (int line = 0; line < lines.length; line++) {
                // Each line is centred using measureText, which leaves '#' codes out of the width.
                int x = (360 - measureText(lines[line])) / 2;
                for (int i = 0; i < lines[line].length(); i++) {
                    // A '#' code returns 2 and sets textColor; its digit is skipped and not drawn.
                    if (handleTextCode(lines[line], 0, 0, 0, i) == 2) {
                        i++;
                    } else {
                        graphics.setColor(textColor);
                        int lineY = boxY + 4 + GameScreen.lineHeight / 2;
                        gameCanvas.drawGradientString(graphics, "" + lines[line].charAt(i), x,
                                GameScreen.lineHeight * line + lineY, Graphics.VCENTER | Graphics.LEFT, new int[]{16753701, 5056518});
                        x += GameScreen.font.charWidth(lines[line].charAt(i));
                    }
                }
            }
            gameCanvas.flush();
            int waited = 0;
            while (true) {
                int next = waited + 1;
                // With ticks at 0 or above the box closes once that many frames pass; with -1 only
                // a key closes it.
                if (waited >= ticks && ticks >= 0) {
                    break;
                }
                // Keys are read every frame when waiting for a key, but a timed message ignores
                // them for its first 8 frames.
                if (ticks <= 0 || next > 8) {
                    GameScreen.beginInput();
                    if (!GameScreen.autoMode && GameScreen.isAnyKey()) {
                        break;
                    }
                    GameScreen.endInput();
                    // In auto mode keys are ignored and ticks drops to 0, so the check above ends
                    // the wait on the next pass; the box therefore stays about 9 frames.
                    if (GameScreen.autoMode) {
                        ticks = 0;
                    }
                }
                Game.frameDelay();
                waited = next;
            }
            // Keys pressed while the box was open are dropped so they do not act on the screen
            // behind it.
            GameScreen.clearKeys();
            if (needsReset) {
                GameScreen.clearKeys();
                needsReset = false;
            }
            return;
        }
        System.err.println("showMessage: " + text);
    }

    /**
     * Draws the text three times in the shadow color, one pixel right, down and both, then once in
     * the main color on top.
     */
    public static void drawShadowedText(Graphics graphics, String text, int x, int y, int shadowColor, int color, int anchor)
    {
        graphics.setColor(shadowColor);
        Game.canvas.drawString(graphics, text, x + 1, y + 1, anchor);
        Game.canvas.drawString(graphics, text, x + 1, y, anchor);
        Game.canvas.drawString(graphics, text, x, y + 1, anchor);
        graphics.setColor(color);
        Game.canvas.drawString(graphics, text, x, y, anchor);
    }

    /**
     * Draws a number with the UI_shuzi digit images; "闪避" is drawn as a single word image.
     */
    public static void drawNumberText(Graphics graphics, String text, int x, int y, boolean small){

        // The glyph strip is chosen by the text: a leading '+' uses UI_shuzi05, otherwise small
        // uses UI_shuzi04 and large UI_shuzi03. Cells are 17 by 28 when small and 21 by 26 when
        // large; the whole-word glyph is 47 or 53 wide.
        if (text.startsWith("+")) {}

        Image digits03 = Game.loadImage("/UI_shuzi03.png");
        Image digits04 = Game.loadImage("/UI_shuzi04.png");
        Image digits05 = Game.loadImage("/UI_shuzi05.png");
        int digitW;
        if (small) {
            digitW = 17;
        } else {
            digitW = 21;
        }
        int digitH = small ? 28 : 26;
        int wordW;
        if (small) {
            wordW = 47;
        } else {
            wordW = 53;
        }
        Image baseImage = !small ? digits03 : digits04;
        Image image = text.startsWith("+") ? digits05 : baseImage;
        // The text is centred on x and pushed to 1 when its left edge would be at 0 or less; "123"
        // large is 63 wide, so x 100 starts it at 69.
        int left = x - (text.equals("闪避") ? wordW : text.length() * digitW) / 2;
        int drawX = left <= 0 ? 1 : left;
        for (int i = 0; i < text.length(); i++) {
            int index;
            // Glyph index: '0' to '9' map to 0 to 9 through char - 48, '/' to 10, '+' to 11, '-'
            // to 12, and the word's first character '闪' to 13.
            if (text.charAt(i) == '-') {
                index = 12;
            } else if (text.charAt(i) == '+') {
                index = 11;
            } else if (text.charAt(i) == '/') {
                index = 10;
            } else if (text.charAt(i) == '闪') {
                index = 13;
            } else {
                index = text.charAt(i) - 48;
            }
            gameCanvas.drawRegion(image, index * digitW, 0, index == 13 ? wordW : digitW, digitH, 0, drawX, y, 0);
            // The word glyph covers the whole text, so drawing stops after it.
            if (index == 13) {
                break;
            }
            drawX += digitW;
        }
    }

    /**
     * Fades a text in on a black screen and, unless it stays, out again.
     */
    public static void showTextPageMessage(Graphics graphics, String text, int color, boolean centered, boolean stay)
    {
        // 60 frames on black: frames 0 to 19 fade in along a 20-step ramp from 0 to color, 20 to
        // 39 hold colors[19], and 40 to 59 fade out from colors[19] down to colors[0] unless stay
        // keeps the held color. Lines are 24 pixels apart with the block centred, so three lines
        // start at (360 - 72) / 2 = 144; centered draws on x 180, otherwise left-aligned at 130.
        String[] lines = GameUtil.splitLines(text, '|', 360);
        int top = (360 - lines.length * 24) / 2;
        int[] colors = makeGradientCached(20, 0, color);
        for (int k = 0; k < 60; k++) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 360, 360);
            graphics.setColor(k < 20 ? colors[k] : !stay && k >= 40 ? colors[59 - k] : colors[19]);
            for (int n = 0; n < lines.length; n++) {
                if (centered) {
                    gameCanvas.drawString(graphics, lines[n], 180, top + n * 24, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    gameCanvas.drawString(graphics, lines[n], 130, top + n * 24, Graphics.VCENTER | Graphics.LEFT);
                }
            }
            flushAndRefresh();
        }
    }

    /**
     * Types a dialog text into the bottom panel, page by page.
     */
    public static void showTextPage(Graphics graphics, String title, String text, int speed)
    {
        // The panel holds two lines: boxY sits lineHeight + 2 above 333 and boxH is two line
        // heights plus 5. Characters advance charWidth + 2 from x 15 and wrap past 341; when a row
        // would leave the panel the page is shown, Game.waitOrSkip pauses for waitTicks, and the
        // panel is redrawn empty.
        if (!GameUtil.textDisabled && text != null && text.length() != 0) {
            int boxY = 333 - GameScreen.lineHeight - 2;
            int boxH = GameScreen.lineHeight * 2 + 5;
            waitTicks = speed * 80;
            Painter.drawTextPanel(graphics, title);
            textColor = Game.textColors[0];
            int charW = GameScreen.charWidth;
            int charH = GameScreen.charHeight;
            int offsetY = (boxH - 6) / 2 - charH;
            int skip = 0;
            int y = boxY + 3 + offsetY;
            int x = 15;
            for (int i = 0; i < text.length(); i++) {
                GameScreen.beginInput();
                // Any key during typing switches to instant drawing for the rest of the page; the
                // skip resets at each new page.
                if (GameScreen.isAnyKey()) {
                    skip = 1;
                }
                GameScreen.endInput();
                int code = handleTextCode(text, 0, charW, charH, i);
                if (code != 0) {
                    code--;
                    i += code;
                } else {
                    if (x + charW > 341) {
                        x = 15;
                        y += charH + 2;
                    }
                    if (y + charH > boxY + boxH - 3) {
                        skip = 0;
                        gameCanvas.flush();
                        Game.waitOrSkip(waitTicks, 12544);
                        Painter.clearScreen(graphics);
                        Painter.drawTextPanel(graphics, title);
                        x = 15;
                        y = boxY + 3 + offsetY;
                    }
                    if (skip == 0) {
                        // Reveal: three flushed draws with a clip width of (charW + 2) / k + 2 for
                        // k = 3, 2, 1, so with charW 16 the visible part widens to 8, 11, then 20
                        // pixels.
                        for (int k = 3; k > 0; k--) {
                            GameScreen.setClip(graphics, x - 1, y - 1, (charW + 2) / k + 2, (charH + 2) / k + 2);
                            // '#' codes change textColor mid-text, and it becomes the first color
                            // of each character's gradient.
                            graphics.setColor(textColor);
                            gameCanvas.drawGradientString(graphics, "" + text.charAt(i), x, y, 0,
                                    new int[]{textColor, 16767644});
                            GameScreen.resetClip(graphics);
                            gameCanvas.flush();
                        }
                        Game.frameDelay();
                    } else {
                        graphics.setColor(textColor);
                        gameCanvas.drawGradientString(graphics, "" + text.charAt(i), x, y, 0,
                                new int[]{textColor, 16767644});
                    }
                    x += charW + 2;
                }
            }
            gameCanvas.flush();
            // The last page waits the same way, then pending keys are cleared.
            Game.waitOrSkip(waitTicks, 12544);
            GameScreen.clearKeys();
        }
    }

    /**
     * Sends a hero into battle or lets them rest.
     */
    private static void runFormationMenu(Graphics graphics, Hero hero)
    {
        // The cursor starts on the option that would change the hero's state: rest for a fighting
        // hero, join for a resting one. Choosing the current state does nothing; resting always
        // succeeds, while joining needs fewer than three heroes from getAvailableHeroes(false).
        // The '#1' and '#0' codes in the messages color the hero's name.
        int choice = showChoiceMenu(hero.recruited ? 1 : 0, null, "出阵|休息", true, null);
        if (choice != -1) {
            boolean fighting = hero.recruited;
            boolean join;
            if (choice == 0) {
                join = true;
            } else {
                join = false;
            }
            if (fighting != join) {
                if (!join) {
                    hero.recruited = false;
                    showMessage(graphics, "#1" + hero.name + "#0休息去了", 10, -1);
                } else if (Game.playerData.getAvailableHeroes(false).length < 3) {
                    hero.recruited = true;
                    showMessage(graphics, "#1" + hero.name + "#0加入战斗", 10, -1);
                } else {
                    showMessage(graphics, "已经有3个队友参加战斗", 10, -1);
                }
            }
        }
    }

    /**
     * Shows the current stage of a quest and its rewards.
     */
    private static void showQuestDetail(UnitData quest){
        // Shows one stage: the last stage once the quest is done, the recorded stage when it is 0
        // or more, otherwise stage 0. The text lists an optional done marker, the stage text, then
        // a rewards header followed by gold, experience, item and equipment lines, each only when
        // above 0 for that stage; reward items come from table 1 and equipment from table 0.
        int left = LEFT + 8;
        // rows is how many lines fit in 115 pixels, e.g. 7 with lineHeight 16.
        int rows = 115 / GameScreen.lineHeight;
        String[] stages = GameUtil.splitStages(quest.description);
        int stageCount = stages.length;
        int stage = 0;
        if (Game.questDone[quest.id]) {
            stage = stageCount - 1;
        } else if (Game.questStage[quest.id] >= 0) {
            stage = Game.questStage[quest.id];
        }
        StringBuffer buffer = new StringBuffer();
        if (Game.questDone[quest.id]) {
            buffer.append("(已完成)|");
        }
        buffer.append(stages[stage] + "|");
        buffer.append("任务奖励：|");
        if (quest.rewardGold[stage] > 0) {
            buffer.append("银两:" + quest.rewardGold[stage] + "|");
        }
        if (quest.rewardExp[stage] > 0) {
            buffer.append("经验:" + quest.rewardExp[stage] + "|");
        }
        if (quest.rewardItemIds[stage] > 0) {
            UnitData item = ItemDatabase.getItem(1, quest.rewardItemIds[stage]);
            buffer.append(item.name + "X" + quest.rewardItemCounts[stage] + "|");
        }
        if (quest.rewardEquipIds[stage] > 0) {
            UnitData equip = ItemDatabase.getItem(0, quest.rewardEquipIds[stage]);
            buffer.append(equip.name + "X" + quest.rewardEquipCounts[stage] + "|");
        }
        String[] lines = GameUtil.splitByBar(buffer.toString(), 120);
        int top = 0;
        int running = 1;
        // Keys 1 and 16 scroll one line with auto-repeat, bounded so the last page stays full;
        // back is the only way out.
        while (running != 0) {
            GameScreen.beginInput();
            if (GameScreen.isRepeated(1) && top > 0) {
                top--;
            }
            if (GameScreen.isRepeated(16) && top + rows < lines.length) {
                top++;
            }
            running = GameScreen.isBack() ? 0 : running;
            GameScreen.endInput();

            Painter.drawTitleBar(screenGraphics, (byte) 3, (byte) -1, (byte) 2);
            Painter.drawQuestHeader(screenGraphics, quest);
            screenGraphics.setColor(10324796);
            // The color is set once before the rows and only switched at the rewards header and
            // the line after it, so every reward line under the header keeps that last color.
            for (int row = 0; row < rows && top + row < lines.length; row++) {
                if (lines[top + row].startsWith("任务奖励")) {
                    screenGraphics.setColor(9310208);
                } else if (top + row > 0 && lines[top + row - 1].startsWith("任务奖励")) {
                    screenGraphics.setColor(3496029);
                }
                int textX = left + 6;
                if (lines.length <= rows) {}
                // Text starts 12 pixels right of left, which is LEFT + 8 = 100, so at x 112.
                textX += 6;
                gameCanvas.drawString(screenGraphics, lines[top + row], textX, GameScreen.lineHeight * row + 142, 0);
            }
            if (lines.length > rows) {
                // The scroll bar appears only when the lines overflow, with lines - rows + 1
                // positions.
                Painter.drawScrollBar(screenGraphics, top, lines.length - rows + 1, left + 138, 140, rows * GameScreen.lineHeight);
            }
            flushAndRefresh();
        }
    }

    public static void runItemList(Hero hero, UnitData[] items)
    {
        // 5 by 5 grid over the battle scene; confirm on an item tries to buy it through
        // tryBuyOrSell, confirm on a spare cell does nothing, and back leaves. The list passed in
        // is not refreshed after a trade.
        int[] cursor = { 0, 0 };
        int running = 1;
        int frame = 0;
        while (running != 0) {
            GameScreen.beginInput();
            if (!moveGridCursor(cursor, 5, 5, items.length)) {
                if (GameScreen.isConfirm()) {
                    if (cursor[1] < items.length) {
                        tryBuyOrSell(items[cursor[1]], false);
                    }
                } else if (GameScreen.isBack()) {
                    running = 0;
                }
            }
            GameScreen.endInput();
            frame++;
            drawBattleScene(screenGraphics);
            Painter.drawItemGrid(screenGraphics, cursor[0], cursor[1], items, 5, 5, frame, false);
            flushAndRefresh();
        }
    }

    public static void startShakeEffect(boolean shakeY, boolean shakeX)
    {
        // Calls GameUtil.vibrate(500) and starts a backdrop shake. drawBattleScene pre-decrements
        // shakeCount, so 4 gives three shaken frames with offsets -3, +3, -3. The flag stored in
        // shakeY moves the backdrop sideways and the one in shakeX moves it up and down.
        GameUtil.vibrate(500);
        shakeCount = 4;
        GameUi.shakeX = shakeX;
        GameUi.shakeY = shakeY;
    }

    /**
     * Moves started and finished quests to the front, finished ones after the started ones.
     */
    private static void sortQuests(UnitData[] quests, int activeCount)
    {
        // Both passes are neighbour-swap bubble sorts, so quests inside each group keep their
        // order. activeCount must be the number of started or done quests, as countActiveQuests
        // computes, so the second pass covers exactly the front group.
        for (int pass = 0; pass < quests.length; pass++) {
            for (int i = 0; i < quests.length - 1; i++) {
                if (Game.questStage[quests[i].id] < 0
                        && (Game.questStage[quests[i + 1].id] >= 0 || Game.questDone[quests[i + 1].id])) {
                    UnitData swap = quests[i + 1];
                    quests[i + 1] = quests[i];
                    quests[i] = swap;
                }
            }
        }
        for (int pass = 0; pass < activeCount; pass++) {
            for (int i = 0; i < activeCount - 1; i++) {
                if (Game.questDone[quests[i].id] && !Game.questDone[quests[i + 1].id]) {
                    UnitData swap = quests[i + 1];
                    quests[i + 1] = quests[i];
                    quests[i] = swap;
                }
            }
        }
    }

    /**
     * Animates HP and MP bars from the old values to the heroes' current values.
     */
    public static void runStatAnimation(Hero[] heroes, int[] oldHp, int[] oldMp)
    {
        // Over 11 frames, step 0 to 10, each hero's HP and rage move linearly from the old values
        // to the current ones; old 40 and current 90 show 65 at step 5. Confirm during the
        // animation returns at once; otherwise the final values stay up until confirm or back.
        int boxH = heroes.length * 30 + 10;
        // Rows take 30 pixels per hero plus 10, and the box sits at two fifths of the free height.
        int boxY = (360 - boxH) * 2 / 5;
        GameScreen.clearKeys();
        int step = 0;
        int frame = 1;
        while (step <= 10) {
            GameScreen.beginInput();
            if (GameScreen.isConfirm()) {
                GameScreen.endInput();
                return;
            }
            GameScreen.endInput();
            Painter.drawPanel(screenGraphics, 110, boxY, 140, boxH, 0);
            for (int i = 0; i < heroes.length; i++) {
                int rowY = i * 30 + boxY + 10 + 4;
                gameCanvas.drawColoredString(screenGraphics, heroes[i].name, 120, rowY, 0, Painter.nameColors, true);
                int hp = oldHp[i] + (heroes[i].hp - oldHp[i]) * step / 10;
                Painter.drawStatBar(screenGraphics, (byte) 0, hp, heroes[i].maxHp, 170, rowY, 64, 0);
                Painter.drawSmallText(screenGraphics, hp + "/" + heroes[i].maxHp, 202, rowY - 1, Graphics.BOTTOM | Graphics.HCENTER);
                int mpY = rowY + 14;
                int mp = oldMp[i] + (heroes[i].rage - oldMp[i]) * step / 10;
                Painter.drawStatBar(screenGraphics, (byte) 1, mp, heroes[i].maxRage, 170, mpY, 64, 0);
                Painter.drawSmallText(screenGraphics, mp + "/" + heroes[i].maxRage, 202, mpY - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
            flushAndRefresh();
            step++;
            frame++;
        }
        waitForKey();
    }

    /**
     * Offers the actions for an inventory item.
     * @param tab inventory tab of the item
     * @return true when an action was taken
     */
    private static boolean handleItemAction(int tab, UnitData item)
    {
        // The option list depends on the tab: tab 0 offers equip, sell, back; tab 1 offers use,
        // sell, back, or only sell, back for kind 2; tab 3 offers use, back; tab 2 and a null item
        // offer nothing. The back entry returns false, a sell entry trades through
        // tryBuyOrSell(item, true), and index 0 runs the tab's action. Cancelling the role pick
        // returns false; other chosen actions return true even when a later confirmation is
        // declined.
        boolean handled;
        if (item != null && tab != 2) {
            String prefix = "";
            if (tab == 0) {
                prefix = "装备|";
            } else if (tab == 1 && item.kind != 2 || tab == 3) {
                prefix = "使用|";
            }
            String options = tab == 0 || tab == 1 ? prefix + "出售|" : prefix;
            int choice = chooseMenuOption(null, options + "返回");
            // Passes unless the choice is -1 or the back entry, which is index 2 in three-entry
            // lists and index 1 for kind-2 items on tab 1 and for tab 3.
            if (choice >= 0 && choice != 2 && (tab != 1 || item.kind != 2 || choice != 1) && (tab != 3 || choice != 1)) {
                // Sell is index 1 in three-entry lists and index 0 for kind-2 items on tab 1.
                if (choice != 1 && (tab != 1 || item.kind != 2 || choice != 0)) {
                    switch (tab) {
                        case 0:
                            {
                                // pickRole reads roles, so loadRoles must have run; runStatusMenu
                                // does this before opening the inventory.
                                Hero hero = pickRole();
                                if (hero == null) {
                                    return false;
                                }
                                String[] changes = hero.statDiffText(item);
                                // A null diff means the hero cannot wear the item; the reason is
                                // shown and nothing changes.
                                if (changes == null) {
                                    showMessage(Game.graphics, hero.lastFailReason, -1, 0);
                                    break;
                                }
                                if (confirmStatChanges(screenGraphics, hero, changes, true, true)) {
                                    hero.changeEquip(item.kind, item);
                                }
                                break;
                            }
                        case 1:
                            {
                                Game.playerData.useBattleItem(item);
                                break;
                            }
                        case 3:
                            Game.playerData.openPack(item);
                            break;
                        default:
                            break;
                    }
                } else {
                    tryBuyOrSell(item, true);
                }
                handled = true;
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    public static boolean applyPurchase(Graphics graphics, int purchaseId)
    {
        // Runs purchase purchaseId; only on success are the settings copied into Game.savedValues
        // (as many as that array holds, so settingsValues must be at least as long) and
        // Game.onPurchased told. Returns whether the purchase went through.
        boolean bought = GameUtil.purchase(purchaseId);
        if (bought) {
            for (int i = 0; i < Game.savedValues.length; i++) {
                Game.savedValues[i] = GameUi.settingsValues[i];
            }
            Game.onPurchased(purchaseId);
        }
        return bought;
    }

    /**
     * Asks to pay for learning or upgrading a skill.
     * @return true when the skill was bought
     */
    public static boolean confirmLevelUp(Graphics graphics, UnitData entry, Hero hero)
    {
        // The price is entry.delay and the target is skill entry.nextSkillId in table 2; when that
        // skill's upgradeOf equals entry.id the text speaks of an upgrade and shows the next
        // level's description, otherwise of learning a new skill. With LEFT 92 the window is at x
        // 100, 160 wide.
        int left = LEFT + 8;
        int width = WIDTH - 16;
        int innerLeft = left + 4;
        int innerWidth = width - 8;
        int textX = LEFT + 16;
        int textWidth = WIDTH - 44;
        UnitData skill = ItemDatabase.getItem(2, entry.nextSkillId);
        StringBuffer buffer = new StringBuffer();
        if (skill.upgradeOf == entry.id) {
            buffer.append("升级“");
        } else {
            buffer.append("领悟“");
        }
        buffer.append(skill.name + "”技能需花费" + entry.delay + "银。确认升级吗？");
        if (skill.upgradeOf == entry.id) {
            buffer.append("|下级威力：|" + skill.description);
        } else {
            buffer.append("|" + skill.name + "|" + skill.description);
        }
        String[] lines = GameUtil.splitLines(buffer.toString(), '|', textWidth);
        int rows = 114 / GameScreen.lineHeight;
        int top = 0;
        boolean result;
        while (true) {
            GameScreen.beginInput();
            if (GameScreen.isRepeated(1) && top > 0) {
                top--;
            }
            if (GameScreen.isRepeated(16) && top + rows < lines.length) {
                top++;
            }
            // Confirm only succeeds when spendGold takes the price; otherwise the dialog stays
            // open. On success Game.moneySpent grows by the price in moneyUnit units, the skill is
            // learned, stats and party are refreshed and a message confirms it.
            if (GameScreen.isConfirm() && Game.playerData.spendGold(entry.delay)) {
                Game.moneySpent += entry.delay / Game.moneyUnit;
                hero.learnSkill(entry.nextSkillId);
                hero.refreshStats();
                Game.playerData.refreshHeroes();
                if (skill.upgradeOf == entry.id) {
                    showMessage(Game.graphics, entry.name + "等级提升了", 15, 0);
                } else {
                    showMessage(Game.graphics, "领悟" + skill.name, 15, 0);
                }
                result = true;
                return result;
            }
            // Back returns false with nothing spent.
            if (GameScreen.isBack()) {
                break;
            }
            GameScreen.endInput();

            Painter.drawTitleBar(graphics, (byte) 7, (byte) 0, (byte) 2);
            Painter.drawWindow(graphics, left, 98, width, 164, 0);
            Painter.drawInnerFrame(graphics, innerLeft, 102, innerWidth, 143, 0);
            int[] colors = {1326918, 16753701};
            for (int row = 0; row < rows && top + row < lines.length; row++) {
                gameCanvas.drawGradientString(graphics, lines[top + row], textX, 112 + GameScreen.lineHeight * row, 0, colors);
            }
            // The indicator gets lines - rows + 1 scroll positions.
            Painter.drawScrollIndicator(graphics, top, lines.length - rows + 1, -1, innerLeft + innerWidth - 15, 112, rows * GameScreen.lineHeight, false);
            Painter.drawDivider(graphics, innerLeft, 238, innerWidth, 0, false);
            graphics.setColor(COLOR_TEXT);
            gameCanvas.drawString(graphics, "银", innerLeft + 10, 240, 0);
            int barWidth = innerWidth - 36 - 20;
            gameCanvas.drawBar(graphics, innerLeft + 31, 240, barWidth, 14, 10324796, true);
            // The player's gold is centred in a bar 96 pixels wide inside the 152-pixel inner
            // frame.
            Painter.drawDigits(graphics, "" + Game.playerData.getGold(), innerLeft + 31 + barWidth / 2, 247, Graphics.HCENTER | Graphics.VCENTER);
            flushAndRefresh();
        }
        result = false;
        return result;
    }

    /**
     * Scrollable box of up to four 20-pixel rows, rows * 20 + 60 high and centred vertically.
     * Confirm and back both return true; false comes only from a text with no lines, in which case
     * nothing is drawn.
     */
    public static boolean showPagedChoice(Graphics graphics, String title, String text)
    {
        Image arrow = Game.loadImage("/ui_12.png");
        String[] lines = GameUtil.splitLines(text, '|', 134);
        boolean result;
        if (lines.length <= 0) {
            result = false;
        } else {
            int rows = Math.min(4, lines.length);
            int boxH = rows * 20 + 60;
            int boxY = 360 - boxH >> 1;
            int top = 0;
            result = false;
            int running = 1;
            while (running != 0) {
                GameScreen.beginInput();
                if (GameScreen.isRepeated(1)) {
                    if (top > 0) {
                        top--;
                    }
                } else if (GameScreen.isRepeated(16)) {
                    if (top + rows < lines.length) {
                        top++;
                    }
                } else if (GameScreen.isConfirm()) {
                    running = 0;
                    result = true;
                } else if (GameScreen.isBack()) {
                    running = 0;
                    result = true;
                }
                GameScreen.endInput();
                Painter.drawWindow(graphics, 100, boxY, 160, boxH, 0);
                int[] colors = {16753701, 5056518};
                if (title != null && title.length() > 0) {
                    gameCanvas.drawGradientString(graphics, title, 180, boxY + 10, Graphics.TOP | Graphics.HCENTER, colors);
                }
                graphics.setColor(13571840);
                for (int i = 0; i < rows; i++) {
                    // The first line is drawn in the highlight color when it is the done marker
                    // and the view is at the top.
                    if (top == 0 && i == 0 && lines[0].equals("（已完成）")) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(13571840);
                    }
                    gameCanvas.drawString(graphics, lines[top + i], 180, i * 20 + boxY + 50, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Arrows appear above when scrolled down and below, with other transform flags,
                // when more lines follow.
                if (top > 0) {
                    int arrowW = arrow.getWidth();
                    int arrowH = arrow.getHeight();
                    gameCanvas.drawRegion(arrow, 0, 0, arrowW, arrowH, 0, 180, boxY + 31, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (top + rows < lines.length) {
                    int arrowW = arrow.getWidth();
                    int arrowH = arrow.getHeight();
                    gameCanvas.drawRegion(arrow, 0, 0, arrowW, arrowH, GameScreen.transform(false, true), 180, boxY + boxH - 14, Graphics.HCENTER | Graphics.VCENTER);
                }
                flushAndRefresh();
            }
            GameScreen.clearKeys();
        }
        return result;
    }

    /**
     * Scrolling yes/no text: lines wrap at WIDTH - 25 = 151, rows is how many lines fit in 184
     * pixels, and keys 1 and 16 scroll. Confirm returns true and back false; there is no timeout.
     */
    public static boolean showConfirmDialog(Graphics graphics, String text, boolean unused)
    {
        boolean result = true;
        String[] lines = GameUtil.splitLines(text, '|', WIDTH - 25);
        int rows = 184 / GameScreen.lineHeight;
        int top = 0;
        while (true) {
            GameScreen.beginInput();
            if (GameScreen.isRepeated(1) && top > 0) {
                top--;
            }
            if (GameScreen.isRepeated(16) && top + rows < lines.length) {
                top++;
            }
            if (GameScreen.isConfirm()) {
                return result;
            }
            if (GameScreen.isBack()) {
                break;
            }
            GameScreen.endInput();

            Painter.drawTitleBar(graphics, (byte) -2, (byte) 0, (byte) 1);
            for (int i = 0; i < rows; i++) {
                graphics.setColor(16041818);
                if (top + i >= lines.length) {
                    break;
                }
                gameCanvas.drawString(graphics, lines[top + i], 180, GameScreen.lineHeight * i + 85, Graphics.HCENTER);
            }
            flushAndRefresh();
        }
        result = false;
        return result;
    }

    /**
     * Counts the entries that are not "0"; with no change it says so and returns true without
     * asking. Otherwise Painter.drawStatChanges shows the diff once and the answer is confirm
     * (true) or back (false).
     */
    public static boolean confirmStatChanges(Graphics graphics, Hero hero, String[] changes, boolean showFirst, boolean showSecond)
    {
        int changed = 0;
        for (int i = 0; i < changes.length; i++) {
            if (!changes[i].equals("0")) {
                changed++;
            }
        }
        boolean confirmed;
        if (changed == 0) {
            showMessage(graphics, "属性无变化", 10, 0);
            confirmed = true;
        } else {
            Painter.drawStatChanges(graphics, hero, changes, showFirst, showSecond);
            gameCanvas.flush();
            confirmed = waitForKey();
        }
        return confirmed;
    }

    /**
     * Lets the player choose how many of an item to buy or sell.
     * @return true when the trade was made
     */
    public static boolean tryBuyOrSell(UnitData item, boolean sell)
    {
        // The unit price is sellPrice for selling and price / Game.priceDivisor for buying; the
        // count runs from 1 to the limit from getRemaining, stepped by keys 64 and 4. Price 300,
        // divisor 2 and count 3 show a total of 450. A limit of 0 or less shows a message and
        // returns false.
        boolean traded = false;
        PlayerData playerData = Game.playerData;
        byte category = item.table;
        int unitPrice = sell ? item.sellPrice : item.price / Game.priceDivisor;
        int limit = playerData.getRemaining(item.id, category, sell);
        if (limit <= 0) {
            showMessage(Game.graphics, "已经达到最大数量", 10, 0);
        } else {
            String label = (sell ? "出售" : "购买") + item.name;
            int running = 1;
            traded = false;
            int count = 1;
            while (running != 0) {
                GameScreen.beginInput();
                if (GameScreen.isRepeated(64)) {
                    if (count > 1) {
                        count--;
                    }
                } else if (GameScreen.isRepeated(4)) {
                    if (count < limit) {
                        count++;
                    }
                } else if (GameScreen.isConfirm()) {
                    // trade refuses a purchase without enough money.
                    traded = playerData.trade(item, sell, count);
                    running = 0;
                } else if (GameScreen.isBack()) {
                    running = 0;
                    traded = false;
                }
                GameScreen.endInput();
                // The dialog is not drawn on the frame that closes it, so the caller's next frame
                // replaces it.
                if (running != 0) {
                    Painter.drawTradeDialog(screenGraphics, label, count, limit, unitPrice * count, sell);
                    flushAndRefresh();
                }
            }
        }
        return traded;
    }

    /**
     * Moves a list cursor; cursor[0] is the first visible row, cursor[1] the selection.
     * @return true when up or down was pressed
     */
    public static boolean moveCursor(int[] cursor, int visibleRows, int count) {
        // Returns true whenever key 1 or 16 auto-repeats, even at a list end where nothing moves,
        // so callers skip confirm and back that frame. Moving down scrolls once the selection
        // reaches the row after the window: 5 visible rows, top 0, selection 4 moving to 5 makes
        // top 1.
        boolean moved = false;
        if (GameScreen.isRepeated(1))
        {
            if (cursor[1] > 0) {
                cursor[1]--;
                if (cursor[0] > cursor[1]) {
                    cursor[0]--;
                }
            }
        } else {
            if (!GameScreen.isRepeated(16)) {
                return moved;
            }
            if (cursor[1] < count - 1) {
                cursor[1]++;
                if (cursor[0] + visibleRows <= cursor[1]) {
                    cursor[0]++;
                }
            }
        }
        return true;
    }

    /**
     * Moves a grid cursor; cursor[0] is the first visible row, cursor[1] the selected cell.
     * @return true when a direction key was pressed
     */
    public static boolean moveGridCursor(int[] cursor, int visibleRows, int columns, int count){
        // rowCount is one row more than the larger of the items and a full window, so the cursor
        // can land on empty cells: 7 items in a 6 by 5 grid give 30 / 5 + 1 = 7 rows, cells 0 to
        // 34. Left and right step one cell and cross row ends. Scrolling down happens only while
        // the window has not reached the last row, e.g. top 0 with 6 visible rows scrolls to 1
        // when row 6 is selected.
        boolean moved = false;
        int rowCount = Math.max(count, visibleRows * columns) / columns + 1;
        if (GameScreen.isRepeated(1)) {
            // Up needs a row above; from row 0 nothing moves, but the call still returns true.
            if (cursor[1] / columns > 0) {
                cursor[1] -= columns;
                if (cursor[0] > cursor[1] / columns) {
                    cursor[0]--;
                }
            }
        } else if (GameScreen.isRepeated(16)) {
            if (cursor[1] / columns + 1 < rowCount) {
                cursor[1] += columns;
                if (cursor[1] / columns > cursor[0] + visibleRows - 1 && cursor[0] + visibleRows < rowCount) {
                    cursor[0]++;
                }
            }
        } else if (GameScreen.isRepeated(64)) {
            if (cursor[1] > 0) {
                cursor[1]--;
                if (cursor[0] > cursor[1] / columns) {
                    cursor[0]--;
                }
            }
        } else {
            if (!GameScreen.isRepeated(4)) {
                return moved;
            }
            if (cursor[1] + 1 < rowCount * columns) {
                cursor[1]++;
                if (cursor[1] / columns > cursor[0] + visibleRows - 1 && cursor[0] + visibleRows < rowCount) {
                    cursor[0]++;
                }
            }
        }
        return true;
    }


    /**
     * Returns new minus old for six stats in the order HP, rage, attack, defense, hit, dodge; a
     * null item is replaced by a freshly constructed UnitData and compared through its field
     * values. Attack combines the low and high bonuses: low 5 to 8 and high 10 to 12 give 3 + 2 =
     * 5.
     */
    public static int[] diffStats(UnitData oldItem, UnitData newItem) {
        int[] diff = new int[6];
        if (oldItem == null) {
            oldItem = new UnitData();
        }
        if (newItem == null) {
            newItem = new UnitData();
        }
        diff[0] = newItem.hpBonus - oldItem.hpBonus;
        diff[1] = newItem.rageBonus - oldItem.rageBonus;
        diff[2] = newItem.attackLowBonus - oldItem.attackLowBonus + newItem.attackHighBonus - oldItem.attackHighBonus;
        diff[3] = newItem.defenseBonus - oldItem.defenseBonus;
        diff[4] = newItem.hitBonus - oldItem.hitBonus;
        diff[5] = newItem.dodgeBonus - oldItem.dodgeBonus;
        return diff;
    }

    /**
     * Lets the player select up to maxCount neighbouring targets.
     * @return the selected targets, or null when cancelled
     */
    public static Combatant[] selectCombatants(Combatant[] candidates, int maxCount, boolean cancelable)
    {
        // A window of up to maxCount candidates starting at the highlighted index is marked
        // selected, wrapping past the end to the start: 5 candidates, count 3 and index 3 select
        // 3, 4 and 0. Keys 1 and 16 move the highlight cyclically and set the title to that
        // candidate's status text. Empty candidates or maxCount 0 return an empty array without a
        // loop.
        int n = 0;
        System.out.println("srcRole.length= " + candidates.length);
        Combatant[] result;
        if (candidates.length != 0 && maxCount != 0) {
            GameScreen.clearKeys();
            int count = Math.min(maxCount, candidates.length);
            Vector chosen = new Vector();
            int index;
            // A hero with id 0 in front is passed over as the first highlight when another
            // candidate exists.
            if (candidates[0] instanceof Hero && candidates[0].id == 0 && candidates.length > 1) {
                index = 1;
            } else {
                index = 0;
            }
            setTitleText(candidates[index].getStatusText());
            int done = 0;
            while (done == 0) {
                GameScreen.beginInput();
                if (GameScreen.isRepeated(128)) {}
                if (GameScreen.isRepeated(1)) {
                    index--;
                    if (index < 0) {
                        index += candidates.length;
                    }
                    setTitleText(candidates[index].getStatusText());
                } else if (GameScreen.isRepeated(16)) {
                    index = (index + 1) % candidates.length;
                    setTitleText(candidates[index].getStatusText());
                } else if (GameScreen.isConfirm()) {
                    // Confirm collects the flags set on the previous frame, which match what was
                    // drawn.
                    for (int m = 0; m < candidates.length; m++) {
                        if (candidates[m].isSelected) {
                            chosen.addElement(candidates[m]);
                        }
                    }
                    done = 1;
                } else if (cancelable && GameScreen.isBack()) {
                    // Back clears every flag and returns null; this only happens when cancelable.
                    for (int m = 0; m < candidates.length; m++) {
                        candidates[m].isSelected = false;
                    }
                    GameScreen.endInput();
                    return null;
                }
                GameScreen.endInput();
                for (int m = 0; m < candidates.length; m++) {
                    // m below count - (length - index) is a wrapped slot from the start of the
                    // array; otherwise m is kept only inside index .. index + count - 1.
                    if (m >= count - (candidates.length - index) && (m < index || m >= index + count)) {
                        candidates[m].isSelected = false;
                    } else {
                        candidates[m].isSelected = true;
                    }
                }
                drawBattleScene(Game.graphics);
                if (candidates[index] instanceof Hero) {
                    Painter.drawPartyStatus(screenGraphics, partyHeroes, candidates[index].id);
                } else {
                    Painter.drawEnemyInfo(screenGraphics, candidates[index]);
                }
                flushAndRefresh();
            }
            // All flags are cleared before returning so later drawing shows no leftover selection.
            for (int m = 0; m < candidates.length; m++) {
                candidates[m].isSelected = false;
            }
            result = new Combatant[chosen.size()];
            for (; n < chosen.size(); n++) {
                result[n] = (Combatant) chosen.elementAt(n);
            }
        } else {
            result = new Combatant[0];
        }
        return result;
    }

    /**
     * Does nothing without notes. Keys 64 and 4 page between Game.notes entries and reset the
     * scroll, keys 1 and 16 scroll when a note has more lines than fit in 124 pixels, and back
     * leaves. Game.noteMaxRead keeps the highest note index reached, also on exit.
     */
    public static void showNotes() {
        if (Game.noteCount > 0) {
            String[] lines = GameUtil.splitByBar(Game.notes[Game.noteIndex], 131);
            int lineCount = lines.length;
            int rows = 124 / GameScreen.lineHeight;
            int top = 0;
            int done = 0;
            while (done == 0) {
                GameScreen.beginInput();
                if (GameScreen.isRepeated(64)) {
                    if (Game.noteIndex > 0) {
                        Game.noteIndex--;
                        lines = GameUtil.splitByBar(Game.notes[Game.noteIndex], 131);
                        lineCount = lines.length;
                        top = 0;
                    }
                } else if (GameScreen.isRepeated(4)) {
                    if (Game.noteIndex < Game.noteCount - 1) {
                        Game.noteIndex++;
                        Game.noteMaxRead = (short) Math.max(Game.noteMaxRead, Game.noteIndex);
                        lines = GameUtil.splitByBar(Game.notes[Game.noteIndex], 131);
                        lineCount = lines.length;
                        top = 0;
                    }
                } else if (GameScreen.isRepeated(16)) {
                    if (lineCount > rows && top < lineCount - rows) {
                        top++;
                    }
                } else if (GameScreen.isRepeated(1)) {
                    if (lineCount > rows && top > 0) {
                        top--;
                    }
                } else if (GameScreen.isBack()) {
                    done = 1;
                }
                GameScreen.endInput();
                Painter.drawTitleBar(screenGraphics, (byte) 6, (byte) -1, (byte) 2);
                Painter.drawNotePage(screenGraphics, Game.noteIndex, Game.noteCount, lines, top, rows);
                flushAndRefresh();
            }
            Game.noteMaxRead = (short) Math.max(Game.noteMaxRead, Game.noteIndex);
        }
    }

    /**
     * Two modes. In the slot list keys 1 and 16 move between slots 0 to 5, where slot 5 is
     * reachable only while it holds an item; keys 64 and 4 switch heroes and send slots 4 and 5
     * back to 0; confirm on slots 0 to 4 opens the candidate grid; back returns true. In the 2-row
     * by 7-column grid confirm offers replace or remove, remove alone, or equip alone depending on
     * what is picked and worn, and back returns to the slot list.
     */
    private static boolean runEquipMenu() {
        int frame = 0;
        Hero hero = roles[0];
        int[] cursor = {0, 0};
        UnitData[] equipment = hero.getEquipAll();
        UnitData[] options = null;
        for (int i = 0; i < Painter.previewActors.length; i++) {
            // Painter.previewActors must exist, so loadRoles has to run before this screen.
            Painter.previewActors[i].restartAt(1, false, false, true, false, Painter.LEFT + 43, 186);
        }
        UnitData empty = new UnitData();
        UnitData current = null;
        int choosing = 0;
        int slot = 0;
        int roleIndex = 0;
        while (true) {
            GameScreen.beginInput();
            if (choosing != 0) {
                if (!moveGridCursor(cursor, 2, 7, options.length)) {
                    if (GameScreen.isConfirm()) {
                        UnitData picked = pickItemAt(options, cursor);
                        int action;
                        // Action codes line up across the three menus: 0 equips the picked item, 1
                        // removes the worn one, 2 cancels; the +1 shifts make the shorter menus
                        // follow that scheme, and -1 stays -1.
                        if (picked != null && equipment[slot] != null) {
                            action = chooseMenuOption(null, "替换|卸下|取消");
                        } else if (picked == null && equipment[slot] != null) {
                            action = chooseMenuOption(null, "卸下|取消");
                            if (action >= 0) {
                                action++;
                            }
                        } else {
                            // Picking an empty cell while the slot is empty does nothing.
                            if (picked == null || equipment[slot] != null) {
                                GameScreen.endInput();
                                continue;
                            }
                            action = chooseMenuOption(null, "装备|取消");
                            if (action == 1) {
                                action++;
                            }
                        }
                        if (action == 0 || action == 1) {
                            if (action == 1) {
                                picked = null;
                            }
                            // An item the hero cannot use (mode 2 check) shows the reason and
                            // leaves the grid open; removal skips this check.
                            if (picked != null && !hero.canAfford(2, picked)) {
                                showMessage(screenGraphics, hero.lastFailReason, -1, 0);
                                GameScreen.endInput();
                                continue;
                            }
                            // After the change the worn list and the candidates are rebuilt, and
                            // since choosing was 1 the toggle returns to the slot list.
                            hero.changeEquip(slot, picked);
                            equipment[slot] = picked;
                            equipment = hero.getEquipAll();
                            Game.playerData.getEquipsByTypes(new int[]{slot});
                            options = hero.getEquipOptions(slot);
                            if (choosing == 0) {
                                choosing = 1;
                            } else {
                                choosing = 0;
                            }
                        }
                        GameScreen.endInput();
                        continue;
                    }
                    if (GameScreen.isBack()) {
                        current = null;
                        choosing = 0;
                    }
                }
            } else {
                if (GameScreen.isBack()) {
                    return true;
                }
                if (GameScreen.isConfirm() && slot < 5) {
                    if (choosing == 0) {
                        choosing = 1;
                    } else {
                        choosing = 0;
                    }
                    if (choosing != 0) {
                        cursor[1] = 0;
                        cursor[0] = 0;
                        options = hero.getEquipOptions(slot);
                    }
                    current = hero.getEquipItem(slot);
                } else if (GameScreen.isPressed(1)) {
                    if (slot > 0) {
                        slot--;
                    }
                } else if (GameScreen.isPressed(16)) {
                    if (slot < 5) {
                        slot++;
                    }
                    // Slot 5 is skipped while it holds nothing, so the cursor stays on 4.
                    if (slot == 5 && equipment[5] == null) {
                        slot = 4;
                    }
                } else if (GameScreen.isPressed(64)) {
                    if (roleIndex > 0) {
                        roleIndex--;
                    }
                    hero = roles[roleIndex];
                    equipment = hero.getEquipAll();
                    if (slot >= 4) {
                        slot = 0;
                    }
                } else if (GameScreen.isPressed(4)) {
                    if (roleIndex + 1 < roles.length) {
                        roleIndex++;
                    }
                    hero = roles[roleIndex];
                    equipment = hero.getEquipAll();
                    if (slot >= 4) {
                        slot = 0;
                    }
                }
            }
            GameScreen.endInput();
            frame++;
            Painter.drawTitleBar(screenGraphics, (byte) 1, (byte) -1, (byte) 2);
            // The frame value is held at 0 while the grid is open, stopping the slot animation.
            Painter.drawEquipScreen(screenGraphics, roles, roleIndex, 3, 2, equipment, slot, choosing != 0 ? 0 : frame);
            if (choosing != 0) {
                // With a real candidate under the cursor the comparison shows the worn item
                // against it; on a spare cell it compares against an empty UnitData.
                if (cursor[1] < options.length && slot < 5) {
                    Painter.drawEquipCompare(screenGraphics, hero, current, options[cursor[1]]);
                    Painter.drawEquipCandidates(screenGraphics, 2, 7, cursor[0], cursor[1], slot, options, frame, options[cursor[1]]);
                    Painter.drawKeyHints(screenGraphics, (byte) 6, (byte) 2);
                } else {
                    Painter.drawEquipCompare(screenGraphics, hero, current, empty);
                    Painter.drawEquipCandidates(screenGraphics, 2, 7, cursor[0], cursor[1], slot, options, frame, null);
                    Painter.drawKeyHints(screenGraphics, (byte) 7, (byte) 2);
                }
            } else {
                Painter.drawEquipCompare(screenGraphics, hero, null, equipment[slot]);
                Painter.drawEquipSlot(screenGraphics, hero, equipment[slot], slot);
                Painter.drawKeyHints(screenGraphics, (byte) 6, (byte) 2);
            }
            flushAndRefresh();
        }
    }

    /**
     * Two levels. On the tab strip keys 1 and 16 switch among four tabs with clamping, confirm or
     * key 4 enter the grid at the first cell, and back returns true. In the 6 by 5 grid moves
     * update the selection, confirm runs handleItemAction, and back, or key 64 on the very first
     * cell, returns to the tabs with the selection cleared.
     */
    private static boolean runInventoryMenu() {
        UnitData[] items = getItemsForTab(0);
        // cursor[1] is -1 while on the tabs, which pickItemAt turns into a null selection.
        int[] cursor = {0, -1};
        int inList = 0;
        UnitData selected = null;
        int tab = 0;
        int frame = 0;
        while (true) {
            GameScreen.beginInput();
            if (inList != 0) {
                if (cursor[0] == 0 && cursor[1] == 0 && GameScreen.isPressed(64)) {
                    inList = inList == 0 ? 1 : 0;
                    cursor[1] = -1;
                    selected = null;
                } else if (items != null && moveGridCursor(cursor, 6, 5, items.length)) {
                    selected = pickItemAt(items, cursor);
                } else if (GameScreen.isConfirm()) {
                    if (handleItemAction(tab, selected)) {
                        // After an action the tab's list is rebuilt; a cursor now past the end
                        // jumps back to the first cell.
                        items = getItemsForTab(tab);
                        if (cursor[1] >= items.length) {
                            cursor[0] = 0;
                            cursor[1] = 0;
                        }
                        selected = pickItemAt(items, cursor);
                    }
                } else if (GameScreen.isBack()) {
                    inList = inList == 0 ? 1 : 0;
                    cursor[1] = -1;
                    selected = null;
                }
            } else if (GameScreen.isPressed(1)) {
                tab = GameUtil.clamp(tab - 1, 0, 3);
                items = getItemsForTab(tab);
            } else if (GameScreen.isPressed(16)) {
                tab = GameUtil.clamp(tab + 1, 0, 3);
                items = getItemsForTab(tab);
            } else if (!GameScreen.isConfirm() && !GameScreen.isPressed(4)) {
                if (GameScreen.isBack()) {
                    return true;
                }
            } else {
                cursor[0] = 0;
                cursor[1] = 0;
                selected = pickItemAt(items, cursor);
                inList = inList == 0 ? 1 : 0;
            }
            GameScreen.endInput();
            frame++;
            Painter.drawTitleBar(screenGraphics, (byte) 5, (byte) 8, (byte) 2);
            Painter.drawInventory(screenGraphics, 6, 5, tab, cursor[0], cursor[1], items, frame, selected);
            flushAndRefresh();
        }
    }

    /**
     * Shows the back buffer and waits for the next frame.
     */
    public static void flushAndRefresh() {
        // Every loop in this class ends its frame here, so Game.frameDelay sets the pace of all of
        // them.
        gameCanvas.flush();
        Game.frameDelay();
    }

    /**
     * Skill upgrade screen: loads roles, lists the first hero's known skills from table 2, and
     * shows three rows at a time like pickSkill. Keys 64 and 4 switch heroes with clamping and
     * reload the list; confirm opens confirmLevelUp when the hero's levelUpFlags allow that
     * position and rebuilds the list after a purchase; back leaves.
     */
    public static void runSkillMenu() {
        loadRoles();
        int[] cursor = {0, 0};
        UnitData[] skills = ItemDatabase.findItems(2, roles[0].knownSkillIds, 29360128);
        int roleIndex = 0;
        int frame = 0;
        int running = 1;
        while (running != 0) {
            GameScreen.beginInput();
            if (GameScreen.isRepeated(1)) {
                if (cursor[1] > 0) {
                    cursor[1]--;
                    if (cursor[0] > cursor[1]) {
                        cursor[0]--;
                    }
                }
            } else if (GameScreen.isRepeated(16)) {
                if (cursor[1] + 1 < skills.length) {
                    cursor[1]++;
                    if (cursor[0] + 2 < cursor[1]) {
                        cursor[0]++;
                    }
                }
            } else if (GameScreen.isRepeated(64)) {
                roleIndex = GameUtil.clamp(roleIndex - 1, 0, roles.length - 1);
                skills = ItemDatabase.findItems(2, roles[roleIndex].knownSkillIds, 29360128);
                cursor[1] = 0;
                cursor[0] = 0;
            } else if (GameScreen.isRepeated(4)) {
                roleIndex = GameUtil.clamp(roleIndex + 1, 0, roles.length - 1);
                skills = ItemDatabase.findItems(2, roles[roleIndex].knownSkillIds, 29360128);
                cursor[1] = 0;
                cursor[0] = 0;
            } else if (GameScreen.isConfirm()) {
                // levelUpFlags is indexed by list position, so it must match the order returned by
                // findItems.
                if (cursor[1] < skills.length && roles[roleIndex].levelUpFlags[cursor[1]]
                        && confirmLevelUp(screenGraphics, skills[cursor[1]], roles[roleIndex])) {
                    skills = ItemDatabase.findItems(2, roles[roleIndex].knownSkillIds, 29360128);
                }
            } else if (GameScreen.isBack()) {
                running = 0;
            }
            GameScreen.endInput();
            Painter.drawTitleBar(screenGraphics, (byte) 7, (byte) 0, (byte) 2);
            Painter.drawSkillScreen(screenGraphics, roles, roleIndex, skills, cursor[0], cursor[1], frame);
            flushAndRefresh();
            frame++;
        }
    }

    public static void initMenus() {
        // The main menu shows keys 0, 1, 3, 2 and 5 in that order, so position 2 runs key 3 and
        // position 3 runs key 2. Must run before runMainMenu and runSystemMenu.
        menuKeys = new byte[]{0, 1, 3, 2, 5};
        // In-game system menu: each entry is an action code for handleSystemMenuAction and an
        // index into systemMenuLabels.
        menuOrder = new int[]{0, 1, 2, 8, 7, 3, 5, 6};
    }

    public static void noopMenu() {}

    /**
     * Copies the first heroCount heroes into a new roles array on each call; the three preview
     * actors are created only when none exist, each set to animation 1.
     */
    public static void loadRoles() {
        roles = new Hero[Game.playerData.heroCount];
        for (int i = 0; i < roles.length; i++) {
            roles[i] = Game.playerData.heroes[i];
        }
        if (Painter.previewActors == null) {
            Painter.previewActors = new Actor[3];
            for (int i = 0; i < Painter.previewActors.length; i++) {
                if (i == 0) {
                    Painter.previewActors[i] = new Actor("a_role01", 0, true);
                } else if (i == 1) {
                    Painter.previewActors[i] = new Actor("a_role02", 0, true);
                } else if (i == 2) {
                    Painter.previewActors[i] = new Actor("a_npc08", 0, true);
                }
                Painter.previewActors[i].setAnim(1, true);
            }
        }
    }

    /**
     * Undoes loadRoles: disposes the preview actors, clears and drops roles, releases cache group
     * 2 and sets the canvas layer to 0. Screens that read roles cannot run after this until
     * loadRoles is called again.
     */
    public static void clearMenuRoles() {
        if (Painter.previewActors != null) {
            for (int i = 0; i < Painter.previewActors.length; i++) {
                Painter.previewActors[i].dispose();
            }
        }
        Painter.previewActors = null;
        GameUtil.clearArray(roles);
        roles = null;
        Game.releaseCache(2);
        gameCanvas.setLayer(0);
    }

    /**
     * Status hub: loads roles, plays the opening transition, then keys 1 and 16 move among five
     * entries (clamped) and confirm opens the role, equipment, inventory, finished-quest or
     * active-quest screen, each returning here; back plays the closing transition.
     */
    public static void runStatusMenu() {
        loadRoles();
        Painter.drawMenuTransition(screenGraphics, 60, 15, true);
        Painter.clearScreen(screenGraphics);
        Painter.drawStatusMenu(screenGraphics, 360, 350, 0);
        flushAndRefresh();
        int running = 1;
        int index = 0;
        while (running != 0) {
            GameScreen.beginInput();
            if (GameScreen.isConfirm()) {
                if (settingsValues[1] == 0) {
                    // The dimming overlay is shown for one frame before the submenu takes over,
                    // only when settings row 1 is 0.
                    Painter.fillTranslucent(screenGraphics, 0, 0, 360, 360, Integer.MIN_VALUE);
                    flushAndRefresh();
                }
                switch (index) {
                    case 0:
                        runRoleMenu();
                        break;
                    case 1:
                        runEquipMenu();
                        break;
                    case 2:
                        runInventoryMenu();
                        break;
                    case 3:
                        runQuestMenu(true);
                        break;
                    case 4:
                        runQuestMenu(false);
                        break;
                    default:
                        break;
                }
            } else if (GameScreen.isBack()) {
                running = 0;
            } else if (GameScreen.isRepeated(1)) {
                // Index 3 lists the finished quests and 4 the active ones.
                index = GameUtil.clamp(index - 1, 0, 4);
            } else if (GameScreen.isRepeated(16)) {
                index = GameUtil.clamp(index + 1, 0, 4);
            }
            GameScreen.endInput();
            Painter.clearScreen(screenGraphics);
            Painter.drawStatusMenu(screenGraphics, 360, 350, index);
            flushAndRefresh();
        }
        Painter.drawMenuTransition(screenGraphics, 60, 15, false);
    }

    /**
     * Two views for the hero chosen with keys 64 and 4: a status view and a 4-row skill list.
     * Confirm in the status view opens the list; back in the list returns to status, and back in
     * status returns true. Hero bounds come from Game.playerData.heroCount, which loadRoles also
     * used to size roles.
     */
    private static boolean runRoleMenu() {
        Hero hero = roles[0];
        UnitData[] skills = hero.getLearnedSkills();
        int[] cursor = {0, 0};
        int inList = 0;
        int roleIndex = 0;
        int frame = 0;
        while (true) {
            GameScreen.beginInput();
            int nextIndex;
            // In the list, vertical keys go to moveCursor first; horizontal keys still switch
            // heroes, and the list position resets on a switch.
            if (inList != 0 && moveCursor(cursor, 4, skills.length)) {
                nextIndex = roleIndex;
            } else if (GameScreen.isRepeated(64)) {
                if (roleIndex > 0) {
                    nextIndex = roleIndex - 1;
                } else {
                    nextIndex = roleIndex;
                }
            } else if (GameScreen.isRepeated(4)) {
                if (roleIndex < Game.playerData.heroCount - 1) {
                    nextIndex = roleIndex + 1;
                } else {
                    nextIndex = roleIndex;
                }
            } else if (GameScreen.isConfirm()) {
                if (inList != 0) {
                    nextIndex = roleIndex;
                } else {
                    inList = inList == 0 ? 1 : 0;
                    cursor[1] = 0;
                    cursor[0] = 0;
                    nextIndex = roleIndex;
                }
            } else {
                if (GameScreen.isBack()) {
                    if (inList != 0) {
                        if (inList == 0) {
                            inList = 1;
                        } else {
                            inList = 0;
                        }
                        GameScreen.endInput();
                        continue;
                    }
                    return true;
                }
                nextIndex = roleIndex;
            }
            GameScreen.endInput();
            // The new hero and skills are loaded after input, and roleIndex takes nextIndex only
            // after drawing, so the tabs already show the new hero this frame.
            if (nextIndex != roleIndex) {
                hero = roles[nextIndex];
                cursor[1] = 0;
                cursor[0] = 0;
                skills = hero.getLearnedSkills();
            }
            frame++;
            Painter.drawTitleBar(screenGraphics, (byte) 0, (byte) 5, (byte) 2);
            Painter.drawRoleTabs(screenGraphics, roles, nextIndex);
            if (inList != 0) {
                Painter.drawRoleSkills(screenGraphics, hero, skills, cursor[0], cursor[1], frame);
            } else {
                Painter.drawRoleStatus(screenGraphics, roles, nextIndex);
            }
            flushAndRefresh();
            roleIndex = nextIndex;
        }
    }

    /**
     * Handles the markup at the given position: '|' ends the line, '#' followed by a digit selects a color.
     * @return the number of characters used by the markup, 0 for a normal character
     */
    private static int handleTextCode(String text, int direction, int charWidth, int lineHeight, int index) {
        // '|' empties the room in the current row (direction 0) or column (otherwise) by setting
        // it one below a character size, so the next character wraps. '#' must be followed by a
        // decimal digit that indexes Game.textColors, e.g. "#3" selects textColors[3]; any other
        // follower makes Integer.parseInt throw, and a '#' at the very end makes substring throw.
        int length = 0;
        char ch = text.charAt(index);
        if (ch == '|') {
            if (direction == 0) {
                textWidthLeft = charWidth - 1;
            } else {
                textHeightLeft = lineHeight - 1;
            }
            length = 1;
        } else if (ch == '#') {
            int colorIndex = Integer.parseInt(text.substring(index + 1, index + 2), 10);
            textColor = Game.textColors[colorIndex];
            length = 2;
        }
        return length;
    }

    /**
     * Text version of the command ring: draws the battle scene once, shows the six commands as a
     * cancelable menu starting on the given command, and turns the 0-based answer into the same
     * 1-based numbering; command 0 starts on the first entry, choosing index 3 returns 4, and back
     * returns -1.
     */
    public static int chooseBattleCommand(Hero hero, int command) {
        drawBattleScene(screenGraphics);
        int cursor = command <= 0 ? 1 : command;
        int choice = showChoiceMenu(cursor - 1, null, "攻击|技能|物品|防御|商店|破", true, null);
        return choice >= 0 ? choice + 1 : choice;
    }

    /**
     * Counts quests that are started (stage 0 or more) or done; sortQuests and runQuestMenu use it
     * as the size of the front group.
     */
    private static int countActiveQuests(UnitData[] quests) {
        int count = 0;
        for (int i = 0; i < quests.length; i++) {
            if (Game.questStage[quests[i].id] >= 0 || Game.questDone[quests[i].id]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Item picker during battle: the same 5 by 5 grid as pickFromList with the battle scene behind
     * it.
     */
    public static UnitData pickItem(UnitData[] items, Hero hero) {
        return pickFromList(items, 5, 5, true);
    }

    /**
     * Draws a full-width 32-pixel frame ending at bottom with the text centred in it, shadow color
     * 16777215 and text color 0.
     */
    public static void drawBanner(Graphics graphics, String text, int bottom) {
        Painter.drawFrame(graphics, 0, bottom - 32, 360, 32);
        drawShadowedText(graphics, text, 180, bottom - 32 + 16, 16777215, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * ui_18.png holds 12 equal cells: digits 0 to 9, then ':' (also the full-width colon) and '/'.
     * Separators are drawn one pixel to the left and the next glyph follows one more pixel closer,
     * so digits advance digitW + 1 and separators digitW - 1; with digitW 8, "1:2" puts the glyphs
     * at x, x + 8 and x + 16.
     */
    public static void drawSmallDigits(Graphics graphics, String text, int x, int y) {
        Image digits = Game.loadImage("/ui_18.png");
        int digitW = digits.getWidth() / 12;
        for (int i = 0; i < text.length(); i++) {
            int index;
            if (text.charAt(i) != ':' && text.charAt(i) != '：') {
                if (text.charAt(i) == '/') {
                    index = 11;
                } else {
                    index = text.charAt(i) - 48;
                }
            } else {
                index = 10;
            }
            if (index > 9) {
                x--;
            }
            gameCanvas.drawRegion(digits, index * digitW, 0, digitW, digits.getHeight(), 0, x, y, 0);
            if (index > 9) {
                x--;
            }
            x += digitW + 1;
        }
    }

    /**
     * With a distinct outline color the text is drawn at all eight one-pixel neighbours first,
     * then in the main color; equal colors skip the outline.
     */
    public static void drawBorderedText(Graphics graphics, String text, int x, int y, int outlineColor, int color, int anchor) {
        if (outlineColor != color) {
            graphics.setColor(outlineColor);
            Game.canvas.drawString(graphics, text, x + 1, y, anchor);
            Game.canvas.drawString(graphics, text, x - 1, y, anchor);
            Game.canvas.drawString(graphics, text, x, y + 1, anchor);
            Game.canvas.drawString(graphics, text, x, y - 1, anchor);
            Game.canvas.drawString(graphics, text, x - 1, y - 1, anchor);
            Game.canvas.drawString(graphics, text, x + 1, y - 1, anchor);
            Game.canvas.drawString(graphics, text, x - 1, y + 1, anchor);
            Game.canvas.drawString(graphics, text, x + 1, y + 1, anchor);
        }
        graphics.setColor(color);
        Game.canvas.drawString(graphics, text, x, y, anchor);
    }

    /**
     * Aligns the digit string on x, centred or right-aligned, using digitW times the length, and
     * centres it vertically on y.
     */
    public static void drawSmallDigitsAligned(Graphics graphics, String text, int x, int y, boolean centered) {
        Image digits = Game.loadImage("/ui_18.png");
        int digitW = digits.getWidth() / 12;
        drawSmallDigits(graphics, text, x - (centered ? digitW * text.length() / 2 : digitW * text.length()), y - digits.getHeight() / 2);
    }

    /**
     * Runs the main menu entry at the given position.
     * @return true when the main menu should close
     */
    private static boolean handleMenuAction(Graphics graphics, int index) {
        // Key 0 starts a new game and closes. Key 1 closes only after a successful load; a failed
        // load falls into default and keeps the menu. Keys 2, 3 and 4 show the about screen, help
        // text or sound settings and keep the menu. Keys 5, 6 and 7 call Game.destroy and close; 5
        // may then ask whether to open a link, while 6 and 7 open one first. Key 8 opens a link
        // and closes and destroys only when that succeeded.
        boolean done = true;
        switch (menuKeys[index]) {
            case 0:
                Game.startNewGame();
                break;
            case 1:
                if (Game.loadGame()) {
                    break;
                }
            default:
                done = false;
                break;
            case 2:
                try {
                    // An unavailable device API is printed to the error stream and the menu stays
                    // open, as on success.
                    APIBridge.getDeviceUtil().showAbout(Display.getDisplay(GameMIDlet.instance));
                    done = false;
                    break;
                } catch (APINotAvailableException exception) {
                    exception.printStackTrace();
                    done = false;
                    break;
                }
            case 3:
                showHelpText(graphics, GameUtil.getInfoText((byte)0), false);
                done = false;
                break;
            case 4:
                {
                    runSoundSettings(graphics);
                    done = false;
                    break;
                }
            case 5:
                Game.destroy();
                if (GameUtil.moreGamesEnabled() && !GameUtil.linkBlocked && showConfirmDialog(graphics,
                        "更多游戏心得，|百万经典大作|尽在wap.novagame.example|是否跳转Nova官网？", false)) {
                    GameUtil.openUrl(GameUtil.getInfoText((byte)21), true);
                }
                break;
            case 6:
                {
                    GameUtil.openUrl(GameUtil.getInfoText((byte)21), true);
                    Game.destroy();
                    break;
                }
            case 7:
                {
                    GameUtil.openUrl(GameUtil.getInfoText((byte)22), true);
                    Game.destroy();
                    break;
                }
            case 8:
                done = GameUtil.openUrl(GameUtil.getInfoText((byte)20), true);
                if (done) {
                    Game.destroy();
                }
                break;
        }
        return done;
    }

    public static boolean showLongMessage(Graphics graphics, String text, boolean unused)
    {
        // Same scrolling text as showConfirmDialog with another title bar variant, except that
        // confirm is ignored while GameScreen.confirmBlocked is set; back returns false.
        boolean result = true;
        String[] lines = GameUtil.splitLines(text, '|', WIDTH - 25);
        int rows = 184 / GameScreen.lineHeight;
        int top = 0;
        while (true) {
            GameScreen.beginInput();
            if (GameScreen.isRepeated(1) && top > 0) {
                top--;
            }
            if (GameScreen.isRepeated(16) && top + rows < lines.length) {
                top++;
            }
            if (GameScreen.isConfirm() && !GameScreen.confirmBlocked) {
                return result;
            }
            if (GameScreen.isBack()) {
                break;
            }
            GameScreen.endInput();

            Painter.drawTitleBar(graphics, (byte) -2, (byte) 3, (byte) 1);
            for (int i = 0; i < rows; i++) {
                graphics.setColor(16041818);
                if (top + i >= lines.length) {
                    break;
                }
                gameCanvas.drawString(graphics, lines[top + i], 180, GameScreen.lineHeight * i + 85, Graphics.HCENTER);
            }
            flushAndRefresh();
        }
        result = false;
        return result;
    }

    /**
     * Waits for confirm or back and returns true for confirm.
     */
    public static boolean waitForKey() {
        return waitForConfirmOrBack(false);
    }

    /**
     * @return the chosen role, or null when cancelled
     */
    public static Hero pickRole()
    {
        // Lists the names in roles as a cancelable menu, so roles must be loaded; the chosen hero
        // or null comes back.
        String[] names = new String[roles.length];
        for (int i = 0; i < roles.length; i++) {
            names[i] = roles[i].name;
        }
        int choice = runMenuLoop(0, null, names, true, null);
        return choice >= 0 ? roles[choice] : null;
    }

    /**
     * Mask 68 is 4 | 64; true on a fresh press or when the key has been held more than 230 ms past
     * GameScreen.pressTime, which gives auto-repeat.
     */
    public static boolean isLeftOrRightRepeated() {
        if ((GameScreen.isPressed(68))
                || ((GameScreen.isHeld(68)) &&
                        (System.currentTimeMillis() - GameScreen.pressTime > 230L)))
            return true;
        return false;
    }

    /**
     * Same test for mask 17, keys 1 and 16.
     */
    public static boolean isUpOrDownRepeated() {
        if ((GameScreen.isPressed(17))
                || ((GameScreen.isHeld(17)) &&
                        (System.currentTimeMillis() - GameScreen.pressTime > 230L)))
            return true;
        return false;
    }


    /**
     * Battle setup: creates the command ring sprite at the screen centre, gathers the party and
     * loads the backdrop. The party is built in two passes, first counting up to three recruited
     * heroes and then filling them in hero order; recruited heroes at 0, 2, 3 and 5 give a party
     * of 0, 2 and 3.
     */
    public static void initBattleState() {
        GameUi.battleSprite = new Actor("a_zhiling", 0, true);
        battleSprite.posX = 180;
        battleSprite.posY = 180;
        battleSprite.setAnim(1, true);
        battleSprite.flipX = false;
        PlayerData playerData = Game.playerData;
        int count = 0;
        for (int i = 0; i < playerData.heroCount; i++) {
            if (Game.playerData.heroes[i].recruited && count < 3) {
                count++;
            }
        }
        partyHeroes = new Hero[count];
        int k = 0;
        for (int i = 0; i < playerData.heroCount; i++) {
            if (Game.playerData.heroes[i].recruited && k < count) {
                partyHeroes[k] = Game.playerData.heroes[i];
                k++;
            }
        }
        // The concatenation yields "/b_bat3.png".
        bgImage = Game.loadImage("/b_bat" + 3 + ".png");
        bgColor = (new int[]{ 0, 5777943, 5600906, 14734686, 14734686 })[3];
        // The second assignment leaves bgColor at 0.
        bgColor = 0;
    }


    /**
     * Drops battle images and the party, disposes the ring sprite and releases cache group 2;
     * battleSprite must still exist, so each call needs an initBattleState before it.
     */
    public static void releaseBattleState() {
        tempImage = null;
        bgImage = null;
        tempImage2 = null;
        partyHeroes = null;
        battleSprite.dispose();
        battleSprite = null;
        Game.releaseCache(2);
    }

    /**
     * Stops shaking and sets the flash color back to 0; flashCount is left as it is.
     */
    public static void resetFlashState()
    {
        shakeCount = 0;
        shakeX = false;
        shakeY = false;
        flashColor = 0;
    }

    /**
     * Empty hook; drawBattleScene calls it during the last flash frames.
     */
    public static void noopFlash(){}


    /**
     * Loads the sparkle sheet and allocates liziCount rows of five shorts only when none exist,
     * seeding each row; column 4 starts at 0. Must run before drawSparkles.
     */
    public static void initSparkles()
    {
        if (lizi == null)
        {
            liziImage = Game.loadImage("/u_lizi.png");
            int[] dims = { liziCount, 5 };
            lizi = (short[][]) Array.newInstance(short.class, dims);
            for (int i = 0; i < lizi.length; i++) {
                initSparkle(i);
            }
        }
    }


    /**
     * Drops the sparkle sheet and array; the next initSparkles builds them again.
     */
    public static void releaseSparkles()
    {
        liziImage = null;
        lizi = null;
    }

    /**
     * Drops the particle area and array; showCgScene calls this on both of its exits.
     */
    private static void releaseParticles() {
        particleRect = null;
        particles = null;
    }

    /**
     * Draws speedImage four times around (180 + speedX, 180 + speedY), each copy anchored at a
     * different corner of that point with its own GameScreen.transform flag pair, so the four
     * copies meet at the point. loadSpeedImage must run first.
     */
    public static void drawSpeedImage() {
        int x = speedX + 180;
        int y = speedY + 180;
        gameCanvas.drawImage(speedImage, GameScreen.transform(true, false), x, y, Graphics.BOTTOM | Graphics.RIGHT);
        gameCanvas.drawImage(speedImage, GameScreen.transform(false, false), x, y, Graphics.BOTTOM | Graphics.LEFT);
        gameCanvas.drawImage(speedImage, GameScreen.transform(true, true), x, y, Graphics.TOP | Graphics.RIGHT);
        gameCanvas.drawImage(speedImage, GameScreen.transform(false, true), x, y, 0);
    }

    /**
     * Scrolls the credits lines upwards, four lines at a time.
     */
    public static void drawCreditsList() {
        // Runs to the end before returning. Each four-line page scrolls up one pixel per frame for
        // clipH frames while the previous page moves out above it; the clip is (lineHeight + 2) *
        // 4 - 2 high, 70 with lineHeight 16, with its top at 170 minus four line pitches (98) when
        // centred or at 190 otherwise, and the fade band covers the matching half of the screen.
        if (creditsLines == null) {
            return;
        }
        int fadeY;
        if (creditsCentered) {
            fadeY = 0;
        } else {
            fadeY = 180;
        }
        int clipY;
        if (creditsCentered) {
            clipY = 170 - (GameScreen.lineHeight + 2) * 4;
        } else {
            clipY = 190;
        }
        int clipH = (GameScreen.lineHeight + 2) * 4 - 2;
        for (int first = 0; first < creditsLines.length; first += 4) {
            if (first < creditsLines.length) {
                for (int step = 0; step < clipH / 1; step++) {
                    Painter.drawWorld(screenGraphics, Game.world, false);
                    gameCanvas.drawFade(screenGraphics, 0, fadeY, 360, 180, true, 0);
                    for (int line = first - 4; line < creditsLines.length && line < first + 4; line++) {
                        screenGraphics.setColor(56026);
                        GameScreen.setClip(screenGraphics, 0, clipY, 360, clipH);
                        if (line >= 0) {
                            // At step 0 the page's first line sits at the clip's bottom edge;
                            // lines of the previous page are offset upward by up to four line
                            // pitches.
                            int lineY = clipY + clipH - step * 1 + (line - first) * (GameScreen.lineHeight + 2);
                            gameCanvas.drawString(screenGraphics, creditsLines[line], 180, lineY, Graphics.TOP | Graphics.HCENTER);
                        }
                        GameScreen.setClip(screenGraphics, 0, 0, 360, 360);
                    }
                    flushAndRefresh();
                }
            }
        }
    }

    /**
     * Disposes every created sprite and empties its slot, so showSprite creates it again on next
     * use.
     */
    public static void releaseSprites() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].dispose();
                sprites[i] = null;
            }
        }
    }

    /**
     * Blends two RGB colors; step/steps is the share of the second color.
     */
    public static int blendColor(int step, int steps, int from, int to) {
        // Interpolates each 8-bit channel separately with integer division; steps must not be 0,
        // step 0 returns from and step equal to steps returns to. Example: blue 0 to 200 at step 1
        // of 4 gives 50.
        int red = from >> 16 & 0xff;
        int green = from >> 8 & 0xff;
        int blue = from & 0xff;
        return (red + ((to >> 16 & 0xff) - red) * step / steps << 16) + (green + ((to >> 8 & 0xff) - green) * step / steps << 8)
                + (blue + ((to & 0xff) - blue) * step / steps);
    }

    /**
     * Cutscene picture with scrolling text over falling particles on the whole screen: id -1 uses
     * particle mode 6 and one color pair, any other id mode 7 and another. The picture is /u_cg
     * followed by -id, so id -1 loads /u_cg1.png and id -2 /u_cg2.png.
     */
    public static void showCgScene(int id, String text) {
        int mode = id == -1 ? 6 : 7;
        int[] rect = new int[4];
        rect[0] = 0;
        rect[1] = 0;
        rect[2] = 360;
        rect[3] = 360;
        setupParticles(mode, 0, 20, rect);
        Graphics graphics = Game.graphics;
        Image image = Game.loadImage("/u_cg" + -id + ".png");
        String[] lines = GameUtil.splitLines(text, '|', 300);
        // Starting at -20 delays the scrolling text; the continue label and the exit keys become
        // active once next passes 10, after 31 frames.
        int frame = -20;
        int outlineColor = id == -1 ? 6957584 : 21491;
        int color = id == -1 ? 16688933 : 6216446;
        while (true) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 360, 360);
            graphics.drawImage(image, 180, 59, Graphics.TOP | Graphics.HCENTER);
            int next = frame + 1;
            drawScrollList(graphics, frame, lines, 30, 181, 300, 238, outlineColor, color);
            drawParticles(graphics, next);
            if (next > 10) {
                drawContinueButton(graphics);
                GameScreen.beginInput();
                // Either confirm or back ends the scene after releasing the particles.
                if (GameScreen.isConfirm()) {
                    releaseParticles();
                    return;
                }
                if (GameScreen.isBack()) {
                    releaseParticles();
                    return;
                }
                GameScreen.endInput();
            }
            flushAndRefresh();
            frame = next;
        }
    }

    /**
     * Starts sound 1 through GameUtil.playSoundById, loads the menu pictures and sprite on first
     * use, and loops until handleMenuAction reports done. Mask 65 (1 | 64) steps back and mask 20
     * (4 | 16) forward, both wrapping, so back from entry 0 goes to 4; each step restarts the
     * sprite animation. On exit it sets Game mode 0 and releases everything loaded here plus cache
     * group 2.
     */
    public static void runMainMenu(Graphics graphics) {
        GameUtil.playSoundById(1, true);
        if (menuImages == null) {
            menuImages = new Image[3];
            menuImages[0] = Game.loadImage("/c_1.png");
            menuImages[1] = Game.loadImage("/c_2.png");
            menuImages[2] = Game.loadImage("/UI_29.png");
            GameUi.menuSprite = new Actor("ui_27", 0, true);
            GameUi.menuSprite.posX = 360;
            GameUi.menuSprite.posY = 360;
            GameUi.menuSprite.restart(0, true, false, false);
            menuBackImage = Game.loadImage("/UI_30.png");
        }
        menuImages[0].getHeight();
        int width = menuBackImage.getWidth();
        int left = (360 - menuBackImage.getWidth()) / 2;
        boolean done = false;
        int index = 0;
        while (!done) {
            GameScreen.beginInput();
            if (GameScreen.isConfirm()) {
                done = handleMenuAction(graphics, index);
                // After an action the loop reads input again at once, without drawing this frame.
                continue;
            }
            if (GameScreen.isRepeated(65)) {
                GameUi.menuSprite.restart(0, true, false, false);
                if (index <= 0) {
                    index = menuKeys.length;
                }
                index--;
            } else if (GameScreen.isRepeated(20)) {
                GameUi.menuSprite.restart(0, true, false, false);
                if (index < menuKeys.length - 1) {
                    index++;
                } else {
                    index = 0;
                }
            }
            GameScreen.endInput();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 360, 360);
            drawMainMenuFrame(graphics, 3, width, 20, left, 330, index, 0);
            flushAndRefresh();
        }
        Game.setMode(0);
        GameUtil.clearArray(menuImages);
        menuImages = null;
        menuBackImage = null;
        if (GameUi.menuSprite != null) {
            GameUi.menuSprite.dispose();
        }
        GameUi.menuSprite = null;
        Game.releaseCache(2);
    }

    /**
     * Full-screen scrolling text: lines wrap at 335 pixels, rows is how many fit in 331 pixels,
     * keys 1 and 16 scroll one line, and back returns. centered draws on x 180, otherwise at x 10.
     */
    public static void showHelpText(Graphics graphics, String text, boolean centered) {
        graphics.setFont(GameScreen.font);
        String[] lines = GameUtil.splitLines(text, '|', 335);
        int rows = 331 / GameScreen.lineHeight;
        int top = 0;
        int done = 0;
        while (done == 0) {
            GameScreen.beginInput();
            if (GameScreen.isRepeated(1) && top > 0) {
                top--;
            }
            if (GameScreen.isRepeated(16)) {
                if (top + rows < lines.length) {
                    top++;
                }
            } else if (GameScreen.isBack()) {
                done = 1;
            }
            GameScreen.endInput();
            Painter.drawWindow(graphics, 0, 0, 360, 360, 0);
            Painter.drawSoftKeys(graphics, (byte) -1, (byte) 2);
            graphics.setColor(16041818);
            for (int i = 0; i < rows && top + i < lines.length; i++) {
                if (centered) {
                    gameCanvas.drawString(graphics, lines[top + i], 180, GameScreen.lineHeight * i + 10, Graphics.HCENTER);
                } else {
                    gameCanvas.drawString(graphics, lines[top + i], 10, GameScreen.lineHeight * i + 10, 0);
                }
            }
            flushAndRefresh();
        }
    }

    /**
     * Runs an entry of the in-game system menu.
     * @return true when the menu should close
     */
    private static boolean handleSystemMenuAction(Graphics graphics, int action) {
        // Action 0 saves to slot 1; 1 loads and on success resumes and closes; 2, 3, 7 and 8 run
        // purchases 1, 2, 3 and 4, where 2 is refused once Game.expMultiplier is 3 or more, 7 once
        // Game.skipBattle is set, and 8 when every hero is at the last level of Game.levelExp; 5
        // opens the settings, whose result is always false; 6 asks and then returns to scene 0 and
        // closes. Any other code does nothing.
        int allMaxed = 1;
        boolean done = false;
        switch (action) {
            case 0:
                {
                    Game.save(1);
                    break;
                }
            case 1:
                if (Game.loadGame()) {
                    Game.resumeGame();
                    done = true;
                }
                break;
            case 2:
                {
                    if (Game.expMultiplier >= 3) {
                        showMessage(graphics, "当前经验为三倍|已经达到上限|不能重复购买", 10, 0);
                        break;
                    }
                    applyPurchase(graphics, 1);
                    break;
                }
            case 3:
                {
                    applyPurchase(graphics, 2);
                    break;
                }
            case 5:
                done = runSoundSettings(graphics);
                break;
            case 6:
                if (showConfirmDialog(graphics, "是否确定退回主菜单?", false)) {
                    Game.changeScene(0, -1, -1, -1);
                    done = true;
                }
                break;
            case 7:
                {
                    if (Game.skipBattle) {
                        showMessage(graphics, "功能已经开启", 10, 0);
                        break;
                    }
                    applyPurchase(Game.graphics, 3);
                    break;
                }
            case 8:
                {
                    Hero[] heroes = Game.playerData.copyHeroes();
                    for (int i = 0; i < heroes.length; i++) {
                        // Stops at the first hero below the last level of Game.levelExp. The
                        // level-up is only offered in that case.
                        if (heroes[i].level < Game.levelExp.length - 1) {
                            allMaxed = 0;
                            break;
                        }
                    }
                    if (allMaxed == 0) {
                        applyPurchase(Game.graphics, 4);
                        break;
                    }
                    showMessage(Game.graphics, "所有角色均满级，无需升级", 18, 0);
                    break;
                }
            default:
                break;
        }
        return done;
    }

    /**
     * Waits until confirm or back is pressed.
     * @return true for confirm, false for back
     */
    private static boolean waitForConfirmOrBack(boolean unused) {
        // Back is tested before confirm, so when both arrive in the same frame the result is true.
        // The end time goes to lastTickTime.
        int done = 0;
        boolean confirmed = false;
        GameScreen.clearKeys();
        while (done == 0) {
            GameScreen.beginInput();
            if (GameScreen.isBack()) {
                done = 1;
                confirmed = false;
            }
            if (GameScreen.isConfirm()) {
                done = 1;
                confirmed = true;
            }
            GameScreen.endInput();
            Game.frameDelay();
        }
        lastTickTime = System.currentTimeMillis();
        return confirmed;
    }

    /**
     * Cancelable menu from a '|'-separated option text, starting on the first entry; returns the
     * index or -1.
     */
    public static int chooseMenuOption(String title, String options) {
        return showChoiceMenu(0, title, options, true, null);
    }

    /**
     * Draws the title bar at the top of the screen.
     */
    public static void drawHeader(Graphics graphics) {
        // The bar is 30 pixels high when lineHeight exceeds 18, else 24; the gradient is drawn
        // from y -5 inside a clip starting at y 1, two Painter.drawHLine calls use the first two
        // gradient colors, titleText fills the bar, and ui_21.png is drawn at both ends with
        // different transform flags.
        int barHeight;
        if (GameScreen.lineHeight > 18) {
            barHeight = 30;
        } else {
            barHeight = 24;
        }
        int[] colors = {3020801, 16427294, 9524230, 3020801, 3496029};
        GameScreen.setClip(graphics, 0, 1, 360, barHeight);
        gameCanvas.drawGradientRect(graphics, 0, -5, 360, barHeight + 5, colors, true);
        Painter.prepareHeader();
        Painter.drawHLine(graphics, 1, 0, 358, colors[0]);
        Painter.drawHLine(graphics, 1, 1, 358, colors[1]);
        int[] titleColors = {16753701, 4797734};
        Painter.drawTitleText(graphics, titleText, 5, 2, 350, barHeight - 4, 0, titleColors, false);
        Image corner = Game.loadImage("/ui_21.png");
        gameCanvas.drawImage(corner, GameScreen.transform(true, true), 0, barHeight - 6, 0);
        gameCanvas.drawImage(corner, GameScreen.transform(false, true), 360, barHeight - 6, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Advances and draws every particle for particleMode. Falling and rising modes hide particles
     * still outside the area on their entry side and respawn those that leave on the far side or
     * sideways; mode 2 climbs a fixed 3 pixels while in the lower half. Mode 3 respawns at the
     * centre once outside the area. Modes 4 and 5 take positions from GameUtil.cosineValue and
     * sineValue and never respawn.
     */
    private static void drawParticles(Graphics graphics, int frame) {
        Image image = Game.loadImage("/u_lizi.png");
        for (int i = 0; i < particleCount; i++) {
            switch (particleMode) {
                case 0:
                case 1:
                case 2:
                case 6:
                case 7:
                    particles[i][0] += particles[i][2];
                    if (2 == particleMode && particles[i][1] > particleRect[1] + particleRect[3] / 2) {
                        particles[i][1] -= 3;
                    } else {
                        particles[i][1] += particles[i][3];
                    }
                    if (particles[i][0] >= particleRect[0] && particles[i][0] + 10 <= particleRect[0] + particleRect[2]) {
                        if (particles[i][1] < particleRect[1]) {
                            // Falling modes 0, 6 and 7 spawn above the area, so a particle still
                            // above is simply not drawn yet; rising modes 1 and 2 respawn it.
                            if (particleMode != 1 && particleMode != 2) {
                                continue;
                            }
                            initParticle(i);
                            continue;
                        }
                        if (particles[i][1] + 10 > particleRect[1] + particleRect[3]) {
                            // Mirror case: rising modes spawn below and are not drawn until they
                            // enter, falling modes respawn here.
                            if (particleMode != 0 && particleMode != 6 && particleMode != 7) {
                                continue;
                            }
                            initParticle(i);
                            continue;
                        }
                        // Modes 6 and 7 draw one of two fixed cells chosen by particle parity
                        // instead of the cell chosen in setupParticles.
                        if (particleMode == 6) {
                            if (i % 2 == 0) {
                                gameCanvas.drawRegion(image, 29, 0, 10, 12, 0, particles[i][0], particles[i][1], 0);
                                continue;
                            }
                            gameCanvas.drawRegion(image, 29, 11, 10, 10, 0, particles[i][0], particles[i][1], 0);
                            continue;
                        }
                        if (particleMode == 7) {
                            if (i % 2 == 0) {
                                gameCanvas.drawRegion(image, 11, 22, 10, 10, 0, particles[i][0], particles[i][1], 0);
                                continue;
                            }
                            gameCanvas.drawRegion(image, 21, 23, 10, 8, 0, particles[i][0], particles[i][1], 0);
                            continue;
                        }
                        break;
                    }
                    initParticle(i);
                    continue;
                case 3:
                    particles[i][0] += particles[i][2];
                    particles[i][1] += particles[i][3];
                    if (particles[i][0] >= particleRect[0] && particles[i][1] >= particleRect[1]
                            && particles[i][0] + 10 <= particleRect[0] + particleRect[2]
                            && particles[i][1] + 10 <= particleRect[1] + particleRect[3]) {
                        break;
                    }
                    initParticle(i);
                    continue;
                case 4:
                    {
                        // Mode 4 spreads the particles in phase by particleFrame * i /
                        // particleCount plus frame, placing each on a circle around (174, 174),
                        // the screen centre minus about half a cell.
                        int dx = GameUtil.cosineValue(particleFrame * i / particleCount + frame) / 6;
                        int dy = GameUtil.sineValue(particleFrame * i / particleCount + frame) / 6;
                        particles[i][0] = (short) (dx + 180 - 6);
                        particles[i][1] = (short) (dy + 180 - 6);
                        break;
                    }
                case 5:
                    {
                        // Mode 5 puts particle i on a spiral of radius 88 - 3i at angle frame +
                        // 3i, scaled by >> 8, and also draws a copy at 348 - x, 348 - y, reflected
                        // through the centre.
                        int offset = i * 3;
                        particles[i][0] = (short) ((GameUtil.cosineValue(frame + offset) * (88 - offset) >> 8) + 174);
                        particles[i][1] = (short) (((88 - offset) * GameUtil.sineValue(frame + offset) >> 8) + 174);
                        gameCanvas.drawRegion(image, particleSrcX, particleSrcY, 10, 10, 0, 348 - particles[i][0], 348 - particles[i][1], 0);
                        break;
                    }
                default:
                    break;
            }
            gameCanvas.drawRegion(image, particleSrcX, particleSrcY, 10, 10, 0, particles[i][0], particles[i][1], 0);
        }
        // particleFrame cycles through 1..359 and never rests on 0.
        particleFrame++;
        particleFrame %= 360;
        if (particleFrame == 0) {
            particleFrame = 1;
        }
    }

    /**
     * Quest list of type 6 for finished or 5 for active; an empty or null list returns at once.
     * Quests are sorted with started and done ones first, shown 5 rows at a time, and confirm
     * opens the detail only for rows inside that front group. Back returns false, the only value
     * this method returns.
     */
    private static boolean runQuestMenu(boolean finished) {
        int frame = 0;
        UnitData[] quests = getQuests(finished ? 6 : 5);
        if (quests != null && quests.length != 0) {
            int[] cursor = {0, 0};
            int doneCount = countDoneQuests(quests);
            int activeCount = countActiveQuests(quests);
            sortQuests(quests, activeCount);
            while (true) {
                GameScreen.beginInput();
                if (!moveCursor(cursor, 5, quests.length)) {
                    if (GameScreen.isConfirm()) {
                        if (cursor[1] < quests.length && cursor[1] > -1 && cursor[1] < activeCount) {
                            showQuestDetail(quests[cursor[1]]);
                            GameScreen.endInput();
                            continue;
                        }
                    } else if (GameScreen.isBack()) {
                        return false;
                    }
                }
                GameScreen.endInput();
                frame++;
                Painter.drawTitleBar(screenGraphics, (byte) 3, (byte) 8, (byte) 2);
                if (finished) {
                    Painter.drawQuestList(screenGraphics, doneCount, quests, cursor[0], cursor[1], frame);
                } else {
                    Painter.drawQuestList(screenGraphics, activeCount, quests, cursor[0], cursor[1], frame);
                }
                flushAndRefresh();
            }
        }
        return false;
    }

    /**
     * Draws the battle background with flashing and shaking, then the units and the title bar.
     */
    public static void drawBattleScene(Graphics graphics) {
        // Forced black wins unless BattleScene.mode is 1. Otherwise flashCount is decremented on
        // every call and the flash color fills the screen when the new value is even, so
        // startFlash(2, c), which sets 4, shows plain, flash, plain, flash. The shake counter is
        // pre-decremented only in the normal branch, so flash frames do not use it up.
        if (forceBlack && BattleScene.mode != 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 360, 360);
        } else if (flashCount-- > 0 && flashCount % 2 == 0 && BattleScene.mode != 1) {
            if (flashCount < 3) {
                noopFlash();
            }
            graphics.setColor(flashColor);
            graphics.fillRect(0, 0, 360, 360);
        } else {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, 360, 360);
            int offsetX = 0;
            int offsetY;
            if (--shakeCount > 0) {
                if (shakeY) {
                    if ((shakeCount & 1) == 0) {
                        offsetX = 3;
                    } else {
                        offsetX = -3;
                    }
                }
                if (shakeX) {
                    offsetY = (shakeCount & 1) == 0 ? 3 : -3;
                } else {
                    offsetY = 0;
                }
            } else {
                offsetY = 0;
            }
            int tileWidth = bgImage.getWidth();
            // Tiles cover 360 pixels rounded up, so a 100-pixel tile needs 4; every odd tile uses
            // GameScreen.transform(true, false), and all are aligned to the bottom edge and offset
            // by the shake.
            int tiles = 360 / tileWidth + (360 % tileWidth > 0 ? 1 : 0);
            for (int i = 0; i < tiles; i++) {
                int imageWidth = bgImage.getWidth();
                int imageHeight = bgImage.getHeight();
                int flip;
                if (i % 2 == 0) {
                    flip = 0;
                } else {
                    flip = GameScreen.transform(true, false);
                }
                GameUi.gameCanvas.drawRegion(bgImage, 0, 0, imageWidth, imageHeight, flip, i * tileWidth + offsetX, offsetY + 360, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // Units, the dimming overlay and the title bar are drawn over all three kinds of
        // background.
        Battle.instance.drawUnits();
        if (battleShowing) {
            Painter.fillTranslucent(graphics, 0, 0, 360, 360, Integer.MIN_VALUE);
        }
        drawHeader(graphics);
    }

    public static void setForceBlack(boolean forceBlack)
    {
        GameUi.forceBlack = forceBlack;
    }

    /**
     * Positions 0 and 1 choose centred or lower credits and play them to the end before returning;
     * position 2 and above do nothing. An empty or null text clears the lines, so nothing plays.
     */
    public static void setCreditsText(int position, String text) {
        if (position < 2) {
            creditsCentered = position == 0;
            if (text != null && text.length() > 0) {
                creditsLines = GameUtil.splitLines(text, '|', 350);
            } else {
                creditsLines = null;
            }
            drawCreditsList();
        }
    }

    /**
     * lizi must be set by initSparkles first. Each frame a sparkle may, with a chance from
     * randomUpTo(30 - size class), swap bits 8 and 16 and reverse its horizontal direction, or
     * else by randomUpTo(50) swap bits 2 and 4; it then drifts sideways by its direction times
     * randomRange(1, 4) and falls by randomRange(2, 2). It is drawn from its liziDims cell while
     * in bounds and respawned above once it leaves.
     */
    public static void drawSparkles(Graphics graphics) {
        for (int i = 0; i < lizi.length; i++) {
            if (GameUtil.randomUpTo(30 - lizi[i][2]) == 0) {
                if ((lizi[i][4] & 8) != 0) {
                    lizi[i][4] &= ~8;
                    lizi[i][4] |= 0x10;
                } else {
                    lizi[i][4] &= ~0x10;
                    lizi[i][4] |= 8;
                }
                lizi[i][3] *= -1;
            } else if (GameUtil.randomUpTo(50) == 0) {
                if ((lizi[i][4] & 2) != 0) {
                    lizi[i][4] &= ~2;
                    lizi[i][4] |= 4;
                } else {
                    lizi[i][4] &= ~4;
                    lizi[i][4] |= 2;
                }
            }
            lizi[i][0] += lizi[i][3] * GameUtil.randomRange(1, 4);
            lizi[i][1] += GameUtil.randomRange(2, 2);
            if (lizi[i][0] + 20 >= liziMinX && lizi[i][1] + 20 <= liziRangeY) {
                GameUi.gameCanvas.drawRegion(liziImage, liziDims[lizi[i][2]][0],
                        liziDims[lizi[i][2]][1], liziDims[lizi[i][2]][2],
                        liziDims[lizi[i][2]][3], GameScreen.transform(false, false),
                        lizi[i][0], lizi[i][1], 0);
            } else {
                initSparkle(i);
            }
        }
    }

    /**
     * Builds steps colors from blendColor(i, steps, from, to) for i = 0 .. steps - 1, so the first
     * entry is from and the last stops one step short of to; 5 steps reach 4/5 of the way.
     */
    public static int[] makeGradient(int steps, int from, int to)
    {
        int[] colors = new int[steps];
        for (int i = 0; i < steps; i++) {
            colors[i] = blendColor(i, steps, from, to);
        }
        return colors;
    }

    /**
     * Outlined continue label at (10, 340), near the bottom-left corner.
     */
    private static void drawContinueButton(Graphics graphics) {
        drawBorderedText(graphics, "继续", 10, 340, 12115, 1035179, 0);
    }

    /**
     * Returns a shared array per decimal key from + to + steps, e.g. (5, 0, 12115) gives
     * "0121155"; callers must not modify the cached arrays.
     */
    private static int[] makeGradientCached(int steps, int from, int to)
    {
        String key = "" + from + to + steps;
        int[] colors;
        if (gradientCache.containsKey(key)) {
            colors = (int[]) gradientCache.get(key);
        } else {
            colors = makeGradient(steps, from, to);
            gradientCache.put(key, colors);
        }
        return colors;
    }


    /**
     * Edits a copy of settingsValues over rows 0 to 2, each clamped to settingsMin and
     * settingsMax. Volume changes in row 0 apply at once: value 3 sets 48, and lowering to 0
     * releases the sound. Confirm copies the rows back, sets the volume and calls Game.save(2);
     * back restores the volume from the stored value and restarts sound if above 0. Always returns
     * false, so the system menu stays open.
     */
    private static boolean runSoundSettings(Graphics graphics) {
        int[] values = new int[settingsValues.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = settingsValues[i];
        }
        int settingsRow = 0;
        int frameCount = 0;
        int running = 1;
        while (running != 0) {
            GameScreen.beginInput();
            if (GameScreen.isPressed(1)) {
                settingsRow--;
                settingsRow = GameUtil.clamp(settingsRow, 0, 2);
            }
            if (GameScreen.isPressed(16)) {
                settingsRow++;
                settingsRow = GameUtil.clamp(settingsRow, 0, 2);
            }
            if (GameScreen.isPressed(64)) {
                values[settingsRow]--;
                values[settingsRow] = GameUtil.clamp(values[settingsRow], settingsMin[settingsRow],
                        settingsMax[settingsRow]);
                if (settingsRow == 0) {
                    if (values[settingsRow] == 0) {
                        GameUtil.releaseSound();
                    } else {
                        GameUtil.soundVolume = values[0] * 16;
                        GameUtil.setVolume(GameUtil.soundVolume);
                        GameUtil.restartSound();
                    }
                }
            }
            // Raising row 0 always sets the volume and restarts sound, also when the value was
            // already at its maximum.
            if (GameScreen.isPressed(4)) {
                values[settingsRow]++;
                values[settingsRow] = GameUtil.clamp(values[settingsRow], settingsMin[settingsRow],
                        settingsMax[settingsRow]);
                if (settingsRow == 0) {
                    GameUtil.soundVolume = values[0] * 16;
                    GameUtil.setVolume(GameUtil.soundVolume);
                    GameUtil.restartSound();
                }
            }
            if (GameScreen.isConfirm()) {
                for (int i = 0; i < values.length; i++) {
                    settingsValues[i] = values[i];
                }
                GameUtil.soundVolume = settingsValues[0] * 16;
                Game.save(2);
                running = 0;
            }
            if (GameScreen.isBack()) {
                GameUtil.soundVolume = settingsValues[0] * 16;
                GameUtil.setVolume(GameUtil.soundVolume);
                if (GameUtil.soundVolume > 0) {
                    GameUtil.restartSound();
                }
                running = 0;
            }
            GameScreen.endInput();

            Painter.clearScreen(graphics);
            Painter.drawTitleBar(graphics, (byte) 4, (byte) 0, (byte) 1);
            Painter.drawSettings(graphics, values, settingsRow, frameCount);
            flushAndRefresh();
            frameCount++;
        }
        return false;
    }

    /**
     * The count is doubled because drawBattleScene flashes only on even remaining values, so count
     * flashes alternate with plain frames.
     */
    public static void startFlash(int count, int flashColor)
    {
        GameUi.flashColor = flashColor;
        flashCount = count * 2;
    }

    /**
     * Shows a notice text with three pictures that advance every 25 frames and stop at the last
     * one. Confirm opens a link read from a MIDlet application property and keeps the screen open;
     * back returns true.
     */
    private static boolean runLinkScreen(Graphics graphics) {
        Image[] images = new Image[3];
        for (int i = 0; i < images.length; i++) {
            images[i] = Game.loadImage("/link_" + i + ".png");
        }
        int frameCount = 0;
        int running = 1;
        int imageIndex = 0;
        boolean result = false;
        while (running != 0) {
            GameScreen.beginInput();
            if (GameScreen.isConfirm()) {
                GameUtil.openUrl(GameMIDlet.instance.getAppProperty("Tj1Url"), true);
                result = false;
            } else if (GameScreen.isBack()) {
                running = 0;
                result = true;
            }
            GameScreen.endInput();

            Painter.drawLinkScreen(graphics, "温馨提示：免费下载（不含通信费）游戏过程中会收取部分功能费，具体资费游戏中会提示确认。",
                    images, imageIndex, frameCount);
            flushAndRefresh();
            frameCount++;
            if (frameCount % 25 == 0) {
                imageIndex++;
                imageIndex = GameUtil.clamp(imageIndex, 0, 2);
            }
        }
        return result;
    }

    /**
     * Loads speedImage through Game.loadImageFile and stores the centre offsets drawSpeedImage
     * uses.
     */
    public static void loadSpeedImage(int speedX, int speedY)
    {
        GameUi.speedImage = Game.loadImageFile("/speedImg.png");
        GameUi.speedX = speedX;
        GameUi.speedY = speedY;
    }

    /**
     * Creates the actor for index on first use, sets it to play once at x 298 and 80 pixels above
     * the bottom bar, starts the animation and draws it onto screenGraphics without showing the
     * frame.
     */
    public static void showSprite(int index, int animation)
    {
        if (sprites[index] == null) {
            sprites[index] = new Actor(Game.spriteNames[index], 0, true);
        }
        sprites[index].loopPlayback = false;
        sprites[index].posX = 298;
        sprites[index].posY = 360 - Painter.bottomBarHeight - 80;
        sprites[index].setAnim(animation, true);
        sprites[index].render(screenGraphics);
    }

    /**
     * Shows text in a message box that stays until a key is pressed.
     */
    public static void showStatusMessage(String text) {
        showMessage(screenGraphics, text, -1, 0);
    }

    /**
     * Width of a text without its '#' color codes.
     */
    public static int measureText(String text)
    {
        // Unlike measureTextWidth it uses GameScreen.font, adds no spacing, leaves textColor
        // alone, and counts '|' like any other character; "#1ab" measures width(a) + width(b).
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '#') {
                i += 2;
                continue;
            }
            width += GameScreen.font.charWidth(text.charAt(i));
            i++;
        }
        return width;
    }

    /**
     * Paths starting /000 or not starting /b_ leave bgIndex unchanged; /b_bat3.png sets 3 and a
     * path such as /b_1x.png sets 2.
     */
    public static void checkBattleImage(String path)
    {
        if (!path.startsWith("/000") && path.startsWith("/b_")) {
            if (path.startsWith("/b_1")) {
                bgIndex = 2;
            } else {
                bgIndex = 3;
            }
            bgIndexCopy = bgIndex;
        }
    }

    /**
     * Sets the title drawHeader shows in the title bar.
     */
    public static void setTitleText(String titleText) {
        GameUi.titleText = titleText;
    }

}
