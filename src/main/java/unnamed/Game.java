package unnamed;

import com.belranex.t11.XMessage;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: its start, its main loop (title menu, then one map after another), the shared
 * canvas and Graphics, the game tables, the progress state and the image cache. Used statically;
 * the one instance is the Runnable that GameMIDlet runs on its game thread.
 */
public class Game implements Runnable {

	static Game game;
	/** The game's canvas and its one shared Graphics. */
	static GeometryUtil canvas;
	static Graphics graphics;
	/** The current map, and the party (heroes, inventory, gold). */
	static GameWorld world;
	static PlayerData playerData;
	/** The purchase channel. */
	static XMessage message;

	// Game tables.
	static String[] spriteNames;
	static int[] textColors;
	static String[] loadingTips;
	static int loadingTipIndex;
	static String[][] sunShineTable;
	static int[] levelExp;
	static short[][] skillUnlocks;
	static Hero[] heroes;
	static short[] startItemIds, startItemCounts, startEquipIds, startEquipCounts;
	static short[][][] shopLists;
	static short[] itemIds;
	static short[] encounterTable;
	static String[] notes;
	static int noteCount;
	/** Silver given by the money purchase. */
	static final int rewardCount = 8000;

	// Progress state (saved with the party).
	static int[] vars;
	static int level;
	static int[] chestStates;
	static int[] questStage;
	static boolean[] questDone;
	static int noteIndex;
	static short noteMaxRead;
	static int sceneIndex, sceneCount;
	static String storyText = "";
	static int storyId;
	static int sceneResult;
	static int partyMode;
	static int mode;

	// Purchases and economy.
	static int expMultiplier = 1;
	static boolean skipBattle;
	static int fullVersion;
	static int flagMask;
	static boolean itemsLocked;
	static int priceDivisor = 1;
	static int moneyUnit = 100;
	static int moneySpent;
	static int goldScale = 1;
	static int penaltyPercent;
	static int leaderSharePercent;
	static int gold;
	static int goldPerReward;
	static int[] savedValues = new int[3];
	static int smsSentCount, consumedCount;

	// Counters.
	static int battleCount, victoryCount, escapeCount, exitCount, chestsOpened, encounterIndex;
	static int statA, statB, statC, statD;
	static int saveSlotCount = 3;

	// The start path.
	static int nextMap;
	static int entryX = -1, entryY = -1, entryAnim;
	static volatile boolean exitRequested;

	private static final Hashtable images = new Hashtable();
	private static long frameTime;

	public static Game create() {
		return game;
	}

	public void run() {
	}

	public static void startNewGame() {
	}

	public static boolean loadGame() {
		return false;
	}

	public static void save(int kind) {
	}

	public static void resumeGame() {
	}

	public static void destroy() {
	}

	public static void changeScene(int map, int x, int y, int anim) {
	}

	public static void gotoScreen(int screen) {
	}

	public static void setMode(int m) {
		mode = m;
	}

	public static void stopAllSound() {
		GameUtil.releaseSound();
	}

	public static void playBgm(String track) {
		GameUtil.playSoundById(Integer.parseInt(track), true);
	}

	public static void clearAllFlags() {
	}

	public static int randomRoll(int n) {
		return GameUtil.randomUpTo(n);
	}

	public static Monster[] loadEnemies(short[] ids) {
		return null;
	}

	public static void onPurchased(int id) {
	}

	public static Image loadImage(String path) {
		return loadImage(path, 0);
	}

	public static Image loadImage(String path, int palette) {
		return null;
	}

	public static Image loadPaletteImage(String path, int offset, byte[] patch) {
		return null;
	}

	public static void releaseImage(String path, int palette) {
	}

	public static void releasePaletteImage(String path, int offset, byte[] patch) {
	}

	public static Image loadImageFile(String path) {
		return null;
	}

	public static void releaseCache(int group) {
	}

	public static void logError(String where, Throwable t) {
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static void frameDelay() {
	}

	public static void waitFrames(int n) {
	}

	public static void waitForAnyKey() {
	}

	public static void waitOrSkip(int time, int keyMask) {
	}

	public static void holdFor(int time) {
	}
}
