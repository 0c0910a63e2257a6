/*
 * Loads a layered tile map, its tileset and its placed sprites from resources, and draws the
 * scrolled view of the map onto a javax.microedition Graphics. All state is static and shared. The
 * constructor fixes the view size and tile size and, unless told not to, creates an off-screen
 * buffer that holds the visible tiles as a ring, with each map tile at its row and column modulo
 * the buffer size. loadMap or loadMapWithTest fills the layers and collision grid, reloads tileset
 * data only when the tileset name changes, and places the view; loadLevelSprites then feeds sprite
 * records to listeners. Each frame, updateScroll moves the view by the steps set earlier and paint
 * draws it, redrawing one buffer strip for each one-tile move.
 */
package game.tilemap;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileMap
{
    /**
     * Pixel position of the view's top-left corner within the map; updateScroll clamps it, while
     * setViewPosition takes it as given.
     */
    private static int        viewX;
    private static int        viewY;
    /**
     * Pixel step that updateScroll adds to viewX and viewY on each call; zero leaves that axis
     * untouched.
     */
    private static int        scrollDx;
    private static int        scrollDy;
    /**
     * Tile row and column the buffer currently holds at its top-left; paintBuffered compares them
     * with the view to decide which strip to redraw.
     */
    private static int        cachedRow;
    private static int        cachedCol;
    /**
     * Map size in tiles, copied from layers after each load and used to clip drawing and
     * scrolling.
     */
    private static int        rowCount;
    private static int        colCount;
    /**
     * Top-left tile and pixel offset of the view, recomputed on each buffered paint.
     */
    private static int        tileX;
    private static int        tileY;
    private static int        offsetX;
    private static int        offsetY;
    private static int        layerCount;
    /**
     * Tile being drawn, shared as scratch by every drawing method.
     */
    private static short      currentTile;
    private static Image      bufferImage;
    private static Graphics   bufferGraphics;
    /**
     * Tile bytes indexed [layer][row][col]; 0 is empty, and the byte is read as unsigned 0 to 255
     * when drawn.
     */
    protected static byte     layers[][][];
    /**
     * One byte per tile, indexed [row][col], read through getCollision by pixel position.
     */
    protected static byte     collision[][];
    /**
     * Start tile read from the map header; the load methods turn it into the first view position.
     */
    protected static int      startRow;
    protected static int      startCol;
    private static short      viewWidth;
    private static short      viewHeight;
    private static short      bufferWidth;
    private static short      bufferHeight;
    /**
     * Tiles needed to cover the view at any sub-tile offset, which is also the ring buffer's size
     * in tiles.
     */
    private static byte       visibleRows;
    private static byte       visibleCols;
    protected static int      tileSize;
    protected static int      tilesetRows;
    /**
     * Tile numbers up to this count draw their own image; higher numbers go through animFrameMap.
     */
    protected static int      staticTileCount;
    protected static int      tilesetCols;
    protected static int      animCount;
    /**
     * Entry n gives the tile drawn, mirrored, for tile number staticTileCount + n; drawing reads
     * from index 1 up.
     */
    protected static short    animFrameMap[];
    protected static byte     tileFlags[];
    protected static Image    tileImages[];
    private static boolean    unbuffered       = false;
    /**
     * Starts true so the first load reads tileset info and images.
     */
    private static boolean    tilesetChanged   = true;
    private static String     dataName         = null;
    /**
     * Name of the last tileset file loaded, compared on each load to decide whether tile images
     * must be reloaded.
     */
    private static String     tstFileName = null;
    private static String     mobFileName = null;
    
    
    /**
     * Must run before any other method, because it sets tileSize, the view size and the counts
     * used to size and index the ring buffer. With noBuffer true no off-screen image is made and
     * paint draws every tile directly.
     */
    public TileMap(int viewW, int viewH, int tileSz, boolean noBuffer)
    {
        scrollDy = 0;
        scrollDx = 0;
        viewY = 0;
        viewX = 0;
        viewWidth = (short)viewW;
        viewHeight = (short)viewH;
        tileSize = tileSz;
        // One extra tile covers a partial tile at the edge while scrolling, two when the view is
        // not a whole number of tiles: viewH 160 with 16-pixel tiles gives 11 rows, viewH 170
        // gives 12.
        visibleRows = viewH % tileSz == 0 ? (byte)(viewH / tileSz + 1) : (byte)(viewH / tileSz + 2);
        visibleCols = viewW % tileSz == 0 ? (byte)(viewW / tileSz + 1) : (byte)(viewW / tileSz + 2);
        bufferWidth = (short)(visibleCols * tileSz);
        bufferHeight = (short)(visibleRows * tileSz);
        unbuffered = noBuffer;
        if(!unbuffered)
        {
            // The buffer holds each visible tile once; tile (r, c) always lives at slot (r mod
            // visibleRows, c mod visibleCols), so scrolling only redraws the strip that comes into
            // view.
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
    }
    
    /**
     * Moves the view to pixel newX, newY and, when buffered, redraws the whole buffer from the new
     * top-left tile. Map data must be loaded first.
     */
    public static final void setViewPosition(int newX, int newY)
    {
        viewX = newX;
        viewY = newY;
        // Integer division: with 16-pixel tiles, viewY 37 puts the top row at 2.
        cachedRow = viewY / tileSize;
        cachedCol = viewX / tileSize;
        if(!unbuffered)
            renderBufferRegion(cachedRow, cachedCol, 0, visibleRows, 0, visibleCols);
    }
    
    /**
     * Same as setViewPosition, but the view is set to the exact top-left corner of tile row, col.
     */
    public static final void setTilePosition(short row, short col)
    {
        cachedRow = row;
        cachedCol = col;
        viewX = tileToPixelX(col);
        viewY = tileToPixelY(row);
        if(!unbuffered)
            renderBufferRegion(cachedRow, cachedCol, 0, visibleRows, 0, visibleCols);
    }
    
    /**
     * Loads map data, reloads tileset info and images only when the map names a different tileset,
     * then places the view. The return value tells the caller whether tile images changed.
     */
    public static final boolean loadMap(String mapName)
    {
        startCol = 0;
        startRow = 0;
        loadMapData(mapName);
        if(tilesetChanged)
        {
            unloadTileImages();
            loadTileInfo();
            loadTileImages();
        }
        System.gc();
        layerCount = layers.length;
        rowCount = layers[0].length;
        colCount = layers[0][0].length;
        // Clamp the start position so the view stays inside the map
        int colMin = startCol - 2 < 0 ? 2 : startCol;
        // startCol sits two columns from the view's left edge unless that would pass an edge:
        // startCol 0 gives column 0, and near the right edge the left column becomes colCount -
        // visibleCols + 1, e.g. 39 for 50 columns and 12 visible.
        int colPos = startCol + visibleCols - 2 > layers[0][0].length ? layers[0][0].length - visibleCols + 3 : colMin;
        // startRow sits visibleRows - 2 rows below the top row: with 11 visible rows, startRow 20
        // gives top row 11 and startRow 3 gives 0, and past the bottom the top row is rowCount -
        // visibleRows + 1.
        int rowMin = startRow - visibleRows + 2 < 0 ? visibleRows - 2 : startRow;
        setTilePosition((short)((startRow + visibleRows - 2 > layers[0].length ? layers[0].length - 1 : rowMin) - (visibleRows - 2)), (short)(colPos - 2));
        return tilesetChanged;
    }
    
    /**
     * Variant of loadMap where the tileset file is baseName.tst, the image data is
     * /da/baseName.data and the sprite file is mobBase.mob, whatever names the map header holds.
     * Tile info and images are reloaded only when baseName.tst differs from the last tileset file
     * name.
     */
    public static final boolean loadMapWithTest(String mapName, String baseName, String mobBase)
    {
        startCol = 0;
        startRow = 0;
        if(tstFileName != null && tstFileName.equals((new StringBuffer()).append(baseName).append(".tst").toString()))
        {
            // loadMapData sets tilesetChanged from the map's own tileset name, so it is cleared
            // after.
            loadMapData(mapName);
            tilesetChanged = false;
            dataName = baseName;
            // Restores the name after loadMapData overwrote tstFileName with the header's tileset
            // name, so the next call compares against baseName.tst again.
            tstFileName = (new StringBuffer()).append(baseName).append(".tst").toString();
        } else
        {
            unloadTileImages();
            // Tile info is read after the map, so tileSize and the tile tables come from
            // baseName.tst.
            loadMapData(mapName);
            tilesetChanged = true;
            tstFileName = (new StringBuffer()).append(baseName).append(".tst").toString();
            loadTileInfo();
            // Overrides the data name loadTileInfo just read from the tileset file, so images load
            // from /da/baseName.data.
            dataName = baseName;
            loadTileImages();
        }
        // Replaces the sprite file name loadMapData read from the header; loadLevelSprites(null,
        // ...) will open /mp/mobBase.mob.
        mobFileName = (new StringBuffer()).append(mobBase).append(".mob").toString();
        System.gc();
        layerCount = layers.length;
        rowCount = layers[0].length;
        colCount = layers[0][0].length;
        // Same start-position clamp as loadMap.
        int colMin = startCol - 2 < 0 ? 2 : startCol;
        int colPos = startCol + visibleCols - 2 > layers[0][0].length ? layers[0][0].length - visibleCols + 3 : colMin;
        int rowMin = startRow - visibleRows + 2 < 0 ? visibleRows - 2 : startRow;
        setTilePosition((short)((startRow + visibleRows - 2 > layers[0].length ? layers[0].length - 1 : rowMin) - (visibleRows - 2)), (short)(colPos - 2));
        return tilesetChanged;
    }
    
    /**
     * Reads a sprite file from /mp/: first a table of sprite definitions registered in
     * SpriteRegistry, then placed sprites, each sent to the enemies, pickables or triggers
     * listener by kind 0, 1 or 2. A null mobName reuses the name from the last map load. Errors
     * are printed and the rest of the file is skipped.
     */
    public static final void loadLevelSprites(String mobName, SpriteListener enemies, SpriteListener pickables, SpriteListener triggers)
    {
        byte recordBuf[] = new byte[62];
        byte countBuf[] = new byte[6];
        byte nameBuf[] = new byte[20];
        byte shortBuf[] = new byte[2];
        try
        {
            if(mobName != null)
                mobFileName = mobName;
            DataInputStream stream = new DataInputStream((new Object()).getClass().getResourceAsStream((new StringBuffer()).append("/mp/").append(mobFileName).toString()));
            // The two leading bytes are skipped unread.
            stream.skip(2L);
            // Little-endian count of sprite definitions
            shortBuf[0] = (byte)stream.read();
            shortBuf[1] = (byte)stream.read();
            // Definitions take registry indexes from getSpriteBase() upward; bytes 0x03, 0x00
            // decode to a count of 3, so with base 10 indexes 10, 11 and 12 are registered.
            int end = (short)(shortBuf[1] << 8 | shortBuf[0] & 0xff) + SpriteRegistry.getSpriteBase();
            for(int index = SpriteRegistry.getSpriteBase(); index < end; index++)
            {
                shortBuf[0] = (byte)stream.read();
                shortBuf[1] = (byte)stream.read();
                // Each definition is a 2-byte little-endian id followed by a 20-byte name.
                short spriteId = (short)(shortBuf[1] << 8 | shortBuf[0] & 0xff);
                stream.readFully(nameBuf, 0, 20);
                SpriteRegistry.put(spriteId, readString(nameBuf, 0, 20), index);
            }
            stream.readFully(countBuf, 0, 6);
            // Three little-endian counts follow, one per kind; only their sum is used, to bound
            // the record loop.
            short type0Count = (short)(countBuf[1] << 8 | countBuf[0] & 0xff);
            short type1Count = (short)(countBuf[3] << 8 | countBuf[2] & 0xff);
            short type2Count = (short)(countBuf[5] << 8 | countBuf[4] & 0xff);
            // The lists are cleared only after the definition table has been read, so a failure
            // before this point leaves the old sprites in place.
            enemies.clear();
            pickables.clear();
            triggers.clear();
            // Each placed sprite is a 44-byte record
            for(int spriteIndex = 0; spriteIndex < type0Count + type1Count + type2Count; spriteIndex++)
            {
                stream.readFully(recordBuf, 0, 44);
                // Record layout: x, y, z at bytes 0-5, kind at 6, value at 7-8, range at 9-10,
                // name at 11-30, id at 31-32, extra at 39, dir at 40, state at 41, flag at 42;
                // bytes 33-38 and 43 are not read.
                short posX = (short)(recordBuf[1] << 8 | recordBuf[0] & 0xff);
                short posY = (short)(recordBuf[3] << 8 | recordBuf[2] & 0xff);
                short posZ = (short)(recordBuf[5] << 8 | recordBuf[4] & 0xff);
                byte kind = recordBuf[6];
                // value is read as 16 bits but passed to the listener narrowed to a byte, so 300
                // arrives as 44.
                short value = (short)(recordBuf[8] << 8 | recordBuf[7] & 0xff);
                short range = (short)(recordBuf[10] << 8 | recordBuf[9] & 0xff);
                String spriteName = readString(recordBuf, 11, 20);
                short id = (short)(recordBuf[32] << 8 | recordBuf[31] & 0xff);
                byte extra = recordBuf[39];
                byte dir = recordBuf[40];
                byte state = recordBuf[41];
                boolean flag = recordBuf[42] != 0;
                short frames[] = SpriteRegistry.getSpriteFrames(id);
                // A kind other than 0, 1 or 2 drops the record; its 44 bytes were still consumed,
                // so later records stay aligned.
                switch(kind)
                {
                case 0:
                    enemies.add(SpriteRegistry.getSprite(id), posX, posY, posZ, id, (byte)value, range, spriteName, extra, frames, dir, state, flag);
                    break;

                case 1:
                    pickables.add(SpriteRegistry.getSprite(id), posX, posY, posZ, id, (byte)value, range, spriteName, extra, frames, dir, state, flag);
                    break;

                case 2:
                    triggers.add(SpriteRegistry.getSprite(id), posX, posY, posZ, id, (byte)value, range, spriteName, extra, frames, dir, state, flag);
                    break;
                }
            }

            stream.close();
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("LoadLevelSprite error:").append(e.toString()).toString());
        }
    }
    
    /**
     * Applies the current scroll step once. Each axis is clamped to 0 and to map size minus view
     * size: 50 columns of 16 pixels with a 176-pixel view give a range of 0 to 624. If the map is
     * narrower than the view, the second clamp wins and the position goes negative.
     */
    public static final void updateScroll()
    {
        if(scrollDx != 0)
        {
            viewX = viewX + scrollDx <= 0 ? 0 : viewX + scrollDx;
            viewX = viewX + viewWidth > colCount * tileSize ? colCount * tileSize - viewWidth : viewX;
        }
        if(scrollDy != 0)
        {
            viewY = viewY + scrollDy <= 0 ? 0 : viewY + scrollDy;
            viewY = viewY + viewHeight > rowCount * tileSize ? rowCount * tileSize - viewHeight : viewY;
        }
    }
    
    private static final void loadTileImages()
    {
        // The image path is built from dataName, which loadTileInfo or loadMapWithTest sets.
        tileImages = TileImageLoader.load((new StringBuffer()).append("/da/").append(dataName).append(".data").toString(), null);
    }
    
    /**
     * Draws the map at the current view position; with a buffer, any one-tile move since the last
     * paint is first brought into the buffer.
     */
    public static final void paint(Graphics graphics)
    {
        if(unbuffered)
            paintDirect(graphics);
        else
            paintBuffered(graphics);
    }
    
    /**
     * Draws every layer in index order straight to graphics, so higher layers cover lower ones,
     * recomputing the visible tile range on each call.
     */
    private static final void paintDirect(Graphics graphics)
    {
        int rows = viewHeight % tileSize == 0 ? viewHeight / tileSize + 1 : viewHeight / tileSize + 2;
        int cols = viewWidth % tileSize == 0 ? viewWidth / tileSize + 1 : viewWidth / tileSize + 2;
        int firstColRaw = pixelToTileX(viewX);
        int firstRowRaw = pixelToTileY(viewY);
        int firstRow = firstRowRaw < 0 ? 0 : firstRowRaw;
        int firstCol = firstColRaw < 0 ? 0 : firstColRaw;
        // The mask equals viewX mod tileSize only for power-of-two tile sizes: with 16, viewX 37
        // gives 5.
        int offX = viewX & tileSize - 1;
        int offY = viewY & tileSize - 1;
        for(int layer = 0; layer < layerCount; layer++)
        {
            for(int row = 0; row < rows; row++)
            {
                for(int col = 0; col < cols; col++)
                {
                    // Rows and columns past the map edge are skipped; negative start indexes were
                    // raised to 0 above.
                    if(firstRow + row >= rowCount || firstCol + col >= colCount)
                        continue;
                    currentTile = layers[layer][firstRow + row][firstCol + col];
                    if(currentTile == 0)
                        continue;
                    // Tile bytes are unsigned, so byte -2 is tile 254. Tile 0 means empty, and
                    // tile n uses image n - 1.
                    currentTile = currentTile < 0 ? (short)(currentTile + 256) : currentTile;
                    // Tiles beyond the static set are mirrored copies of a mapped tile
                    if(currentTile > staticTileCount)
                    {
                        // With 64 static tiles, tile 66 is drawn as the tile that animFrameMap[2]
                        // names.
                        currentTile = animFrameMap[currentTile - staticTileCount];
                        graphics.drawRegion(tileImages[currentTile - 1], 0, 0, tileSize, tileSize, Sprite.TRANS_MIRROR, col * tileSize - offX, row * tileSize - offY, Graphics.TOP | Graphics.LEFT);
                        continue;
                    }
                    graphics.drawImage(tileImages[currentTile - 1], col * tileSize - offX, row * tileSize - offY, Graphics.TOP | Graphics.LEFT);
                }

            }

        }

    }
    
    /**
     * Draws the ring buffer so that the view's top-left tile lands at the screen origin, shifted
     * by the pixel offset within that tile.
     */
    private static final void paintBuffered(Graphics graphics)
    {
        try
        {
            tileX = pixelToTileX(viewX);
            tileY = pixelToTileY(viewY);
            tileY = tileY < 0 ? 0 : tileY;
            tileX = tileX < 0 ? 0 : tileX;
            offsetX = viewX & tileSize - 1;
            offsetY = viewY & tileSize - 1;
            // A move since the last paint redraws only the new strip (see scrollBuffer); any
            // failure is printed and the frame is skipped.
            if(tileY != cachedRow || tileX != cachedCol)
                scrollBuffer(tileY, tileX, offsetX, offsetY);
            // The buffer wraps around, so it is drawn in up to four pieces
            graphics.drawImage(bufferImage, -offsetX - tileX % visibleCols * tileSize, -offsetY - tileY % visibleRows * tileSize, Graphics.TOP | Graphics.LEFT);
            // With 12 visible columns and 16-pixel tiles, tileX 14 puts slot column 2 at screen x
            // -offsetX, and this second copy puts slot 0, which holds tile 24, at 160 - offsetX,
            // matching (24 - 14) * 16.
            if(tileX % visibleCols != 0)
                graphics.drawImage(bufferImage, -offsetX + (bufferWidth - tileX % visibleCols * tileSize), -offsetY - tileY % visibleRows * tileSize, Graphics.TOP | Graphics.LEFT);
            // The same wrap on the vertical axis; the last copy covers the corner where both axes
            // wrap.
            if(tileY % visibleRows != 0)
                graphics.drawImage(bufferImage, -offsetX - tileX % visibleCols * tileSize, -offsetY + (bufferHeight - tileY % visibleRows * tileSize), Graphics.TOP | Graphics.LEFT);
            if(tileY % visibleRows != 0 && tileX % visibleCols != 0)
                graphics.drawImage(bufferImage, -offsetX + (bufferWidth - tileX % visibleCols * tileSize), -offsetY + (bufferHeight - tileY % visibleRows * tileSize), Graphics.TOP | Graphics.LEFT);
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("PaintMap Error: ").append(e.toString()).toString());
        }
    }
    
    /**
     * Handles a change of exactly one tile per axis by redrawing the single row or column that
     * enters the view. Any other difference only updates the cached position and leaves the buffer
     * as it was. The two offset arguments are not read.
     */
    private static final void scrollBuffer(int newRow, int newCol, int unusedOffsetX, int unusedOffsetY)
    {
        switch(cachedRow - newRow)
        {
        // Moved down one row: the new bottom row goes into the slot the old top row held, since
        // both share the same row mod visibleRows.
        case -1: 
            renderBufferRegion(newRow, newCol, visibleRows - 1, visibleRows, 0, visibleCols);
            break;

        // Moved up one row: the new top row takes the old bottom row's slot.
        case 1:
            renderBufferRegion(newRow, newCol, 0, 1, 0, visibleCols);
            break;
        }
        // Updated before the column step, so a diagonal move draws the column strip at the new
        // row.
        cachedRow = newRow;
        switch(cachedCol - newCol)
        {
        // Moved right: the new rightmost column is drawn, while case 1 below draws a new leftmost
        // column.
        case -1: 
            renderBufferRegion(newRow, newCol, 0, visibleRows, visibleCols - 1, visibleCols);
            break;

        case 1:
            renderBufferRegion(newRow, newCol, 0, visibleRows, 0, 1);
            break;
        }
        cachedCol = newCol;
    }
    
    /**
     * Draws the cells in rows rowFrom to rowTo - 1 and columns colFrom to colTo - 1, offset from
     * tile rowBase, colBase, for each layer in order, into their ring-buffer slots over whatever
     * the slots already hold.
     */
    private static final void renderBufferRegion(int rowBase, int colBase, int rowFrom, int rowTo, int colFrom, int colTo)
    {
        try
        {
            for(int layer = 0; layer < layerCount; layer++)
            {
                for(int row = rowFrom; row < rowTo; row++)
                {
                    for(int col = colFrom; col < colTo; col++)
                    {
                        // Cells past the map edge are skipped.
                        if(rowBase + row >= rowCount || colBase + col >= colCount)
                            continue;
                        currentTile = layers[layer][rowBase + row][colBase + col];
                        if(currentTile == 0)
                            continue;
                        currentTile = currentTile < 0 ? (short)(currentTile + 256) : currentTile;
                        if(currentTile > staticTileCount)
                        {
                            currentTile = animFrameMap[currentTile - staticTileCount];
                            // Slot position wraps: with 12 visible columns, map column 25 lands in
                            // slot column 1.
                            bufferGraphics.drawRegion(tileImages[currentTile - 1], 0, 0, tileSize, tileSize, Sprite.TRANS_MIRROR, (colBase + col) % visibleCols * tileSize, (rowBase + row) % visibleRows * tileSize, Graphics.TOP | Graphics.LEFT);
                            continue;
                        }
                        bufferGraphics.drawImage(tileImages[currentTile - 1], (colBase + col) % visibleCols * tileSize, (rowBase + row) % visibleRows * tileSize, Graphics.TOP | Graphics.LEFT);
                    }

                }

            }

        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("BufferMap Error: ").append(e.toString()).toString());
        }
    }
    
    /**
     * Redraws one map cell in the buffer after setLayerTile has changed it.
     */
    private static final void drawTileCell(int layer, int row, int col)
    {
        // A direct view has no buffer: it draws every layer on each paint. A cell outside the
        // buffered rows and columns is drawn when the buffer scrolls onto it.
        if(unbuffered || row >= rowCount || col >= colCount || row < cachedRow || row >= cachedRow + visibleRows || col < cachedCol || col >= cachedCol + visibleCols)
            return;
        currentTile = layers[layer][row][col];
        // An emptied cell, or one under a higher layer, is drawn again from every layer.
        if(currentTile == 0 || layer < layerCount - 1)
        {
            renderBufferRegion(row, col, 0, 1, 0, 1);
            return;
        }
        currentTile = currentTile < 0 ? (short)(currentTile + 256) : currentTile;
        // Same slot mapping as renderBufferRegion, so the tile lands where paintBuffered expects
        // it; only a top-layer tile reaches here, and it is drawn over the cell's existing pixels.
        int cellCol = col % visibleCols;
        int cellRow = row % visibleRows;
        int pixelX = cellCol * tileSize;
        int pixelY = cellRow * tileSize;
        if(currentTile > staticTileCount)
        {
            currentTile = animFrameMap[currentTile - staticTileCount];
            bufferGraphics.drawRegion(tileImages[currentTile - 1], 0, 0, tileSize, tileSize, Sprite.TRANS_MIRROR, pixelX, pixelY, Graphics.TOP | Graphics.LEFT);
        } else
        {
            bufferGraphics.drawImage(tileImages[currentTile - 1], pixelX, pixelY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Sets the step that updateScroll applies on each call until it is changed; a negative value
     * scrolls left.
     */
    public static final void setScrollDx(int dx)
    {
        scrollDx = dx;
    }
    
    public static final void setScrollDy(int dy)
    {
        scrollDy = dy;
    }
    
    public static final int getViewWidth()
    {
        return viewWidth;
    }
    
    public static final int getViewHeight()
    {
        return viewHeight;
    }
    
    public static final int getViewX()
    {
        return viewX;
    }
    
    public static final int getViewY()
    {
        return viewY;
    }
    
    /**
     * Converts whole tiles to pixels: row 3 with 16-pixel tiles is y 48.
     */
    public static final int tileToPixelY(short y)
    {
        return y * tileSize;
    }
    
    public static final int tileToPixelX(short x)
    {
        return x * tileSize;
    }
    
    /**
     * Division truncates toward zero, so pixels -15 to -1 give tile 0; the paint methods raise any
     * negative result to 0.
     */
    public static final int pixelToTileY(long y)
    {
        return (int)(y / tileSize);
    }
    
    public static final int pixelToTileX(long x)
    {
        return (int)(x / tileSize);
    }
    
    /**
     * Converts a map x to a screen x relative to the view; the result is cut to 16 bits.
     */
    public static final short toScreenX(long x)
    {
        return (short)(x - viewX);
    }
    
    public static final short toScreenY(long y)
    {
        return (short)(y - viewY);
    }
    
    /**
     * Converts a pixel position to a cell: with 16-pixel tiles, x 40, y 20 reads collision[1][2].
     */
    public static final byte getCollision(int x, int y)
    {
        byte result = -1;
        int row = y / tileSize;
        int col = x / tileSize;
        // Positions past an edge return -1. Division truncates toward zero, so -1 to -15 with
        // 16-pixel tiles still read row or column 0.
        if(row >= 0 && col >= 0 && row < collision.length && col < collision[0].length)
            result = collision[row][col];
        return result;
    }
    
    /**
     * x and y are pixel coordinates. The raw signed byte is returned, so tile numbers above 127
     * come back negative.
     */
    public static final byte getLayerTile(int layer, int x, int y)
    {
        // An index outside the map throws ArrayIndexOutOfBoundsException.
        return layers[layer][y / tileSize][x / tileSize];
    }
    
    /**
     * Map width in pixels; it is valid only after a load has set colCount.
     */
    public static final int getPixelWidth()
    {
        return colCount * tileSize;
    }
    
    public static final int getPixelHeight()
    {
        return rowCount * tileSize;
    }
    
    /**
     * row and col are tile indexes here, not pixels as in getLayerTile.
     */
    public static final void setLayerTile(int layer, int row, int col, byte value)
    {
        layers[layer][row][col] = value;
        // In a buffered view only the given top layer is redrawn in that cell, or every layer
        // where the cell is emptied or lies under a higher layer; a direct view shows it on the
        // next paint, and a cell outside the buffer when the buffer scrolls onto it.
        drawTileCell(layer, row, col);
    }
    
    /**
     * Unlike setLayerTile, nothing is redrawn; the change only affects later getCollision calls.
     */
    public static final void setCollision(int row, int col, byte value)
    {
        collision[row][col] = value;
    }
    
    /**
     * Reads /mp/fileName into SpriteRegistry.extensionTable: 20 skipped bytes, then little-endian
     * row and column counts, then that many little-endian shorts, row by row.
     */
    public static final void loadSpriteProperties(String fileName)
    {
        byte buf[] = new byte[2];
        try
        {
            InputStream is = (new Object()).getClass().getResourceAsStream((new StringBuffer()).append("/mp/").append(fileName).toString());
            is.skip(20L);
            buf[0] = (byte)is.read();
            buf[1] = (byte)is.read();
            short extRows = (short)(buf[1] << 8 | buf[0] & 0xff);
            buf[0] = (byte)is.read();
            buf[1] = (byte)is.read();
            short extCols = (short)(buf[1] << 8 | buf[0] & 0xff);
            // The previous table is dropped here, so a read failure after this point leaves a
            // partly filled new table.
            SpriteRegistry.extensionTable = null;
            SpriteRegistry.extensionTable = new short[extRows][extCols];
            for(int row = 0; row < extRows; row++)
            {
                for(int col = 0; col < extCols; col++)
                {
                    // InputStream.read returns -1 at end of stream, so a short file fills the
                    // remaining entries with -1 instead of throwing.
                    buf[0] = (byte)is.read();
                    buf[1] = (byte)is.read();
                    SpriteRegistry.extensionTable[row][col] = (short)(buf[1] << 8 | buf[0] & 0xff);
                }

            }

            is.close();
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("LoadSpriteExtentionProperties: ").append(e.toString()).toString());
        }
    }
    
    /**
     * Reads /mp/mapName: after 3 skipped bytes come a 20-byte tileset name, a 20-byte sprite file
     * name, a layer count byte, little-endian row and column counts, start row and column bytes,
     * then each layer's tiles row by row, and finally the collision grid. For example, 2 layers of
     * 40 by 50 follow the 50-byte header with 4000 tile bytes and 2000 collision bytes.
     */
    private static void loadMapData(String mapName)
    {
        byte nameBuf[] = new byte[20];
        byte shortBuf[] = new byte[2];
        try
        {
            // Frees the old arrays before the new ones are allocated.
            unloadMapData();
            DataInputStream is = new DataInputStream((new Object()).getClass().getResourceAsStream((new StringBuffer()).append("/mp/").append(mapName).toString()));
            is.skip(3L);
            is.readFully(nameBuf, 0, 20);
            String tstName = readString(nameBuf, 0, 20);
            // tilesetChanged becomes true only when the tileset name differs from the one
            // loaded before, which lets loadMap keep the current tile images.
            tilesetChanged = false;
            if(tstFileName == null || !tstFileName.equals(tstName))
            {
                tilesetChanged = true;
                tstFileName = tstName;
            }
            is.readFully(nameBuf, 0, 20);
            mobFileName = null;
            mobFileName = readString(nameBuf, 0, 20);
            // The layer count, start row and start column are signed bytes, so values above 127
            // read negative.
            short layerTotal = (byte)is.read();
            shortBuf[0] = (byte)is.read();
            shortBuf[1] = (byte)is.read();
            short rowTotal = (short)(shortBuf[1] << 8 | shortBuf[0] & 0xff);
            shortBuf[0] = (byte)is.read();
            shortBuf[1] = (byte)is.read();
            short colTotal = (short)(shortBuf[1] << 8 | shortBuf[0] & 0xff);
            startRow = (byte)is.read();
            startCol = (byte)is.read();
            layers = new byte[layerTotal][rowTotal][colTotal];
            collision = new byte[rowTotal][colTotal];
            for(int layer = 0; layer < layers.length; layer++)
            {
                for(int row = 0; row < layers[0].length; row++)
                    for(int col = 0; col < layers[0][0].length; col++)
                        layers[layer][row][col] = (byte)is.read();

            }

            for(int row = 0; row < layers[0].length; row++)
            {
                for(int col = 0; col < layers[0][0].length; col++)
                    collision[row][col] = (byte)is.read();

            }

            is.close();
            is = null;
            System.gc();
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("Load map err: ").append(e.toString()).append(" MapName:").append(mapName).toString());
        }
    }
    
    /**
     * Reads the tileset file named by tstFileName: after one skipped byte come a 20-byte image
     * data name, the tile size, column and row counts, a little-endian count of mapped tiles, that
     * many little-endian tile numbers, and then one flag byte for each.
     */
    private static void loadTileInfo()
    {
        byte nameBuf[] = new byte[20];
        byte shortBuf[] = new byte[2];
        try
        {
            DataInputStream is = new DataInputStream((new Object()).getClass().getResourceAsStream((new StringBuffer()).append("/mp/").append(tstFileName).toString()));
            is.skip(1L);
            is.readFully(nameBuf, 0, 20);
            dataName = null;
            dataName = readString(nameBuf, 0, 20);
            // Replaces the tileSize given to the constructor; visibleRows, visibleCols and the
            // buffer size stay as computed there.
            tileSize = (byte)is.read();
            tilesetCols = (byte)is.read();
            tilesetRows = (byte)is.read();
            shortBuf[0] = (byte)is.read();
            shortBuf[1] = (byte)is.read();
            animCount = (short)(shortBuf[1] << 8 | shortBuf[0] & 0xff);
            // Tile numbers 1 to staticTileCount draw directly: an 8 by 8 tileset gives 64, so tile
            // 65 uses entry 1 of animFrameMap.
            staticTileCount = tilesetCols * tilesetRows;
            // Both arrays have animCount + 1 slots and are filled from index 1, matching the tile
            // number minus staticTileCount.
            animFrameMap = new short[animCount + 1];
            tileFlags = new byte[animCount + 1];
            for(int frame = 1; frame < animCount + 1; frame++)
            {
                shortBuf[0] = (byte)is.read();
                shortBuf[1] = (byte)is.read();
                animFrameMap[frame] = (short)(shortBuf[1] << 8 | shortBuf[0] & 0xff);
            }

            for(int frame = 1; frame < animCount + 1; frame++)
                tileFlags[frame] = (byte)is.read();

            is.close();
            is = null;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("Load Tile Err:").append(e.toString()).toString());
        }
    }
    
    /**
     * Casts each byte to a char, which is exact only for 7-bit bytes, and then trims; trim removes
     * the zero padding of the fixed 20-byte fields, so "abc" followed by 17 zero bytes reads as
     * "abc".
     */
    private static String readString(byte data[], int offset, int length)
    {
        StringBuffer buffer = new StringBuffer();
        for(int index = offset; index < length + offset; index++)
            buffer.append((char)data[index]);
        return buffer.toString().trim();
    }
    
    /**
     * Drops the tile images and tile tables, then requests garbage collection, yields and sleeps
     * 500 ms; the wait happens even when nothing was loaded.
     */
    private static final void unloadTileImages()
    {
        if(tileImages != null)
        {
            tileImages = null;
            tileFlags = null;
            animFrameMap = null;
        }
        try
        {
            System.gc();
            Thread.yield();
            Thread.sleep(500L);
        }
        catch(Exception exception) { }
    }
    
    /**
     * Nulls each row of collision and layers before the arrays themselves, but only while
     * tileImages is non-null; the collection request and the 500 ms pause run either way.
     */
    private static final void unloadMapData()
    {
        if(tileImages != null)
        {
            for(int row = 0; row < collision.length; row++)
                collision[row] = null;

            collision = null;
            for(int layer = 0; layer < layers.length; layer++)
            {
                for(int row = 0; row < layers[layer].length; row++)
                    layers[layer][row] = null;

                layers[layer] = null;
            }

            layers = null;
        }
        try
        {
            System.gc();
            Thread.yield();
            Thread.sleep(500L);
        }
        catch(Exception exception) { }
    }
    
    /**
     * Releases tile images, map data and the remembered file names; with releaseImages true it
     * also drops the buffer image, which only the constructor creates again. With its three pauses
     * this call sleeps for at least 1.5 seconds.
     */
    public static final void unloadAll(boolean releaseImages)
    {
        if(releaseImages && !unbuffered && bufferImage != null)
        {
            bufferImage = null;
            bufferGraphics = null;
        }
        unloadTileImages();
        unloadMapData();
        dataName = null;
        // Clearing tstFileName makes the next load of either kind reload tileset info and images.
        tstFileName = null;
        mobFileName = null;
        try
        {
            System.gc();
            Thread.yield();
            Thread.sleep(500L);
        }
        catch(Exception exception) { }
    }

}
