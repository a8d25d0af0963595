/*
 * Tests map rules in isolation, on a GameWorld created directly instead of loaded by the running
 * game: the script interpreter, cut-scene fast forward, actor movement, adding and sorting
 * sprites, opening a chest, and drawing a scrolled tile map. The emulator is started once, and
 * Game.vars is set to 8 zeros that every test shares and none resets. Each test gets a new world
 * from newWorld.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Emulator;

/** The rules the map jobs rest on: the script interpreter, cut-scene jumps, actors, the scrolling tile buffer. */
public class WorldRulesTest {

	GameWorld world;

	@BeforeClass
	public static void start() {
		Emulator.start(GameMIDlet.class);
		Game.vars = new int[8];
	}

	@Before
	public void newWorld() {
		world = new GameWorld();
	}

	/**
	 * Sets the code, puts the position back to 0 and clears the stop flag before runBranch, so
	 * each call interprets the given code from its first short.
	 */
	void run(short[] code) {
		world.scriptCode = code;
		world.scriptPos = 0;
		world.scriptStop = false;
		world.runBranch();
	}

	@Test
	public void branchesAndSkippedOperandsKeepTheScriptAligned() {
		run(new short[] {
				1, 2, 0, 0, 3, 0, 0, 3, 2, 2, 0, 0, 1, 0, 0, 2, 0, 0, 2, 0, 0, 2, // 3 == 3 && (1 == 2 || 2 == 2)
				3, // ops
				36, 4, 0, 0, 0, 1, 0, 0, 2, 0, 0, 0, 1, 10, 1, 2, 1, 0, 4, // if (1 == 2) {} else { vars[1] = 4 }
				22, 37, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, // a choice whose result is not stored: its 8 shorts skipped
				18, 3, 2, 2, 2, 1, 0, 2, 0, 3 }); // vars[2] = vars[1] * 3
		assertEquals(4, Game.vars[1]);
		assertEquals(12, Game.vars[2]);
	}

	@Test
	public void cutSceneJumpLandsOnTheOpOfTheTargetFrame() {
		world.sprites = new Actor[] { new Actor("tu8", 0, true) };
		world.sprites[0].world = world;
		world.scriptCode = new short[] { 2, 10, 1, 2, 5, 0, 5, 10, 1, 2, 6, 0, 7 }; // vars[5] = 5; vars[6] = 7
		short[] track = { 0, 0, 0, 0, 0, -1, 2, 0, 0, 0, 0, 4, 0, 0, 0, 0, 6, 0, 0, 0, -1 };
		// The cut scene is fast-forwarded to frame 4 and its keyframes are then run from frame 4.
		// The test expects the op of frame 2 not to run and vars[6] to end at 7.
		world.fastForward(new short[][] { track }, 4);
		world.runKeyframes(track, 4, false);
		assertEquals("the op of frame 2 is skipped", 0, Game.vars[5]);
		assertEquals(7, Game.vars[6]);
	}

	@Test
	public void walkingToATargetLeavesTheFlipFlag() {
		Actor actor = new Actor("tu8", 0, true);
		actor.world = world;
		// An empty hit box is enough for updatePosition here.
		actor.hitBox = new short[4];
		actor.flipX = true;
		actor.setFlag(10, true);
		actor.targetX = 20;
		actor.velX = 8;
		for (int i = 0; i < 4; i++) {
			actor.updatePosition();
		}
		assertEquals(20, actor.posX);
		assertEquals(0, actor.velX);
		assertFalse(actor.getFlag(10));
		assertTrue(actor.flipX);
	}

	@Test
	public void addedActorsAreDrawn() {
		Actor template = new Actor("tu8", 0, true);
		template.world = world;
		template.interactive = template.active = true;
		template.posY = 200;
		world.sprites = new Actor[] { template };
		world.spriteCount = 1;
		world.drawList = new Actor[1];
		world.sortedSprites = new Actor[1];
		// Adds 12 copies at y 100 down to 89. With the template at y 200 that makes 13 sorted
		// sprites, and the copy added last, at y 89, sorts first.
		for (int i = 0; i < 12; i++) {
			world.addSprite(template, 0, i * 10, 100 - i);
		}
		world.sortSprites();
		assertEquals(13, world.sortedCount);
		assertEquals("sorted by y", 89, world.sortedSprites[0].posY);
	}

	@Test
	public void chestWithoutKeyParamsTouchedWithFire() {
		Actor chest = new Actor("tu8", 0, true);
		world.heroSprite = new Actor("tu8", 0, true);
		world.dialogActor = new Actor("tu8", 0, true);
		chest.world = world.heroSprite.world = world.dialogActor.world = world;
		chest.hitBox = world.heroSprite.hitBox = new short[] { -8, -8, 8, 8 };
		chest.params = new short[] { 1, 50, 0, 0, 0, 0 };
		// Fire is pressed and polled so openChest sees it held. Clearing the keys afterwards keeps
		// the press from reaching later tests.
		GameScreen.press(256);
		GameScreen.pollKeys();
		chest.openChest();
		GameScreen.clearKeys();
		assertTrue("the hero sees the chest", world.dialogActor.interactive);
	}

	@Test
	public void mapScrolledStepByStepShowsTheRightTiles() {
		TileMap map = TileMap.load(1, 360, 360);
		map.ready = true;
		map.prepare();
		Image screen = Image.createImage(360, 360);
		int[] pixel = new int[1];
		// The map is scrolled in 8 px steps, with y at a third of x, up to (360, 120). It is drawn
		// at every step, so the buffer is updated step by step rather than drawn once at the end.
		for (int x = 0; x <= 360; x += 8) {
			map.setScroll(x, x / 3);
			map.drawLayers(screen.getGraphics(), 0, map.layerCount - 1);
		}
		screen.getRGB(pixel, 0, 1, 350, 20, 1, 1);
		assertEquals("right wall column at 336..359", map.blockColor, pixel[0] & 0xFFFFFF);
		screen.getRGB(pixel, 0, 1, 300, 20, 1, 1);
		assertTrue("floor left of it", (pixel[0] & 0xFFFFFF) != map.blockColor);
		screen.getRGB(pixel, 0, 1, 300, 350, 1, 1);
		assertEquals("bottom wall row at 336..359", map.blockColor, pixel[0] & 0xFFFFFF);
	}
}
