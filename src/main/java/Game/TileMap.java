/*
 * Loads a tile map by id: two big-endian 16-bit values give width and height in tiles, the rest is
 * run-length decoded into one cell byte per tile. Cells fill a MIDP TiledLayer cut from the
 * tileset image, and the tileset id also selects a background painter. setOffset must run before
 * painting, since paintLayer and the painter both place themselves from the stored offset;
 * paintBack, paintLayer and paintFront are meant to be called in that order.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

/*******************************************************************************
 * <p>The map data format (in data files) is as follows:-<br/>
 *      2B -   map width<br/>
 *      2B -   map height<br/>
 *      ?B -   run-length encoded map data</p>
 * 
 ******************************************************************************/
public final class TileMap
{
    /**
     * TiledLayer holding the decoded cells; its pixel size gives the map's width and height.
     */
    private Layer layer;
    private MapPainter renderer;
    /**
     * Camera position in map pixels, kept for paintLayer.
     */
    private int offsetX, offsetY;
    
    /* A marker byte is followed by a count; for counts above 2 a value byte follows,
     * otherwise the marker itself is repeated */
    private static byte[] decodeRle(byte[] data, int offset, int outputLen, byte marker)
    {
        // Decoding runs until the input ends, not until outputLen bytes are written.
        byte output[] = new byte[outputLen];
        int i = offset;
        int j = 0;
        while( i < data.length )
        {
            byte value = data[i++];
            if( value == marker )
            {
                // Count is unsigned, 0 to 255: marker, 5, 7 writes five 7s, marker, 2 writes two
                // marker bytes, and marker, 0 writes nothing.
                int byteCount = data[i++] & 0xFF;
                if( byteCount > 2 ) value = data[i++];
                for( int l = 0; l < byteCount; l++ ) output[j++] = value;
            } else
            {
                output[j++] = value;
            }
        }
        return output;
    }
    
    public TileMap(int mapId, int tilesetId, int tileWidth, int tileHeight)
    {
        try {
            byte[] mapData = Engine.loadBytes( mapId );
            // Big-endian: bytes 0x01 and 0x2C give 300.
            int w = ( ( mapData[0] & 0xff ) << 8 ) + ( mapData[1] & 0xff );
            int h = ( ( mapData[2] & 0xff ) << 8 ) + ( mapData[3] & 0xff );
            // Marker byte -1 is 0xFF; output length is exactly one byte per tile.
            mapData = decodeRle(mapData, 4, w * h, (byte) -1 );
            
            TiledLayer tmpLayer = new TiledLayer(w, h, Engine.loadImage( tilesetId ), tileWidth, tileHeight);
            this.layer = tmpLayer;
            // Tileset ids 154, 160 and 162 each pick their own painter.
            switch( tilesetId )
            {
                case 154: renderer = new PlainBackground(); break;
                case 160: renderer = new GameBackground(); break;
                case 162: renderer = new ParallaxBackground(); break;
            }
            renderer.init();
            
            fillLayer(mapData, w, h, tmpLayer);
        }
        catch (Exception ex) {
            throw new RuntimeException("Unable to load: " + ex);
        }
    }
    
    public final void release()
    {
        renderer.release();
        renderer = null;
        layer = null;
    }
    
    /**
     * TiledLayer size in pixels, columns times cell width and rows times cell height.
     */
    public final int getPixelWidth() { return layer.getWidth(); }
    
    public final int getPixelHeight() { return layer.getHeight(); }
    
    public final void setOffset(int ox, int oy)
    {
        offsetX = ox;
        offsetY = oy;
        // The painter's vertical scroll counts up from the map bottom: height 480 with offsetY 100
        // gives 380.
        if( renderer != null ) renderer.setScroll( offsetX, layer.getHeight() - offsetY );
    }
    
    public final void update()
    {
        if( renderer != null ) renderer.update();
    }
    
    public final void paintBack(Graphics g)
    {
        if( renderer != null ) renderer.paintBack( g );
    }
    
    public final void paintLayer(Graphics g)
    {
        // Shifting by the negative offset puts map point (offsetX, offsetY) at the view's top-left
        // corner.
        layer.setPosition( Engine.level.viewOffsetX - offsetX, Engine.level.viewOffsetY - offsetY );
        layer.paint( g );
    }
    
    public final void paintFront(Graphics g)
    {
        if( renderer != null ) renderer.paintFront( g );
    }
    
    private void fillLayer(byte mapData[], int mapW, int mapH, TiledLayer target)
    {
        // Cells are read row-major and unsigned, 0 to 255; in a TiledLayer, cell 0 is empty and
        // tile indices start at 1.
        for( int x = 0; x < mapW; x++ )
            for( int y = 0; y < mapH; y++ ) target.setCell( x, y, mapData[y * mapW + x] & 0xFF );
            
    }
}
