/*
 * Member-less type that MenuItem's public constructor accepts and ignores.
 */
package Game;

public final class MenuItemTag
{
}
