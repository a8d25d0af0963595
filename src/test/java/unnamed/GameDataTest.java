/*
 * Loads the game's packed resources through its own readers and checks they are read to the end:
 * map scenes with tile maps and sprites, one sprite loaded alone against the same sprite from the
 * whole archive, and the item, hero and monster records. One test builds a scene archive s9 from
 * map 1 of /s0, once without its layer entries and once with tile map id -1. It writes the file
 * where the test classes are loaded from, so the game can find it as a resource.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped maps and records load through the game's own readers. */
public class GameDataTest {

	@BeforeClass
	public static void start() {
		// The game is started and a new game begun once, shared by every test here.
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
			assertEquals("tile map read to its collision layer", tiles.mapWidth * tiles.mapHeight, tiles.collisionLayer.blocks.length);
			assertNotNull(tiles.layers[0].image);
			for (int i = 0; i < world.spriteCount; i++) {
				assertNotNull(world.sprites[i].sprite.image);
			}
			assertNotNull("a party slot actor leads", world.heroSprite);
			assertNotNull(world.dialogActor);
			// Only map 1 is larger than the 360×360 screen in both directions.
			assertEquals(map == 1, world.mapPixelW > 360 && world.mapPixelH > 360);
			world.dispose();
		}
	}

	@Test
	public void sceneWithoutLayerEntriesOrTileMapLoads() throws Exception {
		// map 1 of /s0 twice in /s9: without its layer entries (map 91), with map id -1 (map 92)
		DataInputStream in = new DataInputStream(GameDataTest.class.getResourceAsStream("/s0"));
		// Header of /s0: an unsigned short, an int, and then the length of map 1's bytes.
		in.readUnsignedShort();
		in.readInt();
		byte[] map1 = new byte[in.readInt()];
		in.readFully(map1);
		in.close();
		// mapId is the offset of the tile map id: 2 plus the big-endian short at the start of map
		// 1. The layer entries start 19 bytes after it.
		int mapId = 2 + ((map1[0] & 255) << 8 | map1[1] & 255), layers = mapId + 19;
		ByteArrayOutputStream s9 = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(s9);
		// Map 91 replaces the 4 bytes after the layer offset with a single zero byte, so its
		// length is map1.length - 3.
		out.writeShort(2);
		out.writeInt(0);
		out.writeInt(map1.length - 3);
		out.write(map1, 0, layers);
		out.write(0);
		out.write(map1, layers + 4, map1.length - layers - 4);
		// Map 92 is map 1 again with its 2-byte tile map id written as -1.
		out.write(map1, 0, mapId);
		out.writeShort(-1);
		out.write(map1, mapId + 2, map1.length - mapId - 2);
		// The file goes into the directory the test classes come from, and deleteOnExit removes it
		// when the JVM ends.
		File file = new File(new File(GameDataTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "s9");
		file.deleteOnExit();
		FileOutputStream f = new FileOutputStream(file);
		f.write(s9.toByteArray());
		f.close();
		GameWorld world = GameWorld.load(91, 360, 360);
		assertEquals(0, world.layerIndex.length);
		world.loadResources();
		// Drawing has to work even with an empty layerIndex.
		world.drawScene(Game.graphics);
		world.dispose();
		world = GameWorld.load(92, 360, 360);
		assertNull(world.tileMap);
		assertEquals("村庄", world.name);
		assertNotNull(world.heroSprite);
	}

	@Test
	public void aSpriteLoadsAloneAsFromTheArchive() throws Exception {
		// Sprite 4 from loadAll is compared with sprite 4 loaded alone, by rects and by sequence
		// count.
		SpriteSheet all = SpriteSheet.loadAll(new long[] { 0x7F, 0 })[4], one = SpriteSheet.load(4, 0);
		assertEquals("/chest.png", one.imagePath);
		assertArrayEquals(all.getRects(), one.getRects());
		assertEquals(all.sequences.length, one.sequences.length);
	}

	@Test
	public void recordsReadInOrder() {
		assertEquals(5, ItemDatabase.itemCount);
		assertEquals(7, ItemDatabase.itemNames.length);
		assertEquals(97, ItemDatabase.createEffect(2, 97).id);
		assertEquals("防御", ItemDatabase.getItem(2, ItemDatabase.skillCount - 1).name);
		for (int i = 0; i < Game.heroes.length; i++) {
			assertEquals(i, Game.heroes[i].id);
			assertTrue(Game.heroes[i].hp > 0);
		}
		Monster[] monsters = Game.loadEnemies(new short[] { 0, 1 });
		assertEquals("a_npc08", monsters[1].path);
		assertArrayEquals(new short[] { 0, 1 }, new EnemyParty(1).fighterIds);
	}
}
