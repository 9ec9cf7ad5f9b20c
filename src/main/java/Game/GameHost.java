/*
 * Base for the game host. Constructing one publishes the MIDlet and a new GameCanvas through
 * static fields, creates the AudioManager and shows the canvas; subclasses supply the lifecycle,
 * tick, render and input callbacks.
 */
package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameHost
{

    public static MIDlet g_app;

    public GameHost(MIDlet app)
    {
        g_app = app;
        canvas = new GameCanvas(this);
        new AudioManager();
        Display.getDisplay(g_app).setCurrent(canvas);
    }

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onTick();

    public abstract void render(Graphics graphics);

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void onPointer(int x, int y);

    public static GameCanvas canvas;
}
