/*
 * Keeps the player's side of the game: item and equip inventories as parallel id and count arrays,
 * gold, and the hero roster, and supplies that party to the battle code it extends. During a
 * battle, placeFighters clears the pending rewards, each applyReward call adds a monster's drops,
 * gold and experience to them, and settleBattle later moves them into the inventory, the gold and
 * the heroes' levels. The first heroCount entries of heroes are the recruited ones; recruitHero
 * and removeHero move heroes across that boundary. save and load write and read the same fields in
 * one fixed order. Many methods reach the shared instance through Game.playerData rather than
 * this.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PlayerData extends BattleScene {
	
	/**
	 * Keeps the Vector's order; an empty Vector gives an empty array.
	 */
	private UnitData[] toItems(Vector v)
	{
		UnitData[] items=new UnitData[v.size()];		
		for(int i=0;i<items.length;++i)
			items[i]=(UnitData)v.elementAt(i);		
		return items;
	}
	
	@Override
	public void loadFighters() {
		// Fighters are every recruited hero, ready or not, in getAvailableHeroes order, so the
		// first two are swapped.
		fighters = getAvailableHeroes(false);
	}

	@Override
	public void layoutFighters() {
		// speed becomes the integer average of speedValue over recruited heroes, e.g. 10, 12 and
		// 15 give 37 / 3 = 12; with no heroes speed is left unchanged and nothing is divided.
		final Hero[] person = getAvailableHeroes(false);
		int totalSpeed = 0;
		if (person.length != 0) {
			for (int i = 0; i < person.length; ++i) {
				totalSpeed += person[i].speedValue;
				if(person[i].id!=0)
				{
				}
			}
			speed = totalSpeed / person.length;
		}
	}

	/**
	 * Called once per defeated monster; everything it adds waits in dropItemIds, dropEquipIds,
	 * battleGold and battleExp until settleBattle. Each skill id drops when a randomUpTo(99) roll
	 * falls below the matching skillCosts entry.
	 */
	public void applyReward(Monster monster, Hero leader) {
		if (dropItemIds == null)
			dropItemIds = new short[0];
		// Sized for the case where every entry drops, then trimmed to the real count at the copy
		// below.
		final short[] newItems = new short[dropItemIds.length
				+ monster.skillIds.length];
		GameUtil.arraycopy(dropItemIds, 0, newItems, 0, dropItemIds.length);
		short newItemCount = 0;
		for (int i = 0; i < monster.skillIds.length; ++i) {
			if (GameUtil.randomUpTo(99) < monster.skillCosts[i]) {
				newItems[dropItemIds.length + newItemCount] = monster.skillIds[i];
				++newItemCount;
			}
		}
		final int newItemLength = dropItemIds.length + newItemCount;
		dropItemIds = new short[newItemLength];
		GameUtil.arraycopy(newItems, 0, dropItemIds, 0, newItemLength);
		if (dropEquipIds == null)
			dropEquipIds = new short[0];
		final short[] newEquips = new short[dropEquipIds.length
				+ monster.equipSlots.length];
		GameUtil.arraycopy(dropEquipIds, 0, newEquips, 0, dropEquipIds.length);
		short newEquipCount = 0;
		// Equip drops test reserveIds[i] against the roll for equipSlots[i], so the two arrays are
		// read index by index.
		for (int i = 0; i < monster.equipSlots.length; ++i) {
			if (GameUtil.randomUpTo(99) < monster.reserveIds[i]) {
				newEquips[dropEquipIds.length + newEquipCount] = monster.equipSlots[i];
				++newEquipCount;
			}
		}
		final int newEquipLength = dropEquipIds.length + newEquipCount;

		dropEquipIds = new short[newEquipLength];
		GameUtil.arraycopy(newEquips, 0, dropEquipIds, 0, newEquipLength);
		// gold is reduced when the party's average level exceeds the monster's level
		int money = monster.bondLevel;
		// With gold 100, averageLevel 5, monster level 3 and penaltyPercent 10, the cut is 100 * 2 * 10
		// / 100 = 20, so 80 is paid before goldScale.
		if (averageLevel > monster.level) {
			money -= monster.bondLevel * (averageLevel - monster.level) * Game.penaltyPercent
					/ 100;
		}
		battleGold += money * Game.goldScale;
		final Hero[] person = getAvailableHeroes(true);

		// With exp 50, expMultiplier 2 and leaderSharePercent 20, the leader gets 20 and each of
		// three ready heroes gets 80 / 3 = 26, the remainder being dropped. A leader who is also
		// ready gets both shares; with no ready heroes nothing is divided.
		int exp = monster.exp * Game.expMultiplier;
		if (leader != null) {
			final int leaderShare = Game.leaderSharePercent * exp / 100;
			leader.battleExp += leaderShare;
			exp -= leaderShare;
		}
		for (int i = 0; i < person.length; ++i)
			person[i].battleExp += exp / person.length;

	}

	/**
	 * Only the first matching entry is changed; an unknown id leaves both arrays as they are. At
	 * zero or below the entry is removed by shifting later entries left and copying into arrays
	 * one shorter, so ids and counts stay aligned.
	 */
	public void removeEquip(short itemId, int n) {
		for (int i = 0; i < equipIds.length; ++i)
			if (itemId == equipIds[i]) {
				equipCounts[i] -= n;

				if (equipCounts[i] <= 0) {
					for (int k = i; k < equipIds.length - 1; ++k) {
						equipIds[k] = equipIds[k + 1];
						equipCounts[k] = equipCounts[k + 1];
					}
					final short[] newIds = new short[equipIds.length - 1];
					final short[] newCounts = new short[newIds.length];
					GameUtil.arraycopy(equipCounts, 0, newCounts, 0, newCounts.length);
					GameUtil.arraycopy(equipIds, 0, newIds, 0, newIds.length);
					equipCounts = newCounts;
					equipIds = newIds;
				}
				break;
			}
	}

	@Override
	public void placeFighters(int[][] map) {
		super.placeFighters(map);
		// Clearing the drops to null is enough, because applyReward and settleBattle treat null as
		// an empty list.
		battleGold = 0;
		dropEquipIds = dropItemIds = null;	
	}

	/**
	 * A sell always returns true. A buy returns false only when spendGold still can't pay, and
	 * then nothing is added; e.g. buying 3 at price 300 with priceDivisor 2 spends 450.
	 */
	public boolean trade(UnitData target, boolean sell, int quantity) {
		// A sell price comes from sellPrice and a buy price from price / priceDivisor. Type 0 is an
		// equip, anything else an item.
		final int unitPrice = sell ? target.sellPrice : target.price / Game.priceDivisor;
		final int type = target.table;
		
		final PlayerData player = Game.playerData;
		
		if (sell) 
		{
			player.addGold((unitPrice * quantity));
			if (type == 0) {
				player.removeEquip(target.id, quantity);
			} else {
				player.consumeItem(target.id, quantity);
			}
			GameUi.showMessage(Game.graphics, "售出#1" + target.name + "#0" + quantity + "个!|获得#1"
					+ (unitPrice * quantity)+"#0银!", 20, 0);
		} 
		else
		{	
			if(!player.spendGold((unitPrice * quantity)))
			{
				return false;
			}
			if (type == 0)
			{
				player.addEquip(target.id, quantity);
			} 
			else 
			{
				player.addItem(target.id, quantity);
			}
			GameUi.showMessage(Game.graphics, "获得#1" + target.name + "#0" + quantity
				+ "个!", 20, 0);
		}
		return true;
	}

	/**
	 * An owned item is skipped when it has kind 0 or 2 and is not flying, unless includeHorse is
	 * set, or when it has kind 3, unless includeNoStaminaEquip is set. It is listed only if its
	 * kind appears in cateTypes, with ownedCount set to the held count.
	 */
	public UnitData[] getFilteredItems(final int[] cateTypes, final boolean includeHorse,
			final boolean includeNoStaminaEquip) {
		final Vector v = new Vector();			
		for (int i = 0; i < itemIds.length; ++i) {			
			final UnitData itemDef = ItemDatabase.getItem(1, itemIds[i]);
			if (!includeHorse
					&& (itemDef.kind == 0 || itemDef.kind == 2)
					&& !itemDef.flying)
				continue;
			if (!includeNoStaminaEquip && itemDef.kind == 3)
				continue;
			itemDef.ownedCount = itemCounts[i];
			if (GameUtil.idx(itemDef.kind, cateTypes) >= 0){		
				v.addElement(itemDef);	
			}
		}
		return toItems(v);
	}

	/**
	 * With aliveOnly true, only heroes that are ready are returned. Also updates fighterCount
	 * as a side effect.
	 */
	public Hero[] getAvailableHeroes(boolean aliveOnly) {
		// Only the first heroCount roster slots are scanned, and heroes whose recruited flag is
		// false are skipped even there.
		final Vector v = new Vector(MAX_TEAM_SIZE);
		for (int i = 0; i < heroCount; ++i)
		{
			if (!Game.playerData.heroes[i].recruited)
				continue;
			if (!aliveOnly || Game.playerData.heroes[i].isReady)
				v.addElement(Game.playerData.heroes[i]);
		}
		final Hero[] heroes = new Hero[v.size()];
		for (int i = 0; i < v.size(); ++i)
			heroes[i] = (Hero) v.elementAt(i);
		// fighterCount is the length of the returned array, so it is the same whether or not the
		// swap below happens.
		fighterCount = (short) heroes.length;
		
		// the first two heroes trade places
		if (fighterCount >= 2) {
			final Hero first = heroes[0]; 
			heroes[0] = heroes[1];
			heroes[1] = first;
		}
		if (heroes.length == 0||heroes.length<4) {
		}

		return heroes;
	}

	/**
	 * Non-positive quantities are ignored. An existing entry is raised and clamped to 0..99, so 95
	 * plus 10 stores 99.
	 */
	public void addItem(int itemId, int quantity) {
		if (quantity <= 0)
			return;
		for (int i = 0; i < itemIds.length; ++i) {
			if (itemId == itemIds[i]) {
				itemCounts[i] += quantity;
				itemCounts[i] = (short) GameUtil.clamp(itemCounts[i], 0, 99);
				
				return;
			}
		}
		// An unknown id is appended as a new entry, keeping itemIds and itemCounts parallel.
		final short[] newItems = new short[itemIds.length + 1];
		final short[] newCounts = new short[newItems.length];
		GameUtil.arraycopy(itemCounts, 0, newCounts, 0, itemCounts.length);
		newCounts[newItems.length - 1] = (short) quantity;
		// A new entry is clamped as well, so adding 150 of an id not yet held stores 99.
		newCounts[newItems.length - 1] = (short) GameUtil.clamp(
				newCounts[newItems.length - 1], 0, 99);

		GameUtil.arraycopy(itemIds, 0, newItems, 0, itemIds.length);
		newItems[newItems.length - 1] = (short) itemId;
		itemIds = newItems;
		itemCounts = newCounts;
	}

	/**
	 * The hero is moved to the last recruited slot and heroCount shrinks, so it stays in the array
	 * just past the recruited range, where recruitHero can find it again. With [A,B,C] and
	 * heroCount 3, removing A gives [B,C,A] and heroCount 2.
	 */
	public void removeHero(short id) {
		final int index = indexOfHero(id);
		if (index >= 0) {
			final Hero removed = heroes[index];
			for (int i = index; i < heroCount - 1; ++i) {
				heroes[i] = heroes[i + 1];
			}
			heroes[(heroCount - 1)] = removed;

			heroCount--;
			resetCounters();
		}
	}

	/**
	 * Mirrors removeEquip for items. Only the first match is touched.
	 */
	public void consumeItem(int itemId, int quantity) {
		for (int i = 0; i < itemIds.length; ++i) {
			if (itemId == itemIds[i]) {
				itemCounts[i] -= quantity;
				// Consuming more than is held simply deletes the entry; e.g. holding 2 and
				// consuming 3 gives -1, and the entry is removed.
				if (itemCounts[i] <= 0) {
					for (int k = i; k < itemIds.length - 1; ++k) {
						itemIds[k] = itemIds[k + 1];
						itemCounts[k] = itemCounts[k + 1];
					}
					final short[] newIds = new short[itemIds.length - 1];
					final short[] newCounts = new short[newIds.length];
					GameUtil.arraycopy(itemCounts, 0, newCounts, 0, newCounts.length);
					GameUtil.arraycopy(itemIds, 0, newIds, 0, newIds.length);
					itemCounts = newCounts;
					itemIds = newIds;
				}
				break;
			}
		}
	}

	public void initStartingInventory() {
		// heroCount 1 leaves only heroes[0] in the recruited range; gold is not touched here.
		itemIds = GameUtil.copyShortArray(Game.startItemIds);
		itemCounts = GameUtil.copyShortArray(Game.startItemCounts);
		equipIds = GameUtil.copyShortArray(Game.startEquipIds);
		equipCounts = GameUtil.copyShortArray(Game.startEquipCounts);
		heroCount = 1;
	}

	/**
	 * Searches only the recruited range, so a hero held past heroCount gives -1.
	 */
	public int indexOfHero(short id) {
		for (int i = 0; i < heroCount; ++i) {
			if (heroes[i].id == id)
				return i;
		}
		return -1;
	}

	/**
	 * targetScope 2 targets all recruited heroes; otherwise the player picks one, and cancelling
	 * returns false. A hero who is not ready is refused unless the item revives.
	 */
	public boolean useBattleItem(UnitData item) {
		final Hero[] receivers;
		if (item.targetScope == 2) {
			receivers = Game.playerData.copyHeroes();
		} else {
			final Hero target = GameUi.pickRole();
			if ((target != null) && (!item.revives) && (!target.isReady)) {
				GameUi.showMessage(Game.graphics, target.name + "已经阵亡", 15, 0);
				return false;
			}
			if (target != null) {
				receivers = new Hero[] { target };
			} else
				receivers = null;
		}
		if ((receivers != null) && (receivers.length > 0)) {
			// Old hp and rage are kept so runStatAnimation can show the change. The item is used
			// up once if any receiver accepted it, even when it targets the whole group.
			final int[] oldHps = new int[receivers.length];
			final int[] oldRages = new int[receivers.length];
			boolean succeed = false;
			for (int i = 0; i < receivers.length; ++i) {
				oldHps[i] = receivers[i].hp;
				oldRages[i] = receivers[i].rage;
				if (receivers[i].applyItem(Game.playerData, item)) {
					succeed = true;
				}
			}
			if (!succeed) {
				// Only the first receiver's failure reason is shown.
				GameUi.showMessage(Game.graphics, receivers[0].lastFailReason, -1, 0);
			} else {
				GameUi.runStatAnimation(receivers, oldHps, oldRages);
				Game.playerData.consumeItem(item.id, 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * The check asks heroes[0] whether the pack can be opened. Exp and gold use only the first
	 * entry of their arrays. The item and equip lists are checked only at entry 0 but then granted
	 * in full, and every recruited hero gets the exp.
	 */
	public void openPack(UnitData item) {
		if (!heroes[0].canAfford(1, item)) {
			GameUi.showMessage(Game.graphics, heroes[0].lastFailReason, 20, 0);
		} else {
			GameUi.showMessage(Game.graphics, "打开" + item.name, 15, 0);
			if (item.rewardExp != null && item.rewardExp[0] > 0) {
				GameUi.showMessage(Game.graphics, "获得" + item.rewardExp[0] + "点经验", 15,
						0);
				for (int i = 0; i < heroCount; i++) {
					heroes[i].levelUp(item.rewardExp[0], false);
				}
			}
			if (item.rewardGold != null && item.rewardGold[0] > 0) {
				GameUi.showMessage(Game.graphics, "获得" + item.rewardGold[0] + "银两", 15,
						0);
				addGold(item.rewardGold[0]);
			}
			if (item.rewardItemCounts != null && item.rewardItemCounts[0] > 0) {
				for (int i = 0; i < item.rewardItemCounts.length; i++) {
					final UnitData itemDef = ItemDatabase.getItem(1, item.rewardItemIds[i]);
					GameUi.showMessage(Game.graphics, "获得" + itemDef.name + "X"
							+ item.rewardItemCounts[i], 15, 0);
					addItem(item.rewardItemIds[i], item.rewardItemCounts[i]);
				}
			}
			if (item.rewardEquipCounts != null && item.rewardEquipCounts[0] > 0) {
				for (int i = 0; i < item.rewardEquipCounts.length; i++) {
					final UnitData equipDef = ItemDatabase.getItem(0, item.rewardEquipIds[i]);
					GameUi.showMessage(Game.graphics, "获得" + equipDef.name + "X"
							+ item.rewardEquipCounts[i], 15, 0);
					addEquip(item.rewardEquipIds[i], item.rewardEquipCounts[i]);
				}
			}
			// The pack itself is used up only after all of its rewards are granted.
			consumeItem(item.id, 1);
		}

	}

	/**
	 * The write order must match load exactly: items, equips, gold, count, roster size, hero ids, then each
	 * hero's data. An IOException goes on to the caller.
	 */
	public void save(DataOutputStream dos) throws IOException {
		try {
			dos.writeShort(itemIds.length);
			for (int i = 0; i < itemIds.length; ++i) {
				dos.writeShort(itemIds[i]);
				dos.writeShort(itemCounts[i]);
			}
			dos.writeShort(equipIds.length);
			for (int i = 0; i < equipIds.length; ++i) {
				dos.writeShort(equipIds[i]);
				dos.writeShort(equipCounts[i]);
			}
			dos.writeInt(gold);
			dos.writeByte(heroCount);
			// The whole roster is written, recruited or not, so heroes past heroCount keep their
			// saved state too.
			dos.writeByte(heroes.length);
			for (int i = 0; i < heroes.length; ++i) {
				// Ids are written one byte each; load reads them back with readByte and uses them
				// as indexes into Game.heroes.
				dos.writeByte(heroes[i].id);
			}
			for (int i = 0; i < heroes.length; ++i) {
				heroes[i].save(dos);
			}
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Reads fields in the order save writes them. Roster entries are not new objects: each is the
	 * Game.heroes entry for the stored id, filled in by loadState.
	 */
	public void load(DataInputStream dis) throws IOException {
		try {
			itemIds = new short[dis.readShort()];
			itemCounts = new short[itemIds.length];
			for (int i = 0; i < itemIds.length; ++i) {
				itemIds[i] = dis.readShort();				
				itemCounts[i] = dis.readShort();
			}
			equipIds = new short[dis.readShort()];
			equipCounts = new short[equipIds.length];
			for (int i = 0; i < equipIds.length; ++i) {
				equipIds[i] = dis.readShort();
				equipCounts[i] = dis.readShort();
			}
			gold = dis.readInt();
			heroCount = dis.readByte();
			final short[] heroIds = new short[dis.readByte()];
			for (int i = 0; i < heroIds.length; ++i) {
				heroIds[i] = dis.readByte();
			}
			heroes = new Hero[heroIds.length];
			isDirty = false;
			for (int i = 0; i < heroes.length; ++i) {
				{
					heroes[i] = Game.heroes[heroIds[i]];
					heroes[i].loadState(dis);
				}
			}
		} catch (IOException e) {
			throw e;
		}

	}

	/**
	 * Works like addItem, but negative ids are also ignored.
	 */
	public void addEquip(int itemId, int quantity) {
		if (quantity <= 0)
			return;
		if(itemId>=0)
		{
			for (int i = 0; i < equipIds.length; ++i) {
				if (itemId == equipIds[i]) {
					equipCounts[i] += quantity;
					equipCounts[i] = (short) GameUtil.clamp(equipCounts[i], 0, 99);
					return;
				}
			}
			final short[] newEquips = new short[equipIds.length + 1];
			final short[] newCounts = new short[newEquips.length];

			GameUtil.arraycopy(equipCounts, 0, newCounts, 0, equipCounts.length);
			newCounts[newEquips.length - 1] = (short) quantity;
			newCounts[newEquips.length - 1] = (short) GameUtil.clamp(
					newCounts[newEquips.length - 1], 0, 99);
			GameUtil.arraycopy(equipIds, 0, newEquips, 0, equipIds.length);
			newEquips[newEquips.length - 1] = (short) itemId;		
			equipIds = newEquips;
			equipCounts = newCounts;
		}
	}

	/**
	 * Lists every entry of table 0 from 0 to ItemDatabase.itemCount - 1 that has kind 5, whether
	 * owned or not.
	 */
	public UnitData[] getSpecialItems() {
		final Vector v = new Vector();
		for (int i = 0; i < ItemDatabase.itemCount; ++i) {
			final UnitData itemDef = ItemDatabase.getItem(0, i);
			if (itemDef.kind == 5) {
				v.addElement(itemDef);
			}
		}
		return toItems(v);
	}

	/**
	 * cate 0 searches equips and 1 searches items; any other cate, or an id not held, gives 0.
	 */
	public int getCount(int cate, int itemId) {
		
		if (cate == 0) {
			for (int i = 0; i < equipIds.length; ++i) {
				if (equipIds[i] == itemId)
					return equipCounts[i];
			}
		} else if (cate == 1) {
			for (int i = 0; i < itemIds.length; ++i) {
				if (itemIds[i] == itemId)
					return itemCounts[i];
			}
		}
		return 0;
	}

	/**
	 * Each owned equip is listed at most once, with ownedCount set, when its kind is in types.
	 */
	public UnitData[] getEquipsByTypes(int[] types) {
		final Vector r = new Vector();
		for (int i = 0; i < equipIds.length; ++i) {
			final UnitData equipDef = ItemDatabase.getItem(0, equipIds[i]);
			equipDef.ownedCount = equipCounts[i];
			for (int k = 0; k < types.length; ++k) {
				if (types[k] == equipDef.kind) {
					r.addElement(equipDef);
					break;
				}
			}
		}
		return toItems(r);
	}

	public void addGold(int n) {
		gold += n;
	}

	/**
	 * If gold is short, the player is offered applyPurchase(Game.graphics, 2) again and again
	 * until gold is enough or that call returns false. With gold 100 and n 150, declining returns
	 * false and gold stays 100. Input is locked again on every exit.
	 */
	public boolean spendGold(int n) {
		if (gold < n)
		{
			GameUi.showMessage(Game.graphics, "您的金钱不足!", 10, 0);
		}
		// keep offering the choice until there is enough gold or the player declines
		while (gold < n) {
			GameUi.inputLocked = false;
			if(!GameUi.applyPurchase(Game.graphics,2))
				break;
			if (gold < n) {
				GameUi.showMessage(Game.graphics, "金钱还是不足!", 10, 0);
			}
		}
		boolean r = gold >= n;
		if (r)
			gold -= n;
		GameUi.inputLocked = true;
		return r;
	}

	/**
	 * With countUsed the held count is returned; without it, the room left under the 99 cap, e.g.
	 * holding 40 gives 59. An id not held gives 0 or 99, and any other cate gives the same.
	 */
	public int getRemaining(int itemId, int cate, boolean countUsed) {
		int r = 0;
		switch (cate) {
		case 0:
			for (int i = 0; i < equipIds.length; ++i) {
				if (itemId == equipIds[i]) {
					r = equipCounts[i];
					break;
				}
			}
			break;
		case 1:
			for (int i = 0; i < itemIds.length; ++i) {				
				if (itemId == itemIds[i]) {
					r = itemCounts[i];
					return countUsed ? r : 99 - r;
				}
			}
			break;
		}
		return countUsed ? r : 99 - r;
	}

	/**
	 * A hero already in the recruited range is left alone. The recruited flag is set only while
	 * fewer than MAX_ACTIVE_HEROES heroes are recruited; beyond that the hero joins the roster
	 * with the flag off, so getAvailableHeroes leaves it out of battle.
	 */
	public void recruitHero(int id) {
		for (int i = 0; i < heroCount; ++i) {
			if (heroes[i].id == id)
				return;
		}
		final Hero[] available = getAvailableHeroes(false);
		if (available.length < MAX_ACTIVE_HEROES)	{	
			Game.heroes[id].recruited = true;
		}
		else{
			Game.heroes[id].recruited = false;
		}
		
		// The hero is swapped from beyond the recruited range into slot heroCount; if no such id
		// is found there, the method returns without changing heroCount.
		if (id != heroes[heroCount].id) {
			int at = -1;
			for (int i = heroCount; i < heroes.length; ++i) {
				if (id == heroes[i].id) {
					at = i;
					break;
				}
			}
			if (at < 0)
				return;
			final Hero displaced = heroes[heroCount];
			heroes[heroCount] = heroes[at];
			heroes[at] = displaced;
		}
		heroCount++;
		// keep the recruited heroes ordered by id
		for (int i = 0; i < heroCount; ++i) {
			for (int k = heroCount - 1; k > i; --k) {
				if (heroes[k].id < heroes[k - 1].id) {
					final Hero swap = heroes[k];
					heroes[k] = heroes[k - 1];
					heroes[k - 1] = swap;
				}
			}
		}
		for (int i = 0; i < heroes.length; ++i){
			if(i<heroCount)
			{
			}	
		}		
	}

	@Override
	public Combatant selectFighter(final int mode) {
		final Vector v = new Vector(MAX_TEAM_SIZE);
		for (int i = 0; i < fighters.length; ++i) { 
			if (!fighters[i].hasActed) {
				if (!fighters[i].canAct(mode))
					continue;
				v.addElement(fighters[i]);
			}
		}
		final Combatant[] nextAttackers = new Combatant[v.size()];
		for (int i = 0; i < v.size(); ++i)
			nextAttackers[i] = (Combatant) v.elementAt(i);
		if (v.size() <= 0)
			return null;
		GameUi.setTitleText("选择出手人物");
		Combatant[] items = GameUi.selectCombatants(nextAttackers, 1, false);
		if (items == null)
			return null;
		if (items.length > 0)
			return items[0];
		return null;
	}

	public int getGold() {
		return gold;
	}

	public void setGold(int n) {
		gold = n;
	}

	/**
	 * Clears isDirty and recomputes stats only for heroes in the recruited range.
	 */
	public void refreshHeroes() {
		isDirty = false;
		for (int i = 0; i < heroCount; ++i) {
			heroes[i].refreshStats();
		}
	}

	
	/**
	 * Only ready heroes get experience. The experience page is shown only when some hero earned
	 * more than zero, and each queued amount goes through levelUp.
	 */
	public void settleBattle() {
		if (dropEquipIds == null)
			dropEquipIds = new short[0];
		if (dropItemIds == null)
			dropItemIds = new short[0];		
		
		final Hero[] heroes = getAvailableHeroes(true);
		final StringBuffer buff = new StringBuffer();
		for(int i=0;i<heroes.length;++i)
		{			
			buff.append(heroes[i].name);
			buff.append("获得:");
			buff.append(heroes[i].battleExp);
			buff.append('|');
		}
		boolean hasExp=false;
		for (int i = 0; i < heroes.length; ++i) {
			if (heroes[i].battleExp > 0)
			{
				hasExp=true;
			}
		}
		if(hasExp)
		{
			GameUi.showPagedChoice(Game.graphics, "战斗获得经验", buff.toString());
			GameUi.drawFrames(1);
		}
		
		for (int i = 0; i < heroes.length; ++i) {
			// The queued exp is reset so the next battle starts from zero.
			heroes[i].levelUp(heroes[i].battleExp, true);
			heroes[i].battleExp = 0;
		}
		
		// The buffer is cleared so the reward page doesn't repeat the experience lines.
		buff.delete(0, buff.length());
			
		// A negative gold total is paid as 1; a total of zero adds nothing and no gold line.
		if (battleGold < 0)
			battleGold = 1;
		if (battleGold > 0)
		{
			gold += battleGold;
			buff.append("获得金钱:");
			buff.append(battleGold);
			buff.append('|');
		}

		{
			// count how often each dropped id occurs
			short[] sorted = GameUtil.sortedUnique(dropEquipIds, false);
			short[] unique = GameUtil.sortedUnique(dropEquipIds, true);
			short[] counts = new short[unique.length];
			for (short i = 0; i < sorted.length; ++i) {
				for (short k = 0; k < unique.length; ++k) {
					if (sorted[i] == unique[k])
					{
						counts[k]++;
					}
				}
			}
			// Each distinct id is named from ItemDatabase.equipNames and granted through addEquip,
			// so the 0..99 clamp applies there.
			for (short i = 0; i < unique.length; ++i) {
				buff.append("获得:");
				buff.append(ItemDatabase.equipNames[unique[i]][0]);
				buff.append('X');
				buff.append(counts[i]);
				buff.append('|');
				addEquip(unique[i], counts[i]);
			}
			
			sorted = GameUtil.sortedUnique(dropItemIds, false);
			unique = GameUtil.sortedUnique(dropItemIds,true);
			counts = new short[unique.length];
			for (short i = 0; i < sorted.length; ++i) {				
				for (short k = 0; k < unique.length; ++k) {					
					if (sorted[i] == unique[k])
					{
						counts[k]++;
					}
				}
			}
			for (short i = 0; i < unique.length; ++i) {
				buff.append("获得:");
				buff.append(ItemDatabase.itemNames[unique[i]][0]);
				buff.append('X');
				buff.append(counts[i]);
				buff.append('|');
				addItem(unique[i], counts[i]);
			}

			// The reward page appears only when gold or drops were added.
			if(buff.length()>0)
			{
				GameUi.showPagedChoice(Game.graphics, "战斗奖励", buff.toString());				
			}		
		}
		GameUi.drawFrames(1);	
	}

	/**
	 * Returns a new array holding the same Hero objects as the recruited range of Game.playerData.
	 */
	public Hero[] copyHeroes() {
		final Hero[] active = new Hero[Game.playerData.heroCount];
		for (int i = 0; i < active.length; ++i)
			active[i] = Game.playerData.heroes[i];
		return active;
	}
	
	public static final int MAX_TEAM_SIZE = 3;
	public static final int MAX_ACTIVE_HEROES = 3;
	
	public static final int MAX_LEVEL = 99;
	
	/**
	 * Static, so every instance shares it; load and refreshHeroes clear it.
	 */
	public static boolean isDirty = false;

	/**
	 * Index i of itemIds pairs with index i of itemCounts; equipIds and equipCounts pair the same
	 * way. The add and remove methods keep each pair the same length.
	 */
	public short[] itemIds;
	public short[] itemCounts;
	public short[] equipIds;
	public short[] equipCounts;
	
	/**
	 * Gold earned since placeFighters, paid out by settleBattle.
	 */
	public short battleGold;
	/**
	 * Drop ids may repeat, one per drop; they are null from placeFighters until the first
	 * applyReward.
	 */
	public short[] dropItemIds;
	public short[] dropEquipIds;
    	
	/**
	 * The whole roster; the first heroCount entries are the recruited heroes, kept in id order by
	 * recruitHero.
	 */
	public Hero[] heroes;
	public int heroCount;

	/**
	 * Changed only by addGold, spendGold, setGold, settleBattle and load.
	 */
	private int gold = 0;
	

}
