/*
 * Abstract background painter holding a scroll position set by setScroll; subclasses supply init,
 * release, per-frame update and back and front painting.
 */
package Game;

import javax.microedition.lcdui.Graphics;

public abstract class MapPainter
{
    public int scrollX, scrollY;

    public abstract void init();
    public abstract void release();

    public final void setScroll( int scrollX, int scrollY )
    {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    public abstract void update();
    public abstract void paintBack( Graphics g );
    public abstract void paintFront( Graphics g );
}
