import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shell as the MIDlet drives it: DCSkull stepped like the loop does, keys and commands through
 * GameState's queue, the scenes of resource 65536, and the ScreenManager gate.
 */
public class ShellTest
{
    private DCSkull dc;
    private SearchState ss;
    private final Image screen = Image.createImage(240, 320);

    @BeforeClass
    public static void emu()
    {
        Emu.init();
    }

    @Before
    public void reset()
    {
        ResourceLoader.saveBytes("pc", null);
        ResourceLoader.saveBytes("GAME_SAVE", null);
        ResourceLoader.saveBytes("GAME_SETS", null);
        ResourceLoader.setLanguage(0);
        GameState.showing = false;
        GameState.running = false;
        while (GameState.nextKey() != null)
        {
        }
    }

    private void steps(int n)
    {
        for (int i = 0; i < n; i++)
        {
            dc.step(40);
        }
    }

    /** Steps until the scene shows, with nothing pending. */
    private void reach(int scene)
    {
        for (int i = 0; i < 2000 && (ss.currentScene != scene || ss.pendingScene != -1 || ss.transitioning); i++)
        {
            dc.step(40);
        }
        assertEquals(scene, ss.currentScene);
        assertEquals(-1, ss.getProgress());
    }

    /** Start-up to the main menu, painted every step; command 1 closes the first ScreenManager screen. */
    private void boot() throws Exception
    {
        dc = new DCSkull();
        Field f = DCSkull.class.getDeclaredField("mainState");
        f.setAccessible(true);
        for (int i = 0; i < 12; i++)
        {
            dc.step(40);
            dc.draw(screen.getGraphics());
            if (i == 9)
            {
                // counted once; the ScreenManager holds the steps until its screen closes
                assertTrue(GameState.showing);
                assertEquals(1, ResourceLoader.loadBytes("pc")[0]);
                GameState.key(3, 1);
            }
        }
        assertFalse(GameState.showing);
        ss = (SearchState) f.get(dc);
        for (int i = 0; i < 20 && ss.getProgress() != -1; i++)
        {
            dc.step(40);
            dc.draw(screen.getGraphics());
        }
        reach(GameScreen.MAIN);
    }

    /** Moves the list selection to slot and chooses it with the fire key. */
    private void choose(int slot)
    {
        MenuList m = ss.currentMenu;
        while (m.selectedIndex < slot)
        {
            GameState.key(0, 56);
            steps(1);
        }
        GameState.key(0, 53);
        steps(1);
    }

    @Test
    public void startUpReachesMainMenu() throws Exception
    {
        boot();
        assertSame(ss.menus[GameScreen.MAIN], ss.currentMenu);
        assertEquals(0, ss.currentMenu.selectedIndex);
        assertNotNull(GameState.screens.getTitle());
    }

    @Test
    public void menuNavigationBackRestoresSelection() throws Exception
    {
        boot();
        choose(5);
        reach(GameScreen.OPTIONS);
        choose(0);
        reach(GameScreen.LANGUAGE);
        // command 5 is a back command: history LANGUAGE <- OPTIONS <- MAIN
        GameState.key(3, 5);
        reach(GameScreen.OPTIONS);
        GameState.key(3, 5);
        reach(GameScreen.MAIN);
        assertEquals(5, ss.currentMenu.selectedIndex);
        assertEquals(0, ss.historyIndex);
        // back on the main menu goes nowhere
        GameState.key(3, 5);
        steps(3);
        assertEquals(GameScreen.MAIN, ss.currentScene);
    }

    @Test
    public void languageSwitchReloadsTextsAndCommands() throws Exception
    {
        boot();
        String english = ResourceLoader.getText(509);
        choose(5);
        reach(GameScreen.OPTIONS);
        choose(0);
        reach(GameScreen.LANGUAGE);
        choose(1);
        reach(GameScreen.OPTIONS);
        assertFalse(english.equals(ResourceLoader.getText(509)));
        assertNotNull(ss.currentMenu);
        assertEquals(2, ResourceLoader.getType(5));
        // the language scene left no trace: back from the options lands on the main menu
        GameState.key(3, 5);
        reach(GameScreen.MAIN);
    }

    @Test
    public void playLimitCannotBeSkipped() throws Exception
    {
        ResourceLoader.saveBytes("pc", new byte[]{ 20 });
        dc = new DCSkull();
        steps(10);
        assertTrue(GameState.showing);
        MenuList limit = GameState.screens.currentScreen;
        assertEquals(24, limit.options[0]);
        assertEquals(6, limit.options[1]);
        // carry on, back, select and the keys do nothing
        int[] codes = { 1, 5, 0, 9 };
        for (int i = 0; i < codes.length; i++)
        {
            GameState.key(3, codes[i]);
            GameState.key(0, 53);
            steps(2);
        }
        assertTrue(GameState.showing);
        assertSame(limit, GameState.screens.currentScreen);
        assertEquals(21, ResourceLoader.loadBytes("pc")[0]);
    }

    @Test
    public void newGameMenuSaveAndContinue() throws Exception
    {
        boot();
        choose(1);
        boolean loading = false;
        for (int i = 0; i < 2000 && ss.currentScene != GameScreen.S_GAME; i++)
        {
            dc.step(40);
            dc.draw(screen.getGraphics());
            int p = ss.getProgress();
            loading |= ss.transitioning && p > 0 && p < 100;
        }
        // the group loads over many steps, and the game starts on its screen 0 with choice 0
        assertTrue(loading);
        assertEquals(0, GameScreen2.instance.getScreenId());
        assertEquals(0, GameScreen2.pendingChoice);
        assertTrue(GameState.running);
        steps(5);
        // the game's Menu command: tick 1 opens the in-game menu over the game
        GameState.key(3, 9);
        reach(GameScreen.INGAME);
        dc.draw(screen.getGraphics());
        choose(0);
        reach(GameScreen.S_GAME);
        GameState.key(3, 9);
        reach(GameScreen.INGAME);
        // save and leave: the records are written, the game unloads
        choose(1);
        reach(GameScreen.MAIN);
        assertFalse(GameState.running);
        assertNotNull(ResourceLoader.loadBytes("GAME_SETS"));
        assertNotNull(ResourceLoader.loadBytes("GAME_SAVE"));
        // Continue reads the save back: the game resumes past screen 0 and the overwrite question
        choose(0);
        reach(GameScreen.S_GAME);
        steps(3);
        assertEquals(GameScreen.S_GAME, ss.currentScene);
        assertTrue(GameScreen2.instance.getScreenId() > 1);
    }

    @Test
    public void continueWithoutSaveEndsTheGame() throws Exception
    {
        boot();
        choose(0);
        reach(GameScreen.S_GAME);
        assertEquals(-1, GameScreen2.pendingChoice);
        // the failed restore pops the game's last state: tick 3 goes back to the main menu
        reach(GameScreen.MAIN);
        assertFalse(GameState.running);
    }

    @Test
    public void moreShowsLinkScreensAndExitQuitsAfterThem() throws Exception
    {
        final boolean[] gone = new boolean[1];
        boot();
        GameState.midlet = new GameMIDlet()
        {
            public void destroyApp(boolean u)
            {
                gone[0] = true;
            }
        };
        choose(6);
        steps(3);
        assertTrue(GameState.showing);
        // below the limit the final screen offers the link and back
        assertEquals(24, GameState.screens.currentScreen.options[0]);
        GameState.key(3, 5);
        reach(GameScreen.MAIN);
        assertFalse(GameState.showing);
        assertEquals(6, ss.currentMenu.selectedIndex);
        choose(8);
        steps(3);
        assertTrue(GameState.showing);
        assertFalse(gone[0]);
        GameState.key(3, 5);
        steps(1);
        assertTrue(gone[0]);
    }

    @Test
    public void linksMenuOpensTheChosenLinkOnItsOwnThread() throws Exception
    {
        boot();
        // without a MIDlet the platform refuses every link
        GameState.midlet = null;
        choose(7);
        reach(GameScreen.S_LINKS);
        GameState.key(0, 54);
        GameState.key(3, 34);
        steps(1);
        assertEquals("http://127.0.0.1/more", LinkManager.resourceName);
        for (int i = 0; i < 100 && LinkManager.menuItem != LinkManager.leftItem; i++)
        {
            Thread.sleep(5);
            steps(1);
        }
        assertEquals(-1, LinkManager.loadState);
        assertSame(LinkManager.leftItem, LinkManager.menuItem);
        dc.draw(screen.getGraphics());
        // OK goes back to the link, Back to the main menu
        GameState.key(3, 1);
        steps(1);
        assertSame(LinkManager.menuItems[1], LinkManager.menuItem);
        GameState.key(3, 5);
        reach(GameScreen.MAIN);
        assertEquals(7, ss.currentMenu.selectedIndex);
    }

    @Test
    public void historyPushesOnlyRealScenes()
    {
        SearchState s = new SearchState(65536, null);
        assertEquals(0, s.pendingScene);
        s.pendingScene = -1;
        assertEquals(-1, s.getProgress());
        // nothing shown yet: not pushed; -1 is a no-op and -3 with no history too
        s.requestScene(1);
        assertEquals(0, s.historyIndex);
        s.requestScene(-1);
        s.requestScene(-3);
        assertEquals(1, s.pendingScene);
        s.currentScene = 1;
        s.requestScene(2);
        s.requestScene(2);
        assertEquals(1, s.historyIndex);
        assertTrue(s.resetSelection);
        // a branch scene is never pushed
        s.branchBase = 2;
        s.currentScene = 2;
        s.requestScene(3);
        assertEquals(1, s.historyIndex);
        s.requestScene(-3);
        assertEquals(1, s.pendingScene);
        assertFalse(s.resetSelection);
    }

    @Test
    public void stagedProgressAndTables()
    {
        SearchState s = new SearchState(65536, null);
        assertEquals(0, s.getProgress());
        s.loadTotal = 8;
        s.loadIndex = 2;
        assertEquals(25, s.getProgress());
        s.pendingScene = -1;
        s.transitioning = true;
        assertEquals(25, s.getProgress());
        // the scene table: menus, then panels; the in-game menu and the game in group 0
        assertEquals(4, s.panelBase);
        assertEquals(0, s.sceneGroups[GameScreen.INGAME]);
        assertEquals(-1, s.sceneGroups[GameScreen.MAIN]);
        assertNotNull(s.menuLinks[GameScreen.MAIN]);
        short[][] t = Engine.loadTables(new int[]{ 458758, 12345 });
        assertEquals(0, t[1].length);
    }

    @Test
    public void screenManagerCountsRunsAndGates()
    {
        ScreenManager first = new ScreenManager();
        new ScreenManager();
        assertEquals(2, ResourceLoader.loadBytes("pc")[0]);
        assertTrue(first.handleKey(2));
        assertEquals(0, first.state);
        assertTrue(first.handleKey(4));
        assertEquals(2, first.state);
        assertFalse(first.handleKey(3));
        ResourceLoader.saveBytes("pc", new byte[]{ 20 });
        ScreenManager over = new ScreenManager();
        assertEquals(1, over.state);
        over.handleKey(2);
        assertEquals(1, over.state);
        // the one-byte count stops one past the limit, so it never wraps below it
        assertEquals(1, new ScreenManager().state);
        assertEquals(21, ResourceLoader.loadBytes("pc")[0]);
    }
}
