/*
 * Exercises the battle rules in a running game: whole battles through startBattle, single attacks,
 * skills, status effects, guarding, escape items and rewards. Play.start runs once for the class.
 * Before each test a FIRE key is queued and a new game is started, so every test begins with a
 * fresh party whose first hero is kept in hero. Most tests open a fight with Play.fight and then
 * call turn and attack methods directly, setting stats and Battle's static flags by hand. Tests
 * that change battleFlags set it back to 0.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {

	Hero hero;

	@BeforeClass
	public static void start() {
		Play.start();
	}

	@Before
	public void newGame() {
		Play.keys(Play.FIRE);
		Game.startNewGame();
		hero = Game.playerData.heroes[0];
	}

	@Test
	public void battleShowsPartyAndEnemiesThenVictoryPaysLevelsUpAndTeaches() {
		// Both attack bounds are fixed at 500, which this test counts on to win.
		hero.baseAttackLow = hero.baseAttackHigh = 500;
		final Combatant[][] shown = new Combatant[1][];
		// startBattle returns only after the battle ends and Battle.instance is cleared. A second
		// thread therefore snapshots a clone of units as soon as its last slot is filled.
		Thread watch = new Thread() {
			public void run() {
				while (shown[0] == null) {
					Battle b = Battle.instance;
					Combatant[] units = b == null || b.units == null ? null : (Combatant[]) b.units.clone();
					if (units != null && units[units.length - 1] != null) {
						shown[0] = units;
					}
					Thread.yield();
				}
			}
		};
		Battle.instance = null; // the watcher must not take a battle an earlier test left behind
		watch.start();
		// Enemy party 1 puts two monsters on the field.
		assertEquals(Battle.RESULT_WIN, new Battle().startBattle(1, 0, 0));
		Combatant[] units = shown[0];
		assertSame(hero, units[0]);
		assertEquals(259, units[0].positionX);
		assertEquals("怪物甲", units[1].name);
		assertEquals(57, units[1].positionX);
		assertEquals(172, units[1].positionY);
		assertEquals("怪物乙", units[2].name);
		assertEquals(237, units[2].positionY);
		// 60 + 80 exp passes the 100 of level 1; level 2 unlocks skill 1; 20 + 40 silver
		assertEquals(2, hero.level);
		assertTrue(GameUtil.containsShort(Game.skillUnlocks[0][2], hero.knownSkillIds));
		assertEquals(60, Game.playerData.getGold());
		assertEquals(1, Game.victoryCount);
		assertNull(Battle.instance);
		assertFalse(Battle.inBattle);
	}

	@Test
	public void defeatEndsTheBattle() {
		hero.baseAttackLow = hero.baseAttackHigh = 0;
		hero.baseDodgeGain = 0;
		// With 1 hp, no attack and no dodge gain the hero is expected to lose, and isReady is then
		// false.
		hero.hp = 1;
		assertEquals(Battle.RESULT_LOSS, new Battle().startBattle(0, 0, 0));
		assertFalse(hero.isReady);
		assertEquals(0, Game.victoryCount);
	}

	@Test
	public void enemiesActByThemselves() throws Exception {
		Battle b = Play.fight(0);
		// hitBase 100 against dodgeChance 0 lets the monster's attack land. takeTurn is expected
		// to return 1.
		Monster m = (Monster) b.enemySide.fighters[0];
		m.hitBase = 100;
		hero.dodgeChance = 0;
		int hp = hero.hp;
		assertEquals(1, m.takeTurn(b.enemySide, b.playerSide, true));
		assertTrue(hero.hp < hp);
	}

	@Test
	public void confirmOnAnEmptySkillListClosesItLikeBack() throws Exception {
		Battle b = Play.fight(0);
		hero.knownSkillIds = new short[0];
		// With no known skills, castSkill returns false, the same result as backing out of the
		// list.
		assertFalse(hero.castSkill(b.playerSide, b.enemySide, false));
	}

	@Test
	public void hitDodgeCriticalAndDamageFollowTheRules() throws Exception {
		Battle b = Play.fight(0);
		Monster m = (Monster) b.enemySide.fighters[0];
		m.hitBase = 100;
		hero.dodgeChance = 0;
		hero.blockPercent = 10;
		hero.defense = 50;
		hero.defenseDivisor = 5;
		int hp = hero.hp;
		m.attack(hero, 200, false); // 200 * (100 - 10 - 50 / 5) / 100
		assertEquals(hp -= 160, hero.hp);
		m.attack(hero, 1, false); // at least 5
		assertEquals(hp -= 5, hero.hp);
		// A dodge chance of 10000 makes the 200-point attack miss entirely.
		hero.dodgeChance = 10000;
		m.attack(hero, 200, false);
		assertEquals(hp, hero.hp);
		hero.frozenRemaining = 1; // a frozen target cannot dodge
		m.attack(hero, 10, false);
		// The same 80 % applies: 10 × 80 / 100 = 8, which is above the 5-point floor.
		assertEquals(hp -= 8, hero.hp);
		hero.frozenRemaining = 0;
		Battle.battleFlags = 64; // enemies always hit
		m.hitBase = 0;
		m.attack(hero, 10, false);
		// The same 10 × 80 / 100 = 8 lands even with hitBase 0.
		assertEquals(hp -= 8, hero.hp);
		Battle.battleFlags = 0;

		// hero 0 strikes twice for half; a critical hit gives 10 anger, not 5
		hero.hitBase = 100;
		m.dodgeChance = m.defense = m.blockPercent = 0;
		m.maxHp = m.hp = 1000;
		hero.anger = 0;
		hero.attack(m, 100, true);
		assertEquals(m.maxHp - 50, m.hp);
		assertEquals(10, hero.anger);
		// a critical normal attack adds the maximum damage
		m.hp = m.maxHp;
		hero.minDamage = hero.maxDamage = 40;
		hero.critChance = 10000;
		hero.normalAttack(b.playerSide, b.enemySide, true);
		assertEquals(m.maxHp - 40, m.hp);
		// skill 0: (40 + 50 %) + 5, paid with 10 rage
		m.hp = m.maxHp;
		hero.critChance = 0;
		int rage = hero.rage;
		hero.castSkill(b.playerSide, b.enemySide, true);
		assertEquals(m.maxHp - 65, m.hp);
		assertEquals(rage - 10, hero.rage);
		// every skill hit takes at least 10
		m.hp = m.maxHp;
		hero.applySkillDamage(m, 1, false, ItemDatabase.getItem(2, 0));
		// The hp is read after applyPendingChanges, which applies what applySkillDamage recorded.
		m.applyPendingChanges();
		assertEquals(m.maxHp - 10, m.hp);
	}

	@Test
	public void burnFrostAndConfusionTickAndWearOff() throws Exception {
		Battle b = Play.fight(0);
		Monster m = (Monster) b.enemySide.fighters[0];
		m.hitBase = 100;
		hero.dodgeChance = 0;
		// Chances of 100 make frost, burn and confusion all land with the hit.
		m.frostChance = m.burnChance = m.confuseChance = 100;
		m.frostTurns = 5;
		m.burnTurns = 3;
		m.confuseTurns = 1;
		m.attack(hero, 100, false);
		assertEquals(5, hero.frozenRemaining);
		assertEquals(3, hero.burnRemaining);
		assertEquals(1, hero.confusedTurns);
		int hp = hero.hp, burn = hero.burnDamagePerTurn;
		assertTrue(burn > 0);
		for (int i = 0; i < 3; i++) {
			hero.takeTurn(b.playerSide, b.enemySide, false);
		}
		// three turns of burning hurt twice; the frozen hero loses its turns
		assertEquals(hp - 2 * burn, hero.hp);
		assertEquals(0, hero.burnRemaining);
		assertEquals(0, hero.confusedTurns);
		// Five frozen turns, less the three turns taken, leave 2.
		assertEquals(2, hero.frozenRemaining);

		// a confused monster that burns to death still pays its reward
		m.confusedTurns = 1;
		m.burnRemaining = 2;
		m.burnDamagePerTurn = 9999;
		// Burn damage of 9999 kills the monster during its own turn.
		m.takeTurn(b.enemySide, b.playerSide, true);
		assertFalse(m.isReady);
		assertTrue(hero.battleExp > 0);
	}

	@Test
	public void defendOnTheCommandRingGuardsUntilTheSideActsAgain() throws Exception {
		Battle b = Play.fight(0);
		// The queued keys are consumed by the hero's takeTurn, which returns 1 once defend is
		// chosen.
		Play.keys(Play.RIGHT, Play.FIRE, Play.BACK);
		assertEquals(1, hero.takeTurn(b.playerSide, b.enemySide, false));
		assertTrue(hero.isGuarding);
		assertEquals(97, hero.activeEffects[0].id);
		int defense = hero.defense;
		// endTurn removes guard effect 97 and its 50 defense, so defense ends 50 below the guarded
		// value.
		hero.endTurn();
		assertFalse(hero.isGuarding);
		assertEquals(0, hero.activeEffectCount);
		assertEquals(defense - 50, hero.defense);
	}

	@Test
	public void aSupportSkillAddsItsTimedEffectsOnce() throws Exception {
		Play.fight(0);
		UnitData skill = ItemDatabase.createEffect(2, 1);
		skill.buffMode = 1; // the guard effect for two turns
		skill.effectIds = new short[] { 97 };
		skill.effectTurns = 2;
		int defense = hero.defense;
		hero.applyItemBuff(skill);
		// Effect 97 adds its 50 defense once, and turnsLeft comes from effectTurns.
		assertEquals(defense + 50, hero.defense);
		assertEquals(2, hero.activeEffects[0].turnsLeft);
	}

	@Test
	public void escapeByItemIsRefusedWhereForbiddenElseEndsTheBattle() throws Exception {
		Battle b = Play.fight(0);
		Game.playerData.consumeItem(0, 3);
		Game.playerData.addItem(2, 2); // the bag holds escape items only
		// battleFlags 4 refuses the escape. Both items stay in the bag, the turn returns 0 and no
		// result is set.
		Battle.battleFlags = 4;
		Play.keys(Play.DOWN, Play.FIRE, Play.FIRE, Play.FIRE, Play.BACK);
		assertEquals(0, hero.takeTurn(b.playerSide, b.enemySide, false));
		assertEquals(2, Game.playerData.getCount(1, 2));
		assertEquals(0, Battle.battleResult);
		Battle.battleFlags = 0;
		// With the flags cleared, one escape item is used and the turn ends the battle as
		// RESULT_ESCAPED.
		Play.keys(Play.DOWN, Play.FIRE);
		assertEquals(1, hero.takeTurn(b.playerSide, b.enemySide, false));
		assertEquals(1, Game.playerData.getCount(1, 2));
		assertEquals(Battle.RESULT_ESCAPED, Battle.battleResult);
	}

	@Test
	public void dropsAndGoldFollowTheirChancesAndTheLevelGap() {
		Monster m = new Monster(Game.loadEnemies(new short[] { 0 })[0]);
		m.skillCosts[0] = 100; // item 0 always drops
		m.reserveIds[0] = 0; // equipment 3 never
		Game.playerData.averageLevel = 3; // two levels above the monster: 10 % less silver a level
		// applyReward records the drops and silver, and settleBattle hands them over. The counts
		// are read only after both calls.
		Game.playerData.applyReward(m, hero);
		Game.playerData.settleBattle();
		assertEquals(4, Game.playerData.getCount(1, 0));
		assertEquals(0, Game.playerData.getCount(0, 3));
		assertEquals(16, Game.playerData.getGold());
		assertEquals(60, hero.exp);
	}
}
