import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What the scenes of resource 65536 do: menus take the queued keys, job panels start the game
 * with a choice, the game scene drives GameScreen2, and the rest run the shell's jobs (screens,
 * exit, language, links). Group 0 holds the running game, its menu and the jobs that need it.
 */
public class GameScreen
{
    static final int MAIN = 0;
    static final int OPTIONS = 1;
    static final int INGAME = 3;
    static final int S_GAME = 4;
    /**
     * Scenes 5 to 9 are the job panels mapped through CHOICES.
     */
    static final int S_RESUME = 5;
    static final int S_MORE = 10;
    static final int S_EXIT = 11;
    static final int S_SAVEQUIT = 12;
    static final int S_ENDGAME = 13;
    /**
     * Scenes 14 and 15 pick language 0 and 1.
     */
    static final int S_LANG = 14;
    static final int S_LINKS = 16;
    // The options' match settings: stateFlags 0 to 3 (setup and special shots against the
    // computer, then for two players).
    static final int S_SETTING = 17;
    static final int G = 0;
    // The main menu's slot that names the ScreenManager's link screens.
    private static final int MORE_SLOT = 6;
    // The links table: byte n, then n x {short title text, short title icon, short text, short
    // image, UTF url}.
    private static final int LINKS = 65537;
    // setChoice of the job panels 5 to 9: resume, campaign, modes 0, 1 and 3.
    private static final int[] CHOICES = { -1, 2, 0, 1, 3 };

    private GameState owner;
    GameScreen2 game;
    private int scene = -1;
    private MenuList menu;

    public GameScreen(GameState owner, BitmapFont title, BitmapFont text, BitmapFont bold)
    {
        this.owner = owner;
        game = new GameScreen2(title, text, bold, bold);
        // GameScreen2 reads this flag as the hints switch
        game.setEnabled(true);
    }

    /**
     * One step of the current scene; returns the scene to go to, -3 for back, or -1 to stay.
     */
    int update(int s, int ms)
    {
        int[] k;
        switch (s)
        {
        case S_GAME:
            // All queued keys reach the game before its tick.
            while ((k = GameState.nextKey()) != null)
            {
                game.handleKey(k[0], k[1]);
            }
            int r = game.tick(ms);
            // 3: the game popped its last state; 1: its Menu command; 2 (command 13) is ignored.
            return r == 3 ? MAIN : r == 1 ? INGAME : -1;
        case S_RESUME:
        case S_RESUME + 1:
        case S_RESUME + 2:
        case S_RESUME + 3:
        case S_RESUME + 4:
            // Set before the game group loads, so its last fixed step resets the stack.
            game.setChoice(CHOICES[s - S_RESUME]);
            // From here destroyApp saves the game through leaveGame.
            GameState.running = true;
            return S_GAME;
        case S_MORE:
            GameState.showScreens(GameState.screens.getMode());
            return -3;
        case S_EXIT:
            GameState.exit();
            return -1;
        case S_SAVEQUIT:
            // leaveGame writes the save and the settings records.
            game.leaveGame();
            return MAIN;
        case S_ENDGAME:
            // The game then exits (tick 3), or in the campaign shows its map.
            game.endGameFromMenu();
            return S_GAME;
        case S_LANG:
        case S_LANG + 1:
            // enter requests this scene again; the options menu replaces that request.
            owner.enter(s - S_LANG);
            GameScreen2.resetMenuText();
            return OPTIONS;
        case S_LINKS:
            return updateLinks(ms);
        case S_SETTING:
        case S_SETTING + 1:
        case S_SETTING + 2:
        case S_SETTING + 3:
            // A setup is a cellTable row 0 to 2; special shots are off (0) or on (1).
            int i = s - S_SETTING;
            // Setups cycle 0, 1, 2, 0; special shots cycle 0, 1, 0.
            GameStateBase.stateFlags[i] = (GameStateBase.stateFlags[i] + 1) % (i % 2 == 0 ? 3 : 2);
            // Saved at once, so a changed setting outlives the run.
            game.saveState();
            game.writeRecords();
            return -3;
        }
        // Other scenes pass keys to their menu; with no menu the keys are still drained and
        // dropped. MenuList takes the code first, then the event kind.
        while ((k = GameState.nextKey()) != null)
        {
            if (menu != null)
            {
                menu.handleKey(k[1], k[0]);
            }
        }
        return -1;
    }

    /**
     * The links menu: one screen per link, left and right switch between them. Open starts the
     * request on its own thread and shows the sent screen, or the failed one once run reports it.
     */
    private int updateLinks(int ms)
    {
        MenuList m = LinkManager.shownScreen;
        int[] k;
        while ((k = GameState.nextKey()) != null)
        {
            // Only presses (kind 0) are mapped; releases and repeats give 0 and never switch
            // links.
            int code = k[0] == 0 ? ResourceLoader.getCode(k[1]) : 0;
            int n = LinkManager.visibleCount;
            // Switching works only on a link screen, not on the sent or failed screen.
            if ((code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6)
                    && m == LinkManager.linkScreens[LinkManager.selected])
            {
                // Adding n - 1 steps back with wrap-around: with n 3, link 0 goes to 2.
                LinkManager.selected = (LinkManager.selected + (code == Canvas.KEY_NUM4 ? n - 1 : 1)) % n;
                showLink(m = LinkManager.linkScreens[LinkManager.selected]);
            }
            else
            {
                m.handleKey(k[1], k[0]);
            }
        }
        // The request thread reports failure as loadState -1.
        if (m == LinkManager.sentScreen && LinkManager.loadState == -1)
        {
            showLink(m = LinkManager.failedScreen);
        }
        int[] e = m.update(ms);
        // Event 34 opens the link, 1 returns to its link screen and 5 leaves the links menu.
        if (e != null && e[0] == 0)
        {
            if (e[1] == 34)
            {
                // Both are set before the thread starts, so it sees them from its first step.
                LinkManager.requestUrl = LinkManager.linkUrls[LinkManager.selected];
                LinkManager.loadState = 1;
                new Thread(new LinkManager()).start();
                showLink(LinkManager.sentScreen);
            }
            else if (e[1] == 1)
            {
                showLink(LinkManager.linkScreens[LinkManager.selected]);
            }
            else if (e[1] == 5)
            {
                return -3;
            }
        }
        return -1;
    }

    private static void showLink(MenuList m)
    {
        // The previous screen's soft keys go before the next screen activates.
        ResourceLoader.clearState();
        LinkManager.shownScreen = m;
        m.activate();
    }

    private static void buildLinks()
    {
        try
        {
            DataInputStream in = ResourceLoader.openResource(LINKS);
            // Rows of ids: title text, title icon, text, image.
            int n = in.readByte();
            int[][] ids = new int[4][n];
            String[] urls = new String[n];
            for (int i = 0; i < n; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    ids[j][i] = in.readShort();
                }
                urls[i] = in.readUTF();
            }
            in.close();
            // Reached only when the whole table was read.
            LinkManager.buildMenu(ids[0], ids[1], ids[2], ids[3], urls, 0, 0);
        }
        catch (IOException e)
        {
        }
        // Reset even when the table fails to load, so each visit starts on the first link with no
        // request.
        LinkManager.selected = 0;
        LinkManager.loadState = 0;
        showLink(LinkManager.linkScreens[0]);
    }

    static boolean sharesAssets(int a, int b)
    {
        return false;
    }

    void unloadGroup(int g)
    {
        game.unloadScreen();
        // Once the game is unloaded, destroyApp no longer saves it.
        GameState.running = false;
    }

    int groupAssetCount(int g)
    {
        // Only group G loads anything: one asset per GameScreen2 load step.
        return g == G ? game.getLoadStepCount() : 0;
    }

    void loadGroupAsset(int g, int i)
    {
        game.loadStep(i);
    }

    static int sceneAssetCount(int s)
    {
        return 0;
    }

    void loadSceneAsset(int s, int i)
    {
    }

    void setLoading(boolean on)
    {
    }

    /**
     * Before a menu shows, the last scene's soft keys go. The main menu's More item takes the
     * ScreenManager's title, or goes when there are no link screens. The options show the match
     * settings' current values.
     */
    void onMenuEvent(int s, MenuList m, int ev)
    {
        // Event 2 comes before a menu shows.
        if (ev == 2)
        {
            ResourceLoader.clearState();
        }
        if (s == MAIN && ev == 2)
        {
            String title = GameState.screens.getTitle();
            if (title == null)
            {
                m.clearItem(MORE_SLOT);
            }
            else
            {
                m.setItem(MORE_SLOT, 0, title, null, S_MORE);
            }
        }
        if (s == OPTIONS && ev == 2)
        {
            for (int i = 0; i < 4; i++)
            {
                int v = GameStateBase.stateFlags[i];
                // Setups show 1-based, so 0 reads as "1"; special shots read text 526 for off and
                // 527 for on.
                String value = i % 2 == 0 ? String.valueOf(v + 1) : ResourceLoader.getText(526 + v);
                // Item i + 1 is labelled from text 522 + i with the value filled in, and picks
                // scene S_SETTING + i.
                m.setItem(1 + i, 0, ResourceLoader.format(ResourceLoader.getText(522 + i), new String[]{ value }),
                        null, S_SETTING + i);
            }
        }
    }

    static boolean isOverlay(int s)
    {
        return s == INGAME;
    }

    void onSceneChanged(int prev, int cur, MenuList m)
    {
        scene = cur;
        menu = m;
        if (m == null)
        {
            // panels show no menu soft keys; the game publishes its own
            ResourceLoader.clearState();
        }
        if (prev == INGAME && cur == S_GAME)
        {
            // restarts the music that the Menu command stopped
            game.restartTurn();
        }
        else if (cur == S_LINKS)
        {
            // Rebuilt on each entry, so the menu opens on the first link.
            buildLinks();
        }
    }

    boolean checkBranch(int s)
    {
        return false;
    }

    void drawScene(int s, Graphics g)
    {
        if (s == S_GAME || s == INGAME)
        {
            game.paint(g);
            return;
        }
        int w = ResourceLoader.getScreenWidth();
        int h = ResourceLoader.getScreenHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (s == S_LINKS)
        {
            MenuList m = LinkManager.shownScreen;
            int x = 0;
            // Arrows show only with more than one link and on a link screen; the menu then moves
            // right by the arrow width plus 5.
            if (LinkManager.visibleCount > 1 && m == LinkManager.linkScreens[LinkManager.selected])
            {
                Image left = LinkManager.leftIcon;
                Image right = LinkManager.rightIcon;
                g.drawImage(left, 2, h >> 1, Graphics.LEFT | Graphics.VCENTER);
                g.drawImage(right, w - 2, h >> 1, Graphics.RIGHT | Graphics.VCENTER);
                x = left.getWidth() + 5;
            }
            m.paint(g, x, 0);
        }
    }

    /**
     * The menu in a framed box, centred as GameScreen2 centres its lists.
     */
    void drawMenu(int s, Graphics g, MenuList m)
    {
        // Minus binds tighter than shift: a 240 px screen and a 100 px menu give x 70.
        int x = ResourceLoader.getScreenWidth() - m.width >> 1;
        int y = ResourceLoader.getScreenHeight() - m.height >> 1;
        g.setColor(0x202060);
        // The box reaches 2 px past the menu on each side.
        g.fillRect(x - 2, y - 2, m.width + 4, m.height + 4);
        g.setColor(0xFFFFFF);
        // drawRect covers width + 1 pixels, so + 3 puts the outline on the fill's outer edge.
        g.drawRect(x - 2, y - 2, m.width + 3, m.height + 3);
        m.paint(g, x, y);
    }

    void drawLoading(Graphics g, int pct)
    {
        int w = ResourceLoader.getScreenWidth();
        int h = ResourceLoader.getScreenHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(w >> 2, (h >> 1) - 4, w >> 1, 8);
        // The fill is pct of half the width: 240 px at 50 gives 60 px.
        g.fillRect(w >> 2, (h >> 1) - 4, (w >> 1) * pct / 100, 8);
    }

    void pointerDragged(int s, int x, int y)
    {
    }

    void pause()
    {
    }

    void resume()
    {
        // Only the running game scene needs its turn restarted on resume.
        if (scene == S_GAME)
        {
            game.restartTurn();
        }
    }
}
