/*
 * Picks and places pieces for a computer-controlled side on the Device grid, and animates a walk
 * towards a target cell. chooseMove runs ordered passes over every cell: it sorts each cell into a
 * type in cellTypes as seen from the other side, spreads weights into cellWeights from those
 * types, finds the highest weight, then scores each allowed item code in both rotations at each
 * cell. The best placements collect in candidates, and one of them is played at random.
 * allocateBoard must run after Device's size is set and before chooseMove, since chooseMove reads
 * the grids and candidates it creates. board is a separate 20 by 20 grid that UnitController
 * fills.
 */
import java.util.Vector;

public final class BoardPlanner
{
     /**
      * Indexed by difficultyLevel: at level 0 a non-zero code passes the draw with chance 1 in 10,
      * at level 1 with chance 1 in 4. Level 2 short-circuits before the draw, so the last entry is
      * not read there.
      */
     private static final int[] levelLimits = { 10, 4, 1 };

     /**
      * Must stay within 0..2, since chooseMove indexes levelLimits with it whenever it is not 2.
      */
     public static int difficultyLevel;

     /**
      * Side the move is chosen for, taken from Device.currentIndex at the start of chooseMove and
      * used for canUse and pieceTable lookups.
      */
     private static int attacker;

     /**
      * Other side, whose cells are read to build cellTypes.
      */
     private static int defender;

     /**
      * Reset to false at the start of each chooseMove, then set by the weakness draw described
      * there.
      */
     private static boolean limitedPlacement;

     /**
      * Highest cell weight of the current chooseMove, found in pass 2; pass 3 compares it with
      * 200.
      */
     private static int totalValue;

     /**
      * Best placement score so far; ties with it are kept, not replaced.
      */
     private static int maxScore;

     /**
      * Scan position in GameScreen2.itemCodes; kept across loop iterations so each code is offered
      * at most once per cell.
      */
     private static int pieceIndex;

     private static int candidatePiece;

     private static int candidateRotation;

     /**
      * Each element is an int[] of {x, y, code, rotation}.
      */
     private static Vector candidates;

     /**
      * Per cell, indexed [y][x]: 0 excluded, 1 free, 2 and 3 flagged cells of the other side, 4
      * blocked or unflagged.
      */
     private static int[][] cellTypes;

     private static int[][] cellWeights;

     /**
      * Always 20 by 20, whatever Device's size; UnitController writes unit markers into it.
      */
     public static int[][] board;

     /**
      * Reuses the existing board and candidates instead of allocating again, and empties
      * candidates; the board contents are left as they are.
      */
     public static final void initBoard()
     {
          if ( board == null )
             board = new int[20][20];

          if ( candidates == null )
             candidates = new Vector();

          candidates.setSize( 0 );
     }

     /**
      * After this, allocateBoard is needed again before chooseMove, which reads all of these.
      */
     public static final void releaseBoard()
     {
          cellWeights = null;
          cellTypes = null;
          candidates = null;
          board = null;
     }

     /**
      * The weight and type grids take Device's current size, so call this after that
      * size is set.
      */
     public static final void allocateBoard()
     {
          int my = Device.rows;
          int mx = Device.cols;
          cellWeights = new int[my][mx];
          cellTypes = new int[my][mx];
          // Also creates board and candidates when they are missing.
          initBoard();
     }

     /**
      * Keeps placing the current unit's piece, rotation 0 or 1, at random cells until
      * Device reports finished. Nothing happens when there is no current unit.
      */
     public static final void placeRandomPieces()
     {
          if ( Device.currentUnit() != -1 )
        	  
             do
             {
                int x = GameScreen2.randomInt( Device.cols );
                int y = GameScreen2.randomInt( Device.rows );
                int ty = GameScreen2.randomInt( 2 );
                Device.setPiece( Device.currentUnit(), ty );
                // Each attempt draws a fresh cell and rotation; placeUnit's result alone ends the
                // loop.
                Device.placeAt( x, y );
             }
             while ( !Device.placeUnit() );

     }

     /**
      * Plays one move for the current side: builds types and weights, scores each allowed
      * placement and commits one of the best.
      */
     public static final void chooseMove()
     {
          attacker = Device.currentIndex();
          defender = Device.getOtherSide();
          int defenderScore = Device.getScore( defender );
          int attackerScore = Device.getScore( attacker );
          limitedPlacement = false;

          // attackerScore << 1 <= defenderScore means the attacker is at most half as strong as the
          // defender: 5 against 10 qualifies, 6 against 10 does not. If the draw also hits, only
          // code 0 is tried and cells with flag bit 1 are excluded.
          if ( difficultyLevel < 2 && attackerScore << 1 <= defenderScore && GameScreen2.randomInt( difficultyLevel + 2 ) == 0 )
             limitedPlacement = true;

          // Cleared per call so scores from an earlier move cannot win this one.
          totalValue = 0;
          maxScore = 0;
          candidates.setSize( 0 );

          // Each pass finishes over every cell before the next starts: pass 1 reads neighbours'
          // types, and pass 3 needs the final totalValue. Pass 4 falls to default and does
          // nothing.
          for ( int ic = 0; ic < 5; ic++ )
          {
             for ( int iy = 0; iy < Device.rows; iy++ )
             {
                int ix = 0;

                while ( ix < Device.cols )
                {
                   switch ( ic )
                   {
                   // initial placement
                   case 0:
                      // Zeroing here is safe because pass 1, which adds to neighbours, only starts
                      // after pass 0 has cleared every cell.
                      cellWeights[iy][ix] = 0;
                      int[] typeRow = cellTypes[iy];
                      int column = ix;
                      int flags = Device.getCellFlags( ix, iy, defender );

                      if ( !Device.isRevealed( ix, iy, defender ) )
                       
                         if ( !limitedPlacement || ( flags & 1 ) == 0 )
                         {
                         	// not our cell: 1 if free, otherwise 4
                            if ( Device.isUnrevealed( ix, iy, 1 ) )
                               typeRow[column] = 1;
                            else
                               typeRow[column] = 4;
                         }
                         else
                            typeRow[column] = 0;
                      else
                      {
                    	  // our cell: 4 without flags, 3 with flag 4 set, otherwise 2
                          if ( flags == 0 )
                             typeRow[column] = 4;
                          else
                          {
                             if ( ( flags & 4 ) != 0 )
                                typeRow[column] = 3;
                             else
                                typeRow[column] = 2;
                          }
                      }

                      break;
                   // Weight
                   case 1:
                      // A type 2 cell pushes 100 into each orthogonal neighbour, or across a
                      // neighbouring type 2 cell, through influenceCell.
                      if ( cellTypes[iy][ix] == 2 )
                      {
                         influenceCell( ix, iy, -1, 0 );
                         influenceCell( ix, iy, 1, 0 );
                         influenceCell( ix, iy, 0, -1 );
                         influenceCell( ix, iy, 0, 1 );
                      }

                      // Every cell also gets the self check, which only adds weight when the cell
                      // is type 1.
                      influenceCell( ix, iy, 0, 0 );
                      break;
                   // Best Value
                   case 2:
                      totalValue = MathUtil.max( cellWeights[iy][ix], totalValue );
                      break;
                   // Choose best placement
                   case 3:
                	  // Restarted per cell, so each cell is offered the codes again in itemCodes
                	  // order.
                	  pieceIndex = -1;
                      while (true)
                      {
                         candidatePiece = -1;

                         while ( ++pieceIndex < GameScreen2.itemCodes.length )
                         {
                            int code = GameScreen2.itemCodes[pieceIndex];

                            // Codes 22, 57, 10, 128 and 23 are never chosen here; code 0 never
                            // needs the difficulty draw.
                            if ( Device.canUse( attacker, code ) && ( !limitedPlacement || code == 0 ) && code != 22 && code != 57 && code != 10 && code != 128 && code != 23
                                  && ( code == 0 || difficultyLevel == 2 || GameScreen2.randomInt( levelLimits[difficultyLevel] ) == 0 ) )
                            {
                               candidatePiece = code;
                               break;
                            }
                         }

                         // No code left for this cell, so the scan moves on to the next cell.
                         if ( candidatePiece < 0 )
                            break;

                         for ( candidateRotation = 0; candidateRotation < 2; candidateRotation++ )
                         {
                            Device.setPiece( candidatePiece, candidateRotation );

                            // score the placement by the weights of the cells it covers
                            if ( Device.canPlace( ix, iy, Device.pieceTable[attacker][3] ) )
                            {
                               int hits = 0;
                               int maxWeight = 0;
                               int sum = 0;
                               // pieceTable row layout: entry 2 holds the covered-cell count and,
                               // from entry 8, the cells follow as dx, dy pairs. With 2 cells,
                               // entries 8 to 11 are read.
                               int cells = Device.pieceTable[attacker][2];
                               int offset = 8;

                               for ( int n = 0; n < cells; n++ )
                               {
                                  int cx = ix + Device.pieceTable[attacker][offset++];
                                  int cy = iy + Device.pieceTable[attacker][offset++];

                                  // Cells outside the grid or with zero weight add nothing and are
                                  // not counted as hits.
                                  if ( Device.inBounds( cx, cy ) && cellWeights[cy][cx] > 0 )
                                  {
                                     sum += cellWeights[cy][cx];
                                     maxWeight = MathUtil.max( maxWeight, cellWeights[cy][cx] );
                                     hits++;
                                  }
                               }

                               // Code 24 keeps at most four hits' worth of its sum: 6 hits
                               // totalling 600 become 600 * 4 / 6 = 400. With no hits the divisor
                               // is 1 and the sum stays 0.
                               if ( candidatePiece == 24 )
                               {
                                  int div = MathUtil.max( 1, hits );
                                  sum = sum * MathUtil.min( div, 4 ) / div;
                               }

                               // Only code 0 may score with one hit or none. Once any weight
                               // reaches 200, a placement must cover a cell of at least 200, and
                               // code 24 then also needs 4 hits or fewer.
                               if ( ( candidatePiece == 0 || hits > 1 ) && ( totalValue < 200 || maxWeight >= 200 && ( candidatePiece != 24 || hits <= 4 ) ) )
                               {
                                  // A higher sum drops all earlier candidates. Since maxScore
                                  // starts at 0, placements scoring 0 are kept until something
                                  // beats them.
                                  if ( sum > maxScore )
                                  {
                                     candidates.setSize( 0 );
                                     maxScore = sum;
                                  }
                                  if ( sum >= maxScore )
                                  {
                                     candidates.addElement( new int[] { ix, iy, candidatePiece, candidateRotation } );
                                  }
                               }
                            }
                         }
                      }
                      break;

                   default:
                      break;
                   }

                   ix++;
                }
             }
          }

          int count;
          // With no candidates, nothing is placed this turn.
          if ( ( count = candidates.size() ) > 0 )
          {
              // Ties are broken by a uniform random pick among the equally best placements.
              int[] pick = (int[]) candidates.elementAt( GameScreen2.randomInt( count ) );
              int code = pick[2];
              int rotation = pick[3];
              int x = pick[0];
              int y = pick[1];
              Device.setPiece( code, rotation );
              Device.placeAt( x, y );
              Device.commitMove( x, y, code );
          }

     }

     /**
      * Walks from a random start cell to (tx, ty) in orthogonal steps, emitting an event for each
      * new cell.
      */
     public static final void animateMove(int tx, int ty)
     {
          int x;
          int y;
          int a1;
          int a2;

          // pick a start cell near (tx, ty) at a moderate distance
          while ( true )
          {
             x = tx + GameScreen2.randomSigned( 3 );
             y = ty + GameScreen2.randomSigned( 3 );

             if ( Device.inBounds( x, y ) )
             {
                int dX;
                // a1 and a2 hold the remaining offset from the current cell to (tx, ty).
                a1 = tx - x;
                a2 = ty - y;

                // The start must be 3 to 9 Manhattan steps away and off both the row and the
                // column of (tx, ty). Drawing repeats until one fits.
                if ( ( dX = MathUtil.abs( a1 ) + MathUtil.abs( a2 ) ) >= 3 && dX < 10 && x != tx && y != ty )
                   break;
             }
          }
          
          int lastKey = -1;
          int dx;
          int dy;
          int key;
          // Each step flips a coin to pick an axis; d only swaps which outcome picks which. If the
          // picked axis is already done, the step stays put.
          boolean d = GameScreen2.coinFlip();

          // step one cell at a time towards (tx, ty)
          do
          {
             dx = 0;
             dy = 0;

             if ( d )
             {
                if ( GameScreen2.coinFlip() )
                {
                    if ( a1 != 0 )
                    	dx = a1 > 0 ? 1 : -1;
                }
                else if ( a2 != 0 )
                	dy = a2 > 0 ? 1 : -1;
             }
             else if ( GameScreen2.coinFlip() )
             {
                if ( a2 != 0 )
                	dy = a2 > 0 ? 1 : -1;
             }
             else if ( a1 != 0 )
            	 dx = a1 > 0 ? 1 : -1;

             x += dx;
             y += dy;
             a1 = tx - x;
             a2 = ty - y;

             // key packs the cell as x * 64 + y, which stays distinct only while y < 64. Comparing
             // with lastKey skips the emit on steps that stayed put.
             if ( ( key = ( x << 6 ) + y ) != lastKey )
             {
                // The third value is 1000 divided by the remaining distance plus one: 3 steps away
                // gives 250, and arrival gives 1000.
                Device.emit( 385875968, key, 1000 / ( MathUtil.abs( a1 ) + MathUtil.abs( a2 ) + 1 ) );
                lastKey = key;
             }
          }
          while ( a1 != 0 || a2 != 0 );
     }

     /**
      * With offset (0, 0), a type 1 cell gains 1 plus the free run length in each of four
      * directions. Otherwise the neighbour at the offset gains 100 if it is type 0 or 1, and types
      * 3 and 4 gain nothing.
      */
     private static final void influenceCell( int wix, int wiy, int px, int py )
     {
         if ( px == 0 && py == 0 )
         {
        	if ( cellTypes[wiy][wix] == 1 )
            {
        	    int weight = 1 + countLine( wix, wiy, -1, 0 ) + countLine( wix, wiy, 1, 0 ) + countLine( wix, wiy, 0, -1 ) + countLine( wix, wiy, 0, 1 );
                addWeight( wix, wiy, weight );
            }
         }
         else
         {
            int nx = wix + px;
            int ny = wiy + py;

            if ( !Device.inBounds( nx, ny ) )
            	return;
             
            // Excluded type 0 cells receive weight as well as free ones.
            if ( cellTypes[ny][nx] <= 1 )
            {
           		addWeight( nx, ny, 100 );
            }
            else if ( cellTypes[ny][nx] == 2 )
            {
               // neighbour is also ours: weight the cell on the opposite side
               int ox = wix - px;
               int oy = wiy - py;
               
               // For a pair of type 2 cells, this extends the line to the free cell beyond the
               // source.
               if ( Device.inBounds( ox, oy ) && cellTypes[oy][ox] <= 1 )
               {
                  addWeight( ox, oy, 100 );
               }
            }
         }
     }

     private static final void addWeight( int wix, int wiy, int n )
     {
    	 // No bounds check here; each caller checks first.
    	 cellWeights[wiy][wix] += n;
     }

     /**
      * Counts type 1 cells from the start cell outward, including the start cell, and returns one
      * less. With the start cell and two more free cells to the right, it counts 3 and returns 2;
      * from a non-free start it returns 0.
      */
     private static final int countLine( int cx, int cy, int xs, int ys )
     {
          int count = 0;
          
          while ( Device.inBounds( cx, cy ) && cellTypes[cy][cx] == 1 )
          {
             count++;
             cx += xs;
             cy += ys;
          }

          return MathUtil.max( 0, count - 1 );
     }
}
