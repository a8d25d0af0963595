/*
 * Draws a one-line text element at its layout position. When the element is selectable it
 * underlines the text, and when its index matches the screen's focused index it adds a dark offset
 * shadow in the secondary color. setFont records color, style and size and remeasures width and
 * height for layout.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Element {

	private String text;
	private int fontColor;
	private int fontStyle;
	private int fontSize;

	public TextLabel(String text, int position, int lineSpacing, boolean hasSelection,int selectedIndex) {
		super((byte) 0, position, lineSpacing, hasSelection,selectedIndex);
		this.text = text;
	}

	private void applyFont(javax.microedition.lcdui.Graphics g) {
		// A color of -16777216 leaves whatever color paint already set.
		if (this.fontColor != -16777216) {
			g.setColor(this.fontColor);
		}
		// With size 8 and style 0 the Graphics keeps its current font; with the fields' default
		// zeros, face 0, style 0, size 0 is applied.
		if ((this.fontSize == 8) && (this.fontStyle == 0)) {
			return;
		}
		javax.microedition.lcdui.Font newFont = javax.microedition.lcdui.Font.getFont(0, this.fontStyle, this.fontSize);
		g.setFont(newFont);
	}

	@Override
	public final void paint(javax.microedition.lcdui.Graphics g) {
		// Null or empty text draws nothing.
		if ((text == null) || (text.length() == 0)) {
			return;
		}
		drawX = x;
		drawY = y + baseOffset;
		if (this.hasSelection) {
			if (this.selectedIndex == ClientScreen.focusedIndex) {
				g.setColor(colorSecondary);
				g.drawLine(drawX, drawY + this.height, drawX + width, drawY	+ this.height);
				// The two copies one pixel up-left and down-right form the shadow behind the
				// focused text.
				g.setColor(0x5e4300);
				g.drawString(this.text, drawX - 1, drawY - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(this.text, drawX + 1, drawY + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(colorSecondary);
				applyFont(g);
				g.drawString(this.text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(colorBorder);
				g.drawLine(drawX, drawY + this.height, drawX + width, drawY	+ this.height);
				g.setColor(colorBorder);
				this.applyFont(g);
				g.drawString(this.text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
			
		} else {
			g.setColor(colorPrimary);
			this.applyFont(g);
			g.drawString(this.text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void setFont(int color, int style, int size) {
		this.fontColor = color;
		this.fontStyle = style;
		this.fontSize = size;
		javax.microedition.lcdui.Font newFont = javax.microedition.lcdui.Font.getFont(
				0, this.fontStyle, this.fontSize);
		// text must be non-null here, since the width is measured from it.
		this.width = newFont.stringWidth(this.text);
		this.height = newFont.getHeight();
	}
}
