package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

/**
 * The game's record tables: 0 equipment (kinds 0-4 are the equipment slots, 5 set bonuses), 1
 * consumables and other items, 2 skills and status effects. Table t is read from the resource
 * /i&lt;t&gt;: a short count, then that many records of every UnitData field in declaration order.
 * A record's id is kept in id and its table in table.
 */
public class ItemDatabase {

	private static UnitData[][] tables = new UnitData[3][];
	private static byte[][] data = new byte[3][];
	private static int[][] offsets = new int[3][];
	/** Number of equipment records (table 0) and of skill records (table 2). */
	public static int itemCount, skillCount;
	/** Names by id: equipNames[id][0] of table 0, itemNames[id][0] of table 1. */
	public static String[][] equipNames, itemNames;

	/** Reads the three tables; must run before the first Hero is built. */
	public static void load() {
		try {
			for (int t = 0; t < 3; t++) {
				// Each table's whole resource is buffered because createEffect later parses single
				// records again from these bytes.
				InputStream in = MIDPHelper.d("/i".getClass(), "/i" + t);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				// read returns -1 at the end of the stream, which ends the copy.
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				in.close();
				data[t] = out.toByteArray();
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data[t]));
				// The record count is a signed 16-bit value at the start of the resource.
				tables[t] = new UnitData[dis.readShort()];
				offsets[t] = new int[tables[t].length];
				for (int i = 0; i < tables[t].length; i++) {
					// A record's offset is the number of bytes consumed so far, so record 0 starts
					// at 2, just after the count.
					offsets[t][i] = data[t].length - dis.available();
					tables[t][i] = readRecord(dis, t, i);
				}
			}
		} catch (IOException e) {
			// An IOException is logged and ends loading, so tables after the failing one are not
			// read.
			Game.logError("ItemDatabase", e);
		}
		itemCount = tables[0].length;
		skillCount = tables[2].length;
		equipNames = names(tables[0]);
		itemNames = names(tables[1]);
	}

	private static String[][] names(UnitData[] table) {
		String[][] names = new String[table.length][];
		for (int i = 0; i < table.length; i++)
			names[i] = new String[] { table[i].name };
		return names;
	}

	private static short[] readShorts(DataInputStream in) throws IOException {
		// The length prefix is one signed byte, so a list holds at most 127 shorts.
		short[] a = new short[in.readByte()];
		for (int i = 0; i < a.length; i++)
			a[i] = in.readShort();
		return a;
	}

	private static UnitData readRecord(DataInputStream in, int table, int id) throws IOException {
		UnitData u = new UnitData();
		// Fields are read in exactly the stored order. Adding, removing or reordering one
		// misaligns every later field and every later record.
		u.name = in.readUTF(); u.kind = in.readByte(); u.description = in.readUTF(); u.id = in.readShort();
		u.level = in.readByte(); u.price = in.readShort(); u.sellPrice = in.readShort(); u.speed = in.readShort();
		u.range = in.readShort(); u.targetScope = in.readByte(); u.targetCount = in.readByte(); u.flying = in.readBoolean();
		u.revives = in.readBoolean(); u.healHpPercent = in.readByte(); u.healHp = in.readShort(); u.healRagePercent = in.readByte();
		u.healRage = in.readShort(); u.healAngerPercent = in.readByte(); u.healAnger = in.readShort();
		u.curesFrost = in.readBoolean(); u.curesBurn = in.readBoolean(); u.curesConfuse = in.readBoolean();
		u.escapes = in.readBoolean(); u.skillId = in.readShort();
		u.rewardGold = readShorts(in); u.rewardExp = readShorts(in); u.rewardItemIds = readShorts(in);
		u.rewardItemCounts = readShorts(in); u.rewardEquipIds = readShorts(in); u.rewardEquipCounts = readShorts(in);
		u.attackLowBonus = in.readShort(); u.attackHighBonus = in.readShort(); u.hpBonus = in.readShort(); u.rageBonus = in.readShort();
		u.defenseBonus = in.readShort(); u.critBonus = in.readShort(); u.dodgeBonus = in.readShort(); u.hitBonus = in.readShort();
		u.resistBonuses = readShorts(in); u.setItemIds = readShorts(in);
		u.tier = in.readByte(); u.forHero = in.readByte(); u.learnLevel = in.readByte(); u.upgradeOf = in.readShort();
		u.facing = in.readByte(); u.rageChangePercent = in.readByte(); u.rageChange = in.readShort();
		u.angerChangePercent = in.readByte(); u.angerChange = in.readShort(); u.hpChangePercent = in.readByte();
		u.hpChange = in.readShort(); u.damageBonus = in.readShort(); u.damagePercent = in.readShort();
		u.statusKind = in.readByte(); u.effectIds = readShorts(in); u.statusChance = in.readShort(); u.statusTurns = in.readShort();
		u.hpPercent = in.readByte(); u.hpAmount = in.readShort(); u.ragePercent = in.readByte();
		u.rageAmount = in.readShort(); u.buffMode = in.readByte(); u.stacks = in.readShort(); u.effectTurns = in.readShort();
		u.targetAnim = in.readShort(); u.castAnim = in.readShort(); u.hitDelay = in.readShort();
		u.blackScreen = in.readBoolean(); u.hidesAllies = in.readBoolean(); u.hidesEnemies = in.readBoolean();
		u.centresUnits = in.readBoolean(); u.selected = in.readBoolean();
		u.lane = in.readByte(); u.shakeMode = in.readByte(); u.flashMode = in.readByte();
		u.effectDefense = in.readShort(); u.effectCrit = in.readShort(); u.effectDodge = in.readShort(); u.effectHit = in.readShort();
		u.attackBonusPercent = in.readByte(); u.hpBonusPercent = in.readByte(); u.rageBonusPercent = in.readByte(); u.dirty = in.readBoolean();
		u.nextSkillId = in.readShort(); u.delay = in.readShort(); u.hitCount = in.readShort(); u.table = in.readByte();
		u.ownedCount = in.readShort(); u.experience = in.readInt(); u.turnsLeft = in.readInt();
		u.enabled = in.readBoolean(); u.debugMode = in.readBoolean();
		// The stored id and table are read only to stay aligned. They are replaced by the record's
		// position, so getItem(u.table, u.id) returns u.
		u.id = (short) id;
		u.table = (byte) table;
		return u;
	}

	/** The shared record of that table and id. */
	public static UnitData getItem(int table, int id) {
		// This is the shared instance, so a change to it is seen by every caller. An id outside
		// the table throws ArrayIndexOutOfBoundsException.
		return tables[table][id];
	}

	/** A fresh copy of the record, for state kept per fighter. */
	public static UnitData createEffect(int table, int id) {
		try {
			// Parses the record again from its saved offset. The length runs past the array end,
			// which ByteArrayInputStream limits to the array, and only one record is consumed.
			return readRecord(new DataInputStream(new ByteArrayInputStream(data[table], offsets[table][id],
					data[table].length)), table, id);
		} catch (IOException e) {
			// Callers get null when the bytes cannot be parsed.
			return null;
		}
	}

	/** The records of ids. */
	public static UnitData[] findItems(int table, short[] ids) {
		UnitData[] items = new UnitData[ids.length];
		for (int i = 0; i < ids.length; i++)
			items[i] = getItem(table, ids[i]);
		return items;
	}

	/** The records of ids whose kind k has bit 22 + k set in kindMask. */
	public static UnitData[] findItems(int table, short[] ids, int kindMask) {
		Vector v = new Vector();
		for (int i = 0; i < ids.length; i++)
			if ((kindMask & 1 << 22 + getItem(table, ids[i]).kind) != 0)
				v.addElement(getItem(table, ids[i]));
		UnitData[] items = new UnitData[v.size()];
		v.copyInto(items);
		return items;
	}

	/** The quest records (table 1) of that kind. */
	public static UnitData[] getQuests(int kind) {
		Vector v = new Vector();
		// Scans all of table 1 by position, so the result is in id order.
		for (int i = 0; i < tables[1].length; i++)
			if (tables[1][i].kind == kind)
				v.addElement(tables[1][i]);
		UnitData[] items = new UnitData[v.size()];
		v.copyInto(items);
		return items;
	}
}
