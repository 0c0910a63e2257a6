package game.tilemap;

/**
 * Receives the sprites that TileMap.loadLevelSprites places, one list for each kind. The game
 * implements it and hands it in.
 */
public interface SpriteListener
{
    public void clear();
    
    public void add(String sprite, short x, short y, short z, short id, byte value, short range, String name, byte extra, short frames[], byte dir, byte state, boolean flag);
}
