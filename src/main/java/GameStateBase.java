/*
 * Runs an abstract screen framework. Subclasses supply the build, key, update, draw, save and
 * load-step hooks, while the base owns a bounded stack of integer screen ids and decides when each
 * hook runs. Input arrives through handleKey, time through tick and drawing through paint, and all
 * three do nothing until the stack holds an entry; loadStep creates that entry at the end of its
 * fixed steps. Save and settings records are held as raw byte arrays, read back through stream
 * wrappers and written out on exit. Screen 43 forwards keys and refreshes to the GameFlow
 * coin-toss menus that loadStep builds.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps a stack of screen states, runs fixed-step timing and hold-to-repeat input for the top
 * state, and drives the incremental loading sequence through getLoadStepCount and loadStep.
 */
public abstract class GameStateBase 
{
    /**
     * Wraps the current save bytes in a new stream on each call, so every reader starts at offset
     * 0. Returns null when saveData is null (for example after resetSave), so callers must check
     * before reading.
     */
    protected final DataInputStream openSaveStream()
    {
        if ( saveData != null )
        {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( saveData );
            return new DataInputStream( byteArrayInputStream );
        }
        return null;
    }

    /**
     * Works like openSaveStream but over the settings bytes, and returns null whenever
     * settingsData is null.
     */
    protected final DataInputStream openSettingsStream()
    {
        if ( this.settingsData != null )
        {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( this.settingsData );
            return new DataInputStream( byteArrayInputStream );
        }
        return null;
    }

    protected final boolean isSaveAvailable()
    {
        return saveData != null;
    }

    /**
     * Replaces only the in-memory bytes; nothing reaches storage until writeRecords runs.
     */
    protected final void setSettingsData( byte[] data )
    {
        this.settingsData = data;
    }

    /**
     * Replaces only the in-memory bytes; closeScreen writes them out when the last state is
     * popped.
     */
    protected final void setSaveData( byte[] data )
    {
        this.saveData = data;
    }

    /**
     * Drops the save data; the record goes on the next writeRecords.
     */
    protected final void resetSave( String s )
    {
        saveData = null;
    }

    /**
     * Writes both records even when one is null. Called from closeScreen when the last state is
     * popped.
     */
    public final void writeRecords()
    {
        // The save record goes first, then settings, and each array is passed to saveBytes as it
        // stands.
        ResourceLoader.saveBytes( "GAME_SAVE", saveData );
        ResourceLoader.saveBytes( "GAME_SETS", settingsData );
    }

    /**
     * Fonts reach ScreenPainter before ensureInit, and both records are read only here, so later
     * changes live in memory until writeRecords.
     */
    public GameStateBase( BitmapFont fontA, BitmapFont fontB, BitmapFont fontC, BitmapFont fontD )
    {
        // stateFlags is static, so every construction replaces the array shared by all instances.
        stateFlags = new int[ 21 ];
        ScreenPainter.setFonts( fontA, fontB, fontC, fontD );
        ensureInit();
        saveData = ResourceLoader.loadBytes( "GAME_SAVE" );
        settingsData = ResourceLoader.loadBytes( "GAME_SETS" );
    }

    /**
     * Runs once until resetState clears initialized. ScreenPainter gets imageSlots (367) image
     * slots and menus gets screenCount (47) slots.
     */
    private void ensureInit()
    {
        if ( !initialized )
        {
            initialized = true;
            // Image slots and the menus table are created only when missing, so a second instance
            // reuses those already allocated.
            if ( ScreenPainter.images == null )
                ScreenPainter.init( imageSlots );
            if ( menus == null )
                menus = new MenuList[screenCount];
        }
    }

    private boolean hasStack()
    {
        return stackTop > 0;
    }

    /**
     * Reads the top entry. Callers must ensure stackTop > 0, because on an empty stack index -1
     * throws ArrayIndexOutOfBoundsException.
     */
    public final int getScreenId()
    {
        return stack[stackTop-1];
    }

    protected final int getStackDepth()
    {
        return stackTop;
    }

    /**
     * Replaces the top entry in place, so the depth stays the same and the old screen cannot be
     * returned to. restartPending is not set, so buildScreen normally gets resumed=false.
     */
    protected final void changeScreen( int i )
    {
        stack[stackTop - 1] = i;
        restartScreen();
    }

    /**
     * Callers must keep the depth at most MAX_STACK (10); an eleventh push throws
     * ArrayIndexOutOfBoundsException.
     */
    protected final void enterState( int value )
    {
        stack[stackTop++] = value;
        restartScreen();
    }

    /**
     * Popping the last entry ends the app. justReturned makes the next tick return 3. saveState
     * runs before writeRecords, so data it stores through setSaveData is written out.
     */
    protected final void closeScreen()
    {
        if ( stackTop <= 1 )
        {
            stackTop = 0;
            justReturned = true;
            saveState();
            writeRecords();
            GameState.running = false;
        }
        else
        {
            // Marks the revealed state as resumed, so buildScreen gets resumed=true.
            restartPending = true;
            stackTop--;
            restartScreen();
        }
    }

    /**
     * Target 0 exits entirely. Otherwise the current top is discarded unchanged, then entries are
     * popped until the top equals target. For [0,5,7], popTo(5) leaves [0,5]. If target is absent
     * the loop stops at stackTop 0 without calling saveState.
     */
    protected final void popTo( int target )
    {
        if ( target == 0 )
        {
            // Forcing stackTop to 1 sends closeScreen into its exit branch whatever the current
            // depth.
            stackTop = 1;
            closeScreen();
        }
        else
        {
            // The pre-decrement discards the current top before the first comparison, so a target
            // that is only the current screen is never matched.
            while ( --stackTop > 0 )
            {
                if ( stack[stackTop - 1] == target )
                {
                    restartPending = true;
                    restartScreen();
                    return;
                }
            }
        }
    }

    protected final boolean isOnStack( int target )
    {
        // Starts at stackTop-2 and so skips the current top: it reports whether target lies
        // beneath the current screen. With depth 0 or 1 the loop does not run and the result is
        // false.
        for ( int idx = stackTop - 2; idx >= 0; --idx )
        {
            if ( stack[idx] == target )
                return true;
        }
        return false;
    }

    protected final void restartScreen()
    {
        // Clearing active first keeps handleKey and tick away from the screen hooks until
        // updateCurrent accepts the new id.
        active = false;
        updateCurrent();
    }

    private final synchronized void updateCurrent()
    {
        if ( !hasStack() ) return;
        int state = getScreenId();
        // Ids outside 0..menus.length-1 (47 slots when ensureInit allocates them) leave active
        // false, so that screen gets no keys or ticks.
        if ( state >= 0 && state < menus.length )
        {
            active = true;
            // transition restarts at 0 and grows in tick. holdValue is cleared so a key held
            // across the switch does not repeat into the new screen.
            transition = 0;
            // Read and cleared before buildScreen, so a screen change made inside buildScreen
            // starts with a fresh flag.
            boolean restart = restartPending;
            restartPending = false;
            holdValue = 0;
            buildScreen( state, restart );
            if ( needsRedraw() )
                ResourceLoader.clearState();
        }
    }

    public final synchronized void handleKey( int event, int code )
    {
        if ( !hasStack() ) return;
        // Event 3 codes are parked for tick, which turns code 9 into result 1 and code 13 into
        // result 2; the key still goes on below.
        if ( event == 3 ) pendingKey = code;
        // On screen 43 the key also goes to the GameFlow menu for GameFlow.state, passed in (code,
        // event) order.
        if ( getScreenId() == COIN_TOSS_SCREEN && GameFlow.menus[ GameFlow.state ] != null )
        {
            GameFlow.menus[ GameFlow.state ].handleKey( code, event );
        }
        // Event 2 stops here without touching the hold timer or the screen. Event 2 therefore
        // reaches handleScreenKey only through the repeats that tick generates.
        if ( event == 2 ) return;
        // Every other event cancels a running repeat. Only event 0 re-arms it, with the first
        // repeat after HOLD_DELAY (500 ms).
        holdTimer = 0;
        holdValue = 0;
        if ( event == 0 )
        {
            holdTimer = HOLD_DELAY;
            holdValue = code;
        }
        // The repeat is armed even while inactive, but the screen sees keys only after
        // updateCurrent has accepted its id.
        if ( !active ) return; 
        if ( stackTop <= 0 ) return;
        if ( getScreenId() < 0 ) return;
        handleScreenKey( getScreenId(), event, code );
    }

    public final int tick( int elapsed )
    {
        // Returns 3 once after the last state was closed, 1 or 2 for a parked key 9 or 13, and 0
        // otherwise.
        if ( justReturned )
        {
            justReturned = false;
            return 3;
        }
        if ( !hasStack() )
            return 0;
        // A parked key other than 9 or 13 is consumed and dropped here.
        if ( pendingKey != -1 )
        {
            int key = pendingKey;
            pendingKey = -1;
            if ( key == 9 )
                return 1;
            if ( key == 13 )
                return 2;
        }
        // Fixed-step loop: each pass moves tickPos forward by FRAME_TIME (40 ms) until it passes
        // timeAccum. Example: with tickPos 0 and elapsed 100, passes end at 40, 80 and 120, so
        // three updates run and tickPos ends 20 ms ahead.
        int iterations = MAX_TICKS_PER_FRAME;
        timeAccum += elapsed;
        // active and stackTop are checked again on each pass, so closing the last state inside
        // updateScreen stops the loop.
        while ( tickPos < timeAccum && active && stackTop > 0 )
        {
            // At most MAX_TICKS_PER_FRAME (5) updates run per call. After that tickPos jumps to
            // timeAccum and the backlog is dropped; with elapsed 1000 from equal values, five
            // updates run and the remaining 800 ms are skipped.
            if ( --iterations < 0 )
            {
                tickPos = timeAccum;
                break;
            }
            tickPos += FRAME_TIME;
            transition += FRAME_TIME;
            // Repeats fire on the frame grid. With a 500 ms delay the first repeat comes on the
            // 13th frame (520 ms). Each 100 ms interval then rounds up to every 3rd frame (120
            // ms).
            if ( holdValue != 0 )
            {
                holdTimer -= FRAME_TIME;
                if ( holdTimer <= 0 )
                {
                    handleScreenKey( getScreenId(), 2, holdValue );
                    holdTimer = HOLD_INTERVAL;
                }
            }
            updateScreen( getScreenId(), FRAME_TIME );
        }
        return 0;
    }

    private void checkScreenSize()
    {
        // onSizeChanged runs only when the reported size differs from the cached one; loadStep
        // sets screenWidth to -1 to force one call.
        if ( ResourceLoader.getScreenWidth() != screenWidth || ResourceLoader.getScreenHeight() != screenHeight )
        {
            screenWidth = ResourceLoader.getScreenWidth();
            screenHeight = ResourceLoader.getScreenHeight();
            onSizeChanged();
        }
    }

    public final void paint( Graphics g )
    {
        if ( !hasStack() ) return;
        checkScreenSize();
        ScreenPainter.begin( g, screenWidth, screenHeight );
        // refreshNeeded is cleared before the work, so one updateCommands causes at most one
        // refresh.
        if ( refreshNeeded )
        {
            refreshNeeded = false;
            // On screen 43 the refresh goes to GameFlow instead of the menus table.
            if ( getScreenId() == COIN_TOSS_SCREEN )
            {
                GameFlow.showCurrentMenu();
            }
            else if ( needsRedraw() )
            {
                ResourceLoader.clearState();
                MenuList fg = menus[getScreenId()];
                if ( fg != null )
                {
                    MenuList bg = menus[getScreenId()];
                    if ( bg != null )
                        bg.refresh();
                }
                // Commands at cursor and nextIndex are shown again only when the index is
                // nonnegative.
                if ( cursor >= 0 )
                    ResourceLoader.showCommand( cursor, 0 );
                if ( nextIndex >= 0 )
                    ResourceLoader.showCommand( nextIndex, 0 );
                // Storing the values just shown lets needsRedraw go false once nothing moves.
                // changed stays true while the screen has a MenuList.
                changed = fg != null;
                lastSelected = cursor;
                lastSecond = nextIndex;
            }
        }
        drawScreen( getScreenId() );
        // Cleared after drawScreen so no Graphics from this paint call is kept once paint returns.
        ScreenPainter.graphics = null;
    }

    private boolean needsRedraw()
    {
        // stackTop == 0 short-circuits, so getScreenId is never evaluated on an empty stack.
        return stackTop == 0
            || menus[getScreenId()] != null
            || changed
            || cursor != lastSelected
            || nextIndex != lastSecond;
    }

    public final void updateCommands()
    {
        // Only sets flags; the refresh itself happens in the next paint while the stack is
        // non-empty.
        changed = true;
        refreshNeeded = true;
    }

    public final void setEnabled( boolean flag )
    {
        enabled = flag;
    }

    /**
     * Layout is stackTop, 10 stack entries, timeAccum, tickPos: 13 ints, 52 bytes. readState must
     * read the same order.
     */
    protected final void writeState( DataOutputStream out ) throws IOException
    {
        out.writeInt( stackTop );
        for ( int idx = 0; idx < MAX_STACK; ++idx )
            out.writeInt( stack[idx] );
        out.writeInt( timeAccum );
        out.writeInt( tickPos );
    }

    protected final void readState( DataInputStream in, boolean restore ) throws IOException
    {
        // With restore false, the saved stackTop and the 10 stack entries (11 ints) are skipped.
        // The stream then lines up with the two timing ints, and the current stack is kept.
        if ( restore )
        {
            stackTop = in.readInt();
            for ( int idx = 0; idx < MAX_STACK; ++idx )
                stack[idx] = in.readInt();
        }
        else
        {
            for ( int idx = 0; idx < MAX_STACK + 1; ++idx )
                in.readInt();
        }
        timeAccum = in.readInt();
        tickPos = in.readInt();
    }

    /**
     * The 6 extra steps build the GameFlow screens. Step 5 sets GameFlow.active, so the count drops
     * by 6 afterwards.
     */
    public final int getLoadStepCount()
    {
        // getDynamicCount may latch extraLoaded here. Example: if countLoadSteps gives 4 fixed and
        // 2 dynamic steps, slot 6 is empty and GameFlow is inactive, the count is 11 + 362 + 6 =
        // 379.
        return getFixedCount() + getDynamicCount()
                + ( !GameFlow.active ? 6 : 0 );
    }

    /**
     * One loading step per index, 0 to getLoadStepCount()-1, taken in order. Fixed steps come
     * first: 0 sets up the screen, 1..6 load images 0..5, and the rest call runLoadStep(true,
     * index-7).
     */
    public final void loadStep( int index )
    {
        int fixed = getFixedCount();
        if ( index < fixed )
        {
            // i keeps the original index for the end-of-fixed check, because index is decremented
            // below.
            int i = index;
            if ( index == 0 )
            {
                ensureInit();
                screenWidth = -1;
                checkScreenSize();
                if ( ScreenPainter.imageIds == null )
                    ScreenPainter.imageIds = readIntArray( 458783 );
            }
            else
            {
                index--;
                if ( index < 6 )
                {
                    ScreenPainter.loadImage( index );
                }
                else
                {
                    runLoadStep( true, index - 6 );
                }
            }
            // buildScreen is not called here for the seeded screen; updateCurrent on the last
            // dynamic step builds it.
            if ( i + 1 == getFixedCount() )
            {
                updateCommands();
                // setChoice clears dirty, so a choice made before loading ends throws away any
                // stack read by readState and starts over from screen 0.
                if ( !dirty )
                {
                    stackTop = 0;
                }
                if ( stackTop == 0 )
                {
                    stackTop = 1;
                    stack[0] = 0;
                    restartPending = false;
                }
            }
        }
        else
        {
            // k counts from the first step past the fixed ones: dynamic steps come first, then the
            // 6 GameFlow steps.
            int k = index - fixed;
            int dyn = getDynamicCount();
            if ( k < dyn )
            {
                int m = k;
                // With extraLoaded, the first 0x168 (360) dynamic steps load images 6..365 before
                // the runLoadStep steps.
                if ( extraLoaded )
                {
                    if ( k < 0x168 )
                    {
                        ScreenPainter.loadImage( k + 6 );
                        return;
                    }
                    k -= 0x168;
                }
                runLoadStep( false, k );
                // m holds k before the 360 offset, so the completion check compares against the
                // full dynamic count. On that last step command 9 is shown and the top screen is
                // built.
                if ( m + 1 == getDynamicCount() )
                {
                    ResourceLoader.showCommand( 9, 0 );
                    updateCommands();
                    updateCurrent();
                }
            }
            else
            {
                // Screens shown by GameFlow
                int m = k - dyn;
                MenuList menu = new MenuList();

                if ( m == 0 )
                {
                    // Step 0 allocates the 10-entry GameFlow.menus table, so it must run before
                    // steps 1 to 5 store into it.
                    GameFlow.menus = new MenuList[ 10 ];

                    menu.setLayout( 0, 4, 3 );
                    menu.setTitle( ResourceLoader.getText( 50 ), null, 3 );

                    for ( int j = 0; j < 4; j++ )
                    {
                        menu.setItem( j, 0, "1", null, 1 );
                    }

                    menu.options[0] = 0;
                    menu.options[1] = 11;
                    GameFlow.menus[0] = menu;
                }
                else if ( m == 1 )
                {
                    // The coin animations load once and are shared by screens 2..9, so steps 2 and 3
                    // depend on step 1.
                    if ( GameFlow.tailsAnimation == null )
                    {
                        GameFlow.headsAnimation = new TextItem( Engine.loadTables( new int[]{ 458764 } ), true );
                        GameFlow.tailsAnimation = new TextItem( Engine.loadTables( new int[]{ 458765 } ), true );
                    }

                    // Slots 2 to 5 pair the two title texts with the animations: slots 2 and 4 use
                    // heads, 3 and 5 use tails, and all four set option 0 to 14.
                    String down = ResourceLoader.getText( 54 );
                    String up = ResourceLoader.getText( 55 );

                    menu.setLayout( 1, 1, 3 );
                    menu.setTitle( down, null, 3 );
                    menu.addContent( 0, 1, null, GameFlow.headsAnimation, 0 );
                    menu.options[0] = 14;
                    GameFlow.menus[2] = menu;

                    MenuList next = new MenuList();
                    next.setLayout( 1, 1, 3 );
                    next.setTitle( down, null, 3 );
                    next.addContent( 0, 1, null, GameFlow.tailsAnimation, 0 );
                    next.options[0] = 14;
                    GameFlow.menus[3] = next;

                    menu = new MenuList();
                    menu.setLayout( 1, 1, 3 );
                    menu.setTitle( up, null, 3 );
                    menu.addContent( 0, 1, null, GameFlow.headsAnimation, 0 );
                    menu.options[0] = 14;
                    GameFlow.menus[4] = menu;

                    menu = new MenuList();
                    menu.setLayout( 1, 1, 3 );
                    menu.setTitle( up, null, 3 );
                    menu.addContent( 0, 1, null, GameFlow.tailsAnimation, 0 );
                    menu.options[0] = 14;
                    GameFlow.menus[5] = menu;
                }
                else if ( m == 2 )
                {
                    // Slots 6 to 9 have no title and set option 0 to 1; slots 6 and 8 use heads, 7
                    // and 9 use tails.
                    menu.setLayout( 1, 1, 3 );
                    menu.setTitle( null, null, 3 );
                    menu.addContent( 0, 1, null, GameFlow.headsAnimation, 0 );
                    menu.options[0] = 1;
                    GameFlow.menus[6] = menu;

                    menu = new MenuList();
                    menu.setLayout( 1, 1, 3 );
                    menu.setTitle( null, null, 3 );
                    menu.addContent( 0, 1, null, GameFlow.tailsAnimation, 0 );
                    menu.options[0] = 1;
                    GameFlow.menus[7] = menu;
                }
                else if ( m == 3 )
                {
                    menu.setLayout( 1, 1, 3 );
                    menu.setTitle( null, null, 3 );
                    menu.addContent( 0, 1, null, GameFlow.headsAnimation, 0 );
                    menu.options[0] = 1;
                    GameFlow.menus[8] = menu;

                    menu = new MenuList();
                    menu.setLayout( 1, 1, 3 );
                    menu.setTitle( null, null, 3 );
                    menu.addContent( 0, 1, null, GameFlow.tailsAnimation, 0 );
                    menu.options[0] = 1;
                    GameFlow.menus[9] = menu;
                }
                else if ( m == 4 )
                {
                    menu.setLayout( 0, 2, 3 );
                    menu.setTitle( ResourceLoader.getText( 51 ), null, 3 );
                    menu.setItem( 0, 0, ResourceLoader.getText( 53 ), null, 1 );
                    menu.setItem( 1, 0, ResourceLoader.getText( 52 ), null, 0 );
                    menu.options[0] = 0;
                    menu.options[1] = 5;
                    GameFlow.menus[1] = menu;
                }
                else if ( m == 5 )
                {
                    // Width is 80% of the screen: a 240-pixel screen gives (240<<3)/10 = 192. The
                    // height allowed is the screen height minus two bar heights.
                    int w = ( ResourceLoader.getScreenWidth() << 3 ) / 10;
                    int maxH = 0;
                    int availH = ResourceLoader.getScreenHeight() - ( ResourceLoader.barHeight() << 1 );
                    // All 10 menus must exist by now, because setMode is called on each without a
                    // null check. The tallest height is then applied to every one, so all GameFlow
                    // screens share one box size.
                    for ( int n = GameFlow.menus.length; --n >= 0; )
                    {
                        GameFlow.menus[n].setMode( 5 );
                        int total = GameFlow.menus[n].getHeight( w, availH );
                        if ( total > maxH )
                            maxH = total;
                    }
                    for ( int n = GameFlow.menus.length; --n >= 0; )
                    {
                        GameFlow.menus[n].setPosition( w, maxH, false );
                    }
                    // Setting active last removes the 6 GameFlow steps from getLoadStepCount, so
                    // later loads skip them.
                    GameFlow.active = true;
                }
            }
        }
    }

    private int getFixedCount()
    {
        // The 7 covers step 0 plus the six image loads for slots 0 to 5.
        return 7 + countLoadSteps( true );
    }

    private int getDynamicCount()
    {
        // Once slot 6 is seen empty, extraLoaded latches true and the 360 image steps stay
        // counted. The dynamic count therefore does not shrink while slots 6 and up fill during a
        // load.
        if ( ScreenPainter.images[6] == null || extraLoaded )
        {
            extraLoaded = true;
            return 0x168 + countLoadSteps( false );
        }
        return countLoadSteps( false );
    }

    public void resetState()
    {
        // The next ensureInit then reallocates the image slots and the menus table; imageIds and
        // GameFlow data are kept.
        ScreenPainter.images = null;
        initialized = false;
        menus = null;
    }

    public void unloadScreen()
    {
        // Slots 0 to 5 from the fixed steps are kept and slots 6 to 366 are cleared.
        // getDynamicCount then finds slot 6 empty and counts the 360 image steps again.
        if ( ScreenPainter.images != null )
        {
            for ( int i = 6; i < imageSlots; i++ )
            {
                ScreenPainter.images[i] = null;
            }
        }
    }

    protected abstract void buildScreen( int screen, boolean resumed );

    protected abstract void onSizeChanged();

    protected abstract void handleScreenKey( int screen, int event, int code );

    protected abstract void updateScreen( int screen, int elapsed );

    protected abstract void drawScreen( int screen );

    public abstract int countLoadSteps( boolean fixed );

    public abstract void runLoadStep( boolean fixed, int index );

    protected abstract void saveState();

    /**
     * Number-pad 4 gives -1 and 6 gives +1; every other code gives 0.
     */
    public static final int mapHorizontalKey( int keyCode )
    {
        switch ( keyCode )
        {
        case Canvas.KEY_NUM4:
            return -1;
        case Canvas.KEY_NUM6:
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Number-pad 2 gives -1 and 8 gives +1; every other code gives 0.
     */
    public static final int mapVerticalKey( int keyCode )
    {
        switch ( keyCode )
        {
        case Canvas.KEY_NUM2:
            return -1;
        case Canvas.KEY_NUM8:
            return 1;
        default:
            return 0;
        }
    }

    public static final void playSound( int id )
    {
        // Ids out of range and entries of -1 play nothing, and nothing plays before soundIds is
        // assigned.
        if ( soundIds != null && id >= 0 && id < soundIds.length )
        {
            if ( soundIds[id] != -1 )
                ResourceLoader.playSound( soundIds[id], 1 );
        }
    }

    public static final int[] readIntArray( int resourceId )
    {
        try
        {
            // Resource layout: a short that is read and discarded, a short count, then count
            // big-endian ints. An IOException makes the method return null.
            DataInputStream dis = ResourceLoader.openResource( resourceId );
            dis.readShort();
            int count = dis.readShort();
            int[] arr = new int[count];
            for ( int i = 0; i < count; i++ )
            {
                arr[i] = dis.readInt();
            }
            dis.close();
            return arr;
        }
        catch ( IOException e )
        {
            return null;
        }
    }

    public final void setChoice( int choice )
    {
        // Clearing dirty makes the last fixed load step discard any restored stack and start from
        // screen 0.
        this.dirty = false;
        GameScreen2.pendingChoice = choice;
    }

    // General
    private static final int MAX_STACK = 10;

    private static final int MAX_TICKS_PER_FRAME = 5;

    private static final int HOLD_DELAY = 500;

    private static final int HOLD_INTERVAL = 100;

    /**
     * The step length in milliseconds: updateScreen always gets 40, and transition grows by 40
     * each step.
     */
    private static final int FRAME_TIME = 40;

    // Screen states
    private static final int COIN_TOSS_SCREEN = 43;

    // Fields
    protected static int[] stateFlags;

    public static Random random = new Random();

    /**
     * Indexed by the id given to playSound; an entry of -1 is skipped.
     */
    protected static int[] soundIds;

    // Data
    private byte[] saveData;
    private byte[] settingsData;

    // Input
    private int pendingKey = -1;
    /**
     * Static, so it is shared by all instances: closeScreen sets it and the next tick on any
     * instance clears it.
     */
    private static boolean justReturned;

    // Screen dimensions
    protected static int screenWidth;
    /**
     * The cached sizes are static, shared with subclasses and updated only by checkScreenSize.
     */
    protected static int screenHeight;

    // Items
    private int screenCount = 47;
    private int imageSlots = 367;
    /**
     * Indexed by screen id; a non-null entry makes needsRedraw true for that screen.
     */
    protected MenuList[] menus;
    private boolean initialized;

    // Stack
    private final int[] stack = new int[MAX_STACK];
    /**
     * Number of used stack entries. At 0, handleKey and paint return at once and tick returns 0
     * once any pending result 3 is given.
     */
    private int stackTop;

    // Timing
    private int timeAccum;
    private int tickPos;

    // State flags
    protected boolean active;
    private boolean restartPending;
    /**
     * Milliseconds since the top screen was last built, growing in 40 ms steps.
     */
    protected int transition;
    protected boolean enabled;
    protected boolean cheatMode;
    private boolean extraLoaded;

    // Selection
    protected int cursor;
    protected int nextIndex;
    protected boolean refreshNeeded;
    /**
     * The starting values of -1 make the first check differ whenever cursor or nextIndex is not
     * -1.
     */
    private int lastSelected = -1;
    private int lastSecond = -1;

    // Change detection
    protected boolean changed;
    /**
     * Left true, it keeps a restored stack at the end of the fixed load steps.
     */
    public boolean dirty;

    // Hold-to-repeat
    private int holdTimer;
    /**
     * Code being repeated; 0 means no repeat, so a key code of 0 cannot be held.
     */
    private int holdValue;

    // Static initializer
    static
    {
        // Queries both sizes once at class load and discards the results.
        ResourceLoader.getScreenWidth();
        ResourceLoader.getScreenHeight();
    }
}
