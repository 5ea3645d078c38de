/*
 * Renders a heightmap as shaded, textured vertical strips. load reads the byte height grid,
 * setTiles reads the tile layout and indexed texture, and computeBounds derives height limits and
 * edge positions. These must run before render or sampleHeight. render steps a TerrainCursor down
 * each 4-unit column, projects every sample to screen y as half its world y minus a scaled height,
 * and fills the strip between successive projected rows. The strip's colour is a texture texel
 * shaded by the local slope. sampleHeight interpolates the same grid bilinearly over cells of 32
 * units, the size its 0x1f mask and 32 weights assume.
 */
package unnamed;

public final class Terrain implements TilePainter {

    private static final int CELL_SHIFT = Gfx.highestBitIndex(32);


    public static final int BITS = Gfx.highestBitIndex(32);

    public static final int MAX_SHIFT = BITS-2;

    public static final int CELL_SIZE = 1 << MAX_SHIFT;



     
    private int offsetX, offsetY;


    private byte[] heights;

    private int gridWidth;
    private int gridHeight;

    private byte[] tileIds;
    private int tileStride;
    private int maskX, maskY;

    private byte[] pixelIndices;


    private int[] palette;

    private int tileShift;

    private int tileMask;

    private int minHeight, maxHeight;

    private TerrainCursor cursor=new TerrainCursor();

    public final void render(TileScroller scroller, int dirty_x, int dirty_y, int viewX, int viewY, int viewW, int viewH) {
        int originX = viewX - offsetX, originY = viewY - offsetY;
        

        int x0 = dirty_x - originX, y0 = dirty_y - originY;
        Renderer.setBounds(scratch, originX, originY, viewW, viewH);
        // The last 32 units on each axis are excluded, so the cursor always has a neighbouring
        // sample.
        Renderer.limitRect(scratch, 0, 0, pixelWidth()-32, pixelHeight()-32);

        int minX = scratch[0], minY = scratch[1];
        int maxX = scratch[2], maxY = scratch[3];

        // The row range is widened by the height limits and doubled, since screen y is half world
        // y. This includes samples that heights raise or lower into view.
        int y_min = (minY + minHeight) << 1, y_max = (maxY + maxHeight) << 1;
        int y_limit = pixelHeight() - 2;
        if (y_min >= y_limit) return;
        if (y_max <= 0) return;
        if (y_min < 0) y_min = 0;
        if (y_max > y_limit) y_max = y_limit;
		
        for (int x = minX; x < maxX; x += 4) {
            cursor.seek(x, y_min);
            
            int dirty_x0 = x0 + x;
            int dirty_y0 = Integer.MIN_VALUE;
            boolean prepared = false;
            // Scanning a column stops once the previous strip top has passed the bottom of the
            // view.
            for (int y = y_min; y <= y_max && dirty_y0 < dirty_y + viewH; y += 4) {
                int height = cursor.here;
                int dirty_y1 = y0 + (y >> 1) - ((height * 320) >> 20);

                // A strip is drawn only after a previous row exists and once the current row
                // reaches the top of the dirty area; it spans the two projected rows.
                if (dirty_y1 >= dirty_y && dirty_y0 > Integer.MIN_VALUE) {
                    if (!prepared) {
                        // Neighbour samples are loaded lazily, only for columns that produce a
                        // visible strip.
                        cursor.loadNeighbours();
                        prepared = true;
                        
                        
                    }
                    // brightness from the slope towards the neighbouring samples
                    int shade = ((cursor.left - height + (cursor.above - height)) >> 10) * 5 + 250;
                    if (shade < 140) shade = 140;
                    drawTile(scroller, x, dirty_x0, dirty_y0, y, dirty_y1, shade);
                }

                dirty_y0 = dirty_y1;
                if (!cursor.nextRow()) break;

            }
        }
    }

    private final void drawTile(TileScroller scroller, int x, int dirty_x0, int dirty_y0, int y, int dirty_y1, int shade) {
        // Texture texels are 4 world units apart. tileShift splits a texel coordinate into a
        // layout cell and a texel inside that tile, and maskX and maskY wrap the layout.
        int tx = (x >> 2), ty = (y >> 2), tileIx = 0;
        int tx0 = (tx & tileMask), ty0 = (ty & tileMask);
        int txRow = tx >> tileShift, tyRow = ty >> tileShift;

        int tileX = (txRow & maskX), tileY = (tyRow & maskY);
        // Layout entries are 1-based tile numbers.
        tileIx = tileIds[tileX + tileY * tileStride]-1;
        // Each tile occupies (1 << tileShift) squared indices in pixelIndices. With tileShift 4,
        // for example, tile 3 starts at 3 << 8 = 768.
        int ix0 = (tileIx << (tileShift << 1));
        int paletteIx = ix0 + tx0 + (ty0 << tileShift);
        int color = palette[pixelIndices[paletteIx] & 0xFF];

        // A shade of 256 leaves a channel unchanged, 250 darkens it slightly and 140 keeps about
        // 55%.
        int r = ((color & 0xFF0000) >> 16) * shade >> 8;
        int g = ((color & 0xFF00) >> 8) * shade >> 8;
        int b = (color & 0xFF) * shade >> 8;
        scroller.fillRect((r < 0 ? 0 : r > 255 ? 255 : r),
                        (g < 0 ? 0 : g > 255 ? 255 : g),
                        (b < 0 ? 0 : b > 255 ? 255 : b),
                dirty_x0, dirty_y0, 4,  dirty_y1 - dirty_y0);
    }

    public final void load(int map) {
        heights = Renderer.getBytes(map);
        gridWidth = Renderer.getWidth(map); gridHeight = Renderer.getHeight(map);
        cursor.init(heights, gridWidth, gridHeight);
    }

    public final void release() {
        // tileIds and the layout sizes are kept, so setTiles is needed again only for a new
        // texture.
        cursor.source=null;
        heights = null;
        pixelIndices=null;
        palette=null;
    }

    public final void setTiles(int tileLayoutId, int textureId) {
        tileIds = Renderer.getBytes(tileLayoutId);
        tileStride = Renderer.getWidth(tileLayoutId);
        maskX = Renderer.getWidth(tileLayoutId) - 1;
        maskY = Renderer.getHeight(tileLayoutId) - 1;
        pixelIndices = Renderer.readIndices(textureId);
        palette = Renderer.readPalette(textureId);
        tileShift = Gfx.highestBitIndex(Renderer.getWidth(textureId));
        tileMask = (1 << tileShift) - 1;
    }

    public final void computeBounds() {
        minHeight = Integer.MAX_VALUE;
        maxHeight = Integer.MIN_VALUE;
        for (int i = 0, n = heights.length; i < n; i++) {
            byte h0 = heights[i];
            if (h0 < minHeight) minHeight = h0;
            if (h0 > maxHeight) maxHeight = h0;
        }
        // The full height range is padded by 8 on each side, then scaled by 320/1024 into the same
        // units render subtracts.
        minHeight -= 8;
        maxHeight += 8;
        minHeight *= 320;
        minHeight >>= 10;
        maxHeight *= 320;
        maxHeight >>= 10;
        int top0 = Integer.MAX_VALUE, top1 = Integer.MIN_VALUE;
        int bottom0 = Integer.MAX_VALUE, bottom1 = Integer.MIN_VALUE;
        // b is the start of row gridHeight-2, the last row sampleHeight interpolates from.
        for (int a = 0, b = (gridHeight-2) * gridWidth; a < gridWidth; a++) {
            byte h0 = heights[a];
            if (h0 < top0) top0 = h0;
            if (h0 > top1) top1 = h0;
            h0 = heights[a + b];
            if (h0 > bottom1) bottom1 = h0;
            if (h0 < bottom0) bottom0 = h0;
        }
        top0 *= 320;
        top0 >>= 10;
        top1 *= 320;
        top1 >>= 10;
        bottom1 *= 320;
        bottom1 >>= 10;
        bottom0 *= 320;
        bottom0 >>= 10;
        // topY and bottomY are screen-space edges at half world y, lifted by the extreme height of
        // the top and bottom rows.
        topY = (offsetY >> 1) - top0;
        bottomY = ((offsetY + ((gridHeight-2) << CELL_SHIFT)) >> 1) - bottom1;
        // Converted back to world units by doubling and shifting into 10-bit fixed point.
        worldTopY = (((topY + top1) << 1)) << 10;
        worldBottomY = (((bottomY + bottom0) << 1)) << 10;
    }

    public final int pixelHeight() {return gridHeight << CELL_SHIFT;}
    public final int pixelWidth() {return (gridWidth-1) << CELL_SHIFT;}

    public final int sampleHeight(int x, int y) {

        byte[] map = this.heights;
        int w = this.gridWidth, h = this.gridHeight;
        
        
        int t_x = x,t_y=y;
        // Splits a coordinate into cell and offset, e.g. x = 70 gives cell 2 and offset 6, so the
        // weights are 26 and 6.
        int h_x=(x >> CELL_SHIFT),h_y=(y >> CELL_SHIFT);
        t_x&=0x1f; t_y&=0x1f;
        
        // Out-of-grid points clamp to the edge sample. The last cell is w-2 so that column w-1
        // remains available as its neighbour.
        if (h_x < 0) {
            h_x = 0;
            t_x = 0;
        }
        if (h_x > w - 2) {
            h_x = w - 2;
            t_x = 31;
        }
        if (h_y < 0) {
            h_y = 0;
            t_y = 0;
        }
        if (h_y > h - 2) {
            h_y = h - 2;
            t_y = 31;
        }
        int u_x = 32 - t_x, u_y = 32 - t_y;
        int tm = h_x + h_y * w;
        int H = 0;
        H += map[tm++] * u_x * u_y;
        H += map[tm++] * t_x * u_y;
        // After two increments, tm is h_x + 2; adding w - 2 moves it to h_x on the next row.
        tm += w - 2;
        H += map[tm++] * u_x * t_y;
        H += map[tm++] * t_x * t_y;
        // Divides out the total weight of 32 times 32.
        H >>= (CELL_SHIFT + CELL_SHIFT);

        return (H * 320) >> 10;
    }

    private static final int[] scratch=new int[4];

    public int topY,bottomY;
    public int worldTopY,worldBottomY;
}
