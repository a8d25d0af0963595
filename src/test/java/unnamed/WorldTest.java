/*
 * The tests drive the game only through GameScreen presses and sleeps. They recognise a screen by
 * finding its method name on the stack of any thread in the unnamed package. Each step leaves the
 * game on a running map for the next one, and later steps depend on earlier ones: f and h need the
 * map and state that c, d and g left, and h needs hero 1, recruited in g.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Emulator;

/**
 * The map jobs, played from the title menu on the shipped maps (map 1 村庄, map 2 郊外) with the
 * game's own thread; the test only presses keys and reads the state. The steps run in name order
 * on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

	interface Check {
		boolean ok();
	}

	/**
	 * Polls up to 150 times at 100 ms, about 15 seconds. The final assertTrue checks once more, so
	 * a check that becomes true on the last pass still passes.
	 */
	static void waitFor(String what, Check check) {
		for (int i = 0; i < 150 && !check.ok(); i++) {
			Emulator.sleep(100);
		}
		assertTrue(what, check.ok());
	}

	static void hold(int bit, long ms) {
		GameScreen.press(bit);
		Emulator.sleep(ms);
		GameScreen.release(bit);
		// After a long hold the pause is capped at 200 ms.
		Emulator.sleep(Math.min(ms, 200));
	}

	/** Holds a key until the check holds on a running map. */
	static void walkUntil(int bit, String what, Check check) {
		GameScreen.press(bit);
		// The added conditions stop the check from counting while the map changes, when Game.world
		// can be null, not yet running or without a drawn frame.
		waitFor(what, () -> Game.world != null && Game.world.running && Game.world.frameCount > 0 && check.ok());
		GameScreen.release(bit);
	}

	/** A tap of a person, longer than a frame: a key that closes a dialog does not start the talk again. */
	static void key(int bit) {
		// One tap takes about 560 ms: a 150 ms hold, a 150 ms pause, then 260 ms more.
		hold(bit, 150);
		Emulator.sleep(260);
	}

	/** Whether the game thread is inside the given method (a dialog or screen waiting for keys). */
	static boolean showing(String method) {
		// Every live thread is searched, not only the game thread, so any thread inside a method
		// of that name counts.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().startsWith("unnamed.") && stack[i].getMethodName().equals(method)) {
					return true;
				}
			}
		}
		return false;
	}

	static String gameStack() {
		StringBuffer b = new StringBuffer();
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (int i = 0; i < stack.length; i++) {
				// Classes ending in Test are left out, so a failure message lists only the game's
				// own methods.
				if (stack[i].getClassName().startsWith("unnamed.") && !stack[i].getClassName().endsWith("Test")) {
					b.append(stack[i].getMethodName()).append(' ');
				}
			}
		}
		return b.toString();
	}

	/** Presses fire until the map runs its frames again. */
	static void backToMap() {
		// Presses fire at most 20 times. Each walking() call costs about 300 ms.
		for (int i = 0; i < 20 && !walking(); i++) {
			key(256);
		}
		assertTrue("map resumed; game thread in " + gameStack(), walking());
	}

	static boolean walking() {
		// The map counts as running only if frameCount grows by at least 2 within 300 ms.
		int frame = Game.world.frameCount;
		Emulator.sleep(300);
		return Game.world.frameCount > frame + 1;
	}

	static Actor hero() {
		return Game.world.heroSprite;
	}

	static void place(int x, int y) {
		// The pause lets the map run frames at the new place before the next key.
		Game.world.setSprite(hero(), 0, x, y);
		Emulator.sleep(300);
	}

	static Actor actorWithFlag(int flag) {
		for (int i = 0; i < Game.world.spriteCount; i++) {
			// Matches any of the given flag bits and returns the first such sprite, or null. Step
			// c looks up 0x1000 and step e looks up 0x800.
			if ((Game.world.sprites[i].flags & flag) != 0) {
				return Game.world.sprites[i];
			}
		}
		return null;
	}

	@BeforeClass
	public static void newGame() {
		Emulator.start(GameMIDlet.class);
		waitFor("title menu", () -> showing("runMainMenu"));
		key(256);
		waitFor("map 1", () -> Game.world != null && "村庄".equals(Game.world.name) && showing("showMessage"));
		backToMap();
	}

	@Test
	public void a_walkWallsAndCamera() {
		assertEquals("the map plays its music, track 0", 0, GameUtil.currentSoundId);
		hold(64, 2500);
		assertEquals("stopped by the left wall (hit box from x-8, wall cells 0..23)", 32, hero().posX);
		hold(1, 3000);
		assertEquals("stopped by the top wall", 36, hero().posY);
		hold(4, 3000);
		assertTrue(hero().posX > 200);
		// The camera keeps the hero 180 px from its left edge, half the 360 px screen.
		assertEquals("camera follows on a map wider than the screen", hero().posX - 180, Game.world.cameraX);
		assertEquals(0, Game.world.cameraY);
	}

	@Test
	public void b_talkToNpc() {
		place(240, 140);
		key(256);
		waitFor("dialogue", () -> showing("showTextPage"));
		assertTrue("portrait", GameUi.sprites[2] != null);
		backToMap();
		assertEquals("the script ran past the dialogue", 1, Game.vars[2]);
		assertEquals("and gave the key", 1, Game.playerData.getCount(1, 4));
	}

	@Test
	public void c_chestOnceAndAfterLoad() {
		// The same actor object is checked after opening. After the load below the map is a new
		// object, so the lookup is repeated.
		Actor chest = actorWithFlag(0x1000);
		int gold = Game.playerData.getGold();
		place(540, 138);
		key(256);
		backToMap();
		assertEquals(1, chest.animId);
		assertEquals(gold + 50, Game.playerData.getGold());
		assertEquals(1, Game.playerData.getCount(0, 4));
		key(256);
		backToMap();
		assertEquals("opened once", gold + 50, Game.playerData.getGold());
		// save in slot 0 from the system menu, then load it
		key(4096);
		waitFor("system menu", () -> showing("runSystemMenu"));
		key(256);
		waitFor("slot list", () -> showing("runSaveSlots"));
		key(256);
		waitFor("saved", () -> showing("showMessage"));
		key(256);
		waitFor("system menu again", () -> !showing("showMessage"));
		key(8192);
		backToMap();
		GameWorld before = Game.world;
		key(4096);
		waitFor("system menu", () -> showing("runSystemMenu"));
		// Down moves to the next entry, which the wait after it expects to open the slot list
		// again, this time for loading.
		key(16);
		key(256);
		waitFor("slot list", () -> showing("runSaveSlots"));
		key(256);
		waitFor("loaded map", () -> Game.world != before && Game.world != null && Game.world.running);
		backToMap();
		assertEquals("stays open after a save and load", 1, actorWithFlag(0x1000).animId);
		// the same slot through Continue on the title menu
		key(4096);
		waitFor("system menu", () -> showing("runSystemMenu"));
		// Up and then fire twice lead from the system menu back to the title menu, as the wait
		// below checks.
		key(1);
		key(256);
		key(256);
		waitFor("title menu", () -> showing("runMainMenu"));
		key(16);
		key(256);
		waitFor("slot list", () -> showing("runSaveSlots"));
		// The world shown now is kept so the wait can tell the continued map from it.
		GameWorld loaded = Game.world;
		key(256);
		waitFor("continued map", () -> Game.world != loaded && Game.world != null && Game.world.running);
		backToMap();
		assertEquals("stays open after Continue", 1, actorWithFlag(0x1000).animId);
	}

	@Test
	public void d_exitAndBack() {
		place(650, 240);
		walkUntil(4, "map 2", () -> "郊外".equals(Game.world.name));
		// The tolerance of 16 allows for the key still being held until the map name changes.
		assertTrue("at the entry point", Math.abs(hero().posX - 60) <= 16 && hero().posY == 240);
		walkUntil(64, "map 1 again", () -> "村庄".equals(Game.world.name));
		assertTrue("at the entry point", Math.abs(hero().posX - 650) <= 16 && hero().posY == 240);
	}

	@Test
	public void e_wanderingMonsterBattle() {
		GameWorld world = Game.world;
		Actor monster = actorWithFlag(0x800);
		int battles = Game.battleCount;
		place(monster.posX, monster.posY);
		waitFor("battle", () -> Battle.inBattle);
		// Fire is tapped until the battle ends, at most 400 times at about 120 ms each.
		for (int i = 0; i < 400 && Battle.inBattle; i++) {
			hold(256, 60);
		}
		assertEquals(battles + 1, Game.battleCount);
		backToMap();
		assertSame("the map resumes", world, Game.world);
		assertFalse("the monster is gone until it respawns", monster.active);
	}

	@Test
	public void f_shopAndKeysABD() {
		place(360, 140);
		key(256);
		waitFor("shop of script op 65", () -> showing("runItemShop"));
		key(8192);
		backToMap();
		// 32 is key A, 8 is key B and 2 is key D in this step.
		key(32);
		waitFor("story hint (A)", () -> showing("showTextPage") && Game.storyText.length() > 0);
		backToMap();
		key(8);
		waitFor("the 凌波微步 offer (B)", () -> showing("applyPurchase"));
		for (int i = 0; i < 5 && !showing("showMessage"); i++) {
			key(256);
		}
		assertTrue("refused, then 脚踏实地也很好", showing("checkStepHint") && showing("showMessage"));
		backToMap();
		assertEquals("the hero still stops at walls", 0, Actor.state);
		// Setting skipBattle directly makes B act as if it had been paid for. It is cleared again
		// after two taps so later steps walk normally.
		Game.skipBattle = true;
		key(8);
		assertEquals("B when paid: walls ignored", 8, hero().direction);
		key(8);
		assertEquals(0, Actor.state);
		Game.skipBattle = false;
		key(2);
		waitFor("tips (D)", () -> showing("showNotes"));
		key(8192);
		backToMap();
	}

	@Test
	public void g_scriptOpsOnMap2() {
		place(650, 240);
		walkUntil(4, "map 2", () -> "郊外".equals(Game.world.name));
		place(240, 120);
		key(256);
		waitFor("dialogue", () -> showing("showTextPage"));
		backToMap();
		assertEquals("op 68 recruits hero 1", 2, Game.playerData.heroCount);
		assertEquals("op 1 sets a variable", 1, Game.vars[6]);
		Actor follower = Game.world.slotSprites[1];
		assertSame(hero(), follower.parent);
		// Holding down for 800 ms moves the hero far enough for the follower to line up behind it.
		hold(16, 800);
		int behind = hero().posY - follower.posY;
		assertTrue("the follower trails the leader", follower.active && follower.posX == hero().posX && behind > 0 && behind <= 16);
		// the quest: op 81 starts it, a dialogue, then a choice (op 37) stored in vars[4]; "离开" skips the battle
		place(120, 120);
		key(256);
		waitFor("dialogue", () -> showing("showTextPage"));
		key(256);
		waitFor("choice menu", () -> showing("runMenuLoop"));
		// Waits for the choice menu before moving down to the second entry.
		Emulator.sleep(300);
		key(16);
		key(256);
		backToMap();
		assertEquals("second choice", 1, Game.vars[4]);
		assertEquals("quest started", 0, Game.questStage[5]);
		assertEquals("no battle", 0, Game.vars[3]);
	}

	@Test
	public void h_completedQuestIsListedWithItsDetail() {
		// Depends on step g, where hero 1 joined.
		assertTrue("hero 1 joining completed quest 6", Game.questDone[6]);
		key(8192);
		// Waits until the menu transition has finished so the down presses reach the menu.
		waitFor("status menu", () -> showing("runStatusMenu") && !showing("drawMenuTransition"));
		key(16);
		key(16);
		key(16);
		key(256);
		waitFor("已完成", () -> showing("runQuestMenu"));
		key(256);
		waitFor("its detail", () -> showing("showQuestDetail"));
		// Three presses of back close the detail, the list and the menu.
		key(8192);
		key(8192);
		key(8192);
		backToMap();
	}
}
