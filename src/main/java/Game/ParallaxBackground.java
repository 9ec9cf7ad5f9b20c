/*
 * Paints a layered scrolling scene: a flat fill, then sky, hills, trees and ground behind the map,
 * and one foreground strip in front. Each layer is tiled horizontally from an offset made of the
 * inherited scrollX plus scrollOffset, a drift that update advances every tick. That offset is
 * divided or multiplied per layer to give depth. Layers are anchored vertically to the bottom of
 * the level view, and any layer that isn't loaded is skipped.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParallaxBackground extends MapPainter
{
    private Image skyLayer;
    private Image hillLayer;
    private Image treeLayer;
    private Image groundLayer;
    private Image frontLayer;
    private int scrollOffset;

    public ParallaxBackground()
    {
    }

    public final void init()
    {
        skyLayer = Engine.loadImage(163);
        hillLayer = Engine.loadImage(164);
        treeLayer = Engine.loadImage(165);
        groundLayer = Engine.loadImage(166);
        frontLayer = Engine.loadImage(167);
    }

    public final void release()
    {
        skyLayer = null;
        hillLayer = null;
        treeLayer = null;
        groundLayer = null;
        frontLayer = null;
    }

    public final void update()
    {
        // The drift steps by 8 and wraps: 1400 becomes 1408, then 1408 resets to 8, so it stays
        // within 8..1408.
        if (scrollOffset < 1408)
            scrollOffset += 8;
        else
            scrollOffset = 8;
    }

    public final void paintBack(Graphics graphics)
    {
        int offset = scrollX + scrollOffset;
        graphics.setColor(90, 90, 123);
        graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        if (skyLayer != null)
        {
            int y = (Engine.level.viewOffsetY + Engine.level.viewHeight) - 179;
            int x;
            // Unary minus binds before the shift, and the arithmetic shift rounds down: offset 100
            // starts the sky at -100 >> 3 = -13.
            for (x = -offset >> 3; x < Engine.screenWidth; x += skyLayer.getWidth())
                graphics.drawImage(skyLayer, x, y, Graphics.TOP | Graphics.LEFT);

        }
        if (hillLayer != null)
        {
            int y = (Engine.level.viewOffsetY + Engine.level.viewHeight) - 154;
            int x;
            for (x = -offset >> 2; x < Engine.screenWidth; x += hillLayer.getWidth())
                graphics.drawImage(hillLayer, x, y, Graphics.TOP | Graphics.LEFT);

        }
        if (treeLayer != null)
        {
            int y = (Engine.level.viewOffsetY + Engine.level.viewHeight) - 114;
            // Trees and ground move at the full offset.
            int x = -offset;
            while (x < Engine.screenWidth) 
            {
                graphics.drawImage(treeLayer, x, y, Graphics.TOP | Graphics.LEFT);
                x += treeLayer.getWidth();
            }
        }
        if (groundLayer != null)
        {
            int y = (Engine.level.viewOffsetY + Engine.level.viewHeight) - 70;
            int x = -offset;
            while (x < Engine.screenWidth) 
            {
                graphics.drawImage(groundLayer, x, y, Graphics.TOP | Graphics.LEFT);
                x += groundLayer.getWidth();
            }
        }
    }

    public final void paintFront(Graphics graphics)
    {
        int offset = scrollX + scrollOffset;
        if (frontLayer != null)
        {
            int y = (Engine.level.viewOffsetY + Engine.level.viewHeight) - 28;
            int x;
            // The front strip moves at twice the combined offset: offset 100 starts it at -200.
            for (x = -offset << 1; x < Engine.screenWidth; x += frontLayer.getWidth())
                graphics.drawImage(frontLayer, x, y, Graphics.TOP | Graphics.LEFT);

        }
    }
}
