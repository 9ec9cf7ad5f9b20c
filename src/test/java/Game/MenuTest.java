/*
 * Walks the menus with key presses on one emulated phone that lives across the tests, so each test
 * starts where the previous one left off, and JUnit runs them in name order. In turn they cover
 * the first-run questions and splash, play and options and back, help and about scrolling, the
 * options screens, a restart with the saved settings, and exiting.
 */
package Game;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static Game.Phone.*;
import static org.junit.Assert.*;

/** The menus, driven by keys: one phone for the class, the tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @Test
    public void a_languageSoundQuestionSplashMainMenu()
    {
        start();
        String english = Engine.getText(23);
        // On the first-run language screen, RIGHT then FIRE chooses French, index 1, and reloads
        // the texts.
        press(RIGHT, FIRE);
        assertEquals(1, Engine.getLanguage());
        assertNotEquals("texts in French", english, Engine.getText(23));
        waitFor("the sound question", () -> GameScreen.state == 0);
        // UP, FIRE answers yes to the sound question.
        press(UP, FIRE);
        assertTrue(Engine.soundOn);
        assertEquals("the splash", 9, GameScreen.state);
        long shown = System.currentTimeMillis();
        waitFor("the main menu", () -> GameScreen.state == 2);
        // The splash lasts three seconds, with 200 ms allowed for timing.
        assertTrue("splash for 3 seconds", System.currentTimeMillis() - shown >= 2800);
        assertTrue("menu music allowed", Engine.musicAllowed);
    }

    @Test
    public void b_playAndOptionsComeBack()
    {
        press(FIRE);
        assertEquals("play menu", 8, GameScreen.state);
        press(RIGHT_SOFT);
        assertEquals(2, GameScreen.state);
        press(DOWN, FIRE);
        assertEquals("options", 5, GameScreen.state);
        // A tap in the bottom-right corner acts as the right soft key.
        GameHost.canvas.pointerPressed(Engine.screenWidth - 5, Engine.screenHeight - 5);
        waitFor("a tap on the back icon", () -> GameScreen.state == 2);
    }

    @Test
    public void c_helpAndAboutScroll()
    {
        press(DOWN, DOWN, FIRE);
        assertEquals("help", 3, GameScreen.state);
        // textScroll is read through reflection on Engine's private screen field.
        waitFor("help to scroll", () -> Musketeer.engine != null && screen().textScroll > 10);
        press(FIRE);
        assertEquals(2, GameScreen.state);
        press(UP, UP, FIRE);
        assertEquals("about", 4, GameScreen.state);
        waitFor("about to scroll", () -> screen().textScroll > 10);
        press(FIRE);
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void d_optionsSoundLanguageVersion()
    {
        press(DOWN, FIRE);
        assertEquals(5, GameScreen.state);
        press(FIRE);
        assertEquals("sound question", 0, GameScreen.state);
        // Answering no turns sound off and goes back to options.
        press(DOWN, FIRE);
        assertFalse(Engine.soundOn);
        assertEquals(5, GameScreen.state);
        String french = Engine.getText(22);
        press(DOWN, FIRE);
        assertEquals("language", 1, GameScreen.state);
        // From French, RIGHT then FIRE chooses German, index 2.
        press(RIGHT, FIRE);
        assertEquals(2, Engine.getLanguage());
        assertNotEquals(french, Engine.getText(22));
        assertEquals(5, GameScreen.state);
        press(DOWN, DOWN, FIRE);
        assertEquals("version screen", 6, GameScreen.state);
        press(FIRE);
        assertEquals(5, GameScreen.state);
        press(RIGHT_SOFT);
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void e_laterRunsStartAtTheSoundQuestionInTheSavedLanguage()
    {
        Musketeer app = (Musketeer) GameHost.g_app;
        // Destroying the app saves the settings. Starting it again finds the record, so the menus
        // open at the sound question with German still chosen.
        app.destroyApp(true);
        app.startApp();
        waitFor("the sound question", () -> GameScreen.state == 0);
        assertEquals(2, Engine.getLanguage());
        press(FIRE);
        waitFor("the main menu", () -> GameScreen.state == 2);
    }

    @Test
    public void f_exitAsksAndYesEndsTheMidlet()
    {
        press(UP, FIRE);
        assertEquals("exit question", 7, GameScreen.state);
        // The right soft key backs out of the exit question; FIRE on it says yes.
        press(RIGHT_SOFT);
        assertEquals(2, GameScreen.state);
        press(UP, FIRE);
        assertEquals(7, GameScreen.state);
        // Yes asks for the exit mode, after which Musketeer.engine is null.
        press(FIRE);
        waitFor("the MIDlet to end", () -> Musketeer.engine == null);
    }

    private static GameScreen screen()
    {
        try
        {
            // screen is private in Engine, so it is read by reflection; any failure fails the
            // test.
            java.lang.reflect.Field field = Engine.class.getDeclaredField("screen");
            field.setAccessible(true);
            return (GameScreen) field.get(null);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
