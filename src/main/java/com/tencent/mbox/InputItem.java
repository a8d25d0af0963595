/*
 * Draws a single-line text input field and, when kind2 is 0, passes key presses to a T9 editor.
 * setText keeps the real text plus a display copy, which is stars in password mode, and the copy's
 * pixel width. paint draws the box and text and records drawX/drawY. drawEditor uses those to
 * place the editor, so paint must run first.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/** 输入项目类 */
public final class InputItem extends Element {

    /** 是否选中 */
    public boolean selected;

    /** 最大长度 */
    public int maxLength;

    /** 输入模式 */
    public int mode;

    /** 输入类型2 */
    public int kind2;

    /** 显示文本 */
    private String displayText;

    /** 完整文本 */
    private String fullText;

    /** 文本宽度 */
    private int textWidth;

    /** 主标签 */
    private String label;

    /** 字段名 */
    private String name;

    /** T9编辑器 */
    private T9Input editor;

    /** 字符宽度 */
    private static int charWidth;

    /** 输入项目 */
    public InputItem(int position, int lineSpacing, int selectedIndex, int mode, int maxLength, int kind2, MBoxCore client) {
        super((byte) 1, position, lineSpacing, true, selectedIndex);
        this.mode = 0;
        this.kind2 = kind2;
        this.maxLength = maxLength;
        this.selected = false;
        this.displayText = "";
        this.fullText = "";
        // The width is measured on each construction and shared by all instances. It reserves room
        // for the cursor at the right end of the field.
        this.charWidth = MessageCanvas.font.charWidth('a');
        this.textWidth = 0;
        this.mode = mode;
        // Only kind2 0 gets an editor. For other kinds editor stays null, so drawEditor must not
        // be called on them.
        if (kind2 == 0) {
            editor = new T9Input(mode, maxLength, client);
        }
    }

    /** 绘制输入项目 */
    @Override
    public void paint(Graphics g) {
        drawX = x;
        drawY = y + baseOffset;
        // There are three looks: focused and being edited (white fill), focused but not editing,
        // and unfocused. Each branch leaves the text colour set for the drawString below.
        if (selectedIndex == ClientScreen.focusedIndex) {
            if (selected) {
                g.setColor(0xffffff);
                g.fillRect(drawX, drawY, width, height);
                g.setColor(Element.colorHighlight);
                g.drawRect(drawX, drawY, width - 1, height - 1);
                g.setColor(167930);
                g.drawRect(drawX + 1, drawY + 1, width - 3, height - 3);
                g.setColor(Element.colorBackground);
            } else {
                g.setColor(Element.colorLink);
                g.fillRect(drawX, drawY, width, height);
                g.setColor(Element.colorHighlight);
                g.drawRect(drawX, drawY, width - 1, height - 1);
                g.setColor(167930);
                g.drawRect(drawX + 1, drawY + 1, width - 3, height - 3);
                g.setColor(Element.colorBackground);
            }
        } else {
            g.setColor(Element.colorText);
            g.fillRect(drawX, drawY, width, height);
            g.setColor(Element.colorShadow);
            g.drawRect(drawX, drawY, width - 1, height - 1);
            g.setColor(Element.colorDisabled);
        }
        if (displayText.length() > 0) {
            // Non-password text that would run into the cursor space is clipped to the box and
            // right-anchored so its end stays visible. For example, width 100 with charWidth 6
            // anchors the text at drawX + 88. The clip is reset to the full screen afterwards.
            if (mode != TextField.PASSWORD && MessageCanvas.font.stringWidth(displayText) >= (width - 6 - charWidth)) {
                g.setClip(drawX + 2, drawY, width - 4, height);
                g.drawString(displayText, ((drawX + width) - 6) - charWidth, drawY + 3, Graphics.TOP | Graphics.RIGHT);
                g.setClip(0, 0, MessageCanvas.screenWidth, MessageCanvas.screenHeight);
            } else {
                g.drawString(displayText, drawX + 3, drawY + 3, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** 绘制T9键盘 */
    public void drawEditor(Graphics g) {
        editor.tick();
        // The cursor follows the text while it fits. Otherwise it sits at the same right anchor
        // that paint uses for long text.
        if (MessageCanvas.font.stringWidth(displayText) < (width - 6 - charWidth)) {
            editor.drawEditor(g, (drawX + textWidth) + 3, drawY + 3, width);
        } else {
            editor.drawEditor(g, ((drawX + width) - 6) - charWidth, drawY + 3, width);
        }
        editor.drawSymbolPicker(g);
        // A pending-timer value of 1 copies the editor text into the field from the drawing loop,
        // not only from key presses.
        if (editor.getPendingTimer() == 1) {
            setText(editor.getText());
        }
    }

    /** 按钮点击 */
    public void onClick(int key, int action) {
        // Keys reach the editor only while the field is selected for editing, and the field text
        // is resynced after each key.
        if (kind2 == 0 && selected) {
            editor.handleInput(key, action);
            setText(editor.getText());
        }
    }

    /** 设置文本 */
    public void setText(String value) {
        fullText = value;
        if (mode != TextField.PASSWORD) {
            displayText = value;
            textWidth = MessageCanvas.font.stringWidth(displayText);
        } else if (textWidth < width - 6 || value.length() < displayText.length()) {
            displayText = TextUtil.stars(value.length());
            textWidth = MessageCanvas.font.stringWidth(displayText);
        }
    }

    /** 获取文本 */
    public String getText() {
        // Password fields never return their text. They return the MD5 of its platform-default
        // bytes as 32 uppercase hex digits.
        return (mode == TextField.PASSWORD) ? Md5.hexDigest(fullText.getBytes()) : fullText;
    }

    /** 检查编辑中 */
    public boolean isEditing() {
        return (kind2 == 0) ? editor.isSymbolMode() : false;
    }

    /** 获取标签 */
    public String getLabel() {
        return label;
    }

    /** 获取字段名 */
    public String getName() {
        return name;
    }

    /** 设置标签 */
    public void setLabels(String labelText, String fieldName) {
        label = labelText;
        name = fieldName;
    }
}
