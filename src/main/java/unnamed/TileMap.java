/*
 * Loads a layered tile map from a packed resource and draws its visible part through a wrap-around
 * off-screen buffer. load reads the header and layers. prepare sizes the static cacheImage and
 * loads the layer images. setScroll moves the view and marks the buffer dirty after jumps larger
 * than one tile. drawLayers then repaints only the tile columns and rows that came into view and
 * copies the buffer to the screen in up to four pieces. drawRange and drawLayer let layers draw
 * themselves without the buffer. The buffer is static, so all maps share it, and release or
 * dispose on any map drops it.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
  public int tileWidth;
  public int tileHeight;
  public int mapWidth;
  public int mapHeight;
  public MapLayer[] layers;
  public int layerCount;
  /**
   * Set to the last layer of type 3 found while loading, or left null if there is none.
   */
  public MapLayer collisionLayer;
  public static Image cacheImage;
  private static Graphics cacheGraphics;
  public int scrollX;
  public int scrollY;
  public byte layerType;
  /**
   * Colour used to fill invalid cells of layer 0 in a tile layer.
   */
  public int blockColor;
  private int bufferWidth;
  private int bufferHeight;
  public int frameCount = 0;
  /**
   * These four fields hold the tile range already painted into the buffer; redrawRegion compares
   * them with the new range to find what to repaint.
   */
  private int lastMinX;
  private int lastMinY;
  private int lastMaxX;
  private int lastMaxY;
  /**
   * Forces a full buffer repaint on the next drawLayers. It starts true and is set again by
   * prepare and by large scroll jumps.
   */
  public boolean dirty = true;
  /**
   * Gates both buffer creation in prepare and drawing in drawLayers; nothing in this class sets
   * it.
   */
  public boolean ready = false;
  public int viewWidth;
  public int viewHeight;
  private static byte[] scratchBytes = null;
  
  private TileMap(int width, int height) {
    viewWidth = width;
    viewHeight = height;
  }
  
  // Draws the tiles that came into view into the wrap-around buffer, then copies the buffer to the screen
  private void redrawRegion(Graphics g, int firstLayer, int lastLayer, int worldX, int worldY) {
    int startTileX = worldX / tileWidth;
    int startTileY = worldY / tileHeight;
    int endTileX = (worldX + viewWidth) / tileWidth;
    int endTileY = (worldY + viewHeight) / tileHeight;
    int rangeStart;
    int rangeEnd;
    if (dirty) {
      dirty = false;
      drawTiles(firstLayer, lastLayer, startTileX, startTileY, endTileX, endTileY);
      lastMinX = startTileX;
      lastMinY = startTileY;
      lastMaxX = endTileX;
      lastMaxY = endTileY;
    } else {
      if ((lastMinX != startTileX) || (lastMaxX != endTileX)) {
        if ((lastMinX >= startTileX) && (lastMaxX >= endTileX)) {
          rangeStart = startTileX;
          rangeEnd = lastMinX - 1;
        } else {
          rangeStart = lastMaxX + 1;
          rangeEnd = endTileX;
        }
        drawTiles(firstLayer, lastLayer, rangeStart, startTileY, rangeEnd, endTileY);
        lastMinX = startTileX;
        lastMaxX = endTileX;
      }
      if ((lastMinY != startTileY) || (lastMaxY != endTileY)) {
        if ((lastMinY >= startTileY) && (lastMaxY >= endTileY)) {
          rangeStart = startTileY;
          rangeEnd = lastMinY - 1;
        } else {
          rangeStart = lastMaxY + 1;
          rangeEnd = endTileY;
        }
        drawTiles(firstLayer, lastLayer, startTileX, rangeStart, endTileX, rangeEnd);
        lastMinY = startTileY;
        lastMaxY = endTileY;
      }
    }
    // Example with bufferWidth 256: worldX 200 gives srcX 200 and wrapX 440 % 256 = 184, so the
    // view crosses the buffer edge. The first piece is 240 - 184 = 56 pixels from x 200, and the
    // second is 184 pixels from x 0, placed at screen x 56.
    int srcX = worldX % bufferWidth;
    int srcY = worldY % bufferHeight;
    int wrapX = (worldX + viewWidth) % bufferWidth;
    int wrapY = (worldY + viewHeight) % bufferHeight;
    g.setClip(0, 0, viewWidth, viewHeight);
    g.clipRect(0, 0, viewWidth, viewHeight);
    if (wrapX > srcX) {
      if (wrapY > srcY) {
        drawClipped(g, srcX, srcY, viewWidth, viewHeight, 0, 0);
      } else {
        drawClipped(g, srcX, srcY, viewWidth, viewHeight - wrapY, 0, 0);
        drawClipped(g, srcX, 0, viewWidth, wrapY, 0, viewHeight - wrapY);
      }
    } else if (wrapY > srcY) {
      drawClipped(g, srcX, srcY, viewWidth - wrapX, viewHeight, 0, 0);
      drawClipped(g, 0, srcY, wrapX, viewHeight, viewWidth - wrapX, 0);
    } else {
      drawClipped(g, srcX, srcY, viewWidth - wrapX, viewHeight - wrapY, 0, 0);
      drawClipped(g, srcX, 0, viewWidth - wrapX, wrapY, 0, viewHeight - wrapY);
      drawClipped(g, 0, srcY, wrapX, viewHeight - wrapY, viewWidth - wrapX, 0);
      drawClipped(g, 0, 0, wrapX, wrapY, viewWidth - wrapX, viewHeight - wrapY);
    }
  }
  
  /**
   * The tile range is inclusive at both ends. Buffer positions are taken modulo the buffer size,
   * so each world tile always lands in the same buffer cell until it is overwritten.
   */
  private void drawTiles(int firstLayer, int lastLayer, int startTileX, int startTileY, int endTileX, int endTileY) {
    int bufferStartX = tileWidth * startTileX % bufferWidth;
    for (int layer = firstLayer; layer <= lastLayer; layer++) {
      // Layer type 0 is a single image at its own x,y, drawn only where it overlaps the requested
      // area.
      if (layers[layer].layerType == 0) {
        int areaX = startTileX * tileWidth;
        int areaY = startTileY * tileHeight;
        int areaWidth = (endTileX - startTileX) * tileWidth + tileWidth;
        int areaHeight = (endTileY - startTileY) * tileHeight + tileHeight;
        int bufferY = tileHeight * startTileY % bufferHeight;
        if (GameUtil.rectsIntersect(layers[layer].x, layers[layer].y, layers[layer].x + layers[layer].image.getWidth(), layers[layer].y + layers[layer].image.getHeight(), areaX, areaY, areaX + areaWidth, areaY + areaHeight)) {
          layers[layer].drawPart(cacheGraphics, bufferStartX, bufferY, areaX, areaY, areaWidth, areaHeight);
          // the image may run past the buffer edge and has to be drawn again at the wrapped position
          int wrapsX = layers[layer].x - areaX + bufferStartX + layers[layer].image.getWidth() > bufferWidth ? 1 : 0;
          int wrapsY = layers[layer].y - areaY + bufferY + layers[layer].image.getHeight() > bufferHeight ? 1 : 0;
          if (wrapsX != 0) {
            layers[layer].drawPart(cacheGraphics, bufferStartX - bufferWidth, bufferY, areaX, areaY, areaWidth, areaHeight);
          }
          if (wrapsY != 0) {
            layers[layer].drawPart(cacheGraphics, bufferStartX, bufferY - bufferHeight, areaX, areaY, areaWidth, areaHeight);
          }
          if ((wrapsX != 0) && (wrapsY != 0)) {
            layers[layer].drawPart(cacheGraphics, bufferStartX - bufferWidth, bufferY - bufferHeight, areaX, areaY, areaWidth, areaHeight);
          }
        }
      }
      // A tile layer is read row-major from tiles, with mapWidth cells per row. Cells outside
      // the map are skipped, while invalid cells on layer 0 are filled with blockColor.
      if (layers[layer].layerType == 2) {
        int tilesPerRow = layers[layer].image.getWidth() / tileWidth;
        int tileRows = layers[layer].image.getHeight() / tileHeight;
        int tileCount = tilesPerRow * tileRows;
        for (int row = startTileY; row <= endTileY; row++) {
          if (row < mapHeight) {
            int bufferY = tileHeight * row % bufferHeight;
            if (bufferY >= bufferHeight) bufferY -= bufferHeight;
            int bufferX = bufferStartX;
            for (int col = startTileX; col <= endTileX; col++) {
              if (col < mapWidth) {
                // low 12 bits hold the tile index, 0x4000 and 0x2000 the mirror flags, -1 marks an empty cell
                short tile = layers[layer].tiles[(row * mapWidth + col)];
                // Example: a tile 128 pixels wide with 16-pixel tiles has 8 per row, so index 11
                // comes from tx 48, ty 16. A cell value of 0x400B is index 11 with x-mirroring.
                int tileIndex = tile & 0xFFF;
                if ((tile == -1) || (tileIndex < 0) || (tileIndex >= tileCount)) {
                  if (layer == 0) {
                    cacheGraphics.setClip(bufferX, bufferY, tileWidth, tileHeight);
                    cacheGraphics.clipRect(bufferX, bufferY, tileWidth, tileHeight);
                    cacheGraphics.setColor(blockColor);
                    cacheGraphics.fillRect(bufferX, bufferY, tileWidth, tileHeight);
                  }
                } else {
                  boolean xMirror = (tile & 0x4000) != 0;
                  boolean yMirror = (tile & 0x2000) != 0;
                  int flipped = GameScreen.transform(xMirror, yMirror);
                  int tx = tileIndex % tilesPerRow * tileWidth;
                  int ty = tileIndex / tilesPerRow * tileHeight;
                  cacheGraphics.setClip(bufferX, bufferY, tileWidth, tileHeight);
                  cacheGraphics.clipRect(bufferX, bufferY, tileWidth, tileHeight);
                  if (flipped == 0) {
                    // Without mirroring, the whole image is drawn offset so that the clip shows
                    // only the chosen tile.
                    cacheGraphics.drawImage(layers[layer].image, bufferX - tx, bufferY - ty, Graphics.TOP | Graphics.LEFT);
                  } else {
                    cacheGraphics.drawRegion(layers[layer].image, tx, ty, tileWidth, tileHeight, flipped, bufferX, bufferY, 0);
                  }
                }
                // Moves to the next buffer cell and wraps to the left edge at bufferWidth.
                bufferX += tileWidth;
                if (bufferX >= bufferWidth) bufferX -= bufferWidth;
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Copies the source rectangle of the buffer by clipping the destination and shifting the whole
   * image so the source corner lands on the destination corner.
   */
  private void drawClipped(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
    g.setClip(destX, destY, width, height);
    g.clipRect(destX, destY, width, height);
    g.drawImage(cacheImage, destX - srcX, destY - srcY, 0);
  }
  
  /**
   * Example: mapId 23 opens resource "/b2" and takes offset entry 23 % 10 - 1 = 2. A last digit of
   * 0 matches no entry and leaves the offset at 0. The offset is skipped from the end of the
   * offset table. On any exception the error is logged and the partly filled map is still
   * returned.
   */
  public static TileMap load(int mapId, int width, int height) {
    TileMap map = new TileMap(width, height);
    try {
      int mapNumber = mapId / 10;
      GameUi.showLoadingScreen(71);
      DataInputStream inputStream = new DataInputStream(MIDPHelper.d("/b".getClass(), "/b" + mapNumber));
      GameUi.showLoadingScreen(73);
      // offset table: the last digit of the id picks the entry
      int mapCount = inputStream.readUnsignedShort();
      int dataOffset = 0;
      for (int m = 0; m < mapCount; m++) {
        int offset = inputStream.readInt();
        if (m == mapId % 10 - 1) {
          dataOffset = offset;
        }
      }
      inputStream.skipBytes(dataOffset);
      map.layerType = inputStream.readByte();
      map.blockColor = inputStream.readInt();
      map.tileWidth = inputStream.readUnsignedByte();
      map.tileHeight = inputStream.readUnsignedByte();
      // Map width and height are single unsigned bytes, so each is at most 255 tiles.
      map.mapWidth = inputStream.readUnsignedByte();
      map.mapHeight = inputStream.readUnsignedByte();
      map.layerCount = inputStream.readShort();
      map.layers = new MapLayer[map.layerCount];
      for (int layer = 0; layer < map.layerCount; layer++) {
        map.layers[layer] = new MapLayer(map);
        map.layers[layer].readFrom(inputStream);
        if (map.layers[layer].layerType == 3) {
          map.collisionLayer = map.layers[layer];
        }
      }
      inputStream.close();
      GameUi.showLoadingScreen(73);
    }
    catch (Exception e) {
      Game.logError("loadBackground", e);
    }
    return map;
  }
  
  /**
   * Puts the lower index in index2 whatever order the arguments come in, then caps the upper index
   * at the last layer. Layers draw straight to g at the current scroll, without the buffer and
   * without checking ready.
   */
  public void drawRange(Graphics g, int index1, int index2) {
    if (index2 >= index1) {
      int swap = index2;
      index2 = index1;
      index1 = swap;
    }
    if (index2 < layerCount) {
      if (index1 >= layerCount) index1 = layerCount - 1;
      for (int layer = index2; layer <= index1; layer++)
        layers[layer].draw(g, scrollX, scrollY);
    }
  }
  
  public void prepare() {
    if (ready) {
      dirty = true;
      // Example: a 250-pixel view with 16-pixel tiles gives (250 + 31) / 16 * 16 = 272, which is
      // the view rounded up to whole tiles plus one more tile.
      bufferWidth = ((viewWidth + (tileWidth << 1) - 1) / tileWidth * tileWidth);
      bufferHeight = ((viewHeight + (tileHeight << 1) - 1) / tileHeight * tileHeight);
      // The image is created only when none exists, so it keeps the size of the map that created
      // it until release or dispose clears it.
      if (cacheImage == null) {
        cacheImage = Image.createImage(bufferWidth, bufferHeight);
        if (cacheGraphics == null) {
          cacheGraphics = cacheImage.getGraphics();
          cacheGraphics.setColor(0);
          cacheGraphics.fillRect(0, 0, 1000, 1000);
        }
      }
    }
    for (int i = 0; i < layerCount; i++) {
      layers[i].loadImage();
    }
  }
  
  /**
   * Drops the shared buffer and the layer images but keeps the layer data, so a later prepare can
   * reload them.
   */
  public void release() {
    cacheGraphics = null;
    cacheImage = null;
    for (int i = 0; i < layerCount; i++)
      layers[i].releaseImage();
  }
  
  /**
   * Unlike release, this frees the layers themselves, so the map cannot be prepared or drawn
   * again.
   */
  public void dispose() {
    for (int i = 0; i < layerCount; i++) {
      layers[i].dispose();
      layers[i] = null;
    }
    layers = null;
    collisionLayer = null;
    cacheGraphics = null;
    cacheImage = null;
  }
  
  /**
   * Orders the two indices the same way drawRange does, but renders through the buffer and only
   * when ready is set.
   */
  public void drawLayers(Graphics g, int index1, int index2) {
    int low;
    if (index2 < index1) {
      low = index2;
    } else {
      low = index1;
      index1 = index2;
    }
    if ((low < layerCount) && (ready)) {
      if (index1 >= layerCount) index1 = layerCount - 1;
      redrawRegion(g, low, index1, scrollX, scrollY);
    }
  }
  
  /**
   * Advances each layer's animation once and counts the frame.
   */
  public void update() {
    for (int i = 0; i < layerCount; i++)
      layers[i].updateAnimation();
    frameCount += 1;
  }
  
  public void drawLayer(Graphics g, int layerNumber) {
    if ((layerNumber >= 0) && (layerNumber < layerCount)) {
      layers[layerNumber].draw(g, scrollX, scrollY);
    }
  }
  
  /**
   * The jump must be strictly larger than one tile. With 16-pixel tiles a move of 16 keeps the
   * incremental repaint, while a move of 17 forces a full one.
   */
  public void setScroll(int x, int y) {
    if (Math.abs(x - scrollX) > tileWidth) dirty = true;
    if (Math.abs(y - scrollY) > tileHeight) dirty = true;
    scrollX = x;
    scrollY = y;
  }
}
