/*
 * Catalogue of sprite resources as pairs of image and data ids. Each entry loads its image and
 * frame table lazily and hands them to new Animation objects. Animation stores the references, so
 * every animation made from one entry shares them.
 */
package Game;

import javax.microedition.lcdui.Image;

public final class SpriteInfo
{

    public final int imageId;
    public final int dataId;
    public Image image;
    public int data[];
    public static final SpriteInfo SPRITES[];

    /**
     * The third argument is not stored.
     */
    private SpriteInfo(int imageId, int dataId, int unused)
    {
        this.imageId = imageId;
        this.dataId = dataId;
    }

    /**
     * Loads both only while the image is null; repeat calls do nothing until unload clears them.
     */
    public final void load()
    {
        if (image == null)
        {
            image = Engine.loadImage(imageId);
            data = Animation.loadData(dataId);
        }
    }

    public final void unload()
    {
        image = null;
        data = null;
    }

    /**
     * Before load, or after unload, this yields an Animation with a null image and null data.
     */
    public final Animation createAnimation()
    {
        return new Animation(image, data);
    }

    static
    {
        // The last slot is null, so loops over every entry must check for it.
        SPRITES = (new SpriteInfo[] {
            new SpriteInfo(121, 41, 1), new SpriteInfo(122, 42, 1), new SpriteInfo(123, 43, 1), new SpriteInfo(124, 44, 0), new SpriteInfo(125, 45, 
                1), new SpriteInfo(126, 46, 0), new SpriteInfo(127, 47, 0), new SpriteInfo(128, 48, 0), new SpriteInfo(129, 49, 0), new SpriteInfo(130, 50, 
                0), new SpriteInfo(131, 51, 0), new SpriteInfo(132, 52, 0), new SpriteInfo(133, 53, 0), new SpriteInfo(134, 54, 0), new SpriteInfo(135, 55, 
                0), new SpriteInfo(136, 56, 0), new SpriteInfo(137, 57, 0), new SpriteInfo(138, 58, 0), new SpriteInfo(139, 59, 0), new SpriteInfo(140, 60, 
                1), new SpriteInfo(141, 61, 1), new SpriteInfo(143, 62, 0), new SpriteInfo(142, 63, 0), new SpriteInfo(144, 64, 1), new SpriteInfo(145, 65, 
                0), new SpriteInfo(146, 66, 0), new SpriteInfo(147, 67, 0), new SpriteInfo(148, 69, 0), new SpriteInfo(152, 72, 0), new SpriteInfo(149, 70, 
                0), new SpriteInfo(150, 68, 0), new SpriteInfo(151, 71, 0), null
        });
    }
}
