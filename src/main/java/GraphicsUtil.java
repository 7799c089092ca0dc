import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers shared by ScreenPainter and MenuList.
 */
public final class GraphicsUtil
{
    /** Font that wrapText measures with; callers set it first. */
    public static BitmapFont wrapFont;

    /**
     * Breaks text into lines no wider than width, at the two characters backslash-n, at '\n' and
     * between words; a word wider than a line is split. Null gives no lines. The last two
     * arguments are unused.
     */
    public static String[] wrapText(String text, int width, int unused1, int unused2)
    {
        Vector out = new Vector();
        if (text != null)
        {
            int end;
            // Replaces each two-character backslash-n with a real line break, one at a time until
            // none is left.
            while ((end = text.indexOf("\\n")) >= 0)
            {
                text = text.substring(0, end) + '\n' + text.substring(end + 2);
            }
            // The added break lets the loop reach the last line. An empty text gives one empty
            // line, and "a\n" gives "a" and an empty line.
            text += '\n';
            int start = 0;
            while ((end = text.indexOf('\n', start)) >= 0)
            {
                wrapLine(out, text.substring(start, end), width);
                start = end + 1;
            }
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    private static void wrapLine(Vector out, String text, int width)
    {
        String line = "";
        int pos = 0;
        while (pos < text.length())
        {
            int space = text.indexOf(' ', pos);
            if (space < 0)
            {
                space = text.length();
            }
            String word = text.substring(pos, space);
            pos = space + 1;
            String joined = line.length() == 0 ? word : line + ' ' + word;
            if (wrapFont.stringWidth(joined) <= width)
            {
                line = joined;
                continue;
            }
            if (line.length() > 0)
            {
                out.addElement(line);
            }
            // Too wide on its own: cut off as many characters as fit, at least one.
            while (word.length() > 1 && wrapFont.stringWidth(word) > width)
            {
                int n = word.length() - 1;
                // Stops at one character, so each piece takes at least one and the loop always
                // ends, even when a single character is too wide.
                while (n > 1 && wrapFont.stringWidth(word.substring(0, n)) > width)
                {
                    n--;
                }
                out.addElement(word.substring(0, n));
                word = word.substring(n);
            }
            // What is left of the split word starts the next line.
            line = word;
        }
        out.addElement(line);
    }

    /**
     * Fills the rectangle with c1 inside a border n pixels thick in c2.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int c1, int c2, int n)
    {
        g.setColor(c2);
        g.fillRect(x, y, w, h);
        g.setColor(c1);
        // The inner rectangle loses n on each side, so it needs w and h above 2n.
        g.fillRect(x + n, y + n, w - (n << 1), h - (n << 1));
    }
}
