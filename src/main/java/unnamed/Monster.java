/*
 * Enemy combatant built from a definition by readState, with per-skill chances that drive its
 * automatic choices. chooseAction rolls for a skill and stores it in pendingSkill, which
 * chooseSkill returns, so the two must be called in that order; chooseItem never returns an item.
 * On defeat checkDefeated hides every sprite and, when the defeating side is Game.playerData,
 * passes the reward to PlayerData.applyReward. recalculateStats refills rage and anger to their
 * maximums.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Monster extends Combatant {

	public short displayOrder;
	/**
	 * Written by chooseAction and read by chooseSkill.
	 */
	public short pendingSkill = 0;
	public boolean flagOne = false;
	public boolean flagTwo = false;
	public boolean flagThree = false;
	public boolean flagFour = false;
	public boolean flagFive = false;
	public boolean flagSix = false;
	public boolean flagSeven = false;
	public boolean flagEight = false;
	public final int SLOT_LIMIT_A = 3;
	public final int SLOT_LIMIT_B = 5;
	public final int SLOT_LIMIT_C = 2;
	public final int SLOT_LIMIT_D = 1;
	public int bondLevel;
	public short[] skillIds;
	public short[] skillCosts;
	public short[] equipSlots;
	public short[] reserveIds;
	/**
	 * One roll chance per entry of knownSkillIds, out of 100.
	 */
	public short[] skillChances;

	public Monster() {
	}

	/**
	 * Each array field goes through GameUtil.copyShortArray before it is stored.
	 */
	public Monster(Monster source) {
		super(source);
		this.bondLevel = source.bondLevel;
		this.skillIds = GameUtil.copyShortArray(source.skillIds);
		this.skillCosts = GameUtil.copyShortArray(source.skillCosts);
		this.equipSlots = GameUtil.copyShortArray(source.equipSlots);
		this.reserveIds = GameUtil.copyShortArray(source.reserveIds);
		this.skillChances = GameUtil.copyShortArray(source.skillChances);
		this.flagOne = source.flagOne;
		this.flagTwo = source.flagTwo;
		this.flagThree = source.flagThree;
		this.flagFour = source.flagFour;
		this.flagFive = source.flagFive;
		this.flagSix = source.flagSix;
		this.flagSeven = source.flagSeven;
		this.flagEight = source.flagEight;
	}

	@Override
	public void checkDefeated(BattleScene player, BattleScene enemy, Combatant target) {
		// Unlike Hero, the body sprite is hidden as well.
		if (this.hp <= 0) {
			this.bodySprite.setVisible(false);
			this.effectSprite.setVisible(false);
			this.burnSprite.setVisible(false);
			this.frostSprite.setVisible(false);
			this.confuseSprite.setVisible(false);
			playAnimation(0);
			// The defeater is passed on only when it is a Hero; otherwise the reward call gets
			// null.
			if (enemy == Game.playerData) {
				if (target instanceof Hero) {
					Game.playerData.applyReward(this, (Hero) target);
				} else {
					Game.playerData.applyReward(this, null);
				}
			}
		}
	}

	@Override
	public void readState(DataInputStream in) {
		try {
			this.name = in.readUTF();
			this.sn = in.readUTF();
			this.id = in.readShort();
			this.level = in.readShort();
			this.baseAttackLow = in.readShort();
			this.baseAttackHigh = in.readShort();
			this.baseHp = in.readInt();
			this.baseRage = in.readShort();
			this.baseDefense = in.readShort();
			this.baseDodgeGain = in.readShort();
			this.baseCritGain = in.readShort();
			this.baseMaxAnger = in.readShort();
			this.baseHitChance = in.readShort();
			this.baseBlockPercent = in.readShort();
			this.defenseDivisor = in.readShort();
			this.baseFrostResist = in.readShort();
			this.baseBurnResist = in.readShort();
			this.baseConfuseResist = in.readShort();
			this.baseFrostChance = in.readShort();
			this.baseFrostTurns = in.readShort();
			this.baseBurnChance = in.readShort();
			this.baseBurnTurns = in.readShort();
			this.baseConfuseChance = in.readShort();
			this.baseConfuseTurns = in.readShort();
			this.knownSkillIds = new short[in.readByte()];
			for (int i = 0; i < this.knownSkillIds.length; i++) {
				this.knownSkillIds[i] = in.readShort();
			}
			this.skillChances = new short[in.readByte()];
			for (int i = 0; i < this.skillChances.length; i++) {
				this.skillChances[i] = in.readShort();
			}
			this.exp = in.readInt();
			this.bondLevel = in.readShort();
			this.skillIds = new short[in.readByte()];
			for (int i = 0; i < this.skillIds.length; i++) {
				this.skillIds[i] = in.readShort();
			}
			this.skillCosts = new short[in.readByte()];
			for (int i = 0; i < this.skillCosts.length; i++) {
				this.skillCosts[i] = in.readShort();
			}
			this.equipSlots = new short[in.readByte()];
			for (int i = 0; i < this.equipSlots.length; i++) {
				this.equipSlots[i] = in.readShort();
			}
			this.reserveIds = new short[in.readByte()];
			for (int j = 0; j < this.reserveIds.length; j++) {
				this.reserveIds[j] = in.readShort();
			}
			this.path = in.readUTF();
			this.sheetIndex = in.readByte();
			this.flagOne = in.readBoolean();
			this.flagTwo = in.readBoolean();
			this.flagThree = in.readBoolean();
			this.flagFour = in.readBoolean();
			this.flagFive = in.readBoolean();
			this.flagSix = in.readBoolean();
			this.flagSeven = in.readBoolean();
			this.flagEight = in.readBoolean();
		} catch (IOException e) {
		}
		// When bit 64 of Battle.battleFlags is set, both attack bounds are multiplied by 10.
		if ((Battle.battleFlags & 64) != 0) {
			this.baseAttackHigh *= 10;
			this.baseAttackLow *= 10;
		}
		// Rage comes from level, not from the data, so level 3 gives 200; max anger is always 100.
		this.baseRage = 140 + 20 * this.level;
		this.baseMaxAnger = 100;
	}

	@Override
	public int chooseAction(boolean random) {
		// Manual mode returns 0. Random mode returns 2 with pendingSkill set, or 1 for a plain
		// action.
		if (random) {
			if (this.skillChances.length > 0) {
				for (int i = 0; i < this.skillChances.length; i++) {
					// A confused monster always takes the plain action.
					if (this.confusedTurns > 0) {
						return 1;
					}
					// skillChances is indexed in step with knownSkillIds, so it must not be
					// longer than that array.
					if ((GameUtil.randomUpTo(99) < this.skillChances[i] || (Battle.battleFlags & 64) != 0) && canAfford(2, ItemDatabase.getItem(2, this.knownSkillIds[i]))) {
						this.pendingSkill = this.knownSkillIds[i];
						return 2;
					}
				}
			}
			return 1;
		}
		return 0;
	}

	@Override
	public UnitData chooseSkill(boolean random) {
		return ItemDatabase.getItem(2, this.pendingSkill);
	}

	@Override
	public UnitData chooseItem(BattleScene battle, boolean random) {
		return null;
	}

	@Override
	public void setState(int state) {
		switch (state) {
		case 0:
			this.bodySprite.restartAt(state, false, false, true, false, this.positionX, this.positionY);
			break;
		// The attack states 2 and 3 map to animations 1 and 2, and are skipped while frozen so the
		// current frame stays.
		case 2:
			if (this.frozenRemaining <= 0) {
				this.bodySprite.restartAt(1, true, false, false, false, this.positionX, this.positionY);
			}
			break;
		case 3:
			if (this.frozenRemaining <= 0) {
				this.bodySprite.restartAt(2, true, false, false, false, this.positionX, this.positionY);
			}
			break;
		case 4:
		case 7:
		case 8:
			// Hit-type states resume at frame 5 or 0, depending on how far the current animation
			// has run.
			if (this.bodySprite.frameIndex >= 5) {
				this.bodySprite.restartAt(5, true, false, false, false, this.bodySprite.posX, this.bodySprite.posY);
			} else {
				this.bodySprite.restartAt(0, true, false, false, false, this.bodySprite.posX, this.bodySprite.posY);
			}
			break;
		case 9:
		case 13:
			this.bodySprite.restartAt(3, true, false, false, false, this.bodySprite.posX, this.bodySprite.posY);
			break;
		default:
			this.bodySprite.restartAt(0, false, false, false, false, this.bodySprite.posX, this.bodySprite.posY);
		}
	}

	@Override
	public void recalculateStats() {
		// After the base recalculation, rage and anger are refilled to full.
		super.recalculateStats();
		this.rage = this.maxRage;
		this.anger = this.maxAnger;
	}

}
