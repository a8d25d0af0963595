package com.tencent.mbox;

public final class TextLabel extends Element {

	private String text2;
	private int fontColor;
	private int fontStyle;
	private int fontSize;

	public TextLabel(String text, int x, int y, boolean selected,int index) {
		super((byte) 0, x, y, selected,index);
		this.text2 = text;
	}

	private void applyFont(com.a.a.bi.o g) {
		if (this.fontColor != -16777216) {
			g.setColor(this.fontColor);
		}
		if ((this.fontSize == 8) && (this.fontStyle == 0)) {
			return;
		}
		com.a.a.bi.l newFont = com.a.a.bi.l.p(0, this.fontStyle, this.fontSize);
		g.b(newFont);
	}

	@Override
	public final void paint(com.a.a.bi.o g) {
		if ((text2 == null) || (text2.length() == 0)) {
			return;
		}
		drawX = x;
		drawY = y + baseOffset;
		if (this.hasSelection) {
			if (this.selectedIndex == ClientScreen.focusedIndex) {
				g.setColor(colorSecondary);
				g.k(drawX, drawY + this.height, drawX + width, drawY	+ this.height);
				g.setColor(0x5e4300);
				g.b(this.text2, drawX - 1, drawY - 1, 20);
				g.b(this.text2, drawX + 1, drawY + 1, 20);
				g.setColor(colorSecondary);
				applyFont(g);
				g.b(this.text2, drawX, drawY, 20);
			} else {
				g.setColor(colorBorder);
				g.k(drawX, drawY + this.height, drawX + width, drawY	+ this.height);
				g.setColor(colorBorder);
				this.applyFont(g);
				g.b(this.text2, drawX, drawY, 20);
			}
			
		} else {
			g.setColor(colorPrimary);
			this.applyFont(g);
			g.b(this.text2, drawX, drawY, 20);
		}
	}

	public final void setFont(int color, int style, int size) {
		this.fontColor = color;
		this.fontStyle = style;
		this.fontSize = size;
		com.a.a.bi.l newFont = com.a.a.bi.l.p(
				0, this.fontStyle, this.fontSize);
		this.width = newFont.dt(this.text2);
		this.height = newFont.getHeight();
	}
}
