/*
 * Drives the whole game from one tick loop and one paint call, with the shared state held in
 * static fields that GameScreen and Level read and write. Each onTick takes the keys latched since
 * the last tick. When gameState differs from the mode set up, it first rebuilds that mode: the
 * menus, a one-frame loading screen followed by a level, or exit. It then updates the menus or the
 * level, and render paints whichever mode is active. Resources are classpath entries named by
 * number, texts come one per line from a per-language resource, and settings and progress live in
 * one four-byte record.
 */
package Game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game: the menus (GameScreen) and play (Level), with the resources, text, keys, sound and saved settings
 * that they share.
 */
public final class Engine extends GameHost
{
    /** The mode asked for: 4 the menus, 5 play, 6 exit. */
    public static int gameState;
    /** The GameScreen state that the menus open at. */
    public static int initialState;
    /** The mode set up now; 7 while the loading screen shows. */
    private static int activeState;
    /**
     * Built anew each time the menus are entered, and dropped when a level starts.
     */
    private static GameScreen screen;
    public static Level level;

    public static int screenWidth, screenHeight;
    /**
     * Key bits: 1 left, 2 right, 4 up, 8 the 5 key, 16 down, 32 fire, 0x200 left soft key, 0x400
     * right soft key. heldKeys follows presses and releases, inputLatch gathers presses and taps
     * until the next tick, and keys is that tick's copy of the latch.
     */
    public static int heldKeys, keys, inputLatch;

    public static Animation hudAnim, menuIcons, borderIcons;
    /**
     * Text 24, wrapped for the loading screen.
     */
    public static String hintLines[];
    private static Font font;
    /**
     * itemSpacing is one text line plus four pixels.
     */
    public static int lineHeight, itemSpacing;
    /**
     * One entry per line of the language resource, with each '|' already turned into a line break.
     */
    private static String texts[];
    private static int language;

    public static AudioManager audio;
    /**
     * The record keeps soundAnswer, not soundOn; musicAllowed is cleared whenever a level starts.
     */
    public static boolean soundOn, musicAllowed, soundAnswer;
    /**
     * Kept true while the looping menu music is on, so onTick starts it only once; any sound
     * effect or stop clears it.
     */
    private static boolean musicPlaying;

    /**
     * Progress saved as bytes 2 and 3 of the record: the level the menus start or continue at, and
     * the flag set once the last level is finished.
     */
    public static int selectedLevel;
    public static boolean showExtras;

    /** The levels, four ids each: tileset image, map, tile attributes, actors. */
    public static final int levelIds[] = {
        154, 75, 76, 77, 160, 78, 79, 80, 154, 81, 82, 83, 160, 84, 85, 86, 154, 87, 88, 89, 162, 90, 91, 92
    };
    /**
     * The level being played, copied from selectedLevel when it starts; endLevel counts on from
     * it.
     */
    public static int levelIndex;
    public static Sprite player;
    public static int hitPoints, lives, ammo;
    public static int maxHitPoints = 3;
    public static Random random = new Random();

    public Engine(MIDlet app)
    {
        super(app);
        // gameState 4 against activeState -1 makes the first tick build the menus.
        gameState = 4;
        activeState = -1;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        itemSpacing = lineHeight + 4;
        // No record yet means a first run, so the menus open at state 1, the language choice,
        // rather than state 0, the sound question.
        byte saved[] = readSettings();
        initialState = saved == null ? 1 : 0;
        if (saved != null)
        {
            // Only the settings bytes are read here; the progress bytes are read by loadOrSave(1).
            language = saved[0];
            soundAnswer = saved[1] != 0;
        }
        // Texts must be loaded before getText(24) below.
        selectLanguage(language);
        // Twenty pixels narrower than the screen leaves a ten-pixel margin on each side once the
        // lines are centred.
        hintLines = wrapText(getText(24), screenWidth - 20);
        menuIcons = new Animation(117, 38);
        borderIcons = new Animation(153, 73);
    }

    public static void startGame()
    {
        canvas.start();
    }

    public static void pauseGame()
    {
        // Pausing during play with the game menu closed latches a right-soft press. onStart clears
        // only heldKeys, so the first tick after resuming sees that press and play comes back with
        // the game menu open.
        if (activeState == 5 && !Level.menuOpen)
            inputLatch |= 0x400;
        canvas.stop();
    }

    public static void destroyGame()
    {
        canvas.stop();
        stopSound();
        // Reading first puts the stored progress back into selectedLevel and showExtras, so the
        // save below writes the current language and sound answer but keeps the progress already
        // stored.
        loadOrSave(1);
        loadOrSave(0);
    }

    public final void onStart()
    {
        // Starts with no key held, since keys held when the canvas stopped would otherwise stay
        // set; inputLatch is kept so a press latched by pauseGame survives.
        heldKeys = 0;
    }

    public final void onStop()
    {
        stopSound();
    }

    public final void onTick()
    {
        // Each press reaches exactly one tick, even if it was released before the tick ran;
        // presses made during this tick wait for the next one.
        keys = inputLatch;
        inputLatch = 0;
        if (gameState != activeState)
        {
            switch (gameState)
            {
            case 4:
                screen = new GameScreen();
                screen.initialize();
                break;

            case 5:
                // The first tick asking for play only switches to loading mode 7 and returns, so
                // render paints the loading screen once before the level loads. The next tick
                // still sees 5 differ from 7 and starts the level.
                if (activeState != 7)
                {
                    activeState = 7;
                    return;
                }
                startLevel();
                break;

            case 6:
                ((Musketeer) g_app).exitGame();
                return;
            }
            activeState = gameState;
        }
        if (activeState == 4)
        {
            // Resource 0 loops as the menu music; it is started once, while music is allowed and
            // sound is on.
            if (musicAllowed && soundOn && !musicPlaying)
            {
                musicPlaying = true;
                audio.play(0, true);
            }
            screen.update();
        } else
        {
            // Only play reaches here: mode 7 lasts until the next tick sets 5, and exit never
            // becomes active.
            level.update();
        }
    }

    /**
     * Stops the menu music and frees the menus and any previous level before loading the one at
     * selectedLevel. Its four ids start at index levelIndex * 4; for example, level 1 copies
     * entries 4 to 7: 160, 78, 79, 80.
     */
    private static void startLevel()
    {
        if (musicPlaying)
            stopSound();
        musicAllowed = false;
        screen = null;
        if (level != null)
            level.release();
        level = new Level();
        levelIndex = selectedLevel;
        int ids[] = new int[4];
        System.arraycopy(levelIds, levelIndex << 2, ids, 0, 4);
        // The badge is cleared before loading and the game menu is closed after, so each level
        // begins without either.
        Level.playerBadge = null;
        level.loadLevel(ids);
        Level.closeMenu();
    }

    /** Ends the level being played: game over when no hit point is left, else on to the next level. */
    public static void endLevel()
    {
        // Only a level still in play ends, so a second call does nothing.
        if (gameState != 5)
            return;
        gameState = 4;
        // With no hit point left it is game over (state 12), and no progress is saved.
        if (hitPoints == 0)
        {
            initialState = 12;
            return;
        }
        // Otherwise the between-levels menu (state 11) offers the next level. After the sixth and
        // last level (24 ids / 4) it wraps to 0, sets showExtras and opens the play menu (state
        // 8). For example, levelIndex 4 gives 5 and state 11, while levelIndex 5 gives 6, which
        // wraps.
        selectedLevel = levelIndex + 1;
        initialState = 11;
        if (selectedLevel == levelIds.length >> 2)
        {
            selectedLevel = 0;
            showExtras = true;
            initialState = 8;
        }
        // Saved now so the reached level survives into the next run.
        loadOrSave(0);
    }

    /** Resets the player's run. */
    public static void resetRun()
    {
        lives = 3;
        hitPoints = maxHitPoints;
    }

    public final void render(Graphics graphics)
    {
        if (activeState == 4)
        {
            screen.paint(graphics);
        } else
        if (activeState == 5)
        {
            level.render(graphics);
        } else
        if (activeState == 7)
        {
            // The loading screen is a plain fill with the hint lines centred, the first baseline
            // at mid-screen.
            graphics.setColor(0xf3e1c9);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawTextLines(graphics, hintLines, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER, 0);
        }
    }

    public final void onKeyPressed(int keyCode)
    {
        // Keys without a bit give 0 and change nothing.
        int bit = keyBit(keyCode);
        heldKeys |= bit;
        inputLatch |= bit;
    }

    public final void onKeyReleased(int keyCode)
    {
        heldKeys &= ~keyBit(keyCode);
    }

    private static int keyBit(int keyCode)
    {
        // Raw codes are checked first: -6 and -7 as the soft keys, then the digits. This makes 2,
        // 4, 6 and 8 act as arrows and lets 5 keep its own bit, whatever game action the phone
        // maps to those keys.
        switch (keyCode)
        {
        case -6:
            return 0x200;
        case -7:
            return 0x400;
        case '2':
            return 4;
        case '4':
            return 1;
        case '5':
            return 8;
        case '6':
            return 2;
        case '8':
            return 16;
        }
        // Other keys go by their game action; fire is bit 32.
        switch (canvas.getGameAction(keyCode))
        {
        case Canvas.UP:
            return 4;
        case Canvas.DOWN:
            return 16;
        case Canvas.LEFT:
            return 1;
        case Canvas.RIGHT:
            return 2;
        case Canvas.FIRE:
            return 32;
        }
        return 0;
    }

    /** A tap on a bottom corner, where the soft-key icons are drawn, acts as that soft key. */
    public final void onPointer(int x, int y)
    {
        // Taps only latch a bit for one tick and never set heldKeys; each corner is 24 pixels
        // square.
        if (y >= screenHeight - 24)
        {
            if (x < 24)
                inputLatch |= 0x200;
            else
            if (x >= screenWidth - 24)
                inputLatch |= 0x400;
        }
    }

    public static DataInputStream openStream(int id)
    {
        // Resources sit at the classpath root, named by their number: id 75 opens "/75". A missing
        // one throws at once rather than returning null.
        InputStream stream = Engine.class.getResourceAsStream("/" + id);
        if (stream == null)
            throw new RuntimeException("Unable to load: /" + id);
        return new DataInputStream(stream);
    }

    public static byte[] loadBytes(int id)
    {
        // Reads in 1 KB chunks until the stream ends. Any failure, including a missing resource,
        // becomes a RuntimeException whose message starts with "Unable to load: ".
        try
        {
            DataInputStream stream = openStream(id);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int count;
            while ((count = stream.read(buffer)) > 0)
                bytes.write(buffer, 0, count);
            stream.close();
            return bytes.toByteArray();
        }
        catch (Exception exception)
        {
            throw new RuntimeException("Unable to load: " + exception);
        }
    }

    public static Image loadImage(int id)
    {
        // Failures are wrapped as in loadBytes.
        try
        {
            return Image.createImage(openStream(id));
        }
        catch (Exception exception)
        {
            throw new RuntimeException("Unable to load: " + exception);
        }
    }

    public static void drawSprite(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int flipMode, int x, int y, int anchor)
    {
        graphics.drawRegion(image, srcX, srcY, width, height, flipMode, x, y, anchor);
    }

    /** Chooses language index (English, French, German, Spanish, Italian) and loads its texts. */
    public static void selectLanguage(int index)
    {
        // Texts for language index n come from resource 2 + n, read as UTF-8; for example, French
        // (1) comes from resource 3.
        language = index;
        String all;
        try
        {
            all = new String(loadBytes(2 + index), "UTF-8");
        }
        catch (Exception exception)
        {
            throw new RuntimeException("Unable to load: " + exception);
        }
        Vector lines = new Vector();
        int start = 0;
        int end;
        // Only text followed by '\n' becomes an entry, so each entry's number is its line number
        // and anything after the last '\n' is not kept.
        while ((end = all.indexOf('\n', start)) >= 0)
        {
            lines.addElement(all.substring(start, end).replace('|', '\n'));
            start = end + 1;
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public static int getLanguage()
    {
        return language;
    }

    public static String getText(int id)
    {
        return texts[id];
    }

    public static int textWidth(String text)
    {
        return font.stringWidth(text);
    }

    /** Draws text with y as its baseline. */
    public static void drawText(Graphics graphics, String text, int x, int y)
    {
        graphics.setFont(font);
        graphics.setColor(0x331a10);
        graphics.drawString(text, x, y, Graphics.BASELINE | Graphics.LEFT);
    }

    public static void drawTextLines(Graphics graphics, String lines[], int x, int y, int anchor, int spacing)
    {
        // Each line goes one line height plus spacing below the previous baseline. HCENTER centres
        // each line on x by its own width; any other anchor draws the line from x.
        for (int index = 0; index < lines.length; index++)
        {
            drawText(graphics, lines[index], anchor == Graphics.HCENTER ? x - (textWidth(lines[index]) >> 1) : x, y);
            y += lineHeight + spacing;
        }
    }

    /** Splits text at '\n' and between words into lines that fit width. */
    public static String[] wrapText(String text, int width)
    {
        // Words end at a space or '\n'. A word joins the current line unless the line already has
        // text and the joined width would pass width, so a word wider than width still gets a line
        // to itself: "Musketeers go" at width 5 gives "Musketeers" and "go".
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // The <= lets the end of the text close one last line, which is empty when the text ends
        // in '\n'. Two newlines in a row likewise give an empty line, and "" gives a single empty
        // line.
        while (start <= text.length())
        {
            int space = text.indexOf(' ', start);
            int newline = text.indexOf('\n', start);
            int end = space < 0 ? text.length() : space;
            if (newline >= 0 && newline < end)
                end = newline;
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + ' ' + word;
            if (line.length() > 0 && font.stringWidth(joined) > width)
            {
                lines.addElement(line);
                line = word;
            } else
            {
                line = joined;
            }
            if (end == newline || end == text.length())
            {
                lines.addElement(line);
                line = "";
            }
            // At the end of the text this makes start pass the length, which ends the loop.
            start = end + 1;
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws lines scrolled up by scroll pixels inside the band from top, looping, and tells whether they should
     * hold still: for the first two seconds, and while they fit the band.
     */
    public static boolean scrollText(Graphics graphics, String lines[], int scroll, int idleTicks, int top, int height)
    {
        // The text repeats every total + height pixels, leaving a gap of one band between copies.
        // For example, with total 200, height 140 and scroll 250, y = top - 250; that block ends
        // above top, so y moves down by 340 to top + 90 and the text enters from the bottom.
        int total = lines.length * lineHeight;
        int y = top - scroll % (total + height);
        if (y + total <= top)
            y += total + height;
        graphics.setClip(0, top, screenWidth, height);
        // Adding the baseline offset puts the top of the first line at y.
        drawTextLines(graphics, lines, screenWidth >> 1, y + font.getBaselinePosition(), Graphics.HCENTER, 0);
        // The clip is put back to the whole screen for later drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // idleTicks under 30 counts as the first two seconds.
        return idleTicks < 30 || total <= height;
    }

    public static void setSound(boolean on)
    {
        soundOn = on;
        if (!on)
            stopSound();
    }

    /** The answer to the sound question. */
    public static void answerSoundQuestion(boolean yes)
    {
        setSound(yes);
        soundAnswer = yes;
    }

    /** Whether the menu music counts as playing; false lets it start again once the main menu has opened. */
    public static void setMusicPlaying(boolean playing)
    {
        musicPlaying = playing;
    }

    public static void playSound(int id)
    {
        // One player serves both music and effects, so an effect stops the music; clearing
        // musicPlaying lets the menus start the music again.
        if (soundOn)
        {
            audio.play(id, false);
            musicPlaying = false;
        }
    }

    private static void stopSound()
    {
        audio.stop();
        musicPlaying = false;
    }

    private static byte[] readSettings()
    {
        // Opens the store, creating it if needed, and returns record 1, or null when the store is
        // empty. Any failure also gives null, which the constructor reads as a first run.
        try
        {
            RecordStore store = RecordStore.openRecordStore("Musketeer", true);
            byte data[] = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    /** 1 loads the saved progress, 0 saves the settings and the progress. */
    public static void loadOrSave(int mode)
    {
        // Record 1 holds four bytes: language, sound answer, selected level, extras flag. Mode 1
        // reads only the last two. Any other mode writes all four, replacing record 1 or adding it
        // to an empty store; a failed save is dropped.
        if (mode == 1)
        {
            byte data[] = readSettings();
            if (data != null)
            {
                selectedLevel = data[2];
                showExtras = data[3] != 0;
            }
            return;
        }
        try
        {
            byte data[] = { (byte) language, (byte) (soundAnswer ? 1 : 0), (byte) selectedLevel, (byte) (showExtras ? 1 : 0) };
            RecordStore store = RecordStore.openRecordStore("Musketeer", true);
            if (store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception exception)
        {
        }
    }

    public static long currentTime()
    {
        return System.currentTimeMillis();
    }

    public static int randomRange(int low, int high)
    {
        // Both ends are included: (2, 5) gives 2 + nextInt(4), so 2 to 5. high must not be below
        // low, or nextInt throws IllegalArgumentException.
        return low + random.nextInt(high - low + 1);
    }
}
