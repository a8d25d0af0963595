/*
 * Player-side combatant that keeps equipment slots, learned skills, permanent bonus stats and
 * per-level growth rates, and folds them into derived stats through the overridden copyBaseStats.
 * readState loads the static definition, including growth rates and startLevel. loadState then
 * reads the save written by save, replays growth from startLevel to the saved level and rebuilds
 * stats, so readState has to run first. changeEquip, unequipSlot and equipAndDiff take
 * snapshotStats before and after refreshStats and return the per-column differences. levelUp
 * spends experience against Game.levelExp, applies growth, unlocks skills through
 * checkSkillUnlocks and Game.skillUnlocks, and shows the results.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Player-side combatant. Equipment ids live in equipSlots, with -1 meaning empty, and known skills
 * live in knownSkillIds. levelUp increments level and uses it to index Game.levelExp.
 */
public class Hero extends Combatant {

	public static final int MAX_LEVEL = 125;
	public static final int TYPE_NONE = 0;
	public static final int SLOT_COUNT = 6;
	/**
	 * Slot 5 is not chosen by the player: updateSetBonus writes the id of the matched set bonus
	 * item there, so code that changes another slot calls it afterwards.
	 */
	private short[] equipSlots;
	boolean needsSave;
	/**
	 * Permanent additions that copyBaseStats adds on top of the base values; all eight are written
	 * by save and read by loadState.
	 */
	public short bonusHp = 0;
	public short bonusRage = 0;
	public short bonusAnger = 0;
	public short bonusAttackLow = 0;
	public short bonusAttackHigh = 0;
	public short bonusDefense = 0;
	public short bonusDodge = 0;
	public short bonusCrit = 0;
	/**
	 * Cleared by both resetForBattle and restoreForBattle.
	 */
	public int battleExp = 0;
  /**
   * Per-level increments. readState fills most of them, and both applyGrowth and applyLevelGrowth
   * add them to the base stats.
   */
  private short growthStat0, hpGrowth, rageGrowth, angerGrowth, attackLowGrowth, attackHighGrowth, defenseGrowth, dodgeGrowth, critGrowth;
  public short bonusAttack;
	public boolean recruited = true;
	public boolean[] levelUpFlags = new boolean[ItemDatabase.skillCount];
	/**
	 * Remembers the last command-ring choice, so the next manual turn starts on it; random turns
	 * reset it to 1.
	 */
	int lastAction = 1;

	public Hero() {
	}

	/**
	 * Returns a new array one longer than the input, with a name-only entry at the end. Its name
	 * is the one changeEquip checks to clear a slot instead of equipping.
	 */
	public static UnitData[] appendUnequip(UnitData[] items) {
		UnitData[] merged = new UnitData[items.length + 1];
		for (int i = 0; i < items.length; i++) {
			merged[i] = items[i];
		}
		UnitData noop = new UnitData();
		noop.name = "\u5378\u4e0b"; // 卸下
		merged[items.length] = noop;
		return merged;
	}

	private void updateSetBonus() {
		// Slot 5 is cleared before matching so the current set bonus item is not counted as one of
		// the set's pieces.
		short oldValue = this.equipSlots[5];
		this.equipSlots[5] = -1;
		UnitData[] specialItems = Game.playerData.getSpecialItems();
		// The step of setItemIds.length - 1 matches the number of ids a group can store, one per
		// match count from 2 up to the full length. For a 3-id group the next group starts 2
		// entries later.
		for (int i = 0; i < specialItems.length; i += (specialItems[i].setItemIds.length - 2) + 1) {
			short matches = GameUtil.countCommon(this.equipSlots, specialItems[i].setItemIds);
			// The first group with at least two equipped pieces wins, and the loop stops there.
			if (matches >= 2) {
				// Fewer matches give a higher id offset. For example, a 3-id group with 2 matches
				// stores id + 1, and a full match stores id itself.
				this.equipSlots[5] = (short) (specialItems[i].id + specialItems[i].setItemIds.length - matches);
				break;
			}
		}
		// A message is shown only when a bonus is gained or changes; losing the bonus (-1) is
		// silent.
		if (oldValue == this.equipSlots[5]) {
			return;
		}
		if (this.equipSlots[5] == -1) {
			return;
		}
		StringBuffer buf = new StringBuffer();
		buf.append(name + " \u83b7\u5f97"); // 获得
		if (this.equipSlots[5] != -1) {
			UnitData item = ItemDatabase.getItem(0, this.equipSlots[5]);
			buf.append("|" + item.name);
		}
		GameUi.showMessage(Game.graphics, buf.toString(), -1, 0);
	}

	@Override
	public void checkDefeated(BattleScene player, BattleScene enemy, Combatant target) {
		if (this.hp <= 0) {
			this.effectSprite.setVisible(false);
			this.burnSprite.setVisible(false);
			this.frostSprite.setVisible(false);
			this.confuseSprite.setVisible(false);
			setState(STATE_DEAD);
		}
	}

	@Override
	public void readState(DataInputStream in) {
		try {
			this.name = in.readUTF();
			this.sn = in.readUTF();
			this.id = in.readShort();
			this.level = in.readShort();
			// startLevel records the definition's level so loadState can replay growth for the
			// levels gained since.
			this.startLevel = this.level;
			attackLowGrowth = in.readShort();
			attackHighGrowth = in.readShort();
			hpGrowth = in.readShort();
			rageGrowth = in.readShort();
			defenseGrowth = in.readShort();
			dodgeGrowth = in.readShort();
			critGrowth = in.readShort();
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
			this.knownSkillIds = new short[in.readByte()];
			for (int i = 0; i < this.knownSkillIds.length; i++) {
				this.knownSkillIds[i] = in.readShort();
			}
			this.equipSlots = new short[in.readByte()];
			for (int j = 0; j < this.equipSlots.length; j++) {
				this.equipSlots[j] = in.readShort();
			}
			this.path = in.readUTF();
			this.sheetIndex = in.readByte();
		} catch (IOException e) {
		}
	}

	/**
	 * Kind 1 items teach the skill whose id is in skillId; everything else goes to the base class.
	 * Stats are refreshed in both cases.
	 */
	public boolean applyItem(PlayerData player, UnitData item) {
		boolean consumed;
		if (item.kind != 1) {
			consumed = super.applyStateEffect(player, item);
		} else {
			consumed = learnSkill(item.skillId);
		}
		// Runs after both branches, so stats from a newly learned kind 2 skill count at once.
		refreshStats();
		return consumed;
	}

	@Override
	public int chooseAction(boolean random) {
		// Shows whose turn it is before the command ring opens.
		GameUi.setTitleText(this.name);
		if (random) {
			this.lastAction = 1;
		} else {
			this.lastAction = GameUi.runCommandRing(this, this.lastAction);
		}
		return this.lastAction;
	}

	@Override
	public UnitData chooseSkill(boolean random) {
		// Only skills from the hero's known ids are offered; the numeric argument is passed
		// through to findItems unchanged.
		UnitData[] skills = ItemDatabase.findItems(2, this.knownSkillIds, 12582912);
		if (random) {
			return skills[GameUtil.randomUpTo(skills.length - 1)];
		}
		GameUi.setTitleText(null);
		return GameUi.pickSkill(skills, this);
	}

	/**
	 * Only the first slot holding oldId is replaced, and nothing happens if it is absent. Stats
	 * are not refreshed here.
	 */
	public void replaceSkill(int oldId, int newId) {
		for (int i = 0; i < this.knownSkillIds.length; i++) {
			if (this.knownSkillIds[i] == oldId) {
				this.knownSkillIds[i] = (short) newId;
				return;
			}
		}
	}

	/**
	 * Each stat gets a flat amount plus a percentage of the base. For example, hpPercent 10 on
	 * baseHp 500 adds 50, with integer division truncating.
	 */
	public void addEquipStats(UnitData equip) {
		this.maxHp += equip.hpBonus;
		this.maxHp += (equip.hpPercent * this.baseHp) / 100;
		this.maxRage += equip.rageBonus;
		this.maxRage += (equip.ragePercent * this.baseRage) / 100;
		this.attackLow += equip.attackLowBonus;
		this.attackHigh += equip.attackHighBonus;
		this.defenseGain += equip.defenseBonus;
		this.dodgeGain += equip.dodgeBonus;
		this.critGain += equip.critBonus;
		this.hitBase += equip.hitBonus;
		// The three resist extras need at least 3 entries; shorter arrays are ignored.
		if (equip.resistBonuses != null && equip.resistBonuses.length >= 3) {
			this.frostResistBase += equip.resistBonuses[0];
			this.burnResistBase += equip.resistBonuses[1];
			this.confuseResistBase += equip.resistBonuses[2];
		}
		// Status-infliction stats apply only to table 0, kind 0 items. Kind 2 skills passed in by
		// copyBaseStats therefore add only the flat, percent and resist values.
		if (equip.table != 0) {
			return;
		}
		if (equip.kind != 0) {
			return;
		}
		if (equip.statusKind == 1) {
			this.frostBase += equip.statusChance;
			// Turns are assigned rather than added, so the last such item in slot order sets the
			// duration.
			this.frostTurnsBase = equip.statusTurns;
		} else if (equip.statusKind == 2) {
			this.burnBase += equip.statusChance;
			this.burnTurnsBase = equip.statusTurns;
		} else if (equip.statusKind == 3) {
			this.confuseBase += equip.statusChance;
			this.confuseTurnsBase = equip.statusTurns;
		}
	}

	public int[] changeEquip(int slot, UnitData newEquip) {
		// Returns differences in snapshotStats order, or null with nothing changed when canAfford
		// rejects the item. For example, attackLow rising from 10 to 14 gives 4 in column 0. A
		// null newEquip acts as unequip.
		int[] stats = snapshotStats();
		short oldEquip = this.equipSlots[slot];
		if (newEquip == null || newEquip.name.equals("\u5378\u4e0b")) {
			this.equipSlots[slot] = -1;
			updateSetBonus();
		} else {
			if (!canAfford(0, newEquip)) {
				return null;
			}
			// The item's id is both stored in the slot and taken from inventory.
			this.equipSlots[slot] = newEquip.id;
			Game.playerData.removeEquip(newEquip.id, 1);
			updateSetBonus();
		}
		// The previously worn item goes back to inventory only after the new one has been taken
		// out.
		if (oldEquip > -1) {
			Game.playerData.addEquip(oldEquip, 1);
		}
		refreshStats();
		int[] next = snapshotStats();
		for (int i = 0; i < stats.length; i++) {
			next[i] -= stats[i];
		}
		return next;
	}

	/**
	 * Same before-and-after difference as changeEquip, around applyItem.
	 */
	public int[] equipAndDiff(PlayerData player, UnitData newEquip) {
		int[] stats = snapshotStats();
		applyItem(player, newEquip);
		int[] next = snapshotStats();
		for (int i = 0; i < stats.length; i++) {
			next[i] -= stats[i];
		}
		return next;
	}

	@Override
	public UnitData chooseItem(BattleScene battle, boolean random) {
		UnitData[] items = Game.playerData.getFilteredItems(new int[] { 0, 2 }, true, false);
		// An empty list in random mode falls through to the manual picker rather than returning
		// nothing.
		if (random && items.length > 0) {
			return items[GameUtil.randomRange(0, items.length - 1)];
		}
		return GameUi.pickItem(items, this);
	}

	@Override
	public boolean canAfford(int mode, UnitData item) {
		if (super.canAfford(mode, item)) {
			if (mode == 0) {
				// A forHero of 0 means any hero; otherwise it holds the hero id plus one, so
				// forHero 3 fits hero id 2 only.
				if (item.forHero != 0 && item.forHero - 1 != this.id) {
					this.lastFailReason = "\u4e0d\u80fd\u4f7f\u7528"; // 不能使用
					return false;
				}
			} else if (mode == 1 && item.kind == 1) {
				// The book's skill (skillId) sets the level needed, as learnLevel does in checkSkillUnlocks.
				if (ItemDatabase.getItem(2, item.skillId).learnLevel > this.level) {
					this.lastFailReason = "\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f"; // 使用级别不够
					return false;
				}
			}

			// Dead heroes can only be targeted by reviving items, and the item's level requirement
			// applies in all modes.
			if (this.isReady || item.revives) {
				if (this.level < item.level) {
					this.lastFailReason = "\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f"; // 使用级别不够
					return false;
				}
				return true;
			}
			this.lastFailReason = "\u89d2\u8272\u5df2\u7ecf\u6b7b\u4ea1"; // 角色已经死亡
			return false;
		}
		return false;
	}

	/**
	 * Columns follow snapshotStats order. Crit and dodge bonuses are shown in hundredths, so 1500
	 * reads as 15. Zero shows as "0", and only gains get a "+". Returns null when the item is unusable.
	 */
	public String[] statDiffText(UnitData equip) {
		if (!canAfford(0, equip)) {
			return null;
		}
		// The item's kind doubles as the slot index. An empty slot becomes a blank UnitData, so
		// the differences equal the new item's own values.
		UnitData current = getEquipItem(equip.kind);
		if (current == null) {
			current = new UnitData();
		}
		int[] curVals = new int[] { current.attackLowBonus, current.attackHighBonus, current.hpBonus, current.rageBonus, current.defenseBonus, current.critBonus / 100, current.hitBonus, current.dodgeBonus / 100, 0 };
		// Only the first resist bonus is compared, in column 8.
		if (current.resistBonuses != null && current.resistBonuses.length != 0) {
			curVals[8] = current.resistBonuses[0];
		}
		int[] newVals = new int[] { equip.attackLowBonus, equip.attackHighBonus, equip.hpBonus, equip.rageBonus, equip.defenseBonus, equip.critBonus / 100, equip.hitBonus, equip.dodgeBonus / 100, 0 };
		if (equip.resistBonuses != null && equip.resistBonuses.length != 0) {
			newVals[8] = equip.resistBonuses[0];
		}
		int[] diff = new int[newVals.length];
		for (int i = 0; i < diff.length; i++) {
			diff[i] = newVals[i] - curVals[i];
		}
		String[] result = new String[diff.length];
		for (int i = 0; i < result.length; i++) {
			if (diff[i] > 0) {
				result[i] = "+" + diff[i];
			} else {
				result[i] = "" + diff[i];
			}
		}
		return result;
	}

	/**
	 * Applies levelUps levels of growth at once without applyGrowth's HP jitter; loadState uses it
	 * to replay levels. With levelUps 3 and hpGrowth 12, baseHp rises by 36, and 0 changes
	 * nothing.
	 */
	public void applyLevelGrowth(int levelUps) {
		this.baseHp += this.hpGrowth * levelUps;
		this.baseRage += this.rageGrowth * levelUps;
    this.baseMaxAnger += this.angerGrowth * levelUps;
    this.baseAttackLow += this.attackLowGrowth * levelUps;
    this.baseAttackHigh += this.attackHighGrowth * levelUps;
    this.baseDefense += this.defenseGrowth * levelUps;
    this.baseDodgeGain += this.dodgeGrowth * levelUps;
    this.baseCritGain += this.critGrowth * levelUps;
	}

	@Override
	public void setState(int state) {
		// A hero that is not ready is always shown dead, whatever state is requested.
		if (!this.isReady) {
			state = STATE_DEAD;
		}
		switch (state) {
		case 0:
			// Idle snaps back to the home position, while other states keep the sprite where it
			// currently is.
			this.bodySprite.restartAt(state, false, false, true, false, this.positionX, this.positionY);
			// Idle switches to animation 5 below a third of maxHp. With maxHp 300, hp 99 qualifies
			// and hp 100 does not.
			if (this.hp < this.maxHp / 3) {
				this.bodySprite.restartAt(5, false, false, true, false, this.positionX, this.positionY);
			}
			break;
		case 9:
		case 13:
			this.bodySprite.restartAt(state, false, false, false, false, this.bodySprite.posX, this.bodySprite.posY);
			break;
		default:
			this.bodySprite.restartAt(state, false, false, false, false, this.bodySprite.posX, this.bodySprite.posY);
		}
	}

	/**
	 * Three outcomes: a known skill fails; a skill whose upgradeOf matches a known id replaces it in
	 * place (an upgrade); otherwise it is appended. lastFailReason carries the message even on
	 * success, and levelUp reads it.
	 */
	public boolean learnSkill(int skillId) {
		// The skill record is fetched first, because all three messages use its name.
		UnitData skill = ItemDatabase.getItem(2, skillId);
		if (GameUtil.hasShort((short) skillId, this.knownSkillIds)) {
			this.lastFailReason = "\u5df2\u7ecf\u9886\u609f" + skill.name; // 已经领悟
			return false;
		}
		for (int i = 0; i < this.knownSkillIds.length; i++) {
			// Only the first known id equal to upgradeOf is replaced, so the upgrade keeps that
			// skill's position.
			if (this.knownSkillIds[i] == skill.upgradeOf) {
				this.lastFailReason = skill.name + "\u7b49\u7ea7\u63d0\u5347"; // 等级提升
				this.knownSkillIds[i] = (short) skillId;
				return true;
			}
		}
		this.lastFailReason = "\u4e60\u5f97" + skill.name; // 习得
		// Appending builds a new array, so callers holding the old knownSkillIds array will not
		// see the new skill.
		short[] expanded = new short[this.knownSkillIds.length + 1];
		GameUtil.arraycopy(this.knownSkillIds, 0, expanded, 0, this.knownSkillIds.length);
		expanded[this.knownSkillIds.length] = (short) skillId;
		this.knownSkillIds = expanded;
		return true;
	}

	public boolean forgetSkill(int skillId) {
		// Negative ids and ids not known are rejected without change.
		if (skillId < 0 || !GameUtil.containsShort(skillId, this.knownSkillIds)) {
			return false;
		}
		// Entries before the removed id keep their index and later ones shift down by one, so
		// removing 7 from [4, 7, 9] gives [4, 9].
		short[] compacted = new short[this.knownSkillIds.length - 1];
		boolean removed = false;
		for (int i = 0; i < this.knownSkillIds.length; i++) {
			if (this.knownSkillIds[i] == skillId) {
				removed = true;
			} else if (removed) {
				compacted[i - 1] = this.knownSkillIds[i];
			} else {
				compacted[i] = this.knownSkillIds[i];
			}
		}
		this.knownSkillIds = compacted;
		refreshStats();
		return true;
	}

	/**
	 * Treats any negative id as empty, whereas getEquipItem treats only -1 as empty.
	 */
	public UnitData getEquipAt(int slot) {
		return this.equipSlots[slot] < 0 ? null : ItemDatabase.getItem(0, this.equipSlots[slot]);
	}

	public UnitData getEquipItem(int slot) {
		return this.equipSlots[slot] == -1 ? null : ItemDatabase.getItem(0, this.equipSlots[slot]);
	}

	/**
	 * Offers inventory items of the slot's type that canAfford accepts, leaving out the item
	 * already worn in that slot.
	 */
	public UnitData[] getEquipOptions(int slot) {
		UnitData[] pool = Game.playerData.getEquipsByTypes(new int[] { slot });
		Vector options = new Vector();
		UnitData current = getEquipItem(slot);
		for (int i = 0; i < pool.length; i++) {
			if ((current == null || current.id != pool[i].id) && canAfford(0, pool[i])) {
				options.addElement(pool[i]);
			}
		}
		UnitData[] result = new UnitData[options.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (UnitData) options.elementAt(i);
		}
		return result;
	}

	public int[] unequipSlot(int slot) {
		// Same flow as changeEquip's unequip branch: the old item returns to inventory and stat
		// differences come back in snapshotStats order.
		int[] stats = snapshotStats();
		short oldEquip = this.equipSlots[slot];
		this.equipSlots[slot] = -1;
		updateSetBonus();
		if (oldEquip > -1) {
			Game.playerData.addEquip(oldEquip, 1);
		}
		refreshStats();
		int[] result = snapshotStats();
		for (int i = 0; i < result.length; i++) {
			result[i] -= stats[i];
		}
		return result;
	}

	/**
	 * Sums the exp of the next `levels` levels from the current one, skipping indexes past the
	 * table. At level 5 with levels 2, that is levelExp[5] + levelExp[6]. True when a level was
	 * gained.
	 */
	public boolean gainExpFromRange(int levels) {
		boolean levelUp = false;
		int totalExp = 0;
		for (int i = 0; i < levels; i++) {
			int lvl = this.level + i;
			if (lvl < Game.levelExp.length) {
				totalExp += Game.levelExp[lvl];
			}
		}
		short oldLevel = this.level;
		// Runs without animation; the result compares levels before and after.
		levelUp(totalExp, false);
		levelUp = this.level > oldLevel;
		return levelUp;
	}

	/**
	 * The write order must mirror loadState; the bonus stats are deliberately in attack low,
	 * attack high, defense, crit, dodge, hp, rage, anger order. The level is one byte and baseHp a
	 * short, so both must stay within those ranges to round-trip.
	 */
	public void save(DataOutputStream out) throws IOException {
		try {
			out.writeByte(this.equipSlots.length);
			for (int i = 0; i < this.equipSlots.length; i++) {
				out.writeShort(this.equipSlots[i]);
			}
			out.writeByte(this.knownSkillIds.length);
			for (int i = 0; i < this.knownSkillIds.length; i++) {
				out.writeShort(this.knownSkillIds[i]);
			}
			out.writeByte(this.level);
			out.writeInt(this.exp);
			out.writeShort(this.bonusAttackLow);
			out.writeShort(this.bonusAttackHigh);
			out.writeShort(this.bonusDefense);
			out.writeShort(this.bonusCrit);
			out.writeShort(this.bonusDodge);
			out.writeShort(this.bonusHp);
			out.writeShort(this.bonusRage);
			out.writeShort(this.bonusAnger);
			// baseHp is saved so loadState can restore HP growth exactly, replacing the value its
			// growth replay produced.
			out.writeShort(this.baseHp);
			out.writeShort(this.hp);
			out.writeShort(this.rage);
			out.writeShort(this.anger);
			out.writeBoolean(this.needsSave);
		} catch (IOException e) {
			throw e;
		}
	}

	public void levelUp(int exp, boolean animate) {
		// Dead heroes and heroes at the last table index gain nothing. The exp argument is not
		// even added in those cases.
		if (!this.isReady || this.level >= Game.levelExp.length - 1) {
			return;
		}
		this.exp += exp;
		StringBuffer skillMsg = new StringBuffer();
		int[] oldStats = snapshotStats();
		short oldLevel = this.level;
		// Each level costs levelExp[current level], with the remainder carried over. From level 5
		// with levelExp[5] 100 and levelExp[6] 150, gaining 260 reaches level 7 with 10 left.
		while (this.exp >= Game.levelExp[this.level]) {
			this.exp -= Game.levelExp[this.level];
			this.level++;
			// Unlocks are checked before this level's growth is applied.
			checkSkillUnlocks();
			Game.playerData.refreshHeroes();
			// When the cap is reached, exp is pinned to the last table entry and the loop stops
			// before the growth, refresh and unlock steps.
			if (this.level >= Game.levelExp.length - 1) {
				this.exp = Game.levelExp[Game.levelExp.length - 1];
				this.exp = Math.min(this.exp, Game.levelExp[Game.levelExp.length - 1]);
				break;
			}
			applyGrowth();
			refreshStats();
			resetForBattle();
			// Game.skillUnlocks is indexed by hero id and new level, with -1 meaning no skill.
			// learnSkill's message is then collected with '|' separators.
			short unlockedSkill = Game.skillUnlocks[this.id][this.level];
			if (unlockedSkill != -1) {
				learnSkill(unlockedSkill);
				skillMsg.append(this.lastFailReason).append('|');
			}
		}
		// The summary and stat-difference dialogs appear only when at least one level was gained.
		if (this.level > oldLevel) {
			GameUi.showPagedChoice(Game.graphics, name + "\u5347\u7ea7\u4e86", oldLevel + "\u7ea7->" + this.level + "\u7ea7|" + skillMsg.toString()); // 升级了 / 级->级
			if (animate) {
				GameUi.drawFrames(1);
			} else {
				Painter.flush(Game.graphics);
			}
			int[] newStats = snapshotStats();
			String[] diffs = new String[newStats.length];
			for (int i = 0; i < newStats.length; i++) {
				newStats[i] -= oldStats[i];
				diffs[i] = (newStats[i] > 0 ? "+" : "") + newStats[i];
			}
			GameUi.confirmStatChanges(Game.graphics, this, diffs, true, false);
		}
		// The final draw or flush runs even when no level was gained.
		if (animate) {
			GameUi.drawFrames(1);
		} else {
			Painter.flush(Game.graphics);
		}
	}

	/**
	 * Reads the format written by save. Growth is reapplied for level - startLevel levels, and
	 * the saved baseHp then overrides the HP base.
	 */
	public void loadState(DataInputStream in) throws IOException {
		try {
			this.equipSlots = new short[in.readByte()];
			for (int i = 0; i < this.equipSlots.length; i++) {
				this.equipSlots[i] = in.readShort();
			}
			this.knownSkillIds = new short[in.readByte()];
			for (int i = 0; i < this.knownSkillIds.length; i++) {
				this.knownSkillIds[i] = in.readShort();
			}
			this.level = in.readByte();
			// Needs startLevel from readState. A save at level 8 over a level 5 definition replays
			// 3 levels of growth.
			applyLevelGrowth(this.level - this.startLevel);
			this.exp = in.readInt();
			this.bonusAttackLow = in.readShort();
			this.bonusAttackHigh = in.readShort();
			this.bonusDefense = in.readShort();
			this.bonusCrit = in.readShort();
			this.bonusDodge = in.readShort();
			this.bonusHp = in.readShort();
			this.bonusRage = in.readShort();
			this.bonusAnger = in.readShort();
			this.baseHp = in.readShort();
			// Stats are rebuilt and reset before the saved hp, rage and anger are read, so the
			// saved current values replace the reset ones.
			refreshStats();
			resetForBattle();
			this.hp = in.readShort();
			this.rage = in.readShort();
			this.anger = in.readShort();
			// A hero saved at 0 hp loads as not ready, which setState and canAfford treat as dead.
			if (this.hp == 0) {
				this.isReady = false;
			}
			this.needsSave = in.readBoolean();
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Growth for one level; the HP gain varies by randomRange(-1, 1) around hpGrowth.
	 */
	public void applyGrowth() {
		this.baseHp += this.hpGrowth + GameUtil.randomRange(-1, 1);
		this.baseRage += this.rageGrowth;
		this.baseMaxAnger += this.angerGrowth;
		this.baseAttackLow += this.attackLowGrowth;
		this.baseAttackHigh += this.attackHighGrowth;
		this.baseDefense += this.defenseGrowth;
		this.baseDodgeGain += this.dodgeGrowth;
		this.baseCritGain += this.critGrowth;
	}

	@Override
	public void copyBaseStats() {
		// Bonuses are added after the base copy. Equipment follows in slot order, including slot
		// 5's set item, and then kind 2 skills through addEquipStats.
		super.copyBaseStats();
		this.maxHp += this.bonusHp;
		this.maxRage += this.bonusRage;
		this.maxAnger += this.bonusAnger;
		this.attackLow += this.bonusAttackLow;
		this.attackHigh += this.bonusAttackHigh;
		this.defenseGain += this.bonusDefense;
		this.dodgeGain += this.bonusDodge;
		this.critGain += this.bonusCrit;
		for (int i = 0; i < this.equipSlots.length; i++) {
			if (this.equipSlots[i] > -1) {
				addEquipStats(ItemDatabase.getItem(0, this.equipSlots[i]));
			}
		}
		for (int i = 0; i < this.knownSkillIds.length; i++) {
			if (this.knownSkillIds[i] > -1) {
				UnitData skill = ItemDatabase.getItem(2, this.knownSkillIds[i]);
				if (skill.kind == 2) {
					addEquipStats(skill);
				}
			}
		}
	}

	@Override
	public void resetForBattle() {
		super.resetForBattle();
		this.battleExp = 0;
	}

	@Override
	public void restoreForBattle() {
		super.restoreForBattle();
		this.battleExp = 0;
	}

	public UnitData[] getLearnedSkills() {
		// Positions match knownSkillIds; a -1 entry leaves null at that index.
		UnitData[] result = new UnitData[this.knownSkillIds.length];
		for (int i = 0; i < this.knownSkillIds.length; i++) {
			if (this.knownSkillIds[i] != -1) {
				result[i] = ItemDatabase.getItem(2, this.knownSkillIds[i]);
			}
		}
		return result;
	}

	/**
	 * Column order is attack low, attack high, max HP, max rage, defense, crit, hit, dodge, and a
	 * last column that is always 0. Crit and dodge are shown in hundredths.
	 */
	public int[] snapshotStats() {
		return new int[] { this.attackLow, this.attackHigh, this.maxHp, this.maxRage, this.defenseGain, this.critGain / 100, this.hitBase, this.dodgeGain / 100, 0 };
	}

	public UnitData[] getEquipAll() {
		UnitData[] result = new UnitData[this.equipSlots.length];
		for (int i = 0; i < this.equipSlots.length; i++) {
			// Uses getEquipAt, so any negative id gives null.
			result[i] = getEquipAt(i);
		}
		return result;
	}

	/**
	 * levelUpFlags is rebuilt on each call and indexed by position in knownSkillIds. A linked
	 * skill with delay > 0 only flags an upgrade, while delay <= 0 learns it at once when the
	 * level allows.
	 */
	public void checkSkillUnlocks() {
		this.levelUpFlags = new boolean[ItemDatabase.skillCount];
		if (this.knownSkillIds == null) {
			return;
		}
		// The loop re-reads knownSkillIds on each pass, so a skill appended by learnSkill is
		// checked later in the same pass.
		for (int i = 0; i < this.knownSkillIds.length; i++) {
			UnitData skillData = ItemDatabase.getItem(2, this.knownSkillIds[i]);
			if (skillData.nextSkillId >= 0 && skillData.delay > 0) {
				UnitData innerSkill = ItemDatabase.getItem(2, skillData.nextSkillId);
				if (innerSkill.learnLevel <= this.level) {
					this.levelUpFlags[i] = true;
					// Marks player data as changed whenever an upgrade becomes available.
					PlayerData.isDirty = true;
				}
			} else if (skillData.nextSkillId >= 0 && skillData.delay <= 0) {
				UnitData innerSkill = ItemDatabase.getItem(2, skillData.nextSkillId);
				if (innerSkill.learnLevel > this.level) {
					continue;
				}
				// Learns the linked skill only when its learnLevel has been reached. The message
				// says upgrade when the new skill's upgradeOf names this skill, and newly learned
				// otherwise.
				learnSkill(skillData.nextSkillId);
				if (innerSkill.upgradeOf == skillData.id) {
					GameUi.showMessage(Game.graphics, skillData.name + "\u7b49\u7ea7\u63d0\u5347\u4e86", 15, 0); // 等级提升了
				} else {
					GameUi.showMessage(Game.graphics, "\u9886\u609f" + innerSkill.name, 15, 0); // 领悟
				}
			}
		}
	}

}
