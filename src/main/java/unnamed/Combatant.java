/*
 * Abstract battle unit that holds base stats, the live stats built from them, the freeze, burn and
 * confuse ailments, timed effects, and the state behind its floating damage numbers. A turn runs
 * from takeTurn to runActions, which asks the subclass's chooseAction for a code and then
 * dispatches to normalAttack, castSkill, useItem, defend, openShop or useSpecialFunction. Hits
 * write into damageValues and dodgeFlags, and draw shows them for animFramesLeft frames. Stats are
 * rebuilt by recomputeStats: copyBaseStats loads the base values, applyBonus adds each active
 * effect, and recalculateStats copies the result into the live fields. pendingChangeCount is
 * static, so every unit shares the slot count set by the latest hit.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses decide targets, skills, items, state changes and what happens when the unit falls.
 */
public abstract class Combatant {
	public static final int FLAG_BLOCK_SKILL = 0x8;

	public static final int FLAG_DEFEND_MODE = 0x10;

	public static final int ACTION_NONE = 0x0000;
	public static final int ACTION_ATTACK_BASIC = 0x0001;
	public static final int ACTION_SKILL_CAST = 0x0002;
	
	public static final int MAX_FRAMES_PER_TURN = 24;
	
	public static final int STATE_HIT = 2;
	public static final int STATE_DODGE = 3;
	public static final int STATE_ATTACKING = 4;
	public static final int STATE_HURT = 5;
	public static final int STATE_DEAD = 6;
	/**
	 * Sets how many floating-text slots each unit has, through effectSlotCount.
	 */
	private static final int MAX_TARGETS = 10;
	private static final int SETTLE_FRAMES = 5;
	public static final int TARGET_SELF = 2;
	public static final int TARGET_ENEMY = 4;
	public static final int DIRECTION_LEFT = 0;

	public static final int DIRECTION_RIGHT = 2;

	public static final int DIRECTION_UP = 3;

	public static final int ANIM_FRAME_COUNT = 9;

	public static final int ANIM_SPEED_SLOW = 2;
	public static final int ANIM_SPEED_MEDIUM = 4;
	public static final int ANIM_SPEED_FAST = 5;

	public static final int ANIM_LOOP_START = 6;
	public static final int ANIM_LOOP_END = 7;

	public static final int ELEMENT_FIRE = 0x2;
	public static final int ELEMENT_WATER = 0xa;
	public static final int ELEMENT_WOOD = 0xb;
	public static final int ELEMENT_EARTH = 0x8;
	public static final int ELEMENT_METAL = 0xd;
	public static final int RESULT_MISS = 0;

	public static final int RESULT_HIT = 1;

	public static final int NO_TARGET = -1;
	public static final int POSITION_FRONT = 0;
	public static final int POSITION_BACK = 1;
	/**
	 * Shared by all units. It sets how many damageValues and dodgeFlags slots draw and
	 * applyPendingChanges walk, so any hit on any unit overwrites it.
	 */
	public static int pendingChangeCount = 0;
	/**
	 * Upward pixel offset of a floating number, read as frameOffsets[length - animFramesLeft].
	 * With animFramesLeft at 13 the text starts at offset 0 and reaches 20 on its last frame.
	 */
	public static final int[] frameOffsets = {
			0x0, 0x2, 0x4, 0x6, 0x8, 0xa, 0xc, 0xe, 0x10 /*16*/, 0x11 /*17*/, 0x12 /*18*/, 0x13 /*19*/, 0x14 /*20*/
	};
	/**
	 * Live values copied by recalculateStats from attackLow, attackHigh and the *Gain fields.
	 * dodgeChance and critChance are compared with a roll up to 9999, so they work on a
	 * ten-thousand scale.
	 */
	public int minDamage, attackLow, maxDamage, attackHigh, defense, defenseGain, dodgeChance, dodgeGain, critChance, critGain;
	/**
	 * hitChance is compared with a roll up to 99, and 999 marks a hit that skips the dodge roll.
	 * speedDivisor divides defense into a speed bonus in copyBaseStats.
	 */
	public short hitChance, hitBase, blockPercent, blockBase, evasionBonus, speedDivisor, initiativeBonus;
	/**
	 * Current values, clamped to 0..max by recalculateStats and by the add methods.
	 */
	public int hp, maxHp, rage, maxRage, anger, maxAnger;
	public short confuseResist, confuseResistBase, startLevel;
	public boolean isSelected;

	public Actor actorSprite;

	public Actor effectSprite;
	public Actor burnSprite, frostSprite, confuseSprite, guardSprite;
	public boolean hasActed, isGuarding;
	
	/**
	 * Ailment state: each *Base field comes from the base stats, and the plain chance, turns and
	 * resist fields are live copies. confusedTurns, burnRemaining and frozenRemaining count down
	 * in takeTurn.
	 */
	public short confusedTurns, speedValue, frostChance, frostBase, frostTurns, frostTurnsBase, frostResist, frostResistBase,
		burnChance, burnBase, burnTurns, burnTurnsBase, burnResist, burnResistBase, confuseChance, confuseBase, confuseTurns,
		confuseTurnsBase, burnRemaining, frozenRemaining;
	/**
	 * animFramesLeft counts down once per draw while the floating numbers are visible.
	 */
	public int cooldownA, cooldownB, cooldownC, animFramesLeft;
	/**
	 * Set by canAfford to the message for whichever pool was too low.
	 */
	public String lastFailReason;
	/**
	 * Reset to -1 whenever the unit is restored or revived.
	 */
	public short buffTurns;
	public int exp = 0;
	public short[] knownSkillIds = new short[0];

	public short sheetIndex = NO_TARGET;
	public short positionX = 20, positionY = 20;
	public boolean isReady = true;
	public boolean showTargetHint = false;
	/** True when the current hit is critical. */
	public boolean isCritical = false;
	/**
	 * One slot per floating number. If dodgeFlags[i] is true the slot shows the dodge text;
	 * otherwise a nonzero damageValues[i] is shown as a signed number.
	 */
	private final int effectSlotCount = MAX_TARGETS;
	private boolean[] dodgeFlags = new boolean[effectSlotCount];
	private int[] damageValues = new int[effectSlotCount];
	public final int ATTACK_MODE_NORMAL = 0, ATTACK_MODE_SKILL = 1, ATTACK_MODE_ITEM = 2;
	public int burnDamagePerTurn = 0;
	public final byte MOVE_SPEED_FAST = 1, MOVE_SPEED_MEDIUM = 2,
			MOVE_SPEED_SLOW = 3, MOVE_SPEED_DEFAULT = MOVE_SPEED_SLOW;
	/**
	 * Fixed capacity of 24. Only the first activeEffectCount entries are live, and they are kept
	 * packed by removeEffectAt.
	 */
	UnitData[] activeEffects = new UnitData[24];
	public int activeEffectCount = 0;
	public String name;
	public String sn;
	public short id;
	public String path;
	public Actor bodySprite;
	public short level;
	public String label;
	public short spriteId, iconId;
	public short bodyWidth, bodyHeight;
	/**
	 * Base stats, which copyBaseStats loads before effect bonuses are added.
	 */
	public int baseAttackLow, baseAttackHigh, baseDefense, baseDodgeGain, baseCritGain, baseHp, baseRage, baseMaxAnger;
	public short baseHitChance, baseBlockPercent, defenseDivisor, baseSpeedValue, baseSpeedDivisor, baseFrostChance,
		baseFrostTurns, baseFrostResist, baseBurnChance, baseBurnTurns, baseBurnResist, baseConfuseChance,
		baseConfuseTurns, baseConfuseResist;

	public Combatant() {
	}

	/**
	 * Copies identity, sprite, position and base stats. Live stats, hp, ailments and effects keep
	 * their field defaults until refreshStats or recomputeStats runs.
	 */
	public Combatant(Combatant other) {
		name = other.name;
		sn = other.sn;
		id = other.id;
		path = other.path;
		sheetIndex = other.sheetIndex;
		knownSkillIds = GameUtil.copyShortArray(other.knownSkillIds);
		if (other.bodySprite != null) {
			bodySprite = other.bodySprite.copy();
		}
		level = other.level;
		exp = other.exp;
		label = other.label;
		spriteId = other.spriteId;
		iconId = other.iconId;
		bodyWidth = other.bodyWidth;
		bodyHeight = other.bodyHeight;
		positionX = other.positionX;
		positionY = other.positionY;
		baseAttackLow = other.baseAttackLow;
		baseAttackHigh = other.baseAttackHigh;
		baseDefense = other.baseDefense;
		baseDodgeGain = other.baseDodgeGain;
		baseCritGain = other.baseCritGain;
		baseHp = other.baseHp;
		baseRage = other.baseRage;
		baseMaxAnger = other.baseMaxAnger;
		baseHitChance = other.baseHitChance;
		baseBlockPercent = other.baseBlockPercent;
		defenseDivisor = other.defenseDivisor;
		baseSpeedValue = other.baseSpeedValue;
		baseSpeedDivisor = other.baseSpeedDivisor;
		baseFrostChance = other.baseFrostChance;
		baseFrostTurns = other.baseFrostTurns;
		baseFrostResist = other.baseFrostResist;
		baseBurnChance = other.baseBurnChance;
		baseBurnTurns = other.baseBurnTurns;
		baseBurnResist = other.baseBurnResist;
		baseConfuseChance = other.baseConfuseChance;
		baseConfuseTurns = other.baseConfuseTurns;
		baseConfuseResist = other.baseConfuseResist;
	}

	/**
	 * Draws single frames until this unit's body animation ends and no target's actor sprite is
	 * still playing, setting each finished unit back to state 0. The guard stops the loop after 31
	 * frames. The last call then draws units[0]'s remaining floating-number frames.
	 */
	private void waitForTurnEnd(Combatant[] units) {
		boolean allFinished = false;
		int waitGuard = 0;
		while (!allFinished) {
			if (waitGuard++ > 30) {
				break;
			}
			GameUi.drawFrames(1);
			if (bodySprite.animFinished) {
				setState(0);
				allFinished = true;
			}
			for (int i = 0; i < units.length; i++) {
				if (units[i].bodySprite.animFinished) {
					units[i].setState(0);
				}
				if (units[i].actorSprite.interactive && !units[i].actorSprite.animFinished) {
					allFinished = false;
				}
			}
		}
		GameUi.drawFrames(units[0].animFramesLeft);
	}

	/**
	 * Returns false if the dialog is declined or spendGold refuses 3000. On success it shows a
	 * message, calls resetCounters and gives every fighter 300 anger, which addAnger clamps to
	 * that fighter's maxAnger.
	 */
	public static boolean tryReviveTeam(Graphics g) {
		boolean validHero = false;
		if (!GameUi.showConfirmDialog(g, "复活全体队友，需支付3000银。", false)) return false;
		if (Game.playerData.spendGold(3000)) {
			validHero = true;
			GameUi.showMessage(g, "复活全体队友，血精全满", 15, 0);
			Game.playerData.resetCounters();
			for (int i = 0; i < Game.playerData.fighters.length; i++){
				Game.playerData.fighters[i].addAnger(300);
			}
		}
		return validHero;
	}

	/**
	 * Does nothing if battle flag 0x8, 0x40 or 0x200 is set, or if applyPurchase(7) returns false.
	 * Otherwise it bumps exitCount, sets the player's pos and sets battleResult to 0, which
	 * replaces the result 2 that callers check before calling it.
	 */
	private void exitBattleIfNeeded() {
		if ((Battle.battleFlags & 0x8) != 0 
			|| (Battle.battleFlags & 0x40) != 0 
			|| (Battle.battleFlags & 0x200) != 0 
			|| !GameUi.applyPurchase(Game.graphics, 7)) {
				return; 
		}
		Game.exitCount ++;
		Game.playerData.pos = 0x1c;
		Battle.battleResult = 0;
	}

	/**
	 * Moves the body and actor sprites to one of two fixed points, chosen by which side of x=180
	 * the unit's home position lies on: (90,216) for the left and (270,216) for the right.
	 * positionX and positionY stay unchanged.
	 */
	private void setFacingDirection() {
		if (positionX < 0xb4) {
			bodySprite.posX = 0x5a;
			bodySprite.posY = 0xd8;
			actorSprite.posX = bodySprite.posX;
			actorSprite.posY = bodySprite.posY;
		} else {
			bodySprite.posX = 0x10e;
			bodySprite.posY = 0xd8;
			actorSprite.posX = bodySprite.posX;
			actorSprite.posY = bodySprite.posY;
		}
	}

	/**
	 * Callers reuse the names allies and enemies with the sides swapped. When the unit is not
	 * confused, the swap puts its own side into runActions' enemies slot and the opposing side
	 * into its allies slot, so normalAttack, which picks from its allies argument, hits the
	 * opposing side. Confusion skips the swap and forces autoBattle, so a confused unit picks
	 * targets automatically from its own side. Any runActions result other than 1 (0 for cancel, 2
	 * when the battle ends) returns at once.
	 */
	public int takeTurn(BattleScene allies, BattleScene enemies, boolean autoBattle) {
		if (isReady && frozenRemaining <= 0) {
			boolean confused = confusedTurns > 0;
			if (confused) {
				autoBattle = true;
			} else {
				BattleScene swapTemp = enemies;
				enemies = allies;
				allies = swapTemp;
			}
			actorSprite.setInteractive(false);
			effectSprite.setInteractive(false);
			int turnResult = runActions(enemies, allies, autoBattle);
			if (turnResult != 1) {
				return turnResult;
			}
			if (!confused) {
				BattleScene swapTemp2 = enemies;
				enemies = allies;
				allies = swapTemp2;
			}
		}
		// After the swap back, allies is the unit's own scene again. Its finished flag, which an
		// escape item sets, ends the turn without ticking ailments.
		if (allies.finished) {
			hasActed = true;
		}
		else {
			if (confusedTurns > 0) {
				confusedTurns--;
			}
			// The count drops before damage is dealt, so burnRemaining N gives N-1 ticks. For
			// example, 3 deals damage at 2 and at 1, then stops at 0.
			if (burnRemaining > 0 && enemies.countAlive() > 0) {
				burnRemaining--;
				if (burnRemaining > 0) {
					addHp(-burnDamagePerTurn);
					GameUi.drawFrames(8);
					checkDefeated(allies, enemies, null);
					GameUi.drawFrames(5);
				}
				Battle.instance.finishTurn();
				if (Battle.battleResult == 2) {
					exitBattleIfNeeded();
				}
				if (Battle.battleResult == Battle.RESULT_LOSS) {
					return 2;
				}
			}
			if (frozenRemaining > 0) {
				frozenRemaining--;
			}
			hasActed = true;
		}
		// Returns 1 to mean the battle goes on. Only a loss after a burn tick returns 2 here.
		return ACTION_ATTACK_BASIC;
	}

	/**
	 * A zero duration is ignored. An effect with the same id replaces the existing entry
	 * and its time. Once 24 effects are active, new ones are dropped silently.
	 */
	public void addEffect(int effectId, int time, short stacks) {
		if (time == 0) {
			return;
		}
		// Builds a fresh type-2 effect record, so a repeat id replaces both the stack count and
		// the bonuses.
		UnitData u = ItemDatabase.createEffect(2, effectId);
		u.stacks = stacks;
		// The effect animation plays even if the effect then replaces an entry or is dropped.
		playSpecialAnimation(u.targetAnim);
		for (int i = 0; i < activeEffectCount; i++) {
			if (u.id == activeEffects[i].id) {
				activeEffects[i] = u;
				activeEffects[i].turnsLeft = time;
				return;
			}
		}
		if (activeEffectCount < 24) {
			activeEffects[activeEffectCount] = u;
			activeEffects[activeEffectCount].turnsLeft = time;
			activeEffectCount++;
		}
	}

	/**
	 * Rolls each ailment separately against 0..99. Freeze and confuse subtract the target's
	 * resist; the burn roll uses the attacker's burnChance alone. Each success sets a title and
	 * draws 5 frames.
	 */
	public void applyStatusEffects(Combatant attacker, int damage) {
		if (GameUtil.randomUpTo(0x63) < attacker.frostChance - frostResist) {
			frozenRemaining = attacker.frostTurns;
			GameUi.setTitleText(name + "冰冻" + frozenRemaining + "回合");
			frostSprite.restart(2, true, false, false);
			GameUi.drawFrames(5);
		}
		if(GameUtil.randomUpTo(0x63) < attacker.burnChance) {
			/* 20 is the percent damage amount */
			int damageOverTime = 20;
			// Stacking damage:
			int totalBurnDamage = burnRemaining * burnDamagePerTurn;
			// Folds the burn still owed into the new duration. For example, 2 turns left at 10
			// owes 20; a new 3-turn burn from a 50-damage hit adds 3*50*20/100 = 30, so (20+30)/3
			// gives 16 per turn for 3 turns.
			burnRemaining = attacker.burnTurns;
			burnDamagePerTurn = (totalBurnDamage + (attacker.burnTurns * damage * damageOverTime / 100)) / attacker.burnTurns;
			GameUi.setTitleText(name + "灼烧" + burnRemaining + "回合");
			burnSprite.restart(0, true, false, true);
			GameUi.drawFrames(5);
		}
		if (GameUtil.randomUpTo(0x63) < attacker.confuseChance - confuseResist) {
			confusedTurns = attacker.confuseTurns;
			GameUi.setTitleText(name + "混乱" + confusedTurns + "回合");
			confuseSprite.restart(1, true, false, true);
			GameUi.drawFrames(5);
		}
	}
	
	/**
	 * Marks every target slot as dodged first; changeHp later clears the flag on any slot that
	 * gets a nonzero change. Sets the target's animFramesLeft so the result is drawn.
	 */
	public void attack(Combatant target, int power, boolean criticalHit) {
		for (int i = 0; i < dodgeFlags.length; i++) {
			target.dodgeFlags[i] = true;
		}
		pendingChangeCount = 1;
		target.animFramesLeft = frameOffsets.length;
		// Increase or decrease chance based on difference.
		hitChance = (short) (hitBase + (level - target.level) / 3);
		if ((Battle.battleFlags & Battle.FLAG_BIT64) != 0 && this instanceof Monster) {
			hitChance = 999;
		}
		if (GameUtil.randomUpTo(0x63) < hitChance) {
			// A forced hit (999) or a frozen target skips the dodge roll. Otherwise a roll up to
			// 9999 below dodgeChance is a dodge.
			if (hitChance >= 999 || GameUtil.randomUpTo(9999) >= target.dodgeChance || target.frozenRemaining > 0) {
				// For example, power 100, blockPercent 10, defense 200 and defenseDivisor 10 give
				// 100*(100-10-20)/100 = 70.
				int reducedByDefense = power * (100 - target.blockPercent - target.defense / target.defenseDivisor) / 100;
				System.err.println(name + "攻击 " + target.name);
				pendingChangeCount = 1;
				// The hero with id 0 splits the hit into two floating numbers. 70 is halved to 35,
				// and each slot gets -35/2 = -17. The halved 35 is then used for anger and burn.
				if (this instanceof Hero && id == 0) {
					pendingChangeCount = 2;
					if (reducedByDefense < 5) {
						reducedByDefense = 5;
					}
					target.isCritical = criticalHit;
					reducedByDefense /= 2;
					target.changeHp(-reducedByDefense / 2, 0);
					target.changeHp(-reducedByDefense / 2, 1);
				} else {
					if (reducedByDefense < 5) {
						reducedByDefense = 5;
					}
					pendingChangeCount = 1;
					target.addHp(-reducedByDefense);
				}
				if (!criticalHit) {
					addAnger(5);
					target.addAnger(5);
				} else {
					addAnger(10);
					target.addAnger(10);
				}
				// Target anger also rises with the share of max hp lost. For example, maxAnger
				// 100, damage 70 and maxHp 700 give 100*70/700 = 10, then *50/100 = 5.
				target.addAnger(target.maxAnger * reducedByDefense / target.maxHp * 50 / 100);
				target.applyStatusEffects(this, reducedByDefense);
				target.setState(STATE_HIT);
				target.playAnimation(2);
			} else {
				// A failed dodge roll shows the dodge title; a failed hit roll below shows only
				// the dodge number.
				target.setState(STATE_DODGE);
				pendingChangeCount = 1;
				target.dodgeFlags[0] = true;
				GameUi.setTitleText(target.name + "躲过攻击");
				target.animFramesLeft = frameOffsets.length;
			}
		} else {
			target.setState(STATE_DODGE);
			pendingChangeCount = 1;
			target.dodgeFlags[0] = true;
			target.animFramesLeft = frameOffsets.length;
		}
	}
	
	/**
	 * Stores the damage for each hit in damageValues but does not change hp; applyPendingChanges
	 * applies it later, after the skill animation. hitCount sets the number of hits and must not exceed
	 * the 10 float slots.
	 */
	public void applySkillDamage(Combatant target, int damage, boolean critical, UnitData skill) {
		// Plays the skill's hit animation on the target before any damage is stored.
		target.playAnimation(skill.targetAnim);
		pendingChangeCount = 1;
		if ((Battle.battleFlags & Battle.FLAG_BIT64) != 0 && this instanceof Monster) {
			hitChance = 999;
		}
		// Clears every slot's dodge flag, so each stored hit shows as a number.
		for (int i = 0; i < target.dodgeFlags.length; i++) {
			target.dodgeFlags[i] = false;
		}
		
		pendingChangeCount = skill.hitCount;
		if (pendingChangeCount <= 0) {
			pendingChangeCount = 1;
		}
		for (int i = 0; i < pendingChangeCount; i++) {
			// Every hit uses the same reduced value with a floor of 10. For example, three hits at
			// 70 fill slots 0..2 with -70 each. A hitCount above 10 would run past the arrays.
			int reducedByDefense = damage * (100 - target.blockPercent - target.defense / target.defenseDivisor) /  100;
			if (reducedByDefense <= 10) {
				reducedByDefense = 10;
			}
			// Anger from hits is granted now, even though hp changes only later in
			// applyPendingChanges.
			target.addAnger(target.maxAnger * Math.abs(reducedByDefense) / target.maxHp * 50 / 100);
			target.isCritical = critical;
			target.damageValues[i] = -reducedByDefense;
			target.setState(STATE_HIT);
		}
	}

	/**
	 * Called after attacks, skills and burn ticks. source is the attacker, or null for a burn
	 * tick.
	 */
	public abstract void checkDefeated(BattleScene allies, BattleScene enemies, Combatant source);

	/**
	 * Kind 2 cures ailments and may set the given scene's finished flag for an escape. Kind 0
	 * heals by percent plus flat amounts, only if the unit is ready or the item revives. The
	 * method returns true only for kinds 0 and 2.
	 */
	public boolean applyStateEffect(BattleScene enemies, UnitData item) {
		boolean hasChanged = false;
		switch (item.kind) {
			case 2:
				if (item.curesFrost) {
					frozenRemaining = 0;
				}
				if (item.curesBurn) {
					burnRemaining = 0;
				}
				if (item.curesConfuse) {
					confusedTurns = 0;
				}
				if (item.escapes) {
					enemies.finished = true;
				}
				hasChanged = true;
				
				break;

			case 0:
				if (item.revives || isReady) {
					// Clears the first two slots' dodge flags so the heal and rage gain show as
					// numbers. addRage uses slot 1 when slot 0 is already set.
					dodgeFlags[0] = false;
					dodgeFlags[1] = false;
					isCritical = false;
					addHp(maxHp * item.healHpPercent / 100 + item.healHp);
					addRage(maxRage * item.healRagePercent / 100 + item.healRage);
					addAnger(maxAnger * item.healAngerPercent / 100 + item.healAnger);
				}
				if (item.revives) {
					isReady = true;
					buffTurns = -1;
					confusedTurns = 0;
					frozenRemaining = 0;
					burnRemaining = 0;
					if (!item.flying && enemies.fighters != null) {
						for (int i = 0; i < enemies.fighters.length; i++) {
						}
					}
				}
				hasChanged = true;
				break;
			default:
				break;
		}
		return hasChanged;
	}

	/**
	 * targetScope 0 to 2 pick from allies and 3 to 5 from enemies, taking one target,
	 * item.targetCount targets, or the whole side. Any other value leaves side null. Items that do
	 * not revive use targeting mode 2.
	 */
	public Combatant[] selectTargets(BattleScene allies, BattleScene enemies, boolean autoBattle, UnitData item) {
		int targetCount = 1;
		BattleScene side = allies;
		switch (item.targetScope) {
			case 0:
				break;
			case 1:
				targetCount = item.targetCount;
				break;
			case 2:
				targetCount = allies.fighters.length;
				break;
			case 3:
				side = enemies;
				break;
			case 4:
				targetCount = item.targetCount;
				side = enemies;
				break;
			case 5:
				targetCount = enemies.fighters.length;
				side = enemies;
				break;
			default:
				side = null;
				break;
		}
		int targetMode = 0;
		if (!item.revives) {
			targetMode = 2;
		}
		// Automatic play uses pickTargets; otherwise findTargets is asked. Both get targetMode and
		// the count.
		return autoBattle ? side.pickTargets(targetMode, null, targetCount) : side.findTargets(targetMode, null, targetCount);
	}
	
	/**
	 * The code returned is dispatched by runActions: -1 cancels, 0 passes, 1 attacks, 2 casts, 3
	 * uses an item, 4 defends, 5 shops, 6 uses the special function.
	 */
	public abstract int chooseAction(boolean player);
	
	public abstract UnitData chooseSkill(boolean player);
	
	/**
	 * Removes only timed effects whose dirty flag equals the argument. Effects with turnsLeft 0 or
	 * less are kept. The false pass also ends freeze, burn and confuse.
	 */
	public void clearEffects(boolean clearUnlimitedEffects) {
		// Walks backward because removeEffectAt shifts later entries down.
		for (int i = activeEffectCount - 1; i >= 0; i--) {
			if (activeEffects[i].turnsLeft > 0 && clearUnlimitedEffects == activeEffects[i].dirty) {
				removeEffectAt(i);
			}
		}
		// The false pass also ends all three ailments.
		if (!clearUnlimitedEffects) {
			burnRemaining = 0;
			confusedTurns = 0;
			frozenRemaining = 0;
		}
	}
	
	public void changeHp(int damage, int index) {
		// A Monster under FLAG_BIT64 takes no hp change, but the amount is still recorded and
		// shown.
		if ((Battle.battleFlags & Battle.FLAG_BIT64) == 0 || !(this instanceof Monster)) {
			hp += damage;
		}
		damageValues[index] = damage;
		// Reaching 0 hp removes both kinds of timed effects and ailments, and marks the unit not
		// ready.
		if (hp <= 0) {
			hp = 0;
			clearEffects(true);
			clearEffects(false);
			isReady = false;
		} else if (hp > maxHp) {
			// Trims the shown amount to the real gain. For example, hp 90 of 100 healed by 30
			// becomes 120, so the slot shows 30-20 = 10 and hp ends at 100.
			damageValues[index] -= hp - maxHp;
			hp = maxHp;
		}
		if (damageValues[index] != 0) {
			dodgeFlags[index] = false;
		}
		animFramesLeft = frameOffsets.length;
	}

	/**
	 * Moves the sprites only; positionX and positionY stay at the home spot. That lets
	 * normalAttack return the unit by calling setPosition with those fields.
	 */
	public void setPosition(int x, int y) {
		bodySprite.posX = x;
		bodySprite.posY = y;
		actorSprite.posX = x;
		actorSprite.posY = y;
		frostSprite.posX = x;
		frostSprite.posY = y;
		burnSprite.posX = x;
		// The burn icon is raised by bodyHeight and then lowered by 26; the confuse icon sits
		// bodyHeight above the unit.
		burnSprite.posY = y - bodyHeight + 0x10 + 10;
		confuseSprite.posX = x;
		confuseSprite.posY = y - bodyHeight;
	}
	/**
	 * Loops until an action reports that the unit acted. openShop always reports false, and
	 * unknown codes fall through, so both ask again. finishTurn runs after every pass, and a
	 * result of 2 stops the loop and returns 2.
	 */
	public int runActions(BattleScene enemies, BattleScene allies, boolean autoBattle) {
		int result = 1;
		boolean hasActed = false;
		while (!hasActed) {
			int actionType = chooseAction(autoBattle);
			isGuarding = false;
			switch (actionType) {
				case -1:
					GameUi.setTitleText("取消出手");
					return 0;
				case 0:
					GameUi.setTitleText("未出手");
					hasActed = true;
					break;
				case 1:
					GameUi.setTitleText("普通攻击");
					hasActed = normalAttack(enemies, allies, autoBattle);
					break;
				case 2:
					GameUi.setTitleText("释放技能");
					hasActed = castSkill(enemies, allies, autoBattle);
					break;
				case 3:
					GameUi.setTitleText("使用物品");
					hasActed = useItem(enemies, allies, autoBattle);
					break;
				case 4:
					GameUi.setTitleText("防御状态");
					hasActed = defend();
					break;
				case 5:
					GameUi.setTitleText("商店购物");
					hasActed = openShop(enemies);
					break;
				case 6:
					GameUi.setTitleText("上古神力，破灭昆仑");
					hasActed = useSpecialFunction();
					break;
				default:
					break;
			}
			Battle.instance.finishTurn();
			if (Battle.battleResult == 2) {
				exitBattleIfNeeded();
				result = 2;
				break;
			}
		}
		return result;
	}
	/**
	 * Ailments from an item or skill need statusTurns above 0, and each succeeds when a 0..99 roll
	 * exceeds the matching resist. Kinds 1 to 3 apply at most one ailment. Kind 4 adds each listed
	 * effect for statusTurns turns, and kind 5 removes the effects whose dirty flag is true; both
	 * then rebuild stats.
	 */
	public void applyEffectResult(UnitData item, int damage) {
		if (item.statusTurns > 0) {
			if (item.statusKind == 1 && GameUtil.randomUpTo(0x63) > frostResist) {
				frozenRemaining = item.statusTurns;
				GameUi.setTitleText(name + "冰冻" + frozenRemaining + "回合");
				frostSprite.restart(2, true, false, false);
			} else if (item.statusKind == 2 && GameUtil.randomUpTo(0x63) > burnResist) {
				// Same stacking rule as applyStatusEffects, with the item's statusTurns as the new
				// duration.
				int totalBurnDamage = burnRemaining * burnDamagePerTurn;
				/* 20 is the percent damage amount */
				int damageOverTime = 20;
				// Stacking damage:
				burnRemaining = item.statusTurns;
				burnDamagePerTurn = (totalBurnDamage + (item.statusTurns * damage * damageOverTime / 100)) / item.statusTurns;
				burnSprite.restart(0, true, false, true);
				GameUi.setTitleText(name + "灼烧" + burnRemaining + "回合");
			} else if (item.statusKind == 3 && GameUtil.randomUpTo(0x63) > confuseResist) {
				confusedTurns = item.statusTurns;
				confuseSprite.restart(1, true, false, true);
				GameUi.setTitleText(name + "混乱" + confusedTurns + "回合");
			}
			short effectDuration = item.statusTurns;
			if (item.statusKind == 4) {
				for (int i = 0; i < item.effectIds.length; i++) {
					addEffect(item.effectIds[i], effectDuration, item.stacks);
				}
				recomputeStats();
			}
			if (item.statusKind == 5) {
				clearEffects(true);
				recomputeStats();
			}
		}
	}

	public abstract UnitData chooseItem(BattleScene enemies, boolean autoBattle);

	/**
	 * Steps the sprite toward the target over three frames and stops with the bodies overlapping
	 * by 10 pixels. For example, gapX 100 with both widths 40 gives 100-20-20+10 = 70 and stepX
	 * 35, so the offsets are 0, 35 and 70. Y moves half of gapY per step plus 1.
	 */
	public void moveTowards(Combatant target) {
		if (target == null) {
			return;
		} else {
			int gapX = target.positionX - positionX;
			int gapY = target.positionY - positionY;
			int distanceX = (Math.abs(gapX) - target.bodyWidth / 2 - bodyWidth / 2 + 10) * (gapX > 0 ? 1 : -1);
			int stepX = distanceX >> 1;
			int stepY = gapY >> 1;
			for (int i = 0; i < 3; i++) {
				setPosition(this.positionX + GameUtil.clamp(stepX * i, 0, distanceX), this.positionY + GameUtil.clamp(stepY * i, 0, gapY) + 1);
				GameUi.drawFrames(1);
			}
		}
	}

	/** Checks whether hp, rage and anger cover the skill's cost; mode 2 is the only checked mode. */
	public boolean canAfford(int mode, UnitData skill) {
		if (mode == 2) {
			// Costs are negative changes, and percents are taken from the current pool. For
			// example, rage 40 with rageChange -30 and percent -50 gives 40-30-20 = -10, which
			// fails.
			if (hp + skill.hpChange + skill.hpChangePercent * hp / 100 < 0) {
				lastFailReason = "生命不足";
				return false;
			}
			if (rage + skill.rageChange + skill.rageChangePercent * rage / 100 < 0) {
				lastFailReason = "精气不足";
				return false;
			}
			if (anger + skill.angerChange + skill.angerChangePercent * anger / 100 < 0) {
				lastFailReason = "怒气不足";
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes one target from the allies argument, which takeTurn filled with the opposing side.
	 * Returns true whenever a target array came back, even an empty one, so runActions ends the
	 * loop.
	 */
	public boolean normalAttack(BattleScene enemies, BattleScene allies, boolean autoBattle) {
		boolean canAttack = false;
		if (showTargetHint) {
			GameUi.setTitleText("选择目标");
		}
		
		Combatant[] targets;
		if (autoBattle) {
			targets = allies.pickTargets(2, this, 1);
			GameUi.drawFrames(8);
		} else {
			targets = allies.findTargets(2, this, 1);
		}
		if (targets != null) {
			if (targets.length > 0) {
				GameUi.setTitleText(name + "开始攻击");
				boolean faceLeft = bodySprite.flipX;
				// A confused attacker whose home x is nearer the centre (180) than the target's
				// flips its sprite to face the target. faceLeft restores the facing afterwards.
				if (confusedTurns > 0 && Math.abs(positionX - 180) < Math.abs(targets[0].positionX - 180)) {
					bodySprite.flipX = !bodySprite.flipX;
				}
				setState(8);
				moveTowards(targets[0]);
				boolean criticalHit;
				if (GameUtil.randomUpTo(9999) < critChance) {
					criticalHit = true;
				} else {
					criticalHit = false;
				}
				// A critical adds maxDamage to the roll. For example, a range of 30..40 rolling 35
				// with a crit deals 75 before defense.
				int damage = GameUtil.randomRange(minDamage, maxDamage) + (criticalHit ? maxDamage : 0);
				setState(9);
				targets[0].playAnimation(criticalHit ? 1 : 3);
				GameUi.drawFrames(2);
				for (int i = 0; i < targets.length; i++) {
					targets[i].isGuarding = false;
					attack(targets[i], damage, criticalHit);
				}
				// The flash needs a hit on the first target; after a hit its slot 0 dodge flag was
				// cleared by changeHp.
				if (criticalHit && !targets[0].dodgeFlags[0]) {
					GameUi.startFlash(3, 16711680);
				}
				waitForTurnEnd(targets);
				GameUi.setTitleText(null);
				for (int i = 0; i < targets.length; i++) {
					targets[i].checkDefeated(allies, enemies, this);
				}
				bodySprite.flipX = faceLeft;
				setPosition(this.positionX, this.positionY);
				GameUi.drawFrames(5);
			}
			canAttack = true;
		}
		return canAttack;
	}

	/**
	 * castSkill passes its enemies argument, which holds the caster's own side when it is not
	 * confused, as selectTargets' allies. So target scopes 0-2 reach the caster's side and 3-5 the
	 * opposing one. The method returns false if no targets came back, before any cost is paid.
	 */
	public boolean castSkill(BattleScene enemies, BattleScene allies, boolean autoBattle) {
		boolean skillSet = false;
		GameUi.setTitleText("选择技能");
		UnitData u = chooseSkill(autoBattle);
		if (u != null) {
			Combatant[] targets = selectTargets(enemies, allies, autoBattle, u);
			if (targets == null || targets.length <= 0) {
				return false;
			}
			// Pays the skill's own cost; castSkill does not call canAfford, so this relies on
			// chooseSkill having offered only affordable skills.
			if (u.hpChangePercent != 0 || u.hpChange != 0) {
				addHp(u.hpChangePercent * hp / 100 + u.hpChange);
			}
			addRage(u.rageChangePercent * rage / 100 + u.rageChange);
			addAnger(u.angerChangePercent * anger / 100 + u.angerChange);
			GameUi.setTitleText("使用技能" + u.name);
			for (int i = 0; i < targets.length; i++) {
				targets[i].isGuarding = false;
			}
			setState(7);
			playAnimation(u.castAnim);
			GameUi.drawFrames(bodySprite.getDuration() / 2);
			// Lane 2 stages the screen effects at cast time; lane 1 stages them after the hit
			// delay.
			if (u.lane == 2) {
				playSkillEffects(u, enemies, allies, targets[0]);
			}
			int damage;
			if (u.kind == 0) {
				boolean criticalHit;
				if (GameUtil.randomUpTo(9999) < critChance) {
					criticalHit = true;
				} else {
					criticalHit = false;
				}
				// A critical adds maxDamage on top of the roll. damagePercent is a percent bonus and
				// damageBonus a flat bonus. Example: a roll of 30 with max 40 and a crit gives 70;
				// damagePercent 50 makes it 105; damageBonus 5 makes it 110.
				int baseRoll = GameUtil.randomRange(minDamage, maxDamage);
				damage = (criticalHit ? maxDamage : 0) + baseRoll;
				damage = damage * (u.damagePercent + 100) / 100;
				damage = u.damageBonus + damage;
				// The caster gains anger for a damage skill only if its cost does not lower anger.
				if (u.angerChange >= 0 && u.angerChangePercent >= 0) {
					if (!criticalHit) {
						addAnger(5);
					} else {
						addAnger(10);
					}
				}
				for (int i = 0; i < targets.length; i++) {
					// applySkillDamage only stores each hit. The loop also gives each target 5 or
					// 10 anger on top of the damage-based anger.
					applySkillDamage(targets[i], damage, criticalHit, u);
					if (!criticalHit) {
						targets[i].addAnger(5);
					} else {
						targets[i].addAnger(10);
					}
				}
			} else {
				if (u.kind == 1) {
					GameUi.drawFrames(actorSprite.getDuration() / 2);
					for (int i = 0; i < targets.length; i++) {
						targets[i].applyItemBuff(u);
						targets[i].playAnimation(u.targetAnim);
					}
				}
				damage = 0;
            }
            // Measured after the casting waits, using the first target's actor animation as the
            // length to split around the hit delay.
            int animationLength = targets[0].actorSprite.getDuration();
            GameUi.drawFrames(u.hitDelay);
            if (u.lane == 1) {
                playSkillEffects(u, enemies, allies, targets[0]);
            }
            if (u.shakeMode == 1) {
                GameUi.startShakeEffect(true, false);
            } else if (u.shakeMode == 2) {
                GameUi.startShakeEffect(false, true);
            } else if (u.shakeMode == 3) {
                GameUi.startShakeEffect(true, true);
            }
            if (u.flashMode == 1) {
                GameUi.startFlash(1, 16711680);
            } else if (u.flashMode == 4) {
            }
            // Splits the target animation's length around the hit delay, so that the flash and
            // shake start partway through it.
            GameUi.drawFrames(animationLength - u.hitDelay);
            // Stored hits land only after the full animation. Each target then gets its hp change,
            // its ailment or effect roll, and a defeat check, in that order.
            if (u.kind == 0) {
                for (int i = 0; i < targets.length; i++) {
                    targets[i].applyPendingChanges();
                    targets[i].applyEffectResult(u, damage);
                    targets[i].checkDefeated(allies, enemies, this);
                }
			}
			// Clears the black screen that playSkillEffects may have turned on.
			GameUi.setForceBlack(false);
			GameUi.drawFrames(5);
			Battle.instance.restoreUnits();
			skillSet = true;
		}
		return skillSet;
	}
	/**
	 * Escape items apply their state effect unless FLAG_BIT4 forbids escaping. Items whose names
	 * start with the checked prefix make the enemy side retreat unless flag 0x40 is set. Any other
	 * item is consumed before its effects and returns item.flying, so a false value lets
	 * runActions ask for another action in the same turn.
	 */
	public boolean useItem(BattleScene enemies, BattleScene allies, boolean autoBattle) {
		boolean itemChosen = false;
		GameUi.setTitleText("选择物品");
		UnitData item = chooseItem(enemies, autoBattle);
		if (item != null) {
			GameUi.setTitleText("使用物品" + item.name);
			if (item.escapes) {
				if ((Battle.battleFlags & Battle.FLAG_BIT4) != 0) {
					GameUi.showMessage(Game.graphics, "不允许逃跑", -1, 3);
					itemChosen = false;
				} else {
					applyStateEffect(enemies, item);
					Game.playerData.consumeItem(item.id, 1);
					setState(STATE_ATTACKING);
					playAnimation(5);
					GameUi.drawFrames(actorSprite.getDuration());
					setState(0);
					GameUi.drawFrames(2);
					itemChosen = true;
				}
			} else if (item.name.startsWith("印度")) {
				if ((Battle.battleFlags & 0x40) != 0) {
					GameUi.showMessage(Game.graphics, "本次战斗不可使用", 10, 0);
					itemChosen = false;
				} else {
					GameUi.showMessage(Game.graphics, "使用" + item.name, 10, 0);
					Battle.instance.enemySide.retreatAll(this);
					Game.playerData.consumeItem(item.id, 1);
					setState(STATE_ATTACKING);
					playAnimation(5);
					GameUi.drawFrames(actorSprite.getDuration());
					setState(0);
					GameUi.drawFrames(5);
					itemChosen = true;
				}
			} else {
				Combatant[] targets = selectTargets(enemies, allies, autoBattle, item);
				if (targets == null || targets.length == 0) {
					return false;
				}
				Game.playerData.consumeItem(item.id, 1);
				setState(STATE_ATTACKING);
				for (int i = 0; i < targets.length; i++) {
					targets[i].applyStateEffect(enemies, item);
					if (item.healHpPercent <= 0 && item.healHp > 0) {
					}
					targets[i].playAnimation(4);
				}
				waitForTurnEnd(targets);
				itemChosen = item.flying;
			}
		}
		return itemChosen;
	}

	/**
	 * Called with 0 to reset, with the STATE_ constants, and with 7, 8 and 9 during casts and
	 * attacks.
	 */
	public abstract void setState(int state);

	/**
	 * Mode bits add conditions: 2 requires the unit to be ready, and 4, 8 and 16 reject confused,
	 * burning and frozen units. For example, mode 6 fails if the unit is not ready or is confused,
	 * but ignores burn and freeze.
	 */
	public boolean canAct(int mode) {
		if (isReady || (mode & 2) == 0) {
			if (confusedTurns <= 0 || (mode & 4) == 0) {
				if (burnRemaining <= 0 || (mode & 8) == 0) {
					if (frozenRemaining <= 0 || (mode & 16) == 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Each bonus is multiplied by stacks + 1, so stacks 0 applies the bonus once. Percent parts are
	 * taken from the value built up so far.
	 */
	public void applyBonus(UnitData item) {
		// For example, maxHp 100 with hpBonus 10, hpBonusPercent 20 and stacks 1 adds (10+20)*2 =
		// 60, giving 160.
		maxHp += (item.hpBonus + item.hpBonusPercent * maxHp / 100) * (item.stacks + 1);
		maxRage += (item.rageBonus + item.rageBonusPercent * maxRage / 100) * (item.stacks + 1);
		attackLow += (item.attackLowBonus + item.attackBonusPercent * attackLow / 100) * (item.stacks + 1);
		attackHigh += (item.attackHighBonus + item.attackBonusPercent * attackHigh / 100) * (item.stacks + 1);
		// Defense, dodge, crit and hit bonuses are flat only, and they are scaled by the stack
		// count.
		defenseGain += item.effectDefense * (item.stacks + 1);
		dodgeGain += item.effectDodge * (item.stacks + 1);
		critGain += item.effectCrit * (item.stacks + 1);
		hitBase += item.effectHit * (item.stacks + 1);
		if (item.resistBonuses != null && item.resistBonuses.length >= 3) {
			frostResistBase += item.resistBonuses[0] * (item.stacks + 1);
			burnResistBase += item.resistBonuses[1] * (item.stacks + 1);
			confuseResistBase += item.resistBonuses[2] * (item.stacks + 1);
		}
	}

	/**
	 * Resets the shared slot count to 1 and writes slot 0, replacing any multi-slot display.
	 */
	public void addHp(int amount) {
		pendingChangeCount = 1;
		changeHp(amount, 0);
	}

	/**
	 * Only gains are shown. If slot 0 already holds an hp change, the gain goes to slot 1 and two
	 * numbers are shown; losses update rage silently.
	 */
	public void addRage(int amount) {
		int lastRage = rage;
		rage += amount;
		rage = GameUtil.clamp(rage, 0, maxRage);
		int rageDiff = rage - lastRage;
		if (rageDiff > 0 && damageValues[0] != 0) {
			damageValues[1] = rageDiff;
			pendingChangeCount = 2;
		} else if (rageDiff > 0 && damageValues[0] == 0) {
			damageValues[0] = rageDiff;
			pendingChangeCount = 1;
			animFramesLeft = frameOffsets.length;
		}
	}

	/**
	 * Clamped to 0..maxAnger and never shown as a floating number.
	 */
	public void addAnger(int amount) {
		anger += amount;
		anger = GameUtil.clamp(anger, 0, maxAnger);
	}
	
	/**
	 * Negative ids mean no animation. Otherwise it restarts the actor sprite at the body's current
	 * spot.
	 */
	public void playAnimation(int animationId) {
		if (animationId >= 0) {
			actorSprite.restartAt(animationId, true, true, false, false, bodySprite.posX, bodySprite.posY);
		}
	}

	public void playSpecialAnimation(int animId) {
		if (animId >= 0) {
			effectSprite.restart(animId, true, true, false);
		}
	}

	/**
	 * castSkill passes the caster's own side as allies. Hiding a side keeps the caster or the
	 * target visible, and centresUnits moves both to the fixed spots from setFacingDirection.
	 */
	public void playSkillEffects(UnitData skill, BattleScene allies, BattleScene enemies, Combatant target) {
		GameUi.setForceBlack(skill.blackScreen);
		if (skill.hidesAllies) {
			for (int i = 0; i < allies.fighters.length; i++) {
				allies.fighters[i].bodySprite.setVisible(false);
			}
			bodySprite.setVisible(true);
		}
		if (skill.hidesEnemies) {
			for (int i = 0; i < enemies.fighters.length; i++) {
				enemies.fighters[i].bodySprite.setVisible(false);
			}
			if (skill.centresUnits) {
				target.setFacingDirection();
			}
			target.bodySprite.setVisible(true);
		}
		if (skill.centresUnits) {
			setFacingDirection();
		}
	}

	/**
	 * Shifts every later entry down one place. The last array slot becomes null when the shift
	 * reaches the end.
	 */
	public void removeEffectAt(int index) {
		activeEffects[index] = null;
        for (int i = index; i < activeEffectCount; i++) {
            activeEffects[i] = i + 1 < activeEffects.length ? activeEffects[i + 1] : null;
		}
		activeEffectCount--;
	}

	public void readState(DataInputStream fileStream) {}

	/**
	 * Returns false, so runActions asks for another action after shopping.
	 */
	public boolean openShop(BattleScene enemies) {
		GameUi.runItemList((Hero) this, ItemDatabase.findItems(1, Game.shopLists[0][1]));
		return false;
	}
	
	/**
	 * Clears the crit mark and dodge flags so the heal shows as numbers. Reviving a downed unit
	 * also wipes both kinds of effects. buffMode 1 adds the listed effects for effectTurns turns,
	 * and buffMode 2 removes the effects whose dirty flag is false and ends all ailments.
	 */
	public void applyItemBuff(UnitData item) {
		for (int i = 0; i < dodgeFlags.length; i++) {
			isCritical = false;
			dodgeFlags[i] = false;
		}
		addHp(maxHp * item.hpPercent / 100 + item.hpAmount);
		addRage(maxRage * item.ragePercent / 100 + item.rageAmount);
		if (item.revives) {
			if (!isReady) {
				clearEffects(true);
				clearEffects(false);
				recomputeStats();
			}
			isReady = true;
			buffTurns = -1;
			confusedTurns = 0;
			frozenRemaining = 0;
			burnRemaining = 0;
		}
		if (item.buffMode > 0 && item.buffMode < 2) {
			buffTurns = item.effectTurns;
			for (int i = 0; i < item.effectIds.length; i++) {
				addEffect(item.effectIds[i], buffTurns, item.stacks);
			}
			recomputeStats();
		}
		if (item.buffMode == 2) {
			clearEffects(false);
			recomputeStats();
		}
	}

	public void draw(Graphics g) {
		if (bodySprite.active) {
			bodySprite.draw(g, 0, 0);
			if (this instanceof Monster) {
				g.setColor(0x333333);
				// Monster hp bar is 20 pixels at full health. For example, hp 50 of 200 fills
				// 20*50/200 = 5 pixels.
				g.drawRect(bodySprite.posX - 0xa - 1, (bodySprite.posY + bodySprite.getOffsetY()) - 5, 0x15, 3);
				g.setColor(0xff0000);
				g.fillRect(bodySprite.posX - 0xa, (bodySprite.posY + bodySprite.getOffsetY()) - 4, 0x14 * hp / maxHp, 2);
			}
		} else {
			guardSprite.interactive = false;
			guardSprite.active = false;
		}
		if (actorSprite.interactive) {
			actorSprite.draw(g, 0, 0);
			actorSprite.advanceFrame();
		}
		// Ailment icons are drawn only for a ready unit whose body is visible.
		if (isReady && bodySprite.active) {
			if (burnRemaining > 0) {
				burnSprite.render(g);
			}
			if (confusedTurns > 0) {
				confuseSprite.render(g);
			}
			if (frozenRemaining > 0) {
				frostSprite.render(g);
			}
		}
		if (effectSprite.interactive) {
			effectSprite.render(g);
		}
		if (isGuarding) {
			guardSprite.interactive = true;
			guardSprite.active = true;
			guardSprite.loopPlayback = true;
			guardSprite.draw(g, 0, 0);
			guardSprite.advanceFrame();
		}
		if (animFramesLeft > 0) {
			// Odd slots are shifted 15 pixels right. Each slot rises with frameOffsets, and lower
			// slots sit 10 pixels higher per step, so older numbers stack above newer ones.
			for (int i = 0; i < pendingChangeCount; i++) {
				if (dodgeFlags[i]) {
					GameUi.drawNumberText(g, "闪避", positionX + (i % 2 == 1 ? 15 : 0), positionY
							- Math.abs(bodySprite.getOffsetY()) - 20
							- frameOffsets[frameOffsets.length - animFramesLeft]
							- (pendingChangeCount - i) * 10, !isCritical);
				} else if (damageValues[i] != 0) {
					GameUi.drawNumberText(g, new StringBuffer().append(damageValues[i] >= 0 ? '+' : '-')
							.append(String.valueOf(Math.abs(damageValues[i])))
							.toString(), positionX + (i % 2 == 1 ? 15 : 0), positionY
							- Math.abs(bodySprite.getOffsetY()) - 20
							- frameOffsets[frameOffsets.length - animFramesLeft]
							- (pendingChangeCount - i) * 10, !isCritical);
				}
			}
			animFramesLeft--;
		}
		// A frozen unit's body animation stays on its current frame.
		if (frozenRemaining <= 0) {
			bodySprite.advanceFrame();
		}
	}

	public void copyBaseStats() {
		maxHp = baseHp;
		maxRage = baseRage;
		maxAnger = baseMaxAnger;
		attackLow = baseAttackLow;
		attackHigh = baseAttackHigh;
		defenseGain = baseDefense;
		dodgeGain = baseDodgeGain;
		critGain = baseCritGain;
		hitBase = baseHitChance;
		blockBase = baseBlockPercent;
		speedDivisor = baseSpeedDivisor;
		speedValue = baseSpeedValue;
		// Speed gains the base defense divided by speedDivisor. For example, 200/20 adds 10. A
		// divisor of 0 or less skips the bonus.
		if (speedDivisor > 0) {
			speedValue += defenseGain / speedDivisor;
		}
		frostBase = baseFrostChance;
		frostTurnsBase = baseFrostTurns;
		frostResistBase = baseFrostResist;
		burnBase = baseBurnChance;
		burnTurnsBase = baseBurnTurns;
		burnResistBase = baseBurnResist;
		confuseBase = baseConfuseChance;
		confuseTurnsBase = baseConfuseTurns;
		confuseResistBase = baseConfuseResist;
	}

	/**
	 * Refills hp and rage and clears ailments, leaving anger and timed effects alone.
	 * recalculateStats only copies values, so effect bonuses must already be in the intermediate
	 * fields.
	 */
	public void resetForBattle() {
		isReady = true;
		hp = maxHp;
		rage = maxRage;
		buffTurns = -1;
		confusedTurns = 0;
		frozenRemaining = 0;
		burnRemaining = 0;
		recalculateStats();
	}

	/**
	 * Restore battle-start state.
	 * <p>
	 * If the unit was previously knocked out, this restores a small amount of HP/Rage
	 * then clears combat-specific status effects and recalculates stats.
	 */
	public void restoreForBattle() {
		if (!isReady) {
			// For example, a downed unit with maxHp 250 comes back with 25 hp. Timed effects are
			// kept.
			hp = maxHp / 10;
			rage = maxRage / 10;
		}
		isReady = true;
		buffTurns = -1;
		confusedTurns = 0;
		frozenRemaining = 0;
		burnRemaining = 0;
		recalculateStats();
	}
	
     /**
      * Clamps the current pools and copies the intermediate values into the live fields used in
      * combat. It must follow copyBaseStats and applyBonus.
      */
     public void recalculateStats() {
        hp = GameUtil.clamp(hp, 0, maxHp);
		rage = GameUtil.clamp(rage, 0, maxRage);
		anger = GameUtil.clamp(anger, 0, maxAnger);
		minDamage = attackLow;
		maxDamage = attackHigh;
		defense = defenseGain;
		dodgeChance = dodgeGain;
		critChance = critGain;
		hitChance = hitBase;
		blockPercent = blockBase;
		frostChance = frostBase;
		frostTurns = frostTurnsBase;
		frostResist = frostResistBase;
		burnChance = burnBase;
		burnTurns = burnTurnsBase;
		burnResist = burnResistBase;
		confuseChance = confuseBase;
		confuseTurns = confuseTurnsBase;
		confuseResist = confuseResistBase;
	}
	/**
	 * Rebuilds the live stats from base values only, leaving out active effect bonuses.
	 */
	public void refreshStats() {
		copyBaseStats();
		recalculateStats();
	}
	/**
	 * Only ready units tick effects. An effect added for one turn, such as the guard effect, is
	 * removed here at the next end of turn.
	 */
	public void endTurn() {
		if (isReady) {
			hasActed = false;
			isGuarding = false;
			setState(0);
			isCritical = false;
			tickEffects();
			recomputeStats();
		}
	}
	public boolean defend() {
		isGuarding = true;
		// Guards through an effect that lasts one turn; endTurn's tickEffects counts it down to 0
		// and removes it.
		addEffect(0x61, 1, (short) 0);
		recomputeStats();
		setState(STATE_DODGE);
		GameUi.drawFrames(5);
		return true;
	}
	/**
	 * Replays the stored hits through changeHp. It depends on pendingChangeCount still holding the
	 * skill's hit count, so nothing that resets the shared count may run between applySkillDamage
	 * and this call.
	 */
	public void applyPendingChanges() {
		for (int i = 0; i < pendingChangeCount; i++) {
			changeHp(damageValues[i], i);
		}
	}
	
	/**
	 * When flag 0x40 is clear and applyPurchase(5) succeeds, it makes the enemy side retreat and
	 * counts as an action. Otherwise it returns false so another action is asked for.
	 */
	public boolean useSpecialFunction() {
		if ((Battle.battleFlags & 0x40) == 0) {
			if (GameUi.applyPurchase(Game.graphics, 5)) {
				Battle.instance.enemySide.retreatAll(this);
				return true;
			}
		} else {
			GameUi.showMessage(Game.graphics, "功能使用无效", -1, 3);
		}
		return false;
	}
	
	/**
	 * Only one icon is shown, in the order freeze, confuse, burn. A ready unit with no ailment has
	 * both overlay sprites switched off.
	 */
	public void showStatusIcon() {
		if (isReady) {
			if (frozenRemaining > 0) {
				playSpecialAnimation(2);
			}
			else if (confusedTurns > 0) {
				playSpecialAnimation(1);
			}
			else if (burnRemaining > 0) {
				playSpecialAnimation(0);
			} else {
				this.actorSprite.setInteractive(false);
				this.effectSprite.setInteractive(false);
			}
		}
	}
	
	/**
	 * Builds the name followed by one separated part per active ailment with its turns left; the
	 * burn part also shows the damage per turn.
	 */
	public String getStatusText() {
		StringBuffer text = new StringBuffer();
		text.append(name);
		if (burnRemaining > 0) {
			text.append(new StringBuffer().append("|中毒").append(burnRemaining).append("回合," +
					"每回合").append(burnDamagePerTurn).append("生命").toString());
		}
		if (confusedTurns > 0) {
			text.append(new StringBuffer().append("|混乱").append(confusedTurns).append("回合").toString());
		}
		if (frozenRemaining > 0) {
			text.append(new StringBuffer().append("|定身").append(frozenRemaining).append("回合").toString());
		}
		return text.toString();
	}

	/**
	 * Drops every timed effect whatever its dirty flag, then rebuilds stats without them.
	 */
	public void clearAllEffects() {
		for (int i = 0; i < activeEffectCount; i++) {
			activeEffects[i] = null;
		}
		activeEffectCount = 0;
		recomputeStats();
	}
	
	/**
	 * Walks backward so that removeEffectAt, which shifts later entries down, never skips one.
	 * Effects with a negative turnsLeft are never counted down and never removed here.
	 */
	public void tickEffects() {
		for (int i = activeEffectCount - 1; i >= 0; i--) {
			if (activeEffects[i].turnsLeft > 0) {
				activeEffects[i].turnsLeft--;
			}
			// addEffect rejects a time of 0, so an effect reaches zero only by counting down here.
			if (activeEffects[i].turnsLeft == 0) {
				removeEffectAt(i);
			}
		}
	}
	
	/**
	 * Rebuilds maxHp and the other stats from base values plus every active effect. When maxHp
	 * grows, hp scales with it: 100 of 200 becomes 150 when the max rises to 300. When maxHp
	 * shrinks, hp is only clamped. A living unit never drops below 1 hp here.
	 */
	public void recomputeStats() {
		int previousMaxHp = maxHp, previousHp = hp;
		copyBaseStats();
		for (int i = 0; i < activeEffectCount; i++) {
			applyBonus(activeEffects[i]);
		}
        if (maxHp <= 1) {
            maxHp = 1;
        }
        if (maxHp > previousMaxHp && previousMaxHp > 0) {
            hp = (maxHp * previousHp) / previousMaxHp;
        }
        if (hp <= 0 && previousHp > 0) {
            hp = 1;
        }
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (maxRage <= 1) {
            maxRage = 1;
        }
        if (rage > maxRage) {
            rage = maxRage;
        }
		recalculateStats();
	}
}
