/*
 * Drives Device's grid match without a screen, the way GameScreen2 does. match() configures both
 * sides and a 6 x 6 field. handle() drains the pending actions, marking and logging each one, and
 * frames() alternates that draining with Device.advance() so the match moves forward. Tests place
 * units through aim() and place(), shoot through fire(), and compare the logged actions, rendered
 * by decoded(), against expected sequences. Device's state is static, so each test, and each
 * battle() inside a test, starts over through match().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The grid match of map mode, driven the way GameScreen2 drives it. */
public class DeviceTest
{
    /**
     * Action types occupy the top byte of an action word; handle() compares action & ~0xffffff
     * against these, and decoded() prints that byte as its first, hexadecimal field.
     */
    private static final int START = 0x02000000, OPEN = 0x03000000, TURN = 0x04000000, FIRED = 0x09000000,
        PLAIN = 0x15000000, PATH = 0x17000000;

    /** Handled actions, in order. */
    private final List<Integer> log = new ArrayList<Integer>();

    /** A 6 x 6 match; mode 3 lets the test place and fire for both sides. */
    private void match(int mode, int[] army0, int[] army1)
    {
        Device.gameMode = mode;
        Device.specialsOn = true;
        Device.setType(0, 0);
        Device.setType(1, 3);
        Device.setArmy(0, army0);
        Device.setArmy(1, army1);
        int[][] grid = new int[6][6];
        // One zero-filled 6 x 6 array is passed as both grids.
        Device.setup(new int[] { 0, 0, 6, 6, 6, 6 }, grid, grid, true, true);
        // reset then init start a fresh match from the settings above, so a test can call match
        // again partway through, as the second battle() in shotsMissHitAndDestroy does.
        Device.reset();
        Device.init();
    }

    /** GameScreen2's loop: every pending action is marked, then handled. */
    private void handle()
    {
        while (Device.hasPendingActions())
        {
            int action = Device.nextAction();
            // Each action is marked before anything else is checked; the loop only ends once
            // Device reports nothing pending, so anything queued during handling is drained in the
            // same call.
            Device.markAction(action, true);
            log.add(action);
            // Masking off the low 24 bits leaves the type byte in place, so it compares with the
            // constants without a shift.
            int type = action & ~0xffffff;
            if (type == TURN)
            {
                // the two-player hand-over needs both
                assertFalse(Device.isLocked);
                assertEquals(-1, Device.cursor);
            }
            // After FIRED the item is cleared to -1, which shotsMissHitAndDestroy reads back from
            // items[0]; after PLAIN it is set to code 0.
            if (type == FIRED)
                Device.setItem(-1);
            if (type == PLAIN)
                Device.setItem(0);
        }
    }

    /** Frames with nothing left to handle: the match moves on. */
    private void frames(int n)
    {
        while (n-- > 0)
        {
            // Draining comes before each advance, so an advance never runs with actions left
            // unhandled; n counts advances.
            handle();
            Device.advance();
        }
    }

    /** Screen 6 or 5: the cursor keys move the anchor to x, y. */
    private void aim(int x, int y)
    {
        int s = Device.currentIndex();
        // The cursor moves by the difference from the current side's anchor, which makes aim
        // absolute; moveCursor clamps, so a move of -9, 99 from the start lands on 0, 5.
        Device.moveCursor(x - Device.anchorX[s], y - Device.anchorY[s]);
    }

    private boolean place(int x, int y, int rotation)
    {
        aim(x, y);
        // Index 1 of the current piece's pieceTable row holds its rotation; flip is called at most
        // once.
        if (Device.pieceTable[Device.currentIndex()][1] != rotation)
            Device.flip();
        // placeUnit returns false both when it refuses the piece and when it takes it with units
        // still left, so tests check unitCounts to tell these apart; it returns true once the last
        // unit is down, and again on a further call.
        return Device.placeUnit();
    }

    /** Screen 5: the turn's start is handled, then an item, the aim, confirm. */
    private void fire(int x, int y, int code)
    {
        // Clearing first makes decoded() show only this turn: the actions pending at the turn's
        // start, then those the shot queues.
        log.clear();
        handle();
        Device.setItem(code);
        aim(x, y);
        Device.fire();
        handle();
    }

    /** Type, param and value of each logged action, decoded as GameScreen2 does. */
    private String decoded()
    {
        StringBuffer b = new StringBuffer();
        // Example: OPEN | 7 << 12 | 9 prints as 3/7/9, with the type in hex and the param and
        // value in decimal, so type 0x15 prints as 15.
        for (int a : log)
            b.append(Integer.toHexString((a & ~0xffffff) >>> 24)).append('/').append((a & 0xfff000) >> 12).append('/')
                .append(a & 0xfff).append(' ');
        return b.toString().trim();
    }

    /** Two players: a kind-1 unit of side 0 at 5,5, side 1's units at x 0 on rows 0, 2, 4; battle begins. */
    private void battle(int[] army1)
    {
        // Mode 3 lets the test place side 1's units as well; side 0's army is a single unit,
        // placed at 5,5.
        match(3, new int[] { 0, 1, 0, 0, 0 }, army1);
        frames(2);
        assertTrue(place(5, 5, 0));
        frames(3);
        assertEquals(1, Device.currentIndex());
        for (int y = 0; Device.currentUnit() != -1; y += 2)
            place(0, y, 0);
        frames(3);
        assertEquals(1, Device.getPhase());
    }

    @Test
    public void placementKeepsUnitsInsideTheFieldAndApart()
    {
        // Side 0 gets one unit of kind 2 and one of kind 4; side 1 gets one of kind 1.
        match(0, new int[] { 0, 0, 1, 0, 1 }, new int[] { 0, 1, 0, 0, 0 });
        frames(2);
        assertEquals("2/0/0 4/0/0", decoded());
        // kind 4 comes first, four cells along x
        assertEquals(0, Device.currentUnit());
        assertEquals(2, Device.getRemaining());
        assertEquals(4, Device.pieceTable[0][2]);
        assertEquals(1, Device.pieceTable[0][3]);

        Device.moveCursor(-9, 99);
        assertEquals(0, Device.anchorX[0]);
        assertEquals(5, Device.anchorY[0]);
        // At x 3 a four-cell piece would need x 3 to 6 on a field that ends at x 5, so it is
        // refused and nothing is counted.
        assertFalse(place(3, 0, 0));
        assertEquals(0, Device.unitCounts[0]);
        assertFalse(place(2, 0, 0));
        assertArrayEquals(new int[] { 4, 2, 0, 0, 0, 0 }, Device.units[0][0]);
        assertEquals(1, Device.cellUnits[0][0][5]);
        assertEquals(0, Device.cellUnits[0][0][1]);

        // the kind-2 unit across the first one is refused, beside it taken
        assertEquals(2, Device.pieceTable[0][2]);
        // Rotation 1 runs along y: at 3,0 it would cover a cell of the first unit, and at 5,5 it
        // would leave the field.
        assertFalse(place(3, 0, 1));
        assertFalse(place(5, 5, 1));
        assertEquals(1, Device.unitCounts[0]);
        assertTrue(place(0, 0, 1));
        assertEquals(2, Device.unitCounts[0]);
        assertEquals(1, Device.cellUnits[0][0][2]);
        assertEquals(2, Device.cellUnits[0][1][0]);
        assertEquals(-1, Device.currentUnit());
        assertTrue(Device.placeUnit());
    }

    @Test
    public void shotsMissHitAndDestroy()
    {
        battle(new int[] { 0, 0, 1, 0, 0 });
        // Side 1's single unit lies at x 0, so side 0's shot at 5,5 misses.
        fire(5, 5, 0);
        assertEquals("9/325/0 10/325/1", decoded());
        assertTrue(Device.isLocked);
        assertFalse(Device.canFire());
        // 0x09 clears the item; the shape stays for the view
        assertEquals(-1, Device.items[0]);
        assertEquals(1, Device.pieceTable[0][2]);

        // no second shot in a turn
        Device.fire();
        assertFalse(Device.hasPendingActions());
        frames(2);
        assertEquals(1, Device.currentIndex());
        assertTrue(Device.canFire());
        // Side 1 fires at 5,5, where side 0's only unit stands; the hit takes that unit and the
        // match goes to side 1.
        fire(5, 5, 0);
        assertEquals("3/0/0 4/1/1 9/325/0 11/325/0 12/0/0 20/0/1", decoded());
        assertEquals(1, Device.getWinner());

        battle(new int[] { 0, 0, 1, 0, 0 });
        // The second battle starts afresh, and this shot hits side 1's unit at 0,0.
        fire(0, 0, 0);
        assertEquals("9/0/0 11/0/1", decoded());
        assertEquals(2, Device.getCellFlags(0, 0, 1));
        assertEquals(0, Device.getCellFlags(1, 0, 1));
        frames(2);
        fire(0, 0, 0);
        frames(2);

        // a revealed aim is refused and the turn stays
        fire(0, 0, 0);
        assertEquals("3/0/0 15/0/0 4/1/0 6/0/0", decoded());
        assertTrue(Device.canFire());
        // This second hit destroys the two-cell unit, leaving side 1 with no living total.
        fire(1, 0, 0);
        assertEquals("9/64/0 11/64/1 12/0/1 20/0/0", decoded());
        assertEquals(6, Device.getCellFlags(0, 0, 1));
        assertEquals(0, Device.getTotal(1));
        assertEquals(0, Device.living[1][2]);

        // screen 10: attacks, units destroyed, hits per cell fired at
        assertEquals(2, Device.counts[0]);
        assertEquals(1, Device.counts[8]);
        assertEquals(1, Device.counts[5]);
        // Counts start over with match(), so only the second battle is measured: side 0's two
        // accepted shots both hit, while side 1's one shot at 0,0 missed.
        assertEquals(100, Device.getPercent(0));
        assertEquals(0, Device.getPercent(1));
    }

    @Test
    public void specialsNeedTheChargeAndTheirKind()
    {
        battle(new int[] { 0, 0, 1, 1, 0 });
        assertEquals(10, Device.charge[0]);
        assertFalse(Device.canUse(0, 22));
        assertFalse(Device.hasSpecial());
        assertTrue(Device.canUse(0, 0));
        // After side 0's turn and side 1's turn, the charge reads 60, so those two turns added 5
        // in all.
        Device.charge[0] = 55;
        fire(3, 3, 0);
        frames(2);
        fire(3, 3, 0);
        frames(2);
        assertEquals(60, Device.charge[0]);
        assertTrue(Device.hasSpecial());
        // side 0 has a kind-1 unit (57), no kind 2 (24) or kind 3 (5)
        assertTrue(Device.canUse(0, 57));
        assertFalse(Device.canUse(0, 24));
        assertFalse(Device.canUse(0, 5));
        assertTrue(Device.canUse(0, 128));

        // Firing code 22 spends the whole charge, leaving 0.
        fire(1, 2, 22);
        assertEquals("3/0/0 15/0/0 4/1/0 9/66/22 11/2/1 11/66/1 12/1/1 10/130/1", decoded());
        assertEquals(0, Device.charge[0]);
        assertFalse(Device.canUse(0, 22));
        Device.charge[0] = 60;
        // With the charge restored, switching specialsOn off is enough to make hasSpecial false.
        Device.specialsOn = false;
        assertFalse(Device.hasSpecial());
    }

    @Test
    public void theComputerPlacesAndFiresThroughBoardPlanner()
    {
        // Side 1's four units of kinds 2, 2, 3 and 4 cover 11 cells, placed by the computer during
        // the frames that follow.
        match(0, new int[] { 0, 1, 0, 0, 0 }, new int[] { 0, 0, 2, 1, 1 });
        frames(2);
        assertTrue(place(5, 5, 0));
        frames(6);
        assertEquals(4, Device.unitCounts[1]);
        int cells = 0;
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 6; x++)
                cells += Device.cellUnits[1][y][x] == 0 ? 0 : 1;
        assertEquals(11, cells);
        assertEquals(1, Device.getPhase());
        assertEquals(4, Device.totals[5]);
        assertEquals(1, Device.turnCount);

        fire(0, 0, 0);
        frames(3);
        log.clear();
        handle();
        int shot = 0;
        // The computer's shot is queued after a run of PATH actions; the loop stops on the first
        // action of another type.
        while ((log.get(shot) & ~0xffffff) == PATH)
            shot++;
        assertTrue(shot > 0);
        // The mask 0xff000fff keeps the type and value and drops the param, so the shot carries
        // value 0.
        assertEquals(FIRED, log.get(shot) & 0xff000fff);
        // the path ends on the aim with strength 1000
        assertEquals(log.get(shot) & 0xfff000 | PATH | 1000, (int) log.get(shot - 1));
        assertEquals(1, Device.counts[5]);
        int revealed = 0;
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 6; x++)
                revealed += Device.isRevealed(x, y, 0) ? 1 : 0;
        assertEquals(Device.counts[7], revealed);
    }

    @Test
    public void theSaveReadsBackAsWritten() throws Exception
    {
        battle(new int[] { 0, 0, 1, 1, 0 });
        // The special shot, the manually queued OPEN action and the altered unit byte give the
        // save state that the read-back can tell apart from a fresh match.
        fire(0, 0, 24);
        Device.emit(OPEN, 7, 9);
        Device.units[1][0][4] = 96;
        byte[] saved = save();

        // A different match, mode and piece are set up so that readState must overwrite them,
        // which the later assertions on gameMode and pieceTable confirm.
        match(0, new int[] { 0, 4, 0, 0, 0 }, new int[] { 0, 0, 0, 0, 1 });
        Device.gameMode = 1;
        Device.setPiece(0, 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        Device.readState(in);
        // The int written after the Device block comes next and nothing follows it, so readState
        // consumes exactly what writeState produced.
        assertEquals(1234, in.readInt());
        assertEquals(0, in.available());
        // Writing the restored state again yields the same bytes.
        assertArrayEquals(saved, save());

        assertEquals(3, Device.gameMode);
        // The OPEN action queued before saving is restored as the next pending action, in the same
        // word layout.
        assertEquals(OPEN | 7 << 12 | 9, Device.nextAction());
        assertEquals(2, Device.getCellFlags(1, 0, 1));
        assertEquals(1, Device.cellUnits[1][0][0]);
        assertEquals(96, Device.units[1][0][4]);
        assertEquals(5, Device.getScore(1));
        assertEquals(9, Device.pieceTable[0][2]);
        assertTrue(Device.isLocked);
        assertEquals(0, Device.currentIndex());
    }

    /** GameScreen2's order: the Device block, then its own ints. */
    private byte[] save() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Device.writeState(out);
        out.writeInt(1234);
        return bytes.toByteArray();
    }
}
