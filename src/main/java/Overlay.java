import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game view under and around the menus: the two fields of a match, the campaign map, the
 * backgrounds, the turn banner, the effects and the grid panels of screens 23, 27 and 40, and the
 * menu layer with its title. All static. Only the draw members paint: ScreenPainter.graphics is
 * null outside paint, so everything else only keeps numbers.
 *
 * A grid panel is an int[]: [0] rows, [1] columns, [2] selected cell (-1 none), [3] cells set,
 * [4] non-zero when cells can be selected, [5] blink timer, [6] first visible row, [7] first row
 * height, [8] and [9] the box from drawMenu, [11] row height, [13] visible rows, [15] content
 * height, then a (value, height) pair per cell from [16].
 */
public final class Overlay
{
    // Image slot per unit type 0 to 14.
    public static int[] icons = { 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84 };
    // Campaign terrain [y][x], copied from Battle.tiles by reset.
    public static byte[][] terrain = new byte[20][20];
    // Effect strengths in 13-bit fixed point (8192 = full); flush fades them out.
    public static int[] effects = new int[5];
    // Overlay's clock in ms; GameScreen2 adds 40 every frame.
    public static int offset;
    // Space and width of the map's text line; equal, so it never scrolls.
    public static int scrollStart;
    public static int scrollEnd;

    private static String banner;
    private static int bannerEnd;
    // A shot holds the view until then, so its result shows before the turn passes.
    private static int holdEnd;
    private static boolean panelShown;
    private static int boxWidth;
    private static int boxHeight;
    // Match layout: cell size, left edge, top of the upper (opponent) and lower (own) field.
    private static int cell;
    private static int left;
    private static int[] tops = new int[2];
    // Map layout: tile size and left edge.
    private static int tile;
    private static int mapLeft;

    private static final int BOX = 0x203050;
    private static final int LINE = 0xC0C0C0;

    public static void start()
    {
        offset = 0;
        clearMessages();
    }

    // Nothing to do here: no drawing is cached, the map fits the screen without a camera, and
    // actions and turns show through Device's own state.
    public static void resetMap()
    {
    }

    public static void refresh()
    {
    }

    public static void clear()
    {
    }

    public static void restore()
    {
    }

    public static void unload()
    {
    }

    public static void refreshBackground()
    {
    }

    public static void hide()
    {
    }

    public static void markSeen(int action)
    {
        // Only actions whose top byte is 0x09 hold the view. The low 24 bits are ignored.
        if ((action & ~0xffffff) == 0x09000000)
        {
            holdEnd = offset + 700;
        }
    }

    public static void nextTurn()
    {
    }

    public static void reset()
    {
        for (int y = 0; y < 20; y++)
        {
            for (int x = 0; x < 20; x++)
            {
                // Only the first layer of each tile is kept.
                terrain[y][x] = Battle.tiles[y][x][0];
            }
        }
    }

    public static int getTop()
    {
        return tops[0];
    }

    public static void updateLayout()
    {
        int w = ResourceLoader.getScreenWidth();
        int h = ResourceLoader.getScreenHeight();
        // The 20 by 20 map fits the shorter side. At 176 by 208 the tile is 8 and mapLeft is (176
        // - 160) / 2 = 8.
        tile = MathUtil.min(w, h) / 20;
        mapLeft = w - 20 * tile >> 1;
        // The match layout is worked out only once the board has a size. Until then the old values
        // stay.
        if (Device.rows > 0 && Device.cols > 0)
        {
            // Each field gets half the height, minus an 8-pixel margin, and the cell is at least
            // 1. At 176 by 208 with a 10 by 10 board: min(16, 9) = 9, left 43, tops 7 and 111.
            cell = MathUtil.max(1, MathUtil.min((w - 8) / Device.cols, ((h >> 1) - 8) / Device.rows));
            left = w - Device.cols * cell >> 1;
            tops[0] = (h >> 1) - Device.rows * cell >> 1;
            tops[1] = tops[0] + (h >> 1);
        }
    }

    // Banner over the board until ms have passed; a null text shows nothing.
    public static void show(String text, int ms)
    {
        banner = text;
        // Measured on Overlay's clock, so the banner only runs out while offset keeps advancing.
        bannerEnd = offset + ms;
    }

    public static void showTip()
    {
        show(GameScreen2.labels[Device.isPlayerTurn() ? 8 : 9], 2000);
    }

    // Drops the banner once its time is over.
    public static boolean isActive()
    {
        // Cleared only here. drawGameBackground keeps drawing the banner until this is called
        // after its time.
        if (banner != null && offset >= bannerEnd)
        {
            banner = null;
        }
        // A shot's hold keeps the view busy even without a banner.
        return banner != null || offset < holdEnd;
    }

    public static boolean isBusy(boolean any)
    {
        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i] > 0)
            {
                return true;
            }
        }
        return false;
    }

    public static void hideMessage()
    {
        banner = null;
    }

    public static void clearMessages()
    {
        banner = null;
        holdEnd = 0;
        MathUtil.fillInts(effects, 0);
    }

    // An effect lasts one second: 8192 * 40 / 1000 per frame.
    public static void flush()
    {
        for (int i = 0; i < effects.length; i++)
        {
            // Floored at 0. 327 per 40-ms frame takes full strength to zero in 26 frames.
            effects[i] = MathUtil.max(0, effects[i] - 327);
        }
    }

    public static void showPanel(boolean shown)
    {
        panelShown = shown;
    }

    public static void setRowColumns(int w, int h, int style)
    {
        boxWidth = w;
        boxHeight = h;
    }

    public static void drawRect()
    {
        // Centred in the clip. The subtraction is done before the shift.
        box(ScreenPainter.clipWidth - boxWidth >> 1, ScreenPainter.clipHeight - boxHeight >> 1, boxWidth, boxHeight);
    }

    private static void box(int x, int y, int w, int h)
    {
        Graphics g = ScreenPainter.graphics;
        g.setColor(BOX);
        g.fillRect(x, y, w, h);
        g.setColor(LINE);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawMenuBackground()
    {
        ScreenPainter.drawBackground();
    }

    // The campaign map fitted to the screen, and below it money, moves left and day unless a
    // dialog is up.
    public static void drawMapBackground()
    {
        Graphics g = ScreenPainter.graphics;
        g.setColor(0);
        g.fillRect(0, 0, ScreenPainter.clipWidth, ScreenPainter.clipHeight);
        for (int y = 0; y < 20; y++)
        {
            for (int x = 0; x < 20; x++)
            {
                int px = mapLeft + x * tile;
                int py = y * tile;
                g.setColor(Battle.tiles[y][x][0] > 0 ? 0x806840 : 0x4C8C3C);
                g.fillRect(px, py, tile - 1, tile - 1);
                int b = Battle.buildingAt(x, y);
                // Building index 0 counts as none.
                if (b > 0)
                {
                    int owner = Battle.buildings[b][3];
                    g.setColor(owner == 2 ? 0x4060E0 : owner == 1 ? 0xC03030 : 0xA0A0A0);
                    g.fillRect(px, py, tile - 1, tile - 1);
                }
                // -1 marks a cell without that object.
                if (Battle.objectAt(x, y, 32) != -1)
                {
                    g.setColor(0xFFE040);
                    g.fillRect(px + tile / 4, py + tile / 4, tile / 2, tile / 2);
                }
            }
        }
        for (int s = 0; s < 2; s++)
        {
            for (int i = 0; i < Battle.unitCounts[s]; i++)
            {
                int px = mapLeft + Battle.units[s][i][0] * tile;
                int py = Battle.units[s][i][1] * tile;
                g.setColor(s == 0 ? 0x80C0FF : 0xFF6040);
                // drawArc covers one pixel more than its size, so the tile - 4 ring lies on the
                // tile - 3 disc.
                g.fillArc(px + 1, py + 1, tile - 3, tile - 3, 0, 360);
                // a black ring sets units off from the ground; the selected one's is white
                g.setColor(s == 0 && i == Battle.selectedUnit ? 0xFFFFFF : 0);
                g.drawArc(px + 1, py + 1, tile - 4, tile - 4, 0, 360);
            }
        }
        // The cursor blinks with Battle.frame.
        g.setColor(Battle.frame < 25 ? 0xFFFFFF : 0xFFE040);
        g.drawRect(mapLeft + Battle.cursorPos[0] * tile - 1, Battle.cursorPos[1] * tile - 1, tile, tile);
        // the battle panels set panelShown, which no return to the bare map clears
        if (!panelShown || GameScreen2.instance.getScreenId() == 16)
        {
            int y = 20 * tile + 2;
            ScreenPainter.drawTextBox(ResourceLoader.format(ResourceLoader.getText(136), new String[] { "" + Battle.getMoney() }), mapLeft + 2, y, 0, 0, 0);
            // the moves left on the player's turn in the middle
            String moves = Battle.turnSide == 0 ? "" + Battle.movesLeft : "";
            // Centred under the middle of the map.
            ScreenPainter.drawTextBox(moves, mapLeft + 10 * tile - (ScreenPainter.stringWidth(moves, 0) >> 1), y, 0, 0, 0);
            String day = ResourceLoader.format(ResourceLoader.getText(1004), new String[] { "" + Battle.winCount });
            // Right-aligned 2 pixels inside the map's right edge.
            ScreenPainter.drawTextBox(day, mapLeft + 20 * tile - 2 - ScreenPainter.stringWidth(day, 0), y, 0, 0, 0);
        }
    }

    // The opponent's field above the own one, the piece being aimed or placed, the equipped item,
    // the charge, effect 4 as a frame around the screen and the banner.
    public static void drawGameBackground()
    {
        Graphics g = ScreenPainter.graphics;
        int w = ScreenPainter.clipWidth;
        int h = ScreenPainter.clipHeight;
        g.setColor(0x102030);
        g.fillRect(0, 0, w, h);
        // The holder's field is always the lower one, the opponent's the upper.
        int own = Device.holder;
        drawField(g, 1 - own, tops[0]);
        drawField(g, own, tops[1]);
        if (Device.getPhase() < 2)
        {
            drawPiece(g);
        }
        if (Device.specialsOn)
        {
            g.setColor(0xFFC000);
            // Fills the field's width at a charge of 60 or more. With 10 columns of 9 and a charge
            // of 30 it is 45 pixels.
            g.fillRect(left, tops[1] - 5, Device.cols * cell * MathUtil.min(60, Device.charge[own]) / 60, 3);
        }
        if (GameScreen2.currentItemType >= 0)
        {
            g.drawImage(ScreenPainter.images[GameScreen2.currentItemType], w - 2, h >> 1, Graphics.RIGHT | Graphics.VCENTER);
        }
        if (effects[4] > 0)
        {
            g.setColor(0xFFFF00);
            // One nested frame per 2048 of strength: full strength gives 5 frames, below 2048 only
            // one.
            for (int i = effects[4] >> 11; i >= 0; i--)
            {
                g.drawRect(i, i, w - 1 - 2 * i, h - 1 - 2 * i);
            }
        }
        if (banner != null)
        {
            int bh = ScreenPainter.getFontHeight(1) + 4;
            // Centred vertically, with the subtraction done before the shift.
            int by = h - bh >> 1;
            box(0, by, w, bh);
            ScreenPainter.drawTextBox(banner, w - ScreenPainter.stringWidth(banner, 1) >> 1, by + 2, 1, 0, 0);
        }
    }

    // Terrain, units (own always, the opponent's when their record says so) and fired cells.
    private static void drawField(Graphics g, int side, int top)
    {
        int[][][] grid = GameScreen2.tileGrid;
        int t = Device.getType(side);
        if (t >= 0)
        {
            g.drawImage(ScreenPainter.images[icons[t]], left - 2, top, Graphics.RIGHT | Graphics.TOP);
        }
        int m = cell >> 2;
        for (int y = 0; y < Device.rows; y++)
        {
            for (int x = 0; x < Device.cols; x++)
            {
                int px = left + x * cell;
                int py = top + y * cell;
                // Cells outside a missing or smaller tileGrid count as 0.
                int tileValue = grid != null && y < GameScreen2.gridHeight && x < GameScreen2.gridWidth ? grid[side][y][x] : 0;
                g.setColor(tileValue < 0 ? 0x303030 : tileValue > 0 ? 0x2E6B2E : 0x3C8C3C);
                g.fillRect(px, py, cell - 1, cell - 1);
                int unit = Device.cellUnits[side][y][x];
                // Unit numbers start at 1, and 0 is an empty cell. The opponent's units show only
                // when their record's field 4 is non-zero.
                if (unit != 0 && (side == Device.holder || Device.units[side][unit - 1][4] != 0))
                {
                    g.setColor(0x8090A0);
                    g.fillRect(px + 1, py + 1, cell - 3, cell - 3);
                }
                if (Device.isRevealed(x, y, side))
                {
                    int flags = Device.getCellFlags(x, y, side);
                    g.setColor(flags == 6 ? 0x400000 : flags == 2 ? 0xE02000 : 0xC0C0C0);
                    // Inset by a quarter cell, so the mark sits inside the cell's own colour.
                    g.fillRect(px + m, py + m, cell - 1 - 2 * m, cell - 1 - 2 * m);
                }
            }
        }
    }

    // The current side's piece at its anchor: on its own field while placing, else on the other.
    private static void drawPiece(Graphics g)
    {
        int side = Device.currentIndex();
        // Placing (phase 0) works on the own field. Aiming works on the other one.
        int field = Device.getPhase() == 0 ? side : 1 - side;
        int top = tops[field == Device.holder ? 1 : 0];
        int[] piece = Device.pieceTable[side];
        g.setColor(0xFFFFFF);
        // piece[2] is the number of cells. Their x, y offsets follow in pairs from piece[8].
        for (int i = 0; i < piece[2]; i++)
        {
            int x = Device.anchorX[side] + piece[8 + 2 * i];
            int y = Device.anchorY[side] + piece[9 + 2 * i];
            // Offsets off the board are not drawn.
            if (Device.inBounds(x, y))
            {
                g.drawRect(left + x * cell, top + y * cell, cell - 2, cell - 2);
            }
        }
    }

    /**
     * The menu layer of a screen, bottom centre, sliding up while t < tMax: the title (font 2,
     * shifted by the marquee when wider than the panel), the info box above the panel, the panel
     * and its grid.
     */
    public static void drawLabel(int screen, String title, int t, int tMax)
    {
        Graphics g = ScreenPainter.graphics;
        GameScreen2 game = GameScreen2.instance;
        MenuList panel = game.menus[screen];
        MenuList info = game.panelOverlay;
        int w = ScreenPainter.clipWidth;
        int titleHeight = title != null ? ScreenPainter.getFontHeight(2) + 2 : 0;
        int infoHeight = info != null ? info.height : 0;
        int full = titleHeight + infoHeight + panel.height;
        int width = MathUtil.max(panel.width, info != null ? info.width : 0);
        // Slides in over tMax. With full 120, t 5 and tMax 10 the top is 60 above the bottom.
        int y = ScreenPainter.clipHeight - (t < tMax ? full * t / tMax : full);
        int x = w - panel.width >> 1;
        box(w - width >> 1, y, width, full);
        // Narrowed to leave the panel's edge clear. popClip runs only when clipToRect pushed a
        // clip.
        if (title != null && ScreenPainter.clipToRect(x + 4, y, panel.width - 11, titleHeight))
        {
            ScreenPainter.drawTextBox(title, x + 4 - MathUtil.computeValue(GameScreen2.textHeights), y + 1, 2, 0, 0);
            ScreenPainter.popClip();
        }
        y += titleHeight;
        if (info != null)
        {
            info.paint(g, w - info.width >> 1, y);
            y += infoHeight;
        }
        panel.paint(g, x, y);
        int[] grid = GameScreen2.menuPanels[screen];
        if (grid != null)
        {
            drawGrid(g, grid, x, y, panel.width);
        }
    }

    // Each cell shows its kind's icon bottom-aligned in its height, filled when owned; the
    // selected cell blinks in a red frame; images[4] closes the grid.
    private static void drawGrid(Graphics g, int[] grid, int x, int y, int width)
    {
        int rowHeight = grid[11];
        int rows = 0;
        for (int i = 0; i < grid[3]; i++)
        {
            // Row counted from the first visible row. Rows outside the window are skipped.
            int row = i / grid[1] - grid[6];
            if (row < 0 || row >= grid[13])
            {
                continue;
            }
            rows = MathUtil.max(rows, row + 1);
            int cw = width / grid[1];
            int cx = x + i % grid[1] * cw;
            int bottom = y + (row + 1) * rowHeight;
            int value = grid[16 + 2 * i];
            int h = grid[17 + 2 * i];
            // Bit 0x100 marks an owned cell. The low 4 bits choose the kind's icon.
            if ((value & 0x100) != 0)
            {
                g.setColor(0x405880);
                g.fillRect(cx + 1, bottom - h, cw - 2, h - 1);
            }
            g.setColor(LINE);
            g.drawRect(cx + 1, bottom - h, cw - 3, h - 2);
            g.drawImage(ScreenPainter.images[GameScreen2.slotIndexes[value & 0xF]], cx + cw / 2, bottom - 2, Graphics.HCENTER | Graphics.BOTTOM);
            // Bit 256 of the blink timer hides the frame every other 256 ms.
            if (i == grid[2] && (grid[5] & 256) == 0)
            {
                g.setColor(0xFF0000);
                g.drawRect(cx, bottom - rowHeight, cw - 1, rowHeight - 1);
            }
        }
        if (grid[3] > 0)
        {
            // Placed under the last row actually drawn.
            g.drawImage(ScreenPainter.images[4], x + width / 2, y + rows * rowHeight + 1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public static int[] createPanel(int rows, int cols)
    {
        // Room for at least 64 cells, so setCell can go past rows * cols up to that.
        int[] grid = new int[16 + 2 * MathUtil.max(64, rows * cols)];
        grid[0] = rows;
        grid[1] = cols;
        grid[2] = -1;
        // All rows count as visible until drawMenu measures the box.
        grid[13] = rows;
        return grid;
    }

    // Stores cell i and re-measures: rows as high as the highest cell plus 2.
    public static void setCell(int[] grid, int i, int value, int h)
    {
        // An index past the array is ignored without error.
        if (16 + 2 * i >= grid.length)
        {
            return;
        }
        grid[16 + 2 * i] = value;
        grid[17 + 2 * i] = h;
        // The count is the highest index set plus one. Cells skipped below it count with height 0.
        grid[3] = MathUtil.max(grid[3], i + 1);
        int rowHeight = 0;
        for (int j = 0; j < grid[3]; j++)
        {
            rowHeight = MathUtil.max(rowHeight, grid[17 + 2 * j]);
        }
        grid[11] = grid[7] = rowHeight + 2;
        // Rows rounded up: 7 cells in 3 columns make 3 rows of grid[11].
        grid[15] = (grid[3] + grid[1] - 1) / grid[1] * grid[11];
    }

    // Value of the selected cell, -1 when none is.
    public static int getCell(int[] grid)
    {
        return grid[2] < 0 ? -1 : grid[16 + 2 * grid[2]];
    }

    public static void selectRow(int[] grid, int i)
    {
        grid[2] = i;
        // Moves the window only as far as needed to show the row.
        int row = i / grid[1];
        if (row < grid[6])
        {
            grid[6] = row;
        }
        else if (row >= grid[6] + grid[13])
        {
            grid[6] = row - grid[13] + 1;
        }
    }

    // Layout only: the box, and as many rows as fit above images[4].
    public static void drawMenu(int[] grid, int maxW, int maxH)
    {
        grid[8] = maxW;
        grid[9] = maxH;
        if (grid[11] > 0)
        {
            // Only once rows have a height, and always at least one row.
            grid[13] = MathUtil.max(1, (maxH - ScreenPainter.images[4].getHeight() - 2) / grid[11]);
        }
        // Keeps the first row within range. It is 0 when all rows fit.
        grid[6] = MathUtil.max(0, MathUtil.min(grid[0] - grid[13], grid[6]));
    }

    // Presses and repeats: 4/6 and 2/8 move the selection by a cell or a row when the grid is
    // selectable; otherwise 2/8 scroll the rows.
    public static void update(int[] grid, int code, int type)
    {
        if (type != 0 && type != 2)
        {
            return;
        }
        int key = ResourceLoader.getCode(code);
        if (grid[4] != 0 && grid[2] >= 0)
        {
            int step = key == Canvas.KEY_NUM4 ? -1 : key == Canvas.KEY_NUM6 ? 1
                    : key == Canvas.KEY_NUM2 ? -grid[1] : key == Canvas.KEY_NUM8 ? grid[1] : 0;
            int i = grid[2] + step;
            // Moves past the first or last set cell are ignored and do not wrap.
            if (step != 0 && i >= 0 && i < grid[3])
            {
                selectRow(grid, i);
            }
        }
        else if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)
        {
            // One row per press, kept within range.
            grid[6] = MathUtil.max(0, MathUtil.min(grid[0] - grid[13], grid[6] + (key == Canvas.KEY_NUM2 ? -1 : 1)));
        }
    }

    public static void animate(int[] grid, int ms)
    {
        grid[5] += ms;
    }
}
