package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The race's animated placed props (not the minimap panel, which GameCore draws itself). Props
 * are table-155 animations drawn in world pixels between the scroller and the units.
 */
public final class Minimap {

    private static int count;
    private static int[] propX;
    // Screen bottom of each prop: half its map y less its height lift.
    private static int[] propDepth;
    private static int[] propAnim;
    private static int animTick;
    private static final int[] rect = new int[4];

    public static final void reset() {
        count = 0;
    }

    /**
     * placed holds (kind, x, y) triples in map pixels; column 1 of the kind's row of 7 shorts is
     * its table-155 animation, -1 for no prop.
     */
    public static final void load(short[] placed, short[] kinds) {
        int n = placed == null || kinds == null ? 0 : placed.length / 3;
        propX = new int[n];
        propDepth = new int[n];
        propAnim = new int[n];
        count = 0;
        for (int i = 0; i < n; i++) {
            int anim = kinds[placed[i * 3] * 7 + 1];
            if (anim != -1) {
                int x = placed[i * 3 + 1];
                int y = placed[i * 3 + 2];
                propX[count] = x;
                propDepth[count] = (y >> 1) - GameCore.getHeightAt(x, y);
                propAnim[count++] = anim;
            }
        }
    }

    // Props never move, so there is nothing to keep inside the map.
    public static final void setSize(int mapWidth, int mapHeight) {}

    // Units do not knock props.
    public static final boolean touches(Renderer unit) {
        return false;
    }

    public static final void update() {}

    public static final void tick(int tick) {
        animTick = tick;
    }

    // Draws the props in view on the world-translated paint Graphics.
    public static final void drawVisibleProps() {
        Graphics g = Gfx.getGraphics();
        int x = GameCore.getCameraX();
        int y = GameCore.getCameraY();
        for (int i = 0; i < count; i++) {
            if (Renderer.intersects(bounds(i), x, y, Gfx.getWidth(), Gfx.getHeight())) {
                draw(g, i);
            }
        }
    }

    // Redraws, clipped to r, the props overlapping r that lie in front of its bottom edge.
    public static final void drawRegion(Graphics g, int[] r) {
        Gfx.pushClip(g);
        for (int i = 0; i < count; i++) {
            if (propDepth[i] > r[3] && Renderer.intersects(bounds(i), r[0], r[1], r[2] - r[0], r[3] - r[1])
                    && Gfx.clipRect(g, r)) {
                draw(g, i);
            }
        }
        Gfx.popClip(g);
    }

    // Lets the obstacles in front of each prop in view cover it again.
    public static final void drawSprites(Graphics g, SpriteRenderer hud) {
        int x = GameCore.getCameraX();
        int y = GameCore.getCameraY();
        for (int i = 0; i < count; i++) {
            if (Renderer.intersects(bounds(i), x, y, Gfx.getWidth(), Gfx.getHeight())) {
                hud.drawSprites(g, rect);
            }
        }
    }

    // Edges of prop i's current frame, in the shared rect.
    private static int[] bounds(int i) {
        int anim = propAnim[i];
        Renderer.setBounds(rect, propX[i] - Renderer.getValue(155, anim, 2), propDepth[i] - Renderer.getValue(155, anim, 3),
                Gfx.getAnimationWidth(anim), Gfx.getAnimationFrameHeight(anim));
        return rect;
    }

    private static void draw(Graphics g, int i) {
        int anim = propAnim[i];
        Gfx.drawAnimationFrame(g, anim, propX[i], propDepth[i], animTick % Gfx.getAnimationFrameCount(anim));
    }
}
