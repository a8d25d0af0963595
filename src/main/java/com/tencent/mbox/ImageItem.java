/*
 * Draws one icon element of the message layout. setImageAlign stores a 1-based image index and
 * horizontal and vertical alignment codes. paint then finds the image in the canvas image list and
 * places it inside its layout row. For selectable elements it draws a focus box or an underline,
 * then draws the image, or an outline where no image exists.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 图标项目类 */
public final class ImageItem extends Element {

    // =============================================================
    // Instance State
    // =============================================================

    /** 图标索引 */
    private int imageIndex;

    /** 图标对齐X */
    private int alignX;

    /** 图标对齐Y */
    private int alignY;

    /** 图标项目 */
    public ImageItem(int position, int lineSpacing, boolean hasSelection, int selectedIndex) {
        super((byte) 5, position, lineSpacing, hasSelection, selectedIndex);
    }

    /** 绘制图标 */
    @Override
    public void paint(Graphics g) {
        Image image;
        // The index is 1-based, so index 1 reads element 0; 0 or any index past the list size uses
        // the shared default icon instead.
        if (imageIndex > 0 && imageIndex <= MessageCanvas.images.size()) {
            image = (Image) MessageCanvas.images.elementAt(imageIndex - 1);
        } else {
            image = ClientScreen.defaultIcon;
        }
        drawX = x;
        drawY = y;
        // Code 2 centres the icon across the screen, e.g. (176 - 40) >> 1 = 68. Code 3
        // right-aligns it 5 pixels from the edge, e.g. 176 - 40 - 5 = 131. Any other code keeps
        // the laid-out x.
        switch (alignX) {
            case 2:
                drawX = (MessageCanvas.screenWidth - width) >> 1;
                break;
            case 3:
                drawX = (MessageCanvas.screenWidth - width) - 5;
                break;
            default:
                break;
        }
        int cell = height;
        // Row height is the gap between this row's layout offset and the next row's. The last row
        // has no next row, so the icon's own height is used and vertical alignment then shifts
        // nothing.
        if (position < ClientScreen.layout.size() - 1) {
            cell = ClientScreen.layout.valueAt(position + 1) - ClientScreen.layout.valueAt(position);
        }
        // Code 2 centres the icon vertically in the row and code 3 aligns it to the bottom; a
        // 30-pixel row with a 20-pixel icon shifts it down 5 or 10.
        switch (alignY) {
            case 2:
                drawY += (cell - height) >> 1;
                break;
            case 3:
                drawY += cell - height;
                break;
            default:
                break;
        }
        drawY += baseOffset;
        if (hasSelection) {
            g.setColor(Element.colorBlue);
            // The focused element gets a filled box one pixel larger on every side, drawn behind
            // the icon. Other selectable elements get only an underline one pixel below it.
            if (selectedIndex == ClientScreen.focusedIndex) {
                g.fillRect(drawX - 1, drawY - 1, width + 2, height + 2);
            } else {
                g.drawLine(drawX, (drawY + height) + 1, drawX + width, (drawY + height) + 1);
            }
        }
        if (image != null) {
            g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRect(drawX, drawY, width, height);
        }
    }

    /** 设置图标 */
    public void setImageAlign(int index, int horizontal, int vertical) {
        imageIndex = index;
        alignX = horizontal;
        alignY = vertical;
    }
}
