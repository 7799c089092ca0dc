import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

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
    /**
     * One harness for the whole class; Play.reset in reset() clears the shared game state, so
     * tests don't depend on their order.
     */
    private final Play p = new Play();
    private GameScreen2 g;

    @Before
    public void reset() throws Exception
    {
        Play.reset();
        p.boot();
        g = p.start(4);
        // the intro's pages and the chapter's opening, to the map in play
        toMap();
        // Seeded only once the map is up, so every random draw in a test starts from the same
        // point however many steps the intro took.
        Play.seed(1);
    }

    @After
    public void leave()
    {
        p.leave();
    }

    /** Confirms what shows until the map has stayed up a second. */
    private void toMap()
    {
        // quiet counts consecutive steps on the map in phase 3; 25 in a row are needed, and 2000
        // steps fail the test instead of hanging it.
        for (int i = 0, quiet = 0; quiet < 25; i++)
        {
            assertTrue(i < 2000);
            // Any other screen or phase sets quiet back to 0, so a panel that opens after the map
            // first shows restarts the wait.
            quiet = g.getScreenId() == 16 && Battle.phase == 3 ? quiet + 1 : 0;
            // Keys go only on every fifth step and only while not quiet, so each screen gets time
            // to come up and the settled map is never touched.
            if (quiet == 0 && i % 5 == 4)
                p.press(Canvas.KEY_NUM5);
            else
                p.steps(1);
        }
    }

    /** Steps, closing hints, until the game shows that screen. */
    private void show(int screen)
    {
        for (int i = 0; i < 500 && g.getScreenId() != screen; i++)
        {
            if (g.getScreenId() == 13)
                p.press(Canvas.KEY_NUM5);
            else
                p.steps(1);
        }
        // The loop is bounded at 500 steps; this assertion reports the screen actually reached.
        assertEquals(screen, g.getScreenId());
    }

    /** A key on the map, then the steps of the unit's move. */
    private void move(int key)
    {
        p.press(key);
        // Six steps let the move play out before the next check.
        p.steps(6);
    }

    /**
     * The unit on the castle, selected unless it still is, steps onto the guard put next to it
     * with that army; screen 17 asks.
     */
    private void meet(int n1, int n2, int n3, int n4)
    {
        // The guard is enemy unit 0, moved to 2,17, just right of the castle at 1,17, so KEY_NUM6
        // steps onto it.
        Battle.units[1][0][0] = 2;
        Battle.units[1][0][1] = 17;
        byte[] e = Battle.units[1][0];
        // Indices 2 to 5 take the four numbers as the guard's army.
        e[2] = (byte) n1;
        e[3] = (byte) n2;
        e[4] = (byte) n3;
        e[5] = (byte) n4;
        // Pressing 5 only when nothing is selected leaves an already selected unit as it is.
        if (Battle.selectedUnit == -1)
            p.press(Canvas.KEY_NUM5);
        move(Canvas.KEY_NUM6);
        show(17);
        // Mode 1 when the player's move starts the meeting; the enemy's attack gives 2.
        assertEquals(1, Battle.mode);
    }

    /** meet, then the quick result; screen 35 shows it. */
    private void attack(int n1, int n2, int n3, int n4)
    {
        meet(n1, n2, n3, n4);
        // One step down reaches the second item, the quick result.
        p.press(Canvas.KEY_NUM8);
        p.press(Canvas.KEY_NUM5);
        show(35);
    }

    /** The title and the text of a screen's panel. */
    private String shown(int screen) throws Exception
    {
        // menuTexts is private, so it is read by reflection.
        Field title = GameScreen2.class.getDeclaredField("menuTexts");
        title.setAccessible(true);
        return ((String[]) title.get(g))[screen] + "|" + Play.texts(g.menus[screen])[0];
    }

    /** From the castle's screen 33, its third item: the coin toss. */
    private void coinToss()
    {
        show(33);
        p.press(Canvas.KEY_NUM8);
        p.press(Canvas.KEY_NUM8);
        p.press(Canvas.KEY_NUM5);
        show(43);
    }

    /** The bet of 500 on the first side, tossed with that seed; the result closed. */
    private void toss(int seed) throws Exception
    {
        coinToss();
        p.press(Canvas.KEY_NUM8);
        p.press(Canvas.KEY_NUM8);
        p.press(Canvas.KEY_NUM5);
        assertEquals(1, GameFlow.state);
        // Seeded just before the toss, so its outcome depends only on the argument.
        Play.seed(seed);
        p.press(Canvas.KEY_NUM5);
        // Waits up to 200 steps for a state of 6 or more, the toss's result.
        for (int i = 0; i < 200 && GameFlow.state < 6; i++)
            p.steps(1);
        p.command(1);
    }

    @Test
    public void movesEndTheTurnAndTheNewDayPaysTheIncome()
    {
        p.press(Canvas.KEY_NUM5);
        for (int i = 0; i < 3; i++)
            move(Canvas.KEY_NUM6);
        // Three steps right: x goes 1, 2, 3, 4, and the cursor follows.
        assertEquals(4, Battle.units[0][0][0]);
        assertEquals(17, Battle.units[0][0][1]);
        assertEquals(4, Battle.cursorPos[0]);
        // its moves spent: the enemy's turn, then the player's, with the castle's 200
        show(42);
        assertEquals(0, Battle.turnSide);
        assertEquals(1, Battle.turnCount);
        assertEquals(3, Battle.movesLeft);
        // The 1000 the chapter starts with plus the castle's 200.
        assertEquals(1200, Battle.getMoney());
        p.press(Canvas.KEY_NUM5);
        show(16);
    }

    @Test
    public void enemyBesideAUnitAttacksItOnTheEnemysTurn()
    {
        // The added unit becomes the enemy's third, index 2, after the guard and the walker.
        Battle.addUnit(2, 17, 1, 1, 0, 0, 0, 1, 1, 0);
        // the player's moves spent each day; the guard may hold on some of the enemy's turns
        for (int i = 0; i < 2000 && g.getScreenId() != 17; i++)
        {
            if (g.getScreenId() == 13 || g.getScreenId() == 42)
                p.press(Canvas.KEY_NUM5);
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
        p.press(Canvas.KEY_NUM8);
        p.press(Canvas.KEY_NUM8);
        // The cursor stops at index 1: screen 17 offers only two items here.
        assertEquals(1, g.menus[17].selectedIndex);
    }

    @Test
    public void shopBuysAKindAndRefusesOneAboveTheMoney()
    {
        // Money set to exactly 300: below kind 4's 400, equal to kind 3's 300.
        Battle.addMoney(300 - Battle.getMoney());
        p.command(1007);
        show(33);
        p.press(Canvas.KEY_NUM8);
        p.press(Canvas.KEY_NUM5);
        show(23);
        // the first cell is kind 4 at 400
        p.press(Canvas.KEY_NUM5);
        show(45);
        // Screen 45 is the refusal; nothing was added.
        assertEquals(0, Battle.army[4]);
        p.press(Canvas.KEY_NUM5);
        show(23);
        // kind 3 at 300, paid on leaving
        p.press(Canvas.KEY_NUM6);
        p.press(Canvas.KEY_NUM5);
        // The cost is set on choosing, while the money is taken only on leaving the shop.
        assertEquals(300, Battle.cost);
        p.command(5);
        show(16);
        assertEquals(0, Battle.getMoney());
        // The bought kind 3 is counted at index 4, one above its kind; kind 4's index 5 stays 0.
        assertEquals(1, Battle.units[0][0][4]);
        assertEquals(0, Battle.units[0][0][5]);
    }

    @Test
    public void wonBattleTakesTheEnemyOffAndEndsTheChapter() throws Exception
    {
        // the retreat, third on screen 17: the unit goes back to the castle, its move spent
        meet(1, 0, 0, 0);
        p.press(Canvas.KEY_NUM8);
        p.press(Canvas.KEY_NUM8);
        p.press(Canvas.KEY_NUM5);
        show(16);
        assertEquals(0, Battle.mode);
        assertEquals(1, Battle.units[0][0][0]);
        // unitInfo[..][7] holds the unit's moves: 3 less the one spent.
        assertEquals(2, Battle.unitInfo[0][0][7]);
        attack(1, 0, 0, 0);
        // the guard's quest: its army's worth, paid with the battle's 100
        assertEquals("Quest complete|Quest reward: 100\\nYou earn 100.", shown(35));
        // 1000 plus the reward of 100 plus the battle's 100.
        assertEquals(1200, Battle.getMoney());
        assertEquals(1, Battle.unitCounts[1]);
        // With the guard gone the walker is unit 0, and its info is 8, as walkers have.
        assertEquals(8, Battle.unitInfo[1][0][0]);
        // The winner stands on the guard's cell, x 2.
        assertEquals(2, Battle.units[0][0][0]);
        // the capture, then the chapter's end: only the walker is left
        p.press(Canvas.KEY_NUM5);
        show(31);
        p.press(Canvas.KEY_NUM5);
        show(46);
        assertEquals(2, Battle.getChapter());
        p.press(Canvas.KEY_NUM5);
        show(37);
        p.press(Canvas.KEY_NUM5);
        show(16);
        assertEquals(3, Battle.phase);
        assertTrue(Battle.unitCounts[1] > 1);
    }

    @Test
    public void lostBattleCostsTheUnitAndTheGame() throws Exception
    {
        attack(2, 2, 1, 1);
        // the lost army of two units of kind 1 and one of kind 2
        assertEquals("Game over|Better luck next time.\\nYou lose 400.", shown(35));
        assertEquals(0, Battle.unitCounts[0]);
        assertEquals(2, Battle.unitCounts[1]);
        p.press(Canvas.KEY_NUM5);
        show(18);
        p.press(Canvas.KEY_NUM5);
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
        p.press(Canvas.KEY_NUM5);
        show(45);
        p.press(Canvas.KEY_NUM5);
        show(43);
        assertEquals(0, GameFlow.state);
        assertEquals(1000, Battle.getMoney());
        p.command(11);
        // tails wins the first side's bet, heads loses it
        toss(0);
        // 1000 plus the bet of 500.
        assertEquals(7, GameFlow.state);
        assertEquals(1500, Battle.getMoney());
        toss(1);
        assertEquals(8, GameFlow.state);
        // 1500 less the bet of 500.
        assertEquals(1000, Battle.getMoney());
        show(33);
    }

    /** The hint that a step of the selected unit to the right shows, or "" when it shows none. */
    private String step() throws Exception
    {
        // Refills the unit's moves and the count, so no step is blocked by spent moves.
        Battle.unitInfo[0][0][7] = (byte) (Battle.movesLeft = 3);
        move(Canvas.KEY_NUM6);
        if (g.getScreenId() != 13)
            return "";
        String hint = shown(13);
        p.press(Canvas.KEY_NUM5);
        show(16);
        return hint;
    }

    @Test
    public void hintsFollowTheCampaign() throws Exception
    {
        // a step where none holds shows none; then each step shows the first hint that holds and
        // was not shown yet
        p.press(Canvas.KEY_NUM5);
        assertEquals("", step());
        Battle.setArmy(0, 2, 2, 0, 0);
        assertEquals("Hint|Your army has grown.", step());
        Battle.setArmy(0, 2, 2, 1, 1);
        assertEquals("Hint|Your army is at full strength.", step());
        // five battles won
        Field wins = Battle.class.getDeclaredField("wins");
        wins.setAccessible(true);
        // wins is a private static field, so it is set by reflection on null.
        wins.setInt(null, 5);
        assertEquals("Hint|You have won many battles.", step());
        // four buildings that nobody held, with the castle five
        for (int b = 2; b <= 6; b += b == 4 ? 2 : 1)
            Battle.buildings[b][3] = 2;
        assertEquals("Hint|You own many buildings.", step());
        Battle.addMoney(1000);
        assertEquals("Hint|You have lots of gold.", step());
        // one that the enemy held
        Battle.buildings[5][3] = 2;
        assertEquals("Hint|You took an enemy building.", step());
        // Seven steps right from x 1.
        assertEquals(8, Battle.units[0][0][0]);
    }

    @Test
    public void walkersOfEveryChapterFollowTheirRoutes()
    {
        // Five calls move chapter 1 on to chapter 6.
        for (int c = 2; c <= 6; c++)
            Battle.nextChapter();
        int n = Battle.unitCounts[1];
        byte[][] start = new byte[n][];
        boolean[] moved = new boolean[n];
        for (int i = 0; i < n; i++)
            start[i] = new byte[] { Battle.units[1][i][0], Battle.units[1][i][1] };
        // the player's turns end at once; GameScreen2 runs the enemy's
        for (int i = 0; Battle.turnCount < 5; i++)
        {
            assertTrue(i < 3000);
            if (g.getScreenId() != 16)
                p.press(Canvas.KEY_NUM5);
            else if (Battle.turnSide == 0)
                Battle.unitInfo[0][0][7] = (byte) (Battle.movesLeft = 0);
            p.steps(3);
            for (int u = 0; u < n; u++)
                moved[u] |= Battle.units[1][u][0] != start[u][0] || Battle.units[1][u][1] != start[u][1];
        }
        for (int u = 0; u < n; u++)
        {
            // Only walkers, info 8, are checked.
            if (Battle.unitInfo[1][u][0] == 8)
            {
                assertTrue(moved[u]);
                assertEquals(11, Battle.units[1][u][10]);
            }
        }
    }

    /** Places the units, then fires at the enemy's, confirming what shows, until the result. */
    private void play()
    {
        // Plays until the result screen 9, failing after 3000 steps.
        for (int i = 0; g.getScreenId() != 9; i++)
        {
            assertTrue(i < 3000);
            int s = g.getScreenId();
            int tx = 0;
            int ty = 0;
            // The target is the last hidden enemy cell in row order.
            for (int y = 0; y < Device.rows; y++)
                for (int x = 0; x < Device.cols; x++)
                    if (Device.cellUnits[1][y][x] != 0 && !Device.revealed[1][y][x])
                    {
                        tx = x;
                        ty = y;
                    }
            int ax = Device.anchorX[0];
            int ay = Device.anchorY[0];
            // Acts on every fifth step only; on screen 5 it also waits until a shot is possible
            // and it is side 0's turn.
            if (i % 5 != 4 || s == 5 && (!Device.canFire() || Device.currentIndex() != 0))
                p.steps(1);
            else if (s == 5)
                p.press(ax < tx ? Canvas.KEY_NUM6 : ax > tx ? Canvas.KEY_NUM4
                        : ay < ty ? Canvas.KEY_NUM8 : ay > ty ? Canvas.KEY_NUM2 : Canvas.KEY_NUM5);
            else
                p.press(s == 6 && !Device.canPlace(ax, ay, 1) ? Canvas.KEY_NUM8 : Canvas.KEY_NUM5);
        }
    }

    @Test
    public void wonFightsPayAndOpenNoPanelAtTheNextMatch() throws Exception
    {
        Battle.setArmy(0, 1, 0, 0, 0);
        Battle.addUnit(2, 17, 1, 1, 0, 0, 0, 1, 1, 0);
        p.press(Canvas.KEY_NUM5);
        move(Canvas.KEY_NUM6);
        show(17);
        // Fight; the first begins with the tutorial's match, won on the player's hit
        p.press(Canvas.KEY_NUM5);
        play();
        assertEquals("Quest complete|Quest reward: 100\\nThe battle is won.", shown(9));
        toMap();
        // the treasure above: back from its question by Retreat, the move spent
        Battle.tiles[16][2][1] = 32;
        p.press(Canvas.KEY_NUM5);
        move(Canvas.KEY_NUM2);
        show(44);
        p.command(7);
        show(16);
        assertEquals(17, Battle.units[0][0][1]);
        // The refused treasure still cost a move: 1 left.
        assertEquals(1, Battle.unitInfo[0][0][7]);
        move(Canvas.KEY_NUM2);
        show(44);
        int money = Battle.getMoney();
        p.press(Canvas.KEY_NUM5);
        for (int i = 0; i < 200 && g.getScreenId() != 27; i++)
        {
            // Screen 31 must not come up on the way to the second match.
            assertTrue(g.getScreenId() != 31);
            p.steps(1);
        }
        assertEquals(27, g.getScreenId());
        // its guards' worth as the prize, with the battle's 100
        play();
        assertEquals("Victory|Prize: 400\\nThe battle is won.", shown(9));
        // The prize of 400 plus the battle's 100.
        assertEquals(money + 500, Battle.getMoney());
    }
}
