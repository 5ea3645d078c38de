package unnamed;

/**
 * Walks a height map down one column in 4-pixel steps for Terrain.render. Heights are raw
 * bilinear sums (byte height times 1024): here at the cursor, left 4 pixels left of it, above 4 pixels up.
 */
public final class TerrainCursor {

    public byte[] source;
    public int here, left, above;

    private int gridWidth, gridHeight;
    private int px, py;
    // The neighbour samples left and above are kept up to date only after loadNeighbours.
    private boolean neighbours;

    public final void init(byte[] heights, int gridW, int gridH) {
        source = heights;
        gridWidth = gridW;
        gridHeight = gridH;
    }

    public final void seek(int mapX, int mapY) {
        px = mapX;
        py = mapY;
        neighbours = false;
        here = sample(px, py);
    }

    public final void loadNeighbours() {
        left = sample(px - 4, py);
        above = sample(px, py - 4);
        neighbours = true;
    }

    // False once the cursor leaves the last row a cell can start from.
    public final boolean nextRow() {
        py += 4;
        if ((py >> 5) > gridHeight - 2) return false;
        if (neighbours) {
            above = here;
            left = sample(px - 4, py);
        }
        here = sample(px, py);
        return true;
    }

    /**
     * Terrain.sampleHeight's clamped bilinear sum, without its final scaling.
     */
    private final int sample(int sx, int sy) {
        byte[] map = source;
        int w = gridWidth, h = gridHeight;
        int h_x = sx >> 5, h_y = sy >> 5;
        int t_x = sx & 0x1f, t_y = sy & 0x1f;
        if (h_x < 0) { h_x = 0; t_x = 0; }
        if (h_x > w - 2) { h_x = w - 2; t_x = 31; }
        if (h_y < 0) { h_y = 0; t_y = 0; }
        if (h_y > h - 2) { h_y = h - 2; t_y = 31; }
        int u_x = 32 - t_x, u_y = 32 - t_y;
        int tm = h_x + h_y * w;
        int H = map[tm] * u_x * u_y + map[tm + 1] * t_x * u_y;
        tm += w;
        return H + map[tm] * u_x * t_y + map[tm + 1] * t_x * t_y;
    }
}
