package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Emulator;

/** New game from the title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

	static final int FIRE = GameStartTest.FIRE;
	static GameMIDlet midlet = (GameMIDlet) Emulator.start(GameMIDlet.class);

	@Test
	public void a_newGameReachesTheFirstMap() {
		assertTrue(GameStartTest.waitFor("GameUi.runMainMenu"));
		GameStartTest.key(FIRE);
		assertTrue(inTheMap(null));
		assertEquals(1, Game.level);
		// A new party starts with one hero.
		assertEquals(1, Game.playerData.heroCount);
	}

	/** A map other than previous runs its own frames (its opening messages closed). */
	static boolean inTheMap(GameWorld previous) {
		// Up to 200 tries of 50 ms; any message met on the way is closed with fire.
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
}
