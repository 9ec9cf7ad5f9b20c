/*
 * MIDlet entry point that maps lifecycle calls onto Engine's static methods. The Engine is built
 * once, startGame runs on every start or resume, and teardown happens only on an unconditional
 * destroy or exitGame.
 */
package Game;

import javax.microedition.midlet.MIDlet;

public final class Musketeer extends MIDlet
{
    public static Engine engine;

    public final void startApp()
    {
        if (engine == null)
            engine = new Engine(this);
        Engine.startGame();
    }

    public final void pauseApp()
    {
        if (engine != null)
            Engine.pauseGame();
    }

    public final void destroyApp(boolean unconditional)
    {
        if (unconditional)
        {
            Engine.destroyGame();
            engine = null;
        }
    }

    public final void exitGame()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
