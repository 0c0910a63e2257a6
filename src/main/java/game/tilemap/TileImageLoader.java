package game.tilemap;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Cuts the tileset's picture into TileMap.tilesetCols x TileMap.tilesetRows tiles, row by row, so
 * that tile value n draws element n - 1.
 */
public class TileImageLoader
{
    public static final Image[] load(String path, Image sheet)
    {
        try
        {
            // Without a sheet, the picture is the PNG at path, found through Object's class.
            if(sheet == null)
            {
                InputStream is = (new Object()).getClass().getResourceAsStream(path);
                sheet = Image.createImage(is);
                is.close();
            }
            Image tiles[] = new Image[TileMap.tilesetCols * TileMap.tilesetRows];
            for(int index = 0; index < tiles.length; index++)
                tiles[index] = Image.createImage(sheet, index % TileMap.tilesetCols * TileMap.tileSize, index / TileMap.tilesetCols * TileMap.tileSize, TileMap.tileSize, TileMap.tileSize, Sprite.TRANS_NONE);
            return tiles;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("Load tile images err:").append(e.toString()).append(" Path:").append(path).toString());
            return null;
        }
    }
}
