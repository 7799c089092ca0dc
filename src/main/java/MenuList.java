import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel of a title and item slots: style 0 is a list whose type-0 items can be chosen, style 1
 * shows content (text, images, an animation) and scrolls. Keys and soft-key commands come in
 * through handleKey; update hands out the resulting event once: {0, command id} or
 * {1, value of the chosen item}.
 */
public class MenuList
{
    public static BitmapFont titleFont;
    public static BitmapFont textFont;
    public static BitmapFont boldFont;
    /** Marks drawn left and right of the selected row of a list, in the width reserved for them. */
    public static TextItem primaryText;
    public static TextItem secondaryText;
    public static int primaryTextWidth;
    public static int secondaryTextWidth;
    /** Height of a one-line title strip; there is no footer. */
    public static int headerHeight;
    public static int footerHeight;

    /** Soft-key command ids, left and right; -1 shows none. */
    public int[] options = { -1, -1 };
    public boolean closable;
    public int selectedIndex = -1;
    public int width;
    public int height;
    public int itemHeight;
    public int padding = 2;

    private int style;
    private String title;
    private Image icon;
    private String[] titleLines;
    private int titleHeight;
    // Per slot; type -1 marks an empty slot.
    private int[] types;
    private String[] texts;
    private Image[] images;
    private TextItem[] contents;
    private int[] values;
    private String[][] lines;
    // Top of each slot within the content, plus the content's end.
    private int[] rowTop;
    private int scroll;
    private int dragY;
    private int[] event;
    private BitmapFont[] fonts;

    /**
     * capacity is the number of slots. The flags need nothing of their own here.
     */
    public void setLayout(int style, int capacity, int flags)
    {
        this.style = style;
        types = new int[capacity];
        texts = new String[capacity];
        images = new Image[capacity];
        contents = new TextItem[capacity];
        values = new int[capacity];
        lines = new String[capacity][];
        // One more entry than slots: the last holds the content's end, so every slot's height is
        // rowTop[i + 1] - rowTop[i].
        rowTop = new int[capacity + 1];
        for (int i = 0; i < capacity; i++)
        {
            types[i] = -1;
        }
    }

    public void setTitle(String text, Image icon, int titleFlags)
    {
        title = text;
        this.icon = icon;
    }

    public void setItem(int slot, int type, String text, Image[] images, int value)
    {
        set(slot, type, text, images == null ? null : images[0], null, value);
    }

    public void addContent(int slot, int type, String text, TextItem content, int value)
    {
        set(slot, type, text, null, content, value);
    }

    private void set(int slot, int type, String text, Image image, TextItem content, int value)
    {
        types[slot] = type;
        texts[slot] = text;
        images[slot] = image;
        contents[slot] = content;
        values[slot] = value;
    }

    public void clearItem(int slot)
    {
        set(slot, -1, null, null, null, 0);
    }

    /**
     * The style needs nothing of its own here.
     */
    public void setMode(int mode)
    {
    }

    public void setSelectedIndex(int slot)
    {
        // Falls back to the first selectable slot.
        selectedIndex = -1;
        // Runs downwards, so the lowest selectable slot is the one that remains. With types {1, 0,
        // 0} it gives 1.
        for (int i = types.length; --i >= 0;)
        {
            if (types[i] == 0)
            {
                selectedIndex = i;
            }
        }
        // The requested slot wins only when it is a type-0 slot.
        if (slot >= 0 && slot < types.length && types[slot] == 0)
        {
            selectedIndex = slot;
        }
        showSelection();
    }

    /**
     * The height wanted at width w with the text wrapped to it, at most maxH.
     */
    public int getHeight(int w, int maxH)
    {
        layout(w);
        // Padding on both sides. Padding 2, title 14 and content 40 give 58, cut to maxH.
        return Math.min((padding << 1) + titleHeight + rowTop[types.length], maxH);
    }

    public void setPosition(int w, int h, boolean flag)
    {
        width = w;
        height = h;
        layout(w);
        showSelection();
    }

    public synchronized void activate()
    {
        // Drops any unread event. dragY -1 makes the next drag only record its start.
        event = null;
        dragY = -1;
        scroll = 0;
        layout(width);
        // Checks the kept selection again, since the slots may have changed while the list was not
        // shown.
        setSelectedIndex(selectedIndex);
        showOptions();
    }

    /**
     * Uses these fonts instead of the shared ones, then activates.
     */
    public void draw(BitmapFont title, BitmapFont text, BitmapFont bold)
    {
        // Only for this list, and it keeps them from then on.
        fonts = new BitmapFont[] { title, text, bold };
        activate();
    }

    public void refresh()
    {
        layout(width);
        scrollTo(scroll);
        showOptions();
    }

    private void showOptions()
    {
        for (int i = 0; i < 2; i++)
        {
            if (options[i] >= 0)
            {
                ResourceLoader.showCommand(options[i], 0);
            }
        }
    }

    /**
     * type 0 press, 1 release, 2 repeat with a key code; 3 a command id. '2' and '8' move the
     * selection of a list or scroll a panel, '5' chooses on a list. A command shown in options
     * gives {0, id}, command 0 chooses.
     */
    public synchronized void handleKey(int code, int type)
    {
        if (type == 3)
        {
            // -1 marks an empty soft key, never a command.
            if (code >= 0 && (code == options[0] || code == options[1]))
            {
                // Command 0 works like '5': it gives the chosen item's value in place of {0, 0}.
                event = code == 0 ? chosen() : new int[] { 0, code };
            }
            return;
        }
        // Releases do nothing. Presses and repeats both move or choose, so a held key keeps
        // moving.
        if (type == 1)
        {
            return;
        }
        int key = ResourceLoader.getCode(code);
        if (key == Canvas.KEY_NUM5 && style == 0)
        {
            event = chosen();
        }
        else if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)
        {
            int step = key == Canvas.KEY_NUM2 ? -1 : 1;
            if (style != 0)
            {
                // A panel scrolls one item height per press. scrollTo keeps it within the content.
                scrollTo(scroll + step * itemHeight);
                return;
            }
            // Skips slots that cannot be chosen. With none in that direction the selection stays
            // put.
            for (int i = selectedIndex + step; i >= 0 && i < types.length; i += step)
            {
                if (types[i] == 0)
                {
                    selectedIndex = i;
                    break;
                }
            }
            showSelection();
        }
    }

    private int[] chosen()
    {
        // -1 when nothing can be chosen.
        return new int[] { 1, selectedIndex < 0 ? -1 : values[selectedIndex] };
    }

    /**
     * Advances the animations and hands out the pending event, or null.
     */
    public synchronized int[] update(int ms)
    {
        for (int i = contents.length; --i >= 0;)
        {
            if (contents[i] != null)
            {
                contents[i].update(ms);
            }
        }
        // Handed out once. A second call without a new key gives null.
        int[] result = event;
        event = null;
        return result;
    }

    public void pointerDragged(int x, int y)
    {
        if (dragY >= 0)
        {
            // Scrolls against the finger: a drag 10 pixels up shows content 10 pixels lower.
            scrollTo(scroll + dragY - y);
        }
        dragY = y;
    }

    public void close()
    {
        // Zero slots, so rowTop keeps one entry and layout and paint still work.
        setLayout(style, 0, 0);
        title = null;
        icon = null;
    }

    private BitmapFont font(int i)
    {
        if (fonts != null)
        {
            return fonts[i];
        }
        return i == 0 ? titleFont : i == 1 ? textFont : boldFont;
    }

    private static String[] wrap(String text, int w, BitmapFont f)
    {
        // wrapFont is shared, so it is set right before every wrap.
        GraphicsUtil.wrapFont = f;
        return GraphicsUtil.wrapText(text, w, 0, 0);
    }

    private static int imageWidth(Image image)
    {
        // Two pixels of space between an image and its text.
        return image == null ? 0 : image.getWidth() + 2;
    }

    private int markWidth()
    {
        return style == 0 ? primaryTextWidth + secondaryTextWidth : 0;
    }

    /**
     * Wraps title and items to width w and places the slots one below the other.
     */
    private void layout(int w)
    {
        // itemHeight is one text line plus a 2-pixel gap, and paint steps text lines by itemHeight
        // - 2.
        int line = font(1).getHeight();
        headerHeight = font(0).getHeight() + 2;
        itemHeight = line + 2;
        w -= padding << 1;
        titleHeight = 0;
        // A null title wraps to no lines, so titleHeight stays 0 when there is neither title nor
        // icon.
        titleLines = wrap(title, w - imageWidth(icon), font(0));
        if (title != null || icon != null)
        {
            // Two 12-pixel title lines beside a 20-pixel icon give max(24, 20) + 2 = 26.
            titleHeight = Math.max(titleLines.length * font(0).getHeight(), icon == null ? 0 : icon.getHeight()) + 2;
        }
        int y = 0;
        for (int i = 0; i < types.length; i++)
        {
            rowTop[i] = y;
            if (types[i] < 0)
            {
                // An empty slot takes no height: its rowTop equals the next one.
                continue;
            }
            // List rows are wrapped for the bold font, which draws the selected one.
            lines[i] = wrap(texts[i], w - markWidth() - imageWidth(images[i]), font(types[i] == 0 ? 2 : 1));
            int h = lines[i].length * line;
            if (images[i] != null)
            {
                h = Math.max(h, images[i].getHeight());
            }
            if (contents[i] != null)
            {
                h = Math.max(h, contents[i].getHeight());
            }
            y += h + 2;
        }
        rowTop[types.length] = y;
    }

    private int viewHeight()
    {
        return height - (padding << 1) - titleHeight;
    }

    private void scrollTo(int y)
    {
        // The lower bound wins when the content is shorter than the view. With content 100 and
        // view 60, scroll stays within 0 to 40.
        scroll = Math.max(0, Math.min(y, rowTop[types.length] - viewHeight()));
    }

    private void showSelection()
    {
        if (selectedIndex >= 0)
        {
            // The selected row is brought fully into view, its top first when it does not fit.
            int top = rowTop[selectedIndex];
            int bottom = rowTop[selectedIndex + 1];
            if (top < scroll)
            {
                scroll = top;
            }
            else if (bottom > scroll + viewHeight())
            {
                scroll = bottom - viewHeight();
            }
        }
        scrollTo(scroll);
    }

    /**
     * Draws inside width by height at x, y: the title, then the slots, the selected row of a list
     * in bold between its marks. No background.
     */
    public void paint(Graphics g, int x, int y)
    {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect only narrows the caller's clip. The clip is put back at the end.
        g.clipRect(x, y, width, height);
        x += padding;
        y += padding;
        int w = width - (padding << 1);
        if (icon != null)
        {
            g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
        }
        for (int k = 0; k < titleLines.length; k++)
        {
            font(0).drawString(g, titleLines[k], x + imageWidth(icon), y + k * font(0).getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        y += titleHeight;
        // Rows scrolled up stay below the title instead of over it.
        g.clipRect(x, y, w, viewHeight());
        y -= scroll;
        for (int i = 0; i < types.length; i++)
        {
            if (types[i] < 0)
            {
                continue;
            }
            int top = y + rowTop[i];
            int h = rowTop[i + 1] - rowTop[i];
            int left = x;
            if (style == 0)
            {
                left += primaryTextWidth;
                if (i == selectedIndex && primaryText != null)
                {
                    primaryText.paint(g, x, top + ((h - primaryText.getHeight()) >> 1));
                    secondaryText.paint(g, x + w - secondaryTextWidth, top + ((h - secondaryText.getHeight()) >> 1));
                }
            }
            if (images[i] != null)
            {
                g.drawImage(images[i], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (contents[i] != null)
            {
                // Content is centred over the full width, marks included.
                contents[i].paint(g, x + ((w - contents[i].getWidth()) >> 1), top);
            }
            BitmapFont f = font(i == selectedIndex ? 2 : 1);
            for (int k = 0; k < lines[i].length; k++)
            {
                // The selected row uses the bold font but keeps the text font's line spacing.
                f.drawString(g, lines[i][k], left + imageWidth(images[i]), top + k * (itemHeight - 2), Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
