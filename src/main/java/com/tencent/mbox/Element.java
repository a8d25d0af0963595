/*
 * Abstract base for drawable items. Each instance keeps a kind byte, a position, bounds written by
 * setPosition or setBounds, and a selection flag with an index. The static colors and offsets are
 * shared by every subclass. A subclass supplies paint(Graphics) and reads x, y and baseOffset
 * there, as TextElement does.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Graphics;

public abstract class Element {

    public final static String tagNames[] = {
        "a", "input", "button", "cache", "br", "img",
        "tab", "return", "partline", "blank", "redirect", "struct"
    };
    /** draw params */
    public static int colorPrimary      = 0xbfdff8;
    public static int colorSecondary    = 0xfdc689;
    public static int colorBorder       = 0x86b9e6;
    public static int colorShadow       = 0x0d3558;
    public static int colorHighlight    = 0xf7640a;
    public static int colorText         = 0xb2d1ed;
    public static int colorLink         = 0x78d1ff;
    public static int colorDisabled     = 0x155183;
    public static int colorBackground   = 0x155183;
    public static int colorPanel        = 0x8dd4ff;
    public static int colorWhite        = 0xffffff;
    public static int colorBlue         = 0x0000ff;
    /**
     * Written by paint as the origin of the latest draw, not by the setters.
     */
    public int drawX, drawY;
    
    // common offsets and dimensions
    public static int baseOffset;
    public static int lineSpacing;
    public byte kind;
    public int position;

    public int x, y, width, height;

    public boolean hasSelection;
    public int selectedIndex;
    

    /**
     * Without a selection the index is forced to -1, so Element(k, p, s, false, 3) stores -1
     * rather than 3.
     */
    public Element(byte kind, int position, int lineSpacing, boolean hasSelection, int selectedIndex) {
        this.kind = kind;
        this.position = position;
        this.hasSelection = hasSelection;
        if (hasSelection) {
            this.selectedIndex = selectedIndex;
        } else {
            this.selectedIndex = -1;
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public abstract void paint(Graphics g);
}
