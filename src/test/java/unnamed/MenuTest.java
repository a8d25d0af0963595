/*
 * Plays into a new game and walks its screens in test-name order: the status menu's quest list,
 * the skill screen, a map change with its loading screen, and sound settings with the return to
 * the title. It also checks text splitting and a gradient string drawn onto an image. All tests
 * share one running game, so each leaves the screen where the next expects it. Keys and screen
 * checks reuse GameStartTest's helpers.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Emulator;

/** The menus and screens of a running game: status menu, skills, loading, settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static final int DOWN = '8', RIGHT = '6', FIRE = '5', C = '1', LSK = -6, RSK = -7;
    static GameMIDlet midlet = (GameMIDlet) Emulator.start(GameMIDlet.class);

    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            GameStartTest.key(codes[i]);
        }
    }

    static boolean waitFor(String method) {
        return GameStartTest.waitFor(method);
    }

    /** Waits until the game thread has left the method (a timed message closes by itself). */
    static boolean waitGone(String method) {
        // Polls for up to 5 s until no game-thread stack contains the method.
        for (int i = 0; i < 100 && GameStartTest.showing(method); i++) {
            Emulator.sleep(50);
        }
        return !GameStartTest.showing(method);
    }

    /** Opens the status menu and waits for its slide-in to end (keys pressed meanwhile pile up). */
    static void openStatusMenu() {
        GameStartTest.key(RSK);
        assertTrue(waitFor("GameUi.runStatusMenu"));
        waitGone("Painter.drawMenuTransition");
    }

    static Hero hero() {
        return Game.playerData.heroes[0];
    }

    @BeforeClass
    public static void newGame() {
        // FIRE on the title menu is expected to start a new game, and inTheMap waits for its map.
        assertTrue(waitFor("GameUi.runMainMenu"));
        GameStartTest.key(FIRE);
        assertTrue(NewGameTest.inTheMap(null));
    }

    @Test
    public void d_activeQuestsAreReachable() {
        openStatusMenu();
        // Four DOWNs in the status menu reach the quest list. The two RSKs then leave the quest
        // list and the status menu.
        keys(new int[] {DOWN, DOWN, DOWN, DOWN, FIRE});
        assertTrue(waitFor("GameUi.runQuestMenu"));
        keys(new int[] {RSK, RSK});
        assertTrue(waitGone("GameUi.runStatusMenu"));
    }

    @Test
    public void f_skillScreenTeachesASkillForSilver() {
        UnitData skill = ItemDatabase.getItem(2, 0);
        // Skill 0 is set to lead to skill 2, and gold is set to 5. Teaching is expected to leave 0
        // gold, matching the 5 written to delay.
        skill.nextSkillId = 2;
        skill.delay = 5;
        Game.playerData.setGold(5);
        hero().levelUpFlags[0] = true;
        GameStartTest.key(C);
        assertTrue(waitFor("GameUi.runSkillMenu"));
        GameStartTest.key(FIRE);
        assertTrue(waitFor("GameUi.confirmLevelUp"));
        GameStartTest.key(FIRE);
        assertEquals(0, Game.playerData.getGold());
        assertTrue(GameUtil.hasShort((short) 2, hero().knownSkillIds));
        assertTrue(waitGone("GameUi.showMessage"));
        GameStartTest.key(RSK);
        assertTrue(waitGone("GameUi.runSkillMenu"));
    }

    @Test
    public void g_loadingScreenShowsWhileAMapLoads() {
        GameWorld map1 = Game.world;
        // Placing the hero at 700, 240 on map 1 starts the change to map 2, seen through the
        // loading screen and Game.level.
        map1.heroSprite.posX = 700;
        map1.heroSprite.posY = 240;
        assertTrue(waitFor("GameUi.showLoadingScreen"));
        assertTrue(NewGameTest.inTheMap(map1));
        assertEquals(2, Game.level);
    }

    @Test
    public void i_settingsChangeVolumeDimmingAndVibration() {
        // LSK opens the menu, and six DOWNs reach the sound settings.
        keys(new int[] {LSK, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE});
        assertTrue(waitFor("GameUi.runSoundSettings"));
        // Each RIGHT raises one of the three settings. The first ends at 4, so the volume is 4 ×
        // 16 = 64.
        keys(new int[] {RIGHT, DOWN, RIGHT, DOWN, RIGHT});
        assertEquals(64, GameUtil.soundVolume);
        GameStartTest.key(FIRE);
        assertArrayEquals(new int[] {4, 1, 1}, GameUi.settingsValues);
        assertTrue(waitFor("GameUi.runSystemMenu"));
    }

    @Test
    public void j_systemMenuReturnsToTheTitle() {
        keys(new int[] {DOWN, FIRE, FIRE});
        assertTrue(waitFor("GameUi.runMainMenu"));
    }

    @Test
    public void k_textWrapsToTheBoxWidthKeepingColourCodes() {
        // The box is five '一' wide. The first line holds "#1" plus five characters, so the colour
        // code takes no width, and '|' forces a break.
        String[] lines = GameUtil.splitLines("#1一二三四五六七八九十|十一", '|', 5 * GameScreen.font.charWidth('一'));
        assertArrayEquals(new String[] {"#1一二三四五", "六七八九十", "十一"}, lines);
    }

    @Test
    public void k_textSplitsAtAKeywordUpToItsLimit() {
        // The limit 2 keeps two parts. The limit 0 is expected to give three.
        assertArrayEquals(new String[] {"一", "二"}, GameUtil.splitByString("一,二,三,四", ",", 2));
        assertArrayEquals(new String[] {"一", "二", "三"}, GameUtil.splitByString("一,二,三,四", ",", 0));
    }

    @Test
    public void l_messageTextBlendsFromColourToColour() {
        Image image = Image.createImage(60, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 60);
        // White-on-black would not show the blend, so the glyph is drawn on black with two colours
        // and its lower rows are read back.
        Game.canvas.drawGradientString(g, "国", 0, 0, 0, new int[] {0xFFA125, 0x4D2806});
        int h = g.getFont().getHeight();
        // Covers rows h/2 through h-1 across the full 60-pixel width.
        int[] lower = new int[60 * (h - h / 2)];
        image.getRGB(lower, 0, 60, 0, h / 2, 60, h - h / 2);
        int red = 0;
        for (int i = 0; i < lower.length; i++) {
            // Takes the largest red channel in the lower half. It must exceed 0x80 even though the
            // last colour's red is only 0x4D.
            red = Math.max(red, lower[i] >> 16 & 255);
        }
        assertTrue("the lower half is lighter than the last colour: " + red, red > 0x80);
    }
}

