import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of animations, one per table; one of them is current. Each table is the time of a frame
 * in ms followed by one image per frame, given as its index in resource group 3 (-1 for an empty
 * frame). An animation stops on its last frame.
 */
public final class TextItem
{
    private final Image[][] frames;
    private final int[] frameTimes;
    private int current;
    private int frame;
    private int time;

    /**
     * The flag is true at every caller; nothing here depends on it.
     */
    public TextItem(short[][] tables, boolean flag)
    {
        frames = new Image[tables.length][];
        frameTimes = new int[tables.length];
        // Frames that show the same image share it.
        Hashtable loaded = new Hashtable();
        for (int i = 0; i < tables.length; i++)
        {
            short[] table = tables[i];
            // A missing table (no entries) is one empty frame.
            frames[i] = new Image[Math.max(1, table.length - 1)];
            for (int j = 1; j < table.length; j++)
            {
                // Index 7 becomes 0x30007, /res/3/7; -1 stays -1 after the or, since its sign bits
                // are all set.
                Integer id = new Integer(0x30000 | table[j]);
                Image image = (Image) loaded.get(id);
                // A failed load is not cached, so a missing image is tried again for each frame
                // that names it.
                if (image == null && (image = ResourceLoader.loadImage(id.intValue())) != null)
                {
                    loaded.put(id, image);
                }
                frames[i][j - 1] = image;
            }
            if (table.length > 0)
            {
                // An empty table leaves a frame time of 0.
                frameTimes[i] = table[0];
            }
        }
    }

    public int getItemCount()
    {
        return frames.length;
    }

    /**
     * Makes animation index current from its first frame. The mode is unused.
     */
    public void select(int index, int mode)
    {
        current = index;
        setFrame(0);
    }

    public int getFrameCount()
    {
        return frames[current].length;
    }

    public int getFrame()
    {
        return frame;
    }

    /**
     * Also restarts the time spent on the frame.
     */
    public void setFrame(int frame)
    {
        this.frame = frame;
        time = 0;
    }

    /**
     * Moves on by at most one frame.
     */
    public void update(int ms)
    {
        // Time builds up only before the last frame, and setFrame drops any excess: with 100 ms
        // frames, update(250) moves one frame and restarts at 0.
        if (frame < getFrameCount() - 1 && (time += ms) >= frameTimes[current])
        {
            setFrame(frame + 1);
        }
    }

    public int getWidth()
    {
        Image image = frames[current][frame];
        // An empty frame measures 0 by 0.
        return image == null ? 0 : image.getWidth();
    }

    public int getHeight()
    {
        Image image = frames[current][frame];
        return image == null ? 0 : image.getHeight();
    }

    public void paint(Graphics g, int x, int y)
    {
        Image image = frames[current][frame];
        if (image != null)
        {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
