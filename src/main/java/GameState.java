import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the running state that the start MIDlet steps and paints. Also holds what the whole run
 * shares: the MIDlet, the one ScreenManager with its play-limit and link screens, and the queue of
 * key events from the Canvas.
 */
public abstract class GameState
{
    /**
     * The MIDlet that destroyApp ends and that openUrl asks to open links.
     */
    static GameMIDlet midlet;
    static ScreenManager screens;
    // True while a game session is loaded; the game clears it when it pops its last state.
    static boolean running;
    // Set on every step that changes scene, so the loop restarts its clock after loading.
    static boolean busy;
    // True while the ScreenManager's screens take the steps, the keys and the painting.
    static boolean showing;
    // The app ends when the screens shown by exit close.
    private static boolean quitting;
    // (event, code) pairs: 0 press, 1 release, 2 repeat with the key code; 3 command with its id.
    private static final Vector keys = new Vector();

    public abstract void runStep(int elapsedMs);

    public abstract void paint(Graphics g);

    public abstract void pointerDragged(int x, int y);

    /**
     * Lifecycle codes: 1 hidden or paused, 5 shown again.
     */
    public abstract void lifecycleEvent(int event);

    public abstract void enter(int language);

    public abstract void loadMenu(int scene);

    /**
     * Start-up is done: builds the run's one ScreenManager, which counts this run, and shows its
     * first screen (or the limit screen once the play limit has passed).
     */
    protected void onLoaded()
    {
        screens = new ScreenManager();
        showScreens(2);
    }

    /**
     * One loop step: the ScreenManager's screens while they show, else the state. Steps and
     * paints take turns, as the paint thread is not the loop's.
     */
    final synchronized void step(int elapsedMs)
    {
        if (showing)
        {
            // A non-zero result means the screens are done, so steps, keys and painting go back to
            // the state.
            if (screens.update(elapsedMs) != 0)
            {
                showing = false;
                if (quitting)
                {
                    // Only exit sets quitting, so closing the start or limit screen goes back to
                    // the game instead of ending the app.
                    midlet.destroyApp(false);
                }
            }
            return;
        }
        runStep(elapsedMs);
        if (busy)
        {
            busy = false;
            ResourceLoader.resetTimer();
        }
    }

    final synchronized void draw(Graphics g)
    {
        if (!showing)
        {
            paint(g);
            return;
        }
        // Cleared to black over the whole screen, because MenuList.paint draws no background of
        // its own.
        g.setColor(0);
        g.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
        MenuList m = screens.currentScreen;
        if (m != null)
        {
            m.paint(g, 0, 0);
        }
    }

    /**
     * From the Canvas: straight to the shown ScreenManager screen, else queued for the scene.
     */
    static void key(int event, int code)
    {
        if (!showing)
        {
            keys.addElement(new int[]{ event, code });
            return;
        }
        MenuList m = screens.currentScreen;
        if (m != null)
        {
            m.handleKey(code, event);
        }
    }

    static int[] nextKey()
    {
        // Vector's own methods lock the Vector, so holding its lock here keeps the Canvas thread
        // from adding between reading the head and removing it.
        synchronized (keys)
        {
            if (keys.isEmpty())
            {
                return null;
            }
            int[] k = (int[]) keys.firstElement();
            keys.removeElementAt(0);
            return k;
        }
    }

    /**
     * 2 shows the start (or limit) screen, 4 the final screen with the link. The screens publish
     * their own soft keys.
     */
    static void showScreens(int code)
    {
        showing = screens.handleKey(code);
        quitting = false;
        ResourceLoader.clearState();
    }

    /**
     * Ends the run, after the final screen when the ScreenManager has one.
     */
    static void exit()
    {
        showScreens(4);
        // Set after showScreens, because showScreens clears the flag.
        quitting = true;
        // With no final screen to show, the app ends at once.
        if (!showing)
        {
            midlet.destroyApp(false);
        }
    }

    /**
     * Asks the platform to open the link; false when it refuses.
     */
    static boolean openUrl(String url)
    {
        try
        {
            midlet.platformRequest(url);
            return true;
        }
        catch (Exception e)
        {
            // Any refusal or failure from the platform ends up here.
            return false;
        }
    }
}
