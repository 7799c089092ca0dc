import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

/**
 * The shell as the MIDlet drives it: DCSkull stepped like the loop does, keys and commands through
 * GameState's queue, the scenes of resource 65536, and the ScreenManager gate.
 */
public class ShellTest
{
    private final Play p = new Play();

    @Before
    public void reset()
    {
        // Play keeps its state in statics across test methods, so each test resets it and starts
        // from its own records.
        Play.reset();
    }

    @Test
    public void startUpReachesMainMenu() throws Exception
    {
        p.boot();
        assertSame(p.ss.menus[GameScreen.MAIN], p.ss.currentMenu);
        assertEquals(0, p.ss.currentMenu.selectedIndex);
        assertNotNull(GameState.screens.getTitle());
    }

    @Test
    public void menuNavigationBackRestoresSelection() throws Exception
    {
        p.boot();
        p.choose(5);
        p.reach(GameScreen.OPTIONS);
        p.choose(0);
        p.reach(2);
        // command 5 is a back command: history language <- options <- MAIN
        GameState.key(3, 5);
        p.reach(GameScreen.OPTIONS);
        GameState.key(3, 5);
        p.reach(GameScreen.MAIN);
        assertEquals(5, p.ss.currentMenu.selectedIndex);
        assertEquals(0, p.ss.historyIndex);
        // back on the main menu goes nowhere
        GameState.key(3, 5);
        p.steps(3);
        assertEquals(GameScreen.MAIN, p.ss.currentScene);
    }

    @Test
    public void languageSwitchReloadsTextsAndCommands() throws Exception
    {
        p.boot();
        String english = ResourceLoader.getText(509);
        p.choose(5);
        p.reach(GameScreen.OPTIONS);
        p.choose(0);
        p.reach(2);
        p.choose(1);
        p.reach(GameScreen.OPTIONS);
        assertFalse(english.equals(ResourceLoader.getText(509)));
        // the shell's commands and the game's are registered again in the new language
        assertEquals("Zurück", label(5));
        assertEquals("Statistik", label(1004));
        // the language scene left no trace: back from the options lands on the main menu
        GameState.key(3, 5);
        p.reach(GameScreen.MAIN);
    }

    /** The label of a registered command (ResourceLoader keeps them private). */
    private static String label(int id) throws Exception
    {
        // The field is static, so get(null) reads it; the table is keyed by Integer command id.
        Field f = ResourceLoader.class.getDeclaredField("commands");
        f.setAccessible(true);
        return ((Command) ((Hashtable) f.get(null)).get(new Integer(id))).getLabel();
    }

    /** The text of a menu's slot as it shows. */
    private static String item(MenuList m, int slot) throws Exception
    {
        return Play.texts(m)[slot];
    }

    @Test
    public void optionsSetTheMatchSettingsAndKeepThem() throws Exception
    {
        p.boot();
        p.choose(5);
        p.reach(GameScreen.OPTIONS);
        assertEquals("Specials, computer: Off", item(p.ss.currentMenu, 2));
        // the setups go round their three rows: row 1 (shown 2), 2, then 0
        p.choose(1);
        p.reach(GameScreen.OPTIONS);
        assertEquals(1, p.ss.currentMenu.selectedIndex);
        p.choose(1);
        p.reach(GameScreen.OPTIONS);
        assertEquals("Setup, computer: 1", item(p.ss.currentMenu, 1));
        // special shots against the computer on, the two players' setup from row 1 to row 2
        p.choose(2);
        p.reach(GameScreen.OPTIONS);
        assertEquals("Specials, computer: On", item(p.ss.currentMenu, 2));
        p.choose(3);
        p.reach(GameScreen.OPTIONS);
        assertEquals("Setup, 2 players: 3", item(p.ss.currentMenu, 3));
        // back from the options lands on the main menu
        GameState.key(3, 5);
        p.reach(GameScreen.MAIN);
        // the next start reads them back from the settings record
        ResourceLoader.saveBytes("pc", null);
        Play q = new Play();
        q.boot();
        // Flags 0 to 2 hold the computer's setup row (0, shown 1), specials on (1) and the two
        // players' row (2, shown 3).
        assertEquals(0, GameStateBase.stateFlags[0]);
        assertEquals(1, GameStateBase.stateFlags[1]);
        assertEquals(2, GameStateBase.stateFlags[2]);
        assertEquals(0, GameStateBase.stateFlags[3]);
    }

    @Test
    public void playLimitCannotBeSkipped() throws Exception
    {
        // A run count of 20 becomes 21 on this start, which brings up the limit screen instead of
        // the menu.
        ResourceLoader.saveBytes("pc", new byte[]{ 20 });
        p.dc = new DCSkull();
        p.steps(10);
        assertTrue(GameState.showing);
        MenuList limit = GameState.screens.currentScreen;
        assertEquals(24, limit.options[0]);
        assertEquals(6, limit.options[1]);
        // carry on, back, select and the keys do nothing
        int[] codes = { 1, 5, 0, 9 };
        for (int i = 0; i < codes.length; i++)
        {
            GameState.key(3, codes[i]);
            // Each command is paired with a key press, and two steps let both queued inputs be
            // handled before the check.
            GameState.key(0, Canvas.KEY_NUM5);
            p.steps(2);
        }
        assertTrue(GameState.showing);
        assertSame(limit, GameState.screens.currentScreen);
        // The count stays at 21: none of the attempts to leave the screen writes the record again.
        assertEquals(21, ResourceLoader.loadBytes("pc")[0]);
    }

    @Test
    public void newGameMenuSaveAndContinue() throws Exception
    {
        p.boot();
        p.choose(1);
        boolean loading = false;
        // The loop is bounded so a scene that never arrives fails the test instead of hanging it.
        for (int i = 0; i < 2000 && p.ss.currentScene != GameScreen.S_GAME; i++)
        {
            // The loading flag is sampled before every step, since the transition to the game only
            // shows between steps.
            loading |= p.ss.transitioning && p.ss.pendingScene == GameScreen.S_GAME;
            p.dc.step(40);
            p.dc.draw(p.screen.getGraphics());
        }
        // the group loads in the steps after the one that starts its loading, and the game starts
        // on its screen 0 with choice 0
        assertTrue(loading);
        assertEquals(0, GameScreen2.instance.getScreenId());
        assertEquals(0, GameScreen2.pendingChoice);
        assertTrue(GameState.running);
        p.steps(5);
        // the game's Menu command: tick 1 opens the in-game menu over the game
        GameState.key(3, 9);
        p.reach(GameScreen.INGAME);
        p.dc.draw(p.screen.getGraphics());
        p.choose(0);
        p.reach(GameScreen.S_GAME);
        GameState.key(3, 9);
        p.reach(GameScreen.INGAME);
        // save and leave: the records are written, the game unloads
        p.choose(1);
        p.reach(GameScreen.MAIN);
        assertFalse(GameState.running);
        assertNotNull(ResourceLoader.loadBytes("GAME_SETS"));
        assertNotNull(ResourceLoader.loadBytes("GAME_SAVE"));
        // Continue reads the save back: the game resumes past screen 0 and the overwrite question
        p.choose(0);
        p.reach(GameScreen.S_GAME);
        p.steps(3);
        assertEquals(GameScreen.S_GAME, p.ss.currentScene);
        assertTrue(GameScreen2.instance.getScreenId() > 1);
    }

    @Test
    public void continueWithoutSaveEndsTheGame() throws Exception
    {
        p.boot();
        p.choose(0);
        p.reach(GameScreen.S_GAME);
        // With no save to read, the pending choice is -1 rather than the new game's 0.
        assertEquals(-1, GameScreen2.pendingChoice);
        // the failed restore pops the game's last state: tick 3 goes back to the main menu
        p.reach(GameScreen.MAIN);
        assertFalse(GameState.running);
    }

    @Test
    public void moreShowsLinkScreensAndExitQuitsAfterThem() throws Exception
    {
        // A one-slot array lets the anonymous MIDlet below record the quit in a final local.
        final boolean[] gone = new boolean[1];
        p.boot();
        GameState.midlet = new GameMIDlet()
        {
            public void destroyApp(boolean u)
            {
                gone[0] = true;
            }
        };
        p.choose(6);
        p.steps(3);
        assertTrue(GameState.showing);
        // below the limit the final screen offers the link and back
        assertEquals(24, GameState.screens.currentScreen.options[0]);
        GameState.key(3, 5);
        p.reach(GameScreen.MAIN);
        assertFalse(GameState.showing);
        assertEquals(6, p.ss.currentMenu.selectedIndex);
        p.choose(8);
        p.steps(3);
        assertTrue(GameState.showing);
        assertFalse(gone[0]);
        // Exit quits only from its last screen: destroyApp is called once back is pressed there,
        // not when the screen opens.
        GameState.key(3, 5);
        p.steps(1);
        assertTrue(gone[0]);
    }

    @Test
    public void linksMenuOpensTheChosenLinkOnItsOwnThread() throws Exception
    {
        p.boot();
        // without a MIDlet the platform refuses every link
        GameState.midlet = null;
        p.choose(7);
        p.reach(GameScreen.S_LINKS);
        // Key 6 moves to the second link and command 34 opens it, as the later check against
        // linkScreens[1] shows.
        GameState.key(0, Canvas.KEY_NUM6);
        GameState.key(3, 34);
        p.steps(1);
        assertEquals("http://127.0.0.1/more", LinkManager.requestUrl);
        // The link loads on its own thread, so the test sleeps and steps, up to 100 times, until
        // the failure screen shows.
        for (int i = 0; i < 100 && LinkManager.shownScreen != LinkManager.failedScreen; i++)
        {
            Thread.sleep(5);
            p.steps(1);
        }
        assertEquals(-1, LinkManager.loadState);
        assertSame(LinkManager.failedScreen, LinkManager.shownScreen);
        p.dc.draw(p.screen.getGraphics());
        // OK goes back to the link, Back to the main menu
        GameState.key(3, 1);
        p.steps(1);
        assertSame(LinkManager.linkScreens[1], LinkManager.shownScreen);
        GameState.key(3, 5);
        p.reach(GameScreen.MAIN);
        assertEquals(7, p.ss.currentMenu.selectedIndex);
    }

    @Test
    public void screenManagerCountsRunsAndGates()
    {
        ScreenManager first = new ScreenManager();
        new ScreenManager();
        // Each construction counts one run, so two constructions after the reset leave the count
        // at 2.
        assertEquals(2, ResourceLoader.loadBytes("pc")[0]);
        assertTrue(first.handleKey(2));
        assertEquals(0, first.state);
        assertTrue(first.handleKey(4));
        assertEquals(2, first.state);
        // Key 3 is not handled in state 2, so handleKey returns false.
        assertFalse(first.handleKey(3));
    }
}
