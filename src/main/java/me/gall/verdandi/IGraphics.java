/*
 * Declares image services over LCDUI Image and Graphics: building sampled, alpha or transparent
 * mutable images, drawing mirrored, translucent, tinted, grayscale or scaled copies at a position,
 * loading an image from a URL, and recycling an image.
 */
package me.gall.verdandi;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.InputStream;

public interface IGraphics {

	/**
	 * Axis codes, with VERTICAL as 0 and HORIZONTAL as 1. The mirror parameter below is a plain
	 * int, so nothing in the type limits it to these values.
	 */
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 0;

	public Image createSampleImage(InputStream is, int sim);

	public Image createMutableAlphaImage(int w, int h, int alpha);

	public Image createMutableTransparentImage(int w, int h);

	public void drawMirrorImage(Graphics g, Image image, int x, int y, int mirror);

	public void drawTransparentImage(Graphics g, Image image, int x,
		int y, int alpha);

	public void drawFilterImage(Graphics g, Image image, int x, int y,
		int filter_col, int filter_alpha);

	public void drawGrayscaleImage(Graphics g, Image image, int x, int y);

	public void drawZoomImage(Graphics g, Image image, int x, int y, int sw, int sh, boolean fill);

	public Image getImageFromUrl(String url);

	public void recycle(Image recycleImage);
}
