package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One layer of a TileMap: a picture placed at x, y (type 0), a grid of tiles cut from a tileset
 * image (type 2), or the collision cells (type 3). In the map file a layer is its type byte, then
 * for a picture s16 x, s16 y and the image name, for tiles the tileset name and one short per
 * cell, and for collision one signed byte per cell, all row-major.
 */
public class MapLayer
{
  public int layerType;
  public int x;
  public int y;
  public Image image;
  public String imagePath;
  public short[] tiles;
  public byte[] blocks;
  private TileMap map;

  public MapLayer(TileMap tileMap) {
    map = tileMap;
  }

  public void readFrom(DataInputStream in) throws IOException {
    // Types other than 0, 2 and 3 read nothing more, so the next layer starts at the following
    // byte.
    layerType = in.readUnsignedByte();
    // The map's width and height must be set before layers are read, because they fix each grid's
    // length.
    int cellCount = map.mapWidth * map.mapHeight;
    if (layerType == 0) {
      x = in.readShort();
      y = in.readShort();
      imagePath = in.readUTF();
    } else if (layerType == 2) {
      imagePath = in.readUTF();
      tiles = new short[cellCount];
      for (int i = 0; i < cellCount; i++) tiles[i] = in.readShort();
    } else if (layerType == 3) {
      blocks = new byte[cellCount];
      in.readFully(blocks);
    }
  }

  public void loadImage() {
    // Loads at most once; the image stays until releaseImage.
    if (imagePath != null && image == null) image = Game.loadImage(imagePath);
  }

  public void releaseImage() {
    if (image != null) Game.releaseImage(imagePath, 0);
    image = null;
  }

  public void dispose() {
    releaseImage();
    imagePath = null;
    tiles = null;
    blocks = null;
  }

  /** Draws the part of the layer in view at the scroll position, inside the current clip. */
  public void draw(Graphics g, int scrollX, int scrollY) {
    // Nothing is drawn until loadImage has run. A collision layer has no image path, so it never
    // draws.
    if (image == null) return;
    if (layerType == 0) {
      g.drawImage(image, x - scrollX, y - scrollY, Graphics.TOP | Graphics.LEFT);
    } else if (layerType == 2) {
      // This is the last visible column, inclusive. scrollX 100, viewWidth 360 and tileWidth 16
      // give 460 / 16 = 28, capped at the map's last column.
      int endCol = Math.min(map.mapWidth - 1, (scrollX + map.viewWidth) / map.tileWidth);
      int endRow = Math.min(map.mapHeight - 1, (scrollY + map.viewHeight) / map.tileHeight);
      for (int row = Math.max(0, scrollY / map.tileHeight); row <= endRow; row++) {
        for (int col = Math.max(0, scrollX / map.tileWidth); col <= endCol; col++) {
          drawTile(g, col * map.tileWidth - scrollX, row * map.tileHeight - scrollY, tiles[row * map.mapWidth + col]);
        }
      }
    }
  }

  /** Draws the picture's part inside the world area at areaX, areaY, placed at bufX, bufY. */
  public void drawPart(Graphics g, int bufX, int bufY, int areaX, int areaY, int areaW, int areaH) {
    g.setClip(bufX, bufY, areaW, areaH);
    // The clip set here stays in effect after the call.
    g.drawImage(image, bufX + x - areaX, bufY + y - areaY, Graphics.TOP | Graphics.LEFT);
  }

  /** Low 12 bits pick the tile in the tileset, 0x4000 mirrors it in X and 0x2000 in Y; -1 is empty. */
  public void drawTile(Graphics g, int drawX, int drawY, short tile) {
    int tilesPerRow = image.getWidth() / map.tileWidth;
    int tileIndex = tile & 0xFFF;
    // -1 is tested separately because its low 12 bits are 0xFFF. Indices past the tileset's tiles
    // are skipped too.
    if (tile == -1 || tileIndex >= tilesPerRow * (image.getHeight() / map.tileHeight)) return;
    int transform = GameScreen.transform((tile & 0x4000) != 0, (tile & 0x2000) != 0);
    // The source cell comes from the row-major index: 8 tiles per row and index 10 give column 2,
    // row 1.
    g.drawRegion(image, tileIndex % tilesPerRow * map.tileWidth, tileIndex / tilesPerRow * map.tileHeight, map.tileWidth, map.tileHeight, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
  }

  public void updateAnimation() {
  }
}
