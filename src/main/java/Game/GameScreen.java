/*
 * Runs the front-end menus as a state machine on the static state field. setState rebuilds the
 * screen for a state: background, fill colour, corner icons, wrapped text and a list of items laid
 * out top-down. update, called once per tick, moves the highlight and fires any pending timed
 * transition. It also reacts to the confirm and back keys in Engine.keys, either switching state
 * or handing control out through Engine.gameState, and paint then draws the layers. initialize
 * must run before either, since both rely on the images, animation and item pool it creates.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    /**
     * Static, so both values outlive this object; previousState lets the sound and language
     * screens return to state 5 when they were entered from it.
     */
    public static int state;
    public static int previousState;
    private Animation menuAnim;
    private Image backgroundImage;
    private Image overlayImage;
    private boolean centered;
    /**
     * -1 means no fill; paint tests for it.
     */
    private int overlayColor;
    private boolean borderFrame;
    private boolean showLogo;
    /**
     * Time at which nextState is entered, or -1 when nothing is pending.
     */
    private long deadline;
    private int nextState;
    /**
     * Pool of six reusable slots; only the first itemCount are live.
     */
    private MenuItem items[];
    private int selectedIndex;
    private int lastSelected;
    private String textLines[];
    /**
     * Source-rectangle indexes into Engine.hudAnim for the bottom corners, or -1 for none.
     */
    private int leftIcon;
    private int rightIcon;
    private int cursorIndex;
    private Animation optionPanel;
    private Image logoImage;
    /**
     * Indexed by Engine.getLanguage(); its five entries match the language cursor's 0..4 range.
     */
    private int backdropIds[] = {
        110, 111, 112, 113, 114
    };
    public int textScroll;
    public int idleTicksCount;
    private int itemCount;
    /**
     * Y position for the next added item, seeded by selectItem.
     */
    private int nextItemY;

    public GameScreen()
    {
        borderFrame = false;
        showLogo = false;
    }

    /**
     * Order matters: the pool and background image must exist before setState fills the items and
     * passes backgroundImage on, and the logo must be loaded before paint.
     */
    public final void initialize()
    {
        menuAnim = new Animation(115, 36);
        backgroundImage = Engine.loadImage(109);
        loadBackdrop();
        allocateItems(6);
        setState(Engine.initialState);
        Engine.hudAnim = new Animation(117, 38);
    }

    /**
     * setState clears the deadline before its switch, so only a case can schedule one, as state 9
     * does.
     */
    private void scheduleState(long delay, int next)
    {
        deadline = Engine.currentTime() + delay;
        nextState = next;
    }

    private void setBackground(Image background, boolean centered, int overlayColor, boolean borderFrame, boolean showLogo)
    {
        overlayImage = background;
        this.centered = centered;
        this.overlayColor = overlayColor;
        this.borderFrame = borderFrame;
        this.showLogo = showLogo;
    }

    /**
     * Slots are reused; setState only resets itemCount, so stale text, action and y values stay
     * until they are overwritten.
     */
    private void allocateItems(int count)
    {
        items = new MenuItem[count];
        for (int index = 0; index < count; index++)
            items[index] = new MenuItem(this, null);

    }

    /**
     * Must come before addItem in each state because it seeds the starting y; it unhighlights
     * every slot, live or not.
     */
    private void selectItem(int index, int nextY)
    {
        nextItemY = nextY;
        for (int i = 0; i < items.length; i++)
            items[i].selected = false;

        selectedIndex = index;
        items[index].selected = true;
    }

    /**
     * Items past the pool's capacity are dropped. After selectItem(0, 90), three adds sit at y =
     * 90, 90 + s and 90 + 2s, where s is Engine.itemSpacing.
     */
    private void addItem(int action, int extra)
    {
        if (itemCount == items.length)
            return;
        items[itemCount].action = action;
        items[itemCount].text = Engine.getText(action);
        items[itemCount].extra = extra;
        items[itemCount].x = 52;
        items[itemCount].y = nextItemY;
        itemCount++;
        nextItemY += Engine.itemSpacing;
    }

    private void loadBackdrop()
    {
        logoImage = Engine.loadImage(backdropIds[Engine.getLanguage()]);
    }

    /**
     * Resets the transition, fill, overlay, items and icons first, so each case sets only what it
     * needs.
     */
    private void setState(int newState)
    {
        previousState = state;
        state = newState;
        deadline = -1L;
        overlayImage = null;
        overlayColor = -1;
        itemCount = 0;
        rightIcon = -1;
        leftIcon = -1;
        switch (state)
        {
        case 0:
            setBackground(backgroundImage, false, 0xf3e1c9, true, true);
            textLines = Engine.wrapText(Engine.getText(2), Engine.screenWidth - 20);
            // The highlight starts on item 0 when Engine.soundAnswer is true; in update, item 0
            // answers true.
            selectItem(Engine.soundAnswer ? 0 : 1, 110);
            addItem(32, 0);
            addItem(19, 1);
            leftIcon = 0;
            // The right icon shows only when this screen was reached from state 5.
            if (previousState == 5)
                rightIcon = 1;
            break;

        case 1:
            setBackground(backgroundImage, false, 0xf3e1c9, true, true);
            leftIcon = 0;
            if (previousState == 5)
                rightIcon = 1;
            cursorIndex = Engine.getLanguage();
            // Rebuilt on each entry; paint draws its part record for cursorIndex.
            optionPanel = new Animation(116, 37);
            break;

        case 2:
            Engine.musicAllowed = true;
            setBackground(backgroundImage, false, 0xf3e1c9, true, true);
            selectItem(0, 90);
            addItem(23, 0);
            addItem(22, 0);
            addItem(12, 0);
            addItem(6, 0);
            addItem(25, 1);
            leftIcon = 0;
            break;

        case 3:
            setBackground(backgroundImage, false, 0xf3e1c9, true, false);
            textScroll = 0;
            idleTicksCount = 0;
            textLines = Engine.wrapText(Engine.getText(13), Engine.screenWidth - 20);
            leftIcon = 0;
            break;

        case 4:
            setBackground(backgroundImage, false, 0xf3e1c9, true, false);
            textScroll = 0;
            idleTicksCount = 0;
            textLines = Engine.wrapText(Engine.getText(7), Engine.screenWidth - 20);
            leftIcon = 0;
            break;

        case 5:
            setBackground(backgroundImage, false, 0xf3e1c9, true, true);
            selectItem(0, 90);
            addItem(30, 0);
            addItem(14, 0);
            addItem(0, 0);
            leftIcon = 0;
            rightIcon = 1;
            break;

        case 6:
            setBackground(backgroundImage, false, 0xf3e1c9, true, false);
            textScroll = 0;
            idleTicksCount = 0;
            textLines = Engine.wrapText("V01.00.15\n\n" + Engine.getText(1), Engine.screenWidth - 20);
            leftIcon = 0;
            break;

        case 10:
        case 7:
        {
            setBackground(backgroundImage, false, 0xf3e1c9, true, true);
            String text;
            if (state == 10)
                text = Engine.getText(8);
            else
                text = Engine.getText(26);
            textLines = Engine.wrapText(text, Engine.screenWidth - 20);
            leftIcon = 0;
            rightIcon = 4;
            break;
        }

        case 8:
            setBackground(backgroundImage, false, 0xf3e1c9, true, true);
            selectItem(0, 90);
            // Runs before the items are built; the first item is added only if
            // Engine.selectedLevel is above 0 afterwards.
            Engine.loadOrSave(1);
            if (Engine.selectedLevel > 0)
                addItem(15, 0);
            addItem(23, 0);
            if (Engine.showExtras)
            {
                addItem(31, 0);
                addItem(11, 0);
                addItem(28, 0);
            }
            leftIcon = 0;
            rightIcon = 1;
            break;

        case 9:
            // Centred image over a black fill; update moves to state 2 after 3000 ms.
            setBackground(Engine.loadImage(108), true, 0, false, false);
            scheduleState(3000L, 2);
            break;

        case 11:
            setBackground(backgroundImage, false, 0xf3e1c9, true, true);
            selectItem(0, 90);
            addItem(29, 0);
            addItem(5, 0);
            leftIcon = 0;
            rightIcon = 4;
            break;

        case 12:
            setBackground(backgroundImage, false, 0xf3e1c9, true, true);
            textLines = Engine.wrapText(Engine.getText(10), Engine.screenWidth - 20);
            leftIcon = 0;
            break;

        case 14:
            setBackground(backgroundImage, false, 0xf3e1c9, true, true);
            textLines = Engine.wrapText(Engine.getText(9), Engine.screenWidth - 20);
            leftIcon = 0;
            break;
        }
    }

    /**
     * Highlight movement runs even while a timed transition is pending; after that, a pending
     * deadline is the only thing checked.
     */
    public final void update()
    {
        if (itemCount > 0)
        {
            lastSelected = selectedIndex;
            // These are exact key-state matches, not bit tests. Both ends wrap: with three items,
            // moving down from index 2 gives 0.
            if (Engine.keys == 16)
            {
                selectedIndex++;
                if (selectedIndex == itemCount)
                    selectedIndex = 0;
            } else
            if (Engine.keys == 4)
            {
                selectedIndex--;
                if (selectedIndex == -1)
                    selectedIndex = itemCount - 1;
            }
            // Only the two changed slots are touched, which keeps a single highlight.
            if (lastSelected != selectedIndex)
            {
                items[lastSelected].selected = false;
                items[selectedIndex].selected = true;
            }
        }
        if (deadline != -1L)
        {
            if (Engine.currentTime() >= deadline)
                setState(nextState);
            return;
        }
        switch (state)
        {
        // No input is handled in state 10.
        case 10:
            return;

        case 2:
            // Confirm tests accept any bit of 0x220; the highlighted item's action code, not its
            // index, picks the target.
            if ((Engine.keys & 0x220) == 0)
                break;
            switch (items[selectedIndex].action)
            {
            default:
                break;

            case 23:
                setState(8);
                break;

            case 22:
                setState(5);
                break;

            case 12:
                setState(3);
                break;

            case 6:
                setState(4);
                break;

            case 25:
                setState(7);
                break;
            }
            break;

        case 0:
            // Back works only when this screen was entered from state 5; that key state fails the
            // confirm test below, so nothing else runs.
            if (Engine.keys == 1024 && previousState == 5)
                setState(5);
            if ((Engine.keys & 0x220) == 0)
                break;
            // Item 0 answers true and calls Engine.setMusicPlaying(false). Afterwards the flow
            // returns to state 5, or otherwise goes to the timed state 9.
            if (selectedIndex == 0)
            {
                Engine.answerSoundQuestion(true);
                Engine.setMusicPlaying(false);
            } else
            {
                Engine.answerSoundQuestion(false);
            }
            if (previousState == 5)
                setState(5);
            else
                setState(9);
            break;

        case 5:
            // A key state with bit 0x400 set returns to state 2.
            if ((Engine.keys & 0x400) != 0)
                setState(2);
            if ((Engine.keys & 0x220) == 0)
                break;
            switch (items[selectedIndex].action)
            {
            case 14:
                setState(1);
                break;

            case 0:
                setState(6);
                break;

            case 30:
                setState(0);
                break;
            }
            break;

        case 8:
            if ((Engine.keys & 0x400) != 0)
                setState(2);
            if ((Engine.keys & 0x220) == 0)
                break;
            // Every confirm resets the run, picks Engine.selectedLevel from the action and leaves
            // the menus by setting Engine.gameState to 5; action 15 keeps whatever level
            // Engine.loadOrSave(1) leaves.
            Engine.resetRun();
            switch (items[selectedIndex].action)
            {
            case 15:
                Engine.loadOrSave(1);
                break;

            case 23:
                Engine.selectedLevel = 0;
                break;

            case 11:
                Engine.selectedLevel = 5;
                break;

            case 31:
                Engine.selectedLevel = 1;
                break;

            case 28:
                Engine.selectedLevel = 0;
                break;

            case 3:
                Engine.selectedLevel = 9;
                break;
            }
            Engine.gameState = 5;
            break;

        case 1:
            // Two key bits step the cursor through 0..4 with wrap-around. Confirm applies the
            // language, rewraps Engine.hintLines in it and reloads the logo before leaving.
            if (Engine.keys == 1024 && previousState == 5)
                setState(5);
            else
            if ((Engine.keys & 1) != 0)
            {
                cursorIndex--;
                if (cursorIndex < 0)
                    cursorIndex = 4;
            } else
            if ((Engine.keys & 2) != 0)
            {
                cursorIndex++;
                if (cursorIndex > 4)
                    cursorIndex = 0;
            } else
            if ((Engine.keys & 0x220) != 0)
            {
                Engine.selectLanguage(cursorIndex);
                Engine.hintLines = Engine.wrapText(Engine.getText(24), Engine.screenWidth - 20);
                loadBackdrop();
                if (previousState == 5)
                    setState(5);
                else
                    setState(0);
            }
            break;

        case 7:
            if ((Engine.keys & 0x400) != 0)
                setState(2);
            if ((Engine.keys & 0x220) == 0)
                break;
            // Confirm hands control out with Engine.gameState 6.
            Engine.gameState = 6;
            break;

        case 6:
            if ((Engine.keys & 0x220) != 0)
                setState(5);
            // Counts the ticks spent on this page; paint passes the count to Engine.scrollText.
            idleTicksCount++;
            break;

        case 11:
            if ((Engine.keys & 0x400) != 0)
                setState(2);
            if ((Engine.keys & 0x220) == 0)
                break;
            switch (items[selectedIndex].action)
            {
            default:
                break;

            case 5:
                Engine.gameState = 5;
                break;

            case 29:
                setState(14);
                break;
            }
            break;

        case 3:
        case 4:
            if ((Engine.keys & 0x220) != 0)
                setState(2);
            idleTicksCount++;
            break;

        case 12:
            if ((Engine.keys & 0x220) != 0)
                setState(2);
            break;

        case 14:
            if ((Engine.keys & 0x220) != 0)
            {
                // Plays sound 1, then hands control out with Engine.gameState 5.
                Engine.playSound(1);
                Engine.gameState = 5;
            }
            break;
        }
    }

    /**
     * Layers, each drawn over the last: fill, overlay image, frame and logo, item list, state
     * content, then corner icons.
     */
    public final void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        if (overlayColor != -1)
        {
            graphics.setColor(overlayColor);
            graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        }
        if (overlayImage != null)
            if (centered)
            {
                // Shift binds looser than minus, so this is (screen - image) / 2.
                graphics.drawImage(overlayImage, Engine.screenWidth - overlayImage.getWidth() >> 1, Engine.screenHeight - overlayImage.getHeight() >> 1, 0);
            } else
            {
                // Tiled from the top-left until both screen edges are covered.
                for (int y = 0; y < Engine.screenHeight; y += overlayImage.getHeight())
                {
                    for (int x = 0; x < Engine.screenWidth; x += overlayImage.getWidth())
                        graphics.drawImage(overlayImage, x, y, Graphics.TOP | Graphics.LEFT);

                }

            }
        if (menuAnim != null)
        {
            if (borderFrame)
            {
                // Rect 0 tiles the top edge, rect 1 tiles the bottom edge, and rect 2 is centred
                // on the bottom.
                menuAnim.setSourceRect(0);
                for (int x = 0; x < Engine.screenWidth; x += menuAnim.srcWidth)
                    menuAnim.draw(graphics, x, 0);

                menuAnim.setSourceRect(1);
                for (int x = 0; x < Engine.screenWidth; x += menuAnim.srcWidth)
                    menuAnim.draw(graphics, x, Engine.screenHeight - menuAnim.srcHeight);

                menuAnim.setSourceRect(2);
                menuAnim.draw(graphics, Engine.screenWidth - menuAnim.srcWidth >> 1, Engine.screenHeight - menuAnim.srcHeight);
            }
            if (showLogo)
                graphics.drawImage(logoImage, Engine.screenWidth - logoImage.getWidth() >> 1, 0, 0);
        }
        if (itemCount > 0)
        {
            if (menuAnim != null)
            {
                // Rect 4 sits at the left edge, vertically centred.
                menuAnim.setSourceRect(4);
                menuAnim.draw(graphics, 1, Engine.screenHeight - menuAnim.srcHeight >> 1);
            }
            for (int index = 0; index < itemCount; index++)
            {
                int y = items[index].y;
                if (index == selectedIndex)
                {
                    graphics.setColor(255, 235, 163);
                    // The bar covers x 50..161, starting 12 px above the item's y; rect 3 marks it
                    // at x = 167.
                    graphics.fillRect(50, (y - 10) - 2, 112, 14);
                    menuAnim.setSourceRect(3);
                    menuAnim.draw(graphics, 167, y - 11);
                }
                int width = Engine.textWidth(items[index].text);
                // Centred in a 110-px column starting at x = 52: a 50-px label starts at 52 + 30 =
                // 82.
                Engine.drawText(graphics, items[index].text, 52 + (110 - width >> 1), y);
            }

        }
        switch (state)
        {
        case 0:
        {
            int width = Engine.textWidth(textLines[0]);
            Engine.drawText(graphics, textLines[0], 52 + (110 - width >> 1), 86);
            break;
        }

        case 1:
            // Picks the part record for the cursor and centres it, using its pivotX as the width.
            optionPanel.loadBounds(cursorIndex);
            optionPanel.drawParts(graphics, Engine.screenWidth - optionPanel.pivotX >> 1, 86);
            break;

        case 12:
        case 14:
        case 7:
        case 10:
            Engine.drawTextLines(graphics, textLines, Engine.screenWidth >> 1, 86, Graphics.HCENTER, 0);
            break;

        case 3:
        case 4:
        case 6:
            // The window runs from y = 47 to 33 px above the bottom; textScroll advances on each
            // paint while Engine.scrollText returns false.
            if (!Engine.scrollText(graphics, textLines, textScroll, idleTicksCount, 47, (Engine.screenHeight - 33) - 47))
                textScroll++;
            break;

        case 9:
            graphics.drawImage(logoImage, Engine.screenWidth - logoImage.getWidth() >> 1, Engine.screenHeight - logoImage.getHeight(), 0);
            break;
        }
        // Icons sit 1 px in from the bottom corners.
        if (leftIcon != -1)
        {
            Engine.hudAnim.setSourceRect(leftIcon);
            Engine.hudAnim.draw(graphics, 1, (Engine.screenHeight - 1) - Engine.hudAnim.srcHeight);
        }
        if (rightIcon != -1)
        {
            Engine.hudAnim.setSourceRect(rightIcon);
            Engine.hudAnim.draw(graphics, (Engine.screenWidth - 1) - Engine.hudAnim.srcWidth, (Engine.screenHeight - 1) - Engine.hudAnim.srcHeight);
        }
    }
}
