import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Loads short tables from resources and keeps the queue of deferred work that start-up and scene
 * changes flush. Nothing in the present code queues work, so the queue stays empty.
 */
public final class Engine
{
    private static Vector pending = new Vector();

    public static void init()
    {
        // Replaces the queue, so anything queued before start-up is dropped.
        pending = new Vector();
    }

    /**
     * One table per id, in order. Each resource is a short count, then that many shorts; a
     * missing or short resource gives an empty table.
     */
    public static short[][] loadTables(int[] ids)
    {
        short[][] tables = new short[ids.length][];
        for (int i = 0; i < ids.length; i++)
        {
            // Set first, so an unreadable resource leaves an empty table rather than null.
            tables[i] = new short[0];
            try
            {
                DataInputStream in = ResourceLoader.openResource(ids[i]);
                short[] table = new short[in.readShort()];
                for (int j = 0; j < table.length; j++)
                {
                    table[j] = in.readShort();
                }
                in.close();
                tables[i] = table;
            }
            catch (IOException e)
            {
            }
        }
        return tables;
    }

    public static int getPendingCount()
    {
        return pending.size();
    }

    /**
     * Runs and removes the oldest queued item; does nothing when the queue is empty.
     */
    public static void processPending()
    {
        if (!pending.isEmpty())
        {
            Runnable work = (Runnable) pending.firstElement();
            // Removed before it runs, so an item that throws is not run again.
            pending.removeElementAt(0);
            work.run();
        }
    }
}
