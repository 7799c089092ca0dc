/*
 * Tests GameStateBase's screen stack, its fixed-step tick, its held-key repeat, GameScreen2's
 * staged loading and the save records. Rec is a subclass of the base that logs what the base
 * passes to its hooks: built screens, run steps, repeat events and saves. Each test reads those
 * logs after driving the public calls. Emu.init runs once for the class, before any font or Rec is
 * made.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameStateBaseTest
{
    /**
     * Records what GameStateBase hands to its subclass; GameScreen2 is the game's one subclass.
     */
    static final class Rec extends GameStateBase
    {
        /**
         * Each buildScreen call appends the screen id, followed by "r " when restart is true or by
         * a space otherwise. The stack test compares this whole string.
         */
        StringBuffer loads = new StringBuffer();
        /**
         * Counts updateScreen calls, so it holds the number of fixed steps that tick has run.
         */
        int steps;
        /**
         * Only type 2 key events count here. The test expects them from the base's own timer while
         * a key is held.
         */
        int repeats;
        /**
         * Counts saveState calls. The stack test expects one each time the last screen leaves the
         * stack.
         */
        int exits;

        Rec() throws Exception
        {
            super( font(), font(), font(), font() );
        }

        protected void buildScreen( int screen, boolean restart )
        {
            loads.append( screen ).append( restart ? "r " : " " );
        }

        protected void onSizeChanged()
        {
        }

        protected void handleScreenKey( int screen, int type, int code )
        {
            if ( type == 2 )
                repeats++;
        }

        protected void updateScreen( int screen, int ms )
        {
            steps++;
        }

        protected void drawScreen( int screen )
        {
        }

        public int countLoadSteps( boolean game )
        {
            return 0;
        }

        public void runLoadStep( boolean game, int index )
        {
        }

        protected void saveState()
        {
            exits++;
        }
    }

    static BitmapFont font() throws Exception
    {
        // The tests only need a font object to hand over. This builds one from the platform
        // default font in white, with null for the first two arguments.
        return new BitmapFont( null, null, Font.getDefaultFont(), 0xFFFFFF, 0 );
    }

    @BeforeClass
    public static void setUp()
    {
        Emu.init();
    }

    @Test
    public void stackPushesPopsAndExitsOnTheLastPop() throws Exception
    {
        Rec g = new Rec();
        g.enterState( 0 );
        g.enterState( 5 );
        g.enterState( 7 );
        g.enterState( 9 );
        // The stack is 0, 5, 7, 9. Closing 9 rebuilds 7 with restart set, which logs "7r ".
        g.closeScreen();
        assertEquals( 7, g.getScreenId() );
        // The top itself is never matched.
        assertTrue( g.isOnStack( 5 ) );
        assertFalse( g.isOnStack( 7 ) );
        // popTo(5) leaves 0, 5 and rebuilds 5 as "5r ". changeScreen then swaps 5 for 6 without
        // restart, and closeScreen returns to "0r ".
        g.popTo( 5 );
        assertEquals( 2, g.getStackDepth() );
        g.changeScreen( 6 );
        g.closeScreen();
        assertEquals( "0 5 7 9 7r 5r 6 0r ", g.loads.toString() );
        // With no command or exit pending, tick returns 0.
        assertEquals( 0, g.tick( 40 ) );

        // Set so the test can see the final pop clear it.
        GameState.running = true;
        // Closing the only screen calls saveState once. The next tick then returns 3, and only
        // once.
        g.closeScreen();
        assertEquals( 1, g.exits );
        assertFalse( GameState.running );
        assertEquals( 3, g.tick( 40 ) );
        assertEquals( 0, g.tick( 40 ) );

        // popTo(0) leaves from any depth.
        g.enterState( 0 );
        g.enterState( 4 );
        g.popTo( 0 );
        assertEquals( 2, g.exits );
        assertEquals( 3, g.tick( 40 ) );
    }

    @Test
    public void tickRunsFixedStepsAndDropsTheBacklog() throws Exception
    {
        Rec g = new Rec();
        g.enterState( 0 );
        // 20 ms is less than the 40 ms step, so no step runs yet. The second 20 completes one.
        g.tick( 20 );
        g.tick( 20 );
        assertEquals( 1, g.steps );
        // At most 5 steps per call; the rest of the second is dropped, not caught up.
        g.tick( 1000 );
        assertEquals( 6, g.steps );
        g.tick( 40 );
        assertEquals( 7, g.steps );
        // The transition grows 40 per step run (7 × 40 = 280). The dropped part of the 1000 ms
        // adds nothing.
        assertEquals( 7 * 40, g.transition );

        // Commands 9 and 13 come back from the next tick instead of a step.
        g.handleKey( 3, 9 );
        // Type 3 is a command. A tick that returns a command runs no step, which is why steps
        // stays at 7.
        assertEquals( 1, g.tick( 40 ) );
        g.handleKey( 3, 13 );
        assertEquals( 2, g.tick( 40 ) );
        assertEquals( 7, g.steps );
    }

    @Test
    public void heldKeyRepeatsAfter500ThenEvery100() throws Exception
    {
        Rec g = new Rec();
        g.enterState( 0 );
        g.handleKey( 0, Canvas.KEY_NUM2 );
        // 12 ticks of 40 ms is 480 ms, short of 500, so no repeat yet. The 13th tick reaches 520.
        for ( int i = 0; i < 12; i++ )
            g.tick( 40 );
        assertEquals( 0, g.repeats );
        g.tick( 40 );
        assertEquals( 1, g.repeats );
        // The platform's own repeats are not passed on.
        g.handleKey( 2, Canvas.KEY_NUM2 );
        g.tick( 40 );
        g.tick( 40 );
        assertEquals( 1, g.repeats );
        // After the repeat at 520 ms, the ticks at 560 and 600 stay under 100 ms, and 640 gives
        // the next repeat.
        g.tick( 40 );
        assertEquals( 2, g.repeats );
        // Type 1 is the release. After it, 30 more ticks (1200 ms) add no repeat.
        g.handleKey( 1, Canvas.KEY_NUM2 );
        for ( int i = 0; i < 30; i++ )
            g.tick( 40 );
        assertEquals( 2, g.repeats );
    }

    @Test
    public void gameScreenLoadsInCountedStages() throws Exception
    {
        // A fresh start: no images and no coin-toss screens yet (a game booted by another test
        // leaves both).
        ScreenPainter.images = null;
        GameFlow.active = false;
        // DCSkull sets these up before the game loads.
        GameState.screens = new ScreenManager();
        MenuList.titleFont = MenuList.textFont = MenuList.boldFont = font();
        GameScreen2 gs = new GameScreen2( font(), font(), font(), font() );
        int n = gs.getLoadStepCount();
        // 7 + 2 fixed, 360 images + 4 dynamic, 6 coin-toss screens.
        assertEquals( 9 + 364 + 6, n );
        // The steps run in index order, as the loader runs them.
        for ( int i = 0; i < n; i++ )
            gs.loadStep( i );
        assertEquals( 1, gs.getStackDepth() );
        assertEquals( 0, gs.getScreenId() );
        assertNotNull( GameFlow.menus[9] );
        assertNotNull( ScreenPainter.images[365] );
        // The 6 coin-toss steps drop out of the count once those screens exist.
        assertEquals( n - 6, gs.getLoadStepCount() );
    }

    @Test
    public void recordsAreReadBack() throws Exception
    {
        // Save: the base stack goes first, 13 ints.
        Rec g = new Rec();
        g.enterState( 0 );
        g.enterState( 16 );
        g.enterState( 33 );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        g.writeState( new DataOutputStream( bytes ) );
        // 13 ints of 4 bytes each make 52 bytes.
        assertEquals( 52, bytes.size() );
        g.setSaveData( bytes.toByteArray() );
        // Stores the bytes in the records, where a new Rec made later can see them.
        g.writeRecords();

        Rec h = new Rec();
        assertTrue( h.isSaveAvailable() );
        h.readState( h.openSaveStream(), true );
        assertEquals( 3, h.getStackDepth() );
        assertEquals( 33, h.getScreenId() );
        // Without restore the stack is kept.
        Rec k = new Rec();
        k.enterState( 4 );
        k.readState( h.openSaveStream(), false );
        assertEquals( 4, k.getScreenId() );

        // Clears the save. writeRecords then stores that state, so a fresh Rec finds no save.
        h.resetSave( null );
        assertFalse( h.isSaveAvailable() );
        h.writeRecords();
        assertFalse( new Rec().isSaveAvailable() );
    }
}
