/*
 * Mutable record for one menu entry, filled by GameScreen.addItem; both constructors ignore their
 * arguments.
 */
package Game;

public final class MenuItem
{
    public String text;
    public int action;
    public boolean selected;
    public int x;
    public int y;
    public int extra;

    private MenuItem(GameScreen screen)
    {
    }

    public MenuItem(GameScreen screen, MenuItemTag tag)
    {
        this(screen);
    }
}
