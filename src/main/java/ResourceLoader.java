import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Texts, records, resources, soft-key commands and sounds. Resource id (group << 16 | index) is the
 * jar entry /res/group/index; a missing entry is an absent resource and never throws.
 */
public final class ResourceLoader
{
    /** The game Canvas: its size is the screen size and the commands are shown on it. */
    public static Canvas canvas;
    /** Time of the last main-loop step; resetTimer drops the time spent loading. */
    public static long lastTick = System.currentTimeMillis();

    private static Hashtable texts;
    private static final Hashtable commands = new Hashtable();
    private static final Hashtable types = new Hashtable();
    private static final Hashtable players = new Hashtable();
    // Id playing on each channel, -1 for none; channel 3 is the music.
    private static final int[] channels = { -1, -1, -1, -1 };
    private static BitmapFont defaultFont;

    public static int getScreenWidth()
    {
        // Without a canvas the screen is taken as 240 by 320, so layout code can run before the
        // canvas is set.
        return canvas == null ? 240 : canvas.getWidth();
    }

    public static int getScreenHeight()
    {
        return canvas == null ? 320 : canvas.getHeight();
    }

    /** Soft keys are native commands, so no bar takes room on the canvas. */
    public static int barHeight()
    {
        return 0;
    }

    public static int getMargin()
    {
        return 0;
    }

    /**
     * Reads res/text_lang.txt: UTF-8, one id=text a line, blank and # lines skipped. A text keeps
     * its literal \n, which the renderers break at.
     */
    public static void setLanguage(int lang)
    {
        // The table is replaced first, so a missing or unreadable file leaves no texts at all
        // rather than the previous language's; getText then gives null for every id and does not
        // reload.
        texts = new Hashtable();
        byte[] data = read("/res/text_" + lang + ".txt");
        if (data == null)
        {
            return;
        }
        String all;
        try
        {
            // An unsupported encoding is an UnsupportedEncodingException, which is an IOException.
            all = new String(data, "UTF-8");
        }
        catch (IOException e)
        {
            return;
        }
        int start = 0;
        while (start < all.length())
        {
            int end = all.indexOf('\n', start);
            if (end < 0)
            {
                // The last line may have no newline; start then passes the length and the loop
                // ends.
                end = all.length();
            }
            String line = all.substring(start, end);
            start = end + 1;
            // Files saved with CRLF endings would otherwise keep a trailing \r in every text.
            if (line.endsWith("\r"))
            {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            // eq > 0 rejects an empty id, and blank lines have no '=', so both are skipped. Only
            // the id is trimmed; the text keeps its spaces. A repeated id keeps the later line.
            if (eq > 0 && line.charAt(0) != '#')
            {
                try
                {
                    // A line whose id is not a number is dropped without error.
                    texts.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
                }
                catch (NumberFormatException e)
                {
                }
            }
        }
    }

    /** Text of the current language (language 0 until setLanguage); null for a missing id. */
    public static String getText(int id)
    {
        // The first lookup loads language 0 when setLanguage was never called.
        if (texts == null)
        {
            setLanguage(0);
        }
        return (String) texts.get(new Integer(id));
    }

    /** The same table: GameScreen2's texts and ScreenManager's config strings 10-12. */
    public static String getString(int id)
    {
        return getText(id);
    }

    /** Puts args[i] in place of each {i}; a null pattern gives null. */
    public static String format(String pattern, String[] args)
    {
        if (pattern == null)
        {
            return null;
        }
        for (int i = 0; i < args.length; i++)
        {
            String key = "{" + i + "}";
            int at = pattern.indexOf(key);
            while (at >= 0)
            {
                pattern = pattern.substring(0, at) + args[i] + pattern.substring(at + key.length());
                // The search resumes after the inserted text, so an argument holding "{i}" is not
                // replaced again; format("{0}/{0}", {"a"}) gives "a/a".
                at = pattern.indexOf(key, at + args[i].length());
            }
        }
        return pattern;
    }

    /** Mark put after a link entry's text; none is used. */
    public static String getSymbol(int n)
    {
        return "";
    }

    public static void setDefaultFont(BitmapFont font)
    {
        defaultFont = font;
    }

    /** The one record of store name, or null when there is none. */
    public static byte[] loadBytes(String name)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(name, false);
            // saveBytes always recreates the store with one record, which gets id 1. A missing
            // store or an empty one throws and gives null.
            return rs.getRecord(1);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            // rs is still null when the open failed; close swallows the exception that causes.
            close(rs);
        }
    }

    /** Writes data as the store's one record; null deletes the store. Errors are dropped. */
    public static void saveBytes(String name, byte[] data)
    {
        try
        {
            // Deleting first leaves the new record as the store's only one, with id 1. Deleting a
            // store that does not exist throws and is ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e)
        {
        }
        if (data == null)
        {
            return;
        }
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, 0, data.length);
        }
        catch (Exception e)
        {
        }
        finally
        {
            close(rs);
        }
    }

    private static void close(RecordStore rs)
    {
        try
        {
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    private static InputStream open(int id)
    {
        // The high 16 bits are the group and the low 16 the index: 0x30005 is /res/3/5. A negative
        // id gives a negative group in the path.
        return ResourceLoader.class.getResourceAsStream("/res/" + (id >> 16) + "/" + (id & 0xFFFF));
    }

    private static byte[] read(String path)
    {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public static byte[] loadBytes(int id)
    {
        return read("/res/" + (id >> 16) + "/" + (id & 0xFFFF));
    }

    public static DataInputStream openResource(int id) throws IOException
    {
        InputStream in = open(id);
        if (in == null)
        {
            // Unlike loadBytes and loadImage, a missing resource here is an exception.
            throw new IOException("no resource " + id);
        }
        return new DataInputStream(in);
    }

    /** The PNG of id, or null for id < 0 or a missing resource. */
    public static Image loadImage(int id)
    {
        InputStream in = open(id);
        try
        {
            // Data that does not decode as an image also gives null.
            return in == null ? null : Image.createImage(in);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** Metrics for a font sheet; null when absent (BitmapFont then draws with its system Font). */
    public static byte[] loadFontData(int id)
    {
        return loadBytes(id);
    }

    public static void releaseMemory()
    {
        System.gc();
    }

    public static void resetTimer()
    {
        lastTick = System.currentTimeMillis();
    }

    /**
     * Defines command id, labelled with text textId. The priority of the lcdui Command is the id, so
     * the canvas's CommandListener hands the id on. Type 2 is a back command. The icon is unused.
     */
    public static void register(int id, int textId, Image icon, int type)
    {
        // Removing first keeps an old Command of the same id from staying on the canvas after it
        // is replaced.
        removeCommand(id);
        String label = getText(textId);
        Integer key = new Integer(id);
        // Without a text the label is the id itself: id 7 shows "7".
        commands.put(key, new Command(label == null ? "" + id : label, type == 2 ? Command.BACK : Command.SCREEN, id));
        types.put(key, new Integer(type));
    }

    /** Drops the definition of id and takes it off the canvas. */
    public static void removeCommand(int id)
    {
        Command c = (Command) commands.remove(new Integer(id));
        types.remove(new Integer(id));
        if (c != null && canvas != null)
        {
            canvas.removeCommand(c);
        }
    }

    /** Shows registered command id on the canvas; unknown ids are ignored. */
    public static void showCommand(int id, int prio)
    {
        Command c = (Command) commands.get(new Integer(id));
        if (c != null && canvas != null)
        {
            canvas.addCommand(c);
        }
    }

    /** Takes every command off the canvas. */
    public static void clearState()
    {
        if (canvas == null)
        {
            return;
        }
        // The definitions are kept, so showCommand can put them back.
        for (Enumeration e = commands.elements(); e.hasMoreElements();)
        {
            canvas.removeCommand((Command) e.nextElement());
        }
    }

    /** Type registered for command id, -1 when unknown. */
    public static int getType(int id)
    {
        Integer t = (Integer) types.get(new Integer(id));
        return t == null ? -1 : t.intValue();
    }

    /** Key code to keypad code: the arrows and fire become 2, 8, 4, 6 and 5; others stay. */
    public static int getCode(int code)
    {
        try
        {
            // getGameAction throws IllegalArgumentException for a code that is not a key, and a
            // null canvas throws NullPointerException; both land in the catch.
            switch (canvas.getGameAction(code))
            {
                case Canvas.UP:
                    return Canvas.KEY_NUM2;
                case Canvas.DOWN:
                    return Canvas.KEY_NUM8;
                case Canvas.LEFT:
                    return Canvas.KEY_NUM4;
                case Canvas.RIGHT:
                    return Canvas.KEY_NUM6;
                case Canvas.FIRE:
                    return Canvas.KEY_NUM5;
            }
        }
        catch (RuntimeException e)
        {
            // No canvas yet, or not a key (command ids come here too).
        }
        return code;
    }

    /** Creates and prefetches the Player of id; a missing resource loads nothing. */
    public static void loadSound(int id)
    {
        Integer key = new Integer(id);
        // One Player per id is kept, so loading again is a no-op.
        if (players.containsKey(key))
        {
            return;
        }
        byte[] data = loadBytes(id);
        if (data == null)
        {
            return;
        }
        try
        {
            // MIDI files start with "MThd"; anything else is taken as WAV.
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), data[0] == 'M' ? "audio/midi" : "audio/x-wav");
            // Prefetching here takes the acquiring and buffering out of the later start.
            p.prefetch();
            // Only a Player that prefetched is kept; a failed id is tried again on the next load.
            players.put(key, p);
        }
        catch (Exception e)
        {
        }
    }

    public static void release(int id)
    {
        Player p = (Player) players.remove(new Integer(id));
        if (p != null)
        {
            // Channels showing this id are cleared, so getPlaying never reports a closed Player.
            for (int ch = 0; ch < channels.length; ch++)
            {
                if (channels[ch] == id)
                {
                    channels[ch] = -1;
                }
            }
            p.close();
        }
    }

    /** Plays id on channel, stopping what played there; channel 3 (music) loops. */
    public static void playSound(int id, int channel)
    {
        // A loop count of -1 repeats forever and 1 plays once.
        play(id, channel, channel == 3 ? -1 : 1);
    }

    /** Plays id as the music on channel 3; loops -1 repeats forever. */
    public static void playClip(int id, int loops)
    {
        play(id, 3, loops);
    }

    private static void play(int id, int channel, int loops)
    {
        // The channel is stopped even when id fails to load, so it ends up silent.
        stop(channel);
        loadSound(id);
        Player p = (Player) players.get(new Integer(id));
        if (p == null)
        {
            return;
        }
        try
        {
            p.setLoopCount(loops);
            p.start();
            // The channel records id only after start succeeded.
            channels[channel] = id;
        }
        catch (Exception e)
        {
        }
    }

    private static void stop(int channel)
    {
        Player p = (Player) players.get(new Integer(channels[channel]));
        // Cleared before stopping, so the channel reads free even if stop throws.
        channels[channel] = -1;
        try
        {
            p.stop();
        }
        catch (Exception e)
        {
            // Nothing was playing.
        }
    }

    /** Id playing on channel, or -1. */
    public static int getPlaying(int channel)
    {
        // channel must be 0 to 3.
        return channels[channel];
    }

    /** Stops every channel; the Players are kept. */
    public static void stopAll()
    {
        for (int ch = 0; ch < channels.length; ch++)
        {
            stop(ch);
        }
    }

    /** Stops the music. */
    public static void stopMusic()
    {
        stop(3);
    }
}
