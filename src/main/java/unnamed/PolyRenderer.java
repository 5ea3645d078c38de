package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Textured face fill for GameCore.drawMesh: ScanlineFill's scan conversion (at most 96 rows of 8
 * crossings, filled in pairs), with the texture coordinates carried along the edges and spans.
 */
public final class PolyRenderer {

    private static final int[][] spanX = new int[96][8];
    private static final int[][] spanU = new int[96][8];
    private static final int[][] spanV = new int[96][8];
    private static final int[] spanCounts = new int[96];

    /**
     * xs, ys: count vertices in 1/1024 px; us, vs: texel coordinates in the type-4 texture
     * resource; light scales every texel by light/256.
     */
    public static final void drawTextured(Graphics g, int[] xs, int[] ys, int[] us, int[] vs, int texture, int count, int light) {
        int[] texels = Renderer.getInts(texture);
        int texWidth = Renderer.getWidth(texture);
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            if (ys[i] < minY) minY = ys[i];
            if (ys[i] > maxY) maxY = ys[i];
        }
        minY = minY + 0x3ff >> 10;
        int ny = (maxY + 0x3ff >> 10) - minY;
        if (ny >= 96) ny = 95;
        for (int i = 0; i <= ny; i++) spanCounts[i] = 0;
        for (int i = 0; i < count; i++) {
            int a = i, b = i + 1 < count ? i + 1 : 0;
            // Edges are walked top to bottom; horizontal edges add no crossings.
            if (ys[b] < ys[a]) { a = b; b = i; }
            int dy = ys[b] - ys[a];
            if (dy == 0) continue;
            int x = xs[a], u = us[a] << 10, v = vs[a] << 10;
            int slopeX = (xs[b] - xs[a] << 10) / dy, slopeU = (us[b] - us[a] << 20) / dy, slopeV = (vs[b] - vs[a] << 20) / dy;
            int d1 = (ys[b] + 0x3ff >> 10) - minY;
            if (d1 >= 96) d1 = 95;
            for (int row = (ys[a] + 0x3ff >> 10) - minY; row < d1; row++) {
                int n = spanCounts[row]++;
                spanX[row][n] = x; spanU[row][n] = u; spanV[row][n] = v;
                x += slopeX; u += slopeU; v += slopeV;
            }
        }
        for (int row = 0; row < ny; row++) {
            int m = spanCounts[row];
            int[] sx = spanX[row], su = spanU[row], sv = spanV[row];
            // Bubble sort of the few crossings by x, so they pair left to right.
            for (int j = 0; j < m - 1; j++)
                for (int k = 0; k < m - 1 - j; k++)
                    if (sx[k + 1] < sx[k]) {
                        int t = sx[k]; sx[k] = sx[k + 1]; sx[k + 1] = t;
                        t = su[k]; su[k] = su[k + 1]; su[k + 1] = t;
                        t = sv[k]; sv[k] = sv[k + 1]; sv[k + 1] = t;
                    }
            // An odd last crossing is ignored.
            for (int k = 0; k + 1 < m; k += 2) {
                int left = sx[k] + 0x3ff >> 10, right = sx[k + 1] + 0x3ff >> 10;
                int u = su[k], v = sv[k], width = right - left;
                int du = width > 0 ? (su[k + 1] - u) / width : 0, dv = width > 0 ? (sv[k + 1] - v) / width : 0;
                for (int px = left; px <= right; px++, u += du, v += dv) {
                    g.setColor(Gfx.scaleColor(texels[(v >> 10) * texWidth + (u >> 10)], light));
                    g.fillRect(px, minY + row, 1, 1);
                }
            }
        }
    }
}
