/*
 * Callback that draws a world region into a TileScroller's buffer at a clip position.
 */
package unnamed;

public interface TilePainter   {
  void render(TileScroller target, int clipX, int clipY, int regionX, int regionY, int width, int height);
}
