package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the game's menus and screens for GameUi: the standard window (LEFT, TOP, WIDTH, HEIGHT)
 * with its title tab and soft-key labels, frames, bars, lists and grids, each screen's contents,
 * and the world behind them. Every member is static and draws one frame with the MIDP primitives
 * and text in GameUi's palette. Input and flushing stay with the callers.
 */
public class Painter {

    /** The standard window; GameUi.LEFT and GameUi.WIDTH give the same box. */
    public static final int LEFT = 92;
    /**
     * LEFT 92 and TOP 70 centre the 176 x 220 window on the 360 x 360 screen: (360 - 176) / 2 = 92
     * and (360 - 220) / 2 = 70.
     */
    public static final int TOP = 70;
    public static final int WIDTH = 176;
    public static final int HEIGHT = 220;

    /** The heroes' figures for the menus by hero id, created by GameUi.loadRoles. */
    public static Actor[] previewActors;

    /** Gradient of a hero's name in the HP/MP panel. */
    public static int[] nameColors = {0xffa425, 0x4d2806};

    /** Height of the dialogue panel at the bottom of the screen. */
    public static int bottomBarHeight = GameUi.MENU_BAR_HEIGHT;

    private static final int FILL = 0x2e1801;
    private static final int EDGE = 0xfaaa1e;
    private static final int INNER = 0x915306;
    private static final int INSET = 0x4d2806;
    private static final int TEXT = 0xf4c75a;
    private static final int TEXT_HI = 0xffa425;
    private static final int TEXT_DIM = 0x9d8b3c;
    private static final int RED = 0xcf1700;
    private static final int BLUE = 0x3c78dc;

    /**
     * Indexed by drawTitleBar's title byte.
     */
    private static final String[] TITLES = {"人物", "装备", "商店", "任务", "系统", "物品", "提示", "技能"};
    /**
     * Indexed by the key bytes given to keys(); an empty entry draws a plate with no label.
     */
    private static final String[] KEYS = {"确定", "取消", "返回", "点播", "", "技能", "装备", "卸下", "选择", "购买",
            "", "", "", "", "", "继续"};
    /**
     * The order matches drawCommandRing's index, 0 attack to 5 破.
     */
    private static final String[] COMMANDS = {"攻击", "技能", "物品", "防御", "商店", "破"};
    /**
     * The slot order matches equipment kinds 0-4 of table 0, then 5 for set bonuses.
     */
    private static final String[] SLOTS = {"武器", "衣服", "头盔", "鞋子", "饰品", "套装"};
    private static final String[] TABS = {"装备", "物品", "材料", "特殊"};
    /**
     * The order matches drawStatusMenu's index.
     */
    private static final String[] MENU = {"人物", "装备", "物品", "已完成", "任务"};
    /**
     * drawEquipCompare labels GameUi.diffStats's results by position, so both keep this order of
     * six.
     */
    private static final String[] COMPARE = {"生命", "精气", "攻击", "防御", "命中", "闪避"};
    /**
     * drawStatChanges pairs each entry with changes[i] by position.
     */
    private static final String[] CHANGES = {"最小攻击", "最大攻击", "生命", "精气", "防御", "暴击", "命中", "闪避"};
    private static final String[] SETTINGS = {"音乐", "背景变暗", "振动"};

    /**
     * A cached one-row fill for fillTranslucent, valid for translucentArgb and up to its own
     * width.
     */
    private static Image translucentRow;
    private static int translucentArgb;

    // Text and boxes.

    private static void text(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setColor(color);
        Game.canvas.drawString(g, s, x, y, anchor);
    }

    private static void fill(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /** An opaque box with a gold edge and a brown inner line. */
    private static void box(Graphics g, int x, int y, int w, int h) {
        fill(g, x, y, w, h, FILL);
        g.setColor(EDGE);
        // drawRect covers width + 1 pixels, so w - 1 keeps the edge inside the w x h box. The
        // inner line, w - 5, runs from x + 2 to x + w - 3.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(INNER);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    /** One row of a list, on a highlight bar when selected. */
    private static void row(Graphics g, String s, int x, int y, int w, boolean selected) {
        if (selected) {
            fill(g, x, y, w, rowHeight(), INNER);
        }
        text(g, s, x + 4, y + 2, 0, selected ? TEXT_HI : TEXT);
    }

    private static int rowHeight() {
        // Text is drawn 2 pixels down, leaving 2 pixels above and below the line.
        return GameScreen.lineHeight + 4;
    }

    /** First row below the window's title tab. */
    private static int contentTop() {
        // The title tab fills TOP + 3 to TOP + 3 + rowHeight, so content starts one pixel below
        // it.
        return TOP + rowHeight() + 4;
    }

    private static String name(UnitData item) {
        return item == null ? "" : item.name;
    }

    private static String firstLine(String s, int width) {
        String[] lines = s == null ? null : GameUtil.splitByBar(s, width);
        // Null text, or a split with no lines, gives an empty string.
        return lines == null || lines.length == 0 ? "" : lines[0];
    }

    /** Soft-key labels on opaque plates in the bottom corners of the box. */
    private static void keys(Graphics g, int x, int y, int w, int h, byte left, byte right) {
        int plateH = rowHeight();
        // A negative key (-1 or -2) leaves that plate out.
        if (left >= 0) {
            fill(g, x + 3, y + h - plateH - 3, 48, plateH, FILL);
            text(g, KEYS[left], x + 6, y + h - plateH - 1, 0, TEXT);
        }
        if (right >= 0) {
            fill(g, x + w - 51, y + h - plateH - 3, 48, plateH, FILL);
            // The right label is anchored at its right edge, 6 pixels in from the box.
            text(g, KEYS[right], x + w - 6, y + h - plateH - 1, Graphics.TOP | Graphics.RIGHT, TEXT);
        }
    }

    // Frames and primitives.

    /** Redraws the current world as the background, or black when no world runs. */
    public static void clearScreen(Graphics g) {
        drawWorld(g, Game.world, false);
    }

    /** The opaque standard window with a title tab and the soft-key labels; -1 or -2 leave one out. */
    public static void drawTitleBar(Graphics g, byte title, byte leftKey, byte rightKey) {
        // The clip is reset before drawing so an earlier clip does not cut the window. It is reset
        // after so callers start from the full screen.
        GameScreen.resetClip(g);
        box(g, LEFT, TOP, WIDTH, HEIGHT);
        if (title >= 0) {
            fill(g, LEFT + 3, TOP + 3, WIDTH - 6, rowHeight(), INNER);
            // 180 is both the window's centre, LEFT + WIDTH / 2 = 92 + 88, and the screen's.
            text(g, TITLES[title], 180, TOP + 5, Graphics.TOP | Graphics.HCENTER, TEXT_HI);
        }
        keys(g, LEFT, TOP, WIDTH, HEIGHT, leftKey, rightKey);
        GameScreen.resetClip(g);
    }

    /** Soft-key labels in the bottom corners of the screen. */
    public static void drawSoftKeys(Graphics g, byte leftKey, byte rightKey) {
        keys(g, 0, 0, 360, 360, leftKey, rightKey);
    }

    /** Soft-key labels of the standard window, over the ones drawTitleBar drew. */
    public static void drawKeyHints(Graphics g, byte leftKey, byte rightKey) {
        keys(g, LEFT, TOP, WIDTH, HEIGHT, leftKey, rightKey);
    }

    public static void drawWindow(Graphics g, int x, int y, int w, int h, int style) {
        box(g, x, y, w, h);
    }

    public static void drawInnerFrame(Graphics g, int x, int y, int w, int h, int style) {
        fill(g, x, y, w, h, INSET);
        g.setColor(INNER);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        box(g, x, y, w, h);
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        box(g, x, y, w, h);
    }

    public static void drawDivider(Graphics g, int x, int y, int w, int style, boolean unused) {
        drawHLine(g, x, y, w, INNER);
        drawHLine(g, x, y + 1, w, EDGE);
    }

    /** A vertical track with the thumb at pos of positions; nothing when there is only one. */
    public static void drawScrollBar(Graphics g, int pos, int positions, int x, int y, int h) {
        // One position or fewer draws nothing, which also keeps positions - 1 from being zero
        // below.
        if (positions > 1) {
            g.setColor(INNER);
            g.drawRect(x, y, 4, h - 1);
            // The thumb is at least 6 pixels. h 100 with 5 positions gives 20, and pos 4 puts it
            // at y + 80.
            int thumb = Math.max(h / positions, 6);
            fill(g, x, y + (h - thumb) * pos / (positions - 1), 5, thumb, EDGE);
        }
    }

    public static void drawScrollIndicator(Graphics g, int pos, int positions, int color, int x, int y, int h, boolean unused) {
        drawScrollBar(g, pos, positions, x, y, h);
    }

    /**
     * Fills with an ARGB colour, blending its alpha over what is drawn. The fill is a one-row RGB
     * image drawn h times: drawRGB writes the alpha pixels unblended into a mutable image.
     */
    public static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
        // The row is rebuilt only for a new colour or a wider fill. It is made at least 360 wide
        // so any fill up to the screen width reuses it.
        if (translucentRow == null || translucentRow.getWidth() < w || translucentArgb != argb) {
            int[] row = new int[Math.max(w, 360)];
            for (int i = 0; i < row.length; i++) {
                row[i] = argb;
            }
            // processAlpha true keeps the alpha channel, so drawing the image blends it over the
            // target.
            translucentRow = Image.createRGBImage(row, row.length, 1, true);
            translucentArgb = argb;
        }
        for (int i = 0; i < h; i++) {
            // Each pass copies the first w pixels of the row onto one line.
            g.drawRegion(translucentRow, 0, 0, w, 1, 0, x, y + i, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawHLine(Graphics g, int x, int y, int length, int rgb) {
        g.setColor(rgb);
        g.drawLine(x, y, x + length - 1, y);
    }

    /** Ends the header's clip before its lines and title are drawn. */
    public static void prepareHeader() {
        // Resets Game.graphics, not any Graphics a caller holds.
        GameScreen.resetClip(Game.graphics);
    }

    /** A title on one line ('|' shown as a space), vertically centred in h; null draws nothing. */
    public static void drawTitleText(Graphics g, String title, int x, int y, int w, int h, int anchor, int[] colors, boolean unused) {
        if (title != null) {
            // Centres one line of text in h: h 30 with lineHeight 20 puts it 5 pixels down.
            Game.canvas.drawGradientString(g, title.replace('|', ' '), x, y + (h - GameScreen.lineHeight) / 2, anchor, colors);
        }
    }

    /** A number in the digit strip, centred on y (and on x with HCENTER). */
    public static void drawDigits(Graphics g, String digits, int x, int y, int anchor) {
        GameUi.drawSmallDigitsAligned(g, digits, x, y, (anchor & Graphics.HCENTER) != 0);
    }

    /** "a/b" in the digit strip, centred on x with its bottom at y. */
    public static void drawSmallText(Graphics g, String digits, int x, int y, int anchor) {
        // drawDigits centres on y, so subtracting half the strip's height puts the bottom of the
        // digits at y.
        GameUi.drawSmallDigitsAligned(g, digits, x, y - Game.loadImage("/ui_18.png").getHeight() / 2, true);
    }

    /** A gauge: kind 0 is HP (red), 1 is MP (blue). */
    public static void drawStatBar(Graphics g, byte kind, int value, int max, int x, int y, int w, int style) {
        fill(g, x, y, w, 5, FILL);
        if (max > 0) {
            // The value is clamped to 0..max, so value 150, max 100 and w 80 fill 80 pixels. A max
            // of 0 or less draws only the empty track.
            fill(g, x, y, Math.max(0, Math.min(value, max)) * w / max, 5, kind == 0 ? RED : BLUE);
        }
        g.setColor(INNER);
        // Height 4 gives a 5-pixel outline matching the 5-pixel fill.
        g.drawRect(x, y, w - 1, 4);
    }

    /** The world's scene, or black when no world runs. */
    public static void drawWorld(Graphics g, GameWorld world, boolean unused) {
        GameScreen.resetClip(g);
        // A world that is not running is not drawn; the screen is cleared to black instead.
        if (world != null && world.running) {
            world.drawScene(g);
        } else {
            fill(g, 0, 0, 360, 360, 0);
        }
    }

    /** One frame of the current world. */
    public static void paint(Graphics g) {
        Game.world.updateSpritesOnly();
        Game.world.drawScene(g);
    }

    /** Shows what is drawn, without redrawing. */
    public static void flush(Graphics g) {
        Game.canvas.flush();
    }

    // Menus.

    /** A centred box with a row per entry; the world is drawn behind it when given. */
    public static void drawChoiceMenu(Graphics g, int cursor, String title, String[] items, GameWorld world) {
        if (world != null) {
            drawWorld(g, world, false);
        }
        int w = 100;
        for (int i = 0; i < items.length; i++) {
            // The width is at least 100 and fits the widest entry plus 24 pixels of padding.
            w = Math.max(w, GameScreen.font.stringWidth(items[i]) + 24);
        }
        // With a title, one extra row is reserved above the entries.
        int top = title != null ? 1 : 0;
        // For example, 3 entries and a title give 4 rows plus 12 pixels of margin.
        int h = (items.length + top) * rowHeight() + 12;
        int x = (360 - w) / 2;
        int y = (360 - h) / 2;
        box(g, x, y, w, h);
        if (title != null) {
            text(g, title, 180, y + 8, Graphics.TOP | Graphics.HCENTER, TEXT_HI);
        }
        for (int i = 0; i < items.length; i++) {
            row(g, items[i], x + 6, y + 6 + (i + top) * rowHeight(), w - 12, i == cursor);
        }
    }

    /** The save slots: icon, stats and extra text, or an empty mark; the current one blinks. */
    public static void drawSaveSlots(Graphics g, String title, int current, boolean[] empty, Image[] icons, String[] stats, String[] extra, int frame) {
        box(g, 20, 10, 320, 340);
        text(g, title, 180, 18, Graphics.TOP | Graphics.HCENTER, TEXT_HI);
        // The slots share 300 pixels, each at most 90, so 3 slots get 90 and 4 get 75.
        int slotH = Math.min(90, 300 / empty.length);
        for (int i = 0; i < empty.length; i++) {
            int y = 40 + i * slotH;
            drawInnerFrame(g, 30, y, 300, slotH - 6, 0);
            if (i == current) {
                // frame / 3 % 2 swaps the outline colour every 3 frames.
                g.setColor(frame / 3 % 2 == 0 ? EDGE : INNER);
                // The blinking outline sits one pixel outside the slot's frame.
                g.drawRect(29, y - 1, 301, slotH - 4);
            }
            if (empty[i]) {
                text(g, "空记录", 180, y + 8, Graphics.TOP | Graphics.HCENTER, TEXT_DIM);
            } else {
                if (icons != null && icons[i] != null) {
                    g.drawImage(icons[i], 36, y + 4, Graphics.TOP | Graphics.LEFT);
                }
                text(g, stats[i], 100, y + 6, 0, TEXT);
                text(g, extra[i], 100, y + 8 + GameScreen.lineHeight, 0, TEXT_DIM);
            }
        }
        drawSoftKeys(g, (byte) 0, (byte) 2);
    }

    /** The in-game system menu. */
    public static void drawSystemMenu(Graphics g, int[] order, String[] labels, int index) {
        for (int i = 0; i < order.length; i++) {
            // order maps display positions to label indices; index is a display position.
            row(g, labels[order[i]], LEFT + 8, contentTop() + i * rowHeight(), WIDTH - 16, i == index);
        }
    }

    /** Music 0..6, background dimming (value 0 = on) and vibration; arrows on the current row. */
    public static void drawSettings(Graphics g, int[] values, int row, int frame) {
        for (int i = 0; i < SETTINGS.length; i++) {
            int y = contentTop() + 8 + i * (rowHeight() + 8);
            // Row 0 shows the music level as a number. Dimming reads as on at value 0, vibration
            // as on at value 1.
            String value = i == 0 ? "" + values[0] : values[i] == (i == 1 ? 0 : 1) ? "开" : "关";
            row(g, SETTINGS[i], LEFT + 8, y, WIDTH - 16, i == row);
            text(g, (i == row ? "< " : "") + value + (i == row ? " >" : ""), LEFT + WIDTH - 12, y + 2,
                    Graphics.TOP | Graphics.RIGHT, i == row ? TEXT_HI : TEXT);
        }
    }

    /** The status menu bar, its bottom at bottom: 人物, 装备, 物品, finished and active quests. */
    public static void drawStatusMenu(Graphics g, int width, int bottom, int index) {
        int h = rowHeight() + 8;
        int x = (360 - width) / 2;
        box(g, x, bottom - h, width, h);
        // The 5 entries share the width minus the 8-pixel border, so width 360 gives cells of 70.
        int cell = (width - 8) / MENU.length;
        for (int i = 0; i < MENU.length; i++) {
            if (i == index) {
                fill(g, x + 4 + i * cell, bottom - h + 4, cell, h - 8, INNER);
            }
            text(g, MENU[i], x + 4 + i * cell + cell / 2, bottom - h + 6, Graphics.TOP | Graphics.HCENTER, i == index ? TEXT_HI : TEXT);
        }
    }

    /** Slides the status menu bar in (opening) or out over steps frames. */
    public static void drawMenuTransition(Graphics g, int distance, int steps, boolean opening) {
        // Draws steps + 1 frames and flushes each one, so the call returns only when the slide is
        // done.
        for (int i = 0; i <= steps; i++) {
            clearScreen(g);
            // The bottom runs from 350 + distance to 350 when opening, and back when closing.
            // Distance 40 and steps 4 give 390, 380, 370, 360, 350.
            drawStatusMenu(g, 360, 350 + distance * (opening ? steps - i : i) / steps, 0);
            GameUi.flushAndRefresh();
        }
    }

    /** The fee notice over one of the link images. */
    public static void drawLinkScreen(Graphics g, String notice, Image[] images, int index, int frame) {
        fill(g, 0, 0, 360, 360, 0);
        // A missing image leaves just the black screen and the text.
        if (images[index] != null) {
            g.drawImage(images[index], 180, 150, Graphics.VCENTER | Graphics.HCENTER);
        }
        String[] lines = GameUtil.splitByBar(notice, 340);
        for (int i = 0; i < lines.length; i++) {
            text(g, lines[i], 180, 290 + i * GameScreen.lineHeight, Graphics.TOP | Graphics.HCENTER, TEXT);
        }
        drawSoftKeys(g, (byte) 0, (byte) 2);
    }

    // Message boxes.

    /** The bottom dialogue panel with the speaker's name on a tab above it. */
    public static void drawTextPanel(Graphics g, String title) {
        int top = 360 - bottomBarHeight;
        box(g, 4, top, 352, bottomBarHeight - 4);
        if (title != null && title.length() > 0) {
            int w = GameScreen.font.stringWidth(title) + 16;
            // The name tab ends at top + 2, overlapping the panel's top edge by 2 pixels.
            box(g, 10, top - rowHeight() - 2, w, rowHeight() + 4);
            text(g, title, 18, top - rowHeight() + 1, 0, TEXT_HI);
        }
    }

    /** The box of a paged text, size pixels high and centred. */
    public static void drawDialogBox(Graphics g, int size, int position, int margin, int[] columnA, int[] columnB, int[] columnC) {
        box(g, 0, (360 - size) / 2, 360, size);
    }

    /** The changes of a level-up or an equipment change; with showSecond, confirm and cancel. */
    public static void drawStatChanges(Graphics g, Hero hero, String[] changes, boolean showFirst, boolean showSecond) {
        // Title -2 leaves out the tab; the right key shows only with showSecond.
        drawTitleBar(g, (byte) -2, (byte) 0, (byte) (showSecond ? 1 : -1));
        int y = TOP + 8;
        if (showFirst) {
            text(g, hero.name, 180, y, Graphics.TOP | Graphics.HCENTER, TEXT_HI);
            y += rowHeight();
        }
        // Stops at whichever of labels or values runs out first.
        for (int i = 0; i < CHANGES.length && i < changes.length; i++) {
            text(g, CHANGES[i], LEFT + 16, y + i * GameScreen.lineHeight, 0, TEXT);
            // A value starting with + is highlighted, one starting with - is red, and any other is
            // dim.
            text(g, changes[i], LEFT + WIDTH - 16, y + i * GameScreen.lineHeight, Graphics.TOP | Graphics.RIGHT,
                    changes[i].startsWith("+") ? TEXT_HI : changes[i].startsWith("-") ? RED : TEXT_DIM);
        }
    }

    /** How many to buy or sell, with arrows, and the total price. */
    public static void drawTradeDialog(Graphics g, String label, int count, int limit, int total, boolean sell) {
        int h = 3 * rowHeight() + 16;
        int y = (360 - h) / 2;
        box(g, LEFT, y, WIDTH, h);
        text(g, label, 180, y + 8, Graphics.TOP | Graphics.HCENTER, TEXT_HI);
        // The left arrow shows only above 1 and the right only below limit. Spaces stand in for a
        // missing arrow so the number keeps its place.
        text(g, (count > 1 ? "< " : "  ") + count + (count < limit ? " >" : "  "), 180, y + 8 + rowHeight(),
                Graphics.TOP | Graphics.HCENTER, TEXT);
        text(g, "合计" + total + "银", 180, y + 8 + 2 * rowHeight(), Graphics.TOP | Graphics.HCENTER, TEXT);
    }

    /** A tips page: "i/n" between arrows, the visible lines and the scroll arrows. */
    public static void drawNotePage(Graphics g, int index, int count, String[] lines, int top, int rows) {
        int y = contentTop();
        // index is 0-based and shown 1-based, so index 0 of 3 shows "1/3 >".
        text(g, (index > 0 ? "< " : "") + (index + 1) + "/" + count + (index < count - 1 ? " >" : ""), 180, y,
                Graphics.TOP | Graphics.HCENTER, TEXT_HI);
        y += rowHeight();
        for (int i = 0; i < rows && top + i < lines.length; i++) {
            text(g, lines[top + i], LEFT + 16, y + i * GameScreen.lineHeight, 0, TEXT);
        }
        // There is one scroll position per possible top line: 10 lines in 4 rows give 7 positions,
        // 0..6. As many lines as rows, or fewer, draw no bar.
        drawScrollBar(g, top, lines.length - rows + 1, LEFT + WIDTH - 14, y, rows * GameScreen.lineHeight);
    }

    // Battle.

    /** The party's names, HP and MP along the bottom; the acting hero is highlighted. */
    public static void drawPartyStatus(Graphics g, Hero[] party, int activeHeroId) {
        // The screen is split into three columns of 120 pixels.
        int w = 360 / 3;
        for (int i = 0; i < party.length; i++) {
            Hero hero = party[i];
            int x = i * w;
            box(g, x + 2, 300, w - 4, 58);
            // The active hero is matched by id, not by position in party.
            text(g, hero.name, x + 10, 305, 0, hero.id == activeHeroId ? TEXT_HI : TEXT);
            text(g, hero.hp + "/" + hero.maxHp, x + w - 10, 305, Graphics.TOP | Graphics.RIGHT, TEXT_DIM);
            drawStatBar(g, (byte) 0, hero.hp, hero.maxHp, x + 10, 330, w - 20, 0);
            drawStatBar(g, (byte) 1, hero.rage, hero.maxRage, x + 10, 342, w - 20, 0);
        }
    }

    /** The command ring and the name of the command at index (0 attack .. 5 破). */
    public static void drawCommandRing(Graphics g, int index) {
        // The ring sprite is always drawn; the name plate only for an index from 0 to 5.
        GameUi.battleSprite.render(g);
        if (index >= 0 && index < COMMANDS.length) {
            box(g, 150, 262, 60, rowHeight() + 8);
            text(g, COMMANDS[index], 180, 266, Graphics.TOP | Graphics.HCENTER, TEXT_HI);
        }
    }

    /** Name, states and HP of the enemy under the cursor. */
    public static void drawEnemyInfo(Graphics g, Combatant enemy) {
        String status = enemy.getStatusText();
        // Text before the first '|' is the name. The rest, with '|' shown as spaces, goes on a
        // second line.
        int bar = status.indexOf('|');
        box(g, LEFT, 30, WIDTH, 2 * rowHeight() + 16);
        text(g, bar < 0 ? status : status.substring(0, bar), LEFT + 8, 36, 0, TEXT_HI);
        text(g, enemy.hp + "/" + enemy.maxHp, LEFT + WIDTH - 8, 36, Graphics.TOP | Graphics.RIGHT, TEXT_DIM);
        if (bar >= 0) {
            text(g, status.substring(bar + 1).replace('|', ' '), LEFT + 8, 36 + rowHeight(), 0, TEXT);
        }
        drawStatBar(g, (byte) 0, enemy.hp, enemy.maxHp, LEFT + 8, 30 + 2 * rowHeight() + 8, WIDTH - 16, 0);
    }

    /** A skill's cost as its caster pays it. */
    private static String cost(UnitData skill) {
        // The first negative of the rage, anger and HP changes is the cost, shown positive, so
        // rageChange -30 gives 精气30. With no negative change, nothing is shown.
        return skill.rageChange < 0 ? "精气" + -skill.rageChange : skill.angerChange < 0 ? "怒气" + -skill.angerChange
                : skill.hpChange < 0 ? "生命" + -skill.hpChange : "";
    }

    /** The battle skill picker: three rows of name and cost. */
    public static void drawSkillList(Graphics g, Hero hero, UnitData[] skills, int first, int sel, int frame) {
        int h = 3 * rowHeight() + 12;
        // The list's bottom is at y 296, just above the party boxes at 300.
        box(g, LEFT, 296 - h, WIDTH, h);
        for (int i = first; i < first + 3 && i < skills.length; i++) {
            int y = 296 - h + 6 + (i - first) * rowHeight();
            row(g, skills[i].name, LEFT + 6, y, WIDTH - 12, i == sel);
            text(g, cost(skills[i]), LEFT + WIDTH - 10, y + 2, Graphics.TOP | Graphics.RIGHT, TEXT_DIM);
        }
    }

    /** Cells of rows x cols items from row first, each cell showing the item's first character. */
    private static void grid(Graphics g, int x, int y, int rows, int cols, int first, int sel, UnitData[] items, int cellW) {
        drawInnerFrame(g, x, y, cols * cellW, rows * 20, 0);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // first counts rows, not items, so cols 5 and first 2 put item 10 in the top-left
                // cell.
                int i = (first + r) * cols + c;
                int cx = x + c * cellW;
                int cy = y + r * 20;
                g.setColor(INNER);
                // drawRect 19 high covers the cell's 20 pixels.
                g.drawRect(cx, cy, cellW - 1, 19);
                if (i == sel) {
                    fill(g, cx + 1, cy + 1, cellW - 2, 18, INNER);
                    g.setColor(EDGE);
                    g.drawRect(cx, cy, cellW - 1, 19);
                }
                if (items != null && i < items.length && items[i] != null && items[i].name.length() > 0) {
                    // Only the first character of the name fits a cell.
                    text(g, items[i].name.substring(0, 1), cx + cellW / 2, cy + 3, Graphics.TOP | Graphics.HCENTER, i == sel ? TEXT_HI : TEXT);
                }
            }
        }
    }

    /** Name and count or price of an item on one line, its description on the next. */
    private static void details(Graphics g, int y, UnitData item, String value) {
        if (item != null) {
            text(g, item.name, LEFT + 8, y, 0, TEXT_HI);
            text(g, value, LEFT + WIDTH - 8, y, Graphics.TOP | Graphics.RIGHT, TEXT);
            text(g, firstLine(item.description, WIDTH - 16), LEFT + 8, y + GameScreen.lineHeight, 0, TEXT_DIM);
        }
    }

    private static String price(UnitData item) {
        // The price is divided by Game.priceDivisor before it is shown.
        return item.price / Game.priceDivisor + "银";
    }

    /** A battle item grid in its own window: owned counts when owned, else prices. */
    public static void drawItemGrid(Graphics g, int first, int sel, UnitData[] items, int rows, int cols, int frame, boolean owned) {
        // Leaves room for the grid's rows of 20, two text lines and margins.
        int h = rows * 20 + 2 * GameScreen.lineHeight + 20;
        int y = (360 - h) / 2;
        box(g, LEFT, y, WIDTH, h);
        // Cells are 26 wide, so cols * 13 is half the grid; 5 columns start at 180 - 65 = 115.
        grid(g, 180 - cols * 13, y + 6, rows, cols, first, sel, items, 26);
        if (sel >= 0 && sel < items.length) {
            details(g, y + 10 + rows * 20, items[sel], owned ? "x" + items[sel].ownedCount : price(items[sel]));
        }
    }

    /** The shop: 6 x 5 wares, the selected one's price and description, and the money. */
    public static void drawShopGrid(Graphics g, int first, int sel, UnitData[] items, int rows, int cols, int frame, UnitData selected) {
        int y = contentTop();
        grid(g, 180 - cols * 13, y, rows, cols, first, sel, items, 26);
        y += rows * 20 + 3;
        if (selected != null) {
            details(g, y, selected, price(selected));
        }
        text(g, "银两" + Game.playerData.getGold(), LEFT + WIDTH - 8, y + 2 * GameScreen.lineHeight,
                Graphics.TOP | Graphics.RIGHT, TEXT);
    }

    // Party menus.

    /** A hero's figure from previewActors at (x, y). */
    private static void drawPreview(Graphics g, Hero hero, int x, int y) {
        if (previewActors != null && hero.id >= 0 && hero.id < previewActors.length) {
            // Moves the shared actor each time it is drawn.
            previewActors[hero.id].posX = x;
            previewActors[hero.id].posY = y;
            previewActors[hero.id].render(g);
        }
    }

    public static void drawRoleTabs(Graphics g, Hero[] roles, int index) {
        // Taking the max with 1 keeps an empty roster from dividing by zero.
        int w = (WIDTH - 8) / Math.max(roles.length, 1);
        int y = contentTop();
        for (int i = 0; i < roles.length; i++) {
            if (i == index) {
                fill(g, LEFT + 4 + i * w, y, w, rowHeight(), INNER);
            }
            text(g, roles[i].name, LEFT + 4 + i * w + w / 2, y + 2, Graphics.TOP | Graphics.HCENTER, i == index ? TEXT_HI : TEXT_DIM);
        }
    }

    /** Level, experience and the fighting stats of a hero, with its figure. */
    public static void drawRoleStatus(Graphics g, Hero[] roles, int index) {
        Hero hero = roles[index];
        // Levels beyond the experience table show its last threshold.
        int level = Math.min(hero.level, Game.levelExp.length - 1);
        String[] lines = {
                "等级 " + hero.level,
                "经验 " + hero.exp + "/" + Game.levelExp[level],
                "生命 " + hero.hp + "/" + hero.maxHp,
                "精气 " + hero.rage + "/" + hero.maxRage,
                "怒气 " + hero.anger + "/" + hero.maxAnger,
                "攻击 " + hero.attackLow + "-" + hero.attackHigh,
                "防御 " + hero.defense,
                "暴击 " + hero.critChance,
                "命中 " + hero.hitChance,
                "闪避 " + hero.dodgeChance};
        int y = contentTop() + rowHeight() + 2;
        for (int i = 0; i < lines.length; i++) {
            text(g, lines[i], LEFT + 10, y + i * GameScreen.lineHeight, 0, TEXT);
        }
        drawPreview(g, hero, LEFT + 136, y + 90);
    }

    /** The hero's learned skills, four rows (an empty place shows a dash), and the selected one's text. */
    public static void drawRoleSkills(Graphics g, Hero hero, UnitData[] skills, int first, int sel, int frame) {
        int y = contentTop() + rowHeight() + 2;
        for (int i = first; i < first + 4 && i < skills.length; i++) {
            row(g, skills[i] == null ? "-" : skills[i].name, LEFT + 6, y + (i - first) * rowHeight(), WIDTH - 12, i == sel);
        }
        if (sel >= 0 && sel < skills.length && skills[sel] != null) {
            String[] lines = GameUtil.splitByBar(skills[sel].description, WIDTH - 16);
            for (int i = 0; lines != null && i < lines.length && i < 4; i++) {
                text(g, lines[i], LEFT + 8, y + 4 * rowHeight() + 4 + i * GameScreen.lineHeight, 0, TEXT_DIM);
            }
        }
    }

    /** Hero tabs, three skills with their upgrade price when one is open, and the selected one's text. */
    public static void drawSkillScreen(Graphics g, Hero[] roles, int index, UnitData[] skills, int first, int sel, int frame) {
        drawRoleTabs(g, roles, index);
        int y = contentTop() + rowHeight() + 2;
        for (int i = first; i < first + 3 && i < skills.length; i++) {
            int rowY = y + (i - first) * rowHeight();
            row(g, skills[i].name, LEFT + 6, rowY, WIDTH - 12, i == sel);
            // levelUpFlags is indexed by skill position, and the upgrade price is taken from the
            // skill's delay field.
            if (i < roles[index].levelUpFlags.length && roles[index].levelUpFlags[i]) {
                text(g, skills[i].delay + "银", LEFT + WIDTH - 10, rowY + 2, Graphics.TOP | Graphics.RIGHT, TEXT_HI);
            }
        }
        if (sel >= 0 && sel < skills.length) {
            String[] lines = GameUtil.splitByBar(skills[sel].description, WIDTH - 16);
            for (int i = 0; lines != null && i < lines.length && i < 5; i++) {
                text(g, lines[i], LEFT + 8, y + 3 * rowHeight() + 4 + i * GameScreen.lineHeight, 0, TEXT_DIM);
            }
        }
    }

    /** Hero tabs, the figure and the six equipment slots; the slot cursor blinks unless frame is 0. */
    public static void drawEquipScreen(Graphics g, Hero[] roles, int index, int cols, int rows, UnitData[] equipment, int slot, int frame) {
        drawRoleTabs(g, roles, index);
        drawPreview(g, roles[index], LEFT + 43, 186);
        int y = contentTop() + rowHeight() + 2;
        for (int i = 0; i < equipment.length && i < SLOTS.length; i++) {
            // Frame 0 falls in the shown phase, so a fixed frame 0 keeps the cursor lit.
            boolean selected = i == slot && frame / 3 % 2 == 0;
            row(g, SLOTS[i] + " " + (equipment[i] == null ? "无" : equipment[i].name), LEFT + 80, y + i * GameScreen.lineHeight, WIDTH - 84, selected);
        }
    }

    /** The stat changes from current to candidate (null counts as nothing equipped). */
    public static void drawEquipCompare(Graphics g, Hero hero, UnitData current, UnitData candidate) {
        int[] diff = GameUi.diffStats(current, candidate);
        int y = 206;
        for (int i = 0; i < diff.length; i++) {
            // Laid out in two columns 84 pixels apart and three rows, in diff's order.
            text(g, COMPARE[i] + (diff[i] > 0 ? "+" : "") + diff[i], LEFT + 8 + i % 2 * 84, y + i / 2 * GameScreen.lineHeight, 0,
                    diff[i] > 0 ? TEXT_HI : diff[i] < 0 ? RED : TEXT_DIM);
        }
    }

    /** The items that fit the slot, rows x cols, with the highlighted one's name and text. */
    public static void drawEquipCandidates(Graphics g, int rows, int cols, int first, int sel, int slot, UnitData[] options, int frame, UnitData highlighted) {
        int y = contentTop() + rowHeight() + 2;
        drawInnerFrame(g, LEFT + 4, y, WIDTH - 8, 204 - y, 0);
        grid(g, LEFT + 4, y, rows, cols, first, sel, options, 24);
        // A null highlight is the entry that unequips the slot.
        text(g, highlighted == null ? "卸下" + SLOTS[slot] : highlighted.name, LEFT + 8, y + rows * 20 + 4, 0, TEXT_HI);
        if (highlighted != null) {
            text(g, firstLine(highlighted.description, WIDTH - 16), LEFT + 8, y + rows * 20 + 4 + GameScreen.lineHeight, 0, TEXT_DIM);
        }
    }

    /** The slot's name and its item's description, or 无. */
    public static void drawEquipSlot(Graphics g, Hero hero, UnitData equipped, int slot) {
        text(g, SLOTS[slot] + ": " + (equipped == null ? "无" : firstLine(equipped.description, WIDTH - 60)), LEFT + 8, 206 + 3 * GameScreen.lineHeight, 0, TEXT_DIM);
    }

    /** Tabs down the left (highlighted while sel is -1), the 6 x 5 items and the selected one's details. */
    public static void drawInventory(Graphics g, int rows, int cols, int tab, int first, int sel, UnitData[] items, int frame, UnitData selected) {
        int y = contentTop();
        for (int i = 0; i < TABS.length; i++) {
            if (i == tab) {
                // The tab highlight is bright while sel is -1, meaning the cursor is on the tabs,
                // and dark otherwise.
                fill(g, LEFT + 4, y + i * rowHeight(), 32, rowHeight(), sel == -1 ? INNER : INSET);
            }
            text(g, TABS[i], LEFT + 20, y + i * rowHeight() + 2, Graphics.TOP | Graphics.HCENTER, i == tab ? TEXT_HI : TEXT_DIM);
        }
        // The grid starts right of the 32-pixel tab column.
        grid(g, LEFT + 38, y, rows, cols, first, sel, items, 26);
        details(g, y + rows * 20 + 3, selected, selected == null ? "" : "x" + selected.ownedCount);
    }

    /** Five quests from first; only the first count are known, the rest show as ???. */
    public static void drawQuestList(Graphics g, int count, UnitData[] quests, int first, int sel, int frame) {
        int y = contentTop();
        for (int i = first; i < first + 5 && i < quests.length; i++) {
            // Entries from count on show as ???; the done mark is looked up by quest id in
            // Game.questDone.
            String label = i >= count ? "？？？" : quests[i].name + (Game.questDone[quests[i].id] ? "(完成)" : "");
            row(g, label, LEFT + 6, y + (i - first) * rowHeight(), WIDTH - 12, i == sel);
        }
    }

    /** The quest's name on a band above its text. */
    public static void drawQuestHeader(Graphics g, UnitData quest) {
        int y = contentTop();
        // The band runs from the content top down to y 138, and the name is centred in it.
        fill(g, LEFT + 4, y, WIDTH - 8, 138 - y, INSET);
        text(g, quest.name, 180, y + (138 - y - GameScreen.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER, TEXT_HI);
    }
}
