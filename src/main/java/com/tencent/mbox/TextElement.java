/*
 * Paints either a string repeated across the screen width or, when no text was given, a two-pixel
 * separator, centered vertically in an area. fillText must run before paint, since it sets the
 * text, both heights, the color and x that paint reads.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Graphics;

public final class TextElement extends Element {

    private String text;
    private int textColor;
    private int areaHeight,  contentHeight;

    public TextElement(int position, int lineSpacing, boolean hasSelection, int selectedIndex) {
        super((byte) 8, position, lineSpacing, hasSelection, selectedIndex);
    }

    @Override
    public final void paint(Graphics g) {
        drawX = x;
        drawY = y + baseOffset;
        // Centers the content in the area: areaHeight 20 and contentHeight 12 move it down (20 -
        // 12) >> 1 = 4 pixels.
        drawY += ((areaHeight - contentHeight) >> 1);

        if (text != null) {
            // -16777216 selects the default text color
            if (textColor != -16777216) {
                g.setColor(textColor);
            } else {
                g.setColor(colorPrimary);
            }
            g.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else {
            // no text: draw a two-pixel separator line
            g.setColor(0);
            // The line ends at screenWidth - drawX, giving equal margins on both sides.
            g.drawLine(drawX, drawY, MessageCanvas.screenWidth - drawX, drawY);
            g.setColor(0x3674a8);
            g.drawLine(drawX, drawY + 1, MessageCanvas.screenWidth - drawX, drawY + 1);

        }
    }

    public final void fillText(String text, int startOffset, int areaHeight, int textColor) {
        if (text != null) {
            // Reset so a second fillText does not append to the text of the first.
            this.text = "";

            this.contentHeight = MessageCanvas.rowHeight;
            int textWidth = MessageCanvas.font.stringWidth(text);
            // Counts the copies that fit between equal margins: screenWidth 240, startOffset 10
            // and textWidth 20 give (240 - 20) / 20 = 11 copies.
            int count = (MessageCanvas.screenWidth - (startOffset << 1)) / textWidth;

            for (int i = 0; i < count; i++) {
                this.text = new StringBuffer(this.text).append(text).toString();
            }
        } else {
            // Matches the two one-pixel lines that paint draws when text is null.
            this.contentHeight = 2;
        }

        x = startOffset;
        this.areaHeight = areaHeight;
        this.textColor = textColor;
    }
}
