/*
 * Runs the real game MIDlet once and steps through its title menu in test-name order. Each test
 * starts from the screen and cursor the previous one left. Keys go to the game canvas as a press
 * and a release with pauses between. showing looks for a thread whose stack contains both Game.run
 * and the named method, which is how the tests see the screen the game loop is on. waitFor polls
 * this for up to about 10 seconds.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.microemu.MIDletBridge;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Emulator;

/** The title menu jobs, in one run of the game: title, help, about, continue, pause, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest {

	/** Keypad 2, 8, 5 and the right soft key. */
	static final int UP = '2', DOWN = '8', FIRE = '5', RSK = -7;
	/**
	 * Emulator.start returns the first MIDlet it started on any later call.
	 */
	static GameMIDlet midlet = (GameMIDlet) Emulator.start(GameMIDlet.class);

	static void key(int code) {
		Game.canvas.keyPressed(code);
		// The pauses of 200 ms after the press and after the release give the game loop time to
		// read the key.
		Emulator.sleep(200);
		Game.canvas.keyReleased(code);
		Emulator.sleep(200);
	}

	/** Whether the game thread is inside the method ("Class.method"). */
	static boolean showing(String method) {
		for (java.util.Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();) {
			StackTraceElement[] stack = (StackTraceElement[]) it.next();
			boolean game = false, found = false;
			for (int i = 0; i < stack.length; i++) {
				String name = stack[i].getClassName() + "." + stack[i].getMethodName();
				// Names are matched with the unnamed package prefix, so callers pass
				// "Class.method" without it.
				game |= name.equals("unnamed.Game.run");
				found |= name.equals("unnamed." + method);
			}
			if (game && found) {
				return true;
			}
		}
		return false;
	}

	static boolean waitFor(String method) {
		for (int i = 0; i < 200 && !showing(method); i++) {
			Emulator.sleep(50);
		}
		// A final check after the loop makes a timeout return false.
		return showing(method);
	}

	@Test
	public void a_titleMenuShowsAndPlaysItsTrackAtTheSetVolume() {
		assertTrue(waitFor("GameUi.runMainMenu"));
		for (int i = 0; i < 100 && GameUtil.bgmPlayer == null; i++) {
			Emulator.sleep(50);
		}
		assertSame(Game.canvas, Display.getDisplay(midlet).getCurrent());
		assertEquals(1, GameUtil.currentSoundId);
		assertEquals(Player.STARTED, GameUtil.bgmPlayer.getState());
		// The volume is expected to be the first setting times 16.
		assertEquals(GameUi.settingsValues[0] * 16, GameUtil.soundVolume);
	}

	@Test
	public void b_helpShowsAndReturns() {
		// From where the title menu was left, two DOWNs and FIRE open help, and RSK leaves it.
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertTrue(waitFor("GameUi.showHelpText"));
		key(RSK);
		assertTrue(waitFor("GameUi.runMainMenu"));
		assertFalse(showing("GameUi.showHelpText"));
	}

	@Test
	public void c_aboutShowsAndReturns() {
		key(DOWN);
		key(FIRE);
		Display display = Display.getDisplay(midlet);
		assertTrue(display.getCurrent() instanceof Alert);
		// The Alert is dismissed by sending DISMISS_COMMAND through the emulator's display access,
		// as a key press on it would.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, display.getCurrent());
		Emulator.sleep(300);
		assertSame(Game.canvas, display.getCurrent());
		assertTrue(showing("GameUi.runMainMenu"));
	}

	@Test
	public void d_continueOnAnEmptySlotSaysSoAndStaysInTheMenu() {
		// Two UPs reach the entry that opens the save slots. FIRE on the empty slot shows a
		// message, FIRE closes it, and RSK backs out to the title.
		key(UP);
		key(UP);
		key(FIRE);
		assertTrue(waitFor("GameUi.runSaveSlots"));
		key(FIRE);
		assertTrue(waitFor("GameUi.showMessage"));
		key(FIRE);
		key(RSK);
		assertTrue(waitFor("GameUi.runMainMenu"));
		// No map was loaded.
		assertNull(Game.world);
	}

	@Test
	public void e_pauseStopsTheMusicAndResumeKeepsTheGame() throws Exception {
		Game game = GameMIDlet.gameLoop;
		Display display = Display.getDisplay(midlet);
		display.setCurrent(new Form("x"));
		// pauseApp is expected to release the music player. startApp and the canvas bring it back
		// with the same Game loop still running.
		midlet.pauseApp();
		Emulator.sleep(300);
		assertNull(GameUtil.bgmPlayer);
		midlet.startApp();
		display.setCurrent(Game.canvas);
		Emulator.sleep(500);
		assertSame(game, GameMIDlet.gameLoop);
		assertEquals(1, GameUtil.currentSoundId);
		assertEquals(Player.STARTED, GameUtil.bgmPlayer.getState());
		assertTrue(showing("GameUi.runMainMenu"));
	}

	@Test
	public void f_aTrackThatCannotLoadLeavesTheGameRunning() {
		// Track 99 does not load and leaves bgmPlayer null. Track 1 then plays normally.
		GameUtil.playSoundById(99, true);
		assertNull(GameUtil.bgmPlayer);
		GameUtil.playSoundById(1, true);
		assertEquals(Player.STARTED, GameUtil.bgmPlayer.getState());
	}

	@Test
	public void g_theTitleTrackIsNotThePlayerTheVolumeProbeLoaded() {
		// as Game.run does before the title menu asks for its track
		GameUtil.releaseSound();
		GameUtil.currentSoundId = -1;
		GameUtil.initVolume();
		// The player that initVolume left in bgmPlayer. The title track must get a different one.
		Player probe = GameUtil.bgmPlayer;
		GameUtil.soundVolume = GameUi.settingsValues[0] * 16;
		GameUtil.setVolume(GameUtil.soundVolume);
		GameUtil.playSoundById(1, true);
		assertNotSame(probe, GameUtil.bgmPlayer);
		assertEquals(Player.STARTED, GameUtil.bgmPlayer.getState());
	}

	@Test
	public void z_exitEndsTheMidlet() {
		key(UP);
		key(UP);
		key(FIRE);
		// Waits up to 5 s until no thread is inside Game.run.
		for (int i = 0; i < 100 && showing("Game.run"); i++) {
			Emulator.sleep(50);
		}
		assertFalse(showing("Game.run"));
		assertNull(GameMIDlet.gameLoop);
	}
}
