/*
 * Checks TileMap and SpriteRegistry against the sample level on a 64 x 48 screen with 16-pixel
 * tiles. The tests run inside MicroEmulator through MIDPRunner, so the map, tileset and sprite
 * files are found as application resources. TileMap's state is static: most tests build a new
 * TileMap before loading a map. Tests that count sprite definitions first read
 * SpriteRegistry.getSpriteBase, because numbers carry over from earlier loads. Painted results go
 * through assertShowsMap, which predicts each sampled pixel's colour from the tile values the map
 * reports.
 */
package game.tilemap;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * The sample level: level1.map is 30 x 40 tiles from start row 20 and column 10, level2.map 12 x 16
 * from row 11 and column 15, both on tiles.tst. Tile n of a sheet is red n * 30, blue 0x40 on its
 * left half and 0xC0 on its right; values 9 and 10 draw tiles 3 and 6 mirrored. alt's sheet adds
 * green 0x80.
 */
@RunWith(MIDPRunner.class)
public class TileMapTest
{
    /**
     * The screen is 4 tiles wide and 3 high.
     */
    static final int W = 64;
    static final int H = 48;

    /**
     * Records each placement as one line of text in arrival order and keeps only the last frames
     * array, so tests can compare whole lists and the frames by identity.
     */
    static class RecordingListener implements SpriteListener
    {
        List<String> sprites = new ArrayList<String>();
        short frames[];

        public void clear()
        {
            sprites.clear();
        }

        public void add(String sprite, short x, short y, short z, short id, byte value, short range, String name, byte extra, short frames[], byte dir, byte state, boolean flag)
        {
            sprites.add(sprite + " " + x + "," + y + "," + z + " id " + id + " value " + value + " range " + range + " " + name + " extra " + extra + " dir " + dir + " state " + state + " " + flag);
            this.frames = frames;
        }
    }

    /**
     * Draws the current view into a new screen-sized image so its pixels can be read back.
     */
    static Image paint()
    {
        Image screen = Image.createImage(W, H);
        TileMap.paint(screen.getGraphics());
        return screen;
    }

    /** Every few pixels of the screen show the top non-empty layer's tile at that map position. */
    static void assertShowsMap(Image screen, int green)
    {
        int rgb[] = new int[W * H];
        screen.getRGB(rgb, 0, W, 0, 0, W, H);
        for(int y = 1; y < H; y += 5)
        {
            for(int x = 1; x < W; x += 3)
            {
                int mapX = TileMap.getViewX() + x;
                int mapY = TileMap.getViewY() + y;
                int tile = TileMap.getLayerTile(1, mapX, mapY);
                // Layer 1 covers layer 0; a 0 in layer 1 lets layer 0 show.
                tile = tile == 0 ? TileMap.getLayerTile(0, mapX, mapY) : tile;
                // With 16-pixel tiles, pixels 8 to 15 of a tile are its right half.
                boolean right = mapX % 16 >= 8;
                // Values 9 and 10 are tiles 3 and 6 drawn mirrored, so the halves swap.
                if(tile > 8)
                {
                    tile = tile == 9 ? 3 : 6;
                    right = !right;
                }
                // For example tile 3 on its left half with green 0 gives 0x5A0040, since red is 3
                // * 30 = 90.
                int expected = (tile * 30) << 16 | green << 8 | (right ? 0xC0 : 0x40);
                // Only the low 24 bits are compared, leaving out alpha, and as hex text so a
                // failure shows both colours.
                assertEquals("pixel " + x + "," + y, Integer.toHexString(expected), Integer.toHexString(rgb[y * W + x] & 0xFFFFFF));
            }
        }
    }

    @Test
    public void paintsTheLevelFromItsStart()
    {
        new TileMap(W, H, 16, false);
        TileMap.loadMap("level1.map");
        // The start row 20 sits near the bottom of the 4 visible rows, the start column 2 from the left
        assertEquals(8 * 16, TileMap.getViewX());
        assertEquals(18 * 16, TileMap.getViewY());
        // Column 10, row 18 in pixels; its layer 1 value 9 is tile 3 mirrored.
        assertEquals(9, TileMap.getLayerTile(1, 10 * 16, 18 * 16));
        assertEquals(3, TileMap.getLayerTile(0, 8 * 16, 18 * 16));
        assertShowsMap(paint(), 0);
    }

    @Test
    public void theStartIsKeptInsideTheMap()
    {
        new TileMap(W, H, 16, false);
        TileMap.loadMap("level2.map");
        // level2's start at row 11, column 15 would put the view past the map's 16 x 12 tiles, so
        // it is pulled back to the far edges: 256 - 64 = 192 and 192 - 48 = 144.
        assertEquals(16 * 16 - W, TileMap.getViewX());
        assertEquals(12 * 16 - H, TileMap.getViewY());
        assertShowsMap(paint(), 0);
    }

    @Test
    public void directViewPaintsStraightToTheScreen()
    {
        // true asks for a direct view; the offsets 5 and 3 below leave the view between tile
        // edges.
        new TileMap(W, H, 16, true);
        TileMap.loadMap("level1.map");
        assertShowsMap(paint(), 0);
        TileMap.setViewPosition(8 * 16 + 5, 18 * 16 + 3);
        assertShowsMap(paint(), 0);
    }

    @Test
    public void aMapOnTheSameTilesetKeepsTheTileImages()
    {
        new TileMap(W, H, 16, false);
        TileMap.loadMap("level1.map");
        Image images[] = TileMap.tileImages;
        // loadMap returns false when the new map uses the tileset already loaded, and the image
        // array is kept.
        assertFalse(TileMap.loadMap("level2.map"));
        assertSame(images, TileMap.tileImages);
        assertShowsMap(paint(), 0);
        // After unloadAll(false) the same map loads its tile images again, so the call returns
        // true with a new array.
        TileMap.unloadAll(false);
        assertTrue(TileMap.loadMap("level2.map"));
        assertNotSame(images, TileMap.tileImages);
        assertShowsMap(paint(), 0);
    }

    @Test
    public void loadMapWithTestUsesTheGivenTilesetAndSpriteFile()
    {
        new TileMap(W, H, 16, false);
        TileMap.loadMap("level1.map");
        // level2.map names tiles.tst and level2.mob, which the level does not have
        assertTrue(TileMap.loadMapWithTest("level2.map", "alt", "level1"));
        assertShowsMap(paint(), 0x80);
        // Repeating the call with the same tileset returns false, as loadMap does.
        assertFalse(TileMap.loadMapWithTest("level2.map", "alt", "level1"));
        assertShowsMap(paint(), 0x80);
        RecordingListener enemies = new RecordingListener();
        // With a null file name the sprites come from level1, the file given to loadMapWithTest:
        // one enemy, as level1.mob has.
        TileMap.loadLevelSprites(null, enemies, new RecordingListener(), new RecordingListener());
        assertEquals(1, enemies.sprites.size());
        // Going back to level1.map loads tiles.tst again, so the call returns true and green is 0.
        assertTrue(TileMap.loadMap("level1.map"));
        assertShowsMap(paint(), 0);
    }

    @Test
    public void scrollingStopsAtTheEdgesAndDrawsTheNewTiles()
    {
        new TileMap(W, H, 16, false);
        TileMap.loadMap("level1.map");
        TileMap.setScrollDx(4);
        // Five steps of 4 pixels move the view 20 pixels right, then 20 up.
        for(int step = 0; step < 5; step++)
        {
            TileMap.updateScroll();
            assertShowsMap(paint(), 0);
        }
        TileMap.setScrollDx(0);
        TileMap.setScrollDy(-4);
        for(int step = 0; step < 5; step++)
        {
            TileMap.updateScroll();
            assertShowsMap(paint(), 0);
        }
        assertEquals(8 * 16 + 20, TileMap.getViewX());
        assertEquals(18 * 16 - 20, TileMap.getViewY());
        // Speeds far beyond the map clamp the view at 0 and at the far edges, 40 * 16 - 64 = 576
        // and 30 * 16 - 48 = 432.
        TileMap.setScrollDx(-10000);
        TileMap.setScrollDy(-10000);
        TileMap.updateScroll();
        assertEquals(0, TileMap.getViewX());
        assertEquals(0, TileMap.getViewY());
        TileMap.setScrollDx(10000);
        TileMap.setScrollDy(10000);
        TileMap.updateScroll();
        assertEquals(40 * 16 - W, TileMap.getViewX());
        assertEquals(30 * 16 - H, TileMap.getViewY());
        // Scroll speeds are static, so they are reset for later tests.
        TileMap.setScrollDx(0);
        TileMap.setScrollDy(0);
    }

    @Test
    public void positionsAndConversions()
    {
        new TileMap(W, H, 16, false);
        TileMap.loadMap("level1.map");
        TileMap.setViewPosition(37, 50);
        assertEquals(37, TileMap.getViewX());
        assertEquals(50, TileMap.getViewY());
        assertShowsMap(paint(), 0);
        // setTilePosition takes the row first: row 3, column 5 gives y 48 and x 80.
        TileMap.setTilePosition((short)3, (short)5);
        assertEquals(80, TileMap.getViewX());
        assertEquals(48, TileMap.getViewY());
        assertShowsMap(paint(), 0);
        assertEquals(80, TileMap.tileToPixelX((short)5));
        assertEquals(48, TileMap.tileToPixelY((short)3));
        // Pixels to tiles divide by 16 and round down: 95 is in column 5, 47 in row 2.
        assertEquals(5, TileMap.pixelToTileX(95));
        assertEquals(2, TileMap.pixelToTileY(47));
        // Screen positions subtract the view: 100 - 80 = 20 and 40 - 48 = -8.
        assertEquals(20, TileMap.toScreenX(100));
        assertEquals(-8, TileMap.toScreenY(40));
        // 40 columns and 30 rows of 16 pixels.
        assertEquals(640, TileMap.getPixelWidth());
        assertEquals(480, TileMap.getPixelHeight());
    }

    @Test
    public void levelSpritesReachTheListOfTheirKind()
    {
        // Definition numbers go on from earlier loads, so the count is taken relative to this
        // base.
        int base = SpriteRegistry.getSpriteBase();
        RecordingListener enemies = new RecordingListener();
        RecordingListener pickables = new RecordingListener();
        RecordingListener triggers = new RecordingListener();
        TileMap.loadLevelSprites("level1.mob", enemies, pickables, triggers);
        // level1.mob defines three sprites.
        assertEquals(base + 3, SpriteRegistry.getSpriteBase());
        assertEquals("door", SpriteRegistry.getSprite((short)7));
        // Each line lists sprite, x,y,z, id, value, range, name, extra, dir, state and flag in the
        // order RecordingListener joins them.
        assertEquals("[slime 40,60,0 id 1 value 3 range 48 slime-a extra 5 dir 1 state 0 true]", enemies.sprites.toString());
        assertEquals("[coin 100,60,1 id 2 value 10 range 0 coin-a extra 0 dir 0 state 1 false]", pickables.sprites.toString());
        // The placement of kind 3 is dropped
        assertEquals("[door 200,30,0 id 7 value 0 range 16 door-a extra 2 dir 2 state 0 true]", triggers.sprites.toString());
    }

    @Test
    public void aMissingSpriteFileIsReportedAndLeavesTheLists()
    {
        final List<String> messages = new ArrayList<String>();
        LoggerAppender appender = new LoggerAppender()
        {
            public void append(LoggingEvent event)
            {
                messages.add(event.getMessage());
            }
        };
        RecordingListener enemies = new RecordingListener();
        TileMap.loadLevelSprites("level1.mob", enemies, new RecordingListener(), new RecordingListener());
        Logger.addAppender(appender);
        // The appender is attached only around the missing file, so its error is the one looked
        // for.
        TileMap.loadLevelSprites("missing.mob", enemies, new RecordingListener(), new RecordingListener());
        Logger.removeAppender(appender);
        // The enemy loaded first is still listed, so the failed load leaves the listener's list as
        // it was.
        assertEquals(1, enemies.sprites.size());
        assertTrue(messages.toString(), messages.toString().contains("LoadLevelSprite error:"));
    }

    @Test
    public void placedSpritesGetTheirFramesFromTheSpriteProperties()
    {
        TileMap.loadSpriteProperties("sprites.prp");
        // sprites.prp gives 32 frame rows; row 2 has 22 as its second entry.
        assertEquals(32, SpriteRegistry.extensionTable.length);
        assertEquals(22, SpriteRegistry.extensionTable[2][1]);
        // The base is read after the properties load and before the sprites, so door's number is
        // base + 2.
        int base = SpriteRegistry.getSpriteBase();
        RecordingListener triggers = new RecordingListener();
        TileMap.loadLevelSprites("level1.mob", new RecordingListener(), new RecordingListener(), triggers);
        // door is the third definition of the file
        assertSame(SpriteRegistry.extensionTable[base + 2], triggers.frames);
        // An id with no definition has no frames.
        assertNull(SpriteRegistry.getSpriteFrames((short)99));
    }

    @Test
    public void collisionIsReadAndSet()
    {
        new TileMap(W, H, 16, false);
        TileMap.loadMap("level1.map");
        // getCollision takes pixel x then y: x 15 and y 100 are column 0, row 6.
        assertEquals(2, TileMap.getCollision(15, 100));
        assertEquals(1, TileMap.getCollision(4 * 16, 3 * 16 + 15));
        assertEquals(0, TileMap.getCollision(5 * 16, 5 * 16));
        // setCollision takes row 5 and column 6, read back from the middle of that cell.
        TileMap.setCollision(5, 6, (byte)4);
        assertEquals(4, TileMap.getCollision(6 * 16 + 8, 5 * 16 + 8));
        // Any pixel outside the 640 x 480 map, past either far edge or negative, gives -1.
        assertEquals(-1, TileMap.getCollision(40 * 16, 0));
        assertEquals(-1, TileMap.getCollision(0, 30 * 16));
        assertEquals(-1, TileMap.getCollision(-20, 5));
        assertEquals(-1, TileMap.getCollision(5, -20));
    }

    @Test
    public void aSetLayerTileShowsInTheBufferedView()
    {
        new TileMap(W, H, 16, false);
        TileMap.loadMap("level1.map");
        // setLayerTile takes layer, row, column and value.
        TileMap.setLayerTile(1, 19, 8, (byte)2);
        TileMap.setLayerTile(0, 20, 11, (byte)10);
        // Under a tile of layer 1, and outside the buffered rows 18 to 21 (row 22 wraps onto 18)
        TileMap.setLayerTile(0, 18, 10, (byte)2);
        TileMap.setLayerTile(1, 22, 9, (byte)2);
        assertEquals(2, TileMap.getLayerTile(1, 8 * 16, 19 * 16));
        assertShowsMap(paint(), 0);
    }

    @Test
    public void anEmptiedCellShowsTheLayersBelow()
    {
        new TileMap(W, H, 16, false);
        TileMap.loadMap("level1.map");
        // Row 18, column 10 held 9 in layer 1; emptying it lets layer 0 show there.
        TileMap.setLayerTile(1, 18, 10, (byte)0);
        assertShowsMap(paint(), 0);
    }

    @Test
    public void aSetLayerTileShowsInTheDirectView()
    {
        // A direct view has no buffer of its own: release the one a buffered view made
        new TileMap(W, H, 16, false);
        TileMap.unloadAll(true);
        new TileMap(W, H, 16, true);
        TileMap.loadMap("level1.map");
        // Row 18, column 9 is in view from the level start, so the changed cell is painted.
        TileMap.setLayerTile(1, 18, 9, (byte)3);
        assertShowsMap(paint(), 0);
    }
}
