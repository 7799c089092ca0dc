/*
 * Builds link screens and keeps them in static fields: one MenuList per non-null url, plus one
 * shared sent screen and one failed screen. As a Runnable it opens requestUrl, which must be set
 * before run is called, and records failure in loadState. buildMenu fills linkUrls and linkScreens
 * in step, so index n of one matches index n of the other.
 */
import javax.microedition.lcdui.Image;

public final class LinkManager implements Runnable
{

    static MenuList shownScreen;
    static MenuList failedScreen;
    static MenuList sentScreen;
    static MenuList[] linkScreens;
    static String requestUrl;
    static String[] linkUrls;
    static int menuCount;
    static int visibleCount;
    static int selected;
    static int loadState;
    public static int gap;
    static int textOffset;

    static Image leftIcon;
    static Image rightIcon;

    static int[][] itemRects;

    @Override
    public final void run()
    {
        // Only failure is recorded; on success loadState keeps its previous value.
        if ( !GameState.openUrl(requestUrl) ) loadState = -1;
    }

    /**
     * titleIds, iconIds, textIds and imageIds are parallel and must be at least as long as urls.
     * Entries with a null url are left out of the menu.
     */
    public static void buildMenu( int[] titleIds, int[] iconIds, int[] textIds, int[] imageIds, String[] urls, int option, int variant )
    {
        // Resources are looked up for every index, including entries whose url is null.
        String[] titles = new String[titleIds.length];
        Image[] icons = new Image[titleIds.length];
        String[] texts = new String[titleIds.length];
        Image[] images = new Image[titleIds.length];

        for (int i = 0; i < titleIds.length; i++)
        {
            titles[i] = ResourceLoader.getText( titleIds[i] );
            icons[i] = ResourceLoader.loadImage( iconIds[i] );
            texts[i] = ResourceLoader.getText( textIds[i] );
            images[i] = ResourceLoader.loadImage( imageIds[i] );
        }

        linkUrls = urls;

        visibleCount = 0;
        int n = 0;
        while ( n < urls.length )
        {
            if ( urls[n] != null ) visibleCount++;
            n++;
        }

        textOffset = 34;
        int offset;

        // Arrow icons load only when more than one link is shown. Their widths plus 10 pixels then
        // narrow every link screen.
        if ( visibleCount > 1 )
        {
            leftIcon = ResourceLoader.loadImage( 0x60008 );
            rightIcon = ResourceLoader.loadImage( 0x60009 );
            offset = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }
        else offset = 0;

        // Replaces the urls array assigned above with the compacted non-null urls, in the same
        // order.
        linkUrls = new String[visibleCount];
        linkScreens = new MenuList[visibleCount];
        n = 0;
        int j = 0;

        while ( j < urls.length )
        {
            if ( urls[j] != null )
            {
                linkUrls[n] = urls[j];
                Image leftImage = null;
                int flag = 0;
                // flag is 1 only when the entry has an image. The image then takes item 0 and the
                // text item 1; otherwise the text sits in item 0.
                if ( images[j] != null )
                {
                    leftImage = images[j];
                    flag = 1;
                }
                String rightText = null;
                if ( texts[j] != null )
                {
                    // A symbol from ResourceLoader is appended after each non-null text.
                    rightText = texts[j] + ResourceLoader.getSymbol( 2 );
                }
                MenuList menuList = new MenuList();
                menuList.setLayout( 1, 2, flag );
                menuList.setTitle( titles[j], icons[j], 1 );
                if ( leftImage != null )
                {
                    menuList.setItem( 0, 1, null, new Image[] { leftImage }, 0 );
                    menuList.setItem( 1, 1, rightText, null, 0 );
                }
                else
                {
                    menuList.setItem( 0, 1, rightText, null, 0 );
                }
                menuList.options[0] = 34;
                menuList.options[1] = 5;
                int x = ResourceLoader.getScreenWidth() - offset;
                int screenHeight = ResourceLoader.getScreenHeight();
                menuList.setPosition( x, screenHeight, false );
                linkScreens[n++] = menuList;
            }
            j++;
        }

        // The sent and failed screens share title text 44 and are positioned with the full screen
        // size.
        String title = ResourceLoader.getText( 44 );

        sentScreen = new MenuList();
        sentScreen.setLayout( 1, 1, 0 );
        sentScreen.setTitle( title, null, 1 );
        sentScreen.setItem( 0, 1, ResourceLoader.getText( 402 ), null, 0 );
        sentScreen.options[0] = 1;

        int sw = ResourceLoader.getScreenWidth();
        int sh = ResourceLoader.getScreenHeight();
        sentScreen.setPosition( sw, sh, false );

        failedScreen = new MenuList();
        failedScreen.setLayout( 1, 1, 0 );
        failedScreen.setTitle( title, null, 1 );
        failedScreen.setItem( 0, 1, ResourceLoader.getText( 403 ), null, 0 );
        failedScreen.options[0] = 1;
        int lx = ResourceLoader.getScreenWidth();
        int ly = ResourceLoader.getScreenHeight();
        failedScreen.setPosition( lx, ly, false );
    }
}
