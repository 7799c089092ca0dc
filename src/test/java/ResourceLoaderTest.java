import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest
{
    @BeforeClass
    public static void setUp()
    {
        Emu.init();
    }

    @After
    public void reset()
    {
        ResourceLoader.canvas = null;
        ResourceLoader.setLanguage(0);
    }

    @Test
    public void textsAreReadAndFormatted()
    {
        assertEquals("Main menu", ResourceLoader.getText(500));
        assertEquals("Plays left: 3", ResourceLoader.format(ResourceLoader.getText(405), new String[] { "3" }));
        // Both arguments, each wherever it stands, even twice; values are copied as they are.
        assertEquals("1-{0}% 1", ResourceLoader.format("{0}-{1} {0}", new String[] { "1", "{0}%" }));
        assertEquals("a {0} b", ResourceLoader.format("a {0} b", new String[0]));
        assertNull(ResourceLoader.format(null, new String[] { "1" }));
        // A literal backslash-n stays for the renderers.
        assertTrue(ResourceLoader.getText(140).indexOf("\\n") > 0);
        // ScreenManager's config strings are in force.
        assertEquals(20, Integer.parseInt(ResourceLoader.getString(12)));
        assertTrue(ResourceLoader.getString(10).startsWith("http://127.0.0.1"));
    }

    @Test
    public void missingTextIsNull()
    {
        assertNull(ResourceLoader.getText(99999));
        assertNull(ResourceLoader.getString(-1));
    }

    @Test
    public void languageSwitchChangesEveryText()
    {
        ResourceLoader.setLanguage(1);
        assertEquals("Hauptmenü", ResourceLoader.getString(500));
        assertEquals("Du gewinnst 7!", ResourceLoader.format(ResourceLoader.getText(56), new String[] { "7" }));
        // A language without a file leaves no texts, and nothing throws.
        ResourceLoader.setLanguage(9);
        assertNull(ResourceLoader.getText(500));
        ResourceLoader.setLanguage(0);
        assertEquals("Main menu", ResourceLoader.getText(500));
    }

    @Test
    public void bothTextFilesHoldTheSameIds()
    {
        int[] ids = GameStateBase.readIntArray(458781);
        for (int i = 0; i < ids.length; i++)
        {
            ResourceLoader.setLanguage(0);
            boolean en = ResourceLoader.getText(ids[i]) != null;
            ResourceLoader.setLanguage(1);
            assertEquals("label " + i, en, ResourceLoader.getText(ids[i]) != null);
        }
    }

    @Test
    public void recordRoundTripAndNullDeletes()
    {
        assertNull(ResourceLoader.loadBytes("rlt"));
        ResourceLoader.saveBytes("rlt", new byte[] { 1, 2, 3 });
        ResourceLoader.saveBytes("rlt", new byte[] { 4, 5 });
        assertArrayEquals(new byte[] { 4, 5 }, ResourceLoader.loadBytes("rlt"));
        ResourceLoader.saveBytes("rlt", null);
        assertNull(ResourceLoader.loadBytes("rlt"));
    }

    @Test
    public void resourcesAndMissingOnes() throws IOException
    {
        // The lists the game reads: labels, image slots (366 and an empty end), sounds.
        assertTrue(GameStateBase.readIntArray(458781).length >= 206);
        int[] slots = GameStateBase.readIntArray(458783);
        assertEquals(367, slots.length);
        for (int i = 0; i < 366; i++)
        {
            assertNotNull("slot " + i, ResourceLoader.loadImage(slots[i]));
        }
        assertEquals(256, ResourceLoader.loadImage(slots[3]).getHeight());
        assertEquals(8, ResourceLoader.loadImage(0x60009).getWidth());
        assertEquals(9, GameStateBase.readIntArray(458784).length);
        assertEquals(12, ResourceLoader.loadBytes(458780)[0]);
        assertNull(ResourceLoader.loadImage(-1));
        assertNull(ResourceLoader.loadImage(0x3FFFF));
        assertNull(ResourceLoader.loadBytes(0x7FFFF));
        assertNull(ResourceLoader.loadFontData(65555));
        try
        {
            ResourceLoader.openResource(0x7FFFF);
            fail();
        }
        catch (IOException e)
        {
        }
    }

    @Test
    public void commandsAreRegisteredByIdAndType()
    {
        ResourceLoader.canvas = canvas();
        ResourceLoader.register(5, 605, null, 2);
        ResourceLoader.register(1005, 80, null, 0);
        ResourceLoader.prepare(5, 0);
        ResourceLoader.prepare(4711, 0);
        assertEquals(2, ResourceLoader.getType(5));
        assertEquals(0, ResourceLoader.getType(1005));
        ResourceLoader.clearState();
        ResourceLoader.prepare(1005);
        assertEquals(-1, ResourceLoader.getType(1005));
        assertEquals(-1, ResourceLoader.getType(4711));
    }

    @Test
    public void keyCodesBecomeKeypadCodes()
    {
        assertEquals(-1, ResourceLoader.getCode(-1)); // no canvas yet
        Canvas c = canvas();
        ResourceLoader.canvas = c;
        int[] actions = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };
        int[] codes = { 50, 56, 52, 54, 53 };
        for (int i = 0; i < actions.length; i++)
        {
            assertEquals(codes[i], ResourceLoader.getCode(c.getKeyCode(actions[i])));
        }
        assertEquals(49, ResourceLoader.getCode(49));
        assertEquals(42, ResourceLoader.getCode(42));
        assertEquals(1004, ResourceLoader.getCode(1004));
    }

    @Test
    public void soundsAreSilentWithoutFiles()
    {
        ResourceLoader.loadSound(393222);
        ResourceLoader.playClip(393222, -1);
        ResourceLoader.playSound(-1, 1);
        assertEquals(-1, ResourceLoader.getSoundA(3));
        ResourceLoader.stopAll();
        ResourceLoader.release(-1);
    }

    private static Canvas canvas()
    {
        return new Canvas()
        {
            protected void paint(Graphics g)
            {
            }
        };
    }
}
