import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Start MIDlet: puts the game Canvas on the display and runs one loop thread that steps the state
 * and repaints about every 40 ms. The Canvas keeps its native soft keys; a command comes back as
 * event 3 with its id, which is the command's priority.
 */
public class GameMIDlet extends MIDlet implements Runnable, CommandListener
{
    private GameState state;
    private Canvas canvas;
    private boolean destroyed;

    protected void startApp()
    {
        // A later startApp only reports event 5 and builds no second canvas or loop thread.
        if (state != null)
        {
            state.lifecycleEvent(5);
            return;
        }
        GameState.midlet = this;
        canvas = new Canvas()
        {
            protected void paint(Graphics g)
            {
                state.draw(g);
            }

            protected void keyPressed(int code)
            {
                GameState.key(0, code);
            }

            protected void keyReleased(int code)
            {
                GameState.key(1, code);
            }

            protected void keyRepeated(int code)
            {
                GameState.key(2, code);
            }

            protected void pointerDragged(int x, int y)
            {
                state.pointerDragged(x, y);
            }

            protected void hideNotify()
            {
                state.lifecycleEvent(1);
            }

            protected void showNotify()
            {
                state.lifecycleEvent(5);
            }
        };
        canvas.setCommandListener(this);
        // The canvas must exist before start-up step 3, which reads the screen size.
        ResourceLoader.canvas = canvas;
        state = new DCSkull();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    protected void pauseApp()
    {
        state.lifecycleEvent(1);
    }

    /**
     * Ends the run once: a loaded game is saved as leaving it would, then the loop stops.
     */
    public void destroyApp(boolean unconditional)
    {
        // destroyApp can be reached more than once; only the first call saves and notifies.
        if (destroyed)
        {
            return;
        }
        destroyed = true;
        // running marks a loaded game, so the save happens only while one exists.
        if (GameState.running)
        {
            // not in the middle of a step
            synchronized (state)
            {
                GameScreen2.instance.leaveGame();
            }
        }
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d)
    {
        // The command's priority serves as its id.
        GameState.key(3, c.getPriority());
    }

    public void run()
    {
        ResourceLoader.resetTimer();
        while (!destroyed)
        {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - ResourceLoader.lastTick);
            ResourceLoader.lastTick = now;
            state.step(elapsed);
            canvas.repaint();
            // Blocks until paint has run, so the frame is drawn before the next step changes the
            // state.
            canvas.serviceRepaints();
            // The 40 ms frame less the time spent; a 15 ms step and paint leaves 25 ms. At least 1
            // ms is slept, so a slow frame still yields.
            long wait = 40 - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(wait > 1 ? wait : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
}
