import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Test helper: the game as the MIDlet runs it. DCSkull is stepped like the loop steps it, keys
 * and commands go through GameState's queue, and the jobs are chosen from the scenes of resource
 * 65536. Records are in memory and start empty.
 */
public final class Play
{
    public DCSkull dc;
    public SearchState ss;
    public final Image screen;

    public Play()
    {
        Emu.init();
        // A 240 by 320 image to paint the game into.
        screen = Image.createImage(240, 320);
    }

    /** As at a fresh start: empty records, language 0, nothing queued, no match loaded. */
    public static void reset()
    {
        Emu.init();
        Device.saveDirty = false;
        // Saving null empties each record.
        ResourceLoader.saveBytes("pc", null);
        ResourceLoader.saveBytes("GAME_SAVE", null);
        ResourceLoader.saveBytes("GAME_SETS", null);
        ResourceLoader.setLanguage(0);
        GameState.showing = false;
        GameState.running = false;
        // Drains whatever keys earlier steps left queued.
        while (GameState.nextKey() != null)
        {
        }
    }

    public void steps(int n)
    {
        for (int i = 0; i < n; i++)
        {
            dc.step(40);
        }
    }

    /** Steps until the scene shows, with nothing pending. */
    public void reach(int scene)
    {
        // Capped at 2000 steps; waits until the scene shows with no scene pending and no
        // transition running.
        for (int i = 0; i < 2000 && (ss.currentScene != scene || ss.pendingScene != -1 || ss.transitioning); i++)
        {
            dc.step(40);
        }
        assertEquals(scene, ss.currentScene);
        // Progress -1 means nothing is still loading.
        assertEquals(-1, ss.getProgress());
    }

    /** Start-up to the main menu, painted every step; command 1 closes the first ScreenManager screen. */
    public void boot() throws Exception
    {
        dc = new DCSkull();
        // mainState is private to DCSkull, so it is read by reflection.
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
                // Command 1 closes that screen so the start-up can go on.
                GameState.key(3, 1);
            }
        }
        assertFalse(GameState.showing);
        ss = (SearchState) f.get(dc);
        // Up to 20 more steps for loading to finish.
        for (int i = 0; i < 20 && ss.getProgress() != -1; i++)
        {
            dc.step(40);
            dc.draw(screen.getGraphics());
        }
        reach(GameScreen.MAIN);
    }

    /** Moves the list selection to slot and chooses it with the fire key. */
    public void choose(int slot)
    {
        MenuList m = ss.currentMenu;
        while (m.selectedIndex != slot)
        {
            // One slot per step, down or up toward the target.
            GameState.key(0, m.selectedIndex < slot ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
            steps(1);
        }
        GameState.key(0, Canvas.KEY_NUM5);
        steps(1);
    }

    /** From the main menu: the job of that slot, loaded and running on the game's scene. */
    public GameScreen2 start(int slot)
    {
        choose(slot);
        reach(GameScreen.S_GAME);
        return GameScreen2.instance;
    }

    /** A key press (0) and its release (1), then one step. */
    public void press(int code)
    {
        GameState.key(0, code);
        // Releasing at once keeps the key from being held across later steps.
        GameState.key(1, code);
        steps(1);
    }

    /** A soft-key or menu command, then one step. */
    public void command(int id)
    {
        GameState.key(3, id);
        steps(1);
    }

    /** Steps until the game shows that screen; fails after 5000 steps. */
    public void until(int screenId)
    {
        for (int i = 0; i < 5000 && GameScreen2.instance.getScreenId() != screenId; i++)
        {
            dc.step(40);
        }
        assertEquals(screenId, GameScreen2.instance.getScreenId());
    }

    /** The texts of a menu's slots as they show (MenuList keeps them private). */
    public static String[] texts(MenuList m) throws Exception
    {
        Field f = MenuList.class.getDeclaredField("texts");
        f.setAccessible(true);
        return (String[]) f.get(m);
    }

    /** Seeds both random sources: GameStateBase.random and MathUtil.nextRandom's seed. */
    public static void seed(int s) throws Exception
    {
        GameStateBase.random = new java.util.Random(s);
        // The seed field is private and static, so it is set by reflection with a null target.
        Field f = MathUtil.class.getDeclaredField("seed");
        f.setAccessible(true);
        f.setInt(null, s);
    }

    /** Leaves a running game by the in-game menu's save and leave, to the main menu. */
    public void leave()
    {
        if (GameState.running)
        {
            // Command 9 opens the in-game menu; slot 1 there saves and leaves.
            GameState.key(3, 9);
            reach(GameScreen.INGAME);
            choose(1);
        }
        reach(GameScreen.MAIN);
    }
}
