/*
 * Runs start-up and then the scene machine, both driven one call at a time through runStep.
 * Start-up is six loading steps, one per call. After that, each call either updates the active
 * scene and its menu or, while a scene change is pending, unloads the old scene group and loads
 * the new scene in time-sliced chunks. paint reads the same SearchState fields that runStep
 * changes and draws a progress bar, the scene with its menu, or a loading screen. enter switches
 * language by unloading every menu and queuing the current scene again.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCSkull extends GameState
{
/**
 * mainState is built in load step 3 and is the state made the target once start-up ends;
 * activeState follows targetState at the start of each later step.
 */
private SearchState mainState;
private SearchState targetState;
private SearchState activeState;
/**
 * initialized is set once every load step has run; loading is true only between the first runStep
 * call and that point, and paint and the event handlers test it.
 */
private boolean initialized;
private boolean loading;
/**
 * loadStep counts completed start-up steps out of loadStepCount, and paint maps them onto the
 * first half of the progress bar.
 */
private int loadStep;
private int loadStepCount;
/**
 * When not -1, runStep refreshes this from the active state's progress and paint draws it as the
 * second half of the bar, so 40 becomes 50 + 20 = 70 percent.
 */
private int loadProgress;
/**
 * Guards loadResources so the resource table is read once per language; enter clears it to force a
 * reread.
 */
private boolean resourcesLoaded;
private BitmapFont smallPlainFont;
private BitmapFont smallBoldFont;
private BitmapFont mediumBoldFont;

/**
 * stepNum is passed on to the screen and menu updates. Before initialization each call does at
 * most one loading step and then returns, so paint can show progress between calls.
 */
public final void runStep(int stepNum)
{
if (!this.initialized)
{
// start-up work is spread over several calls so the progress bar can be drawn
if (!this.loading)
{
// This first call only arms the loader; step 0 runs on the next call.
this.loadStepCount = 6;
this.loadStep = 0;
this.loading = true;
return;
}
if (this.loadStep < this.loadStepCount)
{
switch (this.loadStep)
{
case 0:
Engine.init();
break;
case 1:
try
{
Font fontSmallPlain = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
Font fontSmallBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
Font fontMediumBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
Image smallPlainImage = ResourceLoader.loadImage(65554);
Image smallBoldImage = ResourceLoader.loadImage(65552);
Image mediumBoldImage = ResourceLoader.loadImage(65550);
this.smallPlainFont = new BitmapFont(smallPlainImage,
ResourceLoader.loadFontData(65555), fontSmallPlain, 16777215, -1);
this.smallBoldFont = new BitmapFont(smallBoldImage,
ResourceLoader.loadFontData(65553), fontSmallBold, 16777215, 0);
this.mediumBoldFont = new BitmapFont(mediumBoldImage,
ResourceLoader.loadFontData(65551), fontMediumBold, 16777215, 0);
// These static fonts are shared by every MenuList.
MenuList.titleFont = this.mediumBoldFont;
MenuList.textFont = this.smallPlainFont;
MenuList.boldFont = this.smallBoldFont;
ResourceLoader.setDefaultFont(this.smallBoldFont);
}
catch (IOException ex)
{
}
// An IOException ends this step early, and loading still moves on to step 2.
break;
case 2:
short[][] primaryTables = Engine.loadTables(new int[]{ 458758, 458760, 458759 });
short[][] secondaryTables = Engine.loadTables(new int[]{ 458761, 458763, 458762 });
TextItem primary = new TextItem(primaryTables, true);
TextItem secondary = new TextItem(secondaryTables, true);
MenuList.primaryText = primary;
MenuList.secondaryText = secondary;
// Each item is selected before getWidth is read, and the largest width plus 2 is kept, so widths
// 30 and 44 give 46.
MenuList.primaryTextWidth = 0;
for (int i2 = 0; i2 < primary.getItemCount(); i2++)
{
primary.select(i2, -1);
int current = MenuList.primaryTextWidth;
int width = primary.getWidth();
MenuList.primaryTextWidth = Math.max(current, width + 2);
}
MenuList.secondaryTextWidth = 0;
for (int i2 = 0; i2 < secondary.getItemCount(); i2++)
{
secondary.select(i2, -1);
int current = MenuList.secondaryTextWidth;
int width = secondary.getWidth();
MenuList.secondaryTextWidth = Math.max(current, width + 2);
}
break;
case 3:
this.mainState = new SearchState(65536, new GameScreen(this, this.mediumBoldFont, this.smallPlainFont, this.smallBoldFont));
break;
case 4:
this.loadResources();
break;
case 5:
int n = 0;
while (n < Engine.getPendingCount())
{
Engine.processPending();
n++;
}
break;
}
// Each call runs one step, so the six steps take six calls after the arming call.
++this.loadStep;
return;
}
// The call after the last step ends start-up and makes mainState the target; it becomes
// activeState on the next call.
this.initialized = true;
this.loading = false;
this.targetState = this.mainState;
this.onLoaded();
return;
}
if (this.targetState != this.activeState)
{
this.activeState = this.targetState;
}
if (this.activeState == null)
{
return;
}
SearchState state = this.activeState;
// pendingScene -1 means no change is queued; otherwise this call handles the change instead of
// updating the scene.
int pending = state.pendingScene;
boolean changing = pending != -1;
if (!changing)
{
state.requestScene(state.screen.update(state.currentScene, stepNum));
if (state.currentMenu != null)
{
int[] event = state.currentMenu.update(stepNum);
// The selection is stored per scene as a byte and restored with & 255 when the scene is entered
// again, so indices 0 to 255 survive.
state.savedSelections[state.currentScene] = (byte)state.currentMenu.selectedIndex;
if (event != null)
{
// A type 1 event names a scene to go to directly; a type 0 event names an item that is looked up
// in the scene's link pairs.
if (event[0] == 1)
{
state.requestScene(event[1]);
}
else
{
if (event[0] == 0)
{
boolean handled = false;
short[] links;
// pairs of (item, target scene) for the current menu
if ((links = state.menuLinks[state.currentScene]) != null)
{
int pos = 0;
while (pos < links.length)
{
short key;
short target;
key = links[pos++];
target = links[pos++];
// Every matching pair requests its target, so if keys repeat, the last matching pair's request is
// made last.
if (key == event[1])
{
state.requestScene(target);
handled = true;
}
}
}
// An item with no link whose resource type is 2 requests scene -3.
if (!handled && event[1] != -1 && ResourceLoader.getType(event[1]) == 2)
{
state.requestScene(-3);
}
}
}
}
}
}
else
{
GameState.busy = true;
// Scene changes run back to back here. A change with nothing to load finishes within this call,
// and a branch scene queues its next scene so the loop goes on. Once loading is needed, the loop
// breaks and the work resumes on later calls.
while (state.pendingScene != -1)
{
if (!state.transitioning)
{
byte oldGroup;
byte newGroup;
// sceneGroups maps each scene to its asset group, and -1 means no group.
oldGroup = state.currentScene == -1 ? -1 : (byte)state.sceneGroups[state.currentScene];
newGroup = state.sceneGroups[state.pendingScene];
int index;
if (state.currentScene != -1)
{
if (oldGroup != -1)
{
// Leaving for a group that shares no assets with the old one unloads the old group's assets and
// the menu of every menu scene in that group.
if (oldGroup != newGroup && !GameScreen.sharesAssets(oldGroup, newGroup))
{
state.screen.unloadGroup(oldGroup);
index = state.sceneGroups.length;
while (--index >= 0)
{
byte group = state.sceneGroups[index];
if (group != oldGroup)
{
continue;
}
if (state.isMenuScene(index))
{
state.unloadMenu(index);
}
}
}
}
else
{
// A scene with no group unloads only its own menu.
if (state.isMenuScene(state.currentScene))
{
state.unloadMenu(state.currentScene);
}
}
state.currentMenu = null;
state.currentPanel = null;
state.currentBranch = null;
ResourceLoader.releaseMemory();
}
// Group assets are queued only when entering a different group that shares no assets with the old
// one. In that case the missing menus of all the new group's scenes are queued too.
state.groupLoadCount = 0;
if (newGroup != -1 && newGroup != oldGroup)
{
if (!GameScreen.sharesAssets(newGroup, oldGroup))
{
state.groupLoadCount = state.screen.groupAssetCount(newGroup);
}
// The first pass counts the menus so the array is sized exactly; the second pass fills it.
int count = 0;
for (int i2 = 0; i2 < state.sceneGroups.length; i2++)
{
byte group;
if ((group = state.sceneGroups[i2]) == newGroup && state.isMenuScene(i2) && state.menus[i2] == null)
{
count++;
}
}
state.menusToLoad = new short[count];
int pos = 0;
for (int i2 = 0; i2 < state.sceneGroups.length; i2++)
{
byte group;
if ((group = state.sceneGroups[i2]) == newGroup && state.isMenuScene(i2) && state.menus[i2] == null)
{
state.menusToLoad[pos++] = (short)i2;
}
}
}
else
{
int scene;
scene = state.pendingScene;
// Staying in the same group, or having none, queues only the pending scene's own menu, and only if
// it is missing.
if (state.isMenuScene(scene) && state.menus[scene] == null)
{
state.menusToLoad = new short[]{ (short)scene };
}
else
{
state.menusToLoad = new short[0];
}
}
state.sceneLoadCount = GameScreen.sceneAssetCount(state.pendingScene);
// Loading forms one index range with group assets first, then scene assets, then menus. For
// example, 3 group assets, 2 scene assets and 1 menu use indices 0-2, 3-4 and 5.
state.loadTotal = state.groupLoadCount + state.sceneLoadCount + state.menusToLoad.length;
state.loadDone = 0;
// With nothing to load, transitioning stays false and the scene is entered in this same call.
if (state.loadTotal > 0)
{
state.screen.setLoading(true);
ResourceLoader.resetTimer();
state.loadIndex = 0;
state.transitioning = true;
state.flushing = false;
ResourceLoader.releaseMemory();
// break leaves the while loop; loading continues on later calls through the else branch below.
break;
}
}
else
{
boolean timeUp;
// Loads parts until all are done or 50 ms have passed, with at least one part per call, then
// returns so paint can draw progress.
if (state.loadIndex < state.loadTotal)
{
timeUp = false;
long start = System.currentTimeMillis();
// load as many parts as fit into about 50 ms
do
{
// In the flushing phase each index stands for one processPending call instead of an asset.
if (state.flushing)
{
Engine.processPending();
}
else
{
int step = state.loadIndex;
int offset;
if (step < state.groupLoadCount)
{
byte group = state.sceneGroups[state.pendingScene];
state.screen.loadGroupAsset(group, step);
}
else
{
if ((offset = step - state.groupLoadCount) < state.sceneLoadCount)
{
state.screen.loadSceneAsset(state.pendingScene, offset);
}
else
{
// offset minus sceneLoadCount indexes menusToLoad, so with 2 scene assets, offset 2 is the first
// menu.
state.loadMenu(state.menusToLoad[offset - state.sceneLoadCount]);
}
}
}
state.loadIndex++;
timeUp = (((int)(System.currentTimeMillis() - start)) >= 50);
}
while ((state.loadIndex < state.loadTotal) && (!timeUp));
break;
}
// Once the assets are loaded, pending engine work becomes a second phase with its own total; if
// there is none, the change completes.
if (!state.flushing)
{
state.loadTotal = Engine.getPendingCount();
if (state.loadTotal > 0)
{
state.loadIndex = 0;
state.flushing = true;
break;
}
}
state.screen.setLoading(false);
state.transitioning = false;
ResourceLoader.resetTimer();
}
// The history is moved back to the latest earlier entry equal to the new scene, if there is one.
int previous = state.currentScene;
state.currentScene = state.pendingScene;
state.pendingScene = -1;
int historyPos = state.historyIndex;
while (--historyPos >= 0)
{
if (state.history[historyPos] == state.currentScene)
{
state.historyIndex = historyPos;
break;
}
}
int current = state.currentScene;
// Scene numbers come in ranges: menus below menuCount, then panels, then branches. Panels and
// branches are found by subtracting panelBase or branchBase.
if (current < state.menuCount)
{
state.currentMenu = state.menus[current];
// resetSelection chooses between the first item and the selection saved when the scene was last
// left.
if (state.resetSelection)
{
state.currentMenu.setSelectedIndex(0);
}
else
{
state.currentMenu.setSelectedIndex(state.savedSelections[state.currentScene] & 255);
}
// The screen gets event 2 before activate and event 3 after it.
state.screen.onMenuEvent(current, state.currentMenu, 2);
state.currentMenu.activate();
state.screen.onMenuEvent(current, state.currentMenu, 3);
state.overlay = GameScreen.isOverlay(current);
}
else if (current < state.menuCount + state.panelCount)
{
if (state.panels[current - state.panelBase] == null)
{
state.loadPanel(current);
}
state.currentPanel = state.panels[current - state.panelBase];
state.overlay = GameScreen.isOverlay(current);
}
else
{
if (state.branches[current - state.branchBase] == null)
{
state.loadBranch(current);
}
state.currentBranch = state.branches[current - state.branchBase];
state.overlay = false;
}
state.screen.onSceneChanged(previous, state.currentScene, state.currentMenu);
// a branch scene jumps on at once to one of its two targets
if (state.currentBranch != null)
{
if (state.screen.checkBranch(state.currentScene) == true)
{
state.requestScene(state.currentBranch[0]);
}
else
{
state.requestScene(state.currentBranch[1]);
}
}
}
}
if (this.loadProgress != -1)
{
this.loadProgress = this.activeState.getProgress();
}
}

/**
 * Reads a count byte and then 10-byte records, each an id byte, a 4-byte value, a 4-byte image id
 * and a flags byte, and registers each record with ResourceLoader. A first byte above 127 reads as
 * negative, and then nothing is registered.
 */
private void loadResources()
{
if (this.resourcesLoaded)
{
return;
}
byte[] data;
data = ResourceLoader.loadBytes(458780);
int count;
count = data[0];
int pos = 1;
while (count > 0)
{
byte id = data[pos++];
int value;
value = SearchState.readInt(data, pos);
pos += 4;
int imageId = SearchState.readInt(data, pos);
pos += 4;
byte flags = data[pos++];
Image im = null;
// An image id of -1 registers the record without an image.
if (imageId != -1)
{
im = ResourceLoader.loadImage(imageId);
}
ResourceLoader.register(id, value, im, flags);
count--;
}
this.resourcesLoaded = true;
}

public final void paint(Graphics g)
{
if (this.loading)
{
// Start-up fills the first half of the bar: loadStep 3 of 6 gives 3 * 50 / 6 = 25 percent.
drawProgressBar(g, this.loadStep * 50 / this.loadStepCount);
return;
}
if (this.activeState == null)
{
return;
}
if (this.loadProgress != -1)
{
drawProgressBar(g, 50 + this.loadProgress / 2);
return;
}
SearchState state = this.activeState;
if (state.transitioning != true)
{
state.screen.drawScene(state.currentScene, g);
if (state.currentMenu != null)
{
state.screen.drawMenu(state.currentScene, g, state.currentMenu);
}
}
else
{
state.screen.drawLoading(g, state.getProgress());
}
}

/**
 * Drags go to the menu first and then to the screen. They are dropped during start-up and during
 * scene transitions.
 */
public final void pointerDragged(int x, int y)
{
if (this.loading)
{
return;
}
if (this.activeState == null)
{
return;
}
SearchState state = this.activeState;
if (state.transitioning == true)
{
return;
}
if (state.currentMenu != null)
{
state.currentMenu.pointerDragged(x, y);
}
if (state.screen != null)
{
state.screen.pointerDragged(state.currentScene, x, y);
}
}

/**
 * Event 1 pauses and event 5 resumes the active screen; other codes are ignored, as are all events
 * during start-up.
 */
public final void lifecycleEvent(int event)
{
if (this.loading)
{
return;
}
if (this.activeState == null)
{
return;
}
if (event == 1)
{
this.activeState.screen.pause();
}
else if (event == 5)
{
this.activeState.screen.resume();
}
}

/**
 * After start-up, every menu is unloaded and the current scene is queued again unless a change is
 * already pending, so the next runStep rebuilds it after the language switch.
 */
public final void enter(int language)
{
if (this.initialized)
{
SearchState state;
state = this.mainState;
int index = state.menuCount;
while (--index >= 0)
{
state.unloadMenu(index);
}
if (state.pendingScene == -1)
{
state.pendingScene = state.currentScene;
}
// With currentScene at -1, the next change skips the unloading step, since the menus are already
// gone.
state.currentScene = -1;
state.currentMenu = null;
state.transitioning = false;
ResourceLoader.resetTimer();
}
ResourceLoader.setLanguage(language);
this.resourcesLoaded = false;
this.loadResources();
}

public final void loadMenu(int scene)
{
this.mainState.loadMenu(scene);
}

/**
 * The bar is centred, 88/176 of the screen width and 8/208 of its height but at least 5 pixels,
 * and the fill keeps a 2-pixel inner margin. On a 240x320 screen the bar is 120 by 12, and 50
 * percent fills 58 by 8.
 */
private static void drawProgressBar(Graphics g, int percent)
{
int scale;
int barHeight, top;
int base;
g.setColor(16777215);
g.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
int barWidth;
base = 176;
scale = 88;
barWidth = ResourceLoader.getScreenWidth() * scale / base;
scale = 8;
base = 208;
barHeight = (ResourceLoader.getScreenHeight() * scale / base);
if (barHeight < 5)
{
barHeight = 5;
}
// >> 1 applies after the subtraction, so left is half the spare width.
int left = ResourceLoader.getScreenWidth() - barWidth >> 1;
top = ResourceLoader.getScreenHeight() - barHeight >> 1;
int fill = (barWidth - 4) * percent / 100;
g.setColor(0);
g.drawRect(left, top, barWidth - 1, barHeight - 1);
g.fillRect(left + 2, top + 2, fill, barHeight - 4);
}
}
