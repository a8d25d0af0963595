package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import support.Emulator;

/** Test helper: the game's MIDlet without its game thread (the test thread plays) and a player who presses keys. */
class Play {

	public static class Host extends GameMIDlet {
		/**
		 * An empty startApp keeps the game thread from starting.
		 */
		public void startApp() {}
	}

	/**
	 * Key bits for GameScreen.press, not keypad codes.
	 */
	static final int UP = 1, RIGHT = 4, DOWN = 16, FIRE = 256, BACK = 8192;
	/**
	 * Until keys is called, fire is pressed again and again.
	 */
	private static int[] keys = { FIRE };
	private static int next;

	static void start() {
		Emulator.start(Host.class);
		Game.create();
		Display.getDisplay(GameMIDlet.instance).setCurrent(Game.canvas);
		Thread player = new Thread() {
			public void run() {
				while (true) {
					Emulator.sleep(200);
					// The same lock as keys, so a press never falls between clearing the keys and
					// swapping the list.
					synchronized (GameScreen.class) {
						// The index stops at the last key, so the last key repeats.
						GameScreen.press(keys[Math.min(next++, keys.length - 1)]);
					}
				}
			}
		};
		player.setDaemon(true);
		player.start();
	}

	/** A fresh game; from now on these keys are pressed one after another, then the last one again and again. */
	static void keys(int... k) {
		synchronized (GameScreen.class) {
			GameScreen.clearKeys();
			next = 0;
			keys = k;
		}
	}

	/** A battle against enemy group g, set up as Battle.startBattle does, before its first turn. */
	static Battle fight(int group) throws Exception {
		Battle battle = new Battle();
		Battle.battleFlags = Battle.battleResult = 0;
		Battle.inBattle = true;
		EnemyParty enemies = new EnemyParty(group);
		enemies.loadFighters();
		// Each enemy id is loaded once; each fighter gets its own Monster built from the loaded
		// one.
		Monster[] source = Game.loadEnemies(GameUtil.sortedUnique(enemies.fighterIds, true));
		for (int i = 0; i < enemies.fighterIds.length; i++) {
			enemies.fighters[i] = new Monster(source[enemies.fighterIds[i]]);
		}
		Game.playerData.loadFighters();
		battle.playerSide = Game.playerData;
		battle.enemySide = enemies;
		// Private steps of Battle, called by reflection in this order.
		for (String step : new String[] { "mergeUnits", "loadAnimations" }) {
			Method m = Battle.class.getDeclaredMethod(step);
			m.setAccessible(true);
			m.invoke(battle);
		}
		battle.playerSide.placeFighters(Battle.deployPoints);
		enemies.placeFighters(Battle.enemyPoints);
		GameUi.initBattleState();
		// Every unit starts with full HP and state 0.
		for (int i = 0; i < battle.units.length; i++) {
			battle.units[i].refreshStats();
			battle.units[i].hp = battle.units[i].maxHp;
			battle.units[i].setState(0);
		}
		return battle;
	}
}
