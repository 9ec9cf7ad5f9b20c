/*
 * Eases a camera point toward a target sprite in units of 1/256 pixel, moving a quarter of the
 * remaining distance per call; without a target it stays put.
 */
package Game;

public final class Camera
{
    public int posX, posY = 0;
    public int velX, velY;
    public Sprite target;

    public final void followX()
    {
        if( target != null ) {
            int startX = target.x;
            // Leads ahead by a quarter screen width: screenWidth << 6 becomes screenWidth/4 pixels
            // after the >> 8 in Level, and it is negated when target flag bit 1 is set.
            int off = ( ( target.flags & 1 ) != 0 ? -( Engine.screenWidth << 6 ) : ( Engine.screenWidth << 6 ) );
            int endX = startX + off;
            int dstX = endX - posX;
            velX = dstX >> 2;
            posX += velX;
        }
    }
    
    public final void followY()
    {
        if( target != null ) {
            int startY = target.y;
            // Only downward speed adds lead, four times speedY, so the view looks further ahead
            // while falling.
            if( target.speedY > 0 ) startY += ( target.speedY << 2 );
            int dstY = startY - posY;
            velY = dstY >> 2;
            posY += velY;
        }
    }
}
