package me.gall.verdandi;

import com.a.a.bi.o;
import com.a.a.bi.p;

import java.io.InputStream;

public interface IGraphics {

	/**
	 * Direction constants. VERTICAL is 0, so an int field that was never set already equals
	 * VERTICAL.
	 */
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 0;

	public p createSampleImage(InputStream is, int sim);

	public p createMutableAlphaImage(int w, int h, int alpha);

	public p createMutableTransparentImage(int w, int h);

	public void drawMirrorImage(o g, p image, int x, int y, int mirror);

	public void drawTransparentImage(o g, p image, int x,
		int y, int alpha);

	public void drawFilterImage(o g, p image, int x, int y,
		int filter_col, int filter_alpha);

	public void drawGrayscaleImage(o g, p image, int x, int y);

	/**
	 * The source size is passed as sw and sh alongside the position, and fill chooses between two
	 * ways of fitting the image.
	 */
	public void drawZoomImage(o g, p image, int x, int y, int sw, int sh, boolean fill);

	public p getImageFromUrl(String url);

	public void recycle(p recycleImage);
}
