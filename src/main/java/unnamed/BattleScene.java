package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Base for one side of a battle. Subclasses supply setup, layout and fighter choice; this class
 * places fighters, resets or restores them, and runs one side's actions per turn.
 */
public abstract class BattleScene {

    // deploy point indices used for each fighter count (1..5)
    private static final byte[][] formationTable = {{1}, {0, 2}, {0, 1, 2}, {0, 2, 3, 4}, {0, 1, 2, 3, 4}};

    // --- Fields ---

    public short fighterCount;
    public Combatant[] fighters;
    public short header;
    public boolean finished;
    public int turns = 0; // updated every advanceTurn() call

    public short[] fighterIds;
    public int pos = 0;
    public int speed = 1;
    public int averageLevel = 0;
    public static boolean directMode = false;
    /** Battle display mode; 1 turns off the black screen and the flashes (GameUi.drawBattleScene). */
    public static int mode = 0;

    // --- Methods ---

    public abstract void loadFighters();


    /**
     * Releases every fighter's sprites and nulls the array. The fighters array itself ends up
     * null, so later calls that loop over fighters.length will throw until it is rebuilt.
     */
    public void clearFighters() {
        for (int i = 0; i < fighters.length; i++) {
            fighters[i].bodySprite.dispose(); fighters[i].actorSprite.dispose(); fighters[i].effectSprite.dispose();
            fighters[i].burnSprite.dispose(); fighters[i].frostSprite.dispose(); fighters[i].confuseSprite.dispose();
            fighters[i].guardSprite.dispose();
            fighters[i].bodySprite = null; fighters[i].actorSprite = null;
            fighters[i].effectSprite = null; fighters[i].guardSprite = null; fighters[i] = null;
        }
        fighters = null;
    }

    /**
     * Integer mean of level, truncated; levels 3, 4 and 6 give 13/3 = 4. An empty fighters
     * array divides by zero.
     */
    public int computeAverageLevel() {
        int sum = 0;
        for (int i = 0; i < fighters.length; ++i) sum += fighters[i].level;
        return sum / fighters.length;
    }

    public abstract void layoutFighters();

    /**
     * Counts only fighters whose isReady is set.
     */
    public short countAlive() {
        int nb = 0;
        for (int i = 0; i < fighters.length; i++)
            if (fighters[i].isReady) { nb++; }
        return (short) nb;
    }

    /**
     * With no fighters array, every hero of the party is reset instead. Otherwise each fighter's pending
     * animation frames are cleared first and fighterCount is set back to the full array length.
     */
    public void resetCounters() {
        if (fighters == null) { for (int i = 0; i < Game.playerData.heroCount; i++) Game.playerData.heroes[i].resetForBattle(); }
        else {
            for (int i = 0; i < fighters.length; i++) {
                fighters[i].animFramesLeft = 0;
                fighters[i].resetForBattle();
            }
            fighterCount = (short) fighters.length;
        }
    }

    /**
     * With no fighters array, the party's heroes are restored and left at a tenth of max HP by integer
     * division, so maxHp 95 gives hp 9. Otherwise fighters are restored and fighterCount is reset
     * to the array length.
     */
    public void refreshAll() {
        if (fighters == null) {
            for (int i = 0; i < Game.playerData.heroCount; i++) {
                Game.playerData.heroes[i].restoreForBattle();
                Game.playerData.heroes[i].hp = Game.playerData.heroes[i].maxHp / 10;
            }
        } else {
            for (int i = 0; i < fighters.length; i++) fighters[i].restoreForBattle();
            fighterCount = (short) fighters.length;
        }
    }

    /**
     * Plays animation 7 on every ready fighter before the info display, then drains each one's HP
     * by a very large negative amount and runs its move. self is cast to Hero, so it must be one.
     */
    public void retreatAll(Combatant self) {
        if (fighters != null) {
            for (int i = 0; i < fighters.length; i++) if (fighters[i].isReady) fighters[i].playAnimation(7);
            GameUi.playIdleFrames(10, (Hero) self);
            for (int i = 0; i < fighters.length; i++)
                if (fighters[i].isReady) {
                    fighters[i].addHp(-999999999);
                    fighters[i].checkDefeated(Battle.instance.enemySide, Game.playerData, null);
                }
        }
    }

    /**
     * pos always ends at 0 and turns always increases, even when the side is already finished.
     * Fighters get endTurn before any actions are taken, and finishTurn runs last.
     */
    public void advanceTurn(BattleScene other, boolean firstSide) {
        pos += speed; if (pos < 28) { }
        pos = 0; turns++; if (finished) { return; }
        for (int i = 0; i < fighters.length; ++i) fighters[i].endTurn();
        this.performActions(other, firstSide);
        Battle.instance.finishTurn();
    }

    /**
     * Reads header, count, then one short per fighter. A read failure is swallowed, leaving the
     * fields partly filled.
     */
    public void readHeader(DataInputStream stream) {
        try {
            header = stream.readShort(); fighterCount = stream.readShort();
            fighterIds = new short[fighterCount];
            for (int i = 0; i < fighterCount; ++i) fighterIds[i] = stream.readShort();
        } catch (IOException _ex) { }
    }


    /**
     * The phase state is reset before positioning. Each fighter takes its deploy point from
     * formationTable, so points must cover the indices in the matching row.
     */
    public void placeFighters(int[][] points) {
        finished = false; pos = 0; turns = 0;
        byte[] slots = formationTable[fighters.length - 1];
        for (int i = 0; i < fighters.length; ++i) {
            fighters[i].setState(0);
            fighters[i].bodySprite.posX = points[slots[i]][0]; fighters[i].bodySprite.posY = points[slots[i]][1]; 
            // A lone fighter takes its Y from deploy point 1 instead of the passed points.
            if (fighters.length == 1) { fighters[i].bodySprite.posY = Battle.deployPoints[1][1]; }

            // Pushes the body down so posY - 25 is never below bodyHeight; bodyHeight 40 gives a
            // minimum posY of 65.
            if (fighters[i].bodyHeight > fighters[i].bodySprite.posY - 25) fighters[i].bodySprite.posY = fighters[i].bodyHeight + 25;
            fighters[i].positionX = (short) fighters[i].bodySprite.posX; fighters[i].positionY = (short) fighters[i].bodySprite.posY;

            // The overlay sprites follow the final position. Some are raised by bodyHeight, and
            // the effect and burn overlays are then shifted back down by 31 and 26.
            fighters[i].guardSprite.posX = fighters[i].positionX; fighters[i].guardSprite.posY = fighters[i].positionY - fighters[i].bodyHeight;


            fighters[i].effectSprite.posX = fighters[i].positionX; fighters[i].effectSprite.posY = fighters[i].positionY - fighters[i].bodyHeight + 16 + 15;
            fighters[i].actorSprite.posX = fighters[i].positionX; fighters[i].actorSprite.posY = fighters[i].positionY;
            fighters[i].frostSprite.posX = fighters[i].positionX; fighters[i].frostSprite.posY = fighters[i].positionY;
            fighters[i].burnSprite.posX = fighters[i].positionX; fighters[i].burnSprite.posY = fighters[i].positionY - fighters[i].bodyHeight + 16 + 10;
            fighters[i].confuseSprite.posX = fighters[i].positionX; fighters[i].confuseSprite.posY = fighters[i].positionY - fighters[i].bodyHeight;
            if (fighters[i].isSelected) { fighters[i].bodySprite.mirrored = true; }
            // Fighters right of x 180 face the other way; the same 180 split decides step
            // direction in performActions.
            if (fighters[i].positionX > 180) fighters[i].actorSprite.mirrored = true;
        }
        this.layoutFighters();
        // Must come after layoutFighters, and fighters must be non-empty or computeAverageLevel
        // divides by zero.
        averageLevel = computeAverageLevel();
    }

    /**
     * Collects every fighter other than self that can act in mode, then lets GameUi filter the
     * result by dir.
     */
    public Combatant[] findTargets(int mode, Combatant self, int dir) {
        int nb = 0;
        Vector list = new Vector(5);
        System.out.println(new StringBuffer().append("fighters.length= ").append(fighters.length).toString());
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i].canAct(mode) && fighters[i] != self) { list.addElement(fighters[i]); }
        }
        Combatant[] result = new Combatant[list.size()];
        for (; nb < list.size(); ++nb) result[nb] = (Combatant) list.elementAt(nb);
        return GameUi.selectCombatants(result, dir, true);
    }

    /**
     * Tries canAct modes 22, 18 and 2 in that order. The same mode repeats until no actor is found,
     * then it moves to the next mode with firstSide forced true. After that switch, actors come
     * from findAvailableFighter.
     */
    public void performActions(BattleScene other, boolean firstSide) {
        int[] modes = {22, 18, 2};

        Combatant actor = null;
        boolean done = false;
        int idx = 0;

        for (;!done && idx < 3;) {
            if (firstSide) { actor = findAvailableFighter(modes[idx]); } else {
                // directMode is static and is never cleared here, so once set it stays on across
                // scenes.
                BattleScene.directMode = true;
                actor = selectFighter(modes[idx]);
            }
            if (actor != null) {
                actor.isGuarding = false;
                // step forward while acting
                if (actor.positionX < 180) {
                    // The actor steps 4 pixels toward the centre before acting and the same 4 back
                    // afterwards, so its net position is unchanged.
                    actor.bodySprite.posX += 4;

                } else {
                    actor.bodySprite.posX -= 4;
                }

                if (BattleScene.directMode) {
                    GameUi.playIdleFrames(2, (Hero) actor);
                } else {
                    GameUi.drawFrames(2);
                }
                int result = actor.takeTurn(this, other, firstSide);


                if (actor.positionX < 180) {
                    actor.bodySprite.posX -= 4;
                } else {
                    actor.bodySprite.posX+=4;
                }

                if (BattleScene.directMode) { GameUi.playIdleFrames(2, (Hero) actor);
                } else { GameUi.drawFrames(1); }
                // A finished side stops acting unless bit 4 of battleFlags is set; a takeTurn
                // result of 2 also stops it.
                if (finished && (Battle.battleFlags & Battle.FLAG_BIT4) == 0) { done = true; }
                if (2 == result) { done = true; }

            } else { idx++; firstSide = true; }

            // Stops when this side's fighterCount is zero or the other side has no ready fighters.
            if (fighterCount == 0 || other.countAlive() == 0) { done = true; }
        }

    }

    /**
     * Returns a contiguous run of up to limit eligible fighters starting at a random offset. With
     * 5 eligible and limit 2, start falls in 0..3.
     */
    public Combatant[] pickTargets(int mode, Combatant self, int limit) {
        int nb = 0;
        Vector list = new Vector();
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i] != self && fighters[i].canAct(mode)) { list.addElement(fighters[i]); }
        }
        int total = Math.min(limit, list.size());
        int start = GameUtil.randomRange(0, list.size() - total);
        Combatant[] chosen = new Combatant[total];
        for (; nb < total; ++nb) chosen[nb] = (Combatant) list.elementAt(start + nb);
        return chosen;
    }

    public abstract Combatant selectFighter(int mode);


    /**
     * Returns the first fighter that has not acted and can act in mode, or null.
     */
    public Combatant findAvailableFighter(int mode) {
        Combatant result = null;
        for (int i = 0; i < fighters.length; i++) {
            if (!fighters[i].hasActed && fighters[i].canAct(mode)) {
                result = fighters[i];
                break;
            }
        }
        return result;
    }
}
