/*
 * Drives the static campaign state in Battle through JUnit. Each test starts from setUp, then
 * moves the cursor, selects units, ends turns, collects income, runs battles through Device or
 * saves, and checks the arrays and counters Battle exposes. Because that state is static and
 * shared, every test depends on setUp running first. The helpers write the cursor, selection,
 * enemy units and armies directly, so a test can reach a given situation in a few calls.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class BattleTest
{
    // A campaign in play: chapter 1, the player's unit on its castle at 1,17, no enemies.
    @Before
    public void setUp()
    {
        Battle.begin();
        // Zeroing side 1's count leaves only the enemies a test adds itself, and a cleared timer
        // lets the first step run at once.
        Battle.phase = 3;
        Battle.unitCounts[1] = 0;
        Battle.moveTimer = 0;
    }

    private static void cursor(int x, int y)
    {
        // cursorPos holds bytes, so coordinates outside -128..127 would wrap.
        Battle.cursorPos[0] = (byte) x;
        Battle.cursorPos[1] = (byte) y;
    }

    // Selects the unit at the cursor as GameScreen2's confirm does.
    private static void pick()
    {
        int u = Battle.unitAt(0, Battle.cursorPos[0], Battle.cursorPos[1]);
        // Slot 7 of unitInfo is what the tests expect to fall by one per step, so a unit with none
        // left is not selected and selectedUnit becomes -1.
        Battle.selectedUnit = Battle.unitInfo[0][u][7] > 0 ? u : -1;
        Battle.select();
    }

    private static void enemy(int x, int y, int type)
    {
        // The third argument is 1 here and 0 where the tests add the player's units; the eighth is
        // the unit type.
        Battle.addUnit(x, y, 1, 1, 0, 0, 0, type, 1, 0);
    }

    // The battle GameScreen2 sets up at the cursor.
    private static void fight(int[] mine, int[] theirs)
    {
        // The battle is fought where the cursor stands, and setArmy must run for both sides before
        // init.
        Battle.battlePos[0] = Battle.cursorPos[0];
        Battle.battlePos[1] = Battle.cursorPos[1];
        Device.setArmy(0, mine);
        Device.setArmy(1, theirs);
        Device.init();
    }

    @Test
    public void unitMovesWithinTheMapAndItsMoves()
    {
        cursor(19, 0);
        // From 19,0 a step right or up is refused, while the diagonal step down-left is taken, to
        // column 18.
        assertFalse(Battle.moveCursor(1, 0));
        assertFalse(Battle.moveCursor(0, -1));
        assertTrue(Battle.moveCursor(-1, 1));
        assertEquals(18, Battle.cursorPos[0]);

        cursor(1, 17);
        pick();
        assertEquals(0, Battle.selectedUnit);
        // Three steps right from column 1 end at 1 + 3 = 4, with slot 7 and movesLeft both spent
        // to 0.
        assertEquals(3, Battle.movesLeft);
        for (int i = 0; i < 3; i++)
            assertTrue(Battle.moveCursor(1, 0));
        assertEquals(4, Battle.units[0][0][0]);
        assertEquals(4, Battle.cursorPos[0]);
        assertEquals(0, Battle.unitInfo[0][0][7]);
        assertEquals(0, Battle.movesLeft);
        // Each step starts the move timer; with it running and no moves left, a fourth step is
        // refused and the unit stays at 4.
        assertTrue(Battle.moveTimer > 0);
        assertFalse(Battle.moveCursor(1, 0));
        assertEquals(4, Battle.units[0][0][0]);

        // the timer runs out at 40 ms a frame
        while (Battle.moveTimer > 0)
            Battle.updateMove(40);
        // Only a timer that ends exactly at 0 passes, whatever the 40 ms steps leave over.
        assertEquals(0, Battle.moveTimer);
    }

    @Test
    public void stepsStartBattlesOpenTheShopOrAreBlocked()
    {
        // The second own unit at 1,16 with 3 moves blocks the step up, and the enemy at 2,17 is
        // the cell to the right.
        Battle.addUnit(1, 16, 0, 1, 0, 0, 0, 0, 1, 0);
        Battle.unitInfo[0][1][7] = 3;
        enemy(2, 17, 1);
        cursor(1, 17);
        pick();
        assertFalse(Battle.moveCursor(0, -1));

        assertTrue(Battle.moveCursor(1, 0));
        assertEquals(1, Battle.mode);
        assertEquals(0, Battle.targetSide);

        // retreat: back to the castle, the move spent
        Battle.mode = 0;
        // Retreating puts the unit back on column 1 and still costs the step: slot 7 goes from 3
        // to 2.
        Battle.cancelBattle();
        assertEquals(1, Battle.units[0][0][0]);
        assertEquals(1, Battle.cursorPos[0]);
        assertEquals(2, Battle.unitInfo[0][0][7]);
        assertEquals(1, Battle.shopCount);

        // Stepping down and back up onto the own castle opens the shop instead of a battle.
        assertTrue(Battle.moveCursor(0, 1));
        assertTrue(Battle.moveCursor(0, -1));
        assertTrue(Battle.showShop);
        assertEquals(0, Battle.mode);

        // a building not the player's is attacked
        Battle.unitInfo[0][0][7] = 3;
        // The unit is placed at 3,13 with full moves, so the step up to 3,12 reaches the building
        // being tested.
        Battle.units[0][0][0] = 3;
        Battle.units[0][0][1] = 13;
        cursor(3, 13);
        pick();
        assertTrue(Battle.moveCursor(0, -1));
        assertEquals(1, Battle.mode);
    }

    @Test
    public void turnsPassToTheEnemyAndBack()
    {
        enemy(10, 10, 1);
        Battle.movesLeft = 0;
        // Ending the player's turn gives side 1 four moves, and four enemyTurn calls spend one
        // each.
        Battle.endTurn();
        assertEquals(1, Battle.turnSide);
        assertEquals(4, Battle.movesLeft);
        for (int i = 0; i < 4; i++)
            Battle.enemyTurn();
        assertEquals(0, Battle.movesLeft);
        // The next endTurn returns to side 0, counts one full round and refills the unit's slot 7
        // to 3.
        Battle.endTurn();
        assertEquals(0, Battle.turnSide);
        assertEquals(1, Battle.turnCount);
        assertEquals(3, Battle.movesLeft);
        assertEquals(3, Battle.unitInfo[0][0][7]);

        // with no enemies the enemy's turn is empty
        Battle.unitCounts[1] = 0;
        Battle.movesLeft = 0;
        Battle.endTurn();
        assertEquals(0, Battle.movesLeft);
    }

    @Test
    public void incomeFollowsSizeAndOwner()
    {
        // Money starts at 1000 here: 1000 + 200 = 1200, and after the three building changes 1200
        // + 350 = 1550.
        Battle.collectIncome();
        assertEquals(200, Battle.getEarned());
        assertEquals(1200, Battle.getMoney());
        Battle.buildings[3][3] = 2;
        Battle.buildings[2][3] = 2;
        Battle.buildings[4][3] = 1;
        Battle.collectIncome();
        assertEquals(350, Battle.getEarned());
        assertEquals(1550, Battle.getMoney());
    }

    @Test
    public void walkersNearThePlayerStepTowardItAroundEachOther()
    {
        // the one behind the other, whose cell is not free, steps down instead
        enemy(3, 15, 8);
        enemy(2, 15, 8);
        Battle.movesLeft = 0;
        Battle.endTurn();
        assertEquals(1, Battle.unitInfo[1][1][1]);
        assertEquals(0, Battle.unitInfo[1][1][3]);
        Battle.enemyTurn();
        assertEquals(1, Battle.units[1][1][0]);
        assertEquals(15, Battle.units[1][1][1]);
        assertEquals(3, Battle.units[1][0][0]);
        assertEquals(16, Battle.units[1][0][1]);
    }

    @Test
    public void walkerOffTheRoutesWalksBackOntoThem() throws Exception
    {
        // A fixed seed makes the hundred turns take the same path every run.
        Play.seed(1);
        enemy(10, 10, 8);
        for (int i = 0; i < 100; i++)
            Battle.advanceTurn();
        // the routes run in rows 0 to 6
        assertTrue(Battle.units[1][0][1] <= 6);
    }

    @Test
    public void enemyAttacksOnlyOnItsTurnAndKeepsOut()
    {
        enemy(2, 17, 1);
        byte[] u = Battle.units[1][0];
        // Bytes 10 to 13 are set the same way in both cases except the target row in byte 13.
        u[10] = 6;
        u[11] = -1;
        u[12] = 1;
        u[13] = 17;
        // Run during the player's turn, the enemy beside the castle stays in column 2 and no
        // battle starts.
        Battle.advanceTurn();
        assertEquals(2, u[0]);
        assertEquals(0, Battle.mode);

        // 8,12 and objects are never entered
        u[0] = 9;
        u[1] = 12;
        u[10] = 6;
        u[11] = -1;
        u[12] = 1;
        u[13] = 12;
        // The second case runs on side 1's turn, and the walker at 9,12 still does not step into
        // 8,12.
        Battle.turnSide = 1;
        Battle.advanceTurn();
        assertEquals(9, Battle.units[1][0][0]);
    }

    @Test
    public void lostBattleCostsTheUnitOrTheBuilding()
    {
        enemy(2, 17, 1);
        Battle.addUnit(5, 5, 0, 1, 0, 0, 0, 0, 1, 0);
        cursor(1, 17);
        pick();
        Battle.moveCursor(1, 0);
        // an enemy aiming at the second unit follows its new index
        Battle.unitInfo[1][0][3] = 1;
        fight(new int[] { 0, 1, 0, 0, 0 }, new int[] { 0, 2, 2, 1, 1 });
        // Losing removes the moving unit, so the unit at 5,5 becomes index 0 and the enemy's slot
        // 3 follows it to 0.
        assertEquals(-1, Battle.getResults()[0]);
        assertEquals(1, Battle.unitCounts[0]);
        assertEquals(5, Battle.units[0][0][0]);
        assertEquals(0, Battle.unitInfo[1][0][3]);
        assertFalse(Battle.isGameOver());

        // a tactical battle left unfinished is lost: the castle falls
        cursor(1, 17);
        Battle.battlePos[0] = 1;
        Battle.battlePos[1] = 17;
        // Mode 4 at the castle makes resetBattle set the castle cell's owner to 1; the same at 5,5
        // loses the last unit and ends the game.
        Battle.mode = 4;
        Battle.resetBattle();
        assertEquals(1, Battle.buildings[1][3]);
        assertEquals(0, Battle.mode);

        Battle.battlePos[0] = 5;
        Battle.battlePos[1] = 5;
        Battle.mode = 4;
        Battle.resetBattle();
        assertTrue(Battle.isGameOver());
    }

    @Test
    public void wonObjectIsUsedUpAndTheLastChapterEndsAtTheBoss()
    {
        cursor(6, 13);
        // Before the fight objectAt returns 32 for that cell; a won fight marks the cell visited
        // and clears it to -1.
        assertEquals(32, Battle.objectAt(6, 13, 32));
        Battle.addUnit(6, 13, 0, 1, 0, 0, 0, 0, 1, 0);
        fight(new int[] { 0, 2, 0, 0, 0 }, new int[] { 0, 1, 0, 0, 0 });
        Battle.getResults();
        assertEquals(-1, Battle.objectAt(6, 13, 32));
        assertTrue(Battle.isVisited(6, 13));
        assertEquals(0, Battle.eventIndex);

        for (int c = 2; c <= 6; c++)
        {
            // Each new chapter resets turnCount and places fresh enemies, up to chapter 6.
            Battle.nextChapter();
            assertEquals(c, Battle.getChapter());
            assertEquals(0, Battle.turnCount);
            assertTrue(Battle.unitCounts[1] > 0);
        }
        assertEquals(36, Battle.objectAt(8, 12, 32));
        assertEquals(-1, Battle.unitAt(1, 8, 12));
        Battle.chapterDone = false;
        Battle.unitCounts[1] = 0;
        cursor(8, 12);
        Battle.addUnit(8, 12, 0, 1, 0, 0, 0, 0, 1, 0);
        // Winning on chapter 6's object at 8,12 raises the warning and sets winnerType 12 and
        // eventIndex 4, with chapterDone still false.
        fight(new int[] { 0, 2, 2, 1, 1 }, new int[] { 0, 2, 2, 1, 1 });
        Battle.getResults();
        assertTrue(Battle.hasWarning());
        assertEquals(12, Battle.winnerType);
        assertEquals(4, Battle.eventIndex);
        assertFalse(Battle.chapterDone);
    }

    private static byte[] saved() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Battle.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void saveIsReadBackAsWritten() throws IOException
    {
        Battle.begin();
        Battle.phase = 3;
        Battle.mode = 4;
        // Money is 1000 - 250 = 750 after begin, and the two enemies begin placed are kept since
        // setUp's zeroing came before this second begin.
        Battle.addMoney(-250);
        Battle.buildings[5][3] = 2;
        byte[] data = saved();
        Battle.init();
        Battle.load(new DataInputStream(new ByteArrayInputStream(data)));
        // Saving what was loaded must give the same bytes, so each saved field is read back in the
        // same order.
        assertArrayEquals(data, saved());
        assertEquals(4, Battle.mode);
        assertEquals(750, Battle.getMoney());
        assertEquals(2, Battle.unitCounts[1]);

        // a cut block leaves no campaign
        byte[] cut = new byte[data.length - 1];
        // One byte short must make load throw and leave phase, units and money at 0.
        System.arraycopy(data, 0, cut, 0, cut.length);
        try
        {
            Battle.load(new DataInputStream(new ByteArrayInputStream(cut)));
            fail();
        }
        catch (IOException e)
        {
        }
        assertEquals(0, Battle.phase);
        assertEquals(0, Battle.unitCounts[0]);
        assertEquals(0, Battle.getMoney());
    }
}
