/*
 * A map painter that paints only a flat dark brown over the whole screen behind the level; its
 * other hooks do nothing.
 */
package Game;

import javax.microedition.lcdui.Graphics;

public final class PlainBackground extends MapPainter
{
    public final void init()
    {
    }

    public final void release()
    {
    }

    public final void update()
    {
    }

    public final void paintBack(Graphics graphics)
    {
        graphics.setColor(48, 36, 28);
        graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
    }

    public final void paintFront(Graphics graphics)
    {
    }
}
