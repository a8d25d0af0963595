package unnamed;

import com.belranex.t11.XMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game: its start, its main loop (title menu, then one map after another), the shared
 * canvas and Graphics, the game tables, the progress state and the image cache. Used statically;
 * the one instance is the Runnable that GameMIDlet runs on its game thread.
 */
public class Game implements Runnable {

	static Game game;
	/** The game's canvas and its one shared Graphics. */
	static GameScreen canvas;
	static Graphics graphics;
	/** The current map, and the party (heroes, inventory, gold). */
	static GameWorld world;
	static PlayerData playerData;
	/** The purchase channel. */
	static XMessage message;

	// Game tables.
	/** Portrait sprites of the dialogs. */
	static String[] spriteNames = { "a_role01", "a_role02", "a_npc08" };
	/** Colours of the #n codes in texts; 0 is the text colour. */
	static int[] textColors = { 0xFFFFFF, 0xFFFF00, 0x00FF00, 0xFF0000, 0x00FFFF, 0xFF80FF, 0x8080FF, 0xFF8000,
			0xC0C0C0, 0x000000 };
	static String[] loadingTips = { "左软键调出系统菜单，右软键调出属性菜单" };
	static int loadingTipIndex;
	/** Map-name prefix and sunshine level. */
	static String[][] sunShineTable = {};
	/** The exp each level costs; the last index is the level cap. */
	static int[] levelExp = { 0, 100, 250, 500, 800, 1200, 1700, 2300, 3000, 4000 };
	/** Skill learned by a hero on reaching a level, -1 for none: [hero id][level]. */
	static short[][] skillUnlocks = {
			{ -1, -1, 1, -1, -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };
	/** Every hero by id, read from /h. */
	static Hero[] heroes;
	static short[] startEquipIds = {}, startEquipCounts = {}, startItemIds = { 0 }, startItemCounts = { 3 };
	/** Shops: [shop][0][0] = table, [shop][1] = ids. */
	static short[][][] shopLists = { { { 1 }, { 0, 1, 2, 3 } } };
	/** Key items of chests and locked exits. */
	static short[] itemIds = { 4 };
	static short[] encounterTable = { 0 };
	static String[] notes = { "左软键：系统菜单|右软键：属性菜单|方向键中：确定/对话/开启宝箱", "D键：查看提示" };
	/** Tips pages readable so far. */
	static int noteCount = 1;
	/** Silver given by the money purchase. */
	static final int rewardCount = 8000;

	// Progress state (saved with the party).
	static int[] vars;
	static int level;
	static int[] chestStates;
	/** Per quest: the last stage reached, -1 before it starts; and whether it is done. */
	static int[] questStage;
	static boolean[] questDone;
	static int noteIndex;
	static short noteMaxRead;
	static int sceneIndex, sceneCount;
	/** The story hint of the A key, "" for none. */
	static String storyText = "";
	static int storyId;
	/** 1 while a map change is pending. */
	static int sceneResult;
	static int partyMode;
	static int mode;

	// Purchases and economy.
	static int expMultiplier = 1;
	static boolean skipBattle;
	/** Bought story unlocks: bit 0 the full version. */
	static int flagMask;
	static boolean itemsLocked;
	static int priceDivisor = 1;
	static int moneyUnit = 1;
	static int moneySpent;
	static int goldScale = 1;
	static int penaltyPercent = 10;
	static int leaderSharePercent = 20;
	static int gold;
	static int goldPerReward;
	static int[] savedValues = new int[3];
	static int smsSentCount, consumedCount;

	// Counters.
	static int battleCount, victoryCount, escapeCount, exitCount, chestsOpened, encounterIndex;
	static int statA, statB, statC, statD;
	static int saveSlotCount = 3;

	/** The next map (0 = the title menu) and where the hero enters it (x -1 = the map's own place). */
	static int nextMap;
	static int entryX = -1, entryY = -1, entryAnim;
	static volatile boolean exitRequested;

	private static final Hashtable images = new Hashtable();
	private static long frameTime;

	/** Builds the canvas, the tables and the purchase channel once, and returns the game. */
	public static Game create() {
		// The canvas, tables and channel are built only once; exitRequested is cleared on every
		// call so that a new run loop can start.
		if (game == null) {
			canvas = new GameScreen();
			graphics = canvas.getGraphics();
			GameScreen.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			graphics.setFont(GameScreen.font);
			GameScreen.lineHeight = GameScreen.font.getHeight();
			// A full-width character gives the cell width used for text layout.
			GameScreen.charWidth = GameScreen.font.charWidth('国');
			GameScreen.charHeight = GameScreen.font.getHeight();
			ItemDatabase.load();
			heroes = readHeroes();
			message = new DjChannel();
			message.init();
			game = new Game();
		}
		exitRequested = false;
		return game;
	}

	/** The heroes of /h: a short count, then the hero records. */
	private static Hero[] readHeroes() {
		Hero[] all = new Hero[0];
		try {
			DataInputStream in = new DataInputStream(MIDPHelper.d("/h".getClass(), "/h"));
			// An error in the loop leaves the array as far as it got; later entries stay null.
			all = new Hero[in.readShort()];
			for (int i = 0; i < all.length; i++) {
				all[i] = new Hero();
				all[i].readState(in);
				all[i].refreshStats();
				all[i].resetForBattle();
			}
			in.close();
		} catch (Exception e) {
			logError("heroes ", e);
		}
		return all;
	}

	/** Title menu, then the maps, until the exit; then the MIDlet ends. */
	public void run() {
		try {
			byte[] settings = readRecord("settings");
			if (settings != null) {
				// Copies up to the shorter length, so a record of another size still loads.
				for (int i = 0; i < settings.length && i < GameUi.settingsValues.length; i++) {
					GameUi.settingsValues[i] = settings[i];
				}
			}
			GameUtil.initVolume();
			// A stored setting of 4 gives volume 64.
			GameUtil.soundVolume = GameUi.settingsValues[0] * 16;
			GameUtil.setVolume(GameUtil.soundVolume);
			GameUi.initMenus();
			while (!exitRequested) {
				// Map 0 keeps the loop in the title menu; a new or loaded game sets a map through
				// changeScene.
				nextMap = 0;
				GameUi.runMainMenu(graphics);
				// The menu leaves its confirm key latched.
				GameScreen.clearKeys();
				// Each map runs until stopWorld ends it; changeScene to map 0 goes back to the
				// menu.
				while (!exitRequested && nextMap != 0) {
					level = nextMap;
					sceneResult = 0;
					world = GameWorld.load(nextMap, GameScreen.WIDTH, GameScreen.HEIGHT);
					// x -1 keeps the entry place the map sets itself.
					if (entryX >= 0) {
						world.setSprite(world.heroSprite, entryAnim, entryX, entryY);
					}
					world.run();
				}
			}
		} catch (Throwable t) {
			logError("run ", t);
			GameUtil.showError("", t);
		}
		GameUtil.releaseSound();
		// Only the loop the MIDlet still holds ends the app; a replaced loop just stops.
		if (GameMIDlet.gameLoop == this) {
			GameMIDlet.instance.destroyApp(true);
		}
	}

	/** Fresh progress and party, then the first map. */
	public static void startNewGame() {
		vars = new int[256];
		chestStates = new int[100];
		// One quest stage per item name, all at -1 (not started).
		questStage = new int[ItemDatabase.itemNames.length];
		for (int i = 0; i < questStage.length; i++) {
			questStage[i] = -1;
		}
		questDone = new boolean[questStage.length];
		noteIndex = noteMaxRead = 0;
		noteCount = 1;
		storyText = "";
		storyId = 0;
		battleCount = victoryCount = escapeCount = exitCount = chestsOpened = moneySpent = 0;
		heroes = readHeroes();
		playerData = new PlayerData();
		playerData.heroes = new Hero[heroes.length];
		for (int i = 0; i < heroes.length; i++) {
			playerData.heroes[i] = heroes[i];
		}
		// Every hero is copied in, but only the first is in the party at the start.
		playerData.heroCount = 1;
		playerData.initStartingInventory();
		changeScene(1, -1, -1, 0);
	}

	/** Lets the player pick a slot and loads it; false when nothing was loaded. */
	public static boolean loadGame() {
		int slot = pickSlot(true);
		byte[] data = slot < 0 ? null : readRecord("save" + slot);
		if (data == null) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The slot label and time are only for the picker. Fields below must come in exactly
			// the order save writes them.
			in.readUTF();
			in.readUTF();
			int map = in.readShort();
			int x = in.readShort();
			int y = in.readShort();
			int anim = in.readByte();
			// Builds the arrays at their fixed sizes before reading into them; its own changeScene
			// to map 1 is replaced by the one below.
			startNewGame();
			// The arrays are read at their current lengths (256, 100, one per item name), so they
			// must match what save wrote.
			readInts(in, vars);
			readInts(in, chestStates);
			readInts(in, questStage);
			for (int i = 0; i < questDone.length; i++) {
				questDone[i] = in.readBoolean();
			}
			noteIndex = in.readShort();
			noteMaxRead = in.readShort();
			noteCount = in.readShort();
			storyText = in.readUTF();
			storyId = in.readShort();
			battleCount = in.readInt();
			victoryCount = in.readInt();
			escapeCount = in.readInt();
			exitCount = in.readInt();
			chestsOpened = in.readInt();
			moneySpent = in.readInt();
			playerData.load(in);
			changeScene(map, x, y, anim);
			return true;
		} catch (IOException e) {
			logError("load ", e);
			return false;
		}
	}

	private static void readInts(DataInputStream in, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
	}

	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	/** The slot picker over the records save0..save2; the chosen slot or a negative value. */
	private static int pickSlot(boolean load) {
		boolean[] empty = new boolean[saveSlotCount];
		String[] stats = new String[saveSlotCount];
		String[] times = new String[saveSlotCount];
		for (int i = 0; i < saveSlotCount; i++) {
			byte[] data = readRecord("save" + i);
			empty[i] = data == null;
			// A record that fails to parse counts as used, with blank text.
			stats[i] = times[i] = "";
			if (data != null) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					stats[i] = in.readUTF();
					times[i] = in.readUTF();
				} catch (IOException e) {
				}
			}
		}
		return GameUi.pickSaveSlot(load, 0, new Image[saveSlotCount], empty, stats, times, false);
	}

	/** 1: the progress into a slot the player picks; 2: the settings. */
	public static void save(int kind) {
		if (kind == 2) {
			byte[] settings = new byte[GameUi.settingsValues.length];
			for (int i = 0; i < settings.length; i++) {
				settings[i] = (byte) GameUi.settingsValues[i];
			}
			writeRecord("settings", settings);
			return;
		}
		int slot = pickSlot(false);
		if (slot < 0) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Label and time first, so the picker can read them without parsing the rest.
			out.writeUTF(world.name + " " + playerData.heroes[0].level + "级");
			out.writeUTF(GameUtil.currentTimeText());
			// level holds the current map number, set by the run loop.
			out.writeShort(level);
			out.writeShort(world.heroSprite.posX);
			out.writeShort(world.heroSprite.posY);
			out.writeByte(world.heroSprite.animId);
			writeInts(out, vars);
			writeInts(out, chestStates);
			writeInts(out, questStage);
			for (int i = 0; i < questDone.length; i++) {
				out.writeBoolean(questDone[i]);
			}
			out.writeShort(noteIndex);
			out.writeShort(noteMaxRead);
			out.writeShort(noteCount);
			out.writeUTF(storyText);
			out.writeShort(storyId);
			out.writeInt(battleCount);
			out.writeInt(victoryCount);
			out.writeInt(escapeCount);
			out.writeInt(exitCount);
			out.writeInt(chestsOpened);
			out.writeInt(moneySpent);
			playerData.save(out);
			writeRecord("save" + slot, bytes.toByteArray());
			GameUi.showMessage(graphics, "存档成功", -1, 0);
		} catch (IOException e) {
			logError("save ", e);
		}
	}

	private static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Each save is its own record store holding one record, id 1; a missing store throws
			// and gives null, read as an empty slot.
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The first write adds record 1; later writes replace it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			logError("record " + name + " ", e);
		}
	}

	/** After an in-game load: ends the map so that the loop enters the loaded one. */
	public static void resumeGame() {
		stopWorld();
	}

	/** Asks the game to end; the loop ends the MIDlet. */
	public static void destroy() {
		exitRequested = true;
		stopWorld();
	}

	/** Ends the current map and enters the given one next; map 0 is the title menu. */
	public static void changeScene(int map, int x, int y, int anim) {
		nextMap = map;
		entryX = x;
		entryY = y;
		entryAnim = anim;
		stopWorld();
	}

	/** Stops the map, also from inside a script. */
	private static void stopWorld() {
		if (world != null) {
			world.running = false;
			world.sceneDone = true;
			world.scriptStop = true;
			// Set only when a map exists; before any map nothing changes.
			sceneResult = 1;
		}
	}

	/** Script op 0: the camera follows sprite n. */
	public static void followSprite(int n) {
		world.setCameraTarget(world.sprites[n]);
	}

	public static void setMode(int m) {
		mode = m;
	}

	public static void playBgm(String track) {
		GameUtil.playSoundById(Integer.parseInt(track), true);
	}

	/** Script op 93: clears the story variables. */
	public static void clearAllFlags() {
		for (int i = 0; i < vars.length; i++) {
			vars[i] = 0;
		}
	}

	/** The monster records of /m for the given enemy ids, indexed by enemy id. */
	public static Monster[] loadEnemies(short[] ids) {
		// ids must be ascending; the last id sets the length. For ids {0, 3} records 0 to 3 are
		// read in turn, and slots 0 and 3 are kept in an array of 4.
		int last = ids.length == 0 ? -1 : ids[ids.length - 1];
		Monster[] enemies = new Monster[last + 1];
		try {
			DataInputStream in = new DataInputStream(MIDPHelper.d("/m".getClass(), "/m"));
			in.readShort();
			for (int i = 0; i <= last; i++) {
				Monster m = new Monster();
				m.readState(in);
				if (GameUtil.containsShort(i, ids)) {
					enemies[i] = m;
				}
			}
			in.close();
		} catch (Exception e) {
			logError("enemies ", e);
		}
		return enemies;
	}

	/** Grants what a paid feature promises; the channel has already set its flags. */
	public static void onPurchased(int id) {
		// 2 gives rewardCount (8000) gold, 6 gives 5000, 4 gives exp to every party hero plus
		// 1000; any other id gives 1000.
		switch (id) {
		case 2:
			playerData.addGold(rewardCount);
			break;
		case 6:
			playerData.addGold(5000);
			break;
		case 4:
			for (int i = 0; i < playerData.heroCount; i++) {
				playerData.heroes[i].gainExpFromRange(3);
			}
			playerData.addGold(1000);
			break;
		default:
			playerData.addGold(1000);
		}
	}

	public static Image loadImage(String path) {
		return loadImage(path, 0);
	}

	/** A cached image in colour variant palette (GameUtil.loadImageByType; 0 = as stored). */
	public static Image loadImage(String path, int palette) {
		// The palette is part of the key, so variants of one file are cached apart.
		String key = palette + path;
		Image image = (Image) images.get(key);
		if (image == null) {
			try {
				// A failed load is not cached and returns null, so the next call tries again.
				image = palette == 0 ? Image.createImage(path) : GameUtil.loadImageByType(palette, path);
				images.put(key, image);
			} catch (IOException e) {
				logError(path + " ", e);
			}
		}
		return image;
	}

	/** A cached image whose bytes from offset are replaced by patch (its own palette). */
	public static Image loadPaletteImage(String path, int offset, byte[] patch) {
		// The key holds the default string of the patch array, which names the array object, not
		// its bytes; releasePaletteImage needs the same array.
		String key = path + offset + patch;
		Image image = (Image) images.get(key);
		if (image == null) {
			try {
				image = GameUtil.loadImageWithOverlay(path, offset, patch);
				images.put(key, image);
			} catch (IOException e) {
				logError(path + " ", e);
			}
		}
		return image;
	}

	public static void releaseImage(String path, int palette) {
		images.remove(palette + path);
	}

	public static void releasePaletteImage(String path, int offset, byte[] patch) {
		images.remove(path + offset + patch);
	}

	/** An image outside the cache. */
	public static Image loadImageFile(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			logError(path + " ", e);
			return null;
		}
	}

	/** Drops the cached images after menus and battles. */
	public static void releaseCache(int group) {
		// group is not used; the whole cache is dropped.
		images.clear();
		System.gc();
	}

	public static void logError(String where, Throwable t) {
		System.out.println(where + t);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Paces a frame: sleeps until 80 ms after the previous frame. */
	public static void frameDelay() {
		// With the last frame at 1000 ms and now 1030, it sleeps 50. The time is taken after the
		// sleep, so a slow frame does not shorten the next one.
		long wait = frameTime + 80 - System.currentTimeMillis();
		if (wait > 0) {
			sleep(wait);
		}
		frameTime = System.currentTimeMillis();
	}

	/** Shows the screen for n frames. */
	public static void waitFrames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.flush();
			frameDelay();
		}
	}

	/** Waits until any key is pressed. */
	public static void waitForAnyKey() {
		// Clears first, so a key latched earlier does not end the wait at once.
		GameScreen.clearKeys();
		boolean pressed = false;
		while (!pressed && !exitRequested) {
			frameDelay();
			GameScreen.beginInput();
			pressed = GameScreen.isAnyKey();
			GameScreen.endInput();
		}
	}

	/** Waits time ms, or until a key of keyMask is pressed. */
	public static void waitOrSkip(int time, int keyMask) {
		// Checked once per frame, so the wait ends on a frame boundary, at least 80 ms apart.
		long end = System.currentTimeMillis() + time;
		boolean pressed = false;
		while (!pressed && System.currentTimeMillis() < end) {
			frameDelay();
			GameScreen.beginInput();
			pressed = GameScreen.isPressed(keyMask);
			GameScreen.endInput();
		}
	}
}
