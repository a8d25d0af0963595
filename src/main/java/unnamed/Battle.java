/*
 * Runs one whole turn-based fight between the player's party and an enemy group, from loading to
 * cleanup. startBattle stores the static flags, builds the enemy party from a group id and merges
 * both sides' fighters into units. It then loads sprites and deploy positions, shows the intro,
 * runs the turn loop and passes battleResult to endBattle. The loop calls advanceTurn on each
 * BattleScene in turn until battleResult leaves RESULT_NONE, which checkBattleEnd (through
 * finishTurn) or the loop itself sets. inBattle and instance are set only while startBattle runs.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Battle
{
	public BattleScene playerSide;
	public BattleScene enemySide;
	/**
	 * Holds the player fighters first, then the enemies, as mergeUnits builds it. drawUnits
	 * reorders it in place by y, so after the first draw an index no longer tells which side a
	 * unit is on.
	 */
	public Combatant[] units;
	public static boolean inBattle = false;
	/**
	 * Holds one of the RESULT_* values; showIntro resets it to RESULT_NONE before the loop starts.
	 */
	public static int battleResult = 0;
	int posX;
	int posY;
	/**
	 * Bits read in this class: FLAG_BIT2 is the player's quick argument to advanceTurn, FLAG_BIT4
	 * stops the early enemy flight, FLAG_BIT16 and FLAG_BIT32 move a side to battlePos, FLAG_BIT64
	 * drops the second loss message, FLAG_BIT128 wins on the turn limit, and FLAG_BIT64 or
	 * FLAG_BIT1024 reset the player's counters.
	 */
	public static int battleFlags;
	public static Battle instance;
	public static final int FLAG_BIT1 = 1;
	public static final int FLAG_BIT2 = 2;
	public static final int FLAG_BIT4 = 4;
	public static final int FLAG_BIT8 = 8;
	public static final int FLAG_BIT16 = 16;
	public static final int FLAG_BIT32 = 32;
	public static final int FLAG_BIT64 = 64;
	public static final int FLAG_BIT128 = 128;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	public static final int FLAG_BIT256 = 256;
	public static final int FLAG_BIT512 = 512;
	public static final int FLAG_BIT1024 = 1024;
	private static final int MAX_TURNS = 10;
	/**
	 * Serves two roles: the turn count that wins under FLAG_BIT128, and the pos given to a side
	 * under FLAG_BIT16 or FLAG_BIT32.
	 */
	public static int battlePos;
	/**
	 * Taken from Game.graphics when the Battle is built, so it is the target for every message and
	 * header drawn here.
	 */
	private Graphics screen = Game.graphics;
	String title = "";
	String subtitle = "";
	public static final int RESULT_WIN = 1;
	public static final int RESULT_LOSS = 2;
	public static final int RESULT_ESCAPED = 3;
	public static final int RESULT_ENEMY_FLED = 4;
	public static final int RESULT_NONE = 0;
	/**
	 * Three x,y screen positions given to the player's placeFighters; enemyPoints below gives five
	 * for the enemy side.
	 */
	public static final int[][] deployPoints = {
		{
			295, 208
		},
		{
			259, 237
		},
		{
			302, 284
		}
	};
	public static final int[][] enemyPoints = {
		{
			57, 172
		},
		{
			82, 208
		},
		{
			57, 237
		},
		{
			82, 284
		},
		{
			57, 316
		}
	};
	public static final int RESULT_ZERO = 0;
	public static final int RESULT_ONE = 1;
	public static final int RESULT_TWO = 2;

	
	/**
	 * Publishes this object through the static instance, which startBattle sets back to null when
	 * the fight ends.
	 */
	public Battle()
	{
		instance = this;
	}

	/**
	 * Clears per-battle status from the player's fighters, reports the outcome, and then frees the
	 * units. RESULT_ENEMY_FLED falls through into the victory branch on purpose, so
	 * it also counts as a win.
	 */
	private void endBattle(int result)
	{
		// Counted for every result, including the default branch that shows nothing.
		Game.battleCount++;
		for (int i = 0; i < units.length; i++)
		{
			units[i].animFramesLeft = 0;
		}

		for (int i = 0; i < playerSide.fighters.length; i++)
		{
			Combatant fighter = playerSide.fighters[i];
			fighter.clearAllEffects();
			fighter.refreshStats();
			fighter.burnRemaining = 0;
			fighter.confusedTurns = 0;
			fighter.frozenRemaining = 0;
			fighter.buffTurns = 0;
		}

		GameUi.drawFrames(6);
		switch (result)
		{
		default:
			break;

		case RESULT_ENEMY_FLED:
			GameUi.showMessage(screen, "敌人逃跑", 10, 3);

		case RESULT_WIN:
			GameUtil.playSoundById(3, false);
			((PlayerData) playerSide).settleBattle();
			Game.victoryCount++;
			break;

		case RESULT_LOSS:
			GameUi.showMessage(screen, "我方战败", 10, 3);
			// With FLAG_BIT64 clear, a second message follows the loss message.
			if ((battleFlags & FLAG_BIT64) == 0)
				GameUi.showMessage(Game.graphics,
						"胜败乃兵家常事，大侠请重新来过~",
						-1, 3);
			break;

		case RESULT_ESCAPED:
			Game.escapeCount++;
			GameUi.showMessage(screen, "我方逃跑", 10, 3);
			break;
		}
		// Runs after the result messages and before any fighter data is freed, because
		// resetCounters still needs playerSide.
		if ((battleFlags & FLAG_BIT64) != 0 || (battleFlags & FLAG_BIT1024) != 0)
			playerSide.resetCounters();
		Game.setMode(14);
		GameUi.showLoadingScreen(5);
		// Units are cleared before each side's fighters are cleared and both sides are set to
		// null. After this point drawUnits, restoreUnits and finishTurn have nothing to work on.
		GameUtil.clearArray(units);
		GameUi.showLoadingScreen(15);
		units = null;
		playerSide.clearFighters();
		GameUi.showLoadingScreen(40);
		enemySide.clearFighters();
		playerSide = null;
		enemySide = null;
		GameUi.showLoadingScreen(65);
		GameUi.showLoadingScreen(80);
		GameUtil.playSoundById(0, true);
		GameUi.showLoadingScreen(90);
		GameUi.showLoadingScreen(100);
	}

	/**
	 * Needs units from mergeUnits. The cache key joins path and sheetIndex, so path "m_a" with
	 * index 2 gives "m_a2". When loading fails, the error is printed and nothing is cached, so the
	 * next unit with that key tries again.
	 */
	private void loadAnimations()
	{
		// units sharing path and index share one sprite sheet
		Hashtable animCache = new Hashtable();
		Actor effect = new Actor("f_effect", 0, true);
		Actor buff = new Actor("f_buff", 0, true);
		Actor guard = new Actor("a_xiaojian", 0, true);
		for (int i = 0; i < units.length; i++)
		{
			Combatant fighter = units[i];
			fighter.bodySprite = new Actor();
			String key = fighter.path + fighter.sheetIndex;
			if (animCache.containsKey(key))
				fighter.bodySprite.sprite = (SpriteSheet) animCache.get(key);
			else
				try
				{
					fighter.bodySprite.sprite = new SpriteSheet(fighter.path, fighter.sheetIndex, true);
					animCache.put(key, fighter.bodySprite.sprite);
				} catch (Exception e)
				{
					System.out.println((new StringBuffer()).append("ERROR Animation ").append(fighter.path).toString());
					e.printStackTrace();
				}
			// Each overlay sprite is a copy of one of the three templates, which are loaded once
			// per battle instead of once per unit.
			fighter.actorSprite = effect.copy();
			fighter.effectSprite = buff.copy();
			fighter.burnSprite = buff.copy();
			fighter.frostSprite = buff.copy();
			fighter.confuseSprite = buff.copy();
			fighter.guardSprite = guard.copy();
			fighter.bodyWidth = (short) fighter.bodySprite.getWidth();
			fighter.bodyHeight = (short) fighter.bodySprite.getHeight();
		}
	}

	/**
	 * Example of the early flight: enemy average 5 and player average 25 pass the 5 + 10 < 25
	 * test, and the roll must then come out below 25 - 5 - 10 = 10. A larger level gap raises the
	 * threshold.
	 */
	private void runBattleLoop()
	{
		// the enemy may run away at once when the player's side is far ahead
		if (enemySide.averageLevel + 10 < playerSide.averageLevel && (battleFlags & FLAG_BIT4) == 0 && GameUtil.randomUpTo(99) < playerSide.averageLevel - enemySide.averageLevel - 10)
		{
			battleResult = RESULT_ENEMY_FLED;
			return;
		}
		boolean quick = (battleFlags & FLAG_BIT2) != 0;
		boolean keepGoing = true;
		do
		{
			if (!keepGoing)
				break;
			// directMode is true during the player's half of the turn and false during the enemy's
			// half.
			BattleScene.directMode = true;
			playerSide.advanceTurn(enemySide, quick);
			// With FLAG_BIT128 set, reaching battlePos turns wins a battle that this turn did not
			// already end, and the enemy does not get that turn.
			if ((battleFlags & FLAG_BIT128) != 0 && playerSide.turns >= battlePos && battleResult == RESULT_NONE)
				battleResult = RESULT_WIN;
			else if (battleResult == RESULT_NONE)
			{
				BattleScene.directMode = false;
				enemySide.advanceTurn(playerSide, true);
			}
			// A result set by either side's turn, or by the turn limit, ends the loop. Otherwise
			// the header is redrawn, the canvas flushed and one frame delay taken before the next
			// turn.
			if (battleResult != 0)
			{
				System.err.println((new StringBuffer()).append("\u6218\u6597\u5B8C\u6BD5 ").append(battleResult).toString());
				keepGoing = false;
			} else
			{
				GameUi.drawHeader(screen);
				Game.canvas.flush();
				Game.frameDelay();
			}
		} while (true);
	}

	/**
	 * Checks run in a fixed order, so a turn that wipes out both sides counts as a loss. Alive
	 * counts come before the finished flags, so a wipe-out outranks an escape.
	 */
	private void checkBattleEnd()
	{
		if (playerSide.countAlive() == 0)
			battleResult = RESULT_LOSS;
		else
		if (enemySide.countAlive() == 0)
			battleResult = RESULT_WIN;
		else
		if (playerSide.finished)
			battleResult = RESULT_ESCAPED;
		else
		if (enemySide.finished)
			battleResult = RESULT_ENEMY_FLED;
	}

	/**
	 * Copies exactly fighterCount entries from each side. Player fighters are deselected and get
	 * animFramesLeft -1; enemy fighters are copied unchanged.
	 */
	private void mergeUnits()
	{
		units = new Combatant[playerSide.fighterCount + enemySide.fighterCount];
		int playerCount = 0;
		int idx = 0;
		for (; playerCount < playerSide.fighterCount; playerCount++)
		{
			playerSide.fighters[playerCount].isSelected = false;
			units[idx] = playerSide.fighters[playerCount];
			playerSide.fighters[playerCount].animFramesLeft = -1;
			idx++;
		}

		playerCount = 0;
		for (; playerCount < enemySide.fighterCount; playerCount++)
		{
			units[idx] = enemySide.fighters[playerCount];
			idx++;
		}

	}

	/**
	 * The subtitle comes first in the parameters but second in showIntro's showMessage call. Must
	 * run before startBattle for the intro to appear.
	 */
	public void setup(String subtitle, int x, int y, String title)
	{
		this.title = title;
		this.subtitle = subtitle;
		posX = x;
		posY = y;
	}

	/**
	 * Blocks until the fight ends and returns battleResult. The flags and battlePos are stored
	 * before anything is loaded, since loading, the intro and the loop all read them.
	 */
	public int startBattle(int groupId, int flags, int bp)
	{
		inBattle = true;
		battleFlags = flags;
		battlePos = bp;
		GameUi.initBattleState();
		GameUi.showLoadingScreen(20);
		EnemyParty enemyScene = new EnemyParty(groupId);
		enemyScene.loadFighters();
		GameUi.showLoadingScreen(30);
		Monster enemySource[] = Game.loadEnemies(GameUtil.sortedUnique(enemyScene.fighterIds, true));
		for (int i = 0; i < enemyScene.fighterIds.length; i++)
		{
			// enemySource is indexed directly by fighter id, and each enemy is a new Monster
			// copied from it, starting with no effects and full HP.
			enemyScene.fighters[i] = new Monster(enemySource[enemyScene.fighterIds[i]]);
			enemyScene.fighters[i].clearAllEffects();
			enemyScene.fighters[i].hp = enemyScene.fighters[i].maxHp;
		}

		// Only the first fighterIds.length slots of enemySource are cleared here.
		for (int i = 0; i < enemyScene.fighterIds.length; i++)
		{
			enemySource[i] = null;
		}

		GameUi.showLoadingScreen(40);
		Game.playerData.loadFighters();
		GameUi.showLoadingScreen(50);
		playerSide = Game.playerData;
		enemySide = enemyScene;
		mergeUnits();
		GameUi.showLoadingScreen(60);
		loadAnimations();
		GameUi.showLoadingScreen(70);
		Game.playerData.placeFighters(deployPoints);
		enemyScene.placeFighters(enemyPoints);
		GameUi.showLoadingScreen(80);
		// Every unit, from both sides, starts in state 0 with no effects and refreshed stats
		// before the intro.
		for (int i = 0; i < units.length; i++)
		{
			units[i].clearAllEffects();
			units[i].setState(0);
			units[i].refreshStats();
		}

		GameUi.resetFlashState();
		GameUi.showLoadingScreen(100);
		GameUtil.playSoundById(2, true);
		showIntro();
		runBattleLoop();
		endBattle(battleResult);
		GameScreen.cleanUp();
		inBattle = false;
		instance = null;
		return battleResult;
	}

	/**
	 * When title is null or empty, the method returns after the reset and mode change, so the
	 * FLAG_BIT16 and FLAG_BIT32 position overrides are not applied. Title is then set to null, so
	 * a second call shows no intro.
	 */
	public void showIntro()
	{
		battleResult = RESULT_NONE;
		Game.setMode(13);
		if (title == null || title.length() == 0)
		{
			return;
		} else
		{
			GameUi.setTitleText(null);
			GameUi.drawHeader(Game.graphics);
			Game.world.showMessage(-1, -1, subtitle, title);
			Game.waitFrames(2);
			Game.graphics.setColor(0);
			// Blanks a 360 by 360 area before the battle frames are drawn.
			Game.graphics.fillRect(0, 0, 360, 360);
			GameUi.drawFrames(1);
			title = null;
			if ((battleFlags & FLAG_BIT32) != 0)
				playerSide.pos = battlePos;
			if ((battleFlags & FLAG_BIT16) != 0)
				enemySide.pos = battlePos;
			return;
		}
	}

	/**
	 * Units with larger posY are drawn later and so appear over those above them. The exchange
	 * sort swaps only on strictly greater y.
	 */
	public void drawUnits()
	{
		// sort by y so lower units are drawn on top
		for (int i = 0; i < units.length - 1; i++)
		{
			for (int j = i + 1; j < units.length; j++)
				if (units[i].bodySprite.posY > units[j].bodySprite.posY)
				{
					Combatant temp = units[i];
					units[i] = units[j];
					units[j] = temp;
				}

		}

		for (int i = 0; i < units.length; i++)
			units[i].draw(screen);

	}

	/**
	 * Only units with isReady set go back to their home positionX and positionY, become active
	 * again and return to state 0 with no animation frames left.
	 */
	public void restoreUnits()
	{
		for (int i = 0; i < units.length; i++)
			if (units[i].isReady)
			{
				units[i].bodySprite.active = true;
				units[i].animFramesLeft = 0;
				units[i].setState(0);
				units[i].bodySprite.posX = units[i].positionX;
				units[i].bodySprite.posY = units[i].positionY;
			}

	}

	/**
	 * Sets ready units back to state 0 before checkBattleEnd, so the result is decided once the
	 * turn's animations have settled.
	 */
	public void finishTurn()
	{
		for (int i = 0; i < units.length; i++)
			if (units[i].isReady)
				units[i].setState(0);

		checkBattleEnd();
		GameUi.setTitleText(null);
	}
}
