import javax.microedition.lcdui.Image;

public final class ScreenManager implements Runnable
{
    /**
     * Indexes screens: SHOW_NONE, SHOW_LIMIT and SHOW_LINKS are also positions 0, 1 and 2 of the
     * array.
     */
    int state;
    private int count;
    private int limit;
    private String linkUrl;
    private boolean linkAvailable;

    private static final int SHOW_NONE = 0;
    private static final int SHOW_LIMIT = 1;
    private static final int SHOW_LINKS = 2;

    MenuList currentScreen;
    private MenuList[] screens;
    int retries;
    int timeoutMs;

    boolean enabled;
    boolean exiting;
    boolean exitRequested;

    public ScreenManager()
    {
      state = SHOW_NONE;

      linkUrl = ResourceLoader.getString(10);
      // Without string 10 the whole manager is disabled and update always returns 2.
      enabled = (linkUrl != null);
      // The text "nolink" turns off the link option while keeping the screens.
      linkAvailable = !("nolink".equals(linkUrl));

      String seconds = ResourceLoader.getString(11);
      if (seconds != null)
      {
        timeoutMs = Integer.parseInt(seconds) * 1000;
      }

      seconds = ResourceLoader.getString(12);
      if (seconds != null)
      {
        limit = Integer.parseInt(seconds);
        if (limit != 0)
        {
          // Increment autorun count.
          byte[] arr = ResourceLoader.loadBytes("pc");
          // The stored count is a single byte; it stops one past the limit so it never wraps.
          if (arr != null)
          {
            // Get current autorun count
            count = arr[0];
          }
          else
          {
            // No data found: create a new array.
            arr = new byte[1];
          }

          if (count <= limit)
          {
            ++count;
          }

          arr[0] = (byte)count;
          // Save the updated count.
          ResourceLoader.saveBytes("pc", arr);

          // Activate if limit reached.
          if (count > limit)
          {
            state = SHOW_LIMIT;
          }
        }
      }
    }

    public final boolean handleKey(int key)
    {
      if (!enabled)
      {
        return false;
      }

      if (key == 2)
      {
        if (count > limit)
        {
          state = SHOW_LIMIT;
        }
        else
        {
          state = SHOW_NONE;
        }
        return true;
      }
      else if (key == 4)
      {
        // Switch to the final screen.
        exitRequested = false;
        state = SHOW_LINKS;
        return true;
      }

      return false;
    }

    public final int update(int key)
    {
      if (!enabled)
      {
        return 2;
      }

      if (exiting)
      {
        return 0;
      }

      int retVal = 0;

      if (screens == null)
      {
        buildScreens();
      }

      // A screen reached for the first time, or a state change, is only reset on this call; keys
      // are processed from the next call on.
      if (currentScreen != null && currentScreen == screens[state])
      {
        int[] result = currentScreen.update(key);

        if (result != null)
        {
          // Codes 1 and 5 close the screens and return 4; 24 opens the link and quits; 6 quits.
          if (result[1] == 1)
          {
            exitRequested = true;
            retVal = 4;
          }
          // Open the link and quit.
          else if (result[1] == 24)
          {
            GameState.openUrl(linkUrl);
            exiting = true;
          }
          else if (result[1] == 5)
          {
            exitRequested = true;
            retVal = 4;
          }
          else if (result[1] == 6)
          {
            exiting = true;
          }
        }
      }
      else
      {
        currentScreen = screens[state];

        // Activate the screen for the current state.
        currentScreen.activate();
      }

      // Dropping the screens makes the next update rebuild them.
      if (retVal != 0)
      {
        // All done. Release the screens.
        state = SHOW_NONE;
        ResourceLoader.clearState();

        currentScreen = null;

        screens = null;
      }

      // Quit the midlet.
      if (exiting)
      {
        // Any failure while closing the midlet is ignored.
        try
        {
          GameState.midlet.destroyApp(false);
        }
        catch (Exception exc)
        {
        }
      }

      return retVal;
    }

    public final void run()
    {
    }

    public final void buildScreens()
    {
      String limitMsg = ResourceLoader.getText(404);

      String linkMsg;
      String finishMsg;

      // Append play limit string.
      if (limit > 0)
      {
        // Remaining runs is limit - count + 1, which is zero or negative once the limit has
        // passed.
        limitMsg = limitMsg + "\\n" + ResourceLoader.format(ResourceLoader.getText(405), new String[]{(limit - count + 1) + ""});
        if (count > limit)
        {
          linkMsg = ResourceLoader.getText(406);
        }
        else
        {
          linkMsg = ResourceLoader.getText(407);
        }
      }
      else
      {
        linkMsg = ResourceLoader.getText(407);
      }

      // Add link button
      if (linkAvailable)
      {
        ResourceLoader.register(24, 408, null, 0);

        // Create screen with link.
        linkMsg = linkMsg + "\\n" + ResourceLoader.getText(409);

        finishMsg = ResourceLoader.getText(410);
      }
      else
      {
        finishMsg = ResourceLoader.getText(411);
        linkMsg = linkMsg + "\\n" + finishMsg;
      }

      screens = new MenuList[3];

      String titleMsg = ResourceLoader.getText(412);

      // Limit exceeded item menu.
      screens[0] = new MenuList();

      // Set the layout.
      screens[0].setLayout(1, 2, 0);

      // Add a caption.
      screens[0].setTitle(titleMsg, null, 1);

      // Add text item.
      screens[0].setItem(1, 1, limitMsg, (Image[]) null, 0);
      screens[0].options[0] = 1;

      // Start painting at full screen.
      screens[0].setPosition(ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight(), false);

      // Create screen with the link message.
      screens[1] = new MenuList();
      // Set the layout.
      screens[1].setLayout(1, 2, 0);
      // Add a caption.
      screens[1].setTitle(titleMsg, null, 1);
      // Add text item.
      screens[1].setItem(1, 1, linkMsg, (Image[]) null, 0);

      if (linkAvailable)
      {
        screens[1].options[0] = 24;
      }

      screens[1].options[1] = 6;

      // Start painting at full screen.
      screens[1].setPosition(ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight(), false);

      // Create screen with the finish message.
      screens[2] = new MenuList();
      // Set the layout.
      screens[2].setLayout(1, 2, 0);
      // Add a caption.
      screens[2].setTitle(titleMsg, null, 1);

      // Add text item.
      screens[2].setItem(1, 1, finishMsg, (Image[]) null, 0);

      if (linkAvailable)
      {
        screens[2].options[0] = 24;
      }

      // After the limit has passed the finish screen only offers quitting (6); otherwise 5 closes
      // the screens and returns to the caller.
      if (count > limit)
      {
        screens[2].options[1] = 6;
      }
      else
      {
        screens[2].options[1] = 5;
      }

      // Start painting at full screen.
      screens[2].setPosition(ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight(), false);
    }

    public final String getTitle()
    {
      if (!enabled)
      {
        return null;
      }

      return ResourceLoader.getText(43);
    }

    public final int getMode()
    {
      if (!enabled)
      {
        return 2;
      }

      return 4;
    }
}
