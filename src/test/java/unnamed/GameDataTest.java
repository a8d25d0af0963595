package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped maps and records load through the game's own readers. */
public class GameDataTest {

	@BeforeClass
	public static void start() {
		Play.start();
		Game.startNewGame();
	}

	@Test
	public void mapsLoadToTheirLastScriptWithTilesAndSprites() {
		for (int map = 1; map <= 2; map++) {
			GameWorld world = GameWorld.load(map, 360, 360);
			world.loadResources();
			short[] last = world.branchCode[world.branchCode.length - 1];
			assertEquals("scene read to its last op (87)", 87, last[last.length - 1]);
			TileMap tiles = world.tileMap;
			assertEquals("tile map read to its collision layer", tiles.mapWidth * tiles.mapHeight, tiles.focusLayer.blocks.length);
			assertNotNull(tiles.layers[0].image);
			for (int i = 0; i < world.spriteCount; i++) {
				assertNotNull(world.sprites[i].sprite.image);
			}
			assertNotNull("a party slot actor leads", world.heroSprite);
			assertNotNull(world.dialogActor);
			assertEquals(map == 1, world.mapPixelW > 360 && world.mapPixelH > 360);
			world.dispose();
		}
	}

	@Test
	public void recordsReadInOrder() {
		assertEquals(5, ItemDatabase.itemCount);
		assertEquals(7, ItemDatabase.itemNames.length);
		assertEquals(97, ItemDatabase.createEffect(2, 97).maxHp);
		assertEquals("防御", ItemDatabase.getItem(2, ItemDatabase.skillCount - 1).name);
		for (int i = 0; i < Game.heroes.length; i++) {
			assertEquals(i, Game.heroes[i].id);
			assertTrue(Game.heroes[i].hp > 0);
		}
		Monster[] monsters = Game.loadEnemies(new short[] { 0, 1 });
		assertEquals("a_npc08", monsters[1].path);
		assertArrayEquals(new short[] { 0, 1 }, new EnemyParty(1).flags);
	}
}
