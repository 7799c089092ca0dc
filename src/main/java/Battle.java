import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The campaign: a 20x20 map of terrain, buildings and objects, the player's units (side 0) and
 * the enemy's (side 1), money, chapters 1 to 6 and the turns. GameScreen2 runs it on screens 16
 * to 46, UnitController decides the enemy's moves, and Overlay draws the map from these fields.
 */
public final class Battle
{
    /**
     * addUnit ignores a unit once its side holds this many, and the caller is not told.
     */
    private static final int MAX_UNITS = 16;
    // Moves of each player unit per turn and steps of the enemy's turn.
    private static final int MOVES = 3;
    private static final int ENEMY_STEPS = 4;
    /**
     * Milliseconds a step takes to show; selectStep waits until updateMove has run this down to 0.
     */
    private static final int MOVE_TIME = 200;
    private static final int START_MONEY = 1000;
    private static final int WIN_REWARD = 100;
    // Won battles and player buildings that make "many" for hints 11 and 12.
    private static final int MANY = 5;

    /**
     * {x, y, size, owner} of buildings 1 to 14; row 0 is no building and stays off the map.
     * Owner 2 is the player, 1 the enemy and 0 nobody.
     */
    private static final byte[][] BUILDINGS = { { -1, -1, 0, 0 }, { 1, 17, 2, 2 }, { 5, 16, 0, 0 }, { 3, 12, 1, 0 }, { 9, 17, 1, 0 }, { 13, 15, 0, 1 }, { 7, 9, 1, 0 }, { 17, 17, 2, 1 }, { 12, 10, 0, 0 }, { 16, 12, 1, 1 }, { 2, 8, 0, 0 }, { 10, 7, 1, 1 }, { 18, 8, 0, 0 }, { 14, 2, 1, 1 }, { 6, 3, 2, 1 } };

    // {x, y} of the objects of kinds 0 to 3.
    private static final byte[][] OBJECTS = { { 6, 13 }, { 15, 9 }, { 10, 14 }, { 18, 15 } };

    /**
     * {chapter, x, y, type, counts of kinds 1 to 4} of the enemies each chapter brings. Type 8
     * starts on a point of UnitController's routes (rows 0 to 6) and walks them; the others guard
     * their place.
     */
    private static final byte[][] ENEMIES = { { 1, 6, 14, 1, 1, 1, 0, 0 }, { 1, 3, 1, 8, 1, 0, 0, 0 }, { 2, 11, 16, 2, 2, 1, 0, 0 }, { 2, 9, 4, 8, 1, 1, 0, 0 }, { 3, 15, 11, 3, 2, 1, 1, 0 }, { 3, 16, 3, 8, 1, 1, 0, 0 }, { 4, 8, 8, 4, 2, 2, 1, 0 }, { 4, 19, 4, 8, 2, 1, 0, 0 }, { 4, 5, 1, 8, 1, 1, 0, 0 }, { 5, 17, 16, 5, 2, 2, 1, 1 }, { 5, 11, 1, 8, 2, 1, 0, 0 }, { 6, 10, 12, 6, 2, 2, 1, 1 }, { 6, 4, 5, 8, 2, 1, 1, 0 } };

    public static int phase, mode, stage, tutorialStep, tutorialDelay, tutorialLine, tutorialPage;
    public static boolean tutorialPending, chapterDone, gameWon;
    /**
     * Each holds x, y; save writes them as two raw bytes.
     */
    public static byte[] cursorPos = new byte[2], battlePos = new byte[2];
    public static int selectedUnit, targetSide, targetIndex, shopCount;

    // [y][x]: 0 terrain (0 open, 1 rough), 1 object code (32 | kind, 0 none), 2 visited.
    public static byte[][][] tiles = new byte[20][20][3];
    /**
     * A working copy of BUILDINGS, so captures change owners here while BUILDINGS keeps the
     * starting owners that hint 16 compares against.
     */
    public static byte[][] buildings = new byte[15][4];

    /**
     * units[side][i]: 0, 1 x, y; 2 to 5 counts of kinds 1 to 4; 6, 7 the cell before the last
     * step; 8 board marker; 9 flags (bit 0 army can be viewed); 10 to 13 action, chance, target x,
     * y; 14 music theme. unitInfo[side][i]: 0 type; 1 to 3 state, timer, target; 7 moves left; 8
     * route. Rows below unitCounts[side] are live.
     */
    public static byte[][][] units = new byte[2][MAX_UNITS][15], unitInfo = new byte[2][MAX_UNITS][9];
    public static int[] unitCounts = new int[2];
    // {building, x, y}: enemies next to one of these head for it.
    public static byte[][] basePoints = { { 1, 1, 17 }, { 2, 5, 16 }, { 3, 3, 12 }, { 4, 9, 17 } };
    public static int moveCount;

    // Index 0 of army, maxArmy and prices is unused.
    public static int[] army = new int[5], maxArmy = { 0, 2, 2, 1, 1 }, prices = { 0, 100, 200, 300, 400 };
    public static int cost, unitType, armyFlags;
    public static boolean enemyArmy;

    // Counts of kinds 1 to 4 and the theme for a side with no unit: rows 0 to 4 objects, 5 to 7
    // buildings and open ground.
    public static int[][] presets = { { 2, 1, 0, 0, 1 }, { 1, 2, 1, 0, 2 }, { 2, 2, 0, 0, 3 }, { 2, 1, 1, 0, 4 }, { 2, 2, 1, 1, 0 }, { 2, 2, 1, 0, 1 }, { 2, 1, 1, 1, 2 }, { 2, 1, 0, 0, 0 } };
    public static int[] specialArmy = { 2, 2, 1, 1 };

    public static int turnSide, turnCount, movesLeft, winCount, battles, sieges, frame, moveTimer, scrollTimer;
    public static int prize, questId, questReward, eventIndex, winnerType, bonusCount;
    public static boolean showShop, showBonus, showCapture, autoMove;

    private static int money, earned, wins;
    // Set while UnitController.initPhase spreads new enemies, which may not attack then.
    private static boolean placing;

    /**
     * No campaign: phase 0 makes the next entry of screen 16 call begin.
     */
    public static void init()
    {
        phase = mode = stage = money = cost = 0;
        unitCounts[0] = unitCounts[1] = 0;
        eventIndex = questId = selectedUnit = targetSide = targetIndex = -1;
        tutorialPending = chapterDone = gameWon = showShop = showBonus = showCapture = autoMove = false;
        moveTimer = scrollTimer = 0;
    }

    /**
     * A new campaign: the map, the player's first unit on the home castle, chapter 1's enemies and
     * the tutorial.
     */
    public static void begin()
    {
        init();
        stage = phase = tutorialStep = winCount = 1;
        tutorialDelay = tutorialPage = tutorialLine = 0;
        turnSide = turnCount = battles = sieges = wins = bonusCount = prize = questReward = winnerType = 0;
        money = START_MONEY;
        for (int y = 0; y < 20; y++)
        {
            for (int x = 0; x < 20; x++)
            {
                // Rough wherever (7x + 11y) mod 8 is 3, e.g. 0,1 (11 mod 8) and 1,4 (51 mod 8), so
                // every campaign gets the same map.
                tiles[y][x][0] = (byte) ((x * 7 + y * 11) % 8 == 3 ? 1 : 0);
                tiles[y][x][1] = tiles[y][x][2] = 0;
            }
        }

        for (int b = 0; b < 15; b++)
            System.arraycopy(BUILDINGS[b], 0, buildings[b], 0, 4);

        // Bit 32 marks an object, and objectAt(x, y, 32) tests it; the low bits keep the kind that
        // resolve reads back with & 15.
        for (int k = 0; k < 4; k++)
            tiles[OBJECTS[k][1]][OBJECTS[k][0]][1] = (byte) (32 | k);

        // Two of kind 1 and one of kind 2, worth 400, on building 1, which the player owns from
        // the start.
        addUnit(1, 17, 0, 2, 1, 0, 0, 0, 1, 0);
        // addUnit leaves every unit with 0 moves.
        unitInfo[0][0][7] = MOVES;
        movesLeft = MOVES;
        cursorPos[0] = 1;
        cursorPos[1] = 17;
        placeChapter();
    }

    /**
     * Places the chapter's enemies (skipping taken cells) and, in chapter 6, the object at 8,12,
     * then lets UnitController spread them.
     */
    private static void placeChapter()
    {
        for (int i = 0; i < ENEMIES.length; i++)
        {
            byte[] e = ENEMIES[i];
            // A cell held by either side stays free of new enemies, so two units never share a
            // cell.
            if (e[0] == stage && unitAt(0, e[1], e[2]) == -1 && unitAt(1, e[1], e[2]) == -1)
                addUnit(e[1], e[2], 1, e[4], e[5], e[6], e[7], e[3], 1, e[3] % 5);
        }

        // Kind 4 at 8,12: advanceTurn keeps enemies off it, and a win there in chapter 6 wins the
        // game.
        if (stage == 6)
            tiles[12][8][1] = 32 | 4;

        placing = true;
        UnitController.initPhase();
        // Must be cleared again once initPhase returns, or enemies could never attack on their own
        // turn.
        placing = false;
    }

    // The intro runs on tutorialDelay alone; GameScreen2 shows the texts once it passes 17.
    public static void advance()
    {
        tutorialDelay++;
    }

    /**
     * What the cursor points at: the player's unit there, else the enemy's; shopCount 1 on a
     * building.
     */
    public static void select()
    {
        int x = cursorPos[0];
        int y = cursorPos[1];
        targetSide = 0;
        if ((targetIndex = unitAt(0, x, y)) == -1)
        {
            targetSide = 1;
            if ((targetIndex = unitAt(1, x, y)) == -1)
                targetSide = -1;
        }

        // buildingAt never returns 0, so > 0 here means any building.
        shopCount = buildingAt(x, y) > 0 ? 1 : 0;
    }

    public static void confirm()
    {
        select();
    }

    public static void finish()
    {
        select();
    }

    public static int getChapter()
    {
        return stage;
    }

    public static void nextChapter()
    {
        stage++;
        turnCount = tutorialLine = 0;
        placeChapter();
    }

    /**
     * Moves the cursor, and the selected unit with it. A unit stepping onto an enemy or a building
     * not its own starts a battle (mode 1); onto its own building it opens the shop.
     */
    public static boolean moveCursor(int dx, int dy)
    {
        int x = cursorPos[0] + dx;
        int y = cursorPos[1] + dy;
        // Off the map nothing moves and the cursor stays.
        if (x < 0 || y < 0 || x > 19 || y > 19)
            return false;

        if (selectedUnit != -1)
        {
            byte[] u = units[0][selectedUnit];
            // A unit without moves, or with one of its own units on the target cell, blocks the
            // cursor as well.
            if (unitInfo[0][selectedUnit][7] <= 0 || unitAt(0, x, y) != -1)
                return false;

            // The previous cell, which cancelBattle moves the unit back to.
            u[6] = u[0];
            u[7] = u[1];
            u[0] = (byte) x;
            u[1] = (byte) y;
            unitInfo[0][selectedUnit][7]--;
            movesLeft--;
            moveTimer = MOVE_TIME;
            UnitController.engageTarget(selectedUnit);
            int b = buildingAt(x, y);
            // && binds tighter: an enemy unit, or a building owned by the enemy or by nobody,
            // starts the battle.
            if (unitAt(1, x, y) != -1 || b != -1 && buildings[b][3] != 2)
                mode = 1;
            else if (b != -1)
                showShop = true;
        }

        cursorPos[0] = (byte) x;
        cursorPos[1] = (byte) y;
        select();
        return true;
    }

    public static void selectNext()
    {
        selectStep(1);
    }

    public static void selectPrevious()
    {
        selectStep(-1);
    }

    // Puts the cursor on the next or previous player unit, selected if it has moves left.
    private static void selectStep(int d)
    {
        // Nothing happens while a step is still showing or when the player has no units.
        if (moveTimer != 0 || unitCounts[0] == 0)
            return;

        // Off any unit, unitAt gives -1, so stepping forward starts at row 0.
        int i = MathUtil.mod(unitAt(0, cursorPos[0], cursorPos[1]) + d, unitCounts[0]);
        cursorPos[0] = units[0][i][0];
        cursorPos[1] = units[0][i][1];
        // A unit with no moves left gets the cursor but is not selected, so moveCursor only moves
        // the cursor.
        selectedUnit = unitInfo[0][i][7] > 0 ? i : -1;
        select();
    }

    public static void continueMove()
    {
        autoMove = false;
        selectedUnit = -1;
        finish();
    }

    public static int unitAt(int side, int x, int y)
    {
        // Only live rows are searched, and the first match wins.
        for (int i = 0; i < unitCounts[side]; i++)
        {
            if (units[side][i][0] == x && units[side][i][1] == y)
                return i;
        }

        return -1;
    }

    public static int buildingAt(int x, int y)
    {
        // Row 0 is skipped, so the result is -1 or 1 to 14.
        for (int b = 1; b < 15; b++)
        {
            if (buildings[b][0] == x && buildings[b][1] == y)
                return b;
        }

        return -1;
    }

    // The object code at x, y if it shares a bit with mask, else -1.
    public static int objectAt(int x, int y, int mask)
    {
        // Indexed [y][x] without a range check: x and y must lie in 0 to 19.
        int code = tiles[y][x][1];
        return (code & mask) != 0 ? code : -1;
    }

    public static boolean isVisited(int x, int y)
    {
        return tiles[y][x][2] != 0;
    }

    // The cost of the purchase not yet paid.
    public static void setCost(int pendingCost)
    {
        cost = pendingCost;
    }

    public static void setArmy(int unit, int n1, int n2, int n3, int n4)
    {
        byte[] u = units[0][unit];
        u[2] = (byte) n1;
        u[3] = (byte) n2;
        u[4] = (byte) n3;
        u[5] = (byte) n4;
    }

    /**
     * Appends a unit with no moves and no action; enemies below type 8 start on guard (state 4).
     * A full side takes no more.
     */
    public static void addUnit(int x, int y, int side, int n1, int n2, int n3, int n4, int type, int flags, int theme)
    {
        int i = unitCounts[side];
        // Full: nothing is added.
        if (i == MAX_UNITS)
            return;

        unitCounts[side]++;
        byte[] u = units[side][i];
        byte[] info = unitInfo[side][i];
        // Rows are reused after removeUnit; every column of u is written below, but info must be
        // cleared.
        MathUtil.fillBytes(info, (byte) 0);
        // The previous cell starts as the start cell, so cancelBattle before a first step leaves
        // the unit where it is.
        u[0] = u[6] = (byte) x;
        u[1] = u[7] = (byte) y;
        u[2] = (byte) n1;
        u[3] = (byte) n2;
        u[4] = (byte) n3;
        u[5] = (byte) n4;
        u[8] = 1;
        u[9] = (byte) flags;
        u[10] = 0;
        // Chance -1 means the action always runs; -1 targets mean none.
        u[11] = u[12] = u[13] = -1;
        u[14] = (byte) theme;
        info[0] = (byte) type;
        info[1] = (byte) (type < 8 ? 4 : 0);
        info[3] = info[8] = -1;
    }

    // Drops a row; the later rows move up, and enemies aiming at a later player unit follow it.
    private static void removeUnit(int side, int r)
    {
        byte[] u = units[side][r];
        byte[] info = unitInfo[side][r];
        int n = --unitCounts[side];
        System.arraycopy(units[side], r + 1, units[side], r, n - r);
        System.arraycopy(unitInfo[side], r + 1, unitInfo[side], r, n - r);
        // The dropped row's arrays go to the freed slot at the end; without this, slots n - 1 and
        // n would share one array after the shift.
        units[side][n] = u;
        unitInfo[side][n] = info;
        // Only player rows are targets of enemies (info[3]); removing an enemy renumbers nothing.
        for (int i = 0; side == 0 && i < unitCounts[1]; i++)
        {
            info = unitInfo[1][i];
            if (info[3] == r)
                info[3] = -1;
            else if (info[3] > r)
                info[3]--;
        }
    }

    // The money less the purchase not yet paid.
    public static int getMoney()
    {
        return money - cost;
    }

    public static void addMoney(int d)
    {
        money += d;
    }

    public static int getEarned()
    {
        return earned;
    }

    // Every player building pays by size: 2 pays 200, 1 pays 100, others 50.
    public static void collectIncome()
    {
        // Only this turn's income is kept, for getEarned.
        earned = 0;
        for (int b = 1; b < 15; b++)
        {
            if (buildings[b][3] == 2)
                earned += income(b);
        }

        addMoney(earned);
    }

    // What player building b pays a turn.
    private static int income(int b)
    {
        // Size 0 pays 50, e.g. building 1 (size 2) pays 200.
        return buildings[b][2] == 2 ? 200 : buildings[b][2] == 1 ? 100 : 50;
    }

    // What an army of n1 to n4 units of kinds 1 to 4 costs at the shop's prices.
    private static int worth(int n1, int n2, int n3, int n4)
    {
        // E.g. 2, 1, 0, 0 is 2 * 100 + 200 = 400.
        return n1 * prices[1] + n2 * prices[2] + n3 * prices[3] + n4 * prices[4];
    }

    /**
     * Settles the battle of screen 17 without fighting it: the stronger army, as Device counts
     * them, wins. [0] is the reward, or -1 after a loss; [1] is what a loss cost.
     */
    public static int[] getResults()
    {
        sieges++;
        // A tie goes to the player.
        boolean won = Device.getScore(0) >= Device.getScore(1);
        int amount = resolve(won, false);
        // E.g. {100, 0} after a win, {-1, 400} after losing the starting army.
        return new int[] { won ? amount : -1, won ? 0 : amount };
    }

    // Settles a tactical battle that ended or was left; one left counts as lost.
    public static void resetBattle()
    {
        if (mode == 4)
            resolve(Device.getWinner() == 0, true);

        mode = 0;
    }

    /**
     * Applies a battle's result at battlePos and returns the reward, or after a loss what it cost
     * (also in prize). A win pays, removes the enemy there (a named army, below type 8, completes
     * its quest: questId is its type, questReward its worth), takes the building, uses up the
     * object (the treasure, kind 0, pays its guards' worth as the prize) and may end the chapter;
     * a loss costs the player's unit there (its worth), or else the building (its income).
     */
    private static int resolve(boolean won, boolean tactical)
    {
        int x = battlePos[0];
        int y = battlePos[1];
        // All lookups come before any removeUnit, which would renumber the rows.
        int p = unitAt(0, x, y);
        int e = unitAt(1, x, y);
        int b = buildingAt(x, y);
        int o = objectAt(x, y, 32);
        int reward = 0;
        // These describe only the last battle and start cleared.
        eventIndex = questId = -1;
        prize = questReward = 0;
        if (won)
        {
            wins++;
            addMoney(reward = WIN_REWARD);
            if (tactical)
            {
                bonusCount += reward;
                showBonus = true;
                // the survivors of the fight stay in the army
                for (int k = 1; p != -1 && k < 5; k++)
                    units[0][p][k + 1] = (byte) Device.living[0][k];
            }

            if (e != -1)
            {
                byte[] u = units[1][e];
                // winnerType records the beaten type even for type 8, which has no quest.
                if ((winnerType = unitInfo[1][e][0]) < 8)
                {
                    questId = winnerType;
                    // E.g. chapter 1's guard at 6,14 (counts 1, 1) pays 300 on top of the reward.
                    addMoney(questReward = worth(u[2], u[3], u[4], u[5]));
                }

                showCapture = true;
                // u was read first; after removeUnit that array belongs to the row now past the
                // end.
                removeUnit(1, e);
            }

            if (stage == 6 && x == 8 && y == 12)
            {
                winnerType = 12;
                showCapture = gameWon = true;
            }

            if (b != -1)
                buildings[b][3] = 2;

            if (o != -1)
            {
                tiles[y][x][1] = 0;
                tiles[y][x][2] = 1;
                if ((eventIndex = o & 15) == 0)
                    addMoney(prize = worth(presets[0][0], presets[0][1], presets[0][2], presets[0][3]));
            }

            // Chapters 1, 2, 3 and 5 end when no enemy below type 8 is left.
            int i = 0;
            while (i < unitCounts[1] && unitInfo[1][i][0] >= 8)
                i++;

            // Chapter 4 never ends this way, and chapter 6 ends only through gameWon.
            if (i == unitCounts[1] && stage != 4 && stage < 6)
                chapterDone = true;
        }
        else if (p != -1)
        {
            byte[] u = units[0][p];
            reward = prize = worth(u[2], u[3], u[4], u[5]);
            removeUnit(0, p);
        }
        else if (b != -1 && buildings[b][3] == 2)
        {
            reward = prize = income(b);
            buildings[b][3] = 1;
        }

        mode = 0;
        selectedUnit = -1;
        autoMove = false;
        // On the enemy's turn movesLeft counts its steps and must not be recounted from player
        // moves.
        if (turnSide == 0)
            countMoves();

        select();
        return reward;
    }

    // The player retreats before a fight: the unit goes back to its last cell, its move spent.
    public static void cancelBattle()
    {
        // The cursor must be on a player unit.
        byte[] u = units[0][unitAt(0, cursorPos[0], cursorPos[1])];
        // The step taken stays spent.
        u[0] = cursorPos[0] = u[6];
        u[1] = cursorPos[1] = u[7];
        eventIndex = -1;
        select();
    }

    private static void countMoves()
    {
        movesLeft = 0;
        for (int i = 0; i < unitCounts[0]; i++)
            movesLeft += unitInfo[0][i][7];
    }

    /**
     * The player's turn passes to the enemy, who takes ENEMY_STEPS steps; the enemy's turn passes
     * back and every player unit gets its moves again.
     */
    public static void endTurn()
    {
        if (turnSide == 0)
        {
            turnSide = 1;
            selectedUnit = -1;
            autoMove = false;
            moveCount = 0;
            // movesLeft now counts the enemy's steps: 4, or 0 when it has no units.
            movesLeft = unitCounts[1] > 0 ? ENEMY_STEPS : 0;
            for (int i = 0; i < unitCounts[0]; i++)
                UnitController.engageTarget(i);

            UnitController.update();
            return;
        }

        turnSide = 0;
        // Counts full rounds, raised each time the player's turn comes back.
        turnCount++;
        for (int i = 0; i < unitCounts[0]; i++)
            unitInfo[0][i][7] = MOVES;

        countMoves();
    }

    // One step of the enemy's turn; none while a battle is pending.
    public static void enemyTurn()
    {
        if (mode != 0)
            return;

        UnitController.updateTargets();
        advanceTurn();
        // Spent even when no enemy could move.
        movesLeft--;
    }

    /**
     * Carries out the actions UnitController wrote into the enemy units, then lets it decide the
     * next ones. Codes 6 and 11 step one cell toward the target, x first; 9 goes to the target. An
     * enemy never enters another enemy, an object or 8,12 (kept free for the last chapter).
     * Entering a player unit or building starts a battle (mode 2) on the enemy's turn, and is
     * blocked otherwise.
     */
    public static void advanceTurn()
    {
        // The loop stops at the first battle; the enemies after it act on the next step.
        for (int i = 0; i < unitCounts[1] && mode == 0; i++)
        {
            byte[] u = units[1][i];
            int c = u[10];
            int x = u[0];
            int y = u[1];
            int tx = u[12];
            int ty = u[13];
            // column 11 is the chance in percent, -1 always
            if (c != 6 && c != 9 && c != 11 || tx < 0 || u[11] > 0 && MathUtil.nextRandom() >= u[11])
                continue;

            if (c == 9)
            {
                x = tx;
                y = ty;
            }
            else if (x != tx)
                x += x < tx ? 1 : -1;
            else if (y != ty)
                y += y < ty ? 1 : -1;

            int b = buildingAt(x, y);
            boolean attack = unitAt(0, x, y) != -1 || b != -1 && buildings[b][3] == 2;
            if (unitAt(1, x, y) != -1 || objectAt(x, y, 32) != -1 || x == 8 && y == 12 || attack && (placing || turnSide != 1))
                continue;

            u[6] = u[0];
            u[7] = u[1];
            u[0] = (byte) x;
            u[1] = (byte) y;
            moveTimer = MOVE_TIME;
            if (attack)
            {
                // The cursor marks the cell of the pending battle.
                cursorPos[0] = (byte) x;
                cursorPos[1] = (byte) y;
                mode = 2;
            }
        }

        UnitController.update();
        moveCount++;
    }

    public static void updateMove(int ms)
    {
        moveTimer = MathUtil.max(0, moveTimer - ms);
    }

    public static void updateScroll(int ms)
    {
        scrollTimer = MathUtil.max(0, scrollTimer - ms);
    }

    /**
     * Whether the situation of hint id (labels[id + 67]) holds: 10 the selected army has grown
     * past the first army's three units, 14 it is full (as the shop fills it), 11 many battles
     * won, 12 many buildings owned, 15 twice the starting money, 16 a building taken that the
     * enemy held at the start.
     */
    public static boolean hasAchievement(int id)
    {
        int n = 0;
        for (int k = 2; k < 6 && selectedUnit != -1; k++)
            n += units[0][selectedUnit][k];

        int owned = 0;
        boolean taken = false;
        for (int b = 1; b < 15; b++)
        {
            if (buildings[b][3] == 2)
            {
                owned++;
                // A player building that BUILDINGS gives to the enemy (owner 1) at the start.
                taken |= BUILDINGS[b][3] == 1;
            }
        }

        switch (id)
        {
        case 10:
            return n > 3;
        case 11:
            return wins >= MANY;
        case 12:
            return owned >= MANY;
        case 14:
            // maxArmy's entries add up to 6.
            return n >= MathUtil.sum(maxArmy);
        case 15:
            // 2000, counted after the unpaid purchase.
            return getMoney() >= 2 * START_MONEY;
        case 16:
            return taken;
        default:
            return false;
        }
    }

    // The campaign is won.
    public static boolean hasWarning()
    {
        return gameWon;
    }

    public static boolean isGameOver()
    {
        return phase == 3 && unitCounts[0] == 0;
    }

    /**
     * Written after the settings flags. Timers, selection and a purchase in progress are not
     * kept.
     */
    public static void save(DataOutputStream out) throws IOException
    {
        // load reads the same values in the same order; a change here must be made there too.
        out.writeInt(phase);
        out.writeInt(mode);
        out.writeInt(stage);
        out.writeInt(tutorialStep);
        out.writeInt(tutorialPage);
        out.writeInt(tutorialLine);
        out.writeBoolean(tutorialPending);
        out.writeBoolean(chapterDone);
        out.writeBoolean(gameWon);
        out.writeInt(money);
        out.writeInt(turnSide);
        out.writeInt(movesLeft);
        out.writeInt(moveCount);
        out.writeInt(turnCount);
        out.writeInt(winCount);
        out.writeInt(battles);
        out.writeInt(sieges);
        out.writeInt(wins);
        out.writeInt(prize);
        out.writeInt(questId);
        out.writeInt(questReward);
        out.writeInt(eventIndex);
        out.writeInt(winnerType);
        out.writeInt(bonusCount);
        out.writeBoolean(showBonus);
        out.writeBoolean(showCapture);
        out.write(cursorPos);
        out.write(battlePos);
        for (int s = 0; s < 2; s++)
        {
            // The count comes first so load knows how many rows follow; each row is 15 + 9 bytes.
            out.writeInt(unitCounts[s]);
            for (int i = 0; i < unitCounts[s]; i++)
            {
                out.write(units[s][i]);
                out.write(unitInfo[s][i]);
            }
        }

        // Row 0 is written too, so load fills all 15 rows.
        for (int b = 0; b < 15; b++)
            out.write(buildings[b]);

        for (int y = 0; y < 20; y++)
        {
            for (int x = 0; x < 20; x++)
                out.write(tiles[y][x]);
        }
    }

    /**
     * Reads what save wrote. A failure partway leaves no campaign (init) and is passed on.
     */
    public static void load(DataInputStream in) throws IOException
    {
        try
        {
            phase = in.readInt();
            mode = in.readInt();
            stage = in.readInt();
            tutorialStep = in.readInt();
            tutorialPage = in.readInt();
            tutorialLine = in.readInt();
            tutorialPending = in.readBoolean();
            chapterDone = in.readBoolean();
            gameWon = in.readBoolean();
            money = in.readInt();
            turnSide = in.readInt();
            movesLeft = in.readInt();
            moveCount = in.readInt();
            turnCount = in.readInt();
            winCount = in.readInt();
            battles = in.readInt();
            sieges = in.readInt();
            wins = in.readInt();
            prize = in.readInt();
            questId = in.readInt();
            questReward = in.readInt();
            eventIndex = in.readInt();
            winnerType = in.readInt();
            bonusCount = in.readInt();
            showBonus = in.readBoolean();
            showCapture = in.readBoolean();
            in.readFully(cursorPos);
            in.readFully(battlePos);
            for (int s = 0; s < 2; s++)
            {
                unitCounts[s] = in.readInt();
                for (int i = 0; i < unitCounts[s]; i++)
                {
                    in.readFully(units[s][i]);
                    in.readFully(unitInfo[s][i]);
                }
            }

            for (int b = 0; b < 15; b++)
                in.readFully(buildings[b]);

            for (int y = 0; y < 20; y++)
            {
                for (int x = 0; x < 20; x++)
                    in.readFully(tiles[y][x]);
            }
        }
        catch (IOException e)
        {
            init();
            throw e;
        }
    }
}
