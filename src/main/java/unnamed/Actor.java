/*
 * Map actors are handled here, covering animation playback, binary loading, collision boxes and
 * per-tick behaviour. Each actor plays a sprite sequence, loads its record from a stream, then
 * gets its role from flag bits: hero, party follower, patrol enemy, chest, pickup, exit, NPC or
 * pressure plate. update() reads the hero's keys or runs the single behaviour its flags select.
 * Those behaviours set velocities, raise world events through the shared eventArg fields, or
 * change scenes. updatePosition applies the velocity, snaps to walk targets and recomputes
 * onScreen, while resolveTileCollision pushes the actor out of blocking cells. Followers copy
 * their parent through a small history ring, and the static state field is shared by every actor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One instance serves as hero, follower, enemy, prop and dialog bubble alike; only the flag bits
 * and params decide which code paths run for it.
 */
public class Actor {
	/**
	 * Bit 6 mirrors the playOnce field; readFrom copies it, and getFlag(6)/setFlag(6) use the
	 * field rather than this bit in flags.
	 */
	public static final int FLAG_PLAY_ONCE = 1 << 6;
	/**
	 * With this bit set, initFromFlags registers the actor in world.slotSprites[params[0]] and
	 * gives it speed 8 and a fixed hit box.
	 */
	public static final int FLAG_PARTY = 1 << 5;
	/**
	 * Bit 7 mirrors mirrored; such actors are drawn without the camera offset and tested against
	 * the screen rather than the camera in updatePosition.
	 */
	public static final int FLAG_MIRRORED = 1 << 7;
	/**
	 * Enables event 9 when a sequence ends and the actor-to-actor events 6 and 7 in
	 * dispatchTouchEvents.
	 */
	public static final int FLAG_COLLIDE = 1 << 8;//允许碰撞
	public static final int FLAG_512 = 1 << 9;
	/**
	 * Same bit that updatePosition reads through getFlag(10) as the walk-to-target marker.
	 */
	public static final int FLAG_1024 = 1 << 10;
	/**
	 * Bits 11 to 20 select a behaviour in update(), checked in a fixed order (patrol, collect,
	 * chest, map select, NPC, plate, exit, locked exit), so only the first set bit runs; the
	 * dialog bit is read only by initFromFlags.
	 */
	public static final int FLAG_PATROL = 1 << 11;// 巡逻怪
	public static final int FLAG_CHEST = 1 << 12;// 宝箱
	public static final int FLAG_SELECT_MAP = 1 << 13;// 选择定位
	public static final int FLAG_DIALOG = 1 << 14;// 对白
	public static final int FLAG_NPC = 1 << 15;// 询问NPC
	public static final int FLAG_PRESSURE_PLATE = 1 << 16;
	public static final int FLAG_COLLECT = 1 << 17;//采集判定
	public static final int FLAG_VAR_ANIM = 1 << 18;
	public static final int FLAG_EXIT = 1 << 19;// 脚下检测实体
	public static final int FLAG_LOCKED_EXIT = 1 << 20;
	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int KIND_NONE = 0;
	public static final int KIND_ONE = 1;
	public static final int KIND_TWO = 2;
	public static final int SLOT_TWO = 2;
	public static final int SLOT_THREE = 3;
	public static final int ACTION_0 = 0;
	public static final int ACTION_1 = 1;
	public static final int ACTION_2 = 2;
	public static final int ACTION_3 = 3;
	public static final int ACTION_4 = 4;
	public static final int ACTION_5 = 5;
	public static final int ACTION_6 = 6;
	public static final int ACTION_7 = 7;
	public static final int ACTION_8 = 8;
	public static final int ACTION_9 = 9;
	public static final int ACTION_10 = 10;
	public static final int ACTION_11 = 11;
	public static final int ACTION_DOWN = 8;
	public static final int ACTION_LEFT = 9;
	public static final int ACTION_RIGHT = 10;
	public static final int ACTION_UP = 11;
	public static final int SLOT_ONE = 1;
	/**
	 * Private low bits that readFrom decodes into flipX, flipY, interactive and active.
	 */
	private static final int FLAG_FLIP_X = 1;
	public static final int SLOT_THREE_ALT = 3;
	public static final int SLOT_FOUR = 4;
	public static final int SLOT_FIVE = 5;
	public static final int SLOT_SIX = 6;
	public static final int SLOT_TWO_ALT = 2;
	/**
	 * After a battle a patrol actor waits this many update calls before it may become active
	 * again.
	 */
	private static final int WAIT_TICKS = 300;
	private static final int FLAG_FLIP_Y = 2;
	private static final int FLAG_INTERACTIVE = 4;
	private static final int FLAG_ACTIVE = 8;
	public static final int FLAG_EIGHT_ALT = 8;
	/**
	 * Shared overlay sprite drawn by every actor whose effectTimer is not negative; the loading
	 * constructor leaves its sprite null if loading throws.
	 */
	public static Actor explosionSprite = new Actor("baozha", 0, true);
	/**
	 * Static, so one value is seen by all actors: 0 is normal walking, 2 is set on entering a
	 * ladder, and followers switch on it in updateState.
	 */
	public static int state = 0;
	public static boolean debugFlag = false;
	/**
	 * Counter handed to chests in initialisation order; each chest keeps its number as its bit in
	 * Game.chestStates[Game.level].
	 */
	public static int chestIndex = 0;
	/**
	 * Layer given to the hero when it enters a ladder.
	 */
	public static int defaultLayer = 2;
	public SpriteSheet sprite;
	public int posX;
	public int posY;
	public short subType;
	public short typeId;
	public boolean flipX;
	public boolean flipY;
	public boolean playOnce;
	public boolean loopPlayback = true;
	public int prevX;
	public int prevY;
	public int targetX;// 移动坐标
	public int targetY;// 移动坐标
	public int speed;
	public int velX;
	public int velY;
	/**
	 * Patrol wait counter, reset to 0 when a battle starts.
	 */
	private int idleTicks = 0;
	/**
	 * Patrol bounds from pickPatrolRange; on the axis not patrolled, min and max are equal, so
	 * clamping pins that coordinate.
	 */
	private int rangeMinX;
	private int rangeMinY;
	private int rangeMaxX;
	private int rangeMaxY;
	/**
	 * Built from params 2 to 9 as four pairs when a patrol battle begins.
	 */
	short[][] waypoints;
	/**
	 * Index into sprite.sequences; a negative value set through setAnim is stored without
	 * wrapping.
	 */
	public int animId;
	public int prevAnimId;
	public int frameIndex;
	/**
	 * Low 10 bits of the current sequence entry, the frame number handed to SpriteSheet.draw.
	 */
	public int frameData;
	public int frameTicks;
	public boolean animFinished;
	public int layer;
	/**
	 * Values 0, 2, 4 and 6 come from collision cells 4 to 7 as (cell - 4) * 2, and 8 means ladder,
	 * which turns tile collision off.
	 */
	public int direction;
	public int flags;
	/**
	 * Recomputed by updatePosition on every non-follower move.
	 */
	public boolean onScreen = true;
	public boolean active = true;
	public boolean interactive = true;
	public boolean mirrored = false;
	/**
	 * Four corners (left, top, right, bottom) relative to posX/posY; it stays empty until readFrom
	 * fills it, and every collision method indexes 0 to 3.
	 */
	public short[] hitBox = new short[0];
	public short[] attackBox = new short[0];
	public short[] params = new short[0];
	/**
	 * -1 means no effect; draw counts it down, and while it is 8 or more only the explosion shows.
	 * For example, from 15 the explosion runs frames 7 down to 0, with the actor hidden for the
	 * first eight draws.
	 */
	public int effectTimer = -1;
	/**
	 * When set, updatePosition hands over to updateState instead of applying velocity.
	 */
	public Actor parent = null;
	/**
	 * Two rows of x, y, layer, direction, animation mod 8 and loop flag (1 or 0).
	 */
	public int[][] history = null;
	/**
	 * Ring write index for followers; chests reuse it to store their chest bit number.
	 */
	private int historyHead = 0;
	private int historyTail = 0;
	private int historyCount = 0;
	/**
	 * For patrol actors, true while chasing the hero; while false, the position is clamped into
	 * the patrol range each update.
	 */
	public boolean turning = true;
	public boolean moveHorizontalFlag = true;
	public GameWorld world;

	/**
	 * Actors built this way have no sprite or boxes until readFrom and sprite assignment happen
	 * elsewhere.
	 */
	public Actor(GameWorld gameWorld) {
		world = gameWorld;
	}
	/**
	 * Bare instance used by cloneActor, which fills every copied field itself.
	 */
	public Actor() {
	}
	/**
	 * Number of animation sequences; needs a loaded sprite.
	 */
	public int animationCount() {
		return sprite.sequences.length;
	}
	/**
	 * Afterwards the box and param arrays are null, so neither drawing nor collision may use this
	 * actor again.
	 */
	public void dispose() {
		if (sprite != null) {
			sprite.release();
			sprite = null;
		}
		hitBox = null;
		attackBox = null;
		params = null;
	}

	/**
	 * Draws with no camera offset and then advances one tick, so animation speed follows how often
	 * this is called.
	 */
	public void render(Graphics graphics) {
		draw(graphics, 0, 0);
		advanceFrame();
	}

	private void drawOverlay(Graphics graphics) {
	}

	/**
	 * On a load failure the error is logged and sprite stays null; the actor starts hidden and
	 * non-interactive.
	 */
	public Actor(String modelFileName, int imageResId, boolean moveObj) {
		try {
			sprite = new SpriteSheet(modelFileName, imageResId, moveObj);
		} catch (Exception ex) {
			Game.logError("load sprite " + modelFileName + " ", ex);
		}
		interactive = false;
		active = false;
	}

	/**
	 * Restarts the sequence first, so frame ticks and animFinished are reset before the jump.
	 */
	public void setAnimFrame(int animation, int frame) {
		setAnim(animation, true);
		setFrame(frame);
	}

	/**
	 * The frame wraps by sequence length, so in a 4-frame sequence frame 6 becomes 2.
	 */
	public void setFrame(int frame) {
		frameIndex = frame % sprite.sequences[animId].length;
		frameData = sprite.sequences[animId][frameIndex] & 0x3FF;
		frameTicks = 0;
	}

	/**
	 * Calling each tick with restart false and the same animation does nothing, so running
	 * animations are not reset; for example, with 12 sequences, animation 14 wraps to 2.
	 */
	public void setAnim(int animation, boolean restart) {
		if (restart || animId != animation) {
			prevAnimId = animId;
			animId = animation;
			frameIndex = 0;
			if (animId >= 0) {
				animId %= sprite.sequences.length;
				frameData = sprite.sequences[animId][0] & 0x3FF;
			}
			frameTicks = 0;
			animFinished = false;
		}
	}

	/**
	 * When a sequence ends, event 9 fires only outside battle. Then playOnce makes the actor
	 * non-interactive, and loopPlayback either wraps to frame 0 or holds the last frame.
	 */
	public void advanceFrame() {
		// The tick counter advances even when there is no sprite.
		frameTicks++;
		if (sprite != null) {
			if (frameIndex < sprite.sequences[animId].length) {
				// the upper six bits of a frame entry hold its duration in ticks
				if (frameTicks >= (sprite.sequences[animId][frameIndex] & 65535) >> 10) {
					frameIndex++;
					if (frameIndex >= sprite.sequences[animId].length) {
						animFinished = true;
						if ((flags & FLAG_COLLIDE) != 0 && Battle.instance == null) {
							world.eventArg1 = typeId;
							world.eventArg2 = subType;
							world.eventArg3 = animId;
							world.triggerEvent(9);
						}
						// A play-once actor turns non-interactive at its sequence end, which
						// raises event 11 outside battle through setInteractive.
						if (playOnce && animFinished) {
							setInteractive(false);
						}
						if (loopPlayback) {
							frameIndex = 0;
						} else {
							// Steps back to the last valid index so a non-looping sequence holds
							// its final frame while animFinished stays true.
							frameIndex--;
						}
					}
					// An entry of 0x0C05, for example, shows frame 5 for 3 ticks.
					frameData = sprite.sequences[animId][frameIndex] & 0x3FF;
					frameTicks = 0;
				}
			}
		}
	}

	/**
	 * Reverse playback: at index underflow it wraps to the last frame when looping or stays on
	 * frame 0. Unlike advanceFrame it raises event 9 without a battle check and ignores playOnce.
	 */
	public void stepBack() {
		frameTicks--;
		if (sprite != null) {
			if (frameTicks >= (sprite.sequences[animId][frameIndex] & 65535) >> 10) {
				frameIndex--;
				if (frameIndex < 0) {
					animFinished = true;
					if ((flags & FLAG_COLLIDE) != 0) {
						world.eventArg1 = typeId;
						world.eventArg2 = subType;
						world.eventArg3 = animId;
						world.triggerEvent(9);
					}
					if (loopPlayback) {
						frameIndex = sprite.sequences[animId].length - 1;
					} else {
						frameIndex++;
					}
				}
				frameData = (sprite.sequences[animId][frameIndex] & 0x3FF);
				frameTicks = 0;
			}
		}
	}

	/**
	 * Offsets are subtracted only for non-mirrored actors, so mirrored ones are placed in screen
	 * coordinates.
	 */
	public void draw(Graphics graphics, int xOffset, int yOffset) {
		int drawX = posX;
		int drawY = posY;
		if (!mirrored) {
			drawX = posX - xOffset;
			drawY = posY - yOffset;
		}
		if (effectTimer < 8) {
			sprite.draw(graphics, drawX, drawY, flipX, flipY, frameData);
		}
		if (effectTimer >= 0) {
			explosionSprite.sprite.draw(graphics, drawX, drawY, false, false, effectTimer / 2);
			effectTimer--;
		}
	}

	/**
	 * Turns the world's shared dialog actor into a bubble 40 pixels above this actor; an already
	 * shown bubble is left running, so calling every tick does not restart it.
	 */
	public void openDialog(int animation) {
		if (!world.dialogActor.interactive) {
			world.dialogActor.setAnim(animation, true);
			world.dialogActor.interactive = true;
			world.dialogActor.active = true;
			world.dialogActor.loopPlayback = true;
			world.dialogActor.posX = posX;
			world.dialogActor.posY = posY - 40;
		}
	}

	/**
	 * Both hit boxes are moved to world coordinates before the overlap test; with ignoreDirection
	 * false, both actors must also face the same way, and a null actor never collides.
	 */
	public boolean collidesWith(Actor actor, boolean ignoreDirection) {
		boolean collide = false;
		if (actor != null) {
			boolean sameSpace = GameUtil.rectsIntersect(posX + hitBox[0], posY + hitBox[1], posX + hitBox[2], posY + hitBox[3], actor.posX + actor.hitBox[0], actor.posY + actor.hitBox[1], actor.posX + actor.hitBox[2], actor.posY + actor.hitBox[3]);
			if (ignoreDirection) {
				collide = sameSpace;
			}
			else {
				collide = direction == actor.direction && sameSpace;
			}
		}
		return collide;
	}

	/**
	 * Tests this actor's attack box against the other actor's hit box, with the same direction
	 * rule as collidesWith.
	 */
	public boolean collidesWithAttack(Actor actor, boolean ignoreDirection) {
		boolean collide = false;
		if (actor != null) {
			boolean sameSpace = GameUtil.rectsIntersect(posX + attackBox[0], posY + attackBox[1], posX + attackBox[2], posY + attackBox[3], actor.posX + actor.hitBox[0], actor.posY + actor.hitBox[1], actor.posX + actor.hitBox[2], actor.posY + actor.hitBox[3]);
			if (ignoreDirection) {
				collide = sameSpace;
			}
			else {
				collide = direction == actor.direction && sameSpace;
			}
		}
		return collide;
	}

	/**
	 * Event 11 fires only when the actor becomes non-interactive outside battle, after the event
	 * arguments are stored on the world.
	 */
	public void setInteractive(boolean flag) {
		interactive = flag;
		if (interactive || Battle.instance != null) {
			return;
		}
		world.eventArg1 = typeId;
		world.eventArg2 = subType;
		world.eventArg3 = animId;
		world.triggerEvent(11);
	}

	/**
	 * setFlag(3) routes here, so scripts change active through this method.
	 */
	public void setVisible(boolean flag) {
		active = flag;
		if (active || Battle.instance != null) {
			return;
		}
		world.eventArg1 = typeId;
		world.eventArg2 = subType;
		world.eventArg3 = animId;
	}

	/**
	 * Record layout: a length short, then typeId, animId, layer, a flags int, one skipped byte, x,
	 * y, four hit-box shorts, four attack-box shorts and then the params. The fixed part after the
	 * length is 28 bytes, so a length of 36 gives (36 - 28) / 2 = 4 params.
	 */
	public void readFrom(DataInputStream dataInputStream) throws IOException {
		int paramCount = (dataInputStream.readShort() - 28) / 2;
		typeId = (short) dataInputStream.readUnsignedByte();
		animId = dataInputStream.readUnsignedByte();
		layer = dataInputStream.readByte();
		flags = dataInputStream.readInt();
		// The low flag bits mirror booleans. Bit 0 is flipX, 1 flipY, 2 interactive, 3 active, 6
		// playOnce and 7 mirrored. getFlag and setFlag route these bit numbers to the fields
		// instead of to flags.
		flipX = (flags & FLAG_FLIP_X) != 0;
		flipY = (flags & FLAG_FLIP_Y) != 0;
		interactive = (flags & FLAG_INTERACTIVE) != 0;
		active = (flags & FLAG_ACTIVE) != 0;
		playOnce = (flags & FLAG_PLAY_ONCE) != 0;
		mirrored = (flags & FLAG_MIRRORED) != 0;
		dataInputStream.skipBytes(1);
		posX = dataInputStream.readShort();
		posY = dataInputStream.readShort();
		// boxes are stored as offset plus size and kept as two corners
		hitBox = new short[4];
		hitBox[0] = dataInputStream.readShort();
		hitBox[1] = dataInputStream.readShort();
		hitBox[2] = dataInputStream.readShort();
		// For example, an offset of -8 with a width of 16 gives a right edge of 8.
		hitBox[2] = (short) (hitBox[0] + hitBox[2]);
		hitBox[3] = dataInputStream.readShort();
		hitBox[3] = (short) (hitBox[1] + hitBox[3]);
		attackBox = new short[4];
		attackBox[0] = dataInputStream.readShort();
		attackBox[1] = dataInputStream.readShort();
		attackBox[2] = dataInputStream.readShort();
		attackBox[2] = (short) (attackBox[0] + attackBox[2]);
		attackBox[3] = dataInputStream.readShort();
		attackBox[3] = (short) (attackBox[1] + attackBox[3]);
		// With no params the previous array, empty by default, is kept.
		if (paramCount != 0) {
			params = new short[paramCount];
			for (int index = 0; index < paramCount; ++index) {
				params[index] = dataInputStream.readShort();
			}
		}
	}

	/**
	 * Out-of-range indexes are ignored, matching getParam, which returns -1 for them.
	 */
	public void setParam(int paramIndex, int value) {
		if (paramIndex < params.length) {
			params[paramIndex] = (short) value;
		}
	}

	public short getParam(int paramIndex) {
		return paramIndex >= params.length ? -1 : params[paramIndex];
	}

	/**
	 * Bounds of the current animation come from the sprite's per-sequence tables; the At variants
	 * take an explicit animation index.
	 */
	public int getOffsetX() {
		return sprite.minX[animId];
	}

	public int getRight() {
		return sprite.maxX[animId];
	}

	public int getOffsetY() {
		return sprite.minY[animId];
	}

	public int getBottom() {
		return sprite.maxY[animId];
	}

	public int getWidth() {
		return getBoundRightAt(animId) - getOffsetXAt(animId);
	}

	public int getHeight() {
		return getBoundBottomAt(animId) - getBoundTopAt(animId);
	}

	public int getOffsetXAt(int animation) {
		return sprite.minX[animation];
	}

	public int getBoundRightAt(int animation) {
		return sprite.maxX[animation];
	}

	public int getBoundTopAt(int animation) {
		return sprite.minY[animation];
	}

	public int getBoundBottomAt(int animation) {
		return sprite.maxY[animation];
	}

	public int getWidthAt(int animation) {
		return getBoundRightAt(animation) - getOffsetXAt(animation);
	}

	public int getHeightAt(int animation) {
		return getBoundBottomAt(animation) - getBoundTopAt(animation);
	}

	/**
	 * Adds each frame's duration; for example, durations 3, 3 and 2 make 8 ticks.
	 */
	public int getDuration() {
		int duration = 0;
		for (int frame = 0; frame < sprite.sequences[animId].length; ++frame) {
			duration += (sprite.sequences[animId][frame] & 65535) >> 10;
		}
		return duration;
	}

	/**
	 * Bits 0 to 3, 6 and 7 are answered from the fields, so in flags those bits keep only the
	 * values loaded by readFrom and setFlag never updates them there.
	 */
	public boolean getFlag(int flag) {
		boolean value = true;
		if (flag == 0) {
			value = flipX;
		}
		else if (flag == 1) {
			value = flipY;
		}
		else if (flag == 2) {
			value = interactive;
		}
		else if (flag == 3) {
			value = active;
		}
		else if (flag == 6) {
			value = playOnce;
		}
		else if (flag == 7) {
			value = mirrored;
		}
		else if ((flags & 1 << flag) == 0) {
			value = false;
		}
		return value;
	}

	/**
	 * Bits 2 and 3 go through setInteractive and setVisible so their side effects run; other
	 * unlisted bits edit flags directly.
	 */
	public void setFlag(int flag, boolean state) {
		if (flag == 0) {
			flipX = state;
		}
		else if (flag == 1) {
			flipY = state;
		}
		else if (flag == 2) {
			setInteractive(state);
		}
		else if (flag == 3) {
			setVisible(state);
		}
		else if (flag == 6) {
			playOnce = state;
		}
		else if (flag == 7) {
			mirrored = state;
		}
		else if (state) {
			flags |= 1 << flag;
		}
		else {
			flags &= ~(1 << flag);
		}
	}

	public Actor copy() {
		return cloneActor(this);
	}

	/**
	 * Copies its argument, not this. The sprite sheet is shared while the box and param arrays are
	 * copied; speed, subType, targets, parent, history, effectTimer and patrol fields keep their
	 * defaults in the clone.
	 */
	public Actor cloneActor(Actor actor) {
		Actor clone = new Actor();
		clone.world = actor.world;
		clone.typeId = actor.typeId;
		clone.sprite = actor.sprite;
		clone.animId = actor.animId;
		clone.prevAnimId = actor.prevAnimId;
		clone.frameIndex = actor.frameIndex;
		clone.frameData = actor.frameData;
		clone.frameTicks = actor.frameTicks;
		clone.loopPlayback = actor.loopPlayback;
		clone.animFinished = actor.animFinished;
		clone.layer = actor.layer;
		clone.direction = actor.direction;
		clone.flags = actor.flags;
		clone.flipX = actor.flipX;
		clone.flipY = actor.flipY;
		clone.active = actor.active;
		clone.interactive = actor.interactive;
		clone.onScreen = actor.onScreen;
		clone.playOnce = actor.playOnce;
		clone.mirrored = actor.mirrored;
		clone.posX = actor.posX;
		clone.posY = actor.posY;
		clone.velX = actor.velX;
		clone.velY = actor.velY;
		clone.hitBox = new short[actor.hitBox.length];
		System.arraycopy(actor.hitBox, 0, clone.hitBox, 0, actor.hitBox.length);
		clone.attackBox = new short[actor.attackBox.length];
		System.arraycopy(actor.attackBox, 0, clone.attackBox, 0, actor.attackBox.length);
		clone.params = new short[actor.params.length];
		System.arraycopy(actor.params, 0, clone.params, 0, actor.params.length);
		return clone;
	}

	/**
	 * Like restart, but also moves the actor to x and y.
	 */
	public void restartAt(int animation, boolean restart, boolean playOnceFlag, boolean loopFlag, boolean flag, int x, int y) {
		setAnim(animation, restart);
		playOnce = playOnceFlag;
		loopPlayback = loopFlag;
		posX = x;
		posY = y;
		interactive = true;
		active = true;
	}

	/**
	 * Repaints tile layer layerIndex clipped to the actor's screen rectangle, only when the layer
	 * image overlaps the actor and its bottom lies below posY; afterwards the full-screen clip is
	 * restored.
	 */
	public void drawAt(int layerIndex, Graphics graphics) {
		int leftEdge = posX + getOffsetX();
		int rightEdge = posX + getOffsetX() + getWidth();
		int topEdge = posY + getOffsetY();
		int bottomEdge = posY + getOffsetY() + getHeight();
		int layerLeft = world.tileMap.layers[layerIndex].x;
		int layerTop = world.tileMap.layers[layerIndex].y;
		int layerRight = layerLeft + world.tileMap.layers[layerIndex].image.getWidth();
		int layerBottom = layerTop + world.tileMap.layers[layerIndex].image.getHeight();
		if (GameUtil.rectsIntersect(leftEdge, topEdge, rightEdge, bottomEdge, layerLeft, layerTop, layerRight, layerBottom) && layerBottom > posY) {
			graphics.setClip(leftEdge - world.tileMap.scrollX, topEdge - world.tileMap.scrollY, rightEdge - leftEdge, bottomEdge - topEdge);
			graphics.clipRect(leftEdge - world.tileMap.scrollX, topEdge - world.tileMap.scrollY, rightEdge - leftEdge, bottomEdge - topEdge);
			world.tileMap.drawLayer(graphics, layerIndex);
			GameScreen.setClip(graphics, 0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);
		}
	}

	/**
	 * For each tile under the actor's bounds it finds the bottom of that column's filled run. If
	 * the run reaches posY or lower, it redraws the tile and any image layers (layerType 0) at or
	 * above layerIndex that overlap it.
	 */
	public void drawTiles(int layerIndex, Graphics graphics) {
		int leftEdge = posX + getOffsetX();
		int rightEdge = posX + getOffsetX() + getWidth();
		int topEdge = posY + getOffsetY();
		int bottomEdge = posY + getOffsetY() + getHeight();
		int startColIndex = leftEdge / world.tileMap.tileWidth;
		int startRowIndex = topEdge / world.tileMap.tileHeight;
		int endColIndex = rightEdge / world.tileMap.tileWidth;
		int endRowIndex = bottomEdge / world.tileMap.tileHeight;
		startColIndex = GameUtil.clamp(startColIndex, 0, world.tileMap.mapWidth - 1);
		endColIndex = GameUtil.clamp(endColIndex, 0, world.tileMap.mapWidth - 1);
		startRowIndex = GameUtil.clamp(startRowIndex, 0, world.tileMap.mapHeight - 1);
		endRowIndex = GameUtil.clamp(endRowIndex, 0, world.tileMap.mapHeight - 1);
		for (int colIndex = startColIndex; colIndex <= endColIndex; colIndex++) {
			for (int rowIndex = startRowIndex; rowIndex <= endRowIndex; rowIndex++) {
				int tileIndex = colIndex + rowIndex * world.tileMap.mapWidth;
				// Guards against a layer tile array shorter than the map grid.
				if (tileIndex <= world.tileMap.layers[layerIndex].tiles.length - 1) {
					short tileValue = world.tileMap.layers[layerIndex].tiles[tileIndex];
					if (tileValue != -1) {
						boolean atBottom = false;
						// For example, with 16-pixel tiles, rows 3 and 4 filled and row 5 empty,
						// lowestRow ends at 5 and the boundary is 80, so an actor at posY 70 gets
						// the tile redrawn.
						int lowestRow = rowIndex;
						// walk down to the first empty tile below this one
						while (!atBottom) {
							boolean empty = world.tileMap.layers[layerIndex].tiles[tileIndex] == -1;
							if (empty) {
								atBottom = true;
							}
							else {
								lowestRow++;
								if (lowestRow >= world.tileMap.mapHeight) {
									atBottom = true;
								}
								// This moves tileIndex down the column, while tileValue keeps the
								// first tile's value for drawing.
								tileIndex += world.tileMap.mapWidth;
							}
						}
						int bottomBoundary = world.tileMap.tileHeight * lowestRow;
						if (bottomBoundary >= posY) {
							int drawX = colIndex * world.tileMap.tileWidth - world.tileMap.scrollX;
							int drawY = rowIndex * world.tileMap.tileHeight - world.tileMap.scrollY;
							world.tileMap.layers[layerIndex].drawTile(graphics, drawX, drawY, tileValue);
							for (int currentLayer = layerIndex; currentLayer < world.tileMap.layerCount; currentLayer++) {
								int layerLeft = world.tileMap.layers[currentLayer].x;
								int layerTop = world.tileMap.layers[currentLayer].y;
								boolean validLayer = world.tileMap.layers[currentLayer].image != null && world.tileMap.layers[currentLayer].layerType == 0;
								if (validLayer) {
									int imageWidth = world.tileMap.layers[currentLayer].image.getWidth();
									int imageHeight = world.tileMap.layers[currentLayer].image.getHeight();
									int tileLeft = world.tileMap.tileWidth * colIndex;
									int tileTop = world.tileMap.tileHeight * rowIndex;
									int tileRight = tileLeft + world.tileMap.tileWidth;
									int tileBottom = tileTop + world.tileMap.tileHeight;
									boolean hasIntersection = GameUtil.rectsIntersect(world.tileMap.tileWidth * colIndex, world.tileMap.tileHeight * rowIndex, tileRight, tileBottom, layerLeft, layerTop, layerLeft + imageWidth, layerTop + imageHeight);
									if (hasIntersection) {
										world.tileMap.drawLayer(graphics, currentLayer);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reactivates the actor with new playback options and leaves its position as it is.
	 */
	public void restart(int animation, boolean restart, boolean playOnceFlag, boolean loopFlag) {
		setAnim(animation, restart);
		playOnce = playOnceFlag;
		loopPlayback = loopFlag;
		interactive = true;
		active = true;
	}

	/**
	 * The hero follows the keys; every other actor first raises touch events and then runs at most
	 * one flag behaviour.
	 */
	public void update() {
		if (this == world.heroSprite) {
			updatePlayerInput();
		}
		else {
			dispatchTouchEvents();
			if ((flags & FLAG_PATROL) != 0) {
				updatePatrol();
			}
			else if ((flags & FLAG_COLLECT) != 0) {
				collectItem();
			}
			else if ((flags & FLAG_CHEST) != 0) {
				openChest();
			}
			else if ((flags & FLAG_SELECT_MAP) != 0) {
				selectMap();
			}
			else if ((flags & FLAG_NPC) != 0) {
				triggerNpc();
			}
			else if ((flags & FLAG_PRESSURE_PLATE) != 0) {
				pushNeighbor();
			}
			else if ((flags & FLAG_EXIT) != 0) {
				useExit();
			}
			else if ((flags & FLAG_LOCKED_EXIT) != 0) {
				useLockedExit();
			}
		}
	}

	/**
	 * Needs readFrom first, because it writes into the four-entry boxes and reads params.
	 */
	public void initFromFlags() {
		if ((flags & FLAG_PARTY) != 0) {
			world.slotSprites[params[0]] = this;
			speed = 8;
			hitBox[0] = -8;
			hitBox[1] = -12;
			hitBox[2] = 7;
			hitBox[3] = 2;
		}
		// Every actor, not only those with flags, takes its initial facing from the collision
		// cells under it.
		setDirectionFromTile();
		if ((flags & FLAG_PATROL) != 0) {
			speed = 2;
			turning = false;
			pickPatrolRange();
			attackBox[0] = -32;
			attackBox[1] = -32;
			attackBox[2] = 32;
			attackBox[3] = 32;
		}
		else if ((flags & FLAG_CHEST) != 0) {
			// Chest open state is bit chestIndex of the level's chest mask, so chests must be
			// initialised in the same order on every load for the bits to line up.
			boolean opened = (Game.chestStates[Game.level] & 1 << chestIndex) != 0;
			animId = opened ? 1 : 0;
			historyHead = chestIndex;
			chestIndex++;
		}
		else if ((flags & FLAG_DIALOG) != 0) {
			world.dialogActor = this;
			playOnce = true;
		}
	}

	/**
	 * Events 4 (hero inside the hit box) and 5 (hero inside the attack box) ignore facing and fire
	 * on every call while the overlap lasts.
	 */
	public void dispatchTouchEvents() {
		if (collidesWith(world.heroSprite, true)) {
			world.eventArg1 = typeId;
			world.eventArg2 = subType;
			world.eventArg3 = animId;
			world.triggerEvent(4);
		}
		if (collidesWithAttack(world.heroSprite, true)) {
			world.eventArg1 = typeId;
			world.eventArg2 = subType;
			world.eventArg3 = animId;
			world.triggerEvent(5);
		}
		// Actor-to-actor touch events are raised only between interactive actors that both have
		// FLAG_COLLIDE. They fire from each participant's own update, so a colliding pair raises event
		// 6 twice, once from each side.
		if ((flags & FLAG_COLLIDE) == 0) {
			return;
		}
		// The other actor must be interactive and flagged, and this actor is skipped by identity;
		// events 6 and 7 carry this actor in args 1 to 3 and the other in args 4 to 6.
		for (int index = 0; index < world.spriteCount; ++index) {
			if (world.sprites[index] != null) {
				if (world.sprites[index].interactive) {
					if ((world.sprites[index].flags & FLAG_COLLIDE) != 0) {
						if (world.sprites[index] != this) {
							if (collidesWith(world.sprites[index], true)) {
								world.eventArg1 = typeId;
								world.eventArg2 = subType;
								world.eventArg3 = animId;
								world.eventArg4 = world.sprites[index].typeId;
								world.eventArg5 = world.sprites[index].subType;
								world.eventArg6 = world.sprites[index].animId;
								world.triggerEvent(6);
							}
							if (collidesWithAttack(world.sprites[index], true)) {
								world.eventArg1 = typeId;
								world.eventArg2 = subType;
								world.eventArg3 = animId;
								world.eventArg4 = world.sprites[index].typeId;
								world.eventArg5 = world.sprites[index].subType;
								world.eventArg6 = world.sprites[index].animId;
								world.triggerEvent(7);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Inactive patrols stand still and reactivate after WAIT_TICKS only when params[0] is 1.
	 * Active ones can start a battle, chase the hero or bounce inside their range.
	 */
	public void updatePatrol() {
		if (!active) {
			velX = 0;
			velY = 0;
			idleTicks++;
			if (idleTicks >= WAIT_TICKS && params[0] == 1) {
				active = true;
			}
		}
		else {
			if (!turning) {
				posX = GameUtil.clamp(posX, rangeMinX, rangeMaxX);
				posY = GameUtil.clamp(posY, rangeMinY, rangeMaxY);
			}
			// Collision is resolved against the velocity that updatePosition applied last, before
			// contact is tested.
			resolveTileCollision();
			// Touching the player while facing the same way starts battle params[1]. params 2..9
			// hold the loot pairs, so all 10 must be present.
			if (active && collidesWith(world.heroSprite, false) && params.length >= 10) {
				idleTicks = 0;
				active = false;
				short battleIndex = params[1];
				Game.world.flashScreen(Game.graphics, 5, 0);
				Game.encounterIndex = GameUtil.randomRange(0, Game.encounterTable.length - 1);
				GameUi.showLoadingScreen(5);
				waypoints = new short[][] {
						{ params[2], params[3] },
						{ params[4], params[5] },
						{ params[6], params[7] },
						{ params[8], params[9] } };
				Battle battle = new Battle();
				// A result of 2 sends the game to scene 0; any other result raises event 12 for
				// scripts.
				int result = battle.startBattle(battleIndex, 1, 0);
				if (result == 2) {
					Game.changeScene(0, -1, -1, -1);
				}
				else {
					world.triggerEvent(12);
				}
				if (Battle.battleResult != 2) {
					Game.world.redrawMap();
				}
			}
			else if (collidesWithAttack(world.heroSprite, false)) {
				if (!turning) {
					turning = true;
					enlargeBox();
					speed = 6;
				}
				// The offset runs from the hero to this actor; setVelocity flips the signs so the
				// actor moves toward the hero.
				int dx = posX - world.heroSprite.posX;
				int dy = posY - world.heroSprite.posY;
				setVelocity(dx, dy);
			}
			else {
				if (turning) {
					turning = false;
					shrinkBox();
					speed = 2;
					pickPatrolRange();
				}
				// Reverses only when the clamp has put the actor exactly on a bound, so overshoot
				// from the last move is clamped and then turned back in the same update.
				if (moveHorizontalFlag) {
					if (posX == rangeMinX || posX == rangeMaxX) {
						velX *= -1;
					}
				}
				else if (posY == rangeMinY || posY == rangeMaxY) {
					velY *= -1;
				}
			}
		}
	}

	/**
	 * Scales each corner by 3/2, so the initial ±32 box becomes ±48 while chasing.
	 */
	private void enlargeBox() {
		attackBox[0] *= 3;
		attackBox[1] *= 3;
		attackBox[2] *= 3;
		attackBox[3] *= 3;
		attackBox[0] /= 2;
		attackBox[1] /= 2;
		attackBox[2] /= 2;
		attackBox[3] /= 2;
	}

	/**
	 * Scales by 2/3, taking ±48 back to ±32.
	 */
	private void shrinkBox() {
		attackBox[0] *= 2;
		attackBox[1] *= 2;
		attackBox[2] *= 2;
		attackBox[3] *= 2;
		attackBox[0] /= 3;
		attackBox[1] /= 3;
		attackBox[2] /= 3;
		attackBox[3] /= 3;
	}

	/**
	 * On contact it shows bubble 3 over the hero and, when params[0] names a non-empty world
	 * string, records that index as the selected map.
	 */
	public void selectMap() {
		if (collidesWith(world.heroSprite, true)) {
			world.heroSprite.openDialog(3);
			if (params.length > 0) {
				if (world.strings[params[0]].length() > 0) {
					GameWorld.selectedIndex = params[0];
				}
			}
		}
	}

	/**
	 * Needs the hero facing the same way; the bubble is shown on the NPC itself, and fire switches
	 * the game to mode 1.
	 */
	public void triggerNpc() {
		if (collidesWith(world.heroSprite, false)) {
			openDialog(3);
			if (GameScreen.isFirePressed()) {
				Game.setMode(1);
			}
		}
	}

	/**
	 * The target is world sprite params[0], whose animations come in pairs: even for released, odd
	 * for pressed. For example, animation 5 gives base 4, so the target shows 5 while the hero
	 * stands here and 4 otherwise, restarted on every call.
	 */
	public void pushNeighbor() {
		Actor neighbor = Game.world.sprites[params[0]];
		int base = neighbor.animId / 2 * 2;
		int offset = collidesWith(world.heroSprite, true) ? 1 : 0;
		neighbor.setAnim(base + offset, true);
	}

	public void collectItem() {
		if (collidesWith(world.heroSprite, true)) {
			world.heroSprite.openDialog(3);
			if (GameScreen.isKeyHeld(256)) {
				GameUi.talkFlag = true;
				// SLOT_ONE - 1 and SLOT_TWO - 1 are indexes 0 and 1: the reward kind (1 gold, 2
				// equipment, 3 item) and its amount or id.
				if (params[SLOT_ONE - 1] == SLOT_ONE) {
					GameUi.showMessage(Game.graphics, "获得 " + params[SLOT_TWO - 1] + " " + "两银子", 15, 1);
					Game.playerData.addGold(params[SLOT_TWO - 1]);
				}
				else if (params[SLOT_ONE - 1] == SLOT_TWO) {
					Game.playerData.addEquip(params[SLOT_TWO - 1], 1);
					String equipName = ItemDatabase.equipNames[params[SLOT_TWO - 1]][0];
					GameUi.showMessage(Game.graphics, "获得 " + equipName, 15, 1);
				}
				else {
					// Unknown kinds return before the pickup is disabled, so the actor stays
					// collectable.
					if (params[SLOT_ONE - 1] != SLOT_THREE) {
						return;
					}
					Game.playerData.addItem(params[SLOT_TWO - 1], 1);
					String itemName = ItemDatabase.itemNames[params[SLOT_TWO - 1]][0];
					GameUi.showMessage(Game.graphics, "获得 " + itemName, 15, 1);
				}
				// Set directly rather than through setInteractive, so no event 11 is raised.
				interactive = false;
			}
		}
	}

	/**
	 * params hold scene, entry x, entry y and entry animation; on a ladder (state 2) the ladder
	 * bank is used, so animation 1 becomes 9.
	 */
	public void useExit() {
		if (collidesWith(world.heroSprite, true)) {
			int sceneId = params[0];
			int entryX = params[1];
			int entryY = params[2];
			int entryAnim = params[3];
			int finalAnim = state == 2 ? entryAnim + 8 : entryAnim;
			Game.changeScene(sceneId, entryX, entryY, finalAnim);
			Game.world.reloadScene();
		}
	}

	/**
	 * A closed chest (animation 0) needs at least ten params. Params 0 to 5 are three (kind,
	 * value) rewards; a nonzero params[8] with a positive params[9] requires the key
	 * Game.itemIds[params[9] - 1].
	 */
	public void openChest() {
		if (collidesWith(world.heroSprite, true)) {
			if (animId == 0) {
				world.heroSprite.openDialog(3);
				if (params != null) {
					if (params.length > 9) {
						if (GameScreen.isKeyHeld(256)) {
							GameUi.talkFlag = true;
							if (params[8] != 0) {
								if (params[9] > 0) {
									int keyItemId = Game.itemIds[params[9] - 1];
									UnitData keyUnit = ItemDatabase.getItem(SLOT_ONE, keyItemId);
									// Without the key the chest stays closed; with it the code
									// only checks the count, and nothing here removes the key.
									if (Game.playerData.getCount(SLOT_ONE, keyItemId) < 1) {
										GameUi.showMessage(Game.graphics, "开启宝箱需要#1" + keyUnit.name + "#0", 20, -1);
										return;
									}
									GameUi.showMessage(Game.graphics, "使用#1" + keyUnit.name + "#0打开宝箱", 20, -1);
								}
							}
							setAnim(1, false);
							// Records the opening in this chest's bit so initFromFlags shows it
							// open on the next load.
							Game.chestStates[Game.level] |= 1 << historyHead;
							StringBuffer rewards = new StringBuffer();
							rewards.append("获得：");
							for (int slot = 0; slot < 3; ++slot) {
								if (params[slot * 2] == 2) {
									rewards.append("|");
									Game.playerData.addEquip(params[slot * 2 + 1], 1);
									rewards.append(ItemDatabase.equipNames[params[slot * 2 + 1]][0]);
								}
								else if (params[slot * 2] == 3) {
									rewards.append("|");
									Game.playerData.addItem(params[slot * 2 + 1], 1);
									rewards.append(ItemDatabase.itemNames[params[slot * 2 + 1]][0]);
								}
								else if (params[slot * 2] == 1 && params[slot * 2 + 1] > 0) {
									rewards.append("|");
									Game.playerData.addGold(params[slot * 2 + 1]);
									rewards.append("金钱：");
									rewards.append(params[slot * 2 + 1]);
								}
							}
							GameUi.showMessage(Game.graphics, rewards.toString(), -1, 0);
							Game.chestsOpened++;
						}
					}
				}
			}
		}
	}

	/**
	 * params 0 to 3 give the destination as in useExit, and params[4] is a 1-based index into
	 * Game.itemIds for the required key.
	 */
	public void useLockedExit() {
		if (collidesWith(world.heroSprite, true)) {
			world.heroSprite.openDialog(3);
			if (GameScreen.isKeyHeld(256)) {
				int keyItemId = Game.itemIds[params[4] - 1];
				UnitData keyUnit = ItemDatabase.getItem(SLOT_ONE, keyItemId);
				if (Game.playerData.getCount(SLOT_ONE, keyItemId) > 0) {
					GameUi.showMessage(Game.graphics, "使用" + keyUnit.name + "打开机关", 15, 0);
					Game.changeScene(params[0], params[1], params[2], params[3]);
					Game.world.reloadScene();
				}
				else {
					GameUi.showMessage(Game.graphics, "需要" + keyUnit.name + "打开机关", 15, 0);
				}
			}
		}
	}

	/**
	 * Collision is resolved with last tick's velocity before it is cleared, then one direction key
	 * sets a velocity on a single axis. Up wins over down, down over left and left over right.
	 */
	public void updatePlayerInput() {
		resolveTileCollision();
		velX = 0;
		velY = 0;
		if (GameScreen.isKeyHeld(128)) {
			Game.playerData.refreshHeroes();
			if (GameUi.settingsValues[1] == 0) {
				// When settings value 1 is 0, a translucent fill covers the screen before the
				// skill menu runs.
				Painter.fillTranslucent(Game.graphics, 0, 0, GameScreen.WIDTH, GameScreen.HEIGHT, -2147483648);
			}
			GameUi.runSkillMenu();
		}
		if (GameScreen.isKeyHeld(2)) {
		}
		if (GameScreen.isKeyHeld(1) || GameScreen.isKeyPressed(1)) {
			velX = 0;
			velY = -speed;
			loopPlayback = true;
			// Walking uses animations 4 to 7, and 8 to 11 while on a ladder (direction 8).
			if (direction == 8) {
				setAnim(8, false);
			}
			else {
				setAnim(4, false);
			}
		}
		else if (GameScreen.isKeyHeld(16) || GameScreen.isKeyPressed(16)) {
			velX = 0;
			velY = speed;
			loopPlayback = true;
			if (direction == 8) {
				setAnim(9, false);
			}
			else {
				setAnim(5, false);
			}
		}
		else if (GameScreen.isKeyHeld(64) || GameScreen.isKeyPressed(64)) {
			velY = 0;
			velX = -speed;
			loopPlayback = true;
			if (direction == 8) {
				setAnim(10, false);
			}
			else {
				setAnim(6, false);
			}
		}
		else if (GameScreen.isKeyHeld(4) || GameScreen.isKeyPressed(4)) {
			velY = 0;
			velX = speed;
			loopPlayback = true;
			if (direction == 8) {
				setAnim(11, false);
			}
			else {
				setAnim(7, false);
			}
		}
		else {
			// Maps a walk animation to its standing one in the same bank, so 6 becomes 0 + 2 = 2;
			// ladder animations 8 to 11 map to themselves.
			setAnim((animId >> 3 << 3) + animId % 4, false);
			if (GameScreen.isKeyPressed(8)) {
				updateLadder();
			}
			else if (GameScreen.isKeyHeld(32) && Game.storyText.length() > 0) {
				GameUi.drawBanner(Game.graphics, Game.world.name, 32);
				world.showMessage(-1, Game.storyId, "剧情提示", "提示：" + Game.storyText);
			}
		}
	}

	/**
	 * Toggles ladder state. Entering sets state 2 and direction 8, which disables tile collision,
	 * and moves this actor to the +8 animation bank. Leaving needs setDirectionFromTile to
	 * succeed. The -8 plus length, modulo length, keeps the index non-negative when wrapping back.
	 */
	public void updateLadder() {
		if (world.checkStepHint()) {
			if (state == 0) {
				state = 2;
				direction = 8;
				layer = defaultLayer;
				setAnim(animId + 8, false);
				for (int heroIndex = 1; heroIndex < Game.playerData.heroCount; ++heroIndex) {
				}
			}
			else if (setDirectionFromTile()) {
				state = 0;
				layer = 1;
				// For example, with 16 sequences, animation 10 goes back to 2.
				setAnim((animId - 8 + sprite.sequences.length) % sprite.sequences.length, true);
				world.redrawMap();
			}
		}
	}

	/**
	 * Layer 0 never changes direction. Cells of 8 and up give (cell - 8) * 2 and cells 4 to 7 give
	 * (cell - 4) * 2, so cell 6 faces 4; a blocking 0 or an empty -1 returns false.
	 */
	public boolean setDirectionFromTile() {
		boolean changed = false;
		if (layer != 0) {
			int tile = findBlockingTile();
			if (tile >= 8) {
				direction = tile - 8 << 1;
				changed = true;
			}
			else if (tile >= 4) {
				direction = tile - 4 << 1;
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Scans the cells under the hit box column by column and returns 0 at the first blocking cell,
	 * otherwise the last cell scanned (bottom right). With no collision layer it reports 8, which
	 * setDirectionFromTile reads as facing 0.
	 */
	private int findBlockingTile() {
		int cell = -1;
		if (world.tileMap != null && world.tileMap.collisionLayer != null) {
			int left = posX + hitBox[0];
			int right = posX + hitBox[2];
			int top = posY + hitBox[1];
			int bottom = posY + hitBox[3];
			int startCol = left / world.tileMap.tileWidth;
			int startRow = top / world.tileMap.tileHeight;
			int endCol = right / world.tileMap.tileWidth;
			int endRow = bottom / world.tileMap.tileHeight;
			startCol = GameUtil.clamp(startCol, 0, world.tileMap.mapWidth - 1);
			endCol = GameUtil.clamp(endCol, 0, world.tileMap.mapWidth - 1);
			startRow = GameUtil.clamp(startRow, 0, world.tileMap.mapHeight - 1);
			endRow = GameUtil.clamp(endRow, 0, world.tileMap.mapHeight - 1);
			for (int col = startCol; col <= endCol; ++col) {
				for (int row = startRow; row <= endRow; ++row) {
					int cellIndex = col + row * world.tileMap.mapWidth;
					cell = world.tileMap.collisionLayer.blocks[cellIndex];
					if (cell == 0) {
						return cell;
					}
				}
			}
		}
		else {
			cell = 8;
		}
		return cell;
	}

	/**
	 * Does nothing on a ladder. Otherwise it sets facing from any cell 4 to 7, pushes the actor
	 * out of blocking cells on the sides it is moving toward, then tries one corner slide.
	 */
	public void resolveTileCollision() {
		if (direction != 8) {
			int left = posX + hitBox[0];
			int right = posX + hitBox[2];
			int top = posY + hitBox[1];
			int bottom = posY + hitBox[3];
			int startCol = left / world.tileMap.tileWidth;
			int startRow = top / world.tileMap.tileHeight;
			int endCol = right / world.tileMap.tileWidth;
			int endRow = bottom / world.tileMap.tileHeight;
			startCol = GameUtil.clamp(startCol, 0, world.tileMap.mapWidth - 1);
			endCol = GameUtil.clamp(endCol, 0, world.tileMap.mapWidth - 1);
			startRow = GameUtil.clamp(startRow, 0, world.tileMap.mapHeight - 1);
			endRow = GameUtil.clamp(endRow, 0, world.tileMap.mapHeight - 1);
			// cells 4..7 set the facing direction
			int found = 0;
			for (int col = startCol; col <= endCol; ++col) {
				for (int row = startRow; row <= endRow; ++row) {
					int cellIndex = col + row * world.tileMap.mapWidth;
					int cell = world.tileMap.collisionLayer.blocks[cellIndex];
					if (cell >= 4 && cell < 8) {
						direction = cell - 4 << 1;
						found = 1;
						break;
					}
				}
				if (found == 1) {
					break;
				}
			}
			// bits: 1 top, 2 bottom, 4 left, 8 right
			byte blocked = 0;
			for (int col = startCol; col <= endCol; ++col) {
				for (int row = startRow; row <= endRow; ++row) {
					int cellIndex = col + row * world.tileMap.mapWidth;
					int cell = world.tileMap.collisionLayer.blocks[cellIndex];
					// Cell 0 always blocks, while cells 9 and 8 block only when facing 0 or 2
					// respectively, so they are one-way.
					if (cell == 0 || direction == 0 && cell == 9 || direction == 2 && cell == 8) {
						if (col == startCol && velX < 0) {
							// For example, with 16-pixel tiles and hitBox[0] of -8, hitting column
							// 3 while moving left gives posX 4 * 16 + 8 = 72, putting the left
							// edge on the tile boundary.
							posX = (col + 1) * world.tileMap.tileWidth - hitBox[0];
							blocked = (byte) (blocked | 4);
						}
						if (col == endCol && velX > 0) {
							// The -1 keeps the right edge inside the previous column: column 5
							// with hitBox[2] of 7 gives posX 72, so the right edge is at 79.
							posX = col * world.tileMap.tileWidth - hitBox[2] - 1;
							blocked = (byte) (blocked | 8);
						}
						if (row == startRow && velY < 0) {
							posY = (row + 1) * world.tileMap.tileHeight - hitBox[1];
							blocked = (byte) (blocked | 1);
						}
						if (row == endRow && velY > 0) {
							posY = row * world.tileMap.tileHeight - hitBox[3] - 1;
							blocked = (byte) (blocked | 2);
						}
					}
				}
			}
			// slide around a blocked corner when the neighbouring cell is open
			int cornerCell;
			// A corner counts as open when it is empty or is a one-way cell passable in the
			// current facing, the reverse of the blocking test. The actor slides by speed minus
			// the progress made on the other axis, and each return allows only one slide per call.
			if ((blocked & 4) != 0) {
				cornerCell = world.tileMap.collisionLayer.blocks[startCol + startRow * world.tileMap.mapWidth];
				if (cornerCell == -1 || direction == 0 && cornerCell == 8 || direction == 2 && cornerCell == 9) {
					// For example, with speed 8 and no horizontal progress after the push, the
					// actor slides 8 pixels up, but no higher than the clamp allows.
					posY -= speed - Math.abs(posX - prevX);
					posY = Math.max((startRow + 1) * world.tileMap.tileHeight - hitBox[3] - 1, posY);
					return;
				}
				cornerCell = world.tileMap.collisionLayer.blocks[startCol + endRow * world.tileMap.mapWidth];
				if (cornerCell == -1 || direction == 0 && cornerCell == 8 || direction == 2 && cornerCell == 9) {
					posY += speed - Math.abs(posX - prevX);
					posY = Math.min(endRow * world.tileMap.tileHeight - hitBox[1] + 1, posY);
					return;
				}
			}
			if ((blocked & 8) != 0) {
				cornerCell = world.tileMap.collisionLayer.blocks[endCol + startRow * world.tileMap.mapWidth];
				if (cornerCell == -1 || direction == 0 && cornerCell == 8 || direction == 2 && cornerCell == 9) {
					posY -= speed - Math.abs(posX - prevX);
					posY = Math.max((startRow + 1) * world.tileMap.tileHeight - hitBox[3] - 1, posY);
					return;
				}
				cornerCell = world.tileMap.collisionLayer.blocks[endCol + endRow * world.tileMap.mapWidth];
				if (cornerCell == -1 || direction == 0 && cornerCell == 8 || direction == 2 && cornerCell == 9) {
					posY += speed - Math.abs(posX - prevX);
					posY = Math.min(endRow * world.tileMap.tileHeight - hitBox[1] + 1, posY);
					return;
				}
			}
			if ((blocked & 1) != 0) {
				cornerCell = world.tileMap.collisionLayer.blocks[startCol + startRow * world.tileMap.mapWidth];
				if (cornerCell == -1 || direction == 0 && cornerCell == 8 || direction == 2 && cornerCell == 9) {
					posX -= speed - Math.abs(posY - prevY);
					posX = Math.max(posX, (startCol + 1) * world.tileMap.tileWidth - hitBox[2] - 1);
					return;
				}
				cornerCell = world.tileMap.collisionLayer.blocks[endCol + startRow * world.tileMap.mapWidth];
				if (cornerCell == -1 || direction == 0 && cornerCell == 8 || direction == 2 && cornerCell == 9) {
					posX += speed - Math.abs(posY - prevY);
					posX = Math.min(posX, endCol * world.tileMap.tileWidth - hitBox[0] + 1);
					return;
				}
			}
			if ((blocked & 2) != 0) {
				cornerCell = world.tileMap.collisionLayer.blocks[startCol + endRow * world.tileMap.mapWidth];
				if (cornerCell == -1 || direction == 0 && cornerCell == 8 || direction == 2 && cornerCell == 9) {
					posX -= speed - Math.abs(posY - prevY);
					posX = Math.max(posX, (startCol + 1) * world.tileMap.tileWidth - hitBox[2] - 1);
					return;
				}
				cornerCell = world.tileMap.collisionLayer.blocks[endCol + endRow * world.tileMap.mapWidth];
				if (cornerCell == -1 || direction == 0 && cornerCell == 8 || direction == 2 && cornerCell == 9) {
					posX += speed - Math.abs(posY - prevY);
					posX = Math.min(posX, endCol * world.tileMap.tileWidth - hitBox[0] + 1);
					return;
				}
			}
		}
	}

	/**
	 * Followers move through updateState; everyone else saves the previous position for
	 * revertPosition and applies velocity.
	 */
	public void updatePosition() {
		if (parent != null) {
			updateState();
		}
		else {
			prevX = posX;
			prevY = posY;
			posX += velX;
			posY += velY;
			if (this == world.heroSprite) {
				// Keeps the hero's hit box inside the map, so a hitBox[0] of -8 gives a minimum
				// posX of 8.
				posX = GameUtil.clamp(posX, 0 - hitBox[0], world.mapPixelW - hitBox[2]);
				posY = GameUtil.clamp(posY, 0 - hitBox[1], world.mapPixelH - hitBox[3]);
			}
			// Bit 10 is set while walking to a target (script ops 16 and 17).
			if (getFlag(10)) {
				// Snaps to the target when it is within one step, so posX 97 with target 100 and
				// velX 4 lands on 100; reaching both coordinates stops the walk.
				if (Math.abs(posX - targetX) <= Math.abs(velX)) {
					posX = targetX;
				}
				if (Math.abs(posY - targetY) <= Math.abs(velY)) {
					posY = targetY;
				}
				if (posX == targetX && posY == targetY) {
					velX = 0;
					velY = 0;
					setFlag(10, false);
				}
			}
			if (mirrored) {
				onScreen = posX + hitBox[2] < 0 || posX + hitBox[0] > world.screenW
						|| posY + hitBox[3] < 0 || posY + hitBox[1] > world.screenH
						? false
						: true;
			}
			else {
				// Uses the current animation's bounds against the camera window.
				onScreen = posX + getRight() < world.cameraX || posX + getOffsetX() > world.cameraX + world.screenW
						|| posY + getBottom() < world.cameraY || posY + getOffsetY() > world.cameraY + world.screenH
						? false
						: true;
			}
		}
	}

	public void revertPosition() {
		posX = prevX;
		posY = prevY;
	}

	/**
	 * Case 0 re-attaches a hidden follower and then follows, case 1 only follows, and case 2
	 * stacks the follower on its parent and hides it, copying layer and direction once.
	 */
	private void updateState() {
		switch (state) {
			case 0:
				if (!active) {
					active = true;
					onScreen = true;
					attachTo(parent);
					setAnim(parent.animId % 8, true);
				}
				recordHistory();
				break;
			case 1:
				active = true;
				recordHistory();
				break;
			case 2:
				posX = parent.posX;
				posY = parent.posY;
				if (active) {
					layer = parent.layer;
					direction = parent.direction;
					active = false;
				}
				break;
		}
	}

	public void attachTo(Actor actor) {
		parent = actor;
		// Seeds slot 0 with the parent's current state, so the first recordHistory call fills the
		// other slot before any following happens.
		history = new int[2][6];
		history[0][0] = actor.posX;
		history[0][1] = actor.posY;
		history[0][2] = actor.layer;
		history[0][3] = actor.direction;
		history[0][4] = actor.animId % 8;
		loopPlayback = actor.loopPlayback;
		layer = actor.layer;
		direction = actor.direction;
		posX = actor.posX;
		posY = actor.posY;
		historyHead = 0;
		historyCount = 1;
		historyTail = 0;
	}

	// follows the parent one recorded step behind, using a two-entry ring buffer
	private void recordHistory() {
		if (historyCount < 2) {
			historyHead = (historyHead + 1) % 2;
			history[historyHead][0] = parent.posX;
			history[historyHead][1] = parent.posY;
			history[historyHead][2] = parent.layer;
			history[historyHead][3] = parent.direction;
			history[historyHead][4] = parent.animId % 8;
			history[historyHead][5] = !parent.loopPlayback ? 0 : 1;
			historyCount++;
		}
		else {
			// The follower takes the oldest entry, which is then overwritten with the parent's
			// current state. From attach with P0, the next call stores P1, and the one after moves
			// the follower to P0 and stores P2 in its place.
			posX = history[historyTail][0];
			posY = history[historyTail][1];
			layer = history[historyTail][2];
			direction = history[historyTail][3];
			animId = history[historyTail][4];
			loopPlayback = history[historyTail][5] == 1;
			setAnim(animId, false);
			velX = parent.velX;
			velY = parent.velY;
			// While the parent stands still the follower stops and the ring is not advanced.
			if (parent.velX == 0 && parent.velY == 0) {
				velX = 0;
				velY = 0;
			}
			else {
				historyHead = historyTail;
				history[historyHead][0] = parent.posX;
				history[historyHead][1] = parent.posY;
				history[historyHead][2] = parent.layer;
				history[historyHead][3] = parent.direction;
				history[historyHead][4] = parent.animId % 8;
				history[historyHead][5] = !parent.loopPlayback ? 0 : 1;
				historyTail = (historyTail + 1) % 2;
			}
		}
	}

	/**
	 * Speed is split in proportion to the distance on each axis, and a positive offset moves the
	 * negative way. With dx 30, dy -10 and speed 6, velX is 6 * 30 / 40 = 4 and becomes -4, while
	 * velY is 2 and stays +2. With both offsets zero, each component equals speed.
	 */
	private void setVelocity(int dx, int dy) {
		int directionMultiplierX = -1;
		int directionMultiplierY = 1;
		int absDx = Math.abs(dx);
		int absDy = Math.abs(dy);
		int velX = speed;
		int velY = speed;
		if (absDx != 0 || absDy != 0) {
			velX = speed * absDx / (absDx + absDy);
			velY = speed - velX;
		}
		int signX = dx > 0 ? directionMultiplierX : directionMultiplierY;
		int signY = dy > 0 ? directionMultiplierX : directionMultiplierY;
		this.velX = signX * velX;
		this.velY = signY * velY;
	}

	/**
	 * Picks an axis and an offset from randomRange(16, 24) centred on the current position, so
	 * posX 100 with offset 20 patrols between 80 and 120, starting in a random direction.
	 */
	public void pickPatrolRange() {
		int one = 1;
		moveHorizontalFlag = GameUtil.randomRange(0, 1) == 0;
		int offset = GameUtil.randomRange(16, 24);
		if (moveHorizontalFlag) {
			// Moving horizontally
			rangeMinX = posX - offset;
			rangeMaxX = posX + offset;
			rangeMinY = posY;
			rangeMaxY = posY;
			// This local shadows the field, so the actor's facing is left as it was.
			int direction = GameUtil.randomRange(0, 1) == 0 ? one : -one;
			velX = speed * direction;
			velY = 0;
		}
		else {
			// Moving vertically
			rangeMinY = posY - offset;
			rangeMaxY = posY + offset;
			rangeMinX = posX;
			rangeMaxX = posX;
			int direction = GameUtil.randomRange(0, 1) == 0 ? one : -one;
			velY = speed * direction;
			velX = 0;
		}
	}
}
