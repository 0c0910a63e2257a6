/*
 * Shows the sample level and scrolls it with the arrow keys, keeping all map state in TileMap's
 * static members. startApp builds a canvas whose paint draws the map and whose key events set the
 * scroll speed. It then sizes the map to the canvas, loads the level, the sprite properties and
 * the level's sprites, and starts a thread. That thread moves the view and asks for a repaint
 * every 40 ms until destroyApp clears running. The properties are loaded before the sprites so
 * that placements find their frame rows in SpriteRegistry.
 */
package game.tilemap.example;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import game.tilemap.SpriteListener;
import game.tilemap.TileMap;

/**
 * Shows the sample level on the phone's screen and scrolls it with the arrow keys.
 */
public class ExampleMIDlet extends MIDlet implements Runnable
{
    private Canvas            canvas;
    /**
     * volatile because destroyApp writes it on the lifecycle thread while run reads it on its own
     * thread.
     */
    private volatile boolean  running;
    
    protected void startApp()
    {
        canvas = new Canvas()
        {
            protected void paint(Graphics g)
            {
                TileMap.paint(g);
            }
            
            protected void keyPressed(int keyCode)
            {
                // Pressing an arrow moves its axis 4 pixels per step; releasing sets that axis
                // back to 0. Keys that map to no arrow fall through the switch unchanged.
                scroll(getGameAction(keyCode), 4);
            }
            
            protected void keyReleased(int keyCode)
            {
                scroll(getGameAction(keyCode), 0);
            }
        };
        // Sized to the canvas with 16-pixel tiles; false picks the buffered view rather than the
        // direct one.
        new TileMap(canvas.getWidth(), canvas.getHeight(), 16, false);
        TileMap.loadMap("level1.map");
        TileMap.loadSpriteProperties("sprites.prp");
        // With null as the sprite file, the choice of file is left to TileMap; each kind goes to
        // its own printing listener.
        TileMap.loadLevelSprites(null, new PrintingListener("enemy"), new PrintingListener("pickable"), new PrintingListener("trigger"));
        Display.getDisplay(this).setCurrent(canvas);
        running = true;
        new Thread(this).start();
    }
    
    private static void scroll(int action, int speed)
    {
        switch(action)
        {
        case Canvas.LEFT:
            TileMap.setScrollDx(-speed);
            break;

        case Canvas.RIGHT:
            TileMap.setScrollDx(speed);
            break;

        case Canvas.UP:
            TileMap.setScrollDy(-speed);
            break;

        case Canvas.DOWN:
            TileMap.setScrollDy(speed);
            break;
        }
    }
    
    public void run()
    {
        while(running)
        {
            TileMap.updateScroll();
            canvas.repaint();
            try
            {
                // About 25 steps a second; an interrupt only cuts the wait short, and the loop
                // checks running again.
                Thread.sleep(40L);
            }
            catch(InterruptedException e) { }
        }
    }
    
    protected void pauseApp()
    {
    }
    
    protected void destroyApp(boolean unconditional)
    {
        running = false;
    }
    
    private static class PrintingListener implements SpriteListener
    {
        private String kind;
        
        PrintingListener(String kind)
        {
            this.kind = kind;
        }
        
        public void clear()
        {
        }
        
        public void add(String sprite, short x, short y, short z, short id, byte value, short range, String name, byte extra, short frames[], byte dir, byte state, boolean flag)
        {
            System.out.println((new StringBuffer()).append(kind).append(' ').append(sprite).append(' ').append(x).append(',').append(y).toString());
        }
    }
}
