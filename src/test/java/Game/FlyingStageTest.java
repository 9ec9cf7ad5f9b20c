/*
 * Plays level 5, a scripted flying stage, in the emulator. Each test first returns to the main
 * menu and enters the stage through the play menu's extra item. The tests then check the layered
 * background, the flying moves, the script of enemies and hearts, game over, and how the stage
 * ends or follows level 4. Positions are fixed point with 8 fraction bits, so 80 << 8 is 80
 * pixels.
 */
package Game;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static Game.Phone.*;
import static org.junit.Assert.*;

/** The flying stage, level 5, started from the play menu's extra item. */
public class FlyingStageTest
{
    @BeforeClass
    public static void startPhone()
    {
        // English and sound off, so no sound plays.
        startAtMainMenu();
    }

    /** Back to the main menu (from play as Level's Main menu item does), then to the stage through the third chapter. */
    @Before
    public void startStage()
    {
        // A test that ends in play goes back as Level's menu would, so the next tick builds the
        // menus at the main menu. From the play menu the right soft key goes back; other screens
        // are left with FIRE.
        if (Engine.gameState == 5)
        {
            Engine.initialState = 2;
            Engine.gameState = 4;
        } else
        if (GameScreen.state != 2)
            press(GameScreen.state == 8 ? RIGHT_SOFT : FIRE);
        waitFor("the main menu", () -> GameScreen.state == 2);
        // Forces the extra item onto the play menu, whatever the saved progress.
        Engine.showExtras = true;
        press(FIRE);
        assertEquals("play menu", 8, GameScreen.state);
        press(DOWN, DOWN);
        // With selectedLevel above 0, the stage's item is one step further down.
        if (Engine.selectedLevel > 0)
            press(DOWN);
        press(FIRE);
        // The stage is running once the player is the flying type 30 and has an owner.
        waitFor("the flying stage", () -> Engine.player != null && Engine.player.type == 30 && Engine.player.owner != null);
        assertEquals(5, Engine.levelIndex);
    }

    @Test
    public void theBackgroundScrollsInLayers()
    {
        // Captures two frames 70 ms apart and measures each layer's shift on one row: the sky row
        // at y 61 repeats every 176 pixels, the tree row at y 131 every 96. The trees must move
        // eight times as far as the sky, modulo their period; for example, sky 3 gives trees 24. A
        // mismatched pair is retried, up to four tries in all.
        for (int tries = 0; ; tries++)
        {
            int a[] = rows(), b[] = rows();
            int sky = shift(a, b, 41 + 20, 176), trees = shift(a, b, 106 + 25, 96);
            if (sky > 0 && trees == 8 * sky % 96)
                break;
            assertTrue("the sky moves a pixel a tick, the trees eight", tries < 3);
        }
    }

    @Test
    public void thePlayerFliesAndAttacks()
    {
        int x = Engine.player.x;
        hold(RIGHT, 400);
        assertTrue("moves right", Engine.player.x > x);
        hold(UP, 150);
        assertEquals("flaps", 3, Engine.player.state);
        assertEquals(1, Engine.player.animator.sequence);
        waitFor("the flap to end", () -> Engine.player.state == 1);
        GameHost.canvas.keyPressed(DOWN);
        waitFor("hovering", () -> Engine.player.state == 14 && Engine.player.animator.sequence == 2);
        GameHost.canvas.keyReleased(DOWN);
        waitFor("flying", () -> Engine.player.state == 1);
        hold(FIRE, 150);
        assertEquals("attacks", 12, Engine.player.state);
        assertEquals(3, Engine.player.animator.sequence);
    }

    @Test
    public void enemiesAndHeartsComeInScriptOrderAndHurtOrHeal()
    {
        assertEquals(31, Engine.player.owner.type);
        // Jumps the script to step 11, whose enemy hits once. The test then waits for step 12's
        // heart (type 26) to come within 80 pixels ahead and jumps to catch it.
        Level.stage = 11;
        waitFor("its hit", () -> Engine.hitPoints == 2);
        waitFor("the heart of step 12", () -> Engine.player.owner != null && Engine.player.owner.type == 26);
        waitFor("the heart to come near", () -> Engine.player.owner.x <= Engine.player.x + (80 << 8));
        hold(UP, 150);
        waitFor("the heart caught", () -> Level.stage == 13);
        assertEquals(3, Engine.hitPoints);
        waitFor("step 13", () -> Engine.player.owner != null && Engine.player.owner.type == 31);
    }

    @Test
    public void losingTheLastLifeIsGameOver()
    {
        // With no lives left and one hit point, the first hit ends the game.
        Engine.lives = 0;
        Engine.hitPoints = 1;
        waitFor("the first enemy's hit", () -> Engine.player.state == 8);
        waitFor("game over", () -> Engine.gameState == 4 && GameScreen.state == 12);
    }

    @Test
    public void theEndOfTheScriptEndsTheStageAndTheGame()
    {
        // Setting the step past the script's last entry lets the script finish, sending the player
        // off and back to the play menu.
        Level.stage = Engine.player.script.length;
        waitFor("the player to fly off", () -> GameScreen.state == 8 && Engine.gameState == 4);
        assertTrue(Engine.showExtras);
        assertEquals(0, Engine.selectedLevel);
    }

    @Test
    public void theStageAlsoFollowsLevelFour()
    {
        // Ending level 4 by hand shows the stage is also the next level after it; DOWN, FIRE on
        // the between-levels menu starts it.
        Engine.levelIndex = 4;
        Engine.endLevel();
        waitFor("the menu between levels", () -> GameScreen.state == 11);
        assertEquals(5, Engine.selectedLevel);
        press(DOWN, FIRE);
        waitFor("the flying stage", () -> Engine.gameState == 5 && Engine.player != null && Engine.player.type == 30);
    }

    private static int[] rows()
    {
        int rgb[] = screen();
        // The pause makes the next capture come later, after the game has moved.
        sleep(70);
        return rgb;
    }

    /** How far row y moved left from a to b, its layer repeating every width pixels; -1 if no shift matches. */
    private static int shift(int a[], int b[], int y, int width)
    {
        // Tries each shift d from 0 upward: b at x must equal a at x + d for every pixel still on
        // screen, meaning the row slid left by d. The first d that matches is returned, and only
        // shifts below the layer's period are tried.
        for (int d = 0; d < width; d++)
        {
            boolean same = true;
            for (int x = 0; x + d < Engine.screenWidth && same; x++)
                same = b[y * Engine.screenWidth + x] == a[y * Engine.screenWidth + x + d];
            if (same)
                return d;
        }
        return -1;
    }
}
