/*
 * Plays and draws sprite animations described by a flat array of shorts read from a resource. The
 * array's header points at a source-rectangle table, a part-record table and a sequence table.
 * setSequence selects a sequence and primes its timers, advance steps it once per tick, and
 * drawCurrent builds the current frame from its parts, each blitted through Engine.drawSprite. The
 * public frame, bounds and source fields are shared state that setFrameIndex, loadBounds and
 * setSourceRect overwrite, so readers see whatever was loaded last.
 */
package Game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
    /**
     * data[1] locates the source rectangles, data[3] the part-record index, data[4] the sequence
     * count and data[5] the sequence index.
     */
    private int data[];
    public Image image;
    public int flags;
    public int srcX;
    public int srcY;
    public int srcWidth;
    public int srcHeight;
    public int pivotX;
    public int pivotY;
    public int partCount;
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    public int partOffset;
    public int sequence;
    public int frame;
    public int mode;
    public int frameTotal;
    public int repeatDelay;
    public int frameDelay;
    public int frameDataOffset;
    public int offsetX;
    public int offsetY;
    public int partIndex;
    public int frameDelayStart;
    public int frameTimer;
    public int cycleDelayStart;
    public int cycleTimer;
    private boolean visibleDefault;
    public boolean visible;
    public boolean reversed;
    /**
     * Value 2 mirrors part positions horizontally; the value is also passed on to
     * Engine.drawSprite.
     */
    public int flipMode;

    public Animation(int imageId, int dataId)
    {
        data = null;
        sequence = -1;
        frame = -1;
        frameDelayStart = 0;
        frameTimer = 0;
        cycleDelayStart = 0;
        cycleTimer = 0;
        visibleDefault = true;
        visible = true;
        reversed = false;
        image = Engine.loadImage(imageId);
        data = loadData(dataId);
    }

    public Animation(Image image, int data[])
    {
        this.data = null;
        sequence = -1;
        frame = -1;
        frameDelayStart = 0;
        frameTimer = 0;
        cycleDelayStart = 0;
        cycleTimer = 0;
        visibleDefault = true;
        visible = true;
        reversed = false;
        this.image = image;
        this.data = data;
    }

    /**
     * Expects a short count followed by that many shorts; any exception is rethrown as a
     * RuntimeException carrying its text.
     */
    public static int[] loadData(int id)
    {
        int data[] = null;
        try
        {
            DataInputStream stream = Engine.openStream(id);
            data = new int[stream.readShort()];
            for (int index = 0; index < data.length; index++)
                data[index] = stream.readShort();
            stream.close();
        }
        catch(Exception exception)
        {
            throw new RuntimeException("Unable to load: " + exception);
        }
        return data;
    }

	/**
	 * Each rectangle is four ints starting at data[1]: with data[1] = 10, index 3 reads
	 * data[22..25].
	 */
	public final void setSourceRect(int index)
	{
		int pos = data[1] + (index << 2);
		srcX = data[pos++];
		srcY = data[pos++];
		srcWidth = data[pos++];
		srcHeight = data[pos];
	}

	public final void draw(Graphics graphics, int x, int y)
	{
		Engine.drawSprite(graphics, image, srcX, srcY, srcWidth, srcHeight, flipMode, x, y, flags);
	}

    /**
     * Skips the record's first two values, then reads pivot, part count and bounds, and leaves
     * partOffset on the first (dx, dy, rectIndex) triple.
     */
    public final void loadBounds(int partIndex)
    {
        int offset = data[data[3] + partIndex];
        offset++;
        offset++;
        pivotX = data[offset++];
        pivotY = data[offset++];
        partCount = data[offset++];
        boundLeft = data[offset++];
        boundTop = data[offset++];
        boundRight = data[offset++];
        boundBottom = data[offset++];
        partOffset = offset;
    }

    public final void drawParts(Graphics graphics, int x, int y)
    {
        int offset = partOffset;
        // Mirrors about column x: a 10-px part at dx = 5, drawn from x = 100, lands at 86 and
        // covers 86..95 instead of 105..114.
        if (flipMode == 2)
        {
            for (int index = 0; index < partCount; index++)
            {
                setSourceRect(data[offset + 2]);
                draw(graphics, (x - data[offset]) - srcWidth + 1, y + data[offset + 1]);
                offset += 3;
            }
        } else
        {
            for (int index = 0; index < partCount; index++)
            {
                setSourceRect(data[offset + 2]);
                draw(graphics, x + data[offset], y + data[offset + 1]);
                offset += 3;
            }
        }
    }

    /**
     * Indexes that are too large are ignored. After three skipped values come mode, frame count
     * and a tick word that packs the cycle pause above a low 8-bit frame delay: 0x0203 gives
     * repeatDelay 2 and frameDelay 3.
     */
    public final void setSequence(int sequence)
    {
        if (sequence < data[4])
        {
            int offset = data[data[5] + sequence];
            this.sequence = sequence;
            frame = 0;
            offset++;
            offset++;
            offset++;
            mode = data[offset++];
            frameTotal = data[offset++];
            int ticks = data[offset++];
            repeatDelay = ticks >> 8;
            frameDelay = ticks & 0xff;
            frameDataOffset = offset;
            setFrameIndex(0);
            setFrameDelay(frameDelay);
            setCycleDelay(repeatDelay, true);
        }
    }

    /**
     * Frames are five ints each; only the x and y offsets and the fifth value, a part index, are
     * read, and that part's bounds load at once.
     */
    public final void setFrameIndex(int frame)
    {
        int base = frame * 5;
        this.frame = frame;
        offsetX = data[frameDataOffset + base];
        offsetY = data[frameDataOffset + base + 1];
        partIndex = data[frameDataOffset + base + 4];
        loadBounds(partIndex);
    }

    public final int getLeft()
    {
        return offsetX + boundLeft;
    }

    public final int getTop()
    {
        return offsetY + boundTop;
    }

    public final int getRight()
    {
        return offsetX + boundRight;
    }

    public final int getBottom()
    {
        return offsetY + boundBottom;
    }

    /**
     * The frame's x offset is negated under mirroring; the y offset is always added.
     */
    public final void drawCurrent(Graphics graphics, int x, int y)
    {
        if (!visible)
            return;
        int base = frame * 5;
        int drawX;
        if (flipMode == 2)
            drawX = x - data[frameDataOffset + base];
        else
            drawX = x + data[frameDataOffset + base];
        drawParts(graphics, drawX, y + data[frameDataOffset + base + 1]);
    }

    /**
     * A frame holds for frameDelayStart + 1 ticks. On the last frame the cycle timer counts down
     * while visibility takes visibleDefault. When the timer is spent it is reloaded and true is
     * returned, and if the frame timer is also spent, playback wraps to frame 0 and is visible
     * again. With both delays 0, three frames show 0, 1, 2 and return true on the wrap tick.
     */
    public final boolean advanceForward()
    {
        if (frame < frameTotal - 1)
        {
            if (frameTimer > 0)
            {
                frameTimer--;
            } else
            {
                frameTimer = frameDelayStart;
                setFrameIndex(frame + 1);
            }
        } else
        {
            if (cycleTimer <= 0)
            {
                cycleTimer = cycleDelayStart;
                if (frameTimer > 0)
                {
                    frameTimer--;
                } else
                {
                    frameTimer = frameDelayStart;
                    setFrameIndex(0);
                    visible = true;
                }
                return true;
            }
            cycleTimer--;
            visible = visibleDefault;
        }
        return false;
    }

    /**
     * Same rules as advanceForward, but it steps toward frame 0 and wraps to the last frame.
     */
    private boolean advanceBackward()
    {
        if (frame > 0)
        {
            if (frameTimer > 0)
            {
                frameTimer--;
            } else
            {
                frameTimer = frameDelayStart;
                setFrameIndex(frame - 1);
            }
        } else
        {
            if (cycleTimer <= 0)
            {
                cycleTimer = cycleDelayStart;
                if (frameTimer > 0)
                {
                    frameTimer--;
                } else
                {
                    frameTimer = frameDelayStart;
                    setFrameIndex(frameTotal - 1);
                    visible = true;
                }
                return true;
            }
            cycleTimer--;
            visible = visibleDefault;
        }
        return false;
    }

    /**
     * Call once per tick; true marks the end of a cycle.
     */
    public final boolean advance()
    {
        if (reversed)
            return advanceBackward();
        else
            return advanceForward();
    }

    private void setFrameDelay(int delay)
    {
        frameTimer = delay;
        frameDelayStart = delay;
    }

    private void setCycleDelay(int delay, boolean visibleDefault)
    {
        cycleTimer = delay;
        cycleDelayStart = delay;
        this.visibleDefault = visibleDefault;
    }
}
