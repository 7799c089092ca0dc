/**
 * Decides each update's action for the side-1 units of Battle and keeps their state timers. update
 * clears BoardPlanner.board, advances or resets timers, and marks side-0 units with negated and
 * side-1 units with plain field 8 values. It then writes an action code, chance and target cell
 * into units fields 10 to 13 according to each unit's state in unitInfo field 1. Units whose
 * unitInfo field 0 is 8 can walk seven waypoint routes that join end to start in a ring.
 * engageTarget and updateTargets change states when units come close to a side-0 unit or a base
 * point, and initPhase sets opening actions and advances five turns.
 */
public final class UnitController
{
     /**
      * Adjacent points are one orthogonal step apart, and each route's last point is the next
      * route's first, routeSeven ending where routeOne starts.
      */
     private static final int[][] routeOne = { { 1, 2 }, { 2, 2 }, { 2, 1 }, { 3, 1 }, { 3, 0 }, { 4, 0 } };

     private static final int[][] routeTwo = { { 4, 0 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 6, 0 }, { 7, 0 }, { 8, 0 } };

     private static final int[][] routeThree = { { 8, 0 }, { 9, 0 }, { 10, 0 }, { 11, 0 }, { 11, 1 }, { 12, 1 }, { 13, 1 }, { 13, 2 }, { 13, 3 }, { 12, 3 } };

     private static final int[][] routeFour = { { 12, 3 }, { 12, 4 }, { 11, 4 }, { 11, 5 }, { 11, 6 } };

     private static final int[][] routeFive = { { 11, 6 }, { 12, 6 }, { 12, 5 }, { 13, 5 }, { 14, 5 }, { 15, 5 }, { 16, 5 }, { 17, 5 }, { 17, 6 } };

     private static final int[][] routeSix = { { 17, 6 }, { 18, 6 }, { 19, 6 }, { 19, 5 }, { 19, 4 }, { 19, 3 }, { 19, 2 }, { 18, 2 }, { 17, 2 }, { 17, 1 }, { 16, 1 } };

     private static final int[][] routeSeven = { { 16, 1 }, { 16, 2 }, { 16, 3 }, { 15, 3 }, { 15, 4 }, { 14, 4 }, { 13, 4 }, { 12, 4 }, { 11, 4 }, { 10, 4 }, { 9, 4 }, { 8, 4 }, { 8, 5 }, { 7, 5 }, { 6, 5 }, { 5, 5 }, { 4, 5 }, { 3, 5 }, { 3, 4 }, { 2, 4 }, { 1, 4 }, { 1, 3 }, { 1, 2 } };

     public static final void update()
     {
          // initBoard allocates the 20 by 20 board if it is missing; its rows are zeroed below
          // because initBoard keeps old contents.
          BoardPlanner.initBoard();

          for ( int row = 0; row < BoardPlanner.board.length; row++ )
             MathUtil.fillInts( BoardPlanner.board[row], 0 );

          int y = 0;
          int i;
          int i2;
          int ux;
          int uy;
          int i3;
          // unitInfo field 2 counts updates since the last reset, incremented at the end of
          // update. After 3, states 1 and 2 fall back to 4 or 0 and restart the count, while
          // states 0, 3 and 4 only restart it.
          for ( i = 0; i < Battle.unitCounts[1]; i++ )
          {
               y = getTimer( i );
               if ( y >= 3 )
               {
                  switch ( getState( i ) )
                  {

                  default:
                       break;

                  case 1:
                  case 2:
                     if ( Battle.unitInfo[1][i][0] < 8 )
                    	 assignTask(i, 4, -1);
                    	 else
                    		 assignTask(i, 0, -1);
                     break;

                  case 0:
                  case 3:
                  case 4:
                       updateCooldown( i, true );
                       break;
                  }
               }
          }

          for ( i = 0; i < Battle.unitCounts[0]; i++ )
          {
               ux = Battle.units[0][i][0];
               uy = Battle.units[0][i][1];
               y = Battle.units[0][i][8];
               // Stored negated, so with a positive field 8 a side-0 cell reads below zero, which
               // states 2 and 3 search for.
               BoardPlanner.board[uy][ux] = -y;
          }

          // All side-1 units are on the board before any of them decides, so isOpen sees the
          // cells of the later ones too.
          for ( i = 0; i < Battle.unitCounts[1]; i++ )
             BoardPlanner.board[Battle.units[1][i][1]][Battle.units[1][i][0]] = Battle.units[1][i][8];

          for ( i = 0; i < Battle.unitCounts[1]; i++ )
          {
               // Action reset to code 0 with chance and target -1; a unit whose case sets nothing
               // keeps these values.
               Battle.units[1][i][10] = 0;
               Battle.units[1][i][11] = -1;
               Battle.units[1][i][12] = -1;
               Battle.units[1][i][13] = -1;
               ux = Battle.units[1][i][0];
               uy = Battle.units[1][i][1];

               switch ( getState( i ) )
               {

               default:
            	   break;

               case 0:
                  // Only units whose unitInfo field 0 is 8 follow routes. Other units in state 0
                  // keep the empty action.
                  if (Battle.unitInfo[1][i][0] != 8)
                     break;

                  i2 = i;
                  // unitInfo field 8 holds the route index, or -1 when the unit is not on a route.
                  if (Battle.unitInfo[1][i2][8] == -1)
                  {
                     int closest = 0x7fffffff;
                     int[] pf = new int[] { -1, -1, -1 };

                     // find the nearest route point to join
                     for ( int j = 0; j < 7; j++ )
                     {
                        int ux2 = Battle.units[1][i2][0];
                        int uy2 = Battle.units[1][i2][1];
                        int[][] route = getRoute( j );

                        // The last point of each route is skipped here; it is the first point of
                        // the next route.
                        for ( int w = 0; w < route.length - 1; w++ )
                        {
                           int d = (ux2-route[w][0])*(ux2-route[w][0])+(uy2-route[w][1])*(uy2-route[w][1]);
                           
                           if ( d > 0 && d < closest )
                           {
                              closest = d;
                              pf[0] = j;

                              if ( route[w][0] == ux2 && route[w][1] == uy2 )
                              {
                                 pf[1] = route[w + 1][0];
                                 pf[2] = route[w + 1][1];
                              }
                              else
                              {
                                 pf[1] = route[w][0];
                                 pf[2] = route[w][1];
                              }
                           }
                        }
                     }

                     if ( pf[0] > -1 && pf[1] > -1 && pf[2] > -1 )
                     {
                        // Action 11 toward the nearest route point, with base chance 50 before
                        // setAction's random offset.
                        setAction(i2, 11, 0x32, pf[1], pf[2]);
                        
                        Battle.unitInfo[1][i2][8] = (byte) pf[0];
                     }
                     break;
                  }

                  ux = Battle.units[1][i2][0];
                  uy = Battle.units[1][i2][1];
                  int j = Battle.unitInfo[1][i2][8];

                  int[][] route = getRoute( j );
                  // If the unit stands on no point of its route, nothing is set and it keeps the
                  // empty action; its route is cleared, so the next update searches again.
                  for ( int w = 0; w < route.length; w++ )
                  {
                     if ( ux != route[w][0] || uy != route[w][1] )
                        continue;

                     if ( w >= route.length - 1 )
                     {
                    	// end of this route reached: continue on the next route
                        int rd = ( j + 1 ) % 7;
                        Battle.unitInfo[1][i2][8] = (byte) rd;

                        int[][] newRoute = getRoute( rd );
                        setAction(i2, 11, 0x32, newRoute[1][0], newRoute[1][1]);
                        break;
                     }

                     setAction(i2, 11, 50, route[w + 1][0], route[w + 1][1]);
                     break;
                  }

                  if ( Battle.units[1][i2][10] == 0 )
                     Battle.unitInfo[1][i2][8] = -1;
                  break;

               case 1:
                  // A unit still counting, or not a route unit, gets action 10 and keeps chance
                  // and target at -1.
                  if ( getTimer( i ) != 0 || Battle.unitInfo[1][i][0] != 8 )
                  {
                     Battle.units[1][i][10] = 10;
                     break;
                  }

                  // The step toward a target is only computed while Battle.moveCount is below 4.
                  if ( Battle.moveCount < 4 )
                  {
                     i3 = i;
                     ux = Battle.units[1][i3][0];
                     uy = Battle.units[1][i3][1];
                     int tgt = Battle.unitInfo[1][i3][3];
                     int nx = ux;
                     int ny = uy;
                     int tx;
                     int ty;

                     // unitInfo field 3 indexes a side-0 unit, or is -1 for none.
                     if ( tgt > -1 )
                     {
                        tx = Battle.units[0][tgt][0];
                        ty = Battle.units[0][tgt][1];
                     }
                     else
                     {
                        // no target: head for the nearest base point
                        int tc = 0x7fffffff;
                        int tv = -1;

                        for ( int t = 0; t < 4; t++ )
                        {
                           int bx = Battle.basePoints[t][1];
                           int by = Battle.basePoints[t][2];
                           int dist;

                           if ( ( dist = ( bx - nx ) * ( bx - nx ) + ( by - ny ) * ( by - ny ) ) < tc )
                           {
                              tc = dist;
                              tv = t;
                           }
                        }

                        tx = Battle.basePoints[tv][1];
                        ty = Battle.basePoints[tv][2];
                     }

                     // Greedy step: x moves first, and y only moves if x did not. From (5, 5)
                     // toward (3, 8) with (4, 5) open, the step is (4, 5); if it is blocked, the
                     // step is (5, 6).
                     if ( ux > tx && ux > 0 && isOpen( nx - 1, ny ) )
                        nx = ux - 1;

                     if ( ux < tx && ux < 19 && isOpen( nx + 1, ny ) )
                        nx = ux + 1;

                     if ( uy > ty && uy > 0 && nx == ux && isOpen( nx, ny - 1 ) )
                        ny = uy - 1;

                     if ( uy < ty && uy < 19 && nx == ux && isOpen( nx, ny + 1 ) )
                        ny = uy + 1;

                     // Action 9 with the step cell as target, which is the unit's own cell when
                     // every move is blocked; route membership is dropped.
                     Battle.units[1][i3][10] = 9;
                     Battle.units[1][i3][12] = (byte) nx;
                     Battle.units[1][i3][13] = (byte) ny;
                     Battle.unitInfo[1][i3][8] = -1;
                  }
                  break;

               case 3:
               case 2:
               {
                  i3 = i;
                  // Searches the whole board for the closest negative cell by squared distance;
                  // with none, the target stays (-1, -1).
                  int best = 0x7fffffff;
                  int bestX = -1;
                  int bestY = -1;
                  int cx = Battle.units[1][i3][0];
                  int cy = Battle.units[1][i3][1];

                  // nearest enemy-occupied cell
                  for ( int row = 0; row < 20; row++ )
                  {
                     for ( int col = 0; col < 20; col++ )
                     {
                        if ( BoardPlanner.board[row][col] < 0 )
                        {
                           int d = ( cx - col ) * ( cx - col ) + ( cy - row ) * ( cy - row );

                           if ( d < best )
                           {
                              best = d;
                              bestX = col;
                              bestY = row;
                           }
                        }
                     }
                  }
                  setAction(i3, 6, 0x3c, bestX, bestY);
                  break;
               }

               case 4:
                  // ux and uy still hold this unit's position, read above the switch.
                  Battle.units[1][i][10] = 8;
                  Battle.units[1][i][12] = (byte) ux;
                  Battle.units[1][i][13] = (byte) uy;
                  break;
               }
          }

          // Runs after all decisions, so timers read above reflect updates since the last reset.
          for ( int unit = 0; unit < Battle.unitCounts[1]; unit++ )
          {
             updateCooldown( unit, false );
          }
     }

     /**
      * Maps 0 to 6 onto routeOne through routeSeven; any other index gives null.
      */
     private static int[][] getRoute( int i )
     {
          int[][] route = null;

          switch ( i )
          {

          default:
               break;

          case 5:
               route = routeSix;
               break;

          case 1:
               route = routeTwo;
               break;

          case 4:
               route = routeFive;
               break;

          case 3:
               route = routeFour;
               break;

          case 6:
               route = routeSeven;
               break;

          case 0:
               route = routeOne;
               break;

          case 2:
               route = routeThree;
          }
          
          return route;
     }

     /**
      * For side-0 unit i, a state 4 unit within one cell of it switches to state 2 or 1, and a
      * state 0 unit within two cells switches to state 1; both target i. Other states are left
      * alone.
      */
     public static final void engageTarget( int i )
     {
          int i2 = 0;

          while ( i2 < Battle.unitCounts[1] )
          {
               int ux = Battle.units[1][i2][0];
               int uy = Battle.units[1][i2][1];
               int tx = Battle.units[0][i][0];
               int ty = Battle.units[0][i][1];

               if ( ux == tx || ux == tx + 1 || ux == tx - 1 || ux == tx + 2 || ux == tx - 2 )
                  if ( uy == ty || uy == ty + 1 || uy == ty - 1 || uy == ty + 2 || uy == ty - 2 )
                     if ( getState( i2 ) == 4 )
                     {
                        if ( ( ux == tx || ux == tx + 1 || ux == tx - 1 ) && ( uy == ty || uy == ty + 1 || uy == ty - 1 ) )
                           assignTask(i2, GameScreen2.randomInt(2) > 0 ? 2 : 1, i);
                     }
                     else
                    	 if ( getState( i2 ) == 0 )
                    		 assignTask(i2, 1, i);

             i2++;
          }
     }

     /**
      * Writes state and target as bytes, then restarts the unit's timer; indices past
      * unitCounts[1] are ignored.
      */
     private static final void assignTask( int i, int state, int target )
     {
          if ( i < Battle.unitCounts[1] )
          {
               Battle.unitInfo[1][i][1] = (byte)state;
               Battle.unitInfo[1][i][3] = (byte)target;
               updateCooldown( i, true );
          }
     }

     /**
      * Out-of-range indices read as state 0.
      */
     private static final int getState( int i )
     {
          if ( i < Battle.unitCounts[1] )
             return Battle.unitInfo[1][i][1];

          return 0;
     }

     /**
      * unitInfo field 2 is the timer: reset to 0, or else incremented by one.
      */
     private static final void updateCooldown( int i, boolean reset )
     {
    	 if ( i < Battle.unitCounts[1] )
    	 {
             if (reset)
            	 Battle.unitInfo[1][i][2] = 0;
             else
            	 Battle.unitInfo[1][i][2]++;
         }
     }

     private static final int getTimer( int i )
     {
         if ( i < Battle.unitCounts[1] )
        	 return Battle.unitInfo[1][i][2];
         
         return 0;
     }

     /**
      * Open means inside the 20 by 20 grid with no unit marker, since update writes each unit's
      * field 8 into its cell.
      */
     private static final boolean isOpen( int wx, int wy )
     {
    	 if ( wx >= 0 && wy >= 0 && wx < 20 && wy < 20 ) 
    		 if ( BoardPlanner.board[wy][wx] == 0 )    	 
	    		 return true;
    		 
    	 return false;
     }

     private static final void setAction( int i, int code, int chance, int tx, int ty )
     {
          // Indices past unitCounts[1] write nothing.
          if ( i < Battle.unitCounts[1] )
          {
             // chance gets an offset from randomInt(10) and is then clamped to 10..100, so any input
             // fits the byte field.
             chance = MathUtil.max( 10, MathUtil.min( 100, chance + GameScreen2.randomInt( 10 ) ) );

             Battle.units[1][i][10] = (byte) code;
             Battle.units[1][i][11] = (byte) chance;
             Battle.units[1][i][12] = (byte) tx;
             Battle.units[1][i][13] = (byte) ty;
          }

     }

     /**
      * A unit in state 0 or 4 within one cell of any of the four base points switches to state 1
      * with no target. After the first switch its state is 1, so the later base points do not
      * reassign it.
      */
     public static void updateTargets()
     {
          for ( int unit = 0; unit < Battle.unitCounts[1]; unit++ )
          {
             int x = Battle.units[1][unit][0];
             int y = Battle.units[1][unit][1];

             for ( int base = 0; base < 4; base++ )
             {
                int bx = Battle.basePoints[base][1];
                int by = Battle.basePoints[base][2];

                if ( ( x == bx || x == bx + 1 || x == bx - 1 ) && ( y == by || y == by + 1 || y == by - 1 ) )
                   if ( getState( unit ) == 0 || getState( unit ) == 4 )
                	   assignTask(unit, 1, -1);
             }
          }

     }

     /**
      * Route units, with unitInfo field 0 of 8, get action 2 at their own cell; then the battle
      * advances five turns.
      */
     public static void initPhase()
     {
          int unit = 0;

          while ( unit < Battle.unitCounts[1] )
          {
        	 if ( Battle.unitInfo[1][unit][0] == 8 )
        		 if ( unit < Battle.unitCounts[1] )
        		 {
                     setAction( unit, 2, 0x32, Battle.units[1][unit][0], Battle.units[1][unit][1] );
        		 }
        	 unit++;
          }

          unit = 0;

          while ( unit < 5 )
          {
             Battle.advanceTurn();
             unit++;
          }

     }
}
