package game.tilemap;

import java.util.Hashtable;

/**
 * The sprite definitions read from a .mob file, each with its name and the number it got, under
 * its id. Numbers go on from one file to the next.
 */
public class SpriteRegistry
{
    /**
     * One row of frames for each definition number; TileMap.loadSpriteProperties fills it.
     */
    public static short       extensionTable[][];
    private static Hashtable  names      = new Hashtable();
    private static Hashtable  numbers    = new Hashtable();
    private static int        spriteBase = 0;
    
    public static final void put(short id, String name, int index)
    {
        names.put(new Integer(id), name);
        numbers.put(new Integer(id), new Integer(index));
        spriteBase = index + 1;
    }
    
    public static final int getSpriteBase()
    {
        return spriteBase;
    }
    
    public static final String getSprite(short id)
    {
        return (String)names.get(new Integer(id));
    }
    
    /**
     * Null when the id has no definition or the table has no row for its number.
     */
    public static final short[] getSpriteFrames(short id)
    {
        Integer number = (Integer)numbers.get(new Integer(id));
        if(number == null || extensionTable == null || number.intValue() >= extensionTable.length)
            return null;
        return extensionTable[number.intValue()];
    }
}
