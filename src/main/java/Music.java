/**
 * The match's sounds. GameScreen2 picks the theme when it sets up a match; the two turn cues go
 * through GameStateBase's sound list (entries 4 and 5), silent while those are -1.
 */
public final class Music
{
    // The setup row or army theme of the match being set up; nothing reads it, as no theme music
    // ships.
    public static int theme;

    // No theme music ships, so there is nothing to prepare.
    public static void load()
    {
    }

    public static void stop()
    {
        // Music goes straight to ResourceLoader. The turn cues go through GameStateBase.
        ResourceLoader.stopMusic();
    }

    public static void playVictory()
    {
        GameStateBase.playSound(4);
    }

    public static void playDefeat()
    {
        GameStateBase.playSound(5);
    }
}
