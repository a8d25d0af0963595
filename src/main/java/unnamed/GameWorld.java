/*
 * Holds one loaded scene, which has sprites, a tile map, a string table and compiled script data,
 * and runs both free roaming and scripted cutscenes on it. load picks a scene record from a packed
 * resource file, readScene parses it, and initScene builds the tile map and binds sprite sheets;
 * run then loops through input, trigger branches, sprite updates and drawing until running is
 * cleared, then fires the end event and disposes everything. Scripts are arrays of shorts read
 * through one cursor (scriptCode and scriptPos) by readInt and readValue, and execOp interprets
 * one opcode. pushScript and popScript save that cursor around nested branches and cutscenes.
 * Static fields (id stack, particles, wind timers, marker sprites) are shared by every instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld {

    public static final int MODE_IDLE = 0;
    public static final int MODE_WALK = 1;
    public static final int MODE_RUN = 2;
    public static final int MODE_JUMP = 3;
    public static final int MODE_ATTACK = 4;
    public static final int MODE_HURT = 5;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_PAUSED = 2;
    public static final short PARTICLE_COUNT_SHORT = 120;
    public static final short PARTICLE_STEP_SHORT = 20;
    private static final int PARTICLE_MAX = 120;
    public static final byte TILE_HALF = 40;
    public static final byte TILE_SIZE = 10;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_SOLID = 32768;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_FIVE = 5;
    public static final int LAYER_BACK = 0;
    public static final int LAYER_MID = 1;
    public static final int LAYER_FRONT = 2;
    public static final int LAYER_TOP = 3;
    public static final int COLOR_MAX = 255;
    public static final int LAYER_COUNT = 3;
    public static final int FLAG_ZONE = 32768;
    public static final int FLAG_HIDDEN = 16384;
    public static final int FLAG_LOCKED = 8192;
    public static final int FLAG_TRIGGER = 4096;
    public static final int FLAG_SCRIPT = 4;
    public static final int DIR_NONE = 0;
    public static final int DIR_LEFT = 1;
    public static final int DIR_RIGHT = 2;
    public static final int DIR_UP_NONE = 0;
    public static final int DIR_DOWN_NONE = 1;
    static final int STACK_SIZE_TEN = 10;
    static final int STACK_MIN = 3;
    static final int STACK_TWENTY = 20;
    public static final byte KIND_ZERO = 0;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;
    public static final byte KIND_THREE = 3;
    public static final byte KIND_FOUR = 4;
    public static final int STEP_TWO = 2;
    public static final int STEP_THREE = 3;
    public static final int STEP_FOUR = 4;
    public static final int STEP_FIVE = 5;
    public static final int ACT_ZERO = 0;
    public static final int ACT_ONE = 1;
    public static final int ACT_TWO = 2;
    public static final int ACT_THREE = 3;
    public static final int ACT_FOUR = 4;
    public static final int ACT_FIVE = 5;
    public static final int SIDE_ZERO = 0;
    public static final int SIDE_ONE = 1;
    public static final int SIDE_TWO = 2;
    public static final int SIDE_THREE = 3;
    public static final int RESULT_OK = 0;
    public static final int RESULT_ONE = 1;
    public static final int RESULT_TWO = 2;
    /**
     * Set by setSunShine when a table prefix matches, reset to null in initScene; drawSunshine
     * only tests it for null.
     */
    public static String sunShinePath;
    /**
     * Wind state shared by drawSnow and drawRain. drawSnow counts windTimer down each frame;
     * drawRain only re-rolls both once the timer is at or below 1.
     */
    private static int windDir = 0;
    private static int windTimer = 0;
    public static int cursor0 = 0;
    public static int cursor1 = 0;
    public static int cursor2 = 0;
    public static int cursor3 = 0;
    public static Actor currentSprite = null;
    /**
     * Fixed-size id stack: stackTop is the index of the top entry and -1 means empty, so capacity
     * 100 allows indices 0 to 99.
     */
    public static int STACK_CAPACITY = 100;
    public static int[] idStack = new int[STACK_CAPACITY];
    public static int stackTop = -1;
    /**
     * Static so the same marker sprites carry over from one world to the next; drawMarkers
     * positions and draws them each frame.
     */
    public static Actor sunSprite = new Actor("tu8", 0, true);
    public static Actor markerSprite = new Actor("tu8", 0, true);
    /**
     * Index into strings for a one-shot banner, or -1 for none; drawNameBanner draws it once and
     * resets it.
     */
    public static int pendingText = -1;
    /**
     * Particle arrays shared by snow and rain: snow walks all 120 entries, rain only the first
     * particleLimit.
     */
    private static int[] particleX = new int[PARTICLE_MAX];
    private static int[] particleY = new int[PARTICLE_MAX];
    private static int[] particleSize = new int[PARTICLE_MAX];
    private static int[] particleSpeedX = new int[PARTICLE_MAX];
    private static byte[] particleSpeedY = new byte[PARTICLE_MAX];
    /**
     * While false, the next drawSnow or drawRain call only seeds its particles and draws nothing.
     */
    private static boolean snowReady = false;
    private static boolean rainReady = false;
    /**
     * When false, particles keep their positions but are still drawn, freezing the weather in
     * place.
     */
    static boolean effectsAnimate = true;
    static int effectStep = 1;
    static int effectPhase = 0;
    static int particleLimit = 20;
    /**
     * Indexed by Actor.typeId when a sprite's sheet is bound in initScene and loadResources.
     */
    public SpriteSheet[] animBanks;
    public int mapId;

    /**
     * Number of used entries in sprites; the arrays are longer so addSprite has spare room before
     * growing them.
     */
    public int spriteCount;

    public Actor[] sprites;

    /**
     * Count and list of sprites collected by sortSprites that are on screen and interactive.
     */
    public int visibleCount;

    public Actor[] drawList;

    /**
     * Count and list of active sprites from drawList ordered by posY; drawLayer draws from this
     * list.
     */
    public int sortedCount;

    public Actor[] sortedSprites;

    /**
     * Pool of FLAG_COLLECT actors built by buildEffectList; spawnEffect and op 80 reuse them in
     * turn through effectIndex.
     */
    public Actor[] effectSprites;

    /**
     * One mask per sprite sheet bank, handed to SpriteSheet.loadAll.
     */
    public long[] animMasks;

    /**
     * For each sprite layer, the tile layer index after which that sprite layer is drawn; load
     * overwrites the last entry after the map is built.
     */
    public byte[] layerIndex;
    public String[] strings;
    public Actor cameraTarget;
    public Actor prevCameraTarget;
    /**
     * Cutscene tracks as scripts[script][track][short]; each track starts with a sprite index
     * followed by keys of five shorts.
     */
    public short[][][] scripts;
    public short[][] currentScript;
    /**
     * Per cutscene, the op stream that keyframes with an op field of zero or more execute, in
     * firing order.
     */
    public short[][] scriptEnds;
    /**
     * branchIds[i] lists the trigger ids that start branch i, and branchCode[i] holds its
     * condition and ops.
     */
    public byte[][] branchIds;
    public short[][] branchCode;
    /**
     * Script cursor shared by every read helper; any code that runs another stream must save it
     * with pushScript first.
     */
    public short[] scriptCode;
    public int scriptPos;
    public Actor heroSprite;
    private Image bgImage;
    public int camTargetX;
    public int camTargetY;
    public Actor dialogActor;
    public TileMap tileMap;
    public String name;
    public int screenW;
    public int screenH;
    public int cameraX;
    public int cameraY;
    /**
     * Map size in pixels; stays at Integer.MAX_VALUE when the scene has no map (mapId below zero).
     */
    public int mapPixelW = Integer.MAX_VALUE;
    public int mapPixelH = Integer.MAX_VALUE;
    public int effectIndex = 0;
    Actor leidaSprite = new Actor("a_leida", 0, true);

    public int frameCount = 0;

    public boolean running = true;
    Image ziImage = Game.loadImage("/u_zi.png");
    /**
     * Height of the black bars at top and bottom; 0 shows none, fadeIn grows it to screenH / 6.
     */
    private int curtainHeight = 0;

    /**
     * Frame counter and switch for the scene-name banner animated by drawNameBanner.
     */
    public int nameTick = 0;

    public boolean showName = false;

    public boolean auxFlag = false;
    private boolean effectsOn = false;
    /**
     * Effect bits set by op 34 and cleared by op 35: bit value 1 fills the screen black, 2 draws
     * rain, 4 draws snow, 16 draws sparkles.
     */
    private int effectFlags = 0;
    private boolean speedEffectOn = false;
    private boolean creditsOn = false;
    /**
     * Pixels per frame the camera moves toward its target on each axis when it is not snapping.
     */
    public int cameraSpeed = 8;
    /**
     * Camera clamp bounds; initScene sets the maxima from the map size.
     */
    public int camMinX = 0;
    public int camMaxX = Integer.MAX_VALUE;
    public int camMinY = 0;
    public int camMaxY = Integer.MAX_VALUE;
    /**
     * updateCamera jumps straight to the target when cameraSnap is set or cameraFollow is off, and
     * then clears cameraSnap.
     */
    public boolean cameraSnap = true;
    public boolean cameraFollow = false;
    /**
     * Frame number of the running cutscene; playScript passes it to runTracks and then increments
     * it.
     */
    public int waitTarget = -1;
    /**
     * False while a cutscene plays; when true it also enables the title bar, markers and the fixed
     * overlay sprite.
     */
    public boolean sceneDone = true;
    /**
     * Frame to jump to, or -1 for none; ops 84 and 85 set it and playScript consumes it at the
     * start of its next frame.
     */
    public int jumpTarget = -1;
    /**
     * Set by op 36; block loops in execOp and runBranch stop reading further ops while it is true.
     */
    public boolean scriptStop = true;
    /**
     * Saved cursors for nested streams; pushScript writes at scriptDepth and increments it, so up
     * to eight levels fit.
     */
    public short[][] scriptStack = new short[8][];
    public int[] scriptPosStack = new int[8];
    public byte scriptDepth = 0;
    /**
     * Values returned by systemValue kinds 1 to 9.
     */
    public int eventArg1 = -1;
    public int eventArg2 = -1;
    public int eventArg3 = -1;
    public int eventArg4 = -1;
    public int eventArg5 = -1;
    public int eventArg6 = -1;
    public int eventArg7 = -1;
    public int eventArg8 = -1;
    public int eventArg9 = -1;
    int spriteDelay = 53;
    public static int selectedIndex;
    /**
     * Party sprites indexed by hero id; refreshSprites chains the ones that are present behind the
     * lead hero.
     */
    public Actor[] slotSprites = new Actor[3];
    public final byte slot0 = 0;
    public final byte slot1 = 1;
    public final byte slot2 = 2;
    public final byte slot3 = 3;
    public final byte slot4 = 4;
    public final byte slot5 = 5;
    public final byte slot6 = 6;
    public final byte slot7 = 7;
    final int hotW = 20;
    final int hotH = 20;
    final int hitW = 30;
    final int hitH = 30;
    final int hitOffset = 20;
    /**
     * Places the fixed overlay sprite at screen position (344, 52) and starts its animation 1;
     * drawOverlays draws it while no cutscene runs.
     */
    public GameWorld(){
        leidaSprite.posX = 344;
        leidaSprite.posY = 52;
        leidaSprite.setAnim(1, true);
    }
    /**
     * Builds a world for a map index: shows loading progress, finds the scene record in a packed
     * file, parses it, then loads map and sprite sheets and sets up variable-driven sprites. A
     * read failure is only logged, so the world is still initialised and returned with whatever
     * was parsed.
     */
    public static GameWorld load(int mapIndex, int width, int height) {
        GameUi.showLoadingScreen(10);
        GameUi.clearMenuRoles();
        Game.setMode(1);
        GameUtil.gcAndSleep(100);
        Game.loadingTipIndex = GameUtil.randomRange(0, Game.loadingTips.length - 1);
        GameUi.showLoadingScreen(15);
        GameWorld world = new GameWorld();
        DataInputStream stream = null;
        try {
            // Ten scenes share one file: for example mapIndex 23 opens file index 2 and wants
            // entry 23 % 10 - 1 = 2, the third offset.
            int fileIndex = mapIndex / 10;
            stream = new DataInputStream(MIDPHelper.d("/s".getClass(), new StringBuffer().append("/s").append(fileIndex).toString()));
            int count = stream.readUnsignedShort();
            int i = 0;
            int offset = 0;
            // The loop reads every offset so the stream ends up past the table. For entries other
            // than the wanted one, value is replaced by the previous offset, so offset is 0 until
            // the wanted entry and keeps that entry's value afterwards. When mapIndex % 10 is 0 no
            // entry matches and offset stays 0.
            while (i < count) {
                int value = stream.readInt();
                if (i != mapIndex % 10 - 1) {
                    value = offset;
                }
                i++;
                offset = value;
            }


            // The offset counts from the end of the offset table, where the stream now stands.
            stream.skipBytes(offset);
            GameUi.showLoadingScreen(20);

            world.readScene(stream);
            world.screenW = width;
            world.screenH = height;
        } catch (Exception ex) {
            Game.logError("load scene ", ex);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        world.initScene();
        GameUi.showLoadingScreen(99);
        // Puts the topmost sprite layer right after the second-to-last tile layer, so only the
        // last tile layer can cover those sprites.
        if (world.tileMap != null && world.layerIndex.length > 0) {
            world.layerIndex[world.layerIndex.length - 1] = (byte) (world.tileMap.layers.length - 2);
        }
        // Runs after initScene because it calls setAnim on sprites whose sheets were bound there.
        world.initTriggers();
        return world;
    }

    private void drawLoading(Graphics graphics) {
    }

    private void drawPause(Graphics graphics) {
    }

    /**
     * Blocking animation that moves one sprite horizontally over a red curtain band until x
     * reaches the screen width. The step grows by accel each frame up to maxStep. When x first
     * passes percent of the right limit it is held there for as many frames as bounces allows.
     * reverse mirrors the path from right to left. The clip is narrowed to the band during the
     * loop and restored afterwards.
     */
    private void slideAcross(int spriteIndex, int animIndex, int bandHeight, int step, int accel, int maxStep, int percent, int bounces, boolean reverse) {
        Actor actor = this.sprites[spriteIndex];
        actor.setAnim(animIndex, true);
        int x = 0;
        // Right limit so the sprite's right hitbox edge stays on screen; the reverse path draws at
        // endX - x.
        int endX = GameScreen.WIDTH - actor.hitBox[2];
        int centerY = this.screenH / 2 + (this.sprites[spriteIndex].hitBox[3] - this.sprites[spriteIndex].hitBox[1]) / 2;
        Graphics graphics = Game.graphics;
        GameScreen.clipTop = (this.screenH - bandHeight) / 2;
        GameScreen.clipBottom = GameScreen.clipTop + bandHeight;
        while (x < GameScreen.WIDTH) {
            // Example: endX 300 and percent 50 give a hold point of 150. With bounces 2, the first
            // two frames at or past 150 reset x to 150, and the following frames step on toward
            // the screen width.
            if (x >= endX * percent / 100 && bounces > 0) {
                x = endX * percent / 100;
                bounces--;
            } else {
                x += step;
                step = Math.min(step + accel, maxStep);
            }
            // The band is redrawn every frame, which erases the sprite's previous position inside
            // it.
            drawCurtain(bandHeight, graphics);
            if (!reverse) {
                (this.sprites[spriteIndex]).sprite.draw(Game.graphics, x, centerY, (this.sprites[spriteIndex]).flipX, (this.sprites[spriteIndex]).flipY, (this.sprites[spriteIndex]).frameData);
            } else {
                (this.sprites[spriteIndex]).sprite.draw(Game.graphics, endX - x, centerY, (this.sprites[spriteIndex]).flipX, (this.sprites[spriteIndex]).flipY, (this.sprites[spriteIndex]).frameData);
            }
            (this.sprites[spriteIndex]).advanceFrame();
            Game.canvas.flush();
            Game.frameDelay();
        }
        GameScreen.clipTop = 0;
        GameScreen.clipBottom = GameScreen.HEIGHT;
    }

    /**
     * Fills a band of the given height, centred vertically, with horizontal stripes 1 to 5 pixels
     * tall, each a random red from 100 to 255. The last stripe is cut to end exactly at the band
     * bottom; for example, with height 10 and rolls 3, 4 and 5, the third stripe becomes 3.
     */
    private void drawCurtain(int height, Graphics graphics) {
        int y = (this.screenH - height) / 2;
        int step;

        for (int remaining = height; remaining > 0; remaining -= step) {
            graphics.setColor(GameUtil.randomRange(100, 255), 0, 0);
            step = GameUtil.randomRange(1, 5);
            if (y + step > (this.screenH - height) / 2 + height) {
                step = (this.screenH - height) / 2 + height - y;
            }

            graphics.fillRect(0, y, this.screenW, step);
            y += step;
        }
    }

    /**
     * Returns 1 if any of the first heroCount party heroes has exactly this name and 0 otherwise;
     * it returns an int so systemValue can hand it to scripts unchanged.
     */
    public static int hasRoleNamed(String name) {
        int found = 0;
        Hero[] heroes = new Hero[Game.playerData.heroCount];

        for (int i = 0; i < heroes.length; ++i) {
            heroes[i] = Game.playerData.heroes[i];
        }

        for (int i = 0; i < heroes.length; ++i) {
            if (heroes[i].name.equals(name)) {
                found = 1;
                break;
            }
        }

        return found;
    }

    /**
     * Returns false and leaves the stack unchanged when it is full (stackTop at 99).
     */
    public static boolean pushId(int id) {
        boolean pushed = false;
        if (idStack != null && !isStackFull()) {
            ++stackTop;
            idStack[stackTop] = id;
            pushed = true;
        }

        return pushed;
    }

    /**
     * Returns -1 when empty; a pushed id of -1 therefore looks the same to the caller as an empty
     * stack.
     */
    public static int popId() {
        int id = -1;
        if (idStack != null && !isStackEmpty()) {
            id = idStack[stackTop];
            --stackTop;
            System.out.println(new StringBuffer().append("~~~~~~~~~~~~~\u51fa\u6808\u6210\u529f\uff0c").append(id).toString());
        }

        return id;
    }

    /**
     * Only drawn in free roam. Four 30x15 slices are taken from successive rows of the image; the
     * third slice appears only while Game.storyText is non-empty.
     */
    private void drawTitleBar(Graphics graphics) {
        if (this.sceneDone) {
            GameScreen helper = Game.canvas;
            helper.drawRegion(this.ziImage, 0, 0, 30, 15, 0, 0, 345, 0);
            helper.drawRegion(this.ziImage, 0, 15, 30, 15, 0, 330, 345, 0);
            if (Game.storyText != null && Game.storyText.length() > 0) {
                helper.drawRegion(this.ziImage, 0, 30, 30, 15, 0, 0, 0, 0);
            }

            helper.drawRegion(this.ziImage, 0, 45, 30, 15, 0, 330, 0, 0);
        }

    }

    /**
     * Nothing is drawn while the black-fill effect bit or the letterbox is showing. A pending
     * string banner is drawn once at full height 32 and also cancels the scene-name banner.
     */
    private void drawNameBanner(Graphics graphics) {
        if ((this.effectFlags & 1) == 0 && this.curtainHeight <= 0) {
            if (pendingText >= 0) {
                GameUi.drawBanner(graphics, this.strings[pendingText], 32);
                pendingText = -1;
                this.showName = false;
            }

            // The name banner runs over 51 ticks: ticks 0 to 16 grow it (tick times 2, up to 32),
            // 17 to 33 hold it at 32, and 34 to 50 shrink it by (50 - tick) times 2. For example
            // tick 40 gives height 20. After tick 50 it switches off and resets.
            if (this.showName) {
                String title = this.name;
                if (this.nameTick < 17) {
                    GameUi.drawBanner(graphics, title, this.nameTick * 2);
                } else if (this.nameTick > 33) {
                    GameUi.drawBanner(graphics, title, (50 - this.nameTick) * 2);
                } else {
                    GameUi.drawBanner(graphics, title, 32);
                }

                ++this.nameTick;
                if (this.nameTick > 50) {
                    this.showName = false;
                    this.nameTick = 0;
                }
            }
        }

    }

    /**
     * The forward marker is drawn only when a later scene exists. The other marker uses animation
     * 2 when PlayerData.isDirty is set and 1 otherwise.
     */
    private void drawMarkers(Graphics graphics) {
        if (this.sceneDone) {
            if (Game.sceneIndex < Game.sceneCount - 1) {
                markerSprite.posX = 353;
                markerSprite.posY = 90;
                markerSprite.setAnim(0, false);
                markerSprite.render(graphics);
            }

            sunSprite.posX = 41;
            sunSprite.posY = 90;
            sunSprite.setAnim(PlayerData.isDirty ? 2 : 1, false);
            sunSprite.render(graphics);
        }
    }

    /**
     * The arrays are already allocated when the class loads, so this allocates only if particleX
     * has been set to null.
     */
    private void initParticles() {
        if (particleX == null) {
            particleX = new int[PARTICLE_MAX];
            particleY = new int[PARTICLE_MAX];
            particleSize = new int[PARTICLE_MAX];
            particleSpeedX = new int[PARTICLE_MAX];
            particleSpeedY = new byte[PARTICLE_MAX];
        }

    }

    public static boolean isStackFull() {
        return stackTop >= STACK_CAPACITY - 1;
    }

    public static boolean isStackEmpty() {
        return stackTop < 0;
    }

    /**
     * The first call after snowReady is cleared scatters 120 flakes and returns without drawing.
     * Later calls move and wrap each flake inside the camera window and draw it in white.
     */
    private void drawSnow(Graphics graphics) {
        int i = 0;
        Random random = new Random();
        if (!snowReady) {
            initParticles();

            for (; i < PARTICLE_MAX; ++i) {
                // nextInt() % 100 lies between -99 and 99, so flakes start up to one screen on
                // either side of the camera; the wrap step pulls them into view on the first
                // animated frame.
                particleX[i] = random.nextInt() % 100 * this.screenW / 100 + this.cameraX;
                particleY[i] = random.nextInt() % 100 * this.screenH / 100 + this.cameraY;
                // Horizontal drift of -1, 0 or 1 per frame. The speedY byte only selects the
                // drawing shape for snow: nonzero draws one pixel, zero draws a 1x1 drawRect,
                // which covers a 2x2 pixel area in MIDP.
                particleSpeedX[i] = random.nextInt() % 2;
                particleSpeedY[i] = (byte) (random.nextInt() % 2);
            }

            snowReady = true;
        } else {
            graphics.setColor(255, 255, 255);
            if (effectsAnimate) {
                if (windTimer > 1) {
                    --windTimer;
                } else {
                    // Timer becomes 13 to 27 because the remainder can be negative; windDir is
                    // rolled until it is nonzero, giving -1 or 1.
                    windTimer = random.nextInt() % 8 + 20;
                    windDir = random.nextInt() % 2;

                    while (windDir == 0) {
                        windDir = random.nextInt() % 2;
                    }
                }
            }

            for (; i < PARTICLE_MAX; ++i) {
                if (effectsAnimate) {
                    particleX[i] += particleSpeedX[i];
                    ++particleY[i];
                    // Java's % keeps the sign, so adding screenW before the modulo wraps a small
                    // negative offset. Example: screenW 240, cameraX 100, flake at 99 gives (99 -
                    // 100 + 240) % 240 + 100 = 339, which is the right edge.
                    particleX[i] = (particleX[i] - this.cameraX + this.screenW) % this.screenW + this.cameraX;
                    particleY[i] = (particleY[i] - this.cameraY + this.screenH) % this.screenH + this.cameraY;
                }

                if (particleSpeedY[i] != 0) {
                    graphics.drawLine(particleX[i] - this.cameraX, particleY[i] - this.cameraY, particleX[i] - this.cameraX, particleY[i] - this.cameraY);
                } else {
                    graphics.drawRect(particleX[i] - this.cameraX, particleY[i] - this.cameraY, 1, 1);
                }
            }
        }

    }

    /**
     * Like drawSnow, the first call seeds particleLimit drops and draws nothing; later calls move
     * every drop diagonally down and left, wrap it into the camera window, and draw it as a line.
     */
    private void drawRain(Graphics graphics) {
        int i = 0;
        Random random = new Random();
        if (!rainReady) {
            initParticles();

            for (; i < particleLimit; ++i) {
                // Drops start 8 pixels apart from world x 0. The wrap on the first animated frame
                // maps them into the camera window.
                particleX[i] = i * 8;
                particleY[i] = random.nextInt() % 100 * this.screenH / 100 + this.cameraY;
                particleSize[i] = random.nextInt() % 6 + 10;
                particleSpeedX[i] = Math.abs(random.nextInt() % 5 + 3);
                // Values from -5 to 5; zero marks a short drop that moves (-3, +5) and is drawn as
                // a one-pixel diagonal. Every other value gives a streak that moves (-5, +7) and
                // is drawn 7 across and 13 down.
                particleSpeedY[i] = (byte) (random.nextInt() % 6);
            }

            rainReady = true;
        } else {
            // Light grey 0xE6E6E6.
            graphics.setColor(15132390);
            // The timer is not decremented here, so a new wind roll waits until windTimer is at or
            // below 1.
            if (effectsAnimate && windTimer <= 1) {
                windTimer = random.nextInt() % 80 + 20;
                windDir = Math.abs(random.nextInt() % 5);
            }

            for (i = 0; i < particleLimit; ++i) {
                int roll;
                if (effectsAnimate) {
                    if (particleSpeedY[i] == 0) {
                        particleY[i] += 5;
                        particleX[i] -= 3;
                    } else {
                        particleY[i] += 7;
                        particleX[i] -= 5;
                    }

                    particleY[i] = (particleY[i] - this.cameraY + this.screenH) % this.screenH + this.cameraY;
                    particleX[i] = (particleX[i] - this.cameraX + this.screenW) % this.screenW + this.cameraX;
                    // Random walk of particleSpeedX, clamped afterwards to the range 0 to 5.
                    roll = random.nextInt() % 10;
                    if (roll > 8) {
                        ++particleSpeedX[i];
                    }

                    if (roll < 2) {
                        --particleSpeedX[i];
                    }

                    if (particleSpeedX[i] < 0) {
                        particleSpeedX[i] = 0;
                    }

                    if (particleSpeedX[i] > 5) {
                        particleSpeedX[i] = 4;
                    }
                }

                if (particleSpeedY[i] == 0) {
                    graphics.drawLine(particleX[i] - this.cameraX, particleY[i] - this.cameraY, particleX[i] - this.cameraX - 1, particleY[i] - this.cameraY + 1);
                } else {
                    graphics.drawLine(particleX[i] - this.cameraX, particleY[i] - this.cameraY, particleX[i] - this.cameraX - 7, particleY[i] - this.cameraY + 13);
                }
            }
        }

    }

    /**
     * Grows the letterbox bars by 2 pixels per frame up to screenH / 6, redrawing the whole scene
     * and pausing 60 ms at each step. For example, screenH 320 gives a target of 53, reached in 27
     * steps with the last one clamped from 54. When the black-fill bit is set the bars jump to
     * full size at once, since the screen is hidden anyway.
     */
    public void fadeIn(Graphics graphics) {
        this.curtainHeight = 0;
        if ((this.effectFlags & 1) != 0) {
            this.curtainHeight = this.screenH / 6;
        } else {
            while (this.curtainHeight < this.screenH / 6) {
                this.curtainHeight += 2;
                if (this.curtainHeight > this.screenH / 6) {
                    this.curtainHeight = this.screenH / 6;
                }

                this.drawScene(graphics);
                Game.canvas.flush();
                Game.sleep(60L);
            }
        }

    }

    /**
     * Mirror of fadeIn: shrinks the bars by 2 pixels per redrawn frame to 0, or clears them at
     * once when the black-fill bit is set.
     */
    public void fadeOut(Graphics graphics) {
        if ((this.effectFlags & 1) != 0) {
            this.curtainHeight = 0;
        } else {
            while (this.curtainHeight > 0) {
                this.curtainHeight -= 2;
                if (this.curtainHeight < 0) {
                    this.curtainHeight = 0;
                }

                this.drawScene(graphics);
                Game.canvas.flush();
                Game.sleep(60L);
            }
        }

    }

    /**
     * Arithmetic used by op 3: op 0 adds, 1 subtracts, 2 multiplies, 3 divides with truncation
     * toward zero (-7 / 2 gives -3), and any other op adds. A zero operand with op 3 throws
     * ArithmeticException.
     */
    public int applyOp(int value, int op, int operand) {
        int result;
        switch (op) {
            case 0:
                result = value + operand;
                break;
            case 1:
                result = value - operand;
                break;
            case 2:
                result = value * operand;
                break;
            case 3:
                result = value / operand;
                break;
            default:
                result = value + operand;
        }

        return result;
    }

    /**
     * Returns true only when five probe points all read the given tile value: the corners of the
     * box from (x - 5, y - 10) to (x + 25, y + 10), and the point (x + 25, y).
     */
    public boolean isBlockedAt(int x, int y, int tile) {
        int x2 = x + 10;
        int y2 = y + 10;
        if (this.tileAt(x2 - 15, y2 - 20) == tile && this.tileAt(x2 + 15, y2 - 20) == tile && this.tileAt(x2 + 15, y2) == tile && this.tileAt(x2 - 15, y2) == tile) {
            x2 += 15;
            y2 -= 10;
            if (this.tileAt(x2, y2) == tile) {
                return true;
            }
        }

        return false;
    }

    /**
     * portrait is 1-based so that 0 means no portrait: a value of 3 shows portrait 2.
     */
    public void showMessage(int portrait, int line, String title, String body) {
        if (portrait > 0) {
            GameUi.showSprite(portrait - 1, line);
        }

        GameUi.showTextPage(Game.graphics, title, body, 100);
    }

    /**
     * Places an actor, makes it interactive, active and on screen, starts the animation, and
     * records its previous position. For the hero, animations below 8 reset Actor.state to 0, move
     * it to layer 1 and re-chain the party; animation 8 and above set state 2 and direction 8.
     * Patrol actors get speed 2, a new patrol range and a 64x64 attack box centred on them.
     */
    public void setSprite(Actor actor, int anim, int x, int y) {
        if (actor != null) {
            actor.interactive = actor.active = actor.onScreen = true;
            actor.setAnim(anim, true);
            actor.prevX = actor.posX;
            actor.prevY = actor.posY;
            actor.posX = x;
            actor.posY = y;
            if (actor == this.heroSprite) {
                if (anim < 8) {
                    actor.setDirectionFromTile();
                    Actor.state = 0;
                    actor.layer = 1;
                    this.refreshSprites();
                } else {
                    Actor.state = 2;
                    this.heroSprite.direction = 8;
                    this.heroSprite.layer = Actor.defaultLayer;
                }
            }

            if ((actor.flags & Actor.FLAG_PATROL) != 0) {
                actor.speed = 2;
                actor.turning = false;
                actor.pickPatrolRange();
                actor.attackBox[0] = -32;
                actor.attackBox[1] = -32;
                actor.attackBox[2] = 32;
                actor.attackBox[3] = 32;
            }
        }

    }

    /**
     * Reads the scene record in this order: name, map id, sheet masks, layer index, strings,
     * sprites, cutscene tracks, cutscene op streams, then trigger branches. Lengths of short
     * arrays are stored in bytes, so each is shifted right by 1: a stored 10 gives 5 shorts.
     */
    public void readScene(DataInputStream stream) throws IOException {
        this.name = stream.readUTF();
        this.mapId = stream.readShort();
        byte animCount = stream.readByte();
        System.out.println(new StringBuffer().append("loadAnimMask count= ").append(animCount).toString());
        this.animMasks = new long[animCount];

        int i;
        for (i = 0; i < animCount; ++i) {
            this.animMasks[i] = stream.readLong();
        }

        GameUi.showLoadingScreen(25);
        byte layerTotal = stream.readByte();
        this.layerIndex = new byte[layerTotal];

        for (i = 0; i < layerTotal; ++i) {
            this.layerIndex[i] = stream.readByte();
        }

        GameUi.showLoadingScreen(30);
        short stringTotal = stream.readShort();
        this.strings = new String[stringTotal];

        for (i = 0; i < stringTotal; ++i) {
            this.strings[i] = stream.readUTF();
        }

        GameUi.showLoadingScreen(35);
        short spriteTotal = stream.readShort();
        this.spriteCount = spriteTotal;
        // Ten spare slots leave room for addSprite before the arrays have to grow.
        this.sprites = new Actor[spriteTotal + 10];
        this.drawList = new Actor[spriteTotal + 10];
        this.sortedSprites = new Actor[spriteTotal + 10];

        for (i = 0; i < spriteTotal; ++i) {
            this.sprites[i] = new Actor(this);
            this.sprites[i].readFrom(stream);
            // subType holds the sprite's own index so cutscene tracks, which name sprites by
            // index, can be matched back in animateUntracked.
            this.sprites[i].subType = (short) i;
        }

        this.effectIndex = 0;
        // Needs the sprites just read, because the pool is built from their flags.
        this.buildEffectList();
        GameUi.showLoadingScreen(45);
        short scriptTotal = stream.readShort();
        this.scripts = new short[scriptTotal][][];

        int j;
        int len;
        for (i = 0; i < scriptTotal; ++i) {
            byte groups = stream.readByte();
            this.scripts[i] = new short[groups][];

            for (j = 0; j < groups; ++j) {
                len = stream.readShort() >> 1;
                this.scripts[i][j] = new short[len];

                for (int k = 0; k < len; ++k) {
                    this.scripts[i][j][k] = stream.readShort();
                }
            }
        }

        GameUi.showLoadingScreen(47);
        this.scriptEnds = new short[scriptTotal][];

        for (i = 0; i < scriptTotal; ++i) {
            len = stream.readShort() >> 1;
            this.scriptEnds[i] = new short[len];

            for (j = 0; j < len; ++j) {
                this.scriptEnds[i][j] = stream.readShort();
            }
        }

        GameUi.showLoadingScreen(50);
        short branchTotal = stream.readShort();
        this.branchIds = new byte[branchTotal][];
        this.branchCode = new short[branchTotal][];

        for (i = 0; i < branchTotal; ++i) {
            byte idCount = stream.readByte();
            this.branchIds[i] = new byte[idCount];

            for (j = 0; j < idCount; ++j) {
                this.branchIds[i][j] = stream.readByte();
            }
            len = stream.readShort() >> 1;
            this.branchCode[i] = new short[len];

            for (j = 0; j < len; ++j) {
                this.branchCode[i][j] = stream.readShort();
            }
        }

        GameUi.showLoadingScreen(65);
    }

    /**
     * Plays cutscene scriptIndex and blocks until the first track has passed its last key. Each
     * frame of at least 80 ms applies a pending jump, runs the tracks for the current frame,
     * culls, animates the sprites no track drives, draws and flushes. Unless Game.sceneResult is 1
     * afterwards, it fades out, restores the saved op cursor, re-chains the party and returns the
     * camera to its previous target.
     */
    public void playScript(boolean withFade, int scriptIndex) {
        GameScreen canvas = Game.canvas;
        Graphics graphics = canvas.getGraphics();
        this.currentScript = this.scripts[scriptIndex];
        this.waitTarget = 0;
        this.sceneDone = false;
        // Moves each track's first key to its actor's current position and points the camera at
        // the first track's actor.
        this.syncSprites(this.currentScript);
        // Saves the caller's cursor because scriptCode is about to point at this cutscene's op
        // stream.
        this.pushScript();
        this.scriptCode = this.scriptEnds[scriptIndex];
        // The op cursor starts after the first short of the stream; fastForward resets it to the
        // same place.
        this.scriptPos = 1;
        if (withFade) {
            this.fadeIn(graphics);
        }

        while (!this.sceneDone) {
            if (this.jumpTarget != -1) {
                // Skips the ops of all keys before the jump frame so the cursor matches the new
                // frame.
                this.fastForward(this.currentScript, this.jumpTarget);
                this.waitTarget = this.jumpTarget;
                this.jumpTarget = -1;
            }

            long frameEnd = System.currentTimeMillis() + 80L;
            this.runTracks(this.currentScript, this.waitTarget++);
            this.cullSprites();
            this.animateUntracked(this.currentScript);
            this.drawScene(graphics);
            canvas.flush();

            // Busy-waits with yields until the 80 ms frame budget is used up.
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }

        if (Game.sceneResult != 1) {
            if (withFade) {
                this.fadeOut(graphics);
            }

            this.popScript();
            this.refreshSprites();
            this.setCameraTarget(this.prevCameraTarget);
            GameScreen.releaseKeys();
        }

    }

    /**
     * Applies one track at one frame: finds the last key at or before the frame and the next key,
     * applies the key's flag bits and animation, and moves the actor a share of the way to the
     * next key. A key that starts exactly on this frame and has an op field of zero or more runs
     * the next op in scriptCode, so ops fire in track order within a frame and in key order across
     * frames. A track whose sprite index has bit 15 set is ignored.
     */
    public void runKeyframes(short[] track, int frame, boolean first) {
        int i = 0;
        if ((track[0] & 0x8000) == 0) {
            Actor actor = this.sprites[track[0]];
            int nextIdx = 1;
            int keyIdx = -1;

            // keys are groups of 5: frame, x, y, flags/anim, op
            while (true) {
                if (nextIdx >= track.length) {
                    nextIdx = -1;
                    break;
                }
                if (frame < track[nextIdx + 0]) {
                    break;
                }
                keyIdx = nextIdx;
                nextIdx += 5;
            }

            // Flag bits: 0x4000 makes the actor non-interactive, 0x8000 hides it (otherwise it is
            // shown), 0x2000 and 0x1000 set the horizontal and vertical flips, and the low byte is
            // the animation id.
            short flag = track[keyIdx + 3];
            if ((flag & 0x4000) != 0) {
                actor.interactive = false;
            }

            if ((flag & 0x8000) != 0) {
                actor.active = false;
            } else {
                actor.active = true;
                actor.onScreen = true;
            }


            if ((flag & 0x2000) != 0) {
                actor.flipX = true;
            } else {
                actor.flipX = false;
            }


            if ((flag & 0x1000) != 0) {
                actor.flipY = true;
            } else {
                actor.flipY = false;
            }


            int x = actor.posX;
            int y = actor.posY;
            // The search stops only when frame is below the next key's frame, so the divisor is at
            // least 1. Example: x 100, next key x 130 at frame 10: frame 7 moves 30 / 3 = 10 to
            // 110, frame 8 to 120, and frame 9 to 130. The truncated remainder is taken on the
            // last frame, where the divisor is 1.
            if (nextIdx > 0) {
                x += (track[nextIdx + 1] - x) / (track[nextIdx + 0] - frame);
                y += (track[nextIdx + 2] - y) / (track[nextIdx + 0] - frame);
            }

            int animId = track[keyIdx + 3] & 255;
            int elapsed = frame - track[keyIdx + 0];
            // The animation restarts and is advanced by the frames elapsed since the key, so the
            // shown frame depends only on the key and the current frame.
            actor.setAnim(animId, true);

            for (; i < elapsed; ++i) {
                actor.advanceFrame();
            }
            actor.posX = x;
            actor.posY = y;

            if (track[keyIdx + 4] > -1 && frame == track[keyIdx + 0]) {
                // skip the op's size field
                this.scriptPos++;
                this.execOp(this.scriptCode[this.scriptPos++]);
            }

            // Only the first track ends the cutscene. Keys at most one frame apart mark the tile
            // map for a full repaint.
            if (first) {
                if (nextIdx < 0) {
                    this.sceneDone = true;
                    return;
                }
                if (track[nextIdx] - track[keyIdx] <= 1) {
                    this.tileMap.dirty = true;
                }
            }
        }
    }

    /**
     * Clears bit 15 of each track's sprite index (masking with -32769), makes the first track's
     * actor the camera target, and writes every actor's current position into its track's first
     * key so each cutscene starts where the actor stands. The hero is reset to state 0 and party
     * members move to layer 1.
     */
    public void syncSprites(short[][] tracks) {
        for (int i = 0; i < tracks.length; ++i) {
            tracks[i][0] = (short) (tracks[i][0] & -32769);
            Actor actor = this.sprites[tracks[i][0]];
            if (i == 0) {
                this.setCameraTarget(actor);
            }

            if (actor == this.heroSprite) {
                Actor.state = 0;
                this.heroSprite.setDirectionFromTile();
            }

            if ((actor.flags & Actor.FLAG_PARTY) != 0) {
                actor.layer = 1;
            }

            tracks[i][2] = (short) actor.posX;
            tracks[i][3] = (short) actor.posY;
        }
    }

    /**
     * Advances the tile map once, then applies every track; only track 0 gets first = true, so
     * only it can end the scene.
     */
    public void runTracks(short[][] tracks, int frame) {
        if (this.tileMap != null) {
            this.tileMap.update();
        }

        for (int i = 0; i < tracks.length; ++i) {
            boolean first = i == 0;
            this.runKeyframes(tracks[i], frame, first);
        }

    }

    /**
     * When effects[index] has a nonzero first entry, places the next pooled effect actor at the
     * owner plus the offset plus a random jitter of up to 7 pixels per axis, copies the pair into
     * its params and restarts it. Returns true (stop) when the entry is empty or is the last one,
     * and false when more entries follow.
     */
    public boolean spawnEffect(Actor owner, int offsetX, int offsetY, short[][] effects, int index) {
        boolean done = true;
        if (effects[index][0] != 0) {
            this.effectSprites[this.effectIndex].posX = owner.posX + offsetX + GameUtil.randomRange(-7, 7);
            this.effectSprites[this.effectIndex].posY = owner.posY + offsetY + GameUtil.randomRange(-7, 7);
            this.effectSprites[this.effectIndex].params[0] = effects[index][0];
            this.effectSprites[this.effectIndex].params[1] = effects[index][1];
            this.effectSprites[this.effectIndex].setAnim(0, true);
            ++this.effectIndex;
            if (index + 1 < effects.length) {
                done = false;
            }
        }

        return done;
    }

    /**
     * Operand kinds: 1 reads a system value, 2 reads Game.vars[value], and any other kind returns
     * value as a literal. For example (2, 5) returns Game.vars[5].
     */
    public int resolveValue(int kind, int value) {
            switch (kind) {
                case 1:
                    value = this.systemValue(value);
                    break;
                case 2:
                    value = Game.vars[value];
                    break;
            }

            return value;
    }

    /**
     * Blocking: restarts the sprite's current animation and plays it centred on a black screen at
     * 60 ms per frame until it finishes, then flashes the screen seven times in colour mode anim.
     */
    public void playSpriteAnim(int spriteIndex, int anim) {
        Graphics graphics = Game.canvas.getGraphics();
        int cx = this.screenW / 2;
        int cy = this.screenH / 2;
        this.sprites[spriteIndex].setAnim(this.sprites[spriteIndex].animId, true);

        while (!this.sprites[spriteIndex].animFinished) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenW, this.screenH);
            this.sprites[spriteIndex].sprite.draw(Game.graphics, cx, cy, this.sprites[spriteIndex].flipX, this.sprites[spriteIndex].flipY, this.sprites[spriteIndex].frameData);
            this.sprites[spriteIndex].advanceFrame();
            Game.canvas.flush();
            Game.sleep(60L);
        }

        this.flashScreen(graphics, 7, anim);
    }

    /**
     * Eight checks against the tile under (x, y), in this order: left, right, up, down, up-left,
     * down-left, up-right, down-right, using offsets of 25 horizontally, 20 up and 30 down.
     * checkTriggers reads the slots in the same order with the same offsets.
     */
    public boolean[] neighbourBlocks(int x, int y) {
        int tile = this.tileAt(x, y);
        return new boolean[]{this.isBlockedAt(x - 10 - 15, y, tile), this.isBlockedAt(x + 10 + 15, y, tile), this.isBlockedAt(x, y - 20, tile), this.isBlockedAt(x, y + 30, tile), this.isBlockedAt(x - 10 - 15, y - 20, tile), this.isBlockedAt(x - 10 - 15, y + 30, tile), this.isBlockedAt(x + 10 + 15, y - 20, tile), this.isBlockedAt(x + 10 + 15, y + 30, tile)};
    }

    /**
     * Converts pixels to tile coordinates by integer division (x 40 with 16-pixel tiles is column
     * 2). Negative coordinates or an index past the block array give 9, and a missing map or
     * collision layer gives 8.
     */
    public int tileAt(int x, int y) {
        byte tile;
        if (this.tileMap != null && this.tileMap.collisionLayer != null) {
            int tx = x / this.tileMap.tileWidth;
            int ty = y / this.tileMap.tileHeight;
            tile = x < 0 || y < 0 || this.tileMap.mapWidth * ty + tx >= this.tileMap.collisionLayer.blocks.length ? 9 : this.tileMap.collisionLayer.blocks[tx + ty * this.tileMap.mapWidth];
        } else {
            tile = 8;
        }

        return tile;
    }

    /**
     * Grants quest rewards: reaching the last level or beyond marks the quest done, and rewards
     * are paid only when level is above the stored stage, using the reward row level - 1. Calling
     * again with the same level pays nothing. For example, stage 1 and level 2 pay row 1 and store
     * 2.
     */
    public void giveReward(int rewardId, int level) {
        UnitData unit = ItemDatabase.getItem(1, rewardId);
        int length = unit.rewardGold.length;
        int reached = Game.questStage[rewardId];
        if (level >= length) {
            Game.questDone[rewardId] = true;
        }

        if (level > reached) {
            Game.questStage[rewardId] = level;
            if (level > 0) {
                int rewardIndex = level - 1;
                // The message text is built from segments separated by '|' for GameUi.showMessage.
                StringBuffer buffer = new StringBuffer();
                buffer.append("任务奖励|");
                if (unit.rewardGold[rewardIndex] > 0) {
                    buffer.append(new StringBuffer().append("银两:").append(unit.rewardGold[rewardIndex]).append("|").toString());
                    Game.playerData.addGold(unit.rewardGold[rewardIndex]);
                }

                if (unit.rewardExp[rewardIndex] > 0) {
                    buffer.append(new StringBuffer().append("经验:").append(unit.rewardExp[rewardIndex]).append("|").toString());
                }

                if (unit.rewardItemIds[rewardIndex] > 0) {
                    UnitData item = ItemDatabase.getItem(1, unit.rewardItemIds[rewardIndex]);
                    buffer.append(new StringBuffer().append(item.name).append("X").append(unit.rewardItemCounts[rewardIndex]).append("|").toString());
                    Game.playerData.addItem(unit.rewardItemIds[rewardIndex], unit.rewardItemCounts[rewardIndex]);
                }

                if (unit.rewardEquipIds[rewardIndex] > 0) {
                    UnitData reward = ItemDatabase.getItem(0, unit.rewardEquipIds[rewardIndex]);
                    buffer.append(new StringBuffer().append(reward.name).append("X").append(unit.rewardEquipCounts[rewardIndex]).append("|").toString());
                    Game.playerData.addEquip(unit.rewardEquipIds[rewardIndex], unit.rewardEquipCounts[rewardIndex]);
                }

                GameUi.showMessage(Game.graphics, buffer.toString(), -1, 0);

                // Every party hero gets the row's experience, and the global gold counter also
                // rises by goldPerReward.
                for (int i5 = 0; i5 < Game.playerData.heroCount; ++i5) {
                    Game.playerData.heroes[i5].levelUp(unit.rewardExp[rewardIndex], false);
                }

                Game.gold += Game.goldPerReward;
            }
        }

    }

    /**
     * Reverse of releaseResources: prepares the tile map again, loads the sheets if they were
     * released, re-binds every sprite to its sheet by typeId and loads the sheet images.
     */
    public void loadResources() {
        int i = 0;
        if (this.tileMap != null) {
            this.tileMap.prepare();
        }

        try {
            if (this.animBanks == null) {
                this.animBanks = SpriteSheet.loadAll(this.animMasks);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        for (int i2 = 0; i2 < this.spriteCount; ++i2) {
            this.sprites[i2].sprite = this.animBanks[this.sprites[i2].typeId];
        }

        for (; i < this.animBanks.length; ++i) {
            if (this.animBanks[i] != null) {
                this.animBanks[i].loadImage();
            }
        }

    }

    /**
     * Frees images and sheet banks while the world object is kept; animBanks becomes null so
     * loadResources loads the banks again.
     */
    public void releaseResources() {
        int i = 0;
        GameUi.releaseSparkles();
        if (this.tileMap != null) {
            this.tileMap.release();
        }

        for (int i2 = 0; i2 < this.animBanks.length; ++i2) {
            if (this.animBanks[i2] != null) {
                this.animBanks[i2].unloadImage();
                this.animBanks[i2] = null;
            }
        }

        this.animBanks = null;

        for (; i < this.spriteCount; ++i) {
            (this.sprites[i]).sprite.release();
            (this.sprites[i]).sprite = null;
        }

        GameUi.releaseSprites();
    }

    /**
     * Reuses the newest non-interactive actor of the template's type when one exists, otherwise
     * appends a copy, growing every sprite array by 10 when full. drawList and sortedSprites are
     * reallocated to the same length because sortSprites can write up to spriteCount entries into
     * them. The actor is then placed through setSprite.
     */
    public Actor addSprite(Actor template, int anim, int x, int y) {
        Actor newActor = this.findSprite(template.typeId, true);
        if (newActor == null) {
            newActor = template.copy();
            if (this.sprites.length == this.spriteCount) {
                Actor[] newSprites = new Actor[this.spriteCount + 10];
                System.arraycopy(this.sprites, 0, newSprites, 0, this.sprites.length);
                this.sprites = null;
                this.sprites = newSprites;
                this.drawList = new Actor[newSprites.length];
                this.sortedSprites = new Actor[newSprites.length];
            }

            newActor.subType = (short) this.spriteCount;
            this.sprites[this.spriteCount] = newActor;
            ++this.spriteCount;
        }

        this.setSprite(newActor, anim, x, y);
        return newActor;
    }

    /**
     * Tears down the whole world: map, strings, sheets, every actor in all lists, scripts and the
     * cursor stack, with loading progress between groups. Static fields such as the id stack and
     * particles are left as they are, and the world cannot be used afterwards.
     */
    public void dispose() {
        int i = 0;
        if (this.tileMap != null) {
            this.tileMap.dispose();
            this.tileMap = null;
        }

        this.animMasks = null;
        this.layerIndex = null;
        GameUi.showLoadingScreen(0);
        int i2;
        if (this.strings != null) {
            for (i2 = 0; i2 < this.strings.length; ++i2) {
                this.strings[i2] = null;
            }

            this.strings = null;
        }

        if (this.animBanks != null) {
            for (i2 = 0; i2 < this.animBanks.length; ++i2) {
                if (this.animBanks[i2] != null) {
                    this.animBanks[i2].release();
                }

                this.animBanks[i2] = null;
            }

            this.animBanks = null;
        }

        GameUi.showLoadingScreen(2);
        if (this.sprites != null) {
            for (i2 = 0; i2 < this.sprites.length; ++i2) {
                if (this.sprites[i2] != null) {
                    this.sprites[i2].dispose();
                }

                this.sprites[i2] = null;
            }

            this.sprites = null;
        }

        if (this.drawList != null) {
            for (i2 = 0; i2 < this.drawList.length; ++i2) {
                if (this.drawList[i2] != null) {
                    this.drawList[i2].dispose();
                }

                this.drawList[i2] = null;
            }

            this.drawList = null;
        }

        if (this.sortedSprites != null) {
            for (i2 = 0; i2 < this.sortedSprites.length; ++i2) {
                if (this.sortedSprites[i2] != null) {
                    this.sortedSprites[i2].dispose();
                }

                this.sortedSprites[i2] = null;
            }

            this.sortedSprites = null;
        }

        if (this.effectSprites != null) {
            for (i2 = 0; i2 < this.effectSprites.length; ++i2) {
                if (this.effectSprites[i2] != null) {
                    this.effectSprites[i2].dispose();
                }

                this.effectSprites[i2] = null;
            }

            this.effectSprites = null;
        }

        GameUi.showLoadingScreen(6);
        if (this.scripts != null) {
            for (i2 = 0; i2 < this.scripts.length; ++i2) {
                if (this.scripts[i2] != null) {
                    for (int i3 = 0; i3 < this.scripts[i2].length; ++i3) {
                        this.scripts[i2][i3] = null;
                    }

                    this.scripts[i2] = null;
                }
            }

            this.scripts = (short[][][]) null;
        }

        if (this.currentScript != null) {
            for (i2 = 0; i2 < this.currentScript.length; ++i2) {
                this.currentScript[i2] = null;
            }

            this.currentScript = (short[][]) null;
        }

        if (this.scriptEnds != null) {
            for (i2 = 0; i2 < this.scriptEnds.length; ++i2) {
                this.scriptEnds[i2] = null;
            }
        }

        GameUi.showLoadingScreen(10);
        if (this.branchIds != null) {
            for (i2 = 0; i2 < this.branchIds.length; ++i2) {
                this.branchIds[i2] = null;
            }

            this.branchIds = (byte[][]) null;
        }

        if (this.branchCode != null) {
            for (i2 = 0; i2 < this.branchCode.length; ++i2) {
                this.branchCode[i2] = null;
            }

            this.branchCode = (short[][]) null;
        }

        this.scriptCode = null;
        if (this.scriptStack != null) {
            for (i2 = 0; i2 < this.scriptStack.length; ++i2) {
                this.scriptStack[i2] = null;
            }

            this.scriptStack = (short[][]) null;
        }

        this.scriptPosStack = null;
        this.heroSprite = null;

        for (; i < this.slotSprites.length; ++i) {
            this.slotSprites[i] = null;
        }

        this.slotSprites = null;
    }

    /**
     * Runs a 45-frame wipe over a 23x23 grid of 16-pixel cells. Opening clears the black-fill bit,
     * redraws the scene each frame and shrinks black squares to reveal it; closing grows the
     * squares over the last image and, at the end, sets the black-fill effect so later frames stay
     * black.
     */
    public void transition(boolean opening, int style) {
        Graphics graphics = Game.graphics;
        if (opening) {
            this.effectFlags &= -2;
        }

        int mode;
        if (opening) {
            mode = 5;
        } else {
            mode = 6;
        }

        int frame = 0;

        while (true) {
            int next = frame + 1;
            if (frame >= 45) {
                if (!opening) {
                    this.effectsOn = true;
                    this.effectFlags |= 1;
                    this.curtainHeight = 0;
                }

                return;
            }

            if (opening) {
                this.drawScene(graphics);
            }

            int offsetY;
            int offsetX;
            offsetX = offsetY = 0;
            graphics.setColor(0);

            // The row and column offsets lag cells further down-right, so the wipe sweeps
            // diagonally. Each square is inset by t + sum, and a size of zero or less draws
            // nothing in MIDP. Example: opening at next 10, row 3, col 2 gives sum -5, inset 5 and
            // size 6.
            for (int row = 0; row < 23; ++row) {
                offsetY = 0;
                if (mode != 1 && mode != 5 && mode != 6) {
                    if (mode == 2 || mode == 7 || mode == 8) {
                        offsetY = row;
                    }
                } else {
                    offsetY = -row;
                }

                for (int col = 0; col < 23; ++col) {
                    offsetX = 0;
                    if (mode != 3 && mode != 5 && mode != 7) {
                        if (mode == 4 || mode == 6 || mode == 8) {
                            offsetX = col;
                        }
                    } else {
                        offsetX = -col;
                    }

                    int sum = offsetX + offsetY;
                    int t;
                    if (opening) {
                        t = next;
                    } else {
                        // While closing, t falls from 21 toward -22, so the insets shrink and the
                        // squares grow.
                        t = 22 - next;
                    }

                    graphics.fillRect(col * 16 - 4 + t + sum, row * 16 - 4 + t + sum, 16 - (t + sum) * 2, 16 - (t + sum) * 2);
                }
            }

            this.drawLetterbox(graphics);
            Game.canvas.flush();
            Game.sleep(60L);
            frame = next;
        }
    }

    /**
     * Advances the animation of every on-screen sprite that no track names, since runKeyframes
     * already sets the frames of tracked sprites.
     */
    public void animateUntracked(short[][] tracks) {
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i].onScreen) {
                int j = 0;
                boolean found = false;

                while (true) {
                    if (j < tracks.length) {
                        if (this.sprites[i].subType != tracks[j][0]) {
                            ++j;
                            continue;
                        }

                        found = true;
                    }

                    if (!found) {
                        this.sprites[i].advanceFrame();
                    }
                    break;
                }
            }
        }

    }

    /**
     * Resets the op cursor and walks frames 0 to frame - 1, skipping, without running, the op of
     * every key that fires in them: each op is preceded by its size in bytes, and half of that
     * size is skipped. Sprite positions are not replayed here; the next runKeyframes call moves
     * them.
     */
    public void fastForward(short[][] tracks, int frame) {
        this.scriptPos = 1;

        for (int f = 0; f < frame; ++f) {
            for (int track = 0; track < tracks.length; ++track) {
                short[] keys = tracks[track];
                for (int k = 1; k < keys.length; k += 5) {
                    if (f == keys[k + 0] && keys[k + 4] > -1) {
                        this.skipOps(this.readInt() >> 1);
                    }
                }
            }
        }

    }

    /**
     * Remembers the previous target so playScript can restore it when the cutscene ends.
     */
    public void setCameraTarget(Actor target) {
        this.prevCameraTarget = this.cameraTarget;
        this.cameraTarget = target;
    }

    /**
     * Blocking: moves the actor and animates the scene each 60 ms frame while its flag 10 is set;
     * ops 16 and 17 set that flag.
     */
    public void playUntilFlag(Actor actor) {
        while (actor.getFlag(10)) {
            actor.updatePosition();
            this.updateSpritesOnly();
            this.drawScene(Game.graphics);
            Game.canvas.flush();
            Game.sleep(60L);
        }

    }

    /**
     * Blocking: animates the whole scene until the actor's current animation finishes.
     */
    public void waitUntilDone(Actor actor) {
        while (!actor.animFinished) {
            this.updateSpritesOnly();
            this.drawScene(Game.graphics);
            Game.canvas.flush();
            Game.sleep(60L);
        }

    }

    /**
     * Spawns effect actors around an actor. A chest uses its eight params as four pairs and starts
     * at slot 0 on the neighbours; other actors use their waypoints, with slot 0 spawned on the
     * actor itself. Neighbours are tried in neighbourBlocks order, and the slot moves on only for
     * neighbours whose check is true. Spawning stops at the first empty entry or after the last
     * one.
     */
    public void checkTriggers(Actor actor) {
        boolean[] blocked = this.neighbourBlocks(actor.posX, actor.posY);
        int slot = 0;
        short[][] effects;
        if ((actor.flags & Actor.FLAG_CHEST) != 0) {
            effects = new short[][]{{actor.params[0], actor.params[1]}, {actor.params[2], actor.params[3]}, {actor.params[4], actor.params[5]}, {actor.params[6], actor.params[7]}};
        } else {
            effects = actor.waypoints;
        }

        if ((actor.flags & Actor.FLAG_CHEST) == 0) {
            if (this.spawnEffect(actor, 0, 0, effects, 0)) {
                return;
            }

            slot = 1;
        }

        if (blocked[0]) {
            if (this.spawnEffect(actor, -25, 0, effects, slot)) {
                return;
            }

            ++slot;
        }

        if (blocked[1]) {
            if (this.spawnEffect(actor, 25, 0, effects, slot)) {
                return;
            }

            ++slot;
        }

        if (blocked[2]) {
            if (this.spawnEffect(actor, 0, -20, effects, slot)) {
                return;
            }

            ++slot;
        }

        if (blocked[3]) {
            if (this.spawnEffect(actor, 0, 30, effects, slot)) {
                return;
            }

            ++slot;
        }

        if (blocked[4]) {
            if (this.spawnEffect(actor, -25, -20, effects, slot)) {
                return;
            }

            ++slot;
        }

        if (blocked[5]) {
            if (this.spawnEffect(actor, -25, 30, effects, slot)) {
                return;
            }

            ++slot;
        }

        if (blocked[6]) {
            if (this.spawnEffect(actor, 25, -20, effects, slot)) {
                return;
            }

            ++slot;
        }

        if (blocked[7] && !this.spawnEffect(actor, 25, 30, effects, slot)) {
            int nextSlot = slot + 1;
        }

    }

    /**
     * Uses the first table row whose key is a prefix of text; only levels 1 to 3 set the path, and
     * a non-numeric level throws NumberFormatException.
     */
    public void setSunShine(String text) {
        int i = 0;

        while (i < Game.sunShineTable.length) {
            if (!text.startsWith(Game.sunShineTable[i][0])) {
                ++i;
                continue;
            }

            int level = Integer.parseInt(Game.sunShineTable[i][1]);
            if (level > 0 && level < 4) {
                sunShinePath = new StringBuffer().append("/sunShine").append(Game.sunShineTable[i][1]).append(".png").toString();
            }
            break;
        }

    }

    /**
     * Runs every branch that lists triggerId, in table order, once for each time the id appears.
     * The caller's cursor is saved and restored around each branch, and scriptStop is cleared
     * first so an earlier stop does not block it.
     */
    public void triggerEvent(int triggerId) {
        if (this.branchIds != null) {
            for (int i2 = 0; i2 < this.branchIds.length; ++i2) {
                for (int i3 = 0; i3 < this.branchIds[i2].length; ++i3) {
                    if (triggerId == this.branchIds[i2][i3]) {
                        this.pushScript();
                        this.scriptCode = this.branchCode[i2];
                        this.scriptPos = 0;
                        this.scriptStop = false;
                        this.runBranch();
                        this.popScript();
                    }
                }
            }
        }

    }

    /**
     * Reads a (kind, index) destination pair and stores value in Game.vars at the index; the kind
     * short is not checked.
     */
    public void storeResult(int value) {
        this.readInt();
        Game.vars[this.readInt()] = value;
    }

    /**
     * System values for operand kind 1: 0 is the frame counter, 1 to 9 are the event arguments, 10
     * to 23 test key bit 1 << (kind - 10) (kind 14 tests 16), and 30 to 33 report game state.
     * Unknown kinds return the kind itself, so 40 returns 40.
     */
    public int systemValue(int kind) {
        int value = kind;
        switch (kind) {
            case 0:
                value = this.frameCount;
                break;
            case 1:
                value = this.eventArg1;
                break;
            case 2:
                value = this.eventArg2;
                break;
            case 3:
                value = this.eventArg3;
                break;
            case 4:
                value = this.eventArg4;
                break;
            case 5:
                value = this.eventArg5;
                break;
            case 6:
                value = this.eventArg6;
                break;
            case 7:
                value = this.eventArg7;
                break;
            case 8:
                value = this.eventArg8;
                break;
            case 9:
                value = this.eventArg9;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                if (GameScreen.isKeyHeld(1 << kind - 10)) {
                    value = 1;
                } else {
                    value = 0;
                }
                break;
            case 24:
                value = 360;
                break;
            case 25:
                value = 360;
                break;
            case 26:
                value = 0;
                break;
            case 27:
            case 28:
                value = 0;
                break;
            case 29:
                value = 14;
                break;
            case 30:
                if (Game.skipBattle) {
                    value = 1;
                } else {
                    value = 0;
                }
                break;
            case 31:
                value = hasRoleNamed("墨离");
                break;
            case 32:
                value = Game.heroes[0].level;
                break;
            case 33:
                value = 1;
        }

        return value;
    }

    public void skipOps(int count) {
        this.scriptPos += count;
    }

    /**
     * Interprets one opcode, reading its operands from the cursor in order. Java evaluates
     * arguments left to right, so in nested calls the leftmost readValue consumes the first
     * operand. Each value operand is a (kind, value) pair of two shorts. Destinations are (kind,
     * index) pairs, and kind 2 means a variable. When a destination is not kind 2, the op skips
     * its remaining operands by count: 2 shorts per value.
     */
    public void execOp(int op) {
        switch (op) {
            case 0: {
                // -1 clears the screen, -2 resets the hero's facing and returns the camera to it,
                // and any other value is passed to Game.followSprite.
                int result = this.readValue();
                if (result == -1) {
                    GameScreen.clearScreen();
                } else if (result == -2) {
                    if (this.heroSprite != null) {
                        this.heroSprite.direction = 0;
                        this.heroSprite.setDirectionFromTile();
                    }

                    this.refreshSprites();
                    this.setCameraTarget(this.heroSprite);
                } else {
                    Game.followSprite(result);
                }
                break;
            }
            case 1: {
                int varId = this.readInt();
                int dest = this.readInt();
                if (varId == 2) {
                    Game.vars[dest] = this.readValue();
                } else {
                    this.skipOps(2);
                }

                // Re-evaluates the variable-driven sprite animations, since the assignment may
                // change which one matches.
                this.initTriggers();
                break;
            }
            case 2: {
                int varId = this.readInt();
                int dest = this.readInt();
                if (varId == 2) {
                    Game.vars[dest] = GameUtil.randomRange(this.readValue(), this.readValue());
                } else {
                    this.skipOps(4);
                }
                break;
            }
            case 3: {
                int varId = this.readInt();
                int dest = this.readInt();
                if (varId == 2) {
                    Game.vars[dest] = this.applyOp(this.readValue(), this.readValue(), this.readValue());
                } else {
                    this.skipOps(6);
                }
                break;
            }
            case 4: {
                this.readInt();
                // If/else layout: a condition, then a block of one short, a count and (size, op)
                // pairs for the true case, then a block of the same shape for the false case.
                // skipArray passes over the block that is not taken. A stop request ends the taken
                // block early.
                if (this.evalCondition()) {
                    this.readInt();
                    int count = this.readInt();

                    for (int i2 = 0; i2 < count && !this.scriptStop; ++i2) {
                        this.readInt();
                        this.execOp(this.readInt());
                    }

                    this.skipArray();
                } else {
                    this.skipArray();
                    this.readInt();
                    int count = this.readInt();

                    for (int i2 = 0; i2 < count && !this.scriptStop; ++i2) {
                        this.readInt();
                        this.execOp(this.readInt());
                    }
                }
                break;
            }
            case 5:
                // Points the camera at the sprite whose index the operand gives.
                this.setCameraTarget(this.sprites[this.readValue()]);
                break;
            case 6:
                this.heroSprite = this.sprites[this.readValue()];
                this.setCameraTarget(this.heroSprite);
                break;
            case 7: {
                int spriteId = this.readValue();
                // Operands: sprite, animation, x, y.
                this.setSprite(this.sprites[spriteId], this.readValue(), this.readValue(), this.readValue());
                break;
            }
            case 8: {
                int spriteId = this.readValue();
                this.sprites[spriteId].interactive = true;
                this.sprites[spriteId].active = true;
                // Starts the animation without waiting for it, unlike op 18.
                this.sprites[spriteId].setAnim(this.readValue(), false);
                break;
            }
            case 9: {
                this.readInt();
                int dest = this.readInt();
                // Stores the sprite's current animation id in the destination variable.
                Game.vars[dest] = this.sprites[this.readValue()].animId;
                break;
            }
            case 10: {
                int spriteId = this.readValue();
                // Teleports a sprite and keeps its old position in prevX and prevY.
                this.sprites[spriteId].prevX = this.sprites[spriteId].posX;
                this.sprites[spriteId].prevY = this.sprites[spriteId].posY;
                this.sprites[spriteId].posX = this.readValue();
                this.sprites[spriteId].posY = this.readValue();
                break;
            }
            case 11: {
                this.readInt();
                // Two destination pairs, one for x and one for y, come before the sprite operand.
                int destX = this.readInt();
                this.readInt();
                int destY = this.readInt();
                int spriteId = this.readValue();
                Game.vars[destX] = this.sprites[spriteId].posX;
                Game.vars[destY] = this.sprites[spriteId].posY;
                break;
            }
            case 12:
                this.sprites[this.readValue()].setFlag(this.readValue(), this.readValue() != 0);
                break;
            case 13:
                this.readInt();
                Game.vars[this.readInt()] = this.sprites[this.readValue()].getFlag(this.readValue()) ? 1 : 0;
                break;
            case 14:
                this.sprites[this.readValue()].setParam(this.readValue(), this.readValue());
                break;
            case 15:
                this.readInt();
                Game.vars[this.readInt()] = this.sprites[this.readValue()].getParam(this.readValue());
                break;
            // Starts a move toward a target: each axis velocity is speed with the sign pointing at
            // the target. Example: position (10, 50), target (40, 20), speed 3 give velocity (3,
            // -3). An axis already on target gets the negative sign.
            case 16: {
                int spriteId = this.readValue();
                this.sprites[spriteId].setFlag(10, true);
                this.sprites[spriteId].targetX = this.readValue();
                this.sprites[spriteId].targetY = this.readValue();
                this.sprites[spriteId].speed = this.readValue();
                if (this.sprites[spriteId].posX < this.sprites[spriteId].targetX) {
                    this.sprites[spriteId].velX = Math.abs(this.sprites[spriteId].speed);
                } else {
                    this.sprites[spriteId].velX = -Math.abs(this.sprites[spriteId].speed);
                }

                if (this.sprites[spriteId].posY < this.sprites[spriteId].targetY) {
                    this.sprites[spriteId].velY = Math.abs(this.sprites[spriteId].speed);
                } else {
                    this.sprites[spriteId].velY = -Math.abs(this.sprites[spriteId].speed);
                }
                break;
            }
            case 17: {
                int spriteId = this.readValue();
                this.sprites[spriteId].setFlag(10, true);
                this.sprites[spriteId].targetX = this.readValue();
                this.sprites[spriteId].targetY = this.readValue();
                this.sprites[spriteId].speed = this.readValue();
                if (this.sprites[spriteId].posX < this.sprites[spriteId].targetX) {
                    this.sprites[spriteId].velX = Math.abs(this.sprites[spriteId].speed);
                } else {
                    this.sprites[spriteId].velX = -Math.abs(this.sprites[spriteId].speed);
                }

                if (this.sprites[spriteId].posY < this.sprites[spriteId].targetY) {
                    this.sprites[spriteId].velY = Math.abs(this.sprites[spriteId].speed);
                } else {
                    this.sprites[spriteId].velY = -Math.abs(this.sprites[spriteId].speed);
                }

                // Same as op 16, but blocks until the move ends.
                this.playUntilFlag(this.sprites[spriteId]);
                break;
            }
            case 18: {
                int spriteId = this.readValue();
                this.sprites[spriteId].interactive = true;
                this.sprites[spriteId].active = true;
                this.sprites[spriteId].setAnim(this.readValue(), true);
                this.waitUntilDone(this.sprites[spriteId]);
                break;
            }
            case 19:
                this.addSprite(this.sprites[this.readValue()], this.readValue(), this.readValue(), this.readValue());
                break;
            case 20:
                this.addSprite(this.sprites[this.readValue()], this.readValue(), this.readValue(), this.readValue());
                break;
            case 21:
                this.sprites[this.readValue()].setInteractive(false);
                break;
            case 22: {
                this.readInt();
                int dest = this.readInt();
                // Finds a non-interactive instance of the given sprite's type; the result is its
                // index, or -1 if there is none.
                Actor found = this.findSprite(this.sprites[this.readValue()].typeId, true);
                Game.vars[dest] = found == null ? -1 : found.subType;
                break;
            }
            case 23: {
                this.readInt();
                int dest = this.readInt();
                Actor found = this.findSprite(this.readValue(), true);
                Game.vars[dest] = found == null ? -1 : found.subType;
                break;
            }
            case 24:
                // Nested cutscene: the first operand, when 1, enables fades, and the second is the
                // script index.
                this.playScript(this.readValue() == 1, this.readValue());
                break;
            case 25: {
                int mapIndex = this.readValue();
                int mapX = this.readValue();
                int mapY = this.readValue();
                int facing = this.readValue();
                // The facing value is offset by 8 while Actor.state is 2, matching the animation
                // ids of 8 and up used by setSprite for that state.
                Game.changeScene(mapIndex, mapX, mapY, Actor.state == 2 ? facing + 8 : facing);
                break;
            }
            case 26: {
                if (Battle.inBattle) {
                    GameUi.drawHeader(Game.graphics);
                } else {
                    this.drawScene(Game.graphics);
                }

                String title = this.strings[this.readValue()];
                // Operand order: title string, portrait, line, body string.
                this.showMessage(this.readValue(), this.readValue(), title, this.strings[this.readValue()]);
                break;
            }
            case 27: {
                if (Battle.inBattle) {
                    GameUi.drawHeader(Game.graphics);
                } else {
                    this.drawScene(Game.graphics);
                }

                int line = this.readValue();
                GameUi.showMessage(Game.graphics, this.strings[this.readValue()], line, 1);
                break;
            }
            case 28: {
                this.drawScene(Game.graphics);
                int titleStyle = this.readValue();
                // Size 150, giving a centred square box; for example screenW 360 puts its left
                // edge at 105.
                int size = Math.min(150, 360);
                GameUi.showMultiLineMessage(this, Game.graphics, this.strings[this.readValue()], 100, titleStyle, (this.screenW - size) / 2, (this.screenH - size) / 2, size, size, 19, 19);
                break;
            }
            case 29:
                // Consumes nine value operands without acting on them.
                for (int i2 = 0; i2 < 9; ++i2) {
                    this.readValue();
                }
                break;
            case 30:
                this.playSpriteAnim(this.readValue(), this.readValue());
                break;
            case 31:
            case 32:
                // Op 31 opens and op 32 closes; the style operand is read to advance the cursor.
                this.transition(op == 31, this.readValue());
                break;
            case 33:
                GameScreen.timeScale = this.readValue();
                GameUtil.vibrate(500);
                break;
            case 34:
            case 35: {
                // Operand is a bit number: for example 2 sets or clears value 4, which is snow.
                // Setting bit 4 (value 16) also prepares sparkles, and the scene is redrawn once.
                // Clearing switches effects off only when no bits remain.
                int bit = this.readValue();
                if (op == 34) {
                    this.effectFlags = 1 << bit | this.effectFlags;
                    this.effectsOn = true;
                    if ((this.effectFlags & 16) != 0) {
                        GameUi.initSparkles();
                    }

                    this.drawScene(Game.graphics);
                    Game.canvas.flush();
                    Game.sleep(50L);
                } else {
                    this.effectFlags = ~(1 << bit) & this.effectFlags;
                    if (this.effectFlags == 0) {
                        this.effectsOn = false;
                    }
                }
                break;
            }
            case 36:
                this.readValue();
                this.scriptStop = true;
                break;
            case 37: {
                int varId = this.readInt();
                int dest = this.readInt();
                // In the variable case, two shorts and two values are read to advance the cursor
                // before the menu string is read, which adds up to the same 8 shorts the other
                // case skips.
                if (varId == 2) {
                    this.skipOps(2);
                    this.readValue();
                    this.drawScene(Game.graphics);
                    this.readValue();
                    Game.vars[dest] = GameUi.showChoiceMenu(0, null, this.strings[this.readValue()], true, null);
                } else {
                    this.skipOps(8);
                }
                break;
            }
            case 38: {
                int varId = this.readInt();
                int dest = this.readInt();
                if (varId == 2) {
                    // Stores 1 when the dialog is confirmed and 0 otherwise.
                    Game.vars[dest] = GameUi.showConfirmDialog(Game.graphics, this.strings[this.readValue()], false) ? 1 : 0;
                } else {
                    this.skipOps(2);
                }
                break;
            }
            case 39:
                GameUtil.releaseSound();
                if (GameUtil.soundOn) {
                    GameUtil.playSoundById(GameUtil.currentSoundId, GameUtil.soundLooping);
                } else {
                    GameUtil.releaseSound();
                }
                break;
            case 40:
                // The second argument passed is true when the second operand is 0.
                GameUtil.playSoundById(this.readValue(), this.readValue() == 0);
                break;
            case 41: {
                int bannerId = this.readValue();
                String text = this.strings[this.readValue()];
                // Only negative banner ids show a CG scene; other ids just consume their operands.
                if (bannerId < 0) {
                    GameUi.showCgScene(bannerId, text);
                }
                break;
            }
            case 42: {
                // The result is 1 when bit promptId of Game.flagMask is already set; otherwise it
                // comes from applyPurchase, with code 6 for prompt 0 and 14 for any other prompt.
                int dest = this.readDest();
                String prompt = this.strings[this.readValue()];
                int promptId = this.readValue();
                Game.vars[dest] = 0;
                if ((Game.flagMask & 1 << promptId) != 0) {
                    Game.vars[dest] = 1;
                } else if (GameUi.applyPurchase(Game.graphics, promptId == 0 ? 6 : 14)) {
                    Game.vars[dest] = 1;
                }
                break;
            }
            case 43:
                // The note number is stored as a 1-based string and unlocked with a 0-based index.
                GameUtil.unlockNote(Integer.parseInt(this.strings[this.readValue()]) - 1);
                break;
            case 46:
            case 47:
                GameUi.showHelpText(Game.graphics, this.strings[this.readValue()], op == 47);
                break;
            case 48:
                Game.destroy();
                break;
            case 50:
                GameUi.showTextPageMessage(Game.graphics, this.strings[this.readValue()], 16711680, true, false);
                Game.changeScene(0, -1, -1, -1);
                break;
            case 51: {
                int dest = this.readDest();
                // Stores the id of the item in equipment slot 0, or -1 when the slot is empty.
                UnitData item = Game.heroes[this.readValue()].getEquipItem(0);
                if (item == null) {
                    Game.vars[dest] = -1;
                } else {
                    Game.vars[dest] = item.id;
                }
                break;
            }
            case 52:
                Game.heroes[this.readValue()].unequipSlot(0);
                break;
            case 53: {
                int dest = this.readDest();
                Game.vars[dest] = Game.heroes[this.readValue()].bonusAttack;
                break;
            }
            case 54:
                Game.heroes[this.readValue()].bonusAttack += this.readValue();
                break;
            case 55:
                this.storeResult(Game.playerData.getGold());
                break;
            case 56:
                Game.playerData.addGold(this.readValue());
                break;
            case 57: {
                int dest = this.readDest();
                Combatant hero = Game.heroes[this.readValue()];
                int stat = -1;
                // Stat ids: 0 and 1 attack, 2 hp, 3 rage, 5 defence, 6 crit, 7 dodge; other ids,
                // including 4, store -1.
                switch (this.readValue()) {
                    case 0:
                        stat = hero.baseAttackHigh;
                        break;
                    case 1:
                        stat = hero.baseAttackLow;
                        break;
                    case 2:
                        stat = hero.baseHp;
                        break;
                    case 3:
                        stat = hero.baseRage;
                        break;
                    case 5:
                        stat = hero.baseDefense;
                        break;
                    case 6:
                        stat = hero.baseCritGain;
                        break;
                    case 7:
                        stat = hero.baseDodgeGain;
                        break;
                    default:
                        break;
                }

                Game.vars[dest] = stat;
                break;
            }
            case 58: {
                Hero hero = Game.heroes[this.readValue()];
                int statId = this.readValue();
                int amount = this.readValue();
                switch (statId) {
                    case 0:
                        hero.bonusAttackHigh += amount;
                        break;
                    case 1:
                        hero.bonusAttackLow += amount;
                        break;
                    case 2:
                        hero.bonusHp += amount;
                        break;
                    case 3:
                        hero.bonusRage += amount;
                        break;
                    case 5:
                        hero.bonusDefense += amount;
                        break;
                    case 6:
                        hero.bonusCrit += amount;
                        break;
                    case 7:
                        hero.bonusDodge += amount;
                        break;
                    default:
                        break;
                }

                // Recomputes the hero's stats after the bonus has changed.
                hero.refreshStats();
                break;
            }
            case 59: {
                int dest = this.readDest();
                int count = Game.playerData.getCount(this.readValue(), this.readValue());
                Game.vars[dest] = count;
                break;
            }
            case 60: {
                int kind = this.readValue();
                int itemId = this.readValue();
                int amount = this.readValue();
                // Kind 0 is equipment and kind 1 is items; a negative amount removes that many, a
                // positive amount adds.
                switch (kind) {
                    case 0:
                        if (amount < 0) {
                            Game.playerData.removeEquip((short) itemId, -amount);
                        } else {
                            Game.playerData.addEquip(itemId, amount);
                        }
                        break;
                    case 1:
                        if (amount < 0) {
                            Game.playerData.consumeItem(itemId, -amount);
                        } else {
                            Game.playerData.addItem(itemId, amount);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 61:
                Game.heroes[this.readValue()].exp += this.readValue();
                break;
            case 62:
                Game.heroes[this.readValue()].learnSkill((short) this.readValue());
                Game.playerData.refreshHeroes();
                break;
            case 63: {
                int dest = this.readDest();
                // Operands in order: destination, battle id, two strings, two battle arguments,
                // mode, then ten flags.
                int battleId = this.readValue();
                String enemyName = this.strings[this.readValue()];
                String sceneName = this.strings[this.readValue()];
                int battleArgA = this.readValue();
                int battleArgB = this.readValue();
                int battleMode = this.readValue();
                int battleOptions = 0;
                // The ten flags map to option bits 2, 8, 4, 16, 32, 64, 128, 256, 512 and 1024, in
                // that order.
                if (this.readBool()) {
                    battleOptions = 2;
                }

                if (this.readBool()) {
                    battleOptions |= 8;
                }

                if (this.readBool()) {
                    battleOptions |= 4;
                }

                if (this.readBool()) {
                    battleOptions |= 16;
                }

                if (this.readBool()) {
                    battleOptions |= 32;
                }

                if (this.readBool()) {
                    battleOptions |= 64;
                }

                if (this.readBool()) {
                    battleOptions |= 128;
                }

                if (this.readBool()) {
                    battleOptions |= 256;
                }

                if (this.readBool()) {
                    battleOptions |= 512;
                }

                if (this.readBool()) {
                    battleOptions |= 1024;
                }

                Game.world.flashScreen(Game.graphics, 5, 0);
                GameUi.showLoadingScreen(5);
                Battle battle = new Battle();
                battle.setup(enemyName, battleArgA, battleArgB, sceneName);
                int outcome = battle.startBattle(battleId, battleOptions, battleMode);
                if ((Battle.battleFlags & 1024) != 0) {
                    Game.playerData.resetCounters();
                }

                // Outcome 2 first tries recovery by battle flags: 1024 or 8 reset counters and 512
                // refreshes everything. With none of those, and unless flag 64 is set or mode is
                // 1, the game returns to scene 0 without storing the outcome or firing trigger 12.
                if (outcome == 2) {
                    if ((Battle.battleFlags & 1024) != 0) {
                        Game.playerData.resetCounters();
                    } else if ((Battle.battleFlags & 512) != 0) {
                        Game.playerData.refreshAll();
                    } else if ((Battle.battleFlags & 8) != 0 || (Battle.battleFlags & 1024) != 0) {
                        Game.playerData.resetCounters();
                    } else if ((Battle.battleFlags & 64) == 0 && battleMode != 1) {
                        Game.changeScene(0, -1, -1, -1);
                        break;
                    }
                }

                // Trigger 12 fires after the battle, and only then is the outcome stored.
                this.triggerEvent(12);
                Game.vars[dest] = outcome;
                break;
            }
            case 64:
                for (int i4 = 0; i4 < Game.playerData.heroCount; ++i4) {
                    Game.playerData.heroes[i4].resetForBattle();
                }
                break;
            case 65:
                this.showDialog(this.readValue());
                break;
            case 66: {
                int dest = this.readDest();
                // 1 when the operand is a valid party index, 0 otherwise.
                Game.vars[dest] = this.readValue() < Game.playerData.heroCount ? 1 : 0;
                break;
            }
            case 67:
                Game.storyText = this.strings[this.readValue()];
                Game.storyId = this.readValue();
                break;
            case 68:
                Actor.state = 0;
                this.heroSprite.setDirectionFromTile();
                // The hero's state and facing are reset before recruiting, then the party data,
                // the marker animation and the party chain are refreshed.
                Game.playerData.recruitHero((short) this.readValue());
                Game.playerData.refreshHeroes();
                sunSprite.setAnim(PlayerData.isDirty ? 2 : 1, false);
                this.refreshSprites();
                break;
            case 69:
                Game.playerData.removeHero((short) this.readValue());
                this.refreshSprites();
                Game.playerData.refreshHeroes();
                sunSprite.setAnim(PlayerData.isDirty ? 2 : 1, false);
                break;
            case 70: {
                int heroIndex = this.readValue();
                boolean save = this.readBool();
                // Only hero 3, and only when partyMode is not 2, takes the save flag.
                if (heroIndex == 3 && Game.partyMode != 2) {
                    Game.heroes[heroIndex].needsSave = save;
                }
                break;
            }
            case 71:
                this.nameTick = 0;
                this.showName = true;
                break;
            case 72:
                this.readValue();
                break;
            case 73: {
                int dest = this.readDest();
                int value = 0;
                switch (this.readValue()) {
                    case 0:
                        value = Game.statA;
                        break;
                    case 1:
                        value = Game.statB;
                        break;
                    case 2:
                        // Stat selector 2 is the difference between the first two counters.
                        value = Game.statA - Game.statB;
                        break;
                    case 3:
                        value = Game.statC;
                        break;
                    case 4:
                        value = Game.statD;
                        break;
                    default:
                        break;
                }

                Game.vars[dest] = value;
                break;
            }
            case 74:
                // Makes every patrol actor non-interactive; op 77 shows or hides them instead.
                for (int i5 = 0; i5 < this.spriteCount; ++i5) {
                    if ((this.sprites[i5].flags & Actor.FLAG_PATROL) != 0) {
                        this.sprites[i5].interactive = false;
                    }
                }
                break;
            case 75: {
                int dest = this.readDest();
                Game.vars[dest] = Game.heroes[this.readValue()].level;
                break;
            }
            case 76:
                this.readValue();
                break;
            case 77: {
                boolean visible = this.readValue() == 1;

                for (int i6 = 0; i6 < this.spriteCount; ++i6) {
                    if ((this.sprites[i6].flags & Actor.FLAG_PATROL) != 0) {
                        this.sprites[i6].active = visible;
                    }
                }
                break;
            }
            case 78: {
                int hintId = this.readValue();
                // Only hint id 1 does anything, and only when battles are not skipped and
                // Game.vars[0] is at least 20.
                if (hintId != 0 && hintId == 1 && !Game.skipBattle && Game.vars[0] >= 20) {
                    this.checkStepHint();
                }
                break;
            }
            case 79:
                Game.vars[this.readDest()] = GameUtil.randomUpTo(1);
                break;
            case 80:
                // Wraps to the start of the pool so explicit spawns reuse the oldest effect actor.
                if (this.effectIndex >= this.effectSprites.length) {
                    this.effectIndex = 0;
                }

                this.effectSprites[this.effectIndex].posX = this.readValue();
                this.effectSprites[this.effectIndex].posY = this.readValue();
                this.effectSprites[this.effectIndex].params[0] = (short) this.readValue();
                this.effectSprites[this.effectIndex].params[1] = (short) this.readValue();
                this.effectSprites[this.effectIndex].setAnim(0, true);
                ++this.effectIndex;
                break;
            case 81:
                this.giveReward(this.readValue(), this.readValue());
                break;
            case 82: {
                int rewardId = this.readValue();
                Game.questDone[rewardId] = true;
                break;
            }
            case 83: {
                int frames = this.readValue();
                boolean skippable = this.readBool();

                // Waits the given number of frames, polling keys and repainting; when skippable, a
                // fire press ends the wait early.
                for (int i7 = 0; i7 < frames; ++i7) {
                    GameScreen.pollKeys();
                    if (skippable && GameScreen.isFirePressed()) {
                        break;
                    }

                    Painter.paint(Game.graphics);
                    GameUi.flushAndRefresh();
                }
                break;
            }
            case 84:
                this.jumpTarget = this.readValue();
                break;
            case 85: {
                this.readInt();
                boolean condition = this.evalCondition();
                int targetIfTrue = this.readValue();
                int targetIfFalse = this.readValue();
                // A negative target means no jump for that outcome.
                if (condition && targetIfTrue >= 0) {
                    this.jumpTarget = targetIfTrue;
                } else if (!condition && targetIfFalse >= 0) {
                    this.jumpTarget = targetIfFalse;
                }
                break;
            }
            case 86:
                GameScreen.pollKeys();
                break;
            case 87:
                GameScreen.releaseKeys();
                break;
            case 88:
                // Twenty operands are read left to right; the 7th and 17th are passed as booleans
                // that are true when the operand is 1.
                GameUi.showBattleIntro(this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue() == 1, this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue() == 1, this.readValue(), this.readValue(), this.readValue());
                break;
            case 89:
                this.speedEffectOn = true;
                GameUi.loadSpeedImage(this.readValue(), this.readValue());
                break;
            case 90:
                this.speedEffectOn = false;
                break;
            case 91: {
                int line = this.readValue();
                String text = this.strings[this.readValue()];
                if (line > 1) {
                    GameUi.setCreditsText(line, text);
                } else {
                    GameUi.setCreditsText(line, text);
                }
                break;
            }
            case 92: {
                int[] columnA = new int[3];
                int[] columnB = new int[3];
                int[] columnC = new int[3];
                int arg1 = this.readValue();
                int arg2 = this.readValue();
                int arg3 = this.readValue();

                // Three header values, then three rows, each giving one value to each of the three
                // columns in turn.
                for (int i8 = 0; i8 < 3; ++i8) {
                    columnA[i8] = this.readValue();
                    columnB[i8] = this.readValue();
                    columnC[i8] = this.readValue();
                }

                GameUi.showScrollDialog(arg1, arg2, arg3, columnA, columnB, columnC, this.strings[this.readValue()]);
                break;
            }
            case 93:
                Game.clearAllFlags();
                break;
            case 94:
                Game.playBgm(this.strings[this.readValue()]);
                break;
            case 95: {
                int heroIndex = this.readValue();
                int skillId = this.readValue();
                Game.playerData.heroes[heroIndex].forgetSkill(skillId);
                break;
            }
            case 96:
                this.leidaSprite.setAnim(this.readValue(), true);
                break;
            default:
                break;
        }

    }

    /**
     * Opens the item shop with the given id.
     */
    public void showDialog(int id) {
        GameUi.runItemShop(Game.graphics, id, this);
    }

    /**
     * Linear search from the bottom of the id stack; returns the first position holding id, or -1.
     */
    public int indexOfId(int id) {
        int i2;
        for (i2 = 0; i2 <= stackTop; ++i2) {
            if (id == idStack[i2]) {
                return i2;
            }
        }

        i2 = -1;
        return i2;
    }

    /**
     * Draws this layer's sprites in sorted order. When the map is flat, each sprite is followed by
     * a redraw of the tile layers above this sprite layer's tile index (type 2 through drawTiles,
     * type 0 through drawAt), so those tiles cover the sprite.
     */
    public void drawLayer(Graphics graphics, int layer) {
        for (int i = 0; i < this.sortedCount; ++i) {
            Actor actor = this.sortedSprites[i];
            if (actor != null && actor.layer == layer) {
                actor.draw(graphics, this.cameraX, this.cameraY);
                if (this.tileMap.ready && this.layerIndex.length != 0) {
                    for (int j = this.layerIndex[actor.layer] + 1; j < this.tileMap.layerCount; ++j) {
                        if (this.tileMap.layers[j].layerType == 2) {
                            actor.drawTiles(j, graphics);
                        } else if (this.tileMap.layers[j].layerType == 0) {
                            actor.drawAt(j, graphics);
                        }
                    }
                }
            }
        }

    }

    /**
     * 0 gives white (0xFFFFFF), 1 gives red (0xFF0000), and any other mode gives black.
     */
    public int getColor(int mode) {
        int color = 0;
        if (mode == 0) {
            color = 16777215;
        } else if (mode == 1) {
            color = 16711680;
        }

        return color;
    }

    /**
     * Alternates black on even passes with the chosen colour on odd passes, 60 ms each; seven
     * passes give four black frames and three coloured ones.
     */
    public void flashScreen(Graphics graphics, int times, int colorMode) {
        for (int i = 0; i < times; ++i) {
            graphics.setColor((i & 1) == 0 ? 0 : this.getColor(colorMode));
            graphics.fillRect(0, 0, this.screenW, this.screenH);
            this.drawLetterbox(graphics);
            Game.canvas.flush();
            Game.sleep(60L);
        }

    }

    /**
     * Searches from the highest index so the newest match wins; with freeOnly set, only
     * non-interactive actors qualify.
     */
    public Actor findSprite(int typeId, boolean freeOnly) {
        Actor result = null;

        for (int i = this.spriteCount - 1; i >= 0; --i) {
            if (this.sprites[i] != null && this.sprites[i].typeId == typeId && (!freeOnly || !this.sprites[i].interactive)) {
                result = this.sprites[i];
                break;
            }
        }

        return result;
    }

    /**
     * Camera and sorting come first so the map, markers and overlays are all drawn for the same
     * camera position; the letterbox goes last so it covers everything.
     */
    public void drawScene(Graphics graphics) {
        this.updateCamera();
        this.sortSprites();
        this.drawMap(graphics);
        this.drawSunshine(graphics);
        this.drawMarkers(graphics);
        this.drawOverlays(graphics);
        this.drawLetterbox(graphics);
    }

    /**
     * Clamps the camera to the map bounds and passes the result on to the tile map's scroll.
     */
    public void setCamera(int x, int y) {
        this.cameraX = GameUtil.clamp(x, this.camMinX, this.camMaxX);
        this.cameraY = GameUtil.clamp(y, this.camMinY, this.camMaxY);
        if (this.tileMap != null) {
            this.tileMap.setScroll(this.cameraX, this.cameraY);
        }

    }

    /**
     * Free-roam lifecycle: load resources and fire trigger 0, draw the first frame and fire
     * trigger 1, start the name banner, then loop 80 ms frames until reloadScene clears running.
     * Trigger 2 and dispose follow.
     */
    public void run() {
        this.startGame();
        this.startFirst();
        GameScreen canvas = Game.canvas;
        Graphics graphics = canvas.getGraphics();
        this.execOp(71);

        while (this.running) {
            long frameEnd = System.currentTimeMillis() + 80L;
            GameScreen.pollKeys();
            this.updateSprites();
            this.drawScene(graphics);
            this.drawNameBanner(graphics);
            this.drawTitleBar(graphics);
            // Keys are released after drawing so each press is seen by exactly one frame.
            GameScreen.releaseKeys();
            canvas.flush();

            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }

            // frameCount is system value kind 0 for scripts.
            ++this.frameCount;
        }
        this.endScene();
        this.dispose();

    }

    /**
     * On a flat map, every tile layer is drawn first and then the sprite layers in order.
     * Otherwise the background colour is filled and, after each tile layer, every sprite layer
     * whose layerIndex equals that tile layer is drawn. With no layerIndex entries, sprite layer 0
     * is drawn once on top.
     */
    public void drawMap(Graphics graphics) {
        int i;
        if (this.tileMap.ready) {
            this.tileMap.drawLayers(graphics, 0, this.tileMap.layerCount - 1);
            if (this.layerIndex.length == 0) {
                this.drawLayer(graphics, 0);
            }

            for (i = 0; i < this.layerIndex.length; ++i) {
                this.drawLayer(graphics, i);
            }
        } else {
            graphics.setColor(this.tileMap.blockColor);
            graphics.fillRect(0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);

            for (i = 0; i < this.tileMap.layerCount; ++i) {
                this.tileMap.drawLayer(graphics, i);

                for (int j = 0; j < this.layerIndex.length; ++j) {
                    if (this.layerIndex[j] == i) {
                        this.drawLayer(graphics, j);
                    }
                }
            }

            if (this.layerIndex.length == 0) {
                this.drawLayer(graphics, 0);
            }
        }

        GameScreen.setClip(graphics, 0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);
    }

    /**
     * Black bars of curtainHeight at the top and bottom of the screen.
     */
    public void drawLetterbox(Graphics graphics) {
        if (this.curtainHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenW, this.curtainHeight);
            graphics.fillRect(0, this.screenH - this.curtainHeight, this.screenW, this.curtainHeight);
        }

    }

    /**
     * Order matters: the black fill comes before rain, snow and sparkles so weather can show on a
     * black screen. The fixed overlay sprite animates only while no cutscene runs.
     */
    public void drawOverlays(Graphics graphics) {
        if (this.sceneDone) {
            this.leidaSprite.draw(graphics,0,0);
            this.leidaSprite.advanceFrame();
        }
        if (this.speedEffectOn) {
            GameUi.drawSpeedImage();
        }

        if (this.creditsOn) {
            GameUi.drawCreditsList();
        }

        if (this.effectsOn) {
            if ((this.effectFlags & 1) != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenW, this.screenH);
            }

            if ((this.effectFlags & 2) != 0) {
                this.drawRain(graphics);
            }

            if ((this.effectFlags & 4) != 0) {
                this.drawSnow(graphics);
            }

            if ((this.effectFlags & 16) != 0) {
                GameUi.drawSparkles(graphics);
            }
        }

    }

    /**
     * Tests only that sunShinePath is set, then draws three images loaded by fixed names at fixed
     * offsets.
     */
    public void drawSunshine(Graphics graphics) {
        if (sunShinePath != null) {
            Image sun3 = Game.loadImage("/sunShine3.png");
            Image sun2 = Game.loadImage("/sunShine2.png");
            Image sun1 = Game.loadImage("/sunShine1.png");

            Game.canvas.drawImage(sun3, 0, 0, 0, 0);
            Game.canvas.drawImage(sun2, 0, 13, -13, 0);
            Game.canvas.drawImage(sun1, 0, 0, 35, 0);
        }

    }

    /**
     * Loads the tile map when mapId is zero or above, sets the camera maxima from its size (an
     * 800-pixel map on a 360-pixel screen gives 440), and marks the map flat only when every layer
     * up to the first sprite layer's index is type 2, type 3 or null. It then loads the sheets,
     * binds each sprite, applies its flags and starts its animation. Any Throwable is logged so
     * loading continues.
     */
    public void initScene() {
        boolean flat = true;
        int i1 = 0;
        Game.loadingTipIndex = GameUtil.randomRange(0, Game.loadingTips.length - 1);

        try {
            if (this.mapId >= 0) {
                GameUi.showLoadingScreen(70);
                sunShinePath = null;
                this.tileMap = TileMap.load(this.mapId, this.screenW, this.screenH);
                GameUi.showLoadingScreen(76);
                this.mapPixelW = this.tileMap.tileWidth * this.tileMap.mapWidth;
                this.mapPixelH = this.tileMap.tileHeight * this.tileMap.mapHeight;
                this.camMaxX = Math.max(0, this.mapPixelW - this.screenW);
                this.camMaxY = Math.max(0, this.mapPixelH - this.screenH);
                // The layers checked run up to the first sprite layer's tile index, or to the last
                // layer when there are no sprite layers.
                int last = this.layerIndex.length > 0 ? this.layerIndex[0] : this.tileMap.layerCount - 1;
                GameUi.showLoadingScreen(77);
                if (this.tileMap.layers != null) {
                    for (int i3 = 0; i3 <= last; ++i3) {
                        if (this.tileMap.layers[i3] != null && this.tileMap.layers[i3].layerType != 2 && this.tileMap.layers[i3].layerType != 3) {
                            flat = false;
                            break;
                        }
                    }

                    GameUi.showLoadingScreen(78);
                    this.tileMap.ready = flat;
                }
            }

            GameUi.showLoadingScreen(82);
            this.animBanks = SpriteSheet.loadAll(this.animMasks);
            // Reset before initFromFlags runs on each sprite.
            Actor.chestIndex = 0;
            GameUi.showLoadingScreen(85);

            for (; i1 < this.spriteCount; ++i1) {
                this.sprites[i1].sprite = this.animBanks[this.sprites[i1].typeId];
                this.sprites[i1].initFromFlags();
                this.sprites[i1].setAnim(this.sprites[i1].animId, true);
            }

            GameUi.showLoadingScreen(87);
            this.refreshSprites();
            GameUi.showLoadingScreen(90);
        } catch (Throwable e1) {
            Game.logError("loadDepend ", e1);
            e1.printStackTrace();
        }

    }

    /**
     * Pairs with pauseMap: prepares the tile map buffers again.
     */
    public void resumeMap() {
        if (this.tileMap != null) {
            this.tileMap.prepare();
        }

    }

    public void pauseMap() {
        if (this.tileMap != null) {
            this.tileMap.release();
        }

    }

    /**
     * Redraws only while GameUi reports playing and the map and sheets are loaded.
     */
    public void redrawIfPlaying() {
        if (GameUi.isPlaying && this.tileMap != null && this.animBanks != null) {
            this.drawScene(Game.graphics);
        }

    }

    // the next frame repaints the whole tile buffer
    public void redrawMap() {
        this.tileMap.dirty = true;
    }

    // ends run() so that the map change set by Game.changeScene takes effect
    public void reloadScene() {
        this.running = false;
    }

    // erases a page of typed text by redrawing the map under it
    public void clearDialog() {
        this.drawScene(Game.graphics);
    }

    /**
     * Aims at the point that centres the target on screen, moves toward it by cameraSpeed per axis
     * without overshoot, or snaps straight to it, then clamps. Example: target posX 500 on a
     * 360-pixel screen gives 320; from 300 at speed 8 the camera moves to 308. With the defaults,
     * cameraFollow is false, so it snaps every frame.
     */
    public void updateCamera() {
        if (this.cameraTarget != null) {
            this.camTargetX = this.cameraTarget.posX - (this.screenW >> 1);
            this.camTargetY = this.cameraTarget.posY - (this.screenH >> 1);
        }

        if (this.cameraX < this.camTargetX) {
            this.cameraX += this.cameraSpeed;
            if (this.cameraX > this.camTargetX) {
                this.cameraX = this.camTargetX;
            }
        }

        if (this.cameraX > this.camTargetX) {
            this.cameraX -= this.cameraSpeed;
            if (this.cameraX < this.camTargetX) {
                this.cameraX = this.camTargetX;
            }
        }

        if (this.cameraY < this.camTargetY) {
            this.cameraY += this.cameraSpeed;
            if (this.cameraY > this.camTargetY) {
                this.cameraY = this.camTargetY;
            }
        }

        if (this.cameraY > this.camTargetY) {
            this.cameraY -= this.cameraSpeed;
            if (this.cameraY < this.camTargetY) {
                this.cameraY = this.camTargetY;
            }
        }

        if (this.cameraSnap || !this.cameraFollow) {
            this.cameraX = this.camTargetX;
            this.cameraY = this.camTargetY;
            this.cameraSnap = false;
        }

        this.setCamera(this.cameraX, this.cameraY);
    }

    /**
     * One free-roam step: map animation, input, trigger 3, then move, update and animate each
     * interactive sprite from the highest index down.
     */
    public void updateSprites() {
        if (this.tileMap != null) {
            this.tileMap.update();
        }

        this.handleInput();
        this.runTriggers();

        for (int i = this.spriteCount - 1; i >= 0; --i) {
            Actor actor = this.sprites[i];
            if (actor.interactive) {
                actor.updatePosition();
                actor.update();
                actor.advanceFrame();
            }
        }

    }

    /**
     * Animation-only step used by blocking waits; sprites do not move and no triggers run.
     */
    public void updateSpritesOnly() {
        if (this.tileMap != null) {
            this.tileMap.update();
        }

        for (int i = this.spriteCount - 1; i >= 0; --i) {
            Actor actor = this.sprites[i];
            if (actor.interactive) {
                actor.advanceFrame();
            }
        }

    }

    /**
     * Two passes: collect on-screen interactive sprites, then insert the active ones in order of
     * posY. The insert point is the first sprite whose posY is not lower, so among equal posY a
     * later-collected sprite lands earlier and is drawn underneath.
     */
    public void sortSprites() {
        this.visibleCount = 0;

        int pos;
        int k;
        Actor actor;
        for (pos = 0; pos < this.spriteCount; ++pos) {
            actor = this.sprites[pos];
            if (actor != null && actor.onScreen && actor.interactive) {
                this.drawList[this.visibleCount++] = actor;
            }
        }

        this.sortedCount = 0;

        // insertion sort by y so lower sprites draw on top
        for (pos = 0; pos < this.visibleCount; ++pos) {
            actor = this.drawList[pos];
            if (actor.onScreen && actor.active) {
                int insertAt;
                for (insertAt = 0; insertAt < this.sortedCount && this.sortedSprites[insertAt].posY < actor.posY; ++insertAt) {
                }

                for (k = this.sortedCount; k > insertAt; --k) {
                    this.sortedSprites[k] = this.sortedSprites[k - 1];
                }

                this.sortedSprites[insertAt] = actor;
                ++this.sortedCount;
            }
        }

    }

    /**
     * Sets onScreen when a sprite's box, from its offset to its right and bottom edges, overlaps
     * the camera rectangle. Patrol actors are marked off screen here, so sortSprites skips them
     * while a cutscene runs.
     */
    public void cullSprites() {
        this.updateCamera();

        for (int i = 0; i < this.spriteCount; ++i) {
            int flags = this.sprites[i].flags;
            if ((flags & Actor.FLAG_PATROL) == 0) {
                this.sprites[i].onScreen = this.sprites[i].posX + this.sprites[i].getRight() >= this.cameraX && this.sprites[i].posX + this.sprites[i].getOffsetX() <= this.cameraX + this.screenW && this.sprites[i].posY + this.sprites[i].getBottom() >= this.cameraY && this.sprites[i].posY + this.sprites[i].getOffsetY() <= this.cameraY + this.screenH;
            } else {
                this.sprites[i].onScreen = false;
            }
        }

    }

    /**
     * Saves the cursor at scriptDepth; every push must be matched by popScript.
     */
    public void pushScript() {
        this.scriptStack[this.scriptDepth] = this.scriptCode;
        this.scriptPosStack[this.scriptDepth] = this.scriptPos;
        ++this.scriptDepth;
    }

    public void popScript() {
        --this.scriptDepth;
        this.scriptCode = this.scriptStack[this.scriptDepth];
        this.scriptPos = this.scriptPosStack[this.scriptDepth];
    }

    /**
     * Runs a branch when its condition holds: a count, then that many (size, op) pairs. The size
     * short is skipped, and the loop stops early once scriptStop is set.
     */
    public void runBranch() {
        if (this.evalCondition()) {
            int count = this.readInt();

            for (int i = 0; i < count && !this.scriptStop; ++i) {
                short unused = this.scriptCode[this.scriptPos++];
                this.execOp(this.scriptCode[this.scriptPos++]);
            }
        }

    }

    /**
     * Type 0 compares two values with op 0 equal, 1 not equal, 2 less, 3 greater, 4 at most, 5 at
     * least, and any other op gives false. Type 1 is an AND and any other type an OR over n nested
     * conditions. Every nested condition is evaluated, without short-circuit, because each must be
     * read to move the cursor past it. Example: op 2 with 3 and 5 gives true.
     */
    public boolean evalCondition() {
        boolean result = true;
        boolean any = false;
        int type = this.readInt();
        int n;
        if (type == 0) {
            n = this.readValue();
            int op = this.readInt();
            int right = this.readValue();
            switch (op) {
                case 0:
                    if (n != right) {
                        result = false;
                    }
                    break;
                case 1:
                    if (n == right) {
                        result = false;
                    }
                    break;
                case 2:
                    if (n >= right) {
                        result = false;
                    }
                    break;
                case 3:
                    if (n <= right) {
                        result = false;
                    }
                    break;
                case 4:
                    if (n > right) {
                        result = false;
                    }
                    break;
                case 5:
                    if (n < right) {
                        result = false;
                    }
                    break;
                default:
                    result = false;
                    break;
            }
        } else if (type == 1) {
            n = this.readInt();

            for (int i = 0; i < n; ++i) {
                if (!this.evalCondition()) {
                    result = false;
                }
            }
        } else {
            n = this.readInt();

            for (int i = 0; i < n; ++i) {
                if (this.evalCondition()) {
                    any = true;
                }
            }

            result = any;
        }

        return result;
    }

    public int readInt() {
        return this.scriptCode[this.scriptPos++];
    }

    public boolean readBool() {
        return this.readValue() == 1;
    }

    /**
     * The kind short is read before the value short because Java evaluates arguments left to
     * right.
     */
    public int readValue() {
        return this.resolveValue(this.readInt(), this.readInt());
    }

    /**
     * Skips the destination kind and returns the variable index.
     */
    public int readDest() {
        this.readInt();
        return this.readInt();
    }

    /**
     * Skips a block of one short, a count, and count entries, each a size in bytes followed by
     * half that many shorts.
     */
    public void skipArray() {
        this.readInt();
        int count = this.readInt();

        for (int i = 0; i < count; ++i) {
            this.skipOps(this.readInt() >> 1);
        }

    }

    /**
     * Unless items are locked, asks for purchase code 9; when it is declined, shows a hint and
     * returns false.
     */
    public boolean checkItemHint() {
        boolean result = true;
        if (!Game.itemsLocked && !GameUi.applyPurchase(Game.graphics, 9)) {
            if (Game.vars[0] <= 15) {
                GameUi.showMessage(Game.graphics, "有些东西错过就不再", 20, 1);
            } else {
                GameUi.showMessage(Game.graphics, "有些东西错过就不再", 20, 1);
            }

            result = false;
        }

        return result;
    }

    /**
     * Unless battles are skipped, asks for purchase code 3; when it is declined, shows a hint and
     * returns false.
     */
    public boolean checkStepHint() {
        boolean result = true;
        if (!Game.skipBattle && !GameUi.applyPurchase(Game.graphics, 3)) {
            GameUi.showMessage(Game.graphics, "脚踏实地也很好", 20, 1);
            result = false;
        }

        return result;
    }

    public void startGame() {
        this.loadResources();
        Game.playerData.refreshHeroes();
        sunSprite.setAnim(PlayerData.isDirty ? 2 : 1, false);
        this.triggerEvent(0);
    }

    /**
     * Draws and shows the first frame before trigger 1, so branches on that trigger start from a
     * visible scene.
     */
    public void startFirst() {
        GameScreen canvas = Game.canvas;
        Graphics graphics = canvas.getGraphics();
        this.drawScene(graphics);
        canvas.flush();
        GameUtil.playSoundById(0, true);
        this.triggerEvent(1);
        this.drawLoading(graphics);
    }

    public void endScene() {
        this.triggerEvent(2);
    }

    /**
     * Key bit 4096 opens the system menu, 8192 the status menu and 2 the notes; the menus also
     * clear buffered keys. A fire press fires trigger 8 whether or not a menu ran.
     */
    public void handleInput() {
        if (GameScreen.isKeyPressed(4096)) {
            GameUi.runSystemMenu(Game.graphics, this);
            Game.canvas.clearKeys();
            GameScreen.clearKeyState();
        } else if (GameScreen.isKeyPressed(8192)) {
            GameUi.runStatusMenu();
            Game.canvas.clearKeys();
            GameScreen.clearKeyState();
        } else if (GameScreen.isKeyPressed(2)) {
            GameUi.showNotes();
            GameScreen.clearKeyState();
        }

        if (GameScreen.isFirePressed()) {
            this.triggerEvent(8);
        }

    }

    /**
     * Trigger 3 runs every free-roam frame.
     */
    public void runTriggers() {
        this.triggerEvent(3);
    }

    /**
     * For FLAG_VAR_ANIM actors, params hold two (animation, variable, string index) triples. When
     * the variable is zero or above and its value is in the integer list parsed from the string,
     * that animation is set, and a second match overrides the first. The actor is active only if
     * some triple matched. Example: vars[7] = 2 with list 1,2 selects the first animation.
     */
    public void initTriggers() {
        for (int i = 0; i < this.spriteCount; ++i) {
            if ((this.sprites[i].flags & Actor.FLAG_VAR_ANIM) != 0) {
                Actor actor = this.sprites[i];
                short animA = actor.params[0];
                short varA = actor.params[1];
                String listA = this.strings[actor.params[2]];
                short animB = actor.params[3];
                short varB = actor.params[4];
                String listB = this.strings[actor.params[5]];
                boolean matched = false;
                int k;
                if (varA >= 0) {
                    int[] values = GameUtil.parseIntList(listA);

                    for (k = 0; k < values.length; ++k) {
                        if (Game.vars[varA] == values[k]) {
                            actor.setAnim(animA, true);
                            matched = true;
                            break;
                        }
                    }
                }

                if (varB >= 0) {
                    int[] values = GameUtil.parseIntList(listB);

                    for (k = 0; k < values.length; ++k) {
                        if (Game.vars[varB] == values[k]) {
                            actor.setAnim(animB, true);
                            matched = true;
                            break;
                        }
                    }
                }

                actor.active = matched;
            }
        }

    }

    /**
     * Collects FLAG_COLLECT actors in index order into the effect pool and resets the pool cursor.
     */
    public void buildEffectList() {
        Vector vector = new Vector<>();

        for (int i = 0; i < this.spriteCount; ++i) {
            if ((this.sprites[i].flags & Actor.FLAG_COLLECT) != 0) {
                vector.addElement(this.sprites[i]);
            }
        }

        this.effectSprites = new Actor[vector.size()];

        for (int i = 0; i < vector.size(); ++i) {
            this.effectSprites[i] = (Actor) vector.elementAt(i);
        }

        this.effectIndex = 0;
    }

    /**
     * Rebuilds the party chain in party order: each hero id picks its slot sprite. The first hero
     * present becomes the lead, the camera target and a chain with no parent; each later one is
     * attached to the previous present sprite. All of them are made interactive.
     */
    public void refreshSprites() {
        int i = 0;
        short[] ids = new short[Game.playerData.heroCount];

        for (int j = 0; j < ids.length; ++j) {
            ids[j] = Game.playerData.heroes[j].id;
        }

        Actor actor = null;

        for (; i < ids.length; ++i) {
            if (this.slotSprites[ids[i]] != null) {
                if (i == 0) {
                    this.heroSprite = this.slotSprites[ids[i]];
                    this.heroSprite.parent = null;
                    this.cameraTarget = this.heroSprite;
                    actor = this.heroSprite;
                } else {
                    this.slotSprites[ids[i]].attachTo(actor);
                    actor = this.slotSprites[ids[i]];
                }

                actor.interactive = true;
            }
        }

    }

    public void onPause() {
    }

    /**
     * Debug print of the id stack from bottom to top.
     */
    public void printStack() {
        for (int i = 0; i <= stackTop; ++i) {
            System.out.print(new StringBuffer().append(idStack[i]).append(" ").toString());
        }

        System.out.println("");
    }
}
