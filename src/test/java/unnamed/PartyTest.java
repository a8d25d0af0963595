/*
 * Tests party and hero rules by calling the game's code directly on a started game: equipment and
 * its stat effects, item use, trading, skill unlocks and a save and load round trip. Play.start
 * runs once to start the MIDlet and its key-pressing thread. Before each test a new game is
 * started, and the fields hero and party are read from Game.playerData after that, so each test
 * begins from the new game's party. Tests that change item or skill records restore them in
 * finally blocks, so later tests see the original values.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PartyTest {

	Hero hero;
	PlayerData party;

	@BeforeClass
	public static void start() {
		Play.start();
	}

	@Before
	public void newGame() {
		// Resets the key queue to fire before the new game, so any prompt the game opens is
		// confirmed.
		Play.keys(Play.FIRE);
		Game.startNewGame();
		party = Game.playerData;
		hero = party.heroes[0];
	}

	@Test
	public void equipAndUnequipChangeTheStatsAndARefusedPieceStaysInTheBag() {
		UnitData cloth = ItemDatabase.getItem(0, 1);
		party.addEquip(1, 1);
		int maxHp = hero.maxHp;
		// changeEquip returns an array of stat changes. Element 2 is the max HP gain, here 20,
		// which the next line finds added to maxHp.
		assertEquals(20, hero.changeEquip(cloth.kind, cloth)[2]);
		assertEquals(maxHp + 20, hero.maxHp);
		assertEquals(0, party.getCount(0, 1));
		int attack = hero.attackLow;
		// Equipping null takes slot 0 off: attack drops by 5 and the removed piece is counted back
		// in the bag as item (0, 0).
		hero.changeEquip(0, null);
		assertEquals(attack - 5, hero.attackLow);
		assertEquals(1, party.getCount(0, 0));

		UnitData amulet = ItemDatabase.getItem(0, 4);
		party.addEquip(4, 2);
		hero.changeEquip(4, amulet);
		// At level 99 the amulet is refused and changeEquip returns null. The level is put back
		// before the assertions, so a failed assertion does not leave the record changed.
		amulet.level = 99;
		assertNull(hero.changeEquip(4, amulet));
		amulet.level = 1;
		assertSame(amulet, hero.getEquipItem(4));
		assertEquals(1, party.getCount(0, 4));

		// the shoes stand as the set of sword and amulet: taking one piece off ends its bonus
		UnitData set = ItemDatabase.getItem(0, 3);
		// Keeps the shoe record's set list and kind so the finally block can put them back.
		short[] drops = set.setItemIds;
		set.kind = 5;
		set.setItemIds = new short[] { 0, 4 };
		try {
			hero.changeEquip(0, ItemDatabase.getItem(0, 0));
			assertSame(set, hero.getEquipItem(5));
			hero.unequipSlot(4);
			assertNull(hero.getEquipItem(5));
		} finally {
			set.kind = 3;
			set.setItemIds = drops;
		}
	}

	@Test
	public void itemsAreUsedOutsideBattle() {
		GameUi.loadRoles();
		hero.hp = 50;
		assertTrue(party.useBattleItem(ItemDatabase.getItem(1, 0)));
		assertEquals(150, hero.hp);
		assertEquals(2, party.getCount(1, 0));
		party.addItem(3, 1);
		UnitData book = ItemDatabase.getItem(1, 3);
		assertTrue(hero.canAfford(1, book)); // its skill 2 needs level 1
		// The learn level is raised only for the second check and restored before assertFalse, so
		// a failure cannot leave skill 2 changed.
		ItemDatabase.getItem(2, 2).learnLevel = 2;
		boolean tooLow = hero.canAfford(1, book);
		ItemDatabase.getItem(2, 2).learnLevel = 1;
		assertFalse(tooLow);
		assertTrue(party.useBattleItem(book));
		assertTrue(GameUtil.containsShort(2, hero.knownSkillIds));
		assertEquals(0, party.getCount(1, 3));
	}

	@Test
	public void buyAndSellAndNothingIsBoughtWithoutTheMoney() {
		UnitData potion = ItemDatabase.getItem(1, 0);
		// Worked numbers: the game starts with 3 potions. Buying 2 for 40 takes gold from 100 to
		// 60 and the count to 5. Selling 1 then brings 10, giving 70 gold and 4 potions.
		party.setGold(100);
		assertTrue(party.trade(potion, false, 2));
		assertEquals(60, party.getGold());
		assertEquals(5, party.getCount(1, 0));
		assertTrue(party.trade(potion, true, 1));
		assertEquals(70, party.getGold());
		assertEquals(4, party.getCount(1, 0));
		// Back is pressed from now on, so the prompt that appears when money is short is refused.
		// Gold, count and the channel's usedCounts[2] stay as they were.
		Play.keys(Play.BACK); // the offer of silver is refused while unpaid
		assertFalse(party.trade(potion, false, 99));
		assertEquals(70, party.getGold());
		assertEquals(4, party.getCount(1, 0));
		assertEquals(0, Game.message.usedCounts[2]);
	}

	@Test
	public void aLinkedSkillIsLearnedAtItsOwnLevel() {
		UnitData known = ItemDatabase.getItem(2, 0), linked = ItemDatabase.getItem(2, 2);
		known.nextSkillId = 2; // skill 0 leads on to skill 2 at level 3, with no price (delay 0)
		linked.learnLevel = 3;
		try {
			// Level 2 is below the linked skill's learn level of 3, so the unlock check must not
			// add it yet.
			hero.level = 2;
			hero.checkSkillUnlocks();
			assertFalse(GameUtil.containsShort(2, hero.knownSkillIds));
			hero.level = 3;
			hero.checkSkillUnlocks();
			assertTrue(GameUtil.containsShort(2, hero.knownSkillIds));
		} finally {
			known.nextSkillId = -1;
			linked.learnLevel = 1;
		}
	}

	@Test
	public void saveAndLoadKeepTheWholePartyAndItsLevels() throws Exception {
		party.recruitHero(1);
		assertEquals(2, party.heroCount);
		// 100 experience takes the first hero to level 2, which the load must keep.
		hero.levelUp(100, false);
		int attack = hero.baseAttackLow;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		party.save(new DataOutputStream(out));
		// Starting a new game before loading resets the party, so the assertions show the values
		// came back from the saved bytes.
		Game.startNewGame();
		Game.playerData.load(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
		assertEquals(2, Game.playerData.heroCount);
		assertEquals(1, Game.playerData.heroes[1].id);
		assertEquals(2, Game.playerData.heroes[0].level);
		assertEquals(attack, Game.playerData.heroes[0].baseAttackLow);
		assertEquals(3, Game.playerData.getCount(1, 0));
	}
}
