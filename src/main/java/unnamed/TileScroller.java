/*
 * Scrolls a tile map of 4-pixel tiles through a ring-buffer image that is one tile larger than the
 * viewport. Only the columns and rows that come into view are redrawn. paint splits the scroll
 * position into a tile origin and a pixel offset, runs the shift methods to render new strips
 * through renderArea and the painters, then blits the wrapped buffer in up to four pieces.
 * Painters call back fillRect, drawTile and isRectVisible while a strip's clip fields are set.
 * setViewport must run before paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileScroller   {
  private Image buffer;
  private final int[] viewRect;
  private TilePainter[] painters;
  private int pixelOffsetX;
  private int pixelOffsetY;
  private Graphics bufferGraphics;
  /**
   * World tile at the viewport's top-left; its ring slot is this value modulo tilesAcross or
   * tilesDown.
   */
  private int originTileX;
  private int originTileY;
  private int[] columnBuffer;
  private int[] rowBuffer;
  private int clipX;
  private int clipY;
  private int clipRight;
  private int stripInfo[];
  /**
   * Static, so all instances share the latest setViewport value; paint adds it to the vertical
   * scroll.
   */
  private static int viewY;
  private int bufWidth;
  private int scrollX;
  private int scrollY;
  private int clipBottom;
  private int backgroundColor;
  private int tilesAcross;
  private int tilesDown;
  private int bufHeight;

  public TileScroller()   {
    this.painters = new TilePainter[4];
    this.viewRect = new int[4];
    this.stripInfo = new int[1];
  }

  public final void setPainter(final int index, final TilePainter painter) {
    this.painters[index] = painter;
    // The whole buffer is redrawn on the next paint so that it includes this painter.
    this.invalidate();
  }

  public final void setScroll(final int x, final int y) {
    this.scrollX = x;
    this.scrollY = y;
  }

  public final void setViewport(final int x, final int y, final int width, final int height) {
    Renderer.setBounds(this.viewRect, x, y, width, height);
    viewY = y;
    // Precedence makes this ((width + 3) >> 2) + 1, which is whole tiles plus a spare one for the
    // sub-tile offset: width 10 gives 4 tiles, a 16-pixel buffer.
    this.tilesAcross = (width + 3 >> 2) + 1;
    this.tilesDown = (height + 3 >> 2) + 1;
    final int w = this.tilesAcross << 2;
    final int h = this.tilesDown << 2;
    // The image and strip arrays are rebuilt only when the size changes; rowBuffer holds four rows
    // of bufWidth pixels, and columnBuffer holds bufHeight rows of four.
    if (this.bufferGraphics == null || w != this.bufWidth || h != this.bufHeight) {
      this.bufWidth = w;
      this.bufHeight = h;
      this.buffer = Renderer.createImage(this.bufWidth, this.bufHeight);
      this.bufferGraphics = this.buffer.getGraphics();
      this.rowBuffer = new int[this.bufWidth << 2];
      this.columnBuffer = new int[this.bufHeight << 2];
    }
    this.invalidate();
  }

  public final void invalidate() {
    // far-away origin forces a full redraw on the next paint
    final int n = -1073741824;
    this.originTileY = n;
    this.originTileX = n;
  }

  public final void paint(final Graphics g) {
    final int x = this.scrollX;
    final int y = this.scrollY + viewY;
    int tx = x >> 2;
    int ty = y >> 2;
    // Shift and remainder floor x into a tile and a 0..3 offset: x = -5 gives tile -2 and offset
    // 3, as -2 * 4 + 3 = -5.
    int px = x % 4;
    if (px < 0) {
      px += 4;
    }
    int py = y % 4;
    if (py < 0) {
      py += 4;
    }
    this.pixelOffsetX = px;
    this.pixelOffsetY = py;
    if (tx != this.originTileX || ty != this.originTileY) {
      int dx = tx - this.originTileX;
      if (dx < 0) {
        dx = -dx;
      }
      // A jump wider than the buffer puts the origin exactly one buffer away, so shifting renders
      // each slot once; this is how invalidate's far origin becomes one full redraw.
      if (dx > this.tilesAcross) {
        this.originTileX = tx - this.tilesAcross;
      }
      int dy = ty - this.originTileY;
      if (dy < 0) {
        dy = -dy;
      }
      if (dy > this.tilesDown) {
        this.originTileY = ty - this.tilesDown;
      }
      int bufferStartX = this.originTileX % this.tilesAcross;
      if (bufferStartX < 0) {
        bufferStartX += this.tilesAcross;
      }
      int bufferStartY = this.originTileY % this.tilesDown;
      if (bufferStartY < 0) {
        bufferStartY += this.tilesDown;
      }
      // Columns go first and return the new start slot, so the row pass spans the new columns,
      // corners included.
      if (this.originTileX < tx) {
        bufferStartX = this.shiftRight(tx, bufferStartX, bufferStartY);
      }
      else if (this.originTileX > tx) {
        bufferStartX = this.shiftLeft(tx, bufferStartX, bufferStartY);
      }
      if (this.originTileY < ty) {
        this.shiftDown(ty, bufferStartX, bufferStartY);
      }
      else if (this.originTileY > ty) {
        this.shiftUp(ty, bufferStartX, bufferStartY);
      }
    }
    this.drawTiles(g);
  }

  /**
   * Moves left in runs that end at slot 0 or wrap from 0 to the last slot, so no run crosses the
   * ring edge. Each run renders rows from bufferStartY to the bottom, then the wrapped rows 0 to
   * bufferStartY - 1.
   */
  private int shiftLeft(int targetTileX, int bufferStartX, final int bufferStartY) {
    int remainingTiles = this.originTileX - targetTileX;
    while (remainingTiles > 0) {
      // With tilesAcross 5, slot 2 and 4 tiles to go: 2 tiles go into slots 0-1, then 1 into slot
      // 4, then 1 into slot 3.
      final int tilesToCopy = Math.min(remainingTiles, (bufferStartX == 0) ? 1 : bufferStartX);
      bufferStartX -= tilesToCopy;
      if (bufferStartX < 0) {
        bufferStartX += this.tilesAcross;
      }
      this.originTileX -= tilesToCopy;
      remainingTiles -= tilesToCopy;
      final int rightColumnCount = this.tilesDown - bufferStartY;
      this.copyRegion(bufferStartX, bufferStartY, this.originTileX, this.originTileY, tilesToCopy, rightColumnCount);
      if (rightColumnCount < this.tilesDown) {
        this.copyRegion(bufferStartX, 0, this.originTileX, this.originTileY + rightColumnCount, tilesToCopy, bufferStartY);
      }
    }
    return bufferStartX;
  }
  /**
   * Fills slots from bufferStartX with the columns just past the right edge, world column
   * originTileX + tilesAcross, in runs cut at the ring's end; rows are split as in shiftLeft.
   */
  private int shiftRight(int targetTileX, int bufferStartX, final int bufferStartY) {
    int remainingTiles;
    int tilesToCopy;
    for (remainingTiles = targetTileX - this.originTileX; remainingTiles > 0; remainingTiles -= tilesToCopy) {
      tilesToCopy = Math.min(remainingTiles, this.tilesAcross - bufferStartX);
      final int originTileX = this.originTileX + this.tilesAcross;
      final int rightColumnCount = this.tilesDown - bufferStartY;
      this.copyRegion(bufferStartX, bufferStartY, originTileX, this.originTileY, tilesToCopy, rightColumnCount);
      if (rightColumnCount < this.tilesDown) {
        this.copyRegion(bufferStartX, 0, this.originTileX + this.tilesAcross, this.originTileY + rightColumnCount, tilesToCopy, bufferStartY);
      }
      bufferStartX += tilesToCopy;
      if (bufferStartX >= this.tilesAcross) {
        bufferStartX -= this.tilesAcross;
      }
      this.originTileX += tilesToCopy;
    }
    return bufferStartX;
  }

  /**
   * Row mirror of shiftLeft; each new row is split at bufferStartX into slots up to the right end
   * and the wrapped slots before it.
   */
  private void shiftUp(int targetTileY, final int bufferStartX, int bufferStartY) {
    int remainingTiles = this.originTileY - targetTileY;
    while (remainingTiles > 0) {
      final int tilesToCopy = Math.min(remainingTiles, (bufferStartY == 0) ? 1 : bufferStartY);
      bufferStartY -= tilesToCopy;
      if (bufferStartY < 0) {
        bufferStartY += this.tilesDown;
      }
      this.originTileY -= tilesToCopy;
      remainingTiles -= tilesToCopy;
      final int originTileX = this.originTileX;
      final int rightColumnCount = this.tilesAcross - bufferStartX;
      this.copyRegion(bufferStartX, bufferStartY, originTileX, this.originTileY, rightColumnCount, tilesToCopy);
      if (rightColumnCount < this.tilesAcross) {
        this.copyRegion(0, bufferStartY, originTileX + rightColumnCount, this.originTileY, bufferStartX, tilesToCopy);
      }
    }
  }

  /**
   * Row mirror of shiftRight: rows entering at world row originTileY + tilesDown replace slots
   * from bufferStartY.
   */
  private void shiftDown(int targetTileY, final int bufferStartX, int bufferStartY) {
    int remainingTiles;
    int tilesToCopy;
    for (remainingTiles = targetTileY - this.originTileY; remainingTiles > 0; remainingTiles -= tilesToCopy) {
      tilesToCopy = Math.min(remainingTiles, this.tilesDown - bufferStartY);
      final int originTileX = this.originTileX;
      final int rightColumnCount = this.tilesAcross - bufferStartX;
      this.copyRegion(bufferStartX, bufferStartY, originTileX, this.originTileY + this.tilesDown, rightColumnCount, tilesToCopy);
      if (rightColumnCount < this.tilesAcross) {
        this.copyRegion(0, bufferStartY, this.originTileX + rightColumnCount, this.originTileY + this.tilesDown, bufferStartX, tilesToCopy);
      }
      bufferStartY += tilesToCopy;
      if (bufferStartY >= this.tilesDown) {
        bufferStartY -= this.tilesDown;
      }
      this.originTileY += tilesToCopy;
    }
  }

  private void copyRegion(final int bufferX, final int bufferY, final int worldX, final int worldY, final int tilesH, final int tilesV) {
    this.renderArea(bufferX << 2, bufferY << 2, worldX << 2, worldY << 2, tilesH << 2, tilesV << 2);
  }

  /**
   * Fills in buffer pixels. In thin strips it writes opaque pixels into the strip array, clipped
   * to the strip, with index 0 at the strip's top-left; otherwise it uses the buffer Graphics.
   */
  public final void fillRect(final int r, final int g, final int b, int x, int y, int width, int height) {
    final int[] buf;
    if ((buf = this.selectBuffer(this.stripInfo)) != null) {
      final int scan = this.stripInfo[0];
      if (x >= this.clipRight || y >= this.clipBottom) {
        return;
      }
      // Example in a column strip with clipX 8 and clipRight 12: x 6, width 4 becomes x 8, width
      // 2.
      if (x < this.clipX) {
        width += x - this.clipX;
        x = this.clipX;
      }
      if (y < this.clipY) {
        height += y - this.clipY;
        y = this.clipY;
      }
      if (x + width >= this.clipRight) {
        width = this.clipRight - x;
      }
      if (y + height >= this.clipBottom) {
        height = this.clipBottom - y;
      }
      if (width <= 0 || height <= 0) {
        return;
      }
      final int color = 0xFF000000 | r << 16 | g << 8 | b;
      int offset = x - this.clipX + (y - this.clipY) * scan;
      for (int i = 0; i < height; ++i) {
        int j = offset;
        for (int k = 0; k < width; ++k) {
          buf[j++] = color;
        }
        offset += scan;
      }
    }
    else {
      this.bufferGraphics.setColor(r, g, b);
      this.bufferGraphics.fillRect(x, y, width, height);
    }
  }

  public final boolean isRectVisible(final int x, final int y, final int width, final int height) {
    return Gfx.clipRect(this.bufferGraphics, x, y, width, height);
  }

  public final void drawTile(final int tileId, final int x, final int y) {
    // Anchor 20 is TOP | LEFT in MIDP Graphics, so (x, y) is the image's top-left in buffer
    // pixels.
    this.bufferGraphics.drawImage(Renderer.getImageResource(tileId), x, y, 20);
  }

  private void renderArea(final int viewX, final int viewY, final int worldX, final int worldY, final int width, final int height) {
    if (this.backgroundColor != 0) {
      this.bufferGraphics.setColor(this.backgroundColor);
      this.bufferGraphics.fillRect(viewX, viewY, width, height);
    }
    // The clip fields are set before the painters run because selectBuffer and fillRect read them
    // during the calls.
    TileScroller.this.clipX = viewX;
    this.clipY = viewY;
    this.clipRight = viewX + width;
    this.clipBottom = viewY + height;
    Gfx.pushClip(this.bufferGraphics);
    if (Gfx.clipRect(this.bufferGraphics, viewX, viewY, width, height)) {
      for (int i = 0; i < this.painters.length; ++i) {
        if (this.painters[i] != null) {
          this.painters[i].render(this, viewX, viewY, worldX, worldY, width, height);
          // The strip array goes to the buffer right after painter 0, so later painters drawing
          // through Graphics land on top of it.
          if (i == 0) {
            final int[] buf;
            if ((buf = this.selectBuffer(this.stripInfo)) != null) {
              Renderer.drawRgb(this.bufferGraphics, buf, viewX, viewY, width, height, this.stripInfo[0], false, 20);
            }
          }
        }
      }
    }
    Gfx.popClip(this.bufferGraphics);
  }

  // Thin strips are rendered into a pixel array; scanRef receives its scan length.
  private int[] selectBuffer(final int[] scanRef) {
    // A strip at most one tile wide and no taller than the buffer uses columnBuffer with scan 4,
    // and one at most one tile high uses rowBuffer; larger areas get null and fall back to
    // Graphics.
    final int clipWidth = this.clipRight - this.clipX;
    final int clipHeight = this.clipBottom - this.clipY;
    if (clipWidth <= 4 && clipHeight <= this.bufHeight) {
      scanRef[0] = 4;
      return this.columnBuffer;
    }
    if (clipHeight <= 4 && clipWidth <= this.bufWidth) {
      scanRef[0] = this.bufWidth;
      return this.rowBuffer;
    }
    return null;
  }

  private void drawTiles(final Graphics viewportGraphics) {
    // Slots from startColumn on hold the leftmost leftColumnCount world columns, and the slots
    // before it hold the rest: with tilesAcross 4 and origin 6, slots 2 and 3 hold 6 and 7, and
    // slots 0 and 1 hold 8 and 9.
    int startColumn = this.originTileX % this.tilesAcross;
    if (startColumn < 0) {
      startColumn += this.tilesAcross;
    }
    final int leftColumnCount = this.tilesAcross - startColumn;
    int startRow = this.originTileY % this.tilesDown;
    if (startRow < 0) {
      startRow += this.tilesDown;
    }
    final int topRowCount = this.tilesDown - startRow;
    this.bufferGraphics.setColor(-1);
    Gfx.pushClip(viewportGraphics);
    if (Gfx.clipRect(viewportGraphics, this.viewRect)) {
      Gfx.pushClip(viewportGraphics);
      // the ring buffer wraps, so it is drawn in four quadrants
      this.drawBufferPart(viewportGraphics, startColumn, startRow, 0, 0, leftColumnCount, topRowCount);
      this.drawBufferPart(viewportGraphics, startColumn, 0, 0, topRowCount, leftColumnCount, startRow);
      this.drawBufferPart(viewportGraphics, 0, 0, leftColumnCount, topRowCount, startColumn, startRow);
      this.drawBufferPart(viewportGraphics, 0, startRow, leftColumnCount, 0, startColumn, topRowCount);
      Gfx.popClip(viewportGraphics);
    }
    Gfx.popClip(viewportGraphics);
  }

  private void drawBufferPart(final Graphics viewportGraphics, final int bufferTileCol, final int bufferTileRow, final int viewTileCol, final int viewTileRow, final int tileCols, final int tileRows) {
    if (tileCols == 0 || tileRows == 0) {
      return;
    }
    // Screen position of the piece: its tile cell moved left and up by the pixel offset, plus the
    // viewport origin.
    final int left = (viewTileCol << 2) - this.pixelOffsetX + this.viewRect[0];
    final int top = (viewTileRow << 2) - this.pixelOffsetY + this.viewRect[1];
    final int width = tileCols << 2;
    final int height = tileRows << 2;
    final int bufferX = bufferTileCol << 2;
    final int bufferY = bufferTileRow << 2;
    if (Gfx.clipRect(left, top, width, height)) {
      // The whole image is shifted so buffer pixel (bufferX, bufferY) lands at (left, top); the
      // Gfx.clipRect call above limits the piece.
      viewportGraphics.drawImage(this.buffer, left - bufferX, top - bufferY, 20);
    }
  }
}
