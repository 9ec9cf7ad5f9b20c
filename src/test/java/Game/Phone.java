package Game;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Runs Game.Musketeer in MicroEmulator's Headless mode, in this JVM, and presses its keys. */
final class Phone
{
    /**
     * The arrow and fire codes reach keyBit through getGameAction; the soft-key codes match its
     * own cases.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIVE = '5';

    private Phone()
    {
    }

    static void start()
    {
        // Record stores are kept in memory, so saved settings last only as long as this JVM. Each
        // start without them opens at the language screen.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Game.Musketeer" });
        waitFor("the language screen", () -> Engine.hudAnim != null && GameScreen.state == 1);
    }

    /** Starts the phone and answers the first questions: English, sound off; waits for the main menu. */
    static void startAtMainMenu()
    {
        start();
        press(FIRE);
        waitFor("the sound question", () -> GameScreen.state == 0);
        press(FIRE);
        waitFor("the main menu", () -> GameScreen.state == 2);
    }

    /** Presses and releases a key, and waits for a tick to take it. */
    static void press(int key)
    {
        GameHost.canvas.keyPressed(key);
        GameHost.canvas.keyReleased(key);
        // The next tick clears inputLatch when it takes the key. The sleep then lets the game act
        // before the next press.
        waitFor("the key to be taken", () -> Engine.inputLatch == 0);
        sleep(150);
    }

    static void press(int... keys)
    {
        for (int key : keys)
            press(key);
    }

    /** Holds a key down for a while. */
    static void hold(int key, long millis)
    {
        GameHost.canvas.keyPressed(key);
        sleep(millis);
        GameHost.canvas.keyReleased(key);
    }

    /** The screen as the game paints it now: its pixels, row by row. */
    static int[] screen()
    {
        Image image = Image.createImage(Engine.screenWidth, Engine.screenHeight);
        // Renders into an offscreen image, so the pixels are the game's own drawing.
        Musketeer.engine.render(image.getGraphics());
        int rgb[] = new int[Engine.screenWidth * Engine.screenHeight];
        image.getRGB(rgb, 0, Engine.screenWidth, 0, 0, Engine.screenWidth, Engine.screenHeight);
        return rgb;
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        // Each wait fails the test after 20 seconds.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
