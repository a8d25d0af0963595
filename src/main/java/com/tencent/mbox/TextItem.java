/*
 * Draws a selectable text element as a rounded box with its hint string centred horizontally near
 * the top. setValue stores the string and paint reads it.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Graphics;

/** 文本项目类 */
public final class TextItem extends Element {

    // =============================================================
    // Instance State
    // =============================================================

    /** 提示文本 */
    private String hint;

    /** 文本项目 */
    public TextItem(int position, int lineSpacing, int selectedIndex) {
        super((byte) 2, position, lineSpacing, true, selectedIndex);
    }

    /** 绘制文本 */
    @Override
    public void paint(Graphics g) {
        drawX = x;
        drawY = y + baseOffset;
        // Both states fill the same box; focus only switches the text colour.
        if (selectedIndex == ClientScreen.focusedIndex) {
            g.setColor(80737);
            g.fillRoundRect(drawX, drawY, width, height, 3, 3);
            g.setColor(Element.colorWhite);
        } else {
            g.setColor(80737);
            g.fillRoundRect(drawX, drawY, width, height, 3, 3);
            g.setColor(Element.colorPanel);
        }
        // Nothing is drawn over the box until setValue gives a non-null hint. The anchor is the
        // box's horizontal centre, e.g. width 80 anchors at drawX + 40.
        if (hint != null) {
            g.drawString(hint, drawX + (width >> 1), drawY + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** 设置显示文本 */
    public void setValue(String key, String text, int value) {
        hint = text;
    }
}
