/*
 * Plays the first two platform levels by keys on one emulated phone kept across the tests, which
 * run in name order, so each test begins where the last one stopped. In turn they cover start and
 * loading, throwing, jumping and crouching, pickups, coins, a sword duel, ledges, falls, the level
 * exit and continue, the in-game menu with pause, game over, and exit. Positions are fixed point
 * with 8 fraction bits, so x >> 8 is in pixels and 16 << 8 is 16 pixels. Sprite types seen here
 * are 1 the swordsman, 2 the shooter, 3 coins and 4 thrown shots.
 */
package Game;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static Game.Phone.*;
import static org.junit.Assert.*;

/** The platform levels, played with keys through level 0 (the tutorial) into level 1; the tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    @Test
    public void a_newGameStartsLevelZeroBehindTheLoadingScreen()
    {
        startAtMainMenu();
        press(FIRE);
        assertEquals("play menu", 8, GameScreen.state);
        // The key is pressed directly rather than through press(), whose waiting could let the
        // one-frame loading screen pass unseen.
        GameHost.canvas.keyPressed(FIRE);
        GameHost.canvas.keyReleased(FIRE);
        boolean loading[] = { false };
        // loading[0] latches true once any poll during play sees the loading screen's colour at
        // the top-left pixel, with alpha masked off. The level counts only after that, and once a
        // player exists.
        waitFor("level 0", () -> (loading[0] |= Engine.gameState == 5 && (screen()[0] & 0xffffff) == 0xf3e1c9) && Engine.player != null);
        waitForLevel(0);
        // A new run starts with three hit points, three lives and two shots.
        assertEquals(3, Engine.hitPoints);
        assertEquals(3, Engine.lives);
        assertEquals(2, Engine.ammo);
    }

    @Test
    public void b_thePlayerThrowsJumpsOntoAFloorAndCrouches()
    {
        // A short FIRE throws one shot (type 4), which must fly more than 16 pixels to the right.
        hold(FIRE, 100);
        assertEquals(1, Engine.ammo);
        Sprite shot = first(4);
        int x = shot.x;
        waitFor("the shot to fly", () -> shot.x > x + (16 << 8));
        waitFor("the throw to end", () -> Engine.player.state == 0);
        // A jump lands on the plank, which puts the player's y at 143 pixels.
        hold(UP, 100);
        waitFor("a landing on the plank", () -> Engine.player.state == 0 && Engine.player.y >> 8 == 143);
        GameHost.canvas.keyPressed(DOWN);
        waitFor("crouching", () -> Engine.player.state == 2);
        GameHost.canvas.keyReleased(DOWN);
        waitFor("standing", () -> Engine.player.state == 0);
    }

    @Test
    public void c_theShotsPickupRefillsTheAmmo()
    {
        // Walking right picks the shot back up, then the player stops past x 100.
        GameHost.canvas.keyPressed(RIGHT);
        waitFor("the pickup", () -> Engine.ammo == 2);
        waitFor("x 100", () -> Engine.player.x >> 8 >= 100);
        GameHost.canvas.keyReleased(RIGHT);
        waitFor("standing", () -> Engine.player.state == 0);
    }

    @Test
    public void d_aThrownShotDestroysTheShooter()
    {
        hold(FIRE, 100);
        assertEquals(1, Engine.ammo);
        Sprite shot = first(4);
        assertSame(Engine.player, shot.owner);
        // DOWN is held until the shooter is gone; the thrown shot disappears with its hit.
        GameHost.canvas.keyPressed(DOWN);
        waitFor("the shooter hit", () -> first(2) == null || first(2).state == 9);
        assertNotSame("the shot gone with its hit", shot, first(4));
        waitFor("the shooter to go", () -> first(2) == null);
        GameHost.canvas.keyReleased(DOWN);
    }

    @Test
    public void e_twentyOneCoinsGiveALife()
    {
        GameHost.canvas.keyPressed(RIGHT);
        // Holding right collects the coins, raising lives from 3 to 4, and stops once a swordsman
        // becomes the player's owner.
        waitFor("the coins", () -> Engine.lives == 4);
        waitFor("the swordsman", () -> Engine.player.owner != null && Engine.player.owner.type == 1);
        GameHost.canvas.keyReleased(RIGHT);
        assertNull("every coin taken", first(3));
    }

    @Test
    public void f_aDuelIsLostThenWon()
    {
        // Keys by pose index are 1 UP, 2 FIVE, 3 DOWN; index 0 is never used. Before any hit point
        // is lost, the test answers a shown pose p with stances[1 + p % 3], a different stance, so
        // one exchange is lost. After that it answers with stances[p], and at 52 pixels from an
        // idle swordsman it strikes in turn with UP, FIVE, DOWN. For example, pose 2 gets DOWN at
        // first and FIVE later.
        int stances[] = { FIVE, UP, FIVE, DOWN };
        int strikes = 0;
        boolean badge = false;
        long end = System.currentTimeMillis() + 60000L;
        // The duel ends when the player has no owner, after 60 s at most.
        while (Engine.player.owner != null)
        {
            assertTrue("the duel to end", System.currentTimeMillis() < end);
            Sprite player = Engine.player, swordsman = player.owner;
            boolean lost = Engine.hitPoints < 3;
            // The hint badge only has to appear at some point during the duel.
            badge |= Level.playerBadge != null;
            int key = 0;
            if (lost && swordsman.state == 0 && swordsman.pose == 0 && player.state == 0 && player.canStrike && Math.abs(player.x - swordsman.x) >> 8 == 52)
                key = stances[1 + strikes++ % 3];
            else
            if (swordsman.pose != 0 && (swordsman.state == 0 || swordsman.state == 5) && player.state == 0)
                key = stances[lost ? swordsman.pose : 1 + swordsman.pose % 3];
            if (key != 0)
                hold(key, 70);
            else
                sleep(20);
        }
        assertEquals("one exchange lost", 2, Engine.hitPoints);
        assertTrue("the hint badge", badge);
        assertNull("the swordsman beaten", first(1));
    }

    @Test
    public void g_thePlayerHangsFromALedgeDropsAndClimbs()
    {
        GameHost.canvas.keyPressed(RIGHT);
        // Walks to the ledge block at x 703 and hangs from it (state 10, y 111). It then drops
        // with DOWN to the ground at y 175, walks back to hang again, and climbs with UP (state
        // 11) onto the block.
        waitFor("the ledge block", () -> Engine.player.x >> 8 == 703 && Engine.player.state == 0);
        hangFromTheLedge();
        hold(DOWN, 100);
        waitFor("the drop", () -> Engine.player.state == 0 && Engine.player.y >> 8 == 175);
        GameHost.canvas.keyPressed(RIGHT);
        hangFromTheLedge();
        GameHost.canvas.keyPressed(UP);
        waitFor("the climb", () -> Engine.player.state == 11);
        waitFor("standing on the block", () -> Engine.player.state == 0);
        GameHost.canvas.keyReleased(UP);
        assertEquals(111, Engine.player.y >> 8);
    }

    @Test
    public void h_fallingCostsALifeAndPutsThePlayerBack()
    {
        GameHost.canvas.keyPressed(RIGHT);
        // Past x 836 the player falls into the pit: a life goes, and the player stands again on
        // the ground left of x 832.
        waitFor("the pit", () -> Engine.player.x >> 8 >= 836);
        GameHost.canvas.keyReleased(RIGHT);
        waitFor("a life lost", () -> Engine.lives == 3);
        waitFor("standing", () -> Engine.player.state == 0);
        assertEquals(175, Engine.player.y >> 8);
        assertTrue(Engine.player.x >> 8 < 832);
    }

    @Test
    public void i_anExitEndsTheLevelAndTheNextOneStarts()
    {
        // A jump while walking right takes the gem, worth one more life. Reaching the exit then
        // ends the level on the between-levels menu, with level 1 selected.
        GameHost.canvas.keyPressed(RIGHT);
        hold(UP, 100);
        waitFor("the gem", () -> Engine.lives == 4);
        assertEquals(3, Engine.hitPoints);
        waitFor("the level's end", () -> Engine.gameState == 4 && GameScreen.state == 11);
        GameHost.canvas.keyReleased(RIGHT);
        assertEquals(1, Engine.selectedLevel);
        // endLevel does nothing now that play has ended.
        Engine.endLevel();
        assertEquals("a level ends once", 1, Engine.selectedLevel);
        // DOWN, FIRE takes the next level.
        press(DOWN, FIRE);
        waitForLevel(1);
    }

    @Test
    public void j_continueResumesTheReachedLevel()
    {
        // The right soft key opens the game menu; its third item, followed by another FIRE, goes
        // back to the main menu.
        press(RIGHT_SOFT);
        assertTrue(Level.menuOpen);
        press(DOWN, DOWN, FIRE);
        press(FIRE);
        waitFor("the main menu", () -> Engine.gameState == 4 && GameScreen.state == 2);
        // The play menu shows the saved level 1. Zeroing selectedLevel in memory and pressing FIRE
        // still starts level 1.
        press(FIRE);
        assertEquals(1, Engine.selectedLevel);
        Engine.selectedLevel = 0;
        press(FIRE);
        waitForLevel(1);
    }

    @Test
    public void k_theGameMenuTogglesSoundAndPausingOpensIt()
    {
        // The game menu's second item flips sound on each FIRE; UP, FIRE takes the first item,
        // which closes the menu.
        press(RIGHT_SOFT, DOWN, FIRE);
        assertTrue(Engine.soundOn);
        press(FIRE);
        assertFalse(Engine.soundOn);
        press(UP, FIRE);
        assertFalse(Level.menuOpen);
        Musketeer app = (Musketeer) GameHost.g_app;
        // Pausing in play latches a right-soft press, so the game menu is open when play resumes.
        // While it is open, holding RIGHT leaves the player still, and FIRE closes it.
        app.pauseApp();
        sleep(200);
        app.startApp();
        waitFor("the game menu", () -> Level.menuOpen);
        int x = Engine.player.x;
        hold(RIGHT, 300);
        assertEquals("the game waits", x, Engine.player.x);
        press(FIRE);
        assertFalse(Level.menuOpen);
    }

    @Test
    public void l_losingTheLastLifeIsGameOverThenTheMainMenu()
    {
        // With no lives left, falling into the pit at x 386 is game over; FIRE on that screen
        // leads to the main menu.
        Engine.lives = 0;
        GameHost.canvas.keyPressed(RIGHT);
        waitFor("the pit's edge", () -> Engine.player.x >> 8 >= 386);
        GameHost.canvas.keyReleased(RIGHT);
        waitFor("game over", () -> Engine.gameState == 4 && GameScreen.state == 12);
        press(FIRE);
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void m_theGameMenuExitAsksAndEndsTheMidlet()
    {
        // FIRE, FIRE continues at level 1. RIGHT_SOFT, UP, FIRE opens the exit question, and the
        // right soft key cancels it. The cursor stays on that item, so FIRE, FIRE asks again and
        // says yes.
        press(FIRE, FIRE);
        waitForLevel(1);
        press(RIGHT_SOFT, UP, FIRE);
        press(RIGHT_SOFT);
        assertTrue("back in the game menu", Level.menuOpen);
        press(FIRE, FIRE);
        waitFor("the MIDlet to end", () -> Musketeer.engine == null);
    }

    /** Waits for a level to be played, its player standing on the ground. */
    private static void waitForLevel(int index)
    {
        // Besides the level index, the player must be in standing state 0 with flag bit 64 set
        // before a test goes on.
        waitFor("level " + index, () -> Engine.gameState == 5 && Engine.levelIndex == index && Engine.player != null
            && (Engine.player.flags & 64) != 0 && Engine.player.state == 0);
    }

    private static void hangFromTheLedge()
    {
        // UP is held until the player hangs (state 10), then both keys are let go with the hang at
        // y 111. The pause lets a tick pass before the next key.
        GameHost.canvas.keyPressed(UP);
        waitFor("hanging", () -> Engine.player.state == 10);
        GameHost.canvas.keyReleased(UP);
        GameHost.canvas.keyReleased(RIGHT);
        assertEquals(111, Engine.player.y >> 8);
        sleep(150);
    }

    /** The first sprite of a type in the level, or null. */
    private static Sprite first(int type)
    {
        // Sprites form a ring through next, with spriteHead marking its start and end, so the walk
        // starts after it and stops on reaching it again.
        for (Sprite s = Engine.level.spriteHead.next; s != Engine.level.spriteHead; s = s.next)
            if (s.type == type)
                return s;
        return null;
    }
}
