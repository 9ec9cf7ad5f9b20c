/*
 * Paints one tiled backdrop behind the map over a black fill, scrolling at half the inherited
 * scrollX and scrollY; only the black fill shows if no image is loaded.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBackground extends MapPainter
{
    private Image backdrop;

    public GameBackground()
    {
        backdrop = null;
    }

    public final void init()
    {
        backdrop = Engine.loadImage(161);
    }

    public final void release()
    {
        backdrop = null;
    }

    public final void update()
    {
    }

    public final void paintBack(Graphics graphics)
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        if (backdrop == null)
            return;
        int width = backdrop.getWidth();
        int height = backdrop.getHeight();
        // Halving gives parallax: scrollX = 40 starts tiling at x = -20, and rows start the map
        // height above the halved scrollY.
        for (int x = -(scrollX >> 1); x < Engine.screenWidth; x += width)
        {
            for (int y = (scrollY >> 1) - Engine.level.getMapHeight(); y < Engine.screenHeight; y += height)
                graphics.drawImage(backdrop, x, y, Graphics.TOP | Graphics.LEFT);

        }

    }

    public final void paintFront(Graphics graphics)
    {
    }
}
