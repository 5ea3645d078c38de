package unnamed;

/**
 * A layer that TileLayer draws into its buffer, world area by world area.
 */
public interface Renderable {
    void render(TileLayer target, int destX, int destY, int worldX, int worldY, int width, int height);
}
