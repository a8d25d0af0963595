package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Emulator;

/** New game, a save from the system menu, back to the title, and Continue on that slot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

	static final int UP = GameStartTest.UP, DOWN = GameStartTest.DOWN, FIRE = GameStartTest.FIRE, LSK = -6;
	static GameMIDlet midlet = (GameMIDlet) Emulator.start(GameMIDlet.class);

	@Test
	public void a_newGameReachesTheFirstMap() {
		assertTrue(GameStartTest.waitFor("GameUi.runMainMenu"));
		GameStartTest.key(FIRE);
		assertTrue(inTheMap(null));
		assertEquals(1, Game.level);
		assertEquals(1, Game.playerData.heroCount);
	}

	/** A map other than previous runs its own frames (its opening messages closed). */
	static boolean inTheMap(GameWorld previous) {
		for (int i = 0; i < 200; i++) {
			if (GameStartTest.showing("GameUi.showMessage")) {
				GameStartTest.key(FIRE);
			} else if (Game.world != previous && Game.world.frameCount > 2) {
				return true;
			}
			Emulator.sleep(50);
		}
		return false;
	}

	@Test
	public void b_continueLoadsTheSavedSlot() {
		Game.vars[5] = 7;
		GameWorld world = Game.world;
		GameStartTest.key(LSK);
		assertTrue(GameStartTest.waitFor("GameUi.runSubMenu"));
		GameStartTest.key(FIRE);
		assertTrue(GameStartTest.waitFor("GameUi.runSaveSlots"));
		GameStartTest.key(FIRE);
		assertTrue(GameStartTest.waitFor("GameUi.showMessage"));
		GameStartTest.key(FIRE);
		Game.vars[5] = 0;
		GameStartTest.key(UP);
		GameStartTest.key(FIRE);
		GameStartTest.key(FIRE);
		assertTrue(GameStartTest.waitFor("GameUi.runMainMenu"));
		GameStartTest.key(DOWN);
		GameStartTest.key(FIRE);
		assertTrue(GameStartTest.waitFor("GameUi.runSaveSlots"));
		GameStartTest.key(FIRE);
		assertTrue(inTheMap(world));
		assertEquals(7, Game.vars[5]);
		assertEquals(1, Game.level);
	}
}
