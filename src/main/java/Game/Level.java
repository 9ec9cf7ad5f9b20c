/*
 * Holds one loaded level: its tile map, a 2-bit tile attribute grid, a camera, and its actors in a
 * circular doubly linked list anchored by the spriteHead sentinel. loadLevel must run before
 * update or render. It builds the map from level[1] with tileset level[0], reads attributes from
 * level[2] and actors from stream level[3], then links owners and applies per-tileset setup. Each
 * update either drives the pause menu or runs active actors, eases the camera and clamps the view.
 * render paints background, map, sprites, foreground, badge, HUD and menu in that order, and
 * release empties the list and frees map and sprite resources.
 */
package Game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents the environment and all the things pertaining to it
 */
public final class Level
{
    /**
     * Sentinel of type -1 that is never updated or drawn; the list is empty when its next is
     * itself.
     */
    public Sprite spriteHead = new Sprite( -1 );
    private TileMap map;
    /**
     * Two bits per tile, four tiles per byte, in row-major tile order.
     */
    public byte[] tileAttributes;
    
    public Camera camera;
    /**
     * Top-left of the view in map pixels, recomputed and clamped every update.
     */
    public int cameraX, cameraY;
    public int viewWidth, viewHeight;
    public int viewOffsetY, viewOffsetX;
    /**
     * bottomY puts the camera's Y point 20 pixels above the bottom of the view.
     */
    public int halfViewWidth, bottomY;
    
    public static Animation hud, playerBadge;
    /**
     * Values 0 to 3 are the option rows; 80 and 81 mean a text page opened from rows 2 and 3.
     */
    private int menuSelection;
    public static boolean menuOpen;
    private Image cornerImage;
    /**
     * Indices into Engine.menuIcons for the two bottom corners; -1 hides that corner.
     */
    private int leftIcon, rightIcon, savedLeftIcon, savedRightIcon;
    public static int stage, spawnDelay, coins;
    private String[] menuLines;
    
    public Level()
    {
        spriteHead.prev = spriteHead.next = spriteHead;
        camera = new Camera();
        viewWidth = Engine.screenWidth;
        // With the view as large as the screen both offsets come out as 0; they are still added
        // wherever the map and sprites are positioned.
        viewOffsetX = ( Engine.screenWidth - viewWidth ) >> 1;
        viewHeight = Engine.screenHeight;
        viewOffsetY = ( Engine.screenHeight - viewHeight ) >> 1;
        halfViewWidth = viewWidth / 2;
        bottomY = viewHeight - 20;
        
        hud = new Animation( 118, 39 );
        
        cornerImage = Engine.loadImage( 120 );
    }
    
    public final int getMapHeight()
    {
        return map.getPixelHeight();
    }
    
    public final void release()
    {
        // Walks from the first actor back to the sentinel, unlinking each one.
        Sprite s = spriteHead.next;
        while( s != spriteHead ) { s.unlink(); s = s.next; }
        // Points the sentinel back at itself so the list reads as empty.
        spriteHead.prev = spriteHead.next = spriteHead;
        Engine.player = null;
        tileAttributes = null;
        map.release();
        map = null;
        // Unloads every sprite type that has an entry, not just those this level used.
        for( int i = 0; i < SpriteInfo.SPRITES.length; ++i )
        {
            if( SpriteInfo.SPRITES[i] == null ) continue;
            SpriteInfo.SPRITES[i].unload();
        }
    }
    
    public final void loadLevel( int[] level )
    {
        try
        {
            // Map id comes from level[1] and tileset id from level[0]; tiles are 16x16 pixels.
            map = new TileMap( level[1], level[0], 16, 16 );
            tileAttributes = Engine.loadBytes( level[2] );
            // Load actors
            DataInputStream in;
            in = Engine.openStream( level[3] );
            // Each record is a type byte, x and y shorts, a skipped byte, a flags byte, an owner
            // index short, an action length short and that many action bytes.
            short count = in.readShort();
            for( int i = 0; i < count; ++i )
            {
                int type = in.readUnsignedByte();
                short x = in.readShort();
                short y = in.readShort();
                in.readByte(); // unused
                byte flags = in.readByte();
                short ownerIndex = in.readShort();
                short actionSize = in.readShort();
                byte[] actions = null;
                if( actionSize != 0 ) {
                    actions = new byte[actionSize];
                    in.read( actions );
                }
                // Records with an out-of-range type are still read fully, so the stream stays
                // aligned, but create no actor.
                if( type < SpriteInfo.SPRITES.length )
                {
                    SpriteInfo.SPRITES[type].load();
                    Sprite actor = new Sprite( type );
                    actor.setPosition( x, y );
                    actor.flags = flags;
                    actor.limits = actions;
                    // speedX briefly holds the owner index until the linking pass below resets it
                    // to 0.
                    actor.speedX = ownerIndex;
                    actor.setState( 0 );
                    addSprite( actor );
                    if( type == 0 )
                    {
                        // Flag 4 makes update run this actor even when it is off screen.
                        actor.flags |= 4;
                        Engine.player = actor;
                    }
                }
            }
            /* Link actors */
            Sprite actor = spriteHead.next;
            // Owner index counts from the first actor in the list, so index 2 steps twice and
            // links the third actor; -1 means no owner.
            while( actor != spriteHead )
            {
                if( actor.speedX != -1 )
                {
                    Sprite linked = spriteHead.next;
                    int ref = actor.speedX;
                    while( ref-- != 0 ) linked = linked.next;
                    actor.owner = linked;
                }
                actor.speedX = 0;
                actor = actor.next;
            }
            
            // Per-tileset setup: 154 and 160 load sprite type 4, set ammo to 2 and follow the
            // player, while 162 builds a flying player of type 30.
            switch( level[0] )
            {
                case 154:
                case 160:
                    SpriteInfo.SPRITES[4].load();
                    Engine.ammo = 2;
                    camera.target = Engine.player;
                    // Starts the camera 8192 units, 32 pixels, to one side of and above the
                    // player, so the first frames ease toward it.
                    camera.posX = Engine.player.x + 8192;
                    camera.posY = Engine.player.y - 8192;
                    break;
                    
                case 162:
                    SpriteInfo.SPRITES[26].load();
                    SpriteInfo.SPRITES[30].load();
                    SpriteInfo.SPRITES[27].load();
                    SpriteInfo.SPRITES[31].load();
                    SpriteInfo.SPRITES[28].load();
                    SpriteInfo.SPRITES[29].load();
                    Engine.player = new Sprite( 30 );
                    // x is 6 << 4 = 96 and y is 32 up from viewOffsetY + viewHeight.
                    Engine.player.setPosition( ( 6 << 4 ), Engine.level.viewOffsetY + Engine.level.viewHeight - 32 );
                    Engine.player.flags = 4;
                    Engine.player.setState( 1 );
                    addSprite( Engine.player );
                    // With no target, followX and followY do nothing, so the camera keeps its
                    // position.
                    camera.target = null;
                    Level.stage = 0;
                    break;
            }
        }
        catch( Exception e )
        {
            // Any read or load failure, including a short stream, is rethrown unchecked with the
            // cause's text.
            throw new RuntimeException( "Unable to load: " + e );
        }
    }
    
    public final static void closeMenu()
    {
        menuOpen = false;
    }
    
    public final byte getTileAttribute( int x, int y )
    {
        // Points outside the map return attribute 0.
        if( x >= 0 && y >= 0 && x < map.getPixelWidth() && y < map.getPixelHeight() )
        {
            int tx = x / 16;
            int ty = y / 16;
            // Example: pixel (40, 20) on a 320-pixel-wide map gives tx 2, ty 1, 20 tiles per row,
            // index 22, so byte 5 shifted right by 4.
            int index = ty * ( map.getPixelWidth() / 16 ) + tx;
            // Attributes are packed four tiles per byte, two bits each
            return (byte)( tileAttributes[index / 4] >> ( ( index % 4 ) * 2 ) & 0x03 );
        } else {
            return 0;
        }
    }
    
    public final void addSprite( Sprite actor )
    {
        // Inserts at the tail, so the actor updates after existing ones; render walks backwards,
        // so it is drawn first and lies under them.
        actor.prev = spriteHead.prev;
        actor.next = spriteHead;
        actor.prev.next = actor;
        actor.next.prev = actor;
    }
    
    public final void addSpriteAtHead( Sprite actor )
    {
        // Inserts at the front, so the actor updates first and is drawn last, on top of the
        // others.
        actor.prev = spriteHead;
        actor.next = spriteHead.next;
        actor.prev.next = actor;
        actor.next.prev = actor;
    }
    
    public final void update()
    {
        Sprite s;
        
        // Key 0x400 opens the pause menu, saving the current corner icons so choosing row 0 can
        // restore them.
        if( ( Engine.keys & 0x400 ) != 0 )
        {
            menuOpen = true;
            if( !menuOpen ) menuSelection = 0;
            savedLeftIcon = leftIcon;
            savedRightIcon = rightIcon;
            leftIcon = 0;
            rightIcon = -1;
        }
        
        if( menuOpen )
        {
            updateMenu();
        } else {
            leftIcon = -1;
            rightIcon = 0;
            
            /* Update all active actors */
            s = spriteHead.next;
            while( s != spriteHead )
            {
                // An actor runs when flag 4 is set or it is in view; its type picks the behavior,
                // and types with no case here, such as 7, 9, 15 and 16, get no update.
                if( ( s.flags & 4 ) != 0 || s == null || s.isInView() ) switch( s.type )
                {
                    case 0: s.update(); break;
                    case 1: s.updateSwordsman(); break;
                    case 2: s.updateShooter(); break;
                    case 3: s.collectCoin(); break;
                    case 4: s.updateShot(); break;
                    case 5: s.collectAmmo(); break;
                    case 6: s.animate(); break;
                    case 8: s.updateSpringboard(); break;
                    case 10: s.updatePushBlock(); break;
                    case 11: s.animateIdle(); break;
                    case 12: s.animateWalk(); break;
                    case 13: s.animateHit(); break;
                    case 14: s.updateExit(); break;
                    case 17: s.animateSpin(); break;
                    case 18: s.updatePlatform(); break;
                    case 19: s.updateLedgeBlock(); break;
                    case 20: s.updateMovingHazard(); break;
                    case 21: s.updateDoor(); break;
                    case 22: s.trigger(); break;
                    case 23: s.updateLever(); break;
                    case 24: s.updateHiddenExit(); break;
                    case 25: s.collectGem(); break;
                    case 26: s.updateHeart(); break;
                    case 27: s.updateFly(); break;
                    case 28: s.updateCharge(); break;
                    case 29: s.updateEffect(); break;
                    case 30: s.updateFlyingPlayer(); break;
                    case 31: s.updateObstacle(); break;
                }
                s = s.next;
            }
            
            // The camera moves after all actors, so it chases this frame's positions; then >> 8
            // turns its fixed point into pixels, e.g. posX 51200 is 200 pixels, minus
            // halfViewWidth 120 gives cameraX 80.
            camera.followX();
            camera.followY();
            
            /* Calculate new camera position */
            cameraX = ( camera.posX >> 8 ) - halfViewWidth;
            cameraY = ( camera.posY >> 8 ) - bottomY;
            // The upper clamp runs after the lower one, so a map narrower than the view ends with
            // a negative cameraX equal to maxX.
            int maxX = map.getPixelWidth() - viewWidth;
            int maxY = map.getPixelHeight() - viewHeight;
            if( cameraX < 0 ) cameraX = 0;
            if( cameraX > maxX ) cameraX = maxX;
            if( cameraY < 0 ) cameraY = 0;
            if( cameraY > maxY ) cameraY = maxY;
            map.setOffset( Engine.level.cameraX, Engine.level.cameraY );
            map.update();
        }
    }
    
    private void updateMenu()
    {
        // Up and down only move the highlight on the option page, wrapping between rows 0 and 3.
        if( menuSelection < 80 )
        {
            if( ( Engine.keys & 0x04 ) != 0 )
            {
                menuSelection -= 1;
                if( menuSelection < 0 ) menuSelection = 3;
            } else if( ( Engine.keys & 0x10 ) != 0 ) {
                menuSelection += 1;
                if( menuSelection > 3 ) menuSelection = 0;
            }
        }
        // Confirm keys act on the selection: 80 sets gameState 4 and initialState 2, 81 sets
        // gameState 6, rows 2 and 3 open wrapped text 8 or 26 at width 116, row 1 toggles sound
        // and row 0 restores icons and closes.
        if( ( Engine.keys & 0x220 ) != 0 )
        {
            leftIcon = 0;
            rightIcon = -1;
            switch( menuSelection )
            {
                case 80: Engine.gameState = 4; Engine.initialState = 2; break;
                case 81: Engine.gameState = 6; break;
                case 82: menuSelection = 2; break;
                case 2: menuLines = Engine.wrapText( Engine.getText( 8 ), 116 ); rightIcon = 4; menuSelection = 80; break;
                case 3: menuLines = Engine.wrapText( Engine.getText( 26 ), 116 ); rightIcon = 4; menuSelection = 81; break;
                case 1: Engine.setSound( !Engine.soundOn ); break;
                case 0: leftIcon = savedLeftIcon; rightIcon = savedRightIcon; Level.closeMenu(); break;
            }
        } else if( ( Engine.keys & 0x400 ) != 0 ) {
            leftIcon = 0;
            rightIcon = -1;
            switch( menuSelection )
            {
                case 80: menuSelection = 2; break;
                case 81: menuSelection = 3; break;
            }
        }
        
        // Cleared every menu frame, whatever key was handled.
        Engine.inputLatch = 0;
    }
    
    public final void render( Graphics g )
    {
        map.paintBack( g );
        map.paintLayer( g );
        // Walks from tail to head, so actors nearer the head are painted later and appear on top.
        Sprite s = spriteHead.prev;
        while( s != spriteHead )
        {
            if( s != null && s.isInView() )
                s.paint( g );
            s = s.prev;
        }
        map.paintFront( g );
        // The badge is drawn beside the player's owner, 20 pixels to the side chosen by owner flag
        // bit 1 and 16 pixels above, flipped with flipMode 2 when that bit is set.
        if( playerBadge != null )
        {
            if( Engine.player.owner != null )
            {
                int ox, oy;
                ox = ( Engine.player.owner.flags & 1 ) != 0 ? 20 : -20;
                playerBadge.flipMode = ( Engine.player.owner.flags & 1 ) != 0 ? 2 : 0;
                playerBadge.setSourceRect( Engine.player.owner.pose - 1 );
                ox = ( Engine.player.owner.x >> 8 ) + ox - Engine.level.cameraX + Engine.level.viewOffsetX;
                oy = ( Engine.player.owner.y >> 8 ) - 16 - Engine.level.cameraY + Engine.level.viewOffsetY;
                playerBadge.draw( g, ox, oy );
                
                // When the second entry of the current level's four-int record in levelIds is 75,
                // a second frame is drawn 64 pixels above the owner.
                if( Engine.levelIds[( Engine.levelIndex << 2 ) + 1] == 75 )
                {
                    playerBadge.flipMode = 0;
                    playerBadge.setSourceRect( 3 + Engine.player.owner.pose - 1 );
                    ox = ( Engine.player.owner.x >> 8 ) - ( playerBadge.srcWidth >> 1 ) - Engine.level.cameraX + Engine.level.viewOffsetX;
                    // Shifting by half the player-to-owner distance toward the player centers it
                    // between them: owner at 200 and player at 100 pixels moves it 50 left, to
                    // 150.
                    int relDist = Math.abs( Engine.player.x - Engine.player.owner.x ) >> 8;
                    ox = Engine.player.owner.x > Engine.player.x ? ox - ( relDist >> 1 ) : ox + ( relDist >> 1 );
                    oy = ( Engine.player.owner.y >> 8 ) - 64 - Engine.level.cameraY + Engine.level.viewOffsetY;
                    playerBadge.draw( g, ox, oy );
                }
            }
        }
        /* Draw HUD */
        if( hud != null )
        {
            // Health part set at (8, 8), lives frame 4 + lives at (26, 12), and ammo part set 4 +
            // ammo placed 8 pixels from the right edge using its pivotX.
            hud.loadBounds( 0 + Engine.hitPoints );
            hud.drawParts( g, 8, 8 );
            hud.setSourceRect( 4 + Engine.lives );
            hud.draw( g, 26, 12 );
            hud.loadBounds( 4 + Engine.ammo );
            hud.drawParts( g, Engine.screenWidth - hud.pivotX - 8, 8 );
        }
        /* Draw any menu that needs to be drawn */
        if( menuOpen )
        {
            renderMenu( g );
            // Corner icons sit 1 pixel in from the bottom-left and bottom-right screen corners.
            if( leftIcon != -1 )
            {
                Engine.menuIcons.setSourceRect( leftIcon );
                Engine.menuIcons.draw( g, 1, Engine.screenHeight - 1 - Engine.menuIcons.srcHeight );
            }
            if( rightIcon != -1 )
            {
                Engine.menuIcons.setSourceRect( rightIcon );
                Engine.menuIcons.draw( g, Engine.screenWidth - 1 - Engine.menuIcons.srcWidth, Engine.screenHeight - 1 - Engine.menuIcons.srcHeight );
            }
        } else if( cornerImage != null ) {
            // Outside the menu the corner image sits 8 pixels from the right and 1 from the
            // bottom; anchor 0 is treated as top-left.
            int cornerX = Engine.screenWidth - 1 - cornerImage.getWidth() - 7;
            int cornerY = Engine.screenHeight - 1 - cornerImage.getHeight() - 0;
            g.drawImage( cornerImage, cornerX, cornerY, 0 );
        }
    }
    
    private void renderMenu( Graphics g )
    {
        /* Draw menu */
        final int MENUW = 152 + 18, MENUH = 90 + 20;
        // The 170 by 110 box is centered on screen, filled, then given a dark outer and a light
        // inner one-pixel border.
        int baseX = ( Engine.screenWidth - MENUW ) >> 1;
        int baseY = ( Engine.screenHeight - MENUH ) >> 1;
        g.setColor( 186, 124, 82 );
        g.fillRect( baseX, baseY, MENUW, MENUH );
        g.setColor( 51, 26, 16 );
        g.drawRect( baseX, baseY, MENUW - 1, MENUH - 1 );
        g.setColor( 255, 177, 74 );
        g.drawRect( baseX + 1, baseY + 1, MENUW - 3, MENUH - 3 );
        
        /* Draw corners */
        Engine.borderIcons.setSourceRect( 0 );
        // Each corner piece is inset 2 pixels inside the borders.
        Engine.borderIcons.draw( g, baseX + 2, baseY + 2 );
        Engine.borderIcons.setSourceRect( 1 );
        Engine.borderIcons.draw( g, baseX + MENUW - Engine.borderIcons.srcWidth - 2, baseY + 2 );
        Engine.borderIcons.setSourceRect( 2 );
        Engine.borderIcons.draw( g, baseX + 2, baseY + MENUH - Engine.borderIcons.srcHeight - 2 );
        Engine.borderIcons.setSourceRect( 3 );
        Engine.borderIcons.draw( g, baseX + MENUW - Engine.borderIcons.srcWidth - 2, baseY + MENUH - Engine.borderIcons.srcHeight - 2 );
        
        if( menuSelection < 80 )
        {
            /* This is an option menu */
            int ypos, height = Engine.lineHeight * 4;
            // Addition binds tighter than >>, so this is ((MENUH - height) + 13) >> 1; with
            // lineHeight 14, height 56 gives an offset of 33.
            ypos = baseY + ( ( MENUH - height ) + 13 >> 1 );
            // Selection
            g.setColor( 255, 235, 163 );
            // The highlight is 12 pixels tall and starts 10 pixels above the selected row's text
            // y.
            g.fillRect( baseX + 5, ypos - 12 + 2 + menuSelection * Engine.lineHeight, MENUW - 10, 12 );
            // Options
            String text;
            text = Engine.getText( 27 );
            // Precedence makes the x value (screenWidth - textWidth) >> 1, centering each row on
            // screen.
            Engine.drawText( g, text, Engine.screenWidth - Engine.textWidth( text ) >> 1, ypos + Engine.lineHeight * 0 );
            // The sound row joins texts 30 and 4, a space, then text 21 when sound is on or 20
            // when off.
            text = Engine.getText( 30 ) + Engine.getText( 4 );
            text += " ";
            if( Engine.soundOn )
                text += Engine.getText( 21 );
            else
                text += Engine.getText( 20 );
            Engine.drawText( g, text, Engine.screenWidth - Engine.textWidth( text ) >> 1, ypos + Engine.lineHeight * 1 );
            text = Engine.getText( 17 );
            Engine.drawText( g, text, Engine.screenWidth - Engine.textWidth( text ) >> 1, ypos + Engine.lineHeight * 2 );
            text = Engine.getText( 25 );
            Engine.drawText( g, text, Engine.screenWidth - Engine.textWidth( text ) >> 1, ypos + Engine.lineHeight * 3 );
        } else {
            /* This is some other kind of menu */
            int mx = Engine.screenWidth >> 1;
            // Text pages center their wrapped lines vertically the same way, and each line
            // horizontally on the screen middle.
            int ypos = baseY + ( ( MENUH - ( menuLines.length * Engine.lineHeight ) ) + 13 >> 1 );
            for( int i = 0; i < menuLines.length; ++i )
            {
                Engine.drawText( g, menuLines[i], mx - ( Engine.textWidth( menuLines[i] ) >> 1 ), ypos );
                ypos += Engine.lineHeight;
            }
        }
    }
}
