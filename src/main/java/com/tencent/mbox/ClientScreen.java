package com.tencent.mbox;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The box's page: lays the elements of a response out in rows, moves the focus among the
 * selectable ones and sends the request of a link or button. A link, image or button tag names
 * its target in href, the settings to send in cache ("a&b") and, except a button, which sends the
 * page's inputs, fixed fields in addField ("name=value&...").
 */
public final class ClientScreen extends MessageCanvas {

    public static int focusedIndex;
    public static Image defaultIcon;
    /** Top of each row of the page */
    public static IntList layout;
    /** x of the next element in the current row, and the row's right edge */
    public int nextX, rowRight;
    public RequestParams pendingRequest;
    public RequestParams request;
    public PacketSender sender;
    public Vector items = new Vector();
    /** The tag of each selectable element, by selectedIndex */
    private Vector targets = new Vector();
    private int lineHeight;
    private int scrollY;
    /** The page shows a text until the next element */
    private boolean replace;

    public ClientScreen(MBoxCore app) {
        super(app);
        images = new Vector();
        layout = new IntList(this);
        sender = session.connector;
        // switchToScreen uses this flag to re-layout the box before it is shown again.
        returnsToHost = app.canvas != null;
        layoutScreen(false);
        rowRight = screenWidth - 4;
        setSoftKeys((byte) 6, (byte) 4);
        clearPage();
    }

    /**
     * clearPage always leaves one row in layout, so this index is never -1.
     */
    private int row() {
        return layout.size() - 1;
    }

    private void place(Element e, int width, int height) {
        // After showText, the first element placed replaces the status line.
        if (replace) {
            clearPage();
        }
        // An element wraps only when its row already holds something, so an element wider than the
        // row gets a row of its own instead of leaving an empty row.
        if (nextX > 4 && nextX + width > rowRight) {
            endRow();
        }
        e.position = row();
        e.setBounds(nextX, layout.valueAt(row()), width, height);
        // 4 pixels separate elements in a row.
        nextX += width + 4;
        if (height > lineHeight) {
            lineHeight = height;
        }
        items.addElement(e);
    }

    private int select(Hashtable tag, boolean selectable) {
        if (!selectable) {
            return -1;
        }
        // The index returned is the element's place in targets; activate looks up the tag by it.
        targets.addElement(tag);
        return targets.size() - 1;
    }

    /** Tag a: a text, a link when it has an href */
    public void addText(Hashtable tag) {
        boolean link = GameSession.getString(tag, "href").length() > 0;
        TextLabel label = new TextLabel(GameSession.getString(tag, "text"), row(), 0, link, select(tag, link));
        label.setFont(GameSession.getInt(tag, "color", -16777216), 0, 8);
        place(label, label.width, label.height);
    }

    /** Tag input: name is the field sent, mode 65536 a password, maxLen its length */
    public void addInput(Hashtable tag) {
        InputItem input = new InputItem(row(), 0, select(tag, true), GameSession.getInt(tag, "mode", 0),
                GameSession.getInt(tag, "maxLen", 12), 0, app);
        input.setLabels(GameSession.getString(tag, "label"), GameSession.getString(tag, "name"));
        // An input spans the row less 4 pixels.
        place(input, rowRight - 4, rowHeight + 4);
    }

    /** Tag button: sends the page's inputs */
    public void addButton(Hashtable tag) {
        String text = GameSession.getString(tag, "text");
        TextItem button = new TextItem(row(), 0, select(tag, true));
        button.setValue(GameSession.getString(tag, "href"), text, button.selectedIndex);
        place(button, font.stringWidth(text) + 16, rowHeight + 2);
    }

    /** Tag img: the image last added to images, aligned by align and valign (2 middle, 3 end) */
    public void addImage(Hashtable tag) {
        // An img with a value takes the last image in images; without one it takes index 0 and
        // defaultIcon.
        int index = GameSession.getString(tag, "value").length() > 0 ? images.size() : 0;
        Image image = index > 0 ? (Image) images.elementAt(index - 1) : defaultIcon;
        boolean link = GameSession.getString(tag, "href").length() > 0;
        ImageItem item = new ImageItem(row(), 0, link, select(tag, link));
        item.setImageAlign(index, GameSession.getInt(tag, "align", 0), GameSession.getInt(tag, "valign", 0));
        // An image that is null still takes a 16 by 16 box.
        place(item, image != null ? image.getWidth() : 16, image != null ? image.getHeight() : 16);
    }

    /** Tag partline: a row of repeated text, or a rule without text */
    public void addPartLine(Hashtable tag) {
        // A partline always starts its own row and ends it.
        if (nextX > 4) {
            endRow();
        }
        String text = GameSession.getString(tag, "text");
        TextElement line = new TextElement(row(), 0, false, -1);
        place(line, screenWidth - 8, rowHeight);
        line.fillText(text.length() > 0 ? text : null, 4, rowHeight, GameSession.getInt(tag, "color", -16777216));
        endRow();
    }

    /** Tag br: ends the row */
    public void endRow() {
        // The next row starts below the tallest element, or rowHeight if the row is empty, plus 2.
        // For example, top 0 and tallest 20 give 22.
        layout.add(layout.valueAt(row()) + (lineHeight > 0 ? lineHeight : rowHeight) + 2);
        lineHeight = 0;
        nextX = 4;
    }

    /** The fields of addField ("name=value&...") as inputs to send */
    public InputItem[] parseItems(String fields) {
        // "a=1&b" gives a with "1" and b with "".
        String[] pairs = TextUtil.splitOnAmpersand(fields, '&');
        InputItem[] result = new InputItem[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            result[i] = new InputItem(0, 0, i, 0, 0, 1, app);
            result[i].setLabels(null, eq < 0 ? pairs[i] : pairs[i].substring(0, eq));
            result[i].setText(eq < 0 ? "" : pairs[i].substring(eq + 1));
        }
        return result;
    }

    public void sendRequestByCode(int type) {
        showText("正在连接中...请稍后!");
        session.sendRequestByCode(type);
    }

    /** Replaces the page with one line of text */
    public void showText(String text) {
        clearPage();
        Hashtable tag = new Hashtable();
        tag.put("text", text);
        addText(tag);
        replace = true;
    }

    /** Drops the page */
    public void clearPage() {
        items.removeAllElements();
        targets.removeAllElements();
        layout.clear();
        layout.add(0);
        nextX = 4;
        lineHeight = 0;
        scrollY = 0;
        // focusedIndex is static, so every instance shares it.
        focusedIndex = 0;
        replace = false;
    }

    /** Ends the page's last row */
    public void endPage() {
        if (nextX > 4) {
            endRow();
        }
    }

    public void applyResponses(Hashtable[] tables) {
        repaint();
    }

    private Element focused() {
        for (int i = 0; i < items.size(); i++) {
            Element e = (Element) items.elementAt(i);
            if (e.hasSelection && e.selectedIndex == focusedIndex) {
                return e;
            }
        }
        return null;
    }

    private void activate(Element e) {
        if (e instanceof InputItem) {
            ((InputItem) e).selected = true;
        } else if (e != null) {
            Hashtable tag = (Hashtable) targets.elementAt(e.selectedIndex);
            InputItem[] fields = parseItems(GameSession.getString(tag, "addField"));
            // A button sends every input on the page, not its addField fields.
            if (e instanceof TextItem) {
                Vector inputs = new Vector();
                for (int i = 0; i < items.size(); i++) {
                    if (items.elementAt(i) instanceof InputItem) {
                        inputs.addElement(items.elementAt(i));
                    }
                }
                fields = new InputItem[inputs.size()];
                inputs.copyInto(fields);
            }
            RequestParams next = new RequestParams();
            next.url = GameSession.getString(tag, "href");
            next.parseParamNames(GameSession.getString(tag, "cache"));
            // The fields are gathered before showText, because showText clears items and targets.
            showText("正在连接中...请稍后!");
            sender.request(next, fields);
        }
    }

    public void paintContent(Graphics g) {
        g.setFont(font);
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                ((Element) items.elementAt(i)).paint(g);
            }
        }
        Element e = focused();
        if (e instanceof InputItem && ((InputItem) e).selected) {
            ((InputItem) e).drawEditor(g);
        }
    }

    /** 0 shows the page, 1 waits for a response, 2 after a repeated login, 5 after a refused verification */
    public void onCommand(int cmd) {
        pageState = cmd;
        retrying = cmd == 5;
    }

    /** After a refused verification the message asks whether to log in again */
    public void onMessage(int state, String msg) {
        showMessage(msg, state == 5 ? 1 : 0);
    }

    /** Saves the settings; a shown box is also left: the requests stop and the host's screen shows */
    public void onPrimaryAction() {
        app.saveSettings(PacketSender.encodeParams(app.settings));
        if (MBoxCore.screenShown) {
            session.stopRequests();
            releaseResources();
            if (app.canvas != null) {
                app.display.setCurrent(app.canvas);
            }
        }
    }

    /** Prepares the box to be shown again */
    public void onSecondaryAction() {
        layoutScreen(false);
    }

    protected void onPointerTap() {
        for (int i = 0; i < items.size(); i++) {
            Element e = (Element) items.elementAt(i);
            // The element's y plus baseOffset is its place on the screen.
            if (e.hasSelection && containsPoint(pointerX, pointerY, e.x, e.y + Element.baseOffset, e.width, e.height)) {
                // The first tap focuses; a tap on the focused element activates it.
                if (e.selectedIndex == focusedIndex) {
                    activate(e);
                } else {
                    focus(e.selectedIndex);
                }
                return;
            }
        }
    }

    private void focus(int index) {
        Element e = focused();
        if (e instanceof InputItem) {
            ((InputItem) e).selected = false;
        }
        if (targets.size() > 0) {
            // Focus wraps around: index -1 with 3 targets gives 2. With no targets, focus stays
            // where it is.
            focusedIndex = (index + targets.size()) % targets.size();
        }
    }

    /** An input being edited takes the keys; fire, the left key, up or down end the editing */
    protected void onIdle() {
        Element e = focused();
        if (e instanceof InputItem && ((InputItem) e).selected) {
            boolean picking = ((InputItem) e).isEditing();
            // -507 is not passed to the input; it ends the editing and then asks whether to quit.
            if (pendingKey != -507) {
                ((InputItem) e).onClick(pendingKey, gameAction);
            }
            // Codes above -501, plus -503 and -504, stay with the editor, as does every key while
            // picking is true.
            if (picking || pendingKey > -501 || pendingKey == -503 || pendingKey == -504) {
                return;
            }
            ((InputItem) e).selected = false;
            // -505 and -506 only end the editing; they do not activate the element.
            if (pendingKey == -505 || pendingKey == -506) {
                return;
            }
        }
        switch (pendingKey) {
        case -501:
            focus(focusedIndex - 1);
            break;
        case -502:
            focus(focusedIndex + 1);
            break;
        case -505:
        case -506:
            activate(e);
            break;
        case -507:
            showMessage("是否退出?", 1);
            break;
        }
    }

    /** Scrolls the focused element into view */
    public void updateState() {
        Element e = focused();
        int view = screenHeight - barOffset - buttonAreaHeight;
        // For example, an element bottom of 300 with view 250 and scrollY 0 sets scrollY to 50.
        if (e != null && e.y + e.height - scrollY > view) {
            scrollY = e.y + e.height - view;
        }
        if (e != null && e.y < scrollY) {
            scrollY = e.y;
        }
        // baseOffset is static, shared by every element.
        Element.baseOffset = buttonAreaHeight - scrollY;
    }

    public void commandAction(Command c, Displayable d) {
    }
}
