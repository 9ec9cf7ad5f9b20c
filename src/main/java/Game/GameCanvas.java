/*
 * Drives a GameHost from a thread of its own: onStart once, then onTick and a finished repaint
 * roughly every 66 ms until stop() clears the thread, then onStop, while painting and key and
 * pointer events go straight to the host.
 */
package Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas of a GameHost: its thread ticks the host about 15 times a second.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private final GameHost host;
    private Thread thread;

    public GameCanvas(GameHost host)
    {
        this.host = host;
        setFullScreenMode(true);
    }

    public final synchronized void start()
    {
        // Calling start() again while a thread is set starts no second loop.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final synchronized void stop()
    {
        thread = null;
    }

    public final void run()
    {
        host.onStart();
        // stop() nulls the field, so the loop ends after its current frame.
        while (thread == Thread.currentThread())
        {
            long start = System.currentTimeMillis();
            host.onTick();
            repaint();
            // Waits until paint has run, so drawing counts in the frame time.
            serviceRepaints();
            // A 20 ms tick and paint leaves a 46 ms sleep; a frame over 66 ms sleeps not at all.
            long wait = 66L - (System.currentTimeMillis() - start);
            if (wait > 0L)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        host.onStop();
    }

    protected final void paint(Graphics graphics)
    {
        host.render(graphics);
    }

    protected final void keyPressed(int keyCode)
    {
        host.onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        host.onKeyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y)
    {
        host.onPointer(x, y);
    }
}
