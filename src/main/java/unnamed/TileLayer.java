/*
 * Combines three jobs, each needing its own constructor: a watchdog thread that pauses the game
 * when ticks stop, a sound player with a small cache of prefetched players, and a tile renderer.
 * For rendering, one instance owns a wrapping back buffer counted in 2-pixel cells and up to four
 * Renderable layers. Its paintMap scrolls that buffer and drawLayerArea asks each layer to render
 * the newly exposed strip, while other instances act as tile-map layers whose render draws map
 * tiles into it. Several fields hold different values in each role, so a field's meaning depends
 * on which methods the instance is used with.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class TileLayer implements Runnable, PlayerListener, Renderable
{
   /**
    * The single sound started by playSound; players made by preparePlayer are kept apart in
    * playerCache.
    */
   private Player player;
   /**
    * Written by the watchdog thread and by callers of touch on other threads, hence volatile; run
    * compares the gap between now and lastTouch.
    */
   public volatile long now;
   public volatile long lastTouch;
   /**
    * Loop flag for the watchdog thread; in a sound instance playSound reuses it to record whether
    * the current sound is music.
    */
   public volatile boolean running;
   private int viewCols;
   private int viewRows;
   private int scrollX;
   private int scrollY;
   /**
    * Back-buffer width in cells for the compositor; tile-set image id for a map layer.
    */
   private int tileIndex;
   private Image buffer;
   private byte[] tileMap;
   private static String[] MIME_TYPES = new String[10];
   private boolean loop;
   private int offsetY;
   /**
    * Music volume for sound, tile height for a map layer, and the leftover x pixel (0 or 1) that
    * paintMap sets for drawPattern.
    */
   private int tileWidth;

   /**
    * Maps a sound index (Integer) to a prefetched Player; created only by the three-argument
    * constructor, and preparePlayer keeps at most four entries.
    */
   private Hashtable playerCache;
   /**
    * Tile-set columns for a map layer; for sound, the index of the playing effect or -1; for the
    * compositor, the leftover y pixel.
    */
   private int tilesPerRow;
   private int bufferWidth;

   private int bufferHeight;
   private Graphics graphics;
   /**
    * Filled by Renderer.setBounds; drawPattern adds entries 0 and 1 as the screen origin and
    * paintMap clips to it.
    */
   private int[] viewOffset;
   /**
    * Drawn in index order into each refreshed strip, so a higher index paints over a lower one.
    */
   private Renderable[] layers;
   private int mapWidth;
   /**
    * Static, so every instance shares the last y passed to setBounds; paintMap adds it to the
    * vertical position.
    */
   private static int lastY;

   public TileLayer()
   {
      (new Thread(this)).start();
   }

   public TileLayer(boolean mimeType, boolean cacheOp, boolean dealPlayer)
   {
      // Only this constructor creates playerCache, so releasePlayer and preparePlayer need an
      // instance built with it.
      playerCache = new Hashtable();
   }

   public TileLayer(boolean flag)
   {
   }

   public void setVolumes(int musicVolume, int effectVolume)
   {
      // Music volume goes to tileWidth and effect volume to mapWidth; a volume of 0 or less for
      // the kind now playing stops it at once.
      tileWidth = musicVolume;
      mapWidth = effectVolume;

      stopIfMuted();
   }

   public TileLayer(boolean mimeType, boolean cacheOp)
   {
      // Compositor instance: four layer slots and the viewport array used by setBounds and
      // paintMap.
      layers = new Renderable[4];
      viewOffset = new int[4];
   }

   public void setSize(int c, int x)
   {
      // paintMap reads viewRows as the x position and offsetY (plus lastY) as the y position, both
      // in pixels, and halves them into buffer cells.
      viewRows = c;
      offsetY = x;
   }

   // four packed 3-bit edge modes: left, top, right, bottom
   public void setTileFlags(int flags)
   {
      // Bits 0-2 set the left mode, 3-5 top, 6-8 right and 9-11 bottom; each group goes through
      // Gfx.highestBitIndex, and the result is what wrapIndex and render compare with 0, 1 and 2.
      viewCols = Gfx.highestBitIndex(flags & 0x7);
      flags >>= 3;
      offsetY = Gfx.highestBitIndex(flags & 0x7);
      flags >>= 3;
      bufferWidth = Gfx.highestBitIndex(flags & 0x7);
      flags >>= 3;
      scrollX = Gfx.highestBitIndex(flags & 0x7);
   }

   public void loadMap(int mapResource)
   {
      // Dropping the old array before fetching the new one means both need not be reachable at the
      // same time.
      tileMap = null;
      tileMap = Renderer.getBytes(mapResource);

      // Width and height in cells come from the same resource id; render indexes tileMap as column
      // + row * mapWidth.
      mapWidth = Renderer.getWidth(mapResource);
      viewRows = Renderer.getHeight(mapResource);
   }

   public void init(int mapResource, int tileSetResource, int viewportWidth)
   {
      // mapResource is the tile-set image: its id is kept for drawing, and its pixel width divided
      // by tileSetResource (the tile width) gives tiles per row, e.g. 96 / 16 = 6; viewportWidth
      // is stored as the tile height.
      tileIndex = mapResource;
      bufferHeight = Renderer.getWidth(mapResource);

      scrollY = tileSetResource;
      tileWidth = viewportWidth;
      tilesPerRow = bufferHeight / tileSetResource;
   }

   public void resetCache()
   {
      // -2^30 is far from any real position, so the next paintMap sees a jump wider than the
      // buffer and redraws all of it instead of reusing old strips.
      scrollX = -1073741824;
      scrollY = -1073741824;
   }

   public void update()
   {
      if (0 > 0)
         playSound(0, running, loop);
   }

   public int getLimit()
   {
      // Left or right mode 1 or 2 (clamp or wrap) means the map never ends horizontally, so there
      // is no pixel limit; otherwise the limit is columns times tile width, e.g. 40 * 16 = 640.
      if (viewCols == 2 || viewCols == 1 || bufferWidth == 2 || bufferWidth == 1)
      {
         return Integer.MAX_VALUE;
      }

      return mapWidth * scrollY;
   }

   public void playerUpdate(Player pl, String evt, Object data)
   {
      // Players get this listener only when not looping, so a one-shot sound that ends frees the
      // current player.
      if (evt == PlayerListener.END_OF_MEDIA)
      {
         stopPlayer();
      }
   }

   public final void touch()
   {
      // Refreshes both timestamps so the watchdog measures its 3.5 s gap from here.
      lastTouch = now = System.currentTimeMillis();
   }

   private void stopIfMuted()
   {
      // State 400 is Player.STARTED; only a running sound is checked, against the music or effect
      // volume as chosen by running.
      if (player != null && player.getState() == 400)
      {
         int volume = running ? tileWidth : mapWidth;

         if (volume <= 0)
            stopPlayer();
      }
   }

   // mode 1 clamps, mode 2 wraps around, any other mode yields -1 (outside)
   private static int wrapIndex(int index, int bound, int loModeOverride, int hiModeOverride)
   {
      // Example with bound 10: -3 becomes 0 in mode 1 and 7 in mode 2, and 12 becomes 9 or 2; the
      // wrap loops need bound above 0 to end, and a -1 from the low side passes the high check
      // unchanged.
      if (index < 0)
      {
         switch (loModeOverride)
         {
         case 1:
            index = 0;
            break;
         case 2:
            while (index < 0)
               index += bound;
            break;
         default:
            index = -1;
         }
      }

      if (index >= bound)
      {
         switch (hiModeOverride)
         {
         case 1:
            index = bound - 1;
            break;
         case 2:
            while (index >= bound)
               index -= bound;
            break;
         default:
            index = -1;
         }
      }

      return index;
   }

   public void stopPlayer()
   {
      if (player != null)
      {
         try
         {
            // Stopping is polled every 50 ms until the state leaves STARTED; exceptions are
            // swallowed so the close below still runs.
            player.stop();

            for (; player.getState() == 400; )
            {
               try
               {
                  Thread.sleep(50L);
               }
               catch (Exception ex)
               {
               }
            }
         }
         catch (Exception ex)
         {
         }

         closePlayer(player);
         player = null;
      }

      // -1 marks that no sound is current; releasePlayer skips the index stored
      // here.
      tilesPerRow = -1;
      player = null;
   }

   private static void closePlayer(Player p)
   {
      if (p != null)
      {
         // deallocate and close have separate try blocks, so a failing deallocate does not keep
         // close from running.
         try
         {
            p.deallocate();
         }
         catch (Exception ex)
         {
         }

         try
         {
            p.close();
         }
         catch (Exception ex)
         {
         }
      }
   }

   public void releasePlayer(int soundIndex)
   {
      // The effect recorded as playing in tilesPerRow is never released here; while -1 is stored,
      // no non-negative index matches.
      if (soundIndex == tilesPerRow)
         return;

      Integer key = new Integer(soundIndex);


      // An index with no cached player is ignored, so releasing twice does nothing more.
      if (playerCache.containsKey(key))
      {
         closePlayer((Player) playerCache.remove(key));
      }
   }

   public void playSound(int soundIndex, boolean isMusic, boolean loopSound)
   {
      // stopPlayer always leaves player null, so the null check below holds whenever the volume is
      // positive.
      stopPlayer();

      // loop must be set before createPlayer, which reads it to choose the loop count and
      // listener.
      loop = loopSound;
      running = isMusic;

      int volume = running ? tileWidth : mapWidth;

      // A muted kind (volume 0 or less) plays nothing and leaves tilesPerRow at -1 from
      // stopPlayer.
      if (volume > 0 && player == null)
      {
         try
         {
            player = createPlayer(soundIndex, 0);

            if (player != null)
            {
               try
               {
                  // A rewind that fails is ignored and the sound starts anyway.
                  player.setMediaTime(0L);
               }
               catch (Exception ex)
               {
               }

               player.start();
               stopIfMuted();
               // The playing effect is recorded, and -1 for music, so releasePlayer will not close the
               // playing effect.
               tilesPerRow = running ? -1 : soundIndex;
            }
         }
         catch (Exception ex)
         {
         }
      }
   }

   public void preparePlayer(int soundIndex, boolean loopSound)
   {
      Integer key = new Integer(soundIndex);

      // An existing cached player for the index is closed first; if the cache already holds four
      // others, the index ends up with none.
      if (playerCache.containsKey(key))
      {

         closePlayer((Player) playerCache.remove(key));
      }

      if (playerCache.size() < 4)
      {

         Player tempPlayer = createPlayer(soundIndex, 0);
         if (tempPlayer != null)
            playerCache.put(key, tempPlayer);
      }
   }

   private Player createPlayer(int soundIndex, int typeIndex)
   {
      Player temp = null;
      ByteArrayInputStream inStream = null;
      try
      {
         // The sound bytes come from Renderer; typeIndex picks the MIME entry, and the calls here
         // pass 0, audio/midi.
         inStream = new ByteArrayInputStream(Renderer.getBytes(soundIndex));
         temp = Manager.createPlayer(inStream, MIME_TYPES[typeIndex]);

         boolean ok = false;
         try
         {
            temp.realize();
            ok = true;
         }
         catch (MediaException ex)
         {
            // A failed realize is often caused by low memory, so the player is closed and a
            // garbage collection is requested before returning null.
            temp.close();
            System.gc();
         }

         if (!ok)
            temp = null;

         if (temp != null)
         {
            // Loop count 1 plays once and the listener frees the player at end of media; -1
            // repeats until stopped.
            if (!loop)
            {

               temp.setLoopCount(1);
               temp.addPlayerListener(this);
            }
            else
            {
               temp.setLoopCount(-1);
            }

            // prefetch acquires resources now, so start has less to do later.
            temp.prefetch();
         }
      }
      catch (Exception ex)
      {
      }
      finally
      {
         // The stream is handed to Renderer.close on every path, including failures.
         Renderer.close(inStream);
      }

      return temp;
   }

   // watchdog: a gap of more than 3.5 s between ticks pauses the game
   public final void run()
   {
      // running is set here, so only clearing it from another thread after start ends the loop,
      // within about 100 ms.
      running = true;
      lastTouch = now = System.currentTimeMillis();

      for (; running; )
      {
         now = System.currentTimeMillis();
         try
         {
            Thread.sleep(100L);
         }
         catch (InterruptedException ex)
         {
         }

         // Example: lastTouch 10000 and now 13600 give 3600 > 3500 and pause; resetting lastTouch
         // means continued silence pauses again only after another 3.5 s.
         long st = now - lastTouch;
         if (st > 3500L)
         {
            Gfx.pause();
            lastTouch = now;
         }
      }
   }

   public void setBounds(int x, int y, int width, int height)
   {
      Renderer.setBounds(viewOffset, x, y, width, height);

      lastY = y;

      // The buffer works in 2-pixel cells with one spare cell, e.g. width 240 gives (241 >> 1) + 1
      // = 121 cells and a 242-pixel buffer, so a view shifted by part of a cell still fits.
      tileIndex = (width + 1 >> 1) + 1;
      viewCols = (height + 1 >> 1) + 1;

      int w = tileIndex << 1;
      int h = viewCols << 1;

      // The image is rebuilt only when there is none yet or its size changed; resetCache then
      // forces a full redraw either way.
      if (graphics == null || w != bufferWidth || h != bufferHeight)
      {
         bufferWidth = w;
         bufferHeight = h;

         buffer = Renderer.createImage(bufferWidth, bufferHeight);
         graphics = buffer.getGraphics();
      }

      resetCache();
   }

   private void drawLayerArea(int destY, int vertSrcY, int horizDestTileX,
                              int horizSrcTileY, int tileCount, int pixelCount)
   {
      // All arguments are in cells: destY and vertSrcY are the buffer position, horizDestTileX and
      // horizSrcTileY the world position, tileCount and pixelCount the size; doubling gives
      // pixels.
      horizDestTileX <<= 1;
      horizSrcTileY <<= 1;
      vertSrcY <<= 1;
      destY <<= 1;
      pixelCount <<= 1;
      tileCount <<= 1;

      if (0 != 0)
      {

         graphics.setColor(0);
         graphics.fillRect(destY, vertSrcY, tileCount, pixelCount);
      }

      // Clipping to the strip keeps each layer inside the area being refreshed; layers are drawn
      // only when Gfx.clipRect returns true.
      Gfx.pushClip(graphics);

      if (Gfx.clipRect(graphics, destY, vertSrcY, tileCount, pixelCount))
      {
         int len = layers.length;
         int i = 0;
         for (; i < len; i++)
         {
            Renderable l = layers[i];
            if (l != null)
               l.render(this, destY, vertSrcY, horizDestTileX, horizSrcTileY, tileCount, pixelCount);
         }
      }

      Gfx.popClip(graphics);
   }

   private void drawPattern(Graphics g, int sx, int sy, int dx, int dy, int maxX, int maxY)
   {
      if (maxX != 0 && maxY != 0)
      {

         // Draws the whole buffer shifted so buffer cell (sx, sy) lands on screen cell (dx, dy) of
         // the viewport, minus the 0-or-1-pixel remainders held in tileWidth and tilesPerRow, and
         // only when Gfx.clipRect accepts that maxX by maxY block; 0x14 is Graphics.TOP | LEFT.
         int mapOX = sx << 1;


         int destX = (dx << 1) - tileWidth + viewOffset[0];
         int destY = (dy << 1) - tilesPerRow + viewOffset[1];

         int mapOY = sy << 1;

         int w = maxX << 1;
         int h = maxY << 1;


         if (Gfx.clipRect(destX, destY, w, h))
            g.drawImage(buffer, destX - mapOX, destY - mapOY, 0x14);
      }
   }

   public void render(TileLayer target, int destX, int destY, int worldX, int worldY,
                      int width, int height)
   {
      // Coordinates are world pixels; with edge mode 0 on a side the call returns early when the
      // area lies wholly beyond that side, e.g. left mode 0 and x + width below 0.
      int x = worldX - 0;
      int w = x + width;

      int y = worldY - 0;
      int h = y + height;

      if (bufferWidth == 0 && x > mapWidth * scrollY)
         return;

      if (viewCols == 0 && w < 0)
         return;
      int ox;
      if (scrollX == 0 && y > viewRows * tileWidth)
         return;

      if (offsetY == 0 && h < 0)
         return;
      // For a map layer scrollY is the tile width and tileWidth the tile height.
      int tw = scrollY;
      int th = tileWidth;

      // Division truncates toward zero, so negative positions are corrected below to round down;
      // endX is exclusive and one past the last partly visible column.
      int startX = x / tw;
      int endX = (w + tw) / tw;
      int startY = y / th;
      int endY = (h + th) / th;
      int startXOffset = x % tw;
      int tpr = tilesPerRow;

      // Example: x = -5 with 16-pixel tiles gives startX 0 and offset -5, corrected to column -1
      // and offset 11, so drawing begins 11 pixels left of destX.
      if (startXOffset < 0)
      {
         startX--;
         startXOffset += tw;
      }

      int startYOffset = y % th;

      if (startYOffset < 0)
      {
         startYOffset += th;
         startY--;
      }

      ox = destX - startXOffset;
      int oy = destY - startYOffset;

      Gfx.pushClip(target.graphics);

      for (int ty = startY; ty < endY; ty++)
      {
         int tileY1;
         int offsetX;

         // A row outside the map whose mode is neither clamp nor wrap comes back -1 and is
         // skipped, while oy still advances.
         tileY1 = wrapIndex(ty, viewRows, offsetY, scrollX);

         if (tileY1 >= 0)
         {
            offsetX = ox;
            for (int tx = startX; tx < endX; tx++)
            {
               int tileX1 = wrapIndex(tx, mapWidth, viewCols, bufferWidth);

               if (tileX1 >= 0)
               {
                  // map cells are 1-based; 0 means empty
                  int tileId = tileMap[tileX1 + tileY1 * mapWidth] - 1;

                  // Bytes are signed, so cell values above 127 read as negative ids and are
                  // skipped like 0.
                  if (tileId >= 0)
                  {
                     // Example: id 13 with 6 tiles per row is row 2, column 1, at source pixels
                     // (tw, 2 * th).
                     int tY = tileId / tpr;
                     int tX = tileId - tY * tpr;
                     int tileOX = tX * tw;

                     int tileOY = tY * th;

                     // The whole tile-set image is drawn shifted by the tile's source offset so
                     // that tile's corner falls at (offsetX, oy); isVisible on the target decides
                     // whether it is drawn.
                     if (target.isVisible(offsetX, oy, tw, th))
                     {
                        int imgId = tileIndex;
                        target.graphics.drawImage(Renderer.decodeImage(imgId), offsetX - tileOX,
                                                  oy - tileOY, 0x14);
                     }
                  }
               }
               offsetX += tw;
            }
         }

         oy += th;
      }

      Gfx.popClip(target.graphics);
   }

   // scrolls the wrapping back buffer, redrawing only the strips that came into view
   public void paintMap(Graphics g)
   {
      // Positions are in pixels; halving gives cells and the remainder, folded to 0 or 1 for
      // negatives, is the sub-cell shift, e.g. -3 gives cell -2 and remainder 1.
      int sx = viewRows >> 1;



      int sry = viewRows % 2;
      int sy = offsetY + lastY >> 1;


      int sryy = (offsetY + lastY) % 2;


      if (sry < 0)
         sry += 2;

      if (sryy < 0)
         sryy += 2;

      // Stored for drawPattern, which subtracts them from the screen position.
      tileWidth = sry;
      tilesPerRow = sryy;

      int rely;
      // Only a change of cell triggers redrawing; a 1-pixel move inside a cell just changes the
      // remainder.
      if (sx != scrollX || sy != scrollY)
      {
         int dx = sx - scrollX;
         if (dx < 0)
            dx = -dx;

         // A jump wider than the buffer is shortened to exactly its width, since older columns
         // would all be overwritten anyway.
         if (dx > tileIndex)
            scrollX = sx - tileIndex;

         int dy = sy - scrollY;
         if (dy < 0)
            dy = -dy;

         if (dy > viewCols)
            scrollY = sy - viewCols;

         // relx and rely are where world cell (scrollX, scrollY) sits in the wrapping buffer.
         int relx = scrollX % tileIndex;


         if (relx < 0)
            relx += tileIndex;

         rely = scrollY % viewCols;


         if (rely < 0)
            rely += viewCols;

         // Moving right, new world columns from scrollX + tileIndex overwrite the buffer columns
         // that held the oldest ones, starting at relx. Each batch stops at the buffer's right
         // edge, and a strip is drawn in two pieces when rely is not 0 because the rows wrap too.
         if (scrollX < sx)
         {
            for (int i = sx - scrollX; i > 0; )
            {
               int tileBatchSize = tileIndex - relx;
               if (i < tileBatchSize) tileBatchSize = i;

               drawLayerArea(relx, rely, scrollX + tileIndex, scrollY, tileBatchSize, viewCols - rely);

               if (viewCols - rely < viewCols)
               {
                  drawLayerArea(relx, 0, scrollX + tileIndex, scrollY + (viewCols - rely), tileBatchSize, rely);
               }
               relx += tileBatchSize;

               if (relx >= tileIndex) relx -= tileIndex;

               i -= tileBatchSize;
               scrollX += tileBatchSize;
            }
         }
         else if (scrollX > sx)
         {
            for (int i = scrollX - sx; i > 0; )
            {
               // Moving left, batches end at buffer column 0; when relx is already 0 one column is
               // taken so relx wraps to tileIndex - 1, and the next batch can be wide again.
               int tileBatchSize = relx == 0 ? 1 : relx;

               if (i < tileBatchSize) tileBatchSize = i;
               relx -= tileBatchSize;

               if (relx < 0) relx += tileIndex;

               scrollX -= tileBatchSize;
               drawLayerArea(relx, rely, scrollX, scrollY, tileBatchSize, viewCols - rely);

               if (viewCols - rely < viewCols)
               {
                  drawLayerArea(relx, 0, scrollX, scrollY + (viewCols - rely), tileBatchSize, rely);
               }

               i -= tileBatchSize;
            }
         }

         // Vertical scrolling runs after the horizontal pass, so its row strips use the final
         // scrollX and relx and span the whole buffer width; the pieces mirror the column case.
         if (scrollY < sy)
         {
            for (int i = sy - scrollY; i > 0; )
            {
               int tileBatchSize = viewCols - rely;
               if (i < tileBatchSize) tileBatchSize = i;

               drawLayerArea(relx, rely, scrollX, scrollY + viewCols, tileIndex - relx, tileBatchSize);

               if (tileIndex - relx < tileIndex)
               {
                  drawLayerArea(0, rely, scrollX + (tileIndex - relx), scrollY + viewCols, relx, tileBatchSize);
               }

               rely += tileBatchSize;

               if (rely >= viewCols) rely -= viewCols;

               i -= tileBatchSize;
               scrollY += tileBatchSize;
            }
         }
         else if (scrollY > sy)
         {
            for (int i = scrollY - sy; i > 0; )
            {
               int tileBatchSize = rely == 0 ? 1 : rely;

               if (i < tileBatchSize) tileBatchSize = i;
               rely -= tileBatchSize;

               if (rely < 0) rely += viewCols;

               scrollY -= tileBatchSize;
               drawLayerArea(relx, rely, scrollX, scrollY, tileIndex - relx, tileBatchSize);

               if (tileIndex - relx < tileIndex)
               {
                  drawLayerArea(0, rely, scrollX + (tileIndex - relx), scrollY, relx, tileBatchSize);
               }

               i -= tileBatchSize;
            }

         }

      }

      // Recomputed because the scroll block may not have run.
      int offX = scrollX % tileIndex;
      if (offX < 0)
         offX += tileIndex;
      int widthX = tileIndex - offX;
      int offY = scrollY % viewCols;

      if (offY < 0)
         offY += viewCols;

      int heightY = viewCols - offY;

      graphics.setColor(-1);

      Gfx.pushClip(g);
      if (Gfx.clipRect(g, viewOffset))
      {
         Gfx.pushClip(g);
         // The view starts at buffer cell (offX, offY), so the ring buffer is shown as four
         // blocks: with 121 cells and offX 100, buffer columns 100..120 go to screen columns 0..20
         // and columns 0..99 follow from 21.
         drawPattern(g, offX, offY, 0, 0, widthX, heightY);
         drawPattern(g, offX, 0, 0, heightY, widthX, offY);
         drawPattern(g, 0, 0, widthX, heightY, offX, offY);
         drawPattern(g, 0, offY, widthX, 0, offX, heightY);


         Gfx.popClip(g);
      }


      Gfx.popClip(g);
   }

   static
   {
      // createPlayer picks an entry by typeIndex; slots 5, 7 and 8 stay null.
      MIME_TYPES[0] = "audio/midi";
      MIME_TYPES[1] = "audio/x-mid";
      MIME_TYPES[2] = "audio/sp-midi";
      MIME_TYPES[4] = "audio/amr";
      MIME_TYPES[3] = "audio/x-wav";
      MIME_TYPES[6] = "audio/mmf";
      MIME_TYPES[9] = "audio/imelody";
   }

   public boolean isVisible(int tileSym, int xp, int yp, int wp)
   {
      // The arguments are x, y, width and height in this instance's buffer; render calls it on the
      // compositor before each tile.
      return Gfx.clipRect(graphics, tileSym, xp, yp, wp);
   }

   public int getPixelWidth()
   {
      // Rows times tile height for a map layer, the same product render tests for the bottom edge.
      return viewRows * tileWidth;
   }

   public void drawTile(int imgId, int srcX, int srcY)
   {
      // 0x14 is Graphics.TOP | LEFT, so (srcX, srcY) is the image's top-left corner in the buffer.
      graphics.drawImage(Renderer.getImageResource(imgId), srcX, srcY, 0x14);
   }

   public void setLayer(int id, Renderable layer)
   {

      // Slots are 0 to 3 and any other id throws; resetCache makes the next paintMap redraw
      // everything with the new layer.
      layers[id] = layer;
      resetCache();
   }
}
