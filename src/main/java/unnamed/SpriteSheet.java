/*
 * Loads sprite-sheet geometry from a binary stream: image rectangles, frames built from rectangle
 * plates, and sequences of frames. The geometry comes either from a standalone ".bin" resource
 * (constructor) or from a size-prefixed record in the "/a" archive (load, loadAll). Each path must
 * read rects, then frames, then sequences, and only then run computeBounds, because the stream is
 * sequential and the bounds need all three. draw needs image, width and height set first, by
 * withImage, loadImage or reloadImage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public class SpriteSheet {

    public int id;
    public int paletteIndex;
    public byte[] paletteData;
    /**
     * Four shorts per rectangle (source x, source y, width, height); a plate's rectangle index
     * times 4 is its base here.
     */
    private short[] rects;
    /**
     * Each frame is a flat list of plates, four shorts each: rectangle index, transform bits (bit
     * 0 mirrors X, bit 1 mirrors Y), x offset and y offset.
     */
    private short[][] frames;
    public short[][] sequences;
    /**
     * Per-sequence bounding box relative to the draw origin, filled by computeBounds.
     */
    public short[] minX;
    public short[] minY;
    public short[] maxX;
    public short[] maxY;
    /**
     * Two bytes per sequence, the high bytes of two shorts read by readSequences.
     */
    public byte[] sequenceFlags;
    public boolean hasPalette = false;
    public int palette;
    public String imagePath;
    public javax.microedition.lcdui.Image image;
    public short width;
    public short height;

    // --- Methods ---

    public SpriteSheet() {}

    /**
     * "hero" becomes "/hero.bin". When withImage is false, image, width and height are left unset
     * until loadImage or reloadImage.
     */
    public SpriteSheet(String path, int palette, boolean withImage) throws IOException {
        StringBuffer sb = new StringBuffer();
        if (!path.startsWith("/")) sb.append("/");
        sb.append(path);
        sb.append(".bin");
        DataInputStream in = new DataInputStream(MIDPHelper.d(sb.toString().getClass(), sb.toString()));
        try {
            String imageFile = in.readUTF();

            StringBuffer sb2 = new StringBuffer().append(imageFile).append(".png");
            this.palette = palette;
            imagePath = sb2.toString();
            if (withImage) {
                System.out.println(new StringBuffer().append("imageFile= ").append(imagePath).toString());
                image = Game.loadImage(imagePath, this.palette);
                width = (short) image.getWidth();
                height = (short) image.getHeight();
            }
            readRects(in);
            readFrames(in);
            readSequences(in);
            computeBounds();
        } finally {
            in.close();
        }
    }


    /**
     * Record i is enabled by bit i % 64 of word i / 64, so i = 65 tests bit 1 of word 1 and the
     * mask needs at least two longs. Disabled records are skipped by their size prefix and stay
     * null. After an exception the stack trace is printed and the partly filled array is returned.
     * No image is loaded here.
     */
    public static SpriteSheet[] loadAll(long[] enableMask) {
        SpriteSheet[] sprites = new SpriteSheet[67];
        DataInputStream in = null;
        try {
            in = new DataInputStream(MIDPHelper.d("/a".getClass(), "/a"));
            // Skips the two-byte record count that load reads explicitly.
            in.skip(2L);
            for (int i = 0; i < 67; i++) {
                long bits = enableMask[i / 64];
                int bit = i % 64;
                short size = in.readShort();
                if ((bits & (1L << bit)) != 0L) {
                    sprites[i] = new SpriteSheet();
                    sprites[i].id = i;
                    sprites[i].readSprite(in);
                } else {
                    in.skipBytes(size);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return sprites;
    }

    /**
     * Skips size-prefixed records until id. The loop breaks after reading id's size, so the record
     * is read next, as loadAll reads it.
     */
    public static SpriteSheet load(int id, int palette) throws IOException {
        SpriteSheet sprite = new SpriteSheet();
        sprite.id = id;
        sprite.palette = palette;
        DataInputStream in = new DataInputStream(MIDPHelper.d("/a".getClass(), "/a"));
        try {
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                short size = in.readShort();
                if (i == id) break;
                in.skipBytes(size);
            }
            sprite.readSprite(in);
        } finally {
            in.close();
        }
        return sprite;
    }

    /**
     * Always uses Game.loadImage with the new palette, even for sheets that have hasPalette set.
     */
    public void reloadImage(int palette) {
        width = (short) (image = Game.loadImage(imagePath, this.palette = palette)).getWidth();
        height = (short) image.getHeight();
    }


    /**
     * Draws frame at the origin. Flip flags negate the offsets and combine with each plate's own
     * mirror bits by XOR. Plates are clipped to the image, to x 0..360 and to the GameScreen
     * clip band.
     */
    public void draw(javax.microedition.lcdui.Graphics g, final int originX, final int originY, final boolean flipX, final boolean flipY, final int frame) {
        final short[] plates = frames[frame];

        for (int p = 0; p < plates.length; p += 4) {
            // The rectangle index is read unsigned, so plate value 3 uses rects[12..15].
            int rectBase = (plates[p] & 0xFFFF) << 2;
            int transform = (0xFFFF & plates[p + 1]);
            short srcX = rects[rectBase];
            short srcY = rects[rectBase + 1];
            short w = rects[rectBase + 2];
            short h = rects[rectBase + 3];
            // Trims the rectangle to the image: width 100, srcX 90, w 20 gives w 10. A rectangle
            // lying entirely outside the image is skipped.
            if (srcX + w > width) w = (short) (width - srcX);
            if (srcY + h > height) h = (short) (height - srcY);
            if (w <= 0 || h <= 0) continue;
            final boolean mirrorX = flipX ^ ((transform & 0x1) != 0x0);
            final boolean mirrorY = flipY ^ ((transform & 0x2) != 0x0);
            int x, y;

            // Flipping negates the offset: originX 100 with offset 10 and flipX gives x 90.
            if (flipX) { x = originX - plates[p + 2]; } else x = originX + plates[p + 2];

            if (flipY) {
                y = originY - plates[p + 3];
            } else {
                y = plates[p + 3] + originY;
            }

            // A mirrored plate grows back from its anchor, so its left or top edge moves by its
            // own size.
            if (mirrorX) x -= w;
            if (mirrorY) y -= h;

            int imageTransform = GameScreen.transform(mirrorX, mirrorY);
            if (x + w < 0 || x >= GameScreen.WIDTH) continue;

            // clip the plate to the visible area
            int top, clipH;
            // A plate starting above clipTop loses the overhang: y 5, clipTop 10, h 20 gives top
            // 10 and clipH 15. It is then trimmed at clipBottom.
            if (y < GameScreen.clipTop) {
                clipH = y - GameScreen.clipTop + h;
                top = GameScreen.clipTop;
            } else {
                clipH = h;
                top = y;
            }
            if (top + clipH > GameScreen.clipBottom) clipH -= top + clipH - GameScreen.clipBottom;
            int left, clipW;
            if (x < 0) {
                clipW = x + w;
                left = 0;
            } else {
                left = x;
                clipW = w;
            }
            if (left + clipW > GameScreen.WIDTH) clipW = GameScreen.WIDTH - left;

            // The whole image is drawn, and this clip limits the output to the plate's screen
            // rectangle.
            g.setClip(left, top, clipW, clipH);
            g.clipRect(left, top, clipW, clipH);

            // In a mirrored image the rectangle starts at width - srcX - w. With width 100, srcX
            // 10 and w 20 that is 70, so drawX = x - 70.
            final int drawX = x - (mirrorX ? (width - srcX - w) : srcX);
            final int drawY = y - (mirrorY ? (height - srcY - h) : srcY);
            // When GameScreen.transform returns 0 the image is drawn directly. Otherwise
            // drawRegion applies the transform to the full image.
            if (imageTransform == 0) {
                g.drawImage(image, drawX, drawY, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            } else {
                g.drawRegion(image, 0, 0, width, height, imageTransform, drawX, drawY, 0);
            }
        }
        // Restores the full-screen clip so later drawing is not confined to the last plate.
        g.setClip(0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);
        g.clipRect(0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);
    }

    /**
     * Archive record layout: a UTF image name, a palette flag, and if the flag is set a palette
     * index and length-prefixed palette bytes, then the same rect, frame and sequence blocks as a
     * ".bin" file. No image is loaded here.
     */
    public void readSprite(DataInputStream in) throws IOException {
        imagePath = new StringBuffer().append(in.readUTF()).append(".png").toString();
        hasPalette = in.readBoolean();
        if (hasPalette) {
            paletteIndex = in.readShort();
            paletteData = new byte[in.readShort()];
            in.readFully(paletteData);
        }
        readRects(in);
        readFrames(in);
        readSequences(in);
        computeBounds();
    }

    /**
     * Each image loaded here should later be released by unloadImage, which uses the same
     * hasPalette branch and key fields.
     */
    public void loadImage() {
        if (hasPalette) {
            image = Game.loadPaletteImage(imagePath, paletteIndex, paletteData);
        } else {
            image = Game.loadImage(imagePath, palette);
        }
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }

    public void unloadImage() {
        if (hasPalette) {
            Game.releasePaletteImage(imagePath, paletteIndex, paletteData);
        } else {
            Game.releaseImage(imagePath, palette);
        }
        image = null;
    }

    /**
     * minX, minY, maxX and maxY are kept after release.
     */
    public void release() {
        int i = 0;
        unloadImage(); imagePath = null; rects = null;
        if (frames != null) {
            for (i = 0; i < frames.length; ++i) frames[i] = null;
            frames = null;
        }
        if (sequences != null) {
            for (i = 0; i < sequences.length; ++i) sequences[i] = null;
            sequences = null;
        }
        sequenceFlags = null;
    }

    /**
     * Each sequence's box is the union of the plate boxes over all its frames. Only each plate's
     * own mirror bits count, not the flip arguments of draw. A sequence with no steps, or only
     * empty plates, keeps 9999 as its minimum and -9999 as its maximum. A step with a bad frame
     * index prints its exception and adds nothing. The zeroing done in each step is overwritten by
     * the final assignment.
     */
    public void computeBounds() {
        for (int seq = 0; seq < sequences.length; seq++) {
            int minXv = 9999, maxXv = 0 - minXv, minYv = 9999, maxYv = 0 - minYv;
            for (int step = 0; step < sequences[seq].length; step++) {
                this.minX[seq] = 0; this.maxX[seq] = 0; this.minY[seq] = 0; this.maxY[seq] = 0;
                // Only the low 10 bits of a sequence entry select the frame.
                int frameIndex = sequences[seq][step] & 0x3FF;
                try {

                    short[] plates = frames[frameIndex];
                    int p = 0;
                    for (; p < plates.length; p += 4) {
                        int rectBase = (plates[p] & 0xFFFF) << 2;
                        int transform = plates[p + 1] & 0xFFFF;
                        int l = rects[rectBase + 0];
                        int t = rects[rectBase + 1];
                        int w = rects[rectBase + 2];
                        int h = rects[rectBase + 3];
                        if (w <= 0 || h <= 0) continue;

                        boolean mirrorX = ((0 ^ ((transform & 0x1) != 0x0 ? 1 : 0)) != 0);
                        boolean mirrorY = ((0 ^ ((transform & 0x2) != 0x0 ? 1 : 0)) != 0);

                        int offX = 0 + plates[p + 2];
                        int offY = 0 + plates[p + 3];

                        // Uses the same shift as draw at origin 0: offset 5, w 20, mirrored gives
                        // the span -15..5.
                        if (mirrorX) offX -= w;
                        if (mirrorY) offY -= h;

                        int r = offX + w, b = offY + h;
                        if (offX < minXv) minXv = offX;
                        if (r > maxXv) maxXv = r;
                        if (offY < minYv) minYv = offY;
                        if (b > maxYv) maxYv = b;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.minX[seq] = (short) minXv; this.maxX[seq] = (short) maxXv;
            this.minY[seq] = (short) minYv; this.maxY[seq] = (short) maxYv;
        }
    }

    public short[] getRects() {
        return rects;
    }

    /**
     * Each value is stored as a four-byte int and kept as a short.
     */
    public void readRects(DataInputStream in) throws IOException {
        int count = in.readInt();
        rects = new short[count * 4];
        for (int i = 0; i < count; i++) {
            rects[i * 4] = (short) in.readInt();
            rects[i * 4 + 1] = (short) in.readInt();
            rects[i * 4 + 2] = (short) in.readInt();
            rects[i * 4 + 3] = (short) in.readInt();
        }
    }

    /**
     * At most 255 frames. Two bytes before each plate count are skipped. Values are read unsigned
     * and stored as shorts, so 0xFFFF becomes -1. draw masks the index and transform fields back
     * to unsigned but uses the offsets signed.
     */
    public void readFrames(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        frames = new short[count][];
        for (int i = 0; i < count; i++) {
            in.skipBytes(2);
            int elemCount = in.readUnsignedByte();
            frames[i] = new short[elemCount * 4];
            for (int j = 0; j < elemCount * 4; j++) {
                frames[i][j] = (short) in.readUnsignedShort();
            }
        }
    }

    /**
     * Entries are little-endian: bytes 0x05 then 0x01 give 261.
     */
    public void readSequences(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        sequences = new short[count][];
        minX = new short[count];
        maxX = new short[count];
        minY = new short[count];
        maxY = new short[count];
        sequenceFlags = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            in.skipBytes(1);
            int elemCount = in.readUnsignedByte();
            sequences[i] = new short[elemCount];
            for (int j = 0; j < elemCount; j++) {
                final int lo = in.readUnsignedByte();
                final int hi = in.readUnsignedByte();
                sequences[i][j] = (short) (lo + (hi << 8) + 0);
            }
            sequenceFlags[i * 2] = (byte) (in.readShort() >> 8);
            sequenceFlags[i * 2 + 1] = (byte) (in.readShort() >> 8);
        }
    }

}
