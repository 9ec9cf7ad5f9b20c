/*
 * Checks Engine's static rules on one emulated phone, started once for the class: word wrapping,
 * scrollText's hold-still answer, the key-to-bit mapping and the error for a missing resource.
 */
package Game;

import org.junit.BeforeClass;
import org.junit.Test;

import static Game.Phone.*;
import static org.junit.Assert.*;

/** The rules that the menus and levels rest on: text layout, keys and resources. */
public class EngineRulesTest
{
    @BeforeClass
    public static void startPhone()
    {
        // Engine's font, texts and canvas exist only once the phone has started.
        start();
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndBetweenWordsToFitTheWidth()
    {
        String lines[] = Engine.wrapText("one two three four five six seven\n\nend", 60);
        StringBuffer words = new StringBuffer();
        // Every line but the last two must fit, and rejoined they must give back every word in
        // order; the last two lines come from "\n\nend".
        for (int i = 0; i < lines.length - 2; i++)
        {
            assertTrue(lines[i], Engine.textWidth(lines[i]) <= 60);
            words.append(lines[i]).append(' ');
        }
        assertTrue("more than one line", lines.length > 3);
        assertEquals("one two three four five six seven ", words.toString());
        assertEquals("", lines[lines.length - 2]);
        assertEquals("end", lines[lines.length - 1]);
        assertArrayEquals("a word wider than the width stands alone", new String[] { "Musketeers", "go" }, Engine.wrapText("Musketeers go", 5));
    }

    @Test
    public void scrolledTextHoldsStillAtFirstAndWhenItFits()
    {
        javax.microedition.lcdui.Graphics graphics = javax.microedition.lcdui.Image.createImage(Engine.screenWidth, Engine.screenHeight).getGraphics();
        String longText[] = Engine.wrapText(Engine.getText(13), Engine.screenWidth - 20);
        // A fresh start holds still. The long help text, scrolled after 30 idle ticks, moves
        // because it is taller than the 140-pixel band. A single line fits the band and holds.
        assertTrue(Engine.scrollText(graphics, longText, 0, 0, 47, 140));
        assertFalse(Engine.scrollText(graphics, longText, 5, 30, 47, 140));
        assertTrue(Engine.scrollText(graphics, new String[] { "short" }, 5, 30, 47, 140));
    }

    @Test
    public void digitKeysActAsArrowsAndFiveIsTheMiddleStance()
    {
        // Raw codes as the emulator sends them: digits and soft keys match explicit cases, while
        // FIRE goes through its game action.
        int keys[] = { '2', '4', '6', '8', FIVE, LEFT_SOFT, RIGHT_SOFT, FIRE };
        int bits[] = { 4, 1, 2, 16, 8, 0x200, 0x400, 32 };
        for (int i = 0; i < keys.length; i++)
        {
            GameHost.canvas.keyPressed(keys[i]);
            assertEquals(bits[i], Engine.heldKeys);
            GameHost.canvas.keyReleased(keys[i]);
            assertEquals(0, Engine.heldKeys);
        }
    }

    @Test
    public void aMissingResourceFailsWithUnableToLoad()
    {
        try
        {
            // No resource is named 999.
            Engine.loadImage(999);
            fail();
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to load: "));
        }
    }
}
