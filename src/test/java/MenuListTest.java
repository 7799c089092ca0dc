/*
 * Tests MenuList as GameFlow and GameScreen2 use it. It covers moving and choosing with keys,
 * command events, skipping slots that cannot be chosen, soft keys, text wrapping, height, the
 * TextItem frame animation and painting inside the clip. One monospace BitmapFont serves as all
 * three MenuList fonts and as GraphicsUtil's wrap font, so expected widths and heights come from
 * that same font. update returns a pending event as an int pair, or null when there is none.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuListTest
{
    /**
     * This font is shared by every test. Its stringWidth and getHeight give the expected sizes.
     */
    private static BitmapFont font;

    @BeforeClass
    public static void setUp() throws Exception
    {
        Emu.init();
        font = new BitmapFont(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, -1);
        MenuList.titleFont = font;
        MenuList.textFont = font;
        MenuList.boldFont = font;
    }

    /** The bet list of GameFlow: four amounts, choose with 0, leave with 11. */
    private static MenuList betList()
    {
        MenuList menu = new MenuList();
        menu.setLayout(0, 4, 3);
        menu.setTitle("Bet", null, 3);
        for (int j = 0; j < 4; j++)
        {
            // Slot type 0 can be chosen. Each slot's value is its amount, so slot 2 holds 30.
            menu.setItem(j, 0, "" + (j + 1) * 10, (Image[]) null, (j + 1) * 10);
        }
        // Only the command ids stored in options produce events. Here those are 0 (choose) and 11
        // (leave).
        menu.options[0] = 0;
        menu.options[1] = 11;
        menu.setPosition(192, 200, false);
        // activate drops any pending event, as commandsGiveEventsOnlyWhenShown checks.
        menu.activate();
        return menu;
    }

    @Test
    public void keysMoveAndChooseOnce()
    {
        MenuList menu = betList();
        assertEquals(0, menu.selectedIndex);
        // The press (type 0) moves to 1 and the repeat (type 2) to 2. The release (type 1) on the
        // up key does not move.
        menu.handleKey(Canvas.KEY_NUM8, 0);
        menu.handleKey(Canvas.KEY_NUM8, 2);
        menu.handleKey(Canvas.KEY_NUM2, 1);
        assertEquals(2, menu.selectedIndex);
        menu.handleKey(Canvas.KEY_NUM5, 0);
        // The fire key gives kind 1 with the chosen slot's value, 30. The event is handed out only
        // once.
        assertArrayEquals(new int[] { 1, 30 }, menu.update(40));
        assertNull(menu.update(40));
        // moving stops at the ends
        menu.handleKey(Canvas.KEY_NUM2, 0);
        menu.handleKey(Canvas.KEY_NUM2, 0);
        menu.handleKey(Canvas.KEY_NUM2, 0);
        assertEquals(0, menu.selectedIndex);
    }

    @Test
    public void commandsGiveEventsOnlyWhenShown()
    {
        MenuList menu = betList();
        menu.handleKey(0, 3);
        // Command 0 chooses the selection, giving kind 1 with value 10. Command 11 passes through
        // as kind 0. Id 5 is not in options, so it gives nothing.
        assertArrayEquals(new int[] { 1, 10 }, menu.update(40));
        menu.handleKey(11, 3);
        assertArrayEquals(new int[] { 0, 11 }, menu.update(40));
        menu.handleKey(5, 3);
        assertNull(menu.update(40));
        // activate drops a pending event
        menu.handleKey(11, 3);
        menu.activate();
        assertNull(menu.update(40));
    }

    @Test
    public void selectionSkipsSlotsThatCannotBeChosen()
    {
        MenuList menu = new MenuList();
        // Five slots. Slot 1 is type 1 text and cannot be chosen; slots 0 and 3 stay empty.
        menu.setLayout(0, 5, 0);
        menu.setItem(1, 1, "info", null, 7);
        menu.setItem(2, 0, "a", null, 2);
        menu.setItem(4, 0, "b", null, 4);
        menu.setPosition(100, 200, false);
        // a byte-stored -1 comes back as 255
        menu.setSelectedIndex(255);
        // 255 matches no choosable slot, so the selection falls to the first one, slot 2.
        assertEquals(2, menu.selectedIndex);
        menu.handleKey(Canvas.KEY_NUM8, 0);
        assertEquals(4, menu.selectedIndex);
        menu.clearItem(4);
        // Slot 4 is cleared, so the selection falls back to slot 2, the only choosable slot left.
        menu.setSelectedIndex(4);
        assertEquals(2, menu.selectedIndex);
        menu.clearItem(2);
        menu.setSelectedIndex(0);
        // With no choosable slot, the index is -1. Choosing then still gives an event with value
        // -1.
        assertEquals(-1, menu.selectedIndex);
        menu.options[0] = 0;
        menu.handleKey(0, 3);
        assertArrayEquals(new int[] { 1, -1 }, menu.update(40));
    }

    @Test
    public void panelNeverChoosesAndNoCommandIsMadeUp()
    {
        MenuList menu = new MenuList();
        // A panel of two slots. Its one text slot cannot be chosen, so fire and commands 0, -1 and
        // 5 give nothing, and only 6, stored in options, gets through.
        menu.setLayout(1, 2, 0);
        menu.setItem(1, 1, "text", null, 3);
        menu.options[1] = 6;
        menu.setPosition(100, 100, false);
        menu.activate();
        menu.handleKey(Canvas.KEY_NUM5, 0);
        menu.handleKey(0, 3);
        menu.handleKey(-1, 3);
        menu.handleKey(5, 3);
        assertNull(menu.update(40));
        menu.handleKey(6, 3);
        assertArrayEquals(new int[] { 0, 6 }, menu.update(40));
    }

    @Test
    public void softKeysAreShownOnActivateAndRefresh()
    {
        final Vector shown = new Vector();
        // A canvas that records the priority of each command added. It never removes any, so the
        // list only grows.
        ResourceLoader.canvas = new Canvas()
        {
            protected void paint(Graphics g)
            {
            }

            public void addCommand(Command c)
            {
                shown.addElement(new Integer(c.getPriority()));
            }
        };
        // Commands 1 and 14 are registered with priority 1 and 14, which the recorded list shows.
        ResourceLoader.register(1, 1, null, 0);
        ResourceLoader.register(14, 1, null, 0);
        MenuList menu = new MenuList();
        menu.setLayout(1, 1, 0);
        menu.options[0] = 1;
        menu.activate();
        assertEquals("[1]", shown.toString());
        menu.options[1] = 14;
        // refresh adds the command for every option again. That appends 1 and 14 after the 1 from
        // activate.
        menu.refresh();
        assertEquals("[1, 1, 14]", shown.toString());
        // The canvas is static, so it is reset for the other tests.
        ResourceLoader.canvas = null;
    }

    @Test
    public void textWrapsAtBreaksWordsAndWidth()
    {
        GraphicsUtil.wrapFont = font;
        int w = font.stringWidth("aaaa bbbb");
        // w fits exactly the first two words, so "cc" starts a new line.
        assertArrayEquals(new String[] { "aaaa bbbb", "cc" }, GraphicsUtil.wrapText("aaaa bbbb cc", w, 0, 0));
        // The two-character sequence backslash-n breaks like a real newline. Two in a row give an
        // empty line.
        assertArrayEquals(new String[] { "a", "", "b", "c" }, GraphicsUtil.wrapText("a\\n\\nb\nc", w, 0, 0));
        // A word wider than the limit is cut at the width. Nine a's at the width of four give 4, 4
        // and 1.
        assertArrayEquals(new String[] { "aaaa", "aaaa", "a" },
                GraphicsUtil.wrapText("aaaaaaaaa", font.stringWidth("aaaa"), 0, 0));
        assertEquals(0, GraphicsUtil.wrapText(null, w, 0, 0).length);
    }

    @Test
    public void heightCountsTitleAndWrappedLinesUpToTheLimit()
    {
        MenuList menu = new MenuList();
        menu.setLayout(1, 1, 0);
        menu.setItem(0, 1, "one", null, 0);
        int one = menu.getHeight(100, 1000);
        menu.setItem(0, 1, "one\\ntwo", null, 0);
        int two = menu.getHeight(100, 1000);
        // Each extra wrapped line adds one font height.
        assertEquals(font.getHeight(), two - one);
        menu.setTitle("title", null, 1);
        assertEquals(two + MenuList.headerHeight, menu.getHeight(100, 1000));
        // The second argument caps the height, so a limit of 20 returns 20.
        assertEquals(20, menu.getHeight(100, 20));
    }

    @Test
    public void coinAnimationStopsOnItsLastFrame()
    {
        TextItem coin = new TextItem(Engine.loadTables(new int[] { 458764 }), true);
        MenuList menu = new MenuList();
        menu.setLayout(1, 1, 3);
        // Added as content, the coin is advanced by menu.update.
        menu.addContent(0, 1, null, coin, 0);
        int last = coin.getFrameCount() - 1;
        assertTrue(last > 0);
        assertTrue(coin.getWidth() > 0);
        int updates = 0;
        // The cap of 1000 updates stops the loop if the last frame is never reached.
        while (coin.getFrame() < last && updates < 1000)
        {
            menu.update(40);
            updates++;
        }
        // more than one update per frame at 40 ms
        assertTrue(updates > last);
        // A very long update stays on the last frame instead of wrapping round.
        menu.update(40000);
        assertEquals(last, coin.getFrame());
        // setFrame restarts the frame's time
        coin.setFrame(0);
        // 40 ms after setFrame is too short for the next frame, so the frame stays 0.
        menu.update(40);
        assertEquals(0, coin.getFrame());
    }

    @Test
    public void missingTableIsOneEmptyFrame()
    {
        TextItem item = new TextItem(Engine.loadTables(new int[] { 0x7FFFF }), true);
        assertEquals(1, item.getFrameCount());
        assertEquals(0, item.getWidth());
        item.update(1000);
        assertEquals(0, item.getFrame());
    }

    @Test
    public void paintStaysInsideAndRestoresTheClip()
    {
        MenuList menu = betList();
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The clip is x 5 to 204 and y 6 to 305.
        g.setClip(5, 6, 200, 300);
        menu.paint(g, 20, 30);
        assertEquals(5, g.getClipX());
        assertEquals(300, g.getClipHeight());
        int[] px = new int[240 * 320];
        image.getRGB(px, 0, 240, 0, 0, 240, 320);
        int inside = 0;
        for (int i = 0; i < px.length; i++)
        {
            int x = i % 240;
            int y = i / 240;
            if ((px[i] & 0xFFFFFF) != 0)
            {
                // Width 192 from x 20 would reach 211, but the clip ends at 204. Height 200 from y
                // 30 ends at 229. Any lit pixel outside these bounds fails the test.
                assertTrue(x >= 20 && x < 205 && y >= 30 && y < 230);
                inside++;
            }
        }
        assertTrue(inside > 0);
    }
}
