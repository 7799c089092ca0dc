import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The two-sided grid match of map mode. Each side owns a field of cols x rows cells and an army of
 * straight units, kinds 1 to 4 being 1 to 4 cells long. Sides place their units, then take turns
 * firing one shape each at the other field until one army is gone. BoardPlanner plays the
 * computer side. GameScreen2 reads the results from the action queue: type in the top byte,
 * param in the next 12 bits, value in the low 12 bits.
 */
public final class Device
{
    /** 0 and 1 skirmish, 2 campaign battle, 3 two players on one device, 4 tutorial. */
    public static int gameMode;

    /** A match is loaded and not yet saved. Only GameScreen2 sets it. */
    public static boolean saveDirty;

    /** Specials (item codes other than 0) may be used. */
    public static boolean specialsOn;

    /** An attack was made and the next turn has not started yet. */
    public static boolean isLocked;

    /** [2s] side s is human, [2s+1] side s was enabled by setup. */
    public static boolean[] sideFlags = new boolean[4];

    /** Special charge per side; 60 is full. */
    public static int[] charge = new int[2];

    /** Battle turns started; 0 while placing. */
    public static int turnCount;

    /** The side whose player holds the device. */
    public static int holder;

    /** [4 + s] is getTotal(s) when the battle began. */
    public static int[] totals = new int[6];

    /** Equipped item code per side, -1 none. */
    public static int[] items = new int[2];

    /** Units placed per side, the used rows of units. */
    public static int[] unitCounts = new int[2];

    /** The army screen 27 has been shown for the side. */
    public static boolean[] armyShown = new boolean[2];

    /**
     * Five figures per side s: [5s] attacks, [5s + 1] cells hit, [5s + 2] cells fired at,
     * [5s + 3] units of s destroyed.
     */
    public static int[] counts = new int[10];

    /** Living units per side and kind 1..4. */
    public static int[][] living = new int[2][5];

    /**
     * Unit records per side: [0] kind (= length), [1] x, [2] y, [3] rotation (0 along x, 1 along
     * y), [4] non-zero shows the unit to the opponent, [5] mask of hit cells counted from x, y.
     */
    public static int[][][] units = new int[2][0][];

    public static int cursor = -1;

    /** Field size of both sides. */
    public static int rows;

    public static int cols;

    /**
     * Active piece per side: [0] unit index or item code, [1] rotation, [2] cell count n, [3] 1 for
     * a unit, 0 for an attack, then n pairs dx, dy from [8] on.
     */
    public static int[][] pieceTable = new int[2][26];

    /** Anchor of each side's piece, on its own field while placing, else on the other one. */
    public static int[] anchorX = new int[2];

    public static int[] anchorY = new int[2];

    /** Per side, [y][x]: the cell has been fired at. */
    public static boolean[][][] revealed = new boolean[2][0][0];

    /** Per side, [y][x]: index + 1 of the unit on the cell, 0 for none. */
    public static int[][][] cellUnits = new int[2][0][0];

    /** The item code each unit kind 1..4 carries. */
    private static final int[] specials = { 0, 57, 24, 5, 4 };

    private static int[] types = new int[2];

    private static int[][] armies = new int[2][5];

    /** 0 placing, 1 battle, 2 over. */
    private static int phase;

    private static int current;

    private static int winner = -1;

    /** The current turn was announced. */
    private static boolean started;

    /** The current side has fired this turn. */
    private static boolean shot;

    private static int[] queue = new int[64];

    private static boolean[] done = new boolean[64];

    private static int queued;

    private static DataInputStream in;

    private static DataOutputStream out;

    public static void setType(int side, int type)
    {
        types[side] = type;
    }

    public static int getType(int side)
    {
        return types[side];
    }

    /** Copies the army, units per kind 1..4. */
    public static void setArmy(int side, int[] army)
    {
        // Copies, so later changes to the caller's array do not reach the match.
        armies[side] = copy( army );
        living[side] = copy( army );
    }

    /** sizes[2], sizes[3] give cols and rows; the terrain kinds are not kept. */
    public static void setup(int[] sizes, int[][] kinds0, int[][] kinds1, boolean enable0, boolean enable1)
    {
        cols = sizes[2];
        rows = sizes[3];
        sideFlags[1] = enable0;
        sideFlags[3] = enable1;
        // revealed and cellUnits get the new size before BoardPlanner allocates its board.
        field();
        BoardPlanner.allocateBoard();
    }

    /** Clears the turn state; the configuration stays. */
    public static void reset()
    {
        queued = 0;
        isLocked = false;
        started = false;
        shot = false;
        cursor = -1;
    }

    /** Starts a match from the configuration: side 0 places first. */
    public static void init()
    {
        reset();
        sideFlags[0] = true;
        // Side 0 is always human; side 1 only when two players share the device.
        sideFlags[2] = gameMode == 3;
        phase = current = holder = turnCount = 0;
        winner = -1;
        counts = new int[10];
        charge = new int[2];
        totals = new int[6];
        // Items restart as 0, the plain shot, not -1.
        items = new int[2];
        unitCounts = new int[2];
        armyShown = new boolean[2];
        anchorX = new int[2];
        anchorY = new int[2];
        pieceTable = new int[2][26];
        field();

        for ( int s = 0; s < 2; s++ )
        {
            living[s] = copy( armies[s] );
            // One row per unit of the army; unitCounts says how many are placed.
            units[s] = new int[sum( armies[s] )][6];
        }

        emit( 0x02000000, 0, 0 );
    }

    public static int currentIndex()
    {
        return current;
    }

    public static int getOtherSide()
    {
        return 1 - current;
    }

    public static boolean isPlayerTurn()
    {
        // Index 2 * current holds whether that side is human.
        return sideFlags[current << 1];
    }

    /** Two human players share the device. */
    public static boolean isTwoPlayer()
    {
        return sideFlags[0] && sideFlags[2];
    }

    /** The tutorial. */
    public static boolean isTutorial()
    {
        return gameMode == 4;
    }

    /** The campaign map shows and no match is loaded. */
    public static boolean isCampaignMap()
    {
        return gameMode == 2 && !saveDirty;
    }

    public static int getPhase()
    {
        return phase;
    }

    /** The current side may still fire this turn. */
    public static boolean canFire()
    {
        return phase == 1 && started && !shot;
    }

    /** Some special is usable now. */
    public static boolean hasSpecial()
    {
        for ( int i = 0; i < GameScreen2.itemCodes.length; i++ )
            if ( GameScreen2.itemCodes[i] != 0 && canUse( current, GameScreen2.itemCodes[i] ) )
                return true;

        return false;
    }

    /**
     * Code 0 always; a special needs the battle, specialsOn, a full charge and its unit kind alive.
     */
    public static boolean canUse(int side, int code)
    {
        if ( code == 0 )
            return true;

        if ( phase != 1 || !specialsOn || charge[side] < 60 )
            return false;

        for ( int k = 1; k < 5; k++ )
            if ( specials[k] == code )
                return living[side][k] > 0;

        return true;
    }

    public static void setItem(int code)
    {
        items[current] = code;

        // During placement the piece stays the unit being placed.
        if ( code >= 0 && phase == 1 )
            setPiece( code, pieceTable[current][1] );
    }

    /** The human fires at the anchor; an aim that reveals nothing is refused with 0x06. */
    public static void fire()
    {
        if ( !canFire() )
            return;

        if ( canPlace( anchorX[current], anchorY[current], 0 ) )
            resolve();
        else
            emit( 0x06000000, 0, 0 );
    }

    public static void moveCursor(int dx, int dy)
    {
        // Clamped to the field; placeAt itself takes any position.
        placeAt( Math.max( 0, Math.min( cols - 1, anchorX[current] + dx ) ), Math.max( 0, Math.min( rows - 1, anchorY[current] + dy ) ) );
    }

    public static void flip()
    {
        setPiece( pieceTable[current][0], pieceTable[current][1] ^ 1 );
    }

    /**
     * While placing, puts the current unit at the anchor if it fits there. True once the current
     * side has no unit left to place, and always outside placement.
     */
    public static boolean placeUnit()
    {
        int u = currentUnit();
        int[] p = pieceTable[current];

        if ( u != -1 && canPlace( anchorX[current], anchorY[current], 1 ) )
        {
            int[] r = units[current][u];
            // A unit piece has as many cells as its kind is long, so p[2] is the kind.
            r[0] = p[2];
            r[1] = anchorX[current];
            r[2] = anchorY[current];
            r[3] = p[1];
            // Hidden from the opponent and not hit.
            r[4] = r[5] = 0;
            occupy( current, u );
            unitCounts[current]++;
            // The next unit keeps the rotation; with none left the piece gets no cells.
            setPiece( currentUnit(), p[1] );
        }

        return currentUnit() == -1;
    }

    public static int getRemaining()
    {
        return phase == 0 ? sum( armies[current] ) - unitCounts[current] : 0;
    }

    /** The winner side. */
    public static int getWinner()
    {
        return winner;
    }

    /** Strength: the cells of the living units. */
    public static int getScore(int side)
    {
        int score = 0;

        // Kind k covers k cells: living 2, 1, 0, 0 score 4.
        for ( int k = 1; k < 5; k++ )
            score += living[side][k] * k;

        return score;
    }

    /** Living units. */
    public static int getTotal(int side)
    {
        return sum( living[side] );
    }

    public static int getPercent(int side)
    {
        // Hits per cell fired at, rounded down: 3 of 8 gives 37.
        return counts[5 * side + 2] == 0 ? 0 : counts[5 * side + 1] * 100 / counts[5 * side + 2];
    }

    public static boolean hasPendingActions()
    {
        return firstPending() >= 0;
    }

    /** The first pending action, left in the queue. */
    public static int nextAction()
    {
        int i = firstPending();
        // 0 when nothing is pending; no emit in this class uses type 0.
        return i < 0 ? 0 : queue[i];
    }

    public static void markAction(int action, boolean handled)
    {
        for ( int i = 0; i < queued; i++ )
        {
            // Only the first entry with this value and another flag changes, so duplicates are
            // marked one at a time.
            if ( queue[i] == action && done[i] != handled )
            {
                done[i] = handled;
                return;
            }
        }
    }

    /** Drops the handled actions. */
    public static void finishActions()
    {
        int n = 0;

        // Compacts in place, keeping the order of the pending entries.
        for ( int i = 0; i < queued; i++ )
        {
            if ( !done[i] )
            {
                queue[n] = queue[i];
                done[n++] = false;
            }
        }

        queued = n;
    }

    /**
     * Moves the match on once the queue is handled: announces a turn, lets the computer place or
     * fire, or passes the turn after a shot. A human side is waited for.
     */
    public static void advance()
    {
        finishActions();

        if ( phase == 2 )
            return;

        if ( !started )
        {
            started = true;
            shot = false;
            isLocked = false;

            if ( phase == 1 )
            {
                turnCount++;
                // +10 a turn: a side starting from 0 reaches 60 on its sixth turn.
                charge[current] = Math.min( 60, charge[current] + 10 );
                emit( 0x03000000, 0, 0 );

                if ( items[current] < 0 || !canUse( current, items[current] ) )
                    emit( 0x15000000, 0, 0 );
            }

            // In battle the piece is the equipped item, code 0 when none.
            setPiece( phase == 0 ? currentUnit() : Math.max( 0, items[current] ), pieceTable[current][1] );
            emit( 0x04000000, phase, current );
            return;
        }

        if ( phase == 0 )
        {
            if ( currentUnit() != -1 )
            {
                if ( isPlayerTurn() )
                    return;

                // The computer places its whole army in one go.
                BoardPlanner.placeRandomPieces();
            }

            started = false;

            // Side 0 places, then side 1; the battle then opens with side 0 and records both
            // totals.
            if ( current == 0 )
                current = 1;
            else
            {
                phase = 1;
                current = 0;
                totals[4] = getTotal( 0 );
                totals[5] = getTotal( 1 );
            }
        }
        else if ( shot )
        {
            current = 1 - current;
            started = false;
        }
        else if ( !isPlayerTurn() )
            BoardPlanner.chooseMove();
    }

    public static void clearSelection()
    {
        cursor = -1;
    }

    /** Hands the device to the player whose turn it is. */
    public static void handOver()
    {
        holder = current;
    }

    public static void writeState(DataOutputStream o) throws IOException
    {
        // Handled entries are dropped so only pending ones are saved.
        finishActions();
        in = null;
        out = o;
        transfer();
    }

    public static void readState(DataInputStream i) throws IOException
    {
        out = null;
        in = i;
        transfer();
        // The board follows the field size that was just read.
        BoardPlanner.allocateBoard();
    }

    public static void unload()
    {
        BoardPlanner.releaseBoard();
        queued = 0;
    }

    public static int currentUnit()
    {
        // Units are placed in index order, so the next one is the count placed.
        return phase == 0 && unitCounts[current] < sum( armies[current] ) ? unitCounts[current] : -1;
    }

    /**
     * Sets the current side's piece: in placement unit index piece, a straight line of its kind's
     * length; in battle the shape of item code piece. Rotation 1 swaps x and y.
     */
    public static void setPiece(int piece, int rotation)
    {
        shape( current, piece, rotation );
    }

    public static void placeAt(int x, int y)
    {
        anchorX[current] = x;
        anchorY[current] = y;
    }

    /**
     * Whether the active piece fits at x, y. Rule 0 (attack): the anchor lies on the field and
     * some covered cell of the other field is unrevealed. Rule 1 (unit): every cell lies on the
     * own field and is free.
     */
    public static boolean canPlace(int x, int y, int rule)
    {
        int[] p = pieceTable[current];
        boolean open = false;

        for ( int i = 0; i < p[2]; i++ )
        {
            int cx = x + p[8 + 2 * i];
            int cy = y + p[9 + 2 * i];

            if ( rule == 1 && ( !inBounds( cx, cy ) || cellUnits[current][cy][cx] != 0 ) )
                return false;

            // Cells off the field count for nothing; one unrevealed cell is enough.
            open |= rule == 0 && inBounds( cx, cy ) && !revealed[1 - current][cy][cx];
        }

        return rule == 1 || open && inBounds( x, y );
    }

    public static boolean inBounds(int x, int y)
    {
        return x >= 0 && y >= 0 && x < cols && y < rows;
    }

    /** The cell of side's field has been fired at. */
    public static boolean isRevealed(int x, int y, int side)
    {
        return revealed[side][y][x];
    }

    /** What the attacker knows of a cell: 2 a hit on a living unit, 6 on a destroyed one, else 0. */
    public static int getCellFlags(int x, int y, int side)
    {
        int u = cellUnits[side][y][x];

        if ( !revealed[side][y][x] || u == 0 )
            return 0;

        int[] r = units[side][u - 1];
        // Destroyed when all of its kind's bits are set: 7 for kind 3.
        return r[5] == ( 1 << r[0] ) - 1 ? 6 : 2;
    }

    /** An unrevealed cell of the attacked field. */
    public static boolean isUnrevealed(int x, int y, int n)
    {
        return !revealed[1 - current][y][x];
    }

    /** The computer fires code at x, y, its path shown first. */
    public static void commitMove(int x, int y, int code)
    {
        // The path shows before the shot resolves.
        BoardPlanner.animateMove( x, y );
        items[current] = code;
        placeAt( x, y );
        resolve();
    }

    public static void emit(int type, int param, int value)
    {
        // E.g. emit(0x09000000, 3 << 6 | 5, 24) stores 0x090C5018; positions x << 6 | y keep 6
        // bits each.
        queue[queued] = type | ( param & 0xfff ) << 12 | value & 0xfff;
        done[queued++] = false;
    }

    /** Fires the current side's piece at its anchor. */
    private static void resolve()
    {
        int a = current;
        int t = 1 - a;
        int code = Math.max( 0, items[a] );
        int[] p = pieceTable[a];
        isLocked = true;
        shot = true;

        // Using a special drains the whole charge.
        if ( code != 0 )
            charge[a] = 0;

        emit( 0x09000000, anchorX[a] << 6 | anchorY[a], code );
        counts[5 * a]++;

        for ( int i = 0; i < p[2]; i++ )
        {
            int x = anchorX[a] + p[8 + 2 * i];
            int y = anchorY[a] + p[9 + 2 * i];

            // Cells off the field, or already fired at, are neither revealed nor counted again.
            if ( !inBounds( x, y ) || revealed[t][y][x] )
                continue;

            revealed[t][y][x] = true;
            counts[5 * a + 2]++;
            int u = cellUnits[t][y][x] - 1;

            if ( u < 0 )
            {
                emit( 0x10000000, x << 6 | y, t );
                continue;
            }

            int[] r = units[t][u];
            counts[5 * a + 1]++;
            emit( 0x11000000, x << 6 | y, t );

            // cells are revealed once, so the mask fills exactly once
            if ( ( r[5] |= 1 << x - r[1] + y - r[2] ) == ( 1 << r[0] ) - 1 )
            {
                counts[5 * t + 3]++;
                living[t][r[0]]--;
                emit( 0x12000000, u, t );
            }
        }

        // Checked after every cell, so the winner is known once the shot ends.
        if ( getTotal( t ) == 0 )
        {
            winner = a;
            phase = 2;
            emit( 0x20000000, 0, a );
        }
    }

    private static void shape(int s, int piece, int rotation)
    {
        int[] p = pieceTable[s];
        p[0] = piece;
        p[1] = rotation;
        p[3] = phase == 0 ? 1 : 0;
        int len = 1;
        int from = 0;
        int lines = 1;

        if ( phase == 0 )
            len = unitKind( s, piece );
        else if ( piece == 4 )
            len = 2;
        else if ( piece != 0 && piece != 10 && piece != 128 )
        {
            // 5, 22, 23 and 57 are a line of three around the anchor, 24 the 3 x 3 square
            len = 3;
            from = -1;

            if ( piece == 24 )
                lines = 3;
        }

        int n = 0;

        for ( int j = 0; j < lines; j++ )
        {
            for ( int i = 0; i < len; i++, n++ )
            {
                int dx = from + i;
                // Rows run -1 to 1 for the square, 0 for a line.
                int dy = j - lines / 2;
                p[8 + 2 * n] = rotation == 0 ? dx : dy;
                p[9 + 2 * n] = rotation == 0 ? dy : dx;
            }
        }

        p[2] = n;
    }

    /** Units are listed from kind 4 down to kind 1. */
    private static int unitKind(int s, int index)
    {
        // E.g. army 0, 2, 1, 0, 0: index 0 is kind 2, indices 1 and 2 are kind 1.
        for ( int k = 4; k > 0 && index >= 0; k-- )
            if ( ( index -= armies[s][k] ) < 0 )
                return k;

        // 0 for an index outside the army, so the piece gets no cells.
        return 0;
    }

    private static void occupy(int s, int u)
    {
        int[] r = units[s][u];

        for ( int i = 0; i < r[0]; i++ )
            cellUnits[s][r[2] + i * r[3]][r[1] + i * ( 1 - r[3] )] = u + 1;
    }

    private static int firstPending()
    {
        for ( int i = 0; i < queued; i++ )
            if ( !done[i] )
                return i;

        return -1;
    }

    private static void field()
    {
        revealed = new boolean[2][rows][cols];
        cellUnits = new int[2][rows][cols];
    }

    private static int sum(int[] army)
    {
        return army[1] + army[2] + army[3] + army[4];
    }

    private static int[] copy(int[] army)
    {
        int[] c = new int[5];
        System.arraycopy( army, 0, c, 0, 5 );
        return c;
    }

    /** Writes to out or reads from in the same fields in the same order. */
    private static void transfer() throws IOException
    {
        // One method for both ways keeps the write and read order the same; any change alters the
        // save layout.
        gameMode = io( gameMode );
        specialsOn = io( specialsOn );
        phase = io( phase );
        current = io( current );
        holder = io( holder );
        turnCount = io( turnCount );
        winner = io( winner );
        cursor = io( cursor );
        isLocked = io( isLocked );
        started = io( started );
        shot = io( shot );

        for ( int i = 0; i < 4; i++ )
            sideFlags[i] = io( sideFlags[i] );

        rows = io( rows );
        cols = io( cols );

        // When reading, the fields are reallocated to the size just read, before revealed is
        // filled.
        if ( in != null )
            field();

        io( counts );
        io( totals );

        for ( int s = 0; s < 2; s++ )
        {
            types[s] = io( types[s] );
            io( armies[s] );
            io( living[s] );
            items[s] = io( items[s] );
            charge[s] = io( charge[s] );
            armyShown[s] = io( armyShown[s] );
            anchorX[s] = io( anchorX[s] );
            anchorY[s] = io( anchorY[s] );

            for ( int y = 0; y < rows; y++ )
            {
                for ( int x = 0; x < cols; x++ )
                {
                    revealed[s][y][x] = io( revealed[s][y][x] );
                }
            }

            unitCounts[s] = io( unitCounts[s] );

            // The unit rows are sized from the army that was just read.
            if ( in != null )
                units[s] = new int[sum( armies[s] )][6];

            for ( int u = 0; u < unitCounts[s]; u++ )
            {
                io( units[s][u] );
                // cellUnits is not saved but rebuilt from the units.
                occupy( s, u );
            }

            // Java evaluates arguments left to right, so the index is read before the rotation;
            // phase is already set.
            shape( s, io( pieceTable[s][0] ), io( pieceTable[s][1] ) );
        }

        queued = io( queued );

        for ( int i = 0; i < queued; i++ )
        {
            queue[i] = io( queue[i] );
            // Loaded actions come back unhandled.
            done[i] = false;
        }
    }

    private static int io(int v) throws IOException
    {
        if ( in != null )
            return in.readInt();

        out.writeInt( v );
        return v;
    }

    private static boolean io(boolean v) throws IOException
    {
        // Booleans travel as an int, 1 or 0.
        return io( v ? 1 : 0 ) != 0;
    }

    private static void io(int[] values) throws IOException
    {
        for ( int i = 0; i < values.length; i++ )
            values[i] = io( values[i] );
    }
}
