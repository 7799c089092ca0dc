import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a strip of glyphs in one image, or with a system font when the image or its
 * data is missing.
 */
public final class BitmapFont
{
    private final Image image;
    private final Font font;
    private final int color;
    // Extra pixels after each glyph, e.g. -1 packs the plain font tighter.
    private final int spacing;
    private int first;
    private int[] glyphX;
    private int[] glyphWidth;

    /**
     * data: short first character, short count, then one width byte per character; the glyphs sit
     * side by side from the image's left edge, as tall as the image.
     */
    public BitmapFont(Image image, byte[] data, Font font, int color, int spacing) throws IOException
    {
        this.font = font;
        this.color = color;
        this.spacing = spacing;
        // Without both, the system font draws, and the glyph fields stay unset; every method
        // checks image first.
        if (image == null || data == null)
        {
            this.image = null;
            return;
        }
        this.image = image;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        first = in.readShort();
        int count = in.readShort();
        glyphX = new int[count];
        glyphWidth = new int[count];
        int x = 0;
        for (int i = 0; i < count; i++)
        {
            // Glyphs start where the previous one ends: widths 5, 3, 6 give x = 0, 5, 8.
            glyphX[i] = x;
            x += glyphWidth[i] = in.readUnsignedByte();
        }
    }

    public int getHeight()
    {
        return image == null ? font.getHeight() : image.getHeight();
    }

    public int stringWidth(String s)
    {
        if (image == null)
        {
            return font.stringWidth(s);
        }
        int w = 0;
        for (int i = s.length(); --i >= 0;)
        {
            int c = s.charAt(i) - first;
            // Characters the strip lacks take no room.
            if (c >= 0 && c < glyphX.length)
            {
                // spacing follows every glyph, the last one included: widths 5 and 3 with spacing
                // -1 give 6.
                w += glyphWidth[c] + spacing;
            }
        }
        return w;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        if (image == null)
        {
            // color applies to the system font only; the strip draws in the image's own colours.
            g.setColor(color);
            g.setFont(font);
            g.drawString(s, x, y, anchor);
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0)
        {
            // Half the width, rounded down.
            x -= stringWidth(s) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= stringWidth(s);
        }
        // The strip has no baseline of its own, so BASELINE is taken as BOTTOM.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
        {
            y -= image.getHeight();
        }
        // Any other vertical anchor, VCENTER included, draws with y as the top edge.
        for (int i = 0; i < s.length(); i++)
        {
            int c = s.charAt(i) - first;
            if (c >= 0 && c < glyphX.length)
            {
                g.drawRegion(image, glyphX[c], 0, glyphWidth[c], image.getHeight(), 0, x, y,
                        Graphics.TOP | Graphics.LEFT);
                x += glyphWidth[c] + spacing;
            }
        }
    }
}
