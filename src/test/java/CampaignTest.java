import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The campaign (mode 2) as the main menu starts it: GameScreen2 fed keys and steps through the
 * shell, on the map of screen 16 and the screens it opens. Hints (screen 13) are closed as they
 * come. Chapter 1 starts with the player's unit on its castle at 1,17 under the cursor, and two
 * enemies: a guard (row 0) and a walker.
 */
public class CampaignTest
{
    private final Play p = new Play();
    private GameScreen2 g;

    @Before
    public void reset() throws Exception
    {
        Play.reset();
        p.boot();
        g = p.start(4);
        // the intro's pages and the chapter's opening, to the map in play
        for (int i = 0; i < 400 && (g.getScreenId() != 16 || Battle.phase != 3); i++)
        {
            if (g.getScreenId() == 16)
                p.steps(1);
            else
                p.press(53);
        }
        show(16);
        Play.seed(1);
    }

    @After
    public void leave()
    {
        p.leave();
    }

    /** Steps, closing hints, until the game shows that screen. */
    private void show(int screen)
    {
        for (int i = 0; i < 500 && g.getScreenId() != screen; i++)
        {
            if (g.getScreenId() == 13)
                p.press(53);
            else
                p.steps(1);
        }
        assertEquals(screen, g.getScreenId());
    }

    /** A key on the map, then the steps of the unit's move. */
    private void move(int key)
    {
        p.press(key);
        p.steps(6);
    }

    /** The unit on the castle attacks the guard put next to it with that army; quick result. */
    private void attack(int n1, int n2, int n3, int n4)
    {
        Battle.units[1][0][0] = 2;
        Battle.units[1][0][1] = 17;
        byte[] e = Battle.units[1][0];
        e[2] = (byte) n1;
        e[3] = (byte) n2;
        e[4] = (byte) n3;
        e[5] = (byte) n4;
        p.press(53);
        move(54);
        show(17);
        assertEquals(1, Battle.mode);
        p.press(56);
        p.press(53);
        show(35);
    }

    /** From the castle's screen 33, its third item: the coin toss. */
    private void coinToss()
    {
        show(33);
        p.press(56);
        p.press(56);
        p.press(53);
        show(43);
    }

    /** The bet of 500 on the first side, tossed with that seed; the result closed. */
    private void toss(int seed) throws Exception
    {
        coinToss();
        p.press(56);
        p.press(56);
        p.press(53);
        assertEquals(1, GameFlow.state);
        Play.seed(seed);
        p.press(53);
        for (int i = 0; i < 200 && GameFlow.state < 6; i++)
            p.steps(1);
        p.command(1);
    }

    @Test
    public void movesEndTheTurnAndTheNewDayPaysTheIncome()
    {
        p.press(53);
        for (int i = 0; i < 3; i++)
            move(54);
        assertEquals(4, Battle.units[0][0][0]);
        assertEquals(17, Battle.units[0][0][1]);
        assertEquals(4, Battle.cursorPos[0]);
        // its moves spent: the enemy's turn, then the player's, with the castle's 200
        show(42);
        assertEquals(0, Battle.turnSide);
        assertEquals(1, Battle.turnCount);
        assertEquals(3, Battle.movesLeft);
        assertEquals(1200, Battle.getMoney());
        p.press(53);
        show(16);
    }

    @Test
    public void enemyBesideAUnitAttacksItOnTheEnemysTurn()
    {
        Battle.addUnit(2, 17, 1, 1, 0, 0, 0, 1, 1, 0);
        // the player's moves spent each day; the guard may hold on some of the enemy's turns
        for (int i = 0; i < 2000 && g.getScreenId() != 17; i++)
        {
            if (g.getScreenId() == 13 || g.getScreenId() == 42)
                p.press(53);
            else if (Battle.turnSide == 0)
                Battle.movesLeft = 0;
            p.steps(1);
        }
        assertEquals(17, g.getScreenId());
        assertEquals(1, Battle.turnSide);
        assertEquals(2, Battle.mode);
        assertEquals(1, Battle.units[1][2][0]);
        assertEquals(1, Battle.battlePos[0]);
        assertEquals(17, Battle.battlePos[1]);
        // fight or quick result: no retreat
        p.press(56);
        p.press(56);
        assertEquals(1, g.menus[17].selectedIndex);
    }

    @Test
    public void shopBuysAKindAndRefusesOneAboveTheMoney()
    {
        Battle.addMoney(300 - Battle.getMoney());
        p.command(1007);
        show(33);
        p.press(56);
        p.press(53);
        show(23);
        // the first cell is kind 4 at 400
        p.press(53);
        show(45);
        assertEquals(0, Battle.army[4]);
        p.press(53);
        show(23);
        // kind 3 at 300, paid on leaving
        p.press(54);
        p.press(53);
        assertEquals(300, Battle.cost);
        p.command(5);
        show(16);
        assertEquals(0, Battle.getMoney());
        assertEquals(1, Battle.units[0][0][4]);
        assertEquals(0, Battle.units[0][0][5]);
    }

    @Test
    public void wonBattleTakesTheEnemyOffAndEndsTheChapter()
    {
        attack(1, 0, 0, 0);
        assertTrue(Battle.getMoney() > 1000);
        assertEquals(1, Battle.unitCounts[1]);
        assertEquals(8, Battle.unitInfo[1][0][0]);
        assertEquals(2, Battle.units[0][0][0]);
        // the capture, then the chapter's end: only the walker is left
        p.press(53);
        show(31);
        p.press(53);
        show(46);
        assertEquals(2, Battle.getChapter());
        p.press(53);
        show(37);
        p.press(53);
        show(16);
        assertEquals(3, Battle.phase);
        assertTrue(Battle.unitCounts[1] > 1);
    }

    @Test
    public void lostBattleCostsTheUnitAndTheGame() throws Exception
    {
        attack(2, 2, 1, 1);
        assertEquals(0, Battle.unitCounts[0]);
        assertEquals(2, Battle.unitCounts[1]);
        p.press(53);
        show(18);
        p.press(53);
        p.reach(GameScreen.MAIN);
        assertFalse(GameState.running);
        assertEquals(0, Battle.phase);
    }

    @Test
    public void coinTossPaysTakesAndRefusesABetAboveTheMoney() throws Exception
    {
        p.command(1007);
        coinToss();
        // 2000 of 1000
        p.press(53);
        show(45);
        p.press(53);
        show(43);
        assertEquals(0, GameFlow.state);
        assertEquals(1000, Battle.getMoney());
        p.command(11);
        // tails wins the first side's bet, heads loses it
        toss(0);
        assertEquals(7, GameFlow.state);
        assertEquals(1500, Battle.getMoney());
        toss(1);
        assertEquals(8, GameFlow.state);
        assertEquals(1000, Battle.getMoney());
        show(33);
    }
}
