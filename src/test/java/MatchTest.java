import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The grid match of map mode as the player meets it: a job of the main menu started through the
 * shell, GameScreen2 fed keys and steps as GameScreen feeds it, with BoardPlanner as the computer.
 * Side 0 is the local player; the computer is side 1.
 */
public class MatchTest
{
    /**
     * One Play per test; the static game state is cleared before each test by reset.
     */
    private final Play p = new Play();

    @Before
    public void reset()
    {
        Play.reset();
    }

    /** Boots to the main menu; played sets flag 0 of the settings: the tutorial has run. */
    private void boot(boolean played) throws Exception
    {
        p.boot();
        if (played)
            GameStateBase.stateFlags[6] |= 1;
    }

    /**
     * From the main menu, the job of a slot (1 mode 0, 2 mode 1, 3 two players); its random draws
     * (types, the computer's placement and shots) come from seed.
     */
    private void start(int slot, long seed)
    {
        p.start(slot);
        // The seed is set once the job is running, so the draws made after that follow it.
        GameStateBase.random = new Random(seed);
    }

    /**
     * Steps until the game waits for a key: a screen above 5 (placement 6, a message 13, the
     * hand-over 15, the army 27, the result 9 ...), or screen 5 ready for the local side's shot.
     */
    private int next()
    {
        // 5000 steps of 40 ms each, about 200 s of game time, before the test gives up.
        for (int i = 0; i < 5000; i++)
        {
            int s = GameScreen2.instance.getScreenId();
            // Screen 5 alone is not enough: it must also be the local side's turn, with no lock,
            // no pending action, no banner and no effect still playing.
            if (s > 5 || s == 5 && Device.canFire() && Device.currentIndex() == Device.holder && !Device.isLocked
                && !Device.hasPendingActions() && !Overlay.isActive() && !Overlay.isBusy(true))
                return s;
            p.steps(1);
        }
        fail("the game asks for no key");
        // fail throws, so this return only satisfies the compiler.
        return -1;
    }

    /** next(), confirming messages and hints (13) and the army screen (27) on the way. */
    private int skip()
    {
        int s;
        while ((s = next()) == 13 || s == 27)
            p.press(Canvas.KEY_NUM5);
        return s;
    }

    /** Screen 6: the current side's units, longest first, go in rows from the top left corner. */
    private void place()
    {
        assertEquals(6, skip());
        // The first fire places the first unit at the top left; each row down is one 8 press, and
        // the next fire places the next unit.
        p.press(Canvas.KEY_NUM5);
        for (int row = 1; GameScreen2.instance.getScreenId() == 6; row++)
        {
            // The loop runs until placement leaves screen 6; running out of rows first fails.
            assertTrue("the army fits in rows", row < Device.rows);
            p.press(Canvas.KEY_NUM8);
            p.press(Canvas.KEY_NUM5);
        }
    }

    /** Screen 5: the cursor keys move the current side's aim to x, y. */
    private void aim(int x, int y)
    {
        assertEquals(5, skip());
        int side = Device.currentIndex();
        // One press per cell, and signum picks the direction: from anchor 1 to x 3 is two presses
        // of 6.
        for (int i = x - Device.anchorX[side]; i != 0; i -= Integer.signum(i))
            p.press(i > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        for (int i = y - Device.anchorY[side]; i != 0; i -= Integer.signum(i))
            p.press(i > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        assertEquals(x, Device.anchorX[side]);
        assertEquals(y, Device.anchorY[side]);
    }

    /** The local side's shot at x, y of the other field; the shot is taken. */
    private void fire(int x, int y)
    {
        aim(x, y);
        p.press(Canvas.KEY_NUM5);
        // canFire going false shows the shot was taken.
        assertFalse(Device.canFire());
    }

    /** Fires at every cell of a unit record of the computer: kind (= length), x, y, rotation. */
    private void sink(int[] unit)
    {
        for (int c = 0; c < unit[0]; c++)
            fire(unit[1] + c * (1 - unit[3]), unit[2] + c * unit[3]);
    }

    /** The computer's first unit of that kind. */
    private int[] unit(int kind)
    {
        assertEquals(5, skip());
        // No bound check: with no unit of that kind the loop runs off the array and throws.
        for (int i = 0;; i++)
            if (Device.units[1][i][0] == kind)
                return Device.units[1][i];
    }

    /** The texts of the panel that screen shows. */
    private String[] texts(int screen) throws Exception
    {
        return Play.texts(GameScreen2.instance.menus[screen]);
    }

    @Test
    public void matchAgainstTheComputerEndsOnItsResultAndStatistics() throws Exception
    {
        boot(true);
        start(2, 1);
        place();
        assertEquals(5, skip());
        assertEquals(4, Device.unitCounts[1]);
        for (int i = 0; i < 4; i++)
            sink(Device.units[1][i]);
        assertEquals(9, next());
        assertEquals("Well played!", texts(9)[0]);
        p.command(1004);
        assertEquals(10, next());
        // ten shots, all hits; the computer's nine all missed
        assertEquals("[Your army, Shots: 10, Units sunk: 4, Hit rate: 100%, Army 4, Shots: 9, Units sunk: 0, Hit rate: 0%]",
            Arrays.toString(Arrays.copyOf(texts(10), 8)));
    }

    @Test
    public void twoPlayersHandTheDeviceOverAtEachTurn() throws Exception
    {
        boot(true);
        // the two players' setup from row 1 (four units) to row 2 (six)
        options(3);
        start(3, 1);
        assertEquals("Player 1", handOver());
        place();
        assertEquals(6, Device.unitCounts[0]);
        assertEquals("Player 2", handOver());
        place();
        assertEquals("Player 1", handOver());
        fire(0, 0);
        assertEquals("Player 2", handOver());
        assertEquals(1, Device.currentIndex());
        assertEquals(5, skip());
    }

    /** Screen 15 names the player who takes the device; the fire key closes it. */
    private String handOver() throws Exception
    {
        assertEquals(15, skip());
        String name = texts(15)[0];
        p.press(Canvas.KEY_NUM5);
        return name;
    }

    @Test
    public void theTutorialEndsOnThePlayersOwnLastHit() throws Exception
    {
        // flag 0 clear: the first match runs the tutorial; seed 7: the computer's first shot hits
        boot(false);
        start(1, 7);
        place();
        assertEquals(4, Device.gameMode);
        int[] enemy = unit(2);
        int x = enemy[1], y = enemy[2], along = 1 - enemy[3];
        // a miss beside the enemy's one unit
        fire((x + 1 - along) % 5, (y + along) % 5);
        assertEquals(5, skip());
        // the computer's hit, which the tutorial must not count as the player's
        assertEquals(1, Device.counts[6]);
        fire(x, y);
        skip();
        assertEquals("the tutorial goes on after the first hit", 4, Device.gameMode);
        // the last hit ends it: the new match saved at its start resumes, placement first
        fire(x + along, y + 1 - along);
        assertEquals(6, skip());
        assertEquals(0, Device.gameMode);
    }

    @Test
    public void aHintShowsOnceNotAgain() throws Exception
    {
        boot(true);
        start(1, 1);
        place();
        int[] one = unit(1);
        fire(one[1], one[2]);
        // the computer's turn starts with a unit lost: hint 6
        assertEquals(13, next());
        assertEquals("An enemy unit was sunk.", texts(13)[0]);
        p.press(Canvas.KEY_NUM5);
        // the next computer turn starts with that unit still lost, and no hint
        fire((one[1] + 1) % Device.cols, one[2]);
        assertEquals(5, next());
    }

    /** From the main menu, Options: the match settings of those slots switched once, then back. */
    private void options(int... slots)
    {
        p.choose(5);
        p.reach(GameScreen.OPTIONS);
        for (int slot : slots)
        {
            p.choose(slot);
            p.reach(GameScreen.OPTIONS);
        }
        // Command 5 leaves Options for the main menu.
        GameState.key(3, 5);
        p.reach(GameScreen.MAIN);
    }

    /** The local side's shot at the first cell of the other field with no unit, not fired at. */
    private void miss()
    {
        for (int i = 0;; i++)
            if (Device.cellUnits[1][i / Device.cols][i % Device.cols] == 0 && !Device.revealed[1][i / Device.cols][i % Device.cols])
            {
                fire(i % Device.cols, i / Device.cols);
                return;
            }
    }

    @Test
    public void specialShotsSwitchedOnInOptionsFireAnItem() throws Exception
    {
        boot(true);
        options(2);
        start(1, 1);
        place();
        // each turn charges the specials by 10, up to the 60 they need
        for (int i = 0; i < 6; i++)
            miss();
        aim(4, 4);
        // The star key opens the item screen, 7.
        p.press(Canvas.KEY_STAR);
        assertEquals(7, next());
        // the second item, a line of three
        p.press(Canvas.KEY_NUM8);
        p.press(Canvas.KEY_NUM5);
        int cells = Device.counts[2];
        p.press(Canvas.KEY_NUM5);
        assertFalse(Device.canFire());
        // The line of three adds 3 cells to counts[2].
        assertEquals(cells + 3, Device.counts[2]);
    }
}
