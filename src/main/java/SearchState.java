/**
 * Scene table of the shell, read from one resource: scene ids run menus first, then panels, then
 * branches. Keeps the loaded menus, the history for back, and the counters of a staged scene
 * change that DCSkull drives.
 *
 * Layout (big-endian): bytes menuCount, panelCount, branchCount, startScene; one group byte per
 * scene (-1 = none); per menu: short title text, byte n, n x {short text, short target scene},
 * short left and right command, byte links, links x {short command, short target}; per branch:
 * short ifTrue, short ifFalse.
 */
public class SearchState
{
    int pendingScene;
    int currentScene;
    GameScreen screen;
    MenuList currentMenu;
    Object currentPanel;
    short[] currentBranch;
    byte[] sceneGroups;
    MenuList[] menus;
    Object[] panels;
    short[][] branches;
    short[][] menuLinks;
    byte[] savedSelections;
    short[] history;
    int historyIndex;
    boolean resetSelection;
    int menuCount;
    int panelCount;
    int panelBase;
    int branchBase;
    boolean transitioning;
    boolean flushing;
    int groupLoadCount;
    int sceneLoadCount;
    int loadTotal;
    int loadDone;
    int loadIndex;
    short[] menusToLoad;
    boolean overlay;

    private byte[] data;
    // Offset of each menu's record, and of the first branch.
    private int[] menuPos;
    private int branchPos;

    public SearchState(int dataId, GameScreen screen)
    {
        this.screen = screen;
        data = ResourceLoader.loadBytes(dataId);
        // The four header bytes are the counts and the start scene, each a single byte.
        menuCount = data[0];
        panelCount = data[1];
        int sceneCount = menuCount + panelCount + data[2];
        sceneGroups = new byte[sceneCount];
        // Scene group bytes follow the header at offset 4.
        System.arraycopy(data, 4, sceneGroups, 0, sceneCount);
        menus = new MenuList[menuCount];
        panels = new Object[panelCount];
        branches = new short[data[2]][];
        menuLinks = new short[menuCount][];
        savedSelections = new byte[sceneCount];
        history = new short[sceneCount];
        historyIndex = 0;
        // No current scene yet, so the first change pushes nothing onto the history.
        currentScene = -1;
        pendingScene = data[3];
        panelBase = menuCount;
        branchBase = menuCount + panelCount;
        menuPos = new int[menuCount];
        // With 2 menus, 1 panel and 1 branch, sceneCount is 4 and the first menu record is at
        // offset 8.
        int pos = 4 + sceneCount;
        for (int i = 0; i < menuCount; i++)
        {
            menuPos[i] = pos;
            // title, then n items of 4 bytes, then both commands
            pos += 2;
            // With n = 3 the record after its title is 1 + 12 + 4 = 17 bytes.
            pos += 1 + 4 * data[pos] + 4;
            int links = data[pos++];
            if (links > 0)
            {
                // A menu without links keeps a null entry. Each pair is a command followed by its
                // target scene.
                menuLinks[i] = new short[links * 2];
                for (int j = 0; j < links * 2; j++)
                {
                    menuLinks[i][j] = readShort(pos);
                    pos += 2;
                }
            }
        }
        // Panels store nothing, so branches follow the last menu directly.
        branchPos = pos;
    }

    /**
     * -1 does nothing and -3 goes back to the last scene in the history. Any other scene is
     * requested after the current one is pushed, unless it is none, a branch or already on top.
     */
    void requestScene(int s)
    {
        if (s == -3)
        {
            if (historyIndex > 0)
            {
                // Only the top is read; historyIndex is not changed here. resetSelection false
                // keeps the menu's saved selection on the way back.
                pendingScene = history[historyIndex - 1];
                resetSelection = false;
            }
        }
        else if (s >= 0)
        {
            int cur = currentScene;
            // Branches are never pushed, so going back skips over them, and a scene already on top
            // is not pushed twice.
            if (cur != -1 && cur < branchBase && (historyIndex == 0 || history[historyIndex - 1] != cur))
            {
                history[historyIndex++] = (short) cur;
            }
            pendingScene = s;
            resetSelection = true;
        }
    }

    boolean isMenuScene(int i)
    {
        return 0 <= i && i < menuCount;
    }

    /**
     * Builds the menu of a scene: a list whose item values are the target scenes, centred at 80%
     * of the screen width and as tall as its content.
     */
    void loadMenu(int scene)
    {
        // Menus come first among scenes, so a menu's scene id is its index.
        int pos = menuPos[scene];
        MenuList m = new MenuList();
        int n = data[pos + 2];
        m.setLayout(0, n, 0);
        m.setTitle(ResourceLoader.getText(readShort(pos)), null, 1);
        pos += 3;
        for (int i = 0; i < n; i++)
        {
            m.setItem(i, 0, ResourceLoader.getText(readShort(pos)), null, readShort(pos + 2));
            pos += 4;
        }
        m.options[0] = readShort(pos);
        m.options[1] = readShort(pos + 2);
        // On a 240 wide screen the menu is 192 wide.
        int w = ResourceLoader.getScreenWidth() * 4 / 5;
        m.setPosition(w, m.getHeight(w, ResourceLoader.getScreenHeight()), false);
        menus[scene] = m;
    }

    void unloadMenu(int scene)
    {
        menus[scene] = null;
    }

    /**
     * Panels carry no data; their scene id stands for them.
     */
    void loadPanel(int scene)
    {
        // A panel's index is its scene id less panelBase.
        panels[scene - panelBase] = new Integer(scene);
    }

    void loadBranch(int scene)
    {
        // Each branch is 4 bytes: with branchBase 3, scene 5 starts at branchPos + 8.
        int pos = branchPos + (scene - branchBase) * 4;
        branches[scene - branchBase] = new short[]{ readShort(pos), readShort(pos + 2) };
    }

    /**
     * -1 when no change is pending or running, else the loaded share in percent.
     */
    int getProgress()
    {
        if (pendingScene == -1 && !transitioning)
        {
            return -1;
        }
        // 3 of 4 loaded gives 75; a zero total gives 0 rather than dividing by zero.
        return loadTotal > 0 ? loadIndex * 100 / loadTotal : 0;
    }

    private short readShort(int pos)
    {
        // The low byte is masked so its sign does not spread: 0x01, 0xFF gives 511.
        return (short) ((data[pos] << 8) | (data[pos + 1] & 255));
    }

    static int readInt(byte[] b, int pos)
    {
        // The top byte is not masked because its sign is the sign of the result.
        return (b[pos] << 24) | ((b[pos + 1] & 255) << 16) | ((b[pos + 2] & 255) << 8) | (b[pos + 3] & 255);
    }
}
