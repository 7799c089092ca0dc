/*
 * Tests Overlay's static timing: a timed banner, the hold set by markSeen, fading effects and the
 * cell selection of a panel grid. Time passes only through frame, which adds 40 ms to
 * Overlay.offset and flushes after checking isActive. Overlay.start runs before each test; as the
 * shot test shows, it also ends a pending hold.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class OverlayTest
{
    @Before
    public void setUp()
    {
        Overlay.start();
    }

    // Steps one frame the way GameScreen2 does.
    private static void frame()
    {
        Overlay.isActive();
        // Each frame adds 40 ms to the shared clock before flush applies it.
        Overlay.offset += 40;
        Overlay.flush();
    }

    @Test
    public void bannerEndsWhenItsTimeIsOver()
    {
        Overlay.show("turn", 2000);
        // 2000 ms is 50 frames of 40 ms, each still active, and inactive right after.
        for (int ms = 0; ms < 2000; ms += 40)
        {
            assertTrue(Overlay.isActive());
            frame();
        }
        assertFalse(Overlay.isActive());

        Overlay.show("turn", 2000);
        // hideMessage ends the banner at once, and a null text shows none.
        Overlay.hideMessage();
        assertFalse(Overlay.isActive());
        Overlay.show(null, 2000);
        assertFalse(Overlay.isActive());
    }

    // A shot holds the loop a moment so its result shows before the turn passes; other actions
    // do not.
    @Test
    public void aShotHoldsTheViewForItsResult()
    {
        Overlay.markSeen(0x10000000 | 3 << 12);
        assertFalse(Overlay.isActive());
        Overlay.markSeen(0x09000000 | 3 << 12);
        // The hold lasts 700 ms: 18 frames (0 to 680) stay active.
        for (int ms = 0; ms < 700; ms += 40)
        {
            assertTrue(Overlay.isActive());
            frame();
        }
        assertFalse(Overlay.isActive());
        Overlay.markSeen(0x09000000);
        Overlay.start();
        assertFalse(Overlay.isActive());
    }

    @Test
    public void effectFadesWithinASecond()
    {
        Overlay.effects[4] = 8192;
        // 20 frames (800 ms) leave the effect busy. 6 more (1040 ms in all) end it and reset it to
        // 0.
        for (int i = 0; i < 20; i++)
        {
            frame();
        }
        assertTrue(Overlay.isBusy(true));
        for (int i = 0; i < 6; i++)
        {
            frame();
        }
        assertFalse(Overlay.isBusy(true));
        assertEquals(0, Overlay.effects[4]);

        Overlay.effects[4] = 8192;
        Overlay.show("turn", 2000);
        // clearMessages ends both the effect and the banner at once.
        Overlay.clearMessages();
        assertFalse(Overlay.isBusy(true) || Overlay.isActive());
    }

    // The army grid of screen 23: one row of six cells, the first two owned.
    private static int[] army()
    {
        int[] grid = Overlay.createPanel(1, 6);
        for (int i = 0; i < 6; i++)
        {
            // Values 4, 4, 3, 3, 2, 2 along the row, with ids 21 to 26.
            Overlay.setCell(grid, i, (4 - i / 2) | (i < 2 ? 0x100 : 0), 21 + i);
        }
        return grid;
    }

    @Test
    public void selectionMovesWithinTheCellsSet()
    {
        int[] grid = army();
        // No row is selected yet, so getCell gives -1.
        assertEquals(-1, Overlay.getCell(grid));
        grid[4] = 19;
        Overlay.selectRow(grid, 0);
        assertEquals(4 | 0x100, Overlay.getCell(grid));

        Overlay.update(grid, Canvas.KEY_NUM6, 0);
        Overlay.update(grid, Canvas.KEY_NUM6, 2);
        Overlay.update(grid, Canvas.KEY_NUM6, 0);
        // Press, repeat and press each move right, from 0 to 3. grid[2] holds the selected column.
        assertEquals(3, grid[2]);
        assertEquals(3, Overlay.getCell(grid));
        Overlay.update(grid, Canvas.KEY_NUM6, 1);
        Overlay.update(grid, Canvas.KEY_NUM5, 0);
        Overlay.update(grid, 54, 3);
        // Release, fire and command 54 (type 3) leave the selection at 3.
        assertEquals(3, grid[2]);
        Overlay.update(grid, Canvas.KEY_NUM4, 0);
        assertEquals(2, grid[2]);
        // A row down or up leaves the single row: no move.
        Overlay.update(grid, Canvas.KEY_NUM8, 0);
        Overlay.update(grid, Canvas.KEY_NUM2, 0);
        assertEquals(2, grid[2]);

        Overlay.setCell(grid, 2, 3 | 0x100, 30);
        // Changing the selected cell changes what getCell returns right away.
        assertEquals(3 | 0x100, Overlay.getCell(grid));
        assertEquals(32, grid[7]);
        assertEquals(32, grid[15]);
    }
}
