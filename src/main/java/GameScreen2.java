/*
 * Drives the screens of a game with two parts: a match run through Device and a campaign map run
 * through Battle. buildScreen makes the MenuList panel for a screen id and stores it in menus,
 * handleScreenKey turns key and command events into actions and screen changes, and updateScreen
 * runs each frame, drains Device actions, steps the campaign and plays the sound requested in that
 * frame. Screens change through enterState, changeScreen, closeScreen and popTo. Settings are
 * stateFlags plus Battle data; a running match is written by saveGame and read by restoreState in
 * the same field order, and maps are read into tileGrid and tileFlags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameStateBase {
   /**
    * Rows of per-side cell values used as game setups. A row is picked by stateFlags[0] or
    * stateFlags[2] in updateScreen, or by maxRowIndex and lastRowIndex for the scripted start.
    */
   private static int[][] cellTable;
   /**
    * Equals cellTable.length - 2, so 3 with the five rows set in the static block; the scripted
    * start in updateScreen gives side 0 this row and side 1 the row at lastRowIndex (4).
    */
   private static final int maxRowIndex;
   private static final int lastRowIndex;
   /**
    * Item codes handed to Device.setItem by selectItem. Index i lines up with itemIcons[i] and the
    * menu label labels[i + 25]; code 0 leaves currentItemType at -1, and codes 10 and 128 fire as
    * soon as they are chosen.
    */
   public static final int[] itemCodes;
   /**
    * Resource ids of map layouts, indexed by map id. loadLevelData and loadMapData read the entry
    * for currentMapId or their mapId argument; the map ids set in updateScreen run from 0 to 21,
    * matching the 22 entries.
    */
   private static final int[] resourceIds;
   /**
    * Four rows of string ids. Screen 44 picks a row by object kind (object & 0xf) and shows
    * columns 0 and 1 as title and text; screen 19 picks a row by Battle.eventIndex and uses column
    * 0 as title and columns 3 and 2 as text.
    */
   private static final int[][] commandTable;
   /**
    * String ids for tutorial lines: updateScreen uses entry tutorialStep - 1, screen 41 uses 3 +
    * tutorialLine on page 0 and 8 + tutorialLine on page 1, and handleScreenKey uses 5 +
    * tutorialPage when a page ends.
    */
   private static final int[] tutorialTextIds;
   /**
    * One row per chapter: column 0 is a title id, column 1 the chapter text shown on screens 37
    * and 38, column 2 the text shown on screens 36 and 46. The last row holds -1 in column 2.
    */
   private static int[][] labelTable;
   public static GameScreen2 instance;
   /**
    * Tile values per side, indexed [side][row][col] and sized gridHeight by gridWidth; a side left
    * out of the map by sideMode 0 or 1 holds -1 in every cell.
    */
   public static int[][][] tileGrid;
   public static int gridHeight;
   public static int gridWidth;
   /**
    * Two ints per half-tile, indexed [side][row][col][pair], with twice as many rows and columns
    * as tileGrid; a side left out of the map holds -1 in both ints.
    */
   public static int[][][][] tileFlags;
   /**
    * Which sides share the loaded map: -1 both, 0 or 1 only that side. It is set by loadMapData,
    * saved with a match, and read back by loadLevelData when a match is restored.
    */
   public static int sideMode;
   /**
    * Anchor for the lower panels, set in onSizeChanged and used by drawPanel and drawOverlay.
    */
   private static int menuX;
   private static int menuY;
   /**
    * Text for every label id, filled by runLoadStep(true, 1) and null until then. Screens index it
    * directly and expect it to be loaded before they are built.
    */
   public static String[] labels;
   /**
    * Flipped by each key 0 press in cheatMode while Device is in phase 1; while it is true and
    * specials are on, finishTurn refills the holder's charge to 60.
    */
   public static boolean flagToggle;
   /**
    * Key 0 presses in a row in cheatMode; reaching 5 with turnCount above 0 changes the other
    * side's units. Reset by other keys, finishTurn and endGame.
    */
   private static int streakCount;
   /**
    * Bit 0x10 is set by requestSound and cleared when updateScreen consumes pendingSound.
    */
   private static int pendingFlags;
   /**
    * Highest sound id requested since the last frame, or -1 for none.
    */
   private static int pendingSound;
   /**
    * Icon index of the held item or -1, set by selectItem and saved with a match.
    */
   public static int currentItemType;
   /**
    * Per-screen cell grids made by Overlay.createPanel, 47 slots indexed by screen id; slot [2] of
    * a grid holds the selected cell, and clearPanelFlags zeroes slot [5] of each grid on every
    * build.
    */
   public static int[][] menuPanels;
   private static int[] itemIcons;
   public static final int[] slotIndexes;
   /**
    * Title for each screen id, drawn above the panel by drawScreen; a non-null title adds
    * ScreenPainter.titleFontHeight in getCurrentHeight.
    */
   private String[] menuTexts;
   /**
    * Animated values made with 2000 by MathUtil.createDefaults and advanced by 40 at the end of
    * every updateScreen call, like scrollOffsets and scrollLimits below.
    */
   public static int[] textHeights;
   public static int[] scrollOffsets;
   public static int[] scrollLimits;
   /**
    * Grows by 40 each frame spent on screen 5, restarts at 0 when a match starts, and is saved
    * with the match.
    */
   private int turnCounter;
   /**
    * Set when a match is started on screen 4 and saved with it; drawScreen needs it to draw a game
    * or menu background, and screen 5 sets nextIndex only when it is true.
    */
   private boolean mapLoaded;
   /**
    * Keeps runLoadStep(true, 0) from repeating until resetState clears it; endGame also checks it
    * before resetting the overlay.
    */
   private boolean introShown;
   private boolean showAlert;
   /**
    * Set after a saved match is resumed from screen 0, so the next buildScreen unwinds to the
    * match screens instead of building what was asked for.
    */
   private boolean awaitingKey;
   private boolean needsRedraw;
   /**
    * Title and body of the page after a "###" split, shown by the next confirm on screen 13.
    */
   private String pendingTitle;
   private String pendingBody;
   /**
    * Tutorial step counter, -1 after resetMatchState; updateScreen raises it on certain actions
    * and ends the tutorial when it reaches 6.
    */
   private int tutorialProgress;
   /**
    * Whether the tutorial has seen its first move action.
    */
   private boolean unitMoved;
   /**
    * While true, updateScreen processes no Device actions and waits for the overlay to go idle.
    */
   private boolean isWaiting;
   /**
    * A message panel for screen 13 is built but waits until moves or waiting end before it is
    * entered.
    */
   private boolean menuPending;
   /**
    * Set when a hit screen is requested; stops Device action processing until the overlay goes
    * idle.
    */
   private boolean inputLocked;
   private boolean hitScreenQueued;
   /**
    * One hint text waiting to be shown; queueHint does not replace it, so the first hint queued
    * wins until it is displayed.
    */
   private String hintText;
   /**
    * Hint id whose flag is set when the hint message on screen 13 is dismissed.
    */
   private int hintIndex;
   /**
    * Count of idle action reports in a row with full charge, used for hint 7.
    */
   private int idleFrames;
   /**
    * True only while writeRecordsKeepingSounds writes the records.
    */
   public boolean writingRecords;
   /**
    * Set when a saved match is resumed; the next build of screen 13 clears it and queues the turn
    * hints.
    */
   private boolean skipInput;
   /**
    * Index into resourceIds of the map in play, saved with a match so loadLevelData can reload it.
    */
   private static int currentMapId;
   /**
    * Whether clip 393223 has been started for screen 16; cleared when a match starts, on result
    * screen 35 and in restartTurn.
    */
   public static boolean hudShown;
   /**
    * On screens 28 to 31, chooses the hit texts for side 1's type rather than per-side texts;
    * checkHitScreen sets it.
    */
   private static boolean isHitMode;
   /**
    * Choice waiting for screen 0's update: -1 resumes the saved match, other values become
    * Device.gameMode.
    */
   public static int pendingChoice;
   private static int[] unitTextIds;
   /**
    * Optional info panel drawn above the current screen's main panel; set to null at the start of
    * each build and positioned by drawPanel or drawOverlay.
    */
   public MenuList panelOverlay;
   /**
    * When set, command panels get the alternative layout and screen 24's panel is not drawn during
    * buildScreen.
    */
   public static boolean uiHidden;
   /**
    * Whether clip 393222 has been started for screens 5 and 6, so rebuilding them does not restart
    * it.
    */
   public static boolean bannerShown;

   /**
    * Defaults are set first so that a missing or short settings record still leaves usable values.
    * The read order, every stateFlags int then Battle.load, must match saveState; an exception
    * stops reading and keeps whatever flags were read so far.
    */
   public GameScreen2(BitmapFont font, BitmapFont titleFont, BitmapFont menuFont, BitmapFont hintFont) {
      super(font, titleFont, menuFont, hintFont);
      loadDefaults();

      try {
         DataInputStream in;
         if((in = this.openSettingsStream()) != null) {
            for(int i = 0; i < stateFlags.length; ++i) {
               stateFlags[i] = in.readInt();
            }

            Battle.load(in);
         }
      } catch (Exception e) {
      }

      instance = this;
      // 47 slots, one per screen id, as for menuTexts below.
      menuPanels = new int[47][];
      scrollOffsets = MathUtil.createDefaults(2000);
      scrollLimits = MathUtil.createDefaults(2000);
      this.menuTexts = new String[47];
      textHeights = MathUtil.createDefaults(2000);
      pendingSound = -1;
   }

   /**
    * Registers the four soft-key commands 1004 to 1007 that panels and handleScreenKey refer to
    * by id. Each id is removed before it is registered.
    */
   private static void registerCommands() {
      ResourceLoader.removeCommand(1004);
      ResourceLoader.register(1004, 79, null, 2);
      ResourceLoader.removeCommand(1005);
      ResourceLoader.register(1005, 80, null, 0);
      ResourceLoader.removeCommand(1006);
      ResourceLoader.register(1006, 81, null, 0);
      ResourceLoader.removeCommand(1007);
      ResourceLoader.register(1007, 82, null, 0);
   }

   /**
    * A game load takes steps 0 and 1; any other load takes four steps, of which runLoadStep acts
    * only on step 1.
    */
   public final int countLoadSteps(boolean isGame) {
      return isGame?2:4;
   }

   public final void runLoadStep(boolean isGame, int index) {
      if(isGame) {
         // Step 0 runs once per load cycle. Battle.mode 4 is set when a campaign battle starts on
         // screen 4; if no saved match backs it, gameMode becomes 2 and endGame(false) resets the
         // battle without changing screens.
         if(index == 0 && !this.introShown) {
            registerCommands();
            if(Battle.mode == 4 && !this.isSaveAvailable()) {
               Device.gameMode = 2;
               Device.saveDirty = true;
               this.endGame(false);
            }

            this.introShown = true;
            return;
         }

         if(index == 1 && labels == null) {
            if(labels == null) {
               int[] ids;
               // Each id in the resource list becomes one label and -1 entries stay null; the
               // label indexes used throughout this class are positions in this list.
               String[] texts = new String[(ids = this.readIntArray(458781)).length];

               for(int i = 0; i < texts.length; ++i) {
                  if(ids[i] != -1) {
                     texts[i] = ResourceLoader.getString(ids[i]);
                  }
               }

               labels = texts;
            }
            return;
         }
      } else if(index != 0 && index == 1 && soundIds == null) {
         // Sound ids are loaded up front; negative entries are skipped.
         soundIds = this.readIntArray(458784);

         for(int i = 0; i < soundIds.length; ++i) {
            if(soundIds[i] >= 0) {
               ResourceLoader.loadSound(soundIds[i]);
            }
         }
      }
   }

   /**
    * Clearing labels makes the next runLoadStep(true, 1) rebuild them, for example after the
    * string resources change.
    */
   public static void resetMenuText() {
      registerCommands();
      labels = null;
   }

   /**
    * Screens 0 to 2 keep their MenuList entries in menus; all per-screen titles, grids and higher
    * panels are dropped, then sounds, music, overlay, Device and GameFlow are released.
    */
   public final void unloadScreen() {
      super.unloadScreen();
      if(this.menuTexts != null) {
         MathUtil.clearArray(this.menuTexts);
      }

      if(menuPanels != null) {
         MathUtil.clearArray(menuPanels);
      }

      if(menus != null) {
         for(int i = 3; i < 47; ++i) {
            menus[i] = null;
         }
      }

      ResourceLoader.stopMusic();
      if(soundIds != null) {
         for(int i = 0; i < soundIds.length; ++i) {
            ResourceLoader.release(soundIds[i]);
         }
      }

      soundIds = null;
      Overlay.unload();
      Device.unload();
      Music.stop();
      // GameFlow menus are closed from the last index down before the array is dropped.
      if(GameFlow.menus != null) {
         int i = GameFlow.menus.length;
         while(--i >= 0) {
            if(GameFlow.menus[i] != null) {
               GameFlow.menus[i].close();
            }
         }

         GameFlow.menus = null;
      }

      GameFlow.headsAnimation = null;
      GameFlow.tailsAnimation = null;
      GameFlow.active = false;
   }

   /**
    * Clearing labels and introShown makes both game load steps run again on the next load.
    */
   public final void resetState() {
      super.resetState();
      labels = null;
      this.introShown = false;
   }

   /**
    * Builds the panel for a screen. Parts guarded by !isRepeat run only on a first build, while
    * overlays such as the building info and army grids are rebuilt every time. A panel built into
    * the local panel is stored in menus[screen] and drawn at the end, while cases that call
    * createGridPanel store their own. drawOverlay then positions the panels and
    * GameState.screens.run() is called.
    */
   protected final void buildScreen(int screen, boolean isRepeat) {
      // skipInput comes from the resume path in updateScreen; the first build of screen 13 after a
      // resume is where the turn hints get queued.
      if(this.skipInput && screen == 13) {
         this.skipInput = false;
         this.queueTurnHints();
      }

      // After a resume, building any screen above 7 except 27 unwinds to screen 6 if it is on the
      // stack, else to 5, and a two-player match shows handover screen 15; either way this build
      // stops. For example, resuming onto screen 13 with 6 not on the stack pops to 5.
      if(this.awaitingKey) {
         this.awaitingKey = false;
         boolean handled = false;
         if(screen > 7 && screen != 27) {
            if(this.isOnStack(6)) {
               this.popTo(6);
            } else {
               this.popTo(5);
            }

            handled = true;
         }

         if(Device.isTwoPlayer()) {
            this.enterState(15);
            handled = true;
         }

         if(handled) {
            return;
         }
      }

      // Every build starts with no soft-key cursor and no next index; screens 5, 6 and 16 set
      // their own.
      cursor = -1;
      nextIndex = -1;
      refreshNeeded = true;
      MenuList panel = null;
      this.panelOverlay = null;
      clearPanelFlags();
      switch(screen) {
      case 0:
         Overlay.hideMessage();
         break;
      case 1:
         // Shown by updateScreen when a new game is chosen while a saved match exists.
         // stateFlags[5] holds the saved match's gameMode, so a saved campaign (mode 2) selects
         // text 76. Confirm discards the save and command 7 closes.
         if(!isRepeat) {
            this.panelOverlay = null;
            (panel = new MenuList()).setLayout(1, 1, 1);
            this.setMenuLabel(screen, panel, ResourceLoader.getString(20));
            panel.options[0] = 2;
            panel.options[1] = 7;
            int textId = 75;
            if(stateFlags[5] == 2) {
               textId = 76;
            }

            panel.setItem(0, 1, ResourceLoader.getString(textId), (Image[])null, 0);
         }
         break;
      case 4:
         hudShown = false;
         bannerShown = false;
         ResourceLoader.stopMusic();
         // The first build starts a match: records are written except in the tutorial, Device and
         // match state are reset, then loadLevelData reads currentMapId, which was set before
         // changing to this screen. The build then replaces itself with screen 5.
         if(!isRepeat) {
            // Battle.mode 4 marks a campaign battle in progress; runLoadStep ends such a battle
            // when no saved match is found.
            if(Device.gameMode == 2) {
               Battle.mode = 4;
            }

            flagToggle = false;
            streakCount = 0;
            this.saveState();
            if(!Device.isTutorial()) {
               this.writeRecordsKeepingSounds();
            }

            this.mapLoaded = true;
            this.resetMatchState();
            Device.init();
            this.loadLevelData();
            Overlay.updateLayout();
            Overlay.start();
            this.turnCounter = 0;
            this.changeScreen(5);
            if(Device.isTwoPlayer()) {
               this.enterState(15);
            }
         }
         break;
      case 5:
         // The banner clip starts once; bannerShown is cleared by screen 4, screen 15, restartTurn
         // and resumeGame so the clip plays again after them.
         if(!bannerShown) {
            ResourceLoader.stopMusic();
            ResourceLoader.playClip(393222, -1);
            bannerShown = true;
         }

         if(this.mapLoaded) {
            nextIndex = 9;
         }
         break;
      case 6:
         if(!bannerShown) {
            ResourceLoader.stopMusic();
            ResourceLoader.playClip(393222, -1);
            bannerShown = true;
         }

         cursor = 1;
         nextIndex = 9;
         changed = true;
         // On a first build with no units yet for the current side, one of two prompts shows for
         // 2000, chosen by that side's second flag at index side * 2 + 1; screen 27 and the
         // handover key use the same rule.
         if(!isRepeat && Device.unitCounts[Device.currentIndex()] == 0) {
            String text;
            if(Device.sideFlags[(Device.currentIndex() << 1) + 1]) {
               text = labels[8];
            } else {
               text = labels[9];
            }

            Overlay.show(text, 2000);
         }

         // Outside the tutorial each side sees its army screen 27 once, because building 27 marks
         // armyShown.
         if(!Device.armyShown[Device.currentIndex()] && !Device.isTutorial()) {
            Overlay.hideMessage();
            this.enterState(27);
         }
         break;
      case 7:
         this.panelOverlay = null;
         // Lists the items the current side can use, skipping the one already held unless its code
         // is 0. Each row keeps its index i as value, so the chosen value maps straight back to
         // itemCodes in selectItem.
         if(!isRepeat) {
            panel = this.createPanel(7, 0, labels[21], 9, 0, 5);
            int firstItem = -1;
            int itemCount = 0;

            for(int i = 0; i < 9; ++i) {
               if(Device.canUse(Device.currentIndex(), itemCodes[i]) && (Device.items[Device.currentIndex()] != itemCodes[i] || itemCodes[i] == 0)) {
                  if(itemIcons[i] != -1) {
                     int icon = itemIcons[i];
                     Image[] icons = new Image[]{ScreenPainter.images[icon], ScreenPainter.images[icon], ScreenPainter.images[icon]};
                     panel.setItem(i, 0, labels[i + 25], icons, i);
                  } else {
                     panel.setItem(i, 0, labels[i + 25], (Image[])null, i);
                  }

                  if(itemCount == 0) {
                     firstItem = i;
                  }

                  ++itemCount;
               }
            }

            // With a single usable item the menu is skipped: for example, if only index 0 passes,
            // firstItem is 0 and itemCount 1, so the screen closes and item 0 is selected.
            if(itemCount == 1) {
               this.closeScreen();
               selectItem(firstItem);
            }

            Overlay.hide();
         }
         break;
      case 9:
         // Result screen of a match. Winner 0 gets title 95 and sound 8, another winner title 98
         // and sound 7; gameMode 3 uses texts 106 and 107 instead. sideFlags[1] and sideFlags[3]
         // are the second flags of sides 0 and 1 (index side * 2 + 1) and choose between texts.
         if(!isRepeat) {
            this.panelOverlay = null;
            String title = labels[10];
            String text;
            if(Device.gameMode == 3) {
               requestSound(8);
               if(Device.getWinner() == 0) {
                  text = ResourceLoader.getString(106);
               } else {
                  text = ResourceLoader.getString(107);
               }
            } else if(Device.getWinner() == 0) {
               title = ResourceLoader.getString(95);
               if(Device.gameMode == 2) {
                  // The prize line, or the quest's reward line, comes before the text.
                  String prefix = "";
                  if(Battle.prize != 0) {
                     prefix = (new StringBuffer()).append(ResourceLoader.format(labels[11], new String[]{Integer.toString(Battle.prize)})).append("\\n").toString();
                  } else if(Battle.questId != -1) {
                     title = labels[44];
                     prefix = (new StringBuffer()).append(ResourceLoader.format(labels[46], new String[]{Integer.toString(Battle.questReward)})).append("\\n").toString();
                  }

                  if(!Device.sideFlags[3]) {
                     text = (new StringBuffer()).append(prefix).append(ResourceLoader.getString(101)).toString();
                  } else {
                     text = (new StringBuffer()).append(prefix).append(ResourceLoader.getString(100)).toString();
                  }
               } else if(!Device.sideFlags[3]) {
                  text = ResourceLoader.getString(101);
               } else {
                  text = labels[12];
               }

               // requestSound keeps the highest request, so sound 8 set here wins over any lower
               // sound requested in the same frame.
               requestSound(8);
            } else {
               title = ResourceLoader.getString(98);
               if(!Device.sideFlags[1]) {
                  text = ResourceLoader.getString(103);
               } else {
                  text = labels[13];
               }

               requestSound(7);
            }

            (panel = this.createPanel(screen, 1, title, 1, 1, 1004)).setItem(0, 1, text, (Image[])null, 0);
            if(Device.isCampaignMap()) {
               Overlay.showPanel(true);
            }
         }
         break;
      case 10:
         // Four rows per side: a heading, the side's own count at counts[side * 5], the other
         // side's count at counts[other * 5 + 3] and a percentage. For side 1, ownIndex is 5 and
         // otherIndex 0, so counts[5] and counts[3] are shown. The heading is a type name
         // (labels[176 + type]) in gameMode 1 and 2, else labels[14 + side].
         if(!isRepeat) {
            this.panelOverlay = null;
            panel = this.createPanel(screen, 1, labels[84], 10, -1, 5);
            String[] args = new String[1];
            int row = 0;

            for(int side = 0; side < 2; ++side) {
               if(Device.gameMode != 2 && Device.gameMode != 1) {
                  panel.setItem(row++, 1, labels[side + 14], (Image[])null, 0);
               } else {
                  int type = Device.getType(side);
                  panel.setItem(row++, 1, labels[type + 176], (Image[])null, 0);
               }

               int ownIndex = side * 5;
               int otherIndex = (1 - side) * 5;
               args[0] = Integer.toString(Device.counts[ownIndex]);
               panel.setItem(row++, 1, ResourceLoader.format(labels[85], args), (Image[])null, 0);
               args[0] = Integer.toString(Device.counts[otherIndex + 3]);
               String format = labels[87];
               // The side's first flag (index side * 2) picks format 87 when set and 88 when
               // clear.
               if(!Device.sideFlags[side << 1]) {
                  format = labels[88];
               }

               panel.setItem(row++, 1, ResourceLoader.format(format, args), (Image[])null, 0);
               args[0] = (new StringBuffer()).append(Device.getPercent(side)).append("%").toString();
               panel.setItem(row++, 1, ResourceLoader.format(labels[86], args), (Image[])null, 0);
            }
         }
         break;
      case 15:
         // Handover screen naming the side now holding the device through labels[14 + holder].
         // Clearing bannerShown lets screen 5 replay its clip when play resumes.
         if(!isRepeat) {
            this.panelOverlay = null;
            (panel = new MenuList()).setLayout(1, 1, 3);
            this.setMenuLabel(screen, panel, ResourceLoader.getString(77));
            panel.options[0] = 1;
            panel.setItem(0, 1, labels[14 + Device.holder], (Image[])null, 0);
            requestSound(1);
            bannerShown = false;
         }
         break;
      case 16:
         // The clip restarts on a first build or whenever hudShown was cleared.
         if(!isRepeat || !hudShown) {
            ResourceLoader.stopMusic();
            ResourceLoader.playClip(393223, -1);
            hudShown = true;
         }

         cursor = -1;
         nextIndex = 9;
         Overlay.clear();
         // The phase checks run in order, so a phase changed by one call can fall into the next
         // check during the same build. Phase 2 scripts a selection at cell (1, 17) and opens
         // chapter screen 37.
         if(Battle.phase == 0) {
            Battle.begin();
         }

         if(Battle.phase == 1 && Battle.tutorialStep == 1) {
            Battle.advance();
         }

         if(Battle.phase == 2) {
            Battle.cursorPos[0] = 1;
            Battle.cursorPos[1] = 17;
            Battle.select();
            Battle.confirm();
            this.enterState(37);
         }

         if(Battle.phase == 3) {
            Battle.finish();
         }

         if(!isRepeat) {
            Overlay.restore();
            Overlay.reset();
            if(Battle.mode == 0) {
               Battle.selectedUnit = -1;
            }

            Overlay.showPanel(false);
         }

         // Any pending purchase cost is dropped whenever the map screen is rebuilt.
         Battle.setCost(0);
         break;
      case 17:
         // Battle prompt at the cursor. Choice 0 starts the battle on screen 4, 1 goes to result
         // screen 35, 2 cancels back to the map (see updateScreen). Title and format depend on
         // mode 2 and on an unvisited building at the cursor, and the format receives both sides'
         // scores. The overlay shows side 1's icon.
         if(!isRepeat) {
            boolean noDecline = false;
            byte x = Battle.cursorPos[0];
            byte y = Battle.cursorPos[1];
            boolean isBuilding = Battle.buildingAt(x, y) != -1 && !Battle.isVisited(x, y);
            String title;
            String format;
            if(Battle.mode == 2) {
               // In mode 2 the third option is not added, so choice 2 (retreat) cannot be picked
               // in updateScreen.
               noDecline = true;
               title = labels[41];
               if(isBuilding) {
                  format = labels[43];
               } else {
                  format = labels[42];
               }
            } else if(isBuilding) {
               title = ResourceLoader.getString(139);
               format = ResourceLoader.getString(140);
            } else {
               title = labels[39];
               format = labels[40];
            }

            String text = ResourceLoader.format(format, new String[]{Integer.toString(Device.getScore(0)), Integer.toString(Device.getScore(1))});
            this.panelOverlay = new MenuList();
            this.panelOverlay.setLayout(1, 1, 3);
            int enemyType = Device.getType(1);
            Image[] icons = new Image[]{ScreenPainter.images[Overlay.icons[enemyType]]};
            this.panelOverlay.setItem(0, 1, text, icons, 0);
            this.panelOverlay.closable = true;
            (panel = new MenuList()).setLayout(0, 3, 3);
            this.setMenuLabel(screen, panel, title);
            panel.options[0] = 0;
            panel.setItem(0, 0, ResourceLoader.getString(356), (Image[])null, 0);
            panel.setItem(1, 0, ResourceLoader.getString(357), (Image[])null, 1);
            if(!noDecline) {
               panel.setItem(2, 0, ResourceLoader.getString(358), (Image[])null, 2);
            }

            panel.closable = true;
            Overlay.showPanel(true);
         }
         break;
      case 18:
         // Battle.hasWarning picks text 268 and sound 8; otherwise labels 52 and 53 with sound 7.
         // Confirm resets Battle.phase to 0 and pops to screen 0.
         if(!isRepeat) {
            String title = null;
            String text;
            if(Battle.hasWarning()) {
               text = ResourceLoader.getString(268);
            } else {
               text = labels[53];
               title = labels[52];
            }

            this.panelOverlay = null;
            panel = this.createCommandPanel(screen, title, text, true);
            if(Battle.hasWarning()) {
               requestSound(8);
               break;
            }

            requestSound(7);
         }
         break;
      case 19:
         this.panelOverlay = null;
         // An eventIndex of -1 or 4 shows nothing and goes back through returnToMap; 0 to 3 pick a
         // commandTable row.
         if(Battle.eventIndex != -1) {
            if(Battle.eventIndex == 4) {
               this.returnToMap();
               break;
            }

            String text = (new StringBuffer()).append(ResourceLoader.getString(commandTable[Battle.eventIndex][3])).append("\\n\\n").append(ResourceLoader.getString(commandTable[Battle.eventIndex][2])).toString();
            panel = this.createCommandPanel(screen, ResourceLoader.getString(commandTable[Battle.eventIndex][0]), text, true);
            break;
         }

         this.returnToMap();
         break;
      case 21:
         if(!isRepeat) {
            // Screen 21 only forwards to building info 34 on its first build.
            this.changeScreen(34);
         }
         break;
      case 23: {
         // full means the army already holds 6 units in total, the count at which handleScreenKey
         // completes a purchase.
         boolean full = MathUtil.sum(Battle.army) == 6;
         String title = labels[176 + Battle.unitType];
         int icon = Overlay.icons[Battle.unitType];
         Image[] icons = new Image[]{ScreenPainter.images[icon], ScreenPainter.images[icon], ScreenPainter.images[icon]};
         this.panelOverlay = new MenuList();
         this.panelOverlay.setLayout(1, 1, 3);
         this.panelOverlay.closable = true;
         this.panelOverlay.setItem(0, 1, ResourceLoader.getString(unitTextIds[Battle.unitType]), icons, 0);
         if(!isRepeat) {
            int command = -1;
            // Buying is offered through command 1005 only for a non-full own army. An enemy army
            // (armyFlags 9 from chooseUnit) or a full one instead gets bit 4, which makes
            // handleScreenKey treat the next confirm as done.
            if(!full && Battle.armyFlags != 9) {
               command = 1005;
               Battle.enemyArmy = false;
            } else {
               if(Battle.armyFlags == 9) {
                  Battle.enemyArmy = true;
               } else {
                  Battle.enemyArmy = false;
               }

               Battle.armyFlags |= 4;
            }

            this.createGridPanel(1, 6, title, command, 5);
            if(!full && !Battle.enemyArmy) {
               menuPanels[screen][4] = 19;
               Overlay.selectRow(menuPanels[screen], 0);
            }

            int cell = 0;
            int[] heights = new int[]{-1, 21, 26, 30, 35};

            // Cells run from kind 4 down to kind 1, one per slot in maxArmy[kind]; the first
            // army[kind] slots are marked bought. For example, army[2] = 1 and maxArmy[2] = 2 give
            // cells 0x102 then 2. Heights come from the table, capped by the height of font 1.
            for(int kind = 4; kind >= 1; --kind) {
               int owned = Battle.army[kind];

               for(int i = 0; i < Battle.maxArmy[kind]; ++i) {
                  int value = kind;
                  // slots already bought are marked with bit 8
                  if(owned-- > 0) {
                     value |= 0x100;
                  }

                  Overlay.setCell(menuPanels[screen], cell, value, MathUtil.min(heights[kind], ScreenPainter.getFontHeight(1)));
                  ++cell;
               }
            }
         }
         break;
      }
      case 27: {
         int type = Device.getType(Device.currentIndex());
         // living holds the current side's units per kind, and one cell is drawn per unit.
         int[] army = Device.living[Device.currentIndex()];
         // The army is marked as shown here, so case 6 will not reopen this screen on the next
         // build.
         Device.armyShown[Device.currentIndex()] = true;
         boolean human;
         String title;
         if(human = Device.sideFlags[(Device.currentIndex() << 1) + 1]) {
            title = labels[type + 176];
         } else {
            title = labels[20];
         }

         // When human (the side's second flag) is set, the title is the type name and cells use
         // the height table; otherwise the title is labels[20] and every cell is 38 high. The name
         // text shows only in gameMode 2.
         Image[] icons = new Image[]{ScreenPainter.images[Overlay.icons[type]]};
         this.panelOverlay = new MenuList();
         this.panelOverlay.setLayout(1, 1, 3);
         this.panelOverlay.closable = true;
         String name = Device.gameMode == 2 ? ResourceLoader.getString(unitTextIds[type]) : null;
         this.panelOverlay.setItem(0, 1, name, icons, 0);
         this.createGridPanel(6, 6, title, 1, -1);
         int cell = 0;
         int[] heights = new int[]{-1, 21, 26, 30, 35};

         for(int kind = 4; kind >= 1; --kind) {
            for(int i = 0; i < army[kind]; ++i) {
               int height = human ? heights[kind] : 38;
               Overlay.setCell(menuPanels[screen], cell++, kind, height);
            }
         }
         break;
      }
      case 28:
      case 29:
      case 30:
      case 31:
         this.panelOverlay = null;
         // Picks a text for the capture or hit screens by unit type; variant is 0, 1 or 2 for
         // three texts per type. For types outside 1 to 9, 11 and 12 on the non-campaign paths,
         // text stays null and only the icon row shows.
         if(!isRepeat) {
            (panel = new MenuList()).setLayout(1, 2, 3);
            int variant = randomInt(3);
            panel.options[0] = 1;
            String text = null;
            int type;
            // Campaign texts: winnerType 7, 8, 9, 11 and 12 map to 171 to 175, other types to 166
            // + type - 1, so type 3 gives labels[168].
            if(Device.isCampaignMap()) {
               int textId;
               if((type = Battle.winnerType) == 7) {
                  textId = 171;
               } else if(type == 8) {
                  textId = 172;
               } else if(type == 9) {
                  textId = 173;
               } else if(type == 11) {
                  textId = 174;
               } else if(type == 12) {
                  textId = 175;
               } else {
                  textId = 166 + (type - 1);
               }

               text = labels[textId];
            } else if(isHitMode) {
               // Hit texts skip type 10: types 1 to 9 map to 89 + type - 1 and types 11 and 12 to
               // 89 + type - 2, so type 11 gives labels[98].
               if((type = Device.getType(1)) > 0 && type < 10 || type == 11 || type == 12) {
                  int textId;
                  if(type > 10) {
                     textId = 89 + (type - 2);
                  } else {
                     textId = 89 + (type - 1);
                  }

                  text = labels[textId];
               }
            } else if(Device.currentIndex() == 0) {
               // Three texts per type, with types 11 and 12 moved down one to close the gap at 10:
               // type 2 with variant 1 gives labels[133 + 3 + 1] = labels[137]. Side 0 uses the
               // opponent's type from the 133 block, side 1 its own type from the 100 block.
               if((type = Device.getType(Device.getOtherSide())) > 0 && type < 10 || type == 11 || type == 12) {
                  int index = type > 10 ? type - 1 : type;
                  text = labels[133 + (index * 3 - 3) + variant];
               }
            } else if((type = Device.getType(Device.currentIndex())) > 0 && type < 10 || type == 11 || type == 12) {
               int index = type > 10 ? type - 1 : type;
               text = labels[100 + (index * 3 - 3) + variant];
            }

            panel.setItem(0, 1, (String)null, new Image[]{ScreenPainter.images[Overlay.icons[type]], ScreenPainter.images[Overlay.icons[type]], ScreenPainter.images[Overlay.icons[type]]}, 0);
            panel.setItem(1, 1, text, (Image[])null, 0);
         }
         break;
      case 32:
         this.panelOverlay = null;
         if(!isRepeat) {
            // Shows Battle.bonusCount; confirm clears it and showBonus so updateScreen does not
            // reopen this screen.
            String text = ResourceLoader.format(ResourceLoader.getString(350), new String[]{Integer.toString(Battle.bonusCount)});
            (panel = new MenuList()).setLayout(1, 1, 3);
            this.setMenuLabel(screen, panel, ResourceLoader.getString(205));
            panel.options[0] = 1;
            panel.setItem(0, 1, text, (Image[])null, 0);
         }
         break;
      case 33: {
         // Building info at the cursor. Reward follows size: 2 gives 200, 1 gives 100, anything
         // else 50. Owner text is 346 for owner 1, 347 for owner 0, 345 otherwise. Choices: 0
         // closes and clears showShop, 1 opens the army screen through chooseUnit, 2 opens amount
         // screen 43.
         int building = Battle.buildingAt(Battle.cursorPos[0], Battle.cursorPos[1]);
         byte size;
         int reward;
         if((size = Battle.buildings[building][2]) == 2) {
            reward = 200;
         } else if(size == 1) {
            reward = 100;
         } else {
            reward = 50;
         }

         String rewardText = (new StringBuffer()).append(ResourceLoader.getString(349)).append(" ").append(ResourceLoader.format(ResourceLoader.getString(136), new String[]{Integer.toString(reward)})).toString();
         String ownerText;
         if(Battle.buildings[building][3] == 1) {
            ownerText = ResourceLoader.getString(346);
         } else if(Battle.buildings[building][3] == 0) {
            ownerText = ResourceLoader.getString(347);
         } else {
            ownerText = ResourceLoader.getString(345);
         }

         this.panelOverlay = new MenuList();
         this.panelOverlay.setLayout(1, 3, 3);
         Image[] icons = new Image[]{ScreenPainter.images[69], ScreenPainter.images[69], ScreenPainter.images[69]};
         this.panelOverlay.setItem(0, 1, (String)null, icons, 0);
         this.panelOverlay.setItem(1, 1, ownerText, (Image[])null, 0);
         this.panelOverlay.setItem(2, 1, rewardText, (Image[])null, 0);
         this.panelOverlay.closable = true;
         if(!isRepeat) {
            // Building titles start at labels[191], one per building index.
            String title = labels[building + 191];
            (panel = new MenuList()).setLayout(0, 3, 3);
            this.setMenuLabel(screen, panel, title);
            panel.options[0] = 0;
            panel.setItem(0, 0, ResourceLoader.getString(23), (Image[])null, 0);
            panel.setItem(1, 0, ResourceLoader.getString(361), (Image[])null, 1);
            panel.setItem(2, 0, ResourceLoader.getString(362), (Image[])null, 2);
            panel.closable = true;
         }
         break;
      }
      case 34:
         this.panelOverlay = null;
         if(!isRepeat) {
            // Same information as screen 33, as a plain panel with right command 5 and no choices.
            int building = Battle.buildingAt(Battle.cursorPos[0], Battle.cursorPos[1]);
            String title = labels[building + 191];
            byte size;
            int reward;
            if((size = Battle.buildings[building][2]) == 2) {
               reward = 200;
            } else if(size == 1) {
               reward = 100;
            } else {
               reward = 50;
            }

            String rewardText = (new StringBuffer()).append(ResourceLoader.getString(349)).append(" ").append(ResourceLoader.format(ResourceLoader.getString(136), new String[]{Integer.toString(reward)})).toString();
            String ownerText;
            if(Battle.buildings[building][3] == 1) {
               ownerText = ResourceLoader.getString(346);
            } else if(Battle.buildings[building][3] == 0) {
               ownerText = ResourceLoader.getString(347);
            } else {
               ownerText = ResourceLoader.getString(345);
            }

            (panel = new MenuList()).setLayout(1, 3, 3);
            this.setMenuLabel(screen, panel, title);
            panel.options[1] = 5;
            panel.setItem(0, 1, (String)null, new Image[]{ScreenPainter.images[69]}, 0);
            panel.setItem(1, 1, ownerText, (Image[])null, 0);
            panel.setItem(2, 1, rewardText, (Image[])null, 0);
         }
         break;
      case 35:
         this.panelOverlay = null;
         if(!isRepeat) {
            // results[0] above -1 means a win and puts that count into the win text; otherwise
            // results[1] is shown with the loss text. Leaving goes through returnToMap.
            hudShown = false;
            ResourceLoader.stopMusic();
            int[] results = Battle.getResults();
            String prefix = "";
            String title;
            String text;
            if(results[0] > -1) {
               title = ResourceLoader.getString(95);
               if(Device.gameMode == 2) {
                  if(Battle.prize != 0) {
                     prefix = (new StringBuffer()).append(prefix).append(ResourceLoader.format(labels[11], new String[]{Integer.toString(Battle.prize)})).append("\\n").toString();
                  } else if(Battle.questId != -1) {
                     title = labels[44];
                     prefix = (new StringBuffer()).append(prefix).append(ResourceLoader.format(labels[46], new String[]{Integer.toString(Battle.questReward)})).append("\\n").toString();
                  }

                  if(Device.sideFlags[1]) {
                     text = (new StringBuffer()).append(prefix).append(ResourceLoader.format(ResourceLoader.getString(350), new String[]{Integer.toString(results[0])})).toString();
                  } else {
                     text = (new StringBuffer()).append(prefix).append(ResourceLoader.format(ResourceLoader.getString(104), new String[]{Integer.toString(results[0])})).toString();
                  }
               } else if(!Device.sideFlags[3]) {
                  text = ResourceLoader.getString(101);
               } else {
                  text = labels[12];
               }

               requestSound(8);
            } else {
               title = ResourceLoader.getString(98);
               if(!Device.sideFlags[1]) {
                  String base = ResourceLoader.getString(103);
                  text = (new StringBuffer()).append(base).append("\\n").append(ResourceLoader.format(ResourceLoader.getString(351), new String[]{Integer.toString(results[1])})).toString();
               } else {
                  String base = labels[13];
                  if(Device.sideFlags[3]) {
                     text = (new StringBuffer()).append(base).append("\\n").append(ResourceLoader.format(ResourceLoader.getString(351), new String[]{Integer.toString(results[1])})).toString();
                  } else {
                     text = (new StringBuffer()).append(base).append("\\n").append(ResourceLoader.format(ResourceLoader.getString(105), new String[]{Integer.toString(results[1])})).toString();
                  }
               }

               requestSound(7);
            }

            (panel = new MenuList()).setLayout(1, 1, 3);
            this.setMenuLabel(screen, panel, title);
            panel.options[0] = 1;
            panel.setItem(0, 1, text, (Image[])null, 0);
         }
         break;
      case 36:
         this.panelOverlay = null;
         if(!isRepeat) {
            // Lists the column 2 texts of all chapters before the current stage, newest first,
            // separated by blank lines. For stage 3 count is 2: labelTable[1][2], a blank line,
            // then labelTable[0][2]. At stage 1 text 281 is shown.
            int count = Battle.stage - 1;
            String text = "";
            if(count == 0) {
               text = ResourceLoader.getString(281);
            } else {
               for(int i = count; i > 0; --i) {
                  text = (new StringBuffer()).append(text).append(ResourceLoader.getString(labelTable[i - 1][2])).toString();
                  if(i > 1) {
                     text = (new StringBuffer()).append(text).append("\\n\\n").toString();
                  }
               }
            }

            (panel = new MenuList()).setLayout(1, 1, 3);
            this.setMenuLabel(screen, panel, ResourceLoader.getString(352));
            panel.options[1] = 5;
            panel.setItem(0, 1, text, (Image[])null, 0);
         }
         break;
      case 37:
         this.panelOverlay = null;
         if(!isRepeat) {
            // getChapter() is 1-based, so chapter 1 reads row 0. Confirm moves Battle into phase
            // 3.
            int chapter = Battle.getChapter() - 1;
            String title = ResourceLoader.getString(labelTable[chapter][0]);
            String text = ResourceLoader.getString(labelTable[chapter][1]);
            (panel = new MenuList()).setLayout(1, 1, 3);
            this.setMenuLabel(screen, panel, title);
            panel.options[0] = 1;
            panel.setItem(0, 1, text, (Image[])null, 0);
         }
         break;
      case 38: {
         String title = ResourceLoader.getString(116);
         // Menu for the current stage: choice 0 opens chapter list 36, choice 1 grid screen 40.
         // The overlay repeats the stage's text and is rebuilt on every build.
         String text = ResourceLoader.getString(labelTable[Battle.stage - 1][1]);
         this.panelOverlay = new MenuList();
         this.panelOverlay.setLayout(1, 1, 3);
         this.panelOverlay.setItem(0, 1, text, (Image[])null, 0);
         this.panelOverlay.closable = true;
         if(!isRepeat) {
            (panel = new MenuList()).setLayout(0, 2, 3);
            this.setMenuLabel(screen, panel, title);
            panel.options[0] = 0;
            panel.options[1] = 5;
            panel.setItem(0, 0, ResourceLoader.getString(352), (Image[])null, 0);
            panel.setItem(1, 0, ResourceLoader.getString(354), (Image[])null, 1);
            panel.closable = true;
         }
         break;
      }
      case 40:
         this.panelOverlay = null;
         if(!isRepeat) {
            // The grid has 12 rows; slot 13 of its state gets screenHeight / 32, so a 320-pixel
            // screen gives 10. The title shows only before the first turn.
            this.createGridPanel(12, 0, Battle.turnCount == 0 ? ResourceLoader.getString(353) : "", -1, 5);
            int rows = screenHeight >> 5;
            int current = this.getScreenId();
            menuPanels[current][13] = rows;
         }
         break;
      case 41:
         if(!isRepeat) {
            (panel = new MenuList()).setLayout(1, 2, 3);
            panel.options[0] = 1;
            String text = null;
            int page = Battle.tutorialPage;
            int type = -1;
            if(page == 0) {
               text = ResourceLoader.getString(tutorialTextIds[3 + Battle.tutorialLine]);
               if(Battle.tutorialLine != 1) {
                  type = 6;
               }
            } else if(page == 1) {
               text = ResourceLoader.getString(tutorialTextIds[8 + Battle.tutorialLine]);
               if(Battle.tutorialLine == 1) {
                  type = 1;
               } else if(Battle.tutorialLine == 2) {
                  type = 2;
               } else if(Battle.tutorialLine > 2) {
                  type = 6;
               }
            }

            if(type > -1) {
               panel.setItem(0, 1, (String)null, new Image[]{ScreenPainter.images[Overlay.icons[type]]}, 0);
            } else if(type > -1) {
               panel.setItem(0, 1, (new StringBuffer()).append(labels[type + 176]).append(":\\n").toString(), (Image[])null, 0);
            }

            panel.setItem(1, 1, text, (Image[])null, 0);
         }
         break;
      case 42:
         this.panelOverlay = null;
         // Turn summary after side 0's income: settings and records are saved first, the title
         // carries Battle.winCount and the text the earned amount.
         if(!isRepeat) {
            this.saveState();
            this.writeRecords();
            String text = (new StringBuffer()).append(ResourceLoader.getString(348)).append(" ").append(ResourceLoader.format(ResourceLoader.getString(136), new String[]{Integer.toString(Battle.getEarned())})).toString();
            String title = ResourceLoader.format(labels[4], new String[]{Integer.toString(Battle.winCount)});
            (panel = new MenuList()).setLayout(1, 1, 3);
            this.setMenuLabel(screen, panel, title);
            panel.options[0] = 1;
            panel.setItem(0, 1, text, (Image[])null, 0);
         }
         break;
      case 43: {
         // Fills GameFlow's first menu with four amounts whose values equal their labels, resets
         // GameFlow to state 0 and shows it. updateScreen closes this screen when GameFlow.update
         // returns 1, and drawScreen paints it.
         int[] amounts = new int[]{2000, 1000, 500, 200};
         MenuList list = GameFlow.menus[0];

         for(int i = 0; i < 4; ++i) {
            list.clearItem(i);
         }

         for(int i = 0; i < amounts.length; ++i) {
            list.setItem(i, 0, (new StringBuffer()).append("").append(amounts[i]).toString(), (Image[])null, amounts[i]);
         }

         int width = GameFlow.menus[0].width;
         int height = GameFlow.menus[0].height;
         list.setPosition(width, height, false);
         list.setSelectedIndex(0);
         GameFlow.state = 0;
         GameFlow.showCurrentMenu();
         break;
      }
      case 44:
         // Encounter at the cursor: the object's low four bits select the commandTable title and
         // text, except cell (8, 12) on stage 6, which has its own texts. Command 2 or confirm
         // starts the battle and 7 cancels it.
         if(!isRepeat) {
            byte x = Battle.cursorPos[0];
            byte y = Battle.cursorPos[1];
            int object = Battle.objectAt(x, y, 32);
            String title;
            String text;
            if(Battle.stage == 6 && x == 8 && y == 12) {
               title = ResourceLoader.getString(359);
               text = ResourceLoader.getString(360);
            } else {
               int kind = object & 0xf;
               title = ResourceLoader.getString(commandTable[kind][0]);
               text = ResourceLoader.getString(commandTable[kind][1]);
            }

            this.panelOverlay = null;
            (panel = this.createPanel(screen, 1, title, 1, 2, 7)).setItem(0, 1, text, (Image[])null, 0);
         }
         break;
      case 45:
         this.panelOverlay = null;
         // Not-enough-money notice from screen 23, titled differently when screen 43 is on the
         // stack.
         if(!isRepeat) {
            String title;
            if(this.isOnStack(43)) {
               title = ResourceLoader.getString(362);
            } else {
               title = labels[54];
            }

            String text = labels[55];
            (panel = new MenuList()).setLayout(1, 1, 3);
            this.setMenuLabel(screen, panel, title);
            panel.options[1] = 5;
            panel.setItem(0, 1, text, (Image[])null, 0);
         }
         break;
      case 46:
         this.panelOverlay = null;
         if(!isRepeat) {
            // Follow-up text of the chapter just finished: getChapter() - 2 because each caller
            // runs nextChapter before opening this screen. An empty or null text leaves only the
            // title as the item.
            int chapter = Battle.getChapter() - 2;
            String title = ResourceLoader.getString(117);
            String text = ResourceLoader.getString(labelTable[chapter][2]);
            (panel = new MenuList()).setLayout(1, 1, 3);
            panel.options[0] = 1;
            if(text != null && !text.equals("")) {
               this.setMenuLabel(screen, panel, title);
               panel.setItem(0, 1, text, (Image[])null, 0);
               break;
            }

            panel.setItem(0, 1, title, (Image[])null, 0);
         }
         break;
      default:
         break;
      }

      // Panels built into panel are stored for this screen and drawn now unless layoutMenuItem
      // leaves them for later.
      if(panel != null) {
         menus[screen] = panel;
         layoutMenuItem(panel, screen);
      }

      if(this.panelOverlay != null) {
         this.panelOverlay.draw(ScreenPainter.fonts[2], ScreenPainter.fonts[0], ScreenPainter.fonts[1]);
      }

      this.drawOverlay();
      GameState.screens.run();
   }

   /**
    * Listed screens are drawn later through drawOverlay or drawScreen rather than here. Screen 24
    * is drawn here only while uiHidden is clear.
    */
   private static void layoutMenuItem(MenuList panel, int screen) {
      if(screen != 37 && screen != 46 && screen != 42 && screen != 32 && screen != 9 && screen != 18 && screen != 35 && screen != 45 && screen != 31 && screen != 1 && screen != 15 && (screen != 24 || !uiHidden) && screen != 40) {
         panel.draw(ScreenPainter.fonts[2], ScreenPainter.fonts[0], ScreenPainter.fonts[1]);
      }

   }

   /**
    * Types 0 and 2 are key events and type 3 a command whose id is in code. A confirm is key 5 or
    * commands 0, 1, 2 or 4. The switch runs on the current screen id, but at the end the event is
    * still passed to the panel and grid of the screen it arrived on, even if the switch changed
    * screens.
    */
   protected final void handleScreenKey(int screen, int type, int code) {
      boolean isDown = type == 0;
      boolean isUp = type == 2;
      boolean isFire = type == 3;
      int keyCode = ResourceLoader.getCode(code);
      boolean isConfirm = isDown && keyCode == Canvas.KEY_NUM5 || isFire && (code == 1 || code == 0 || code == 4 || code == 2);
      int dx = this.mapHorizontalKey(keyCode);
      int dy = this.mapVerticalKey(keyCode);
      if(isFire) {
         // Command 9 only stops the music.
         if(code == 9) {
            ResourceLoader.stopMusic();
            return;
         }

         // Commands 13 and 5 close the screen: screen 23 completes its purchase instead, 43
         // ignores them, and screen 0 saves settings and records first.
         if(code == 13 || code == 5) {
            if(screen == 23) {
               this.completePurchase();
               return;
            }

            if(screen != 38) {
               if(screen == 43) {
                  return;
               }

               if(screen == 0) {
                  this.saveState();
                  this.writeRecordsKeepingSounds();
               }
            }

            this.closeScreen();
            return;
         }
      }

      if(cheatMode) {
         // Repeated presses of key 48: a won map grants 1000 money, otherwise the fifth press in a
         // row while turnCount is above 0 sets column 4 of the other side's units to 96. Any
         // other key resets the count.
         if(isDown && keyCode == Canvas.KEY_NUM0) {
            if(Device.isCampaignMap()) {
               Battle.addMoney(1000);
            } else if(Device.saveDirty) {
               if(Device.getPhase() == 1 && (flagToggle = !flagToggle) && Device.specialsOn) {
                  Device.charge[Device.holder] = 60;
               }

               if(Device.turnCount > 0 && ++streakCount == 5) {
                  for(int i = 0; i < Device.unitCounts[Device.getOtherSide()]; ++i) {
                     Device.units[Device.getOtherSide()][i][4] = 96;
                  }
               }
            }
         } else if(keyCode != Canvas.KEY_NUM0) {
            streakCount = 0;
         }
      }

      switch(this.getScreenId()) {
      case 1:
         // Confirm discards the saved match: if it reads back, it is ended through endGame(false),
         // then the save is deleted. Device.readState can change gameMode, so the mode is kept
         // beforehand and put back.
         if(isConfirm) {
            int mode = Device.gameMode;
            if(this.restoreState(false)) {
               Device.saveDirty = true;
               this.endGame(false);
            }

            this.resetSave((String)null);
            stateFlags[5] = -1;
            this.saveState();
            this.writeRecords();
            Device.gameMode = mode;
            this.changeScreen(0);
            return;
         }

         if(isFire && code == 7) {
            this.closeScreen();
            return;
         }
         break;
      case 5:
         // Keys count only when pressed or released on the holder's turn, while firing is allowed,
         // the device is not locked and the tutorial is not waiting.
         if(Device.isTutorial() && this.isWaiting || !isDown && !isUp || !Device.canFire() || Device.currentIndex() != Device.holder || Device.isLocked) {
            break;
         }

         if(dx == 0 && dy == 0) {
            if(keyCode == Canvas.KEY_NUM1) {
               Device.flip();
            } else if(isConfirm) {
               this.handleMapTile(screen, true, dx, dy);
            } else if(keyCode == Canvas.KEY_STAR) {
               if(!Overlay.isActive() && !Overlay.isBusy(true)) {
                  String text = null;
                  if(!Device.specialsOn) {
                     text = labels[22];
                  } else if(Device.hasSpecial()) {
                     this.enterState(7);
                  } else {
                     text = labels[23];
                  }

                  if(text != null) {
                     uiHidden = true;
                     this.showAlert = true;
                     this.menus[24] = this.createCommandPanel(24, (String)null, text, this.showAlert);
                     this.enterState(24);
                  }
               }
            }
         } else {
            this.handleMapTile(screen, false, dx, dy);
         }

         // A held item of -1, as left by selectItem(-1), falls back to item 0.
         if(Device.items[Device.currentIndex()] == -1) {
            selectItem(0);
         }
         break;
      case 6:
         // Only the holder can act here: key 1 flips, direction keys move the cursor and confirm
         // places a unit.
         if(Device.currentIndex() == Device.holder) {
            if(isConfirm) {
               this.handleMapTile(screen, true, dx, dy);
            } else if(isDown || isUp) {
               if(dx == 0 && dy == 0) {
                  if(keyCode == Canvas.KEY_NUM1) {
                     Device.flip();
                  }
               } else {
                  this.handleMapTile(screen, false, dx, dy);
               }
            }
         }
         break;
      case 9:
         // Confirm leaves the result; command 1004 opens the statistics.
         if(isConfirm) {
            this.returnToMap();
            break;
         }

         if(isFire && code == 1004) {
            this.enterState(10);
         }
         break;
      case 10:
         if(isConfirm || isFire && code == 5) {
            this.closeScreen();
         }
         break;
      case 13:
         this.panelOverlay = null;
         // A split message shows its next page on confirm before the hint can be dismissed.
         // Dismissing marks hintIndex as seen, so queueHint skips it later; in the tutorial,
         // command 14 ends the tutorial.
         if(isConfirm && this.pendingBody != null) {
            this.showMessage(this.pendingTitle, this.pendingBody);
            break;
         }

         if(isConfirm || isFire && code == 14) {
            setFlag(this.hintIndex);
            this.saveState();
            if(Device.isTutorial() && code == 14) {
               this.endGame(true);
               break;
            }

            this.closeScreen();
         }
         break;
      case 14:
         // Confirm or command 2 closes this screen and ends the game, leaving it; command 7 just
         // closes.
         if(isConfirm || isFire && code == 2) {
            this.closeScreen();
            this.endGame(true);
            break;
         }

         if(isFire && code == 7) {
            this.closeScreen();
         }
         break;
      case 15:
         if(isConfirm) {
            ResourceLoader.stopMusic();
            this.closeScreen();
            // The first turn gets the same side prompt as screen 6; later turns show a tip.
            if(Device.turnCount == 0) {
               String text;
               if(Device.sideFlags[(Device.currentIndex() << 1) + 1]) {
                  text = labels[8];
               } else {
                  text = labels[9];
               }

               Overlay.show(text, 2000);
            } else {
               Overlay.showTip();
            }
         }
         break;
      case 16:
         // Map keys work only in mode 0, phase 3, on side 0's turn.
         if(Battle.mode == 0 && Battle.phase == 3 && Battle.turnSide == 0) {
            if(Overlay.scrollEnd > Overlay.scrollStart) {
               MathUtil.init(scrollLimits, Overlay.scrollStart, Overlay.scrollEnd);
            }

            if(isConfirm) {
               this.handleMapTile(screen, isConfirm, dx, dy);
            } else if(!isDown && !isUp) {
               // Command 1006 opens the army screen for a target whose column 9 has bit 0 set;
               // 1007 opens building info 33 with an own unit at the cursor, else 34. updateScreen
               // decides which of the two commands is offered.
               if(isFire && code == 1006) {
                  if(Battle.targetSide > -1 && Battle.targetIndex > -1) {
                     if((Battle.units[Battle.targetSide][Battle.targetIndex][9] & 1) != 0) {
                        this.chooseUnit();
                     }
                  }
               } else if(isFire && code == 1007) {
                  if(Battle.unitAt(0, Battle.cursorPos[0], Battle.cursorPos[1]) != -1) {
                     this.enterState(33);
                  } else {
                     this.enterState(34);
                  }
               }
            } else if(keyCode == Canvas.KEY_NUM1) {
               Battle.selectNext();
            } else if(keyCode == Canvas.KEY_NUM7) {
               Battle.selectPrevious();
            } else if(keyCode == Canvas.KEY_STAR) {
               this.enterState(38);
            } else if(dx != 0 || dy != 0) {
               this.handleMapTile(screen, isConfirm, dx, dy);
            }
         }
         break;
      case 18:
         if(isConfirm) {
            Battle.phase = 0;
            this.popTo(0);
         }
         break;
      case 19:
         if(isConfirm) {
            this.popTo(16);
         }
         break;
      case 23: {
         // Once bit 4 of armyFlags is set, only confirm does anything, and it finishes the
         // purchase.
         if((Battle.armyFlags & 4) != 0) {
            if(isConfirm) {
               this.completePurchase();
            }
            break;
         }

         int cell;
         // A confirm or command 1005 on a cell not yet bought (no 0x100 bit) buys one unit of that
         // cell's kind.
         if(!isConfirm && (!isFire || code != 1005) || ((cell = Overlay.getCell(menuPanels[screen])) & 0x100) != 0) {
            break;
         }

         int kind = cell & 0xf;
         // A purchase raises the count and the pending cost together. The money itself is taken in
         // completePurchase.
         if(Battle.army[kind] < Battle.maxArmy[kind]) {
            // For example, with prices[2] = 300 and 250 money, screen 45 opens and nothing
            // changes; with enough money army[2] rises, the cost grows by 300 and the selected
            // cell is marked bought.
            if(Battle.prices[kind] > Battle.getMoney()) {
               this.enterState(45);
            } else {
               ++Battle.army[kind];
               Battle.setCost(Battle.cost + Battle.prices[kind]);
               int[] heights = new int[]{-1, 21, 26, 30, 35};
               Overlay.setCell(menuPanels[23], menuPanels[23][2], cell | 0x100, MathUtil.min(heights[kind], ScreenPainter.getFontHeight(1)));
            }
         }

         // Reaching 6 units finishes the purchase at once.
         if(MathUtil.sum(Battle.army) == 6) {
            this.completePurchase();
         }
         break;
      }
      case 24:
         this.panelOverlay = null;
         // Confirm steps the tutorial: in phase 1 tutorialStep climbs to 3 and then phase 2
         // begins. In phase 3 a pending tutorial moves to the next chapter before chapter 6 and
         // opens 46; at chapter 6 it sets gameWon and leaves this screen open.
         if(isConfirm) {
            if(Battle.phase == 1) {
               if(Battle.tutorialStep < 3) {
                  ++Battle.tutorialStep;
               } else {
                  Battle.phase = 2;
               }
            }

            if(Battle.phase == 3 && Battle.tutorialPending) {
               if(Battle.getChapter() < 6) {
                  Battle.tutorialPending = false;
                  Battle.nextChapter();
                  Battle.chapterDone = false;
                  this.changeScreen(46);
               } else {
                  Battle.tutorialPending = false;
                  Battle.gameWon = true;
               }
            } else {
               this.closeScreen();
            }
         }
         break;
      case 27:
         if(isConfirm) {
            // Closing the army screen shows the side's prompt with the same rule as screen 6.
            this.closeScreen();
            String text;
            if(Device.sideFlags[(Device.currentIndex() << 1) + 1]) {
               text = labels[8];
            } else {
               text = labels[9];
            }

            Overlay.show(text, 2000);
         }
         break;
      case 29:
      case 31:
         // Screens 29 and 31 clear showCapture so returnToMap does not route back to 31.
         if(isConfirm) {
            Battle.showCapture = false;
            if(Device.isCampaignMap()) {
               this.returnToMap();
            } else {
               this.closeScreen();
            }
         }
         break;
      case 32:
         if(isConfirm) {
            Battle.showBonus = false;
            Battle.bonusCount = 0;
            this.closeScreen();
         }
         break;
      case 34:
         if(isConfirm || isFire && code == 1) {
            this.closeScreen();
         }
         break;
      case 35:
         if(isConfirm || isFire && code == 1) {
            this.returnToMap();
         }
         break;
      case 36:
         if(isDown && keyCode == Canvas.KEY_STAR || isConfirm || isFire && code == 5) {
            this.closeScreen();
         }
         break;
      case 37:
         // Closing the chapter intro moves Battle into phase 3.
         if(isConfirm || isFire && code == 1) {
            Battle.phase = 3;
            this.closeScreen();
         }
         break;
      case 40:
         if(isConfirm || isFire && code == 5) {
            this.closeScreen();
         }
         break;
      case 41:
         if(isConfirm || isFire && code == 1) {
            if(Battle.tutorialPage == 0 && Battle.tutorialLine == 2 || Battle.tutorialPage == 1 && Battle.tutorialLine == 4) {
               ++Battle.tutorialPage;
               String text = ResourceLoader.getString(tutorialTextIds[5 + Battle.tutorialPage]);
               this.menus[24] = this.createCommandPanel(24, (String)null, text, true);
               this.changeScreen(24);
               break;
            }

            ++Battle.tutorialLine;
            this.changeScreen(41);
         }
         break;
      case 42:
         if(isConfirm) {
            this.closeScreen();
         }
         break;
      case 44:
         if(isFire && code == 2 || isConfirm) {
            // In cheatMode the battle is skipped and result screen 35 opens.
            if(cheatMode) {
               this.changeScreen(35);
               break;
            }

            ++Battle.battles;
            this.changeScreen(4);
            break;
         }

         // Command 7 cancels the battle the same way as choice 2 on screen 17.
         if(isFire && code == 7) {
            Battle.mode = 0;
            Battle.cancelBattle();
            this.popTo(16);
         }
         break;
      case 45:
         if(isConfirm) {
            this.closeScreen();
         }
         break;
      case 46:
         if(isConfirm || isFire && code == 1) {
            this.changeScreen(37);
         }
         break;
      default:
         break;
      }

      MenuList currentMenu;
      if((currentMenu = menus[screen]) != null) {
         currentMenu.handleKey(code, type);
      }

      if(menuPanels[screen] != null) {
         Overlay.update(menuPanels[screen], code, type);
      }

   }

   /**
    * Applies a confirm or a cursor move (dx, dy) to the map of screen 5, 6 or 16; other screens
    * are ignored.
    */
   private final void handleMapTile(int screen, boolean confirm, int dx, int dy) {
      switch(screen) {
      case 5:
         if(confirm) {
            // Fires only with no Device actions pending and the overlay idle; otherwise the
            // confirm is dropped.
            if(!Device.hasPendingActions() && !Overlay.isActive()) {
               Device.fire();
               return;
            }
            break;
         }

         Device.moveCursor(dx, dy);
         break;
      case 6:
         if(confirm) {
            if(Device.placeUnit()) {
               this.closeScreen();
               return;
            }
            break;
         }

         Device.moveCursor(dx, dy);
         return;
      case 16:
         // Nothing happens while a move or scroll animation runs.
         if(Battle.moveTimer == 0 && Battle.scrollTimer == 0) {
            if(confirm) {
               // A second confirm with a unit selected deselects it.
               if(Battle.selectedUnit != -1) {
                  Battle.selectedUnit = -1;
                  Battle.finish();
                  return;
               }

               int unit;
               if((unit = Battle.unitAt(0, Battle.cursorPos[0], Battle.cursorPos[1])) > -1) {
                  // An own unit is selected only when its column 7 is above 0; otherwise the
                  // selection stays -1.
                  Battle.selectedUnit = Battle.unitInfo[0][unit][7] > 0 ? unit : -1;
               } else {
                  Battle.selectedUnit = -1;
               }

               Battle.select();
               Battle.finish();
               if(Battle.selectedUnit == -1) {
                  // With nothing selected, an object on a tile whose first value is not 15 shows a
                  // notice, and a building index above 0 opens screen 21.
                  if(Battle.objectAt(Battle.cursorPos[0], Battle.cursorPos[1], 32) != -1 && Battle.tiles[Battle.cursorPos[1]][Battle.cursorPos[0]][0] != 15) {
                     this.showAlert = true;
                     uiHidden = true;
                     this.menus[24] = this.createCommandPanel(24, labels[49], labels[50], this.showAlert);
                     this.enterState(24);
                  }

                  if(Battle.buildingAt(Battle.cursorPos[0], Battle.cursorPos[1]) > 0) {
                     this.enterState(21);
                     return;
                  }
               }
               break;
            }

            // The cursor moves only on side 0's turn with moves left. With a unit selected,
            // achievement hints are tried in a fixed order; since queueHint keeps the first, the
            // earliest one not yet seen wins, so with 11 and 16 both new, hint 11 is queued.
            if(Battle.turnSide == 0 && Battle.movesLeft > 0 && Battle.moveCursor(dx, dy) && Battle.selectedUnit != -1) {
               if(Battle.hasAchievement(14)) {
                  this.queueHint(14);
               }

               if(Battle.hasAchievement(11)) {
                  this.queueHint(11);
               }

               if(Battle.hasAchievement(12)) {
                  this.queueHint(12);
               }

               if(Battle.hasAchievement(10)) {
                  this.queueHint(10);
               }

               if(Battle.hasAchievement(15)) {
                  this.queueHint(15);
               }

               if(Battle.hasAchievement(16)) {
                  this.queueHint(16);
               }

               // Stepping onto an object switches Battle.mode to 1, which makes updateScreen set
               // up a battle there.
               if(Battle.objectAt(Battle.cursorPos[0], Battle.cursorPos[1], 32) != -1) {
                  Battle.mode = 1;
                  return;
               }

               // A selected unit whose column 7 is 0 or below keeps moving on its own through
               // Battle.continueMove.
               if(Battle.mode != 1 && Battle.movesLeft > 0 && Battle.unitInfo[0][Battle.selectedUnit][7] <= 0) {
                  Battle.autoMove = true;
                  return;
               }
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Runs once per frame, and every timer here steps by a fixed 40 rather than by elapsed. Panel
    * choices come first, then per-screen work for 43, 16 and 0, then, for screens 3 and up except
    * 14, the campaign step or the Device action queue, grid animation and any queued hint; the
    * requested sound plays last.
    */
   protected final void updateScreen(int screen, int elapsed) {
      MenuList panel;
      int[] result;
      // update returns [1, choice] once a choice has been made in the panel.
      if((panel = menus[screen]) != null && (result = panel.update(40)) != null && result[0] == 1) {
         int choice = result[1];
         switch(this.getScreenId()) {
         case 7:
            // A -1 choice leaves the item menu open.
            if(choice != -1) {
               this.closeScreen();
               selectItem(choice);
            }
            break;
         case 17:
         case 28:
         case 30:
            // Choice 0 counts a battle and starts it on screen 4, 1 jumps to result 35, 2 cancels
            // and returns to the map.
            switch(choice) {
            case 0:
               ++Battle.battles;
               this.changeScreen(4);
               break;
            case 1:
               this.changeScreen(35);
               break;
            case 2:
               Battle.mode = 0;
               Battle.cancelBattle();
               this.popTo(16);
               break;
            default:
               break;
            }
            break;
         case 33:
            switch(choice) {
            case 0:
               Battle.showShop = false;
               this.closeScreen();
               break;
            case 1:
               this.chooseUnit();
               break;
            case 2:
               this.enterState(43);
               break;
            default:
               break;
            }
            break;
         case 38:
            switch(choice) {
            case 0:
               this.enterState(36);
               break;
            case 1:
               this.enterState(40);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      }

      if(screen == 43) {
         if(GameFlow.update(40) == 1) {
            this.closeScreen();
         }
      } else if(screen == 16 && Battle.phase >= 3) {
         // On side 0's turn, command 1007 is offered while shops are open, else 1006 for a target
         // with bit 0 of column 9, else none; updateCommands runs only when the offered command
         // changes.
         if(Battle.turnSide == 0) {
            if(Battle.shopCount > 0) {
               if(cursor != 1007) {
                  cursor = 1007;
                  this.updateCommands();
               }
            } else if(Battle.targetIndex != -1 && (Battle.units[Battle.targetSide][Battle.targetIndex][9] & 1) != 0) {
               if(cursor != 1006) {
                  cursor = 1006;
                  this.updateCommands();
               }
            } else if(cursor != -1) {
               cursor = -1;
               this.updateCommands();
            }
         } else if(cursor != -1) {
            cursor = -1;
            this.updateCommands();
         }
      } else if(screen == 0) {
         // Starting from screen 0: -1 resumes the saved match and marks the next build to unwind;
         // otherwise an existing save routes through confirm screen 1, and mode 2 opens campaign
         // map 16.
         if(pendingChoice == -1) {
            this.skipInput = true;
            this.resumeGame(true);
            this.awaitingKey = true;
            this.prepareRedraw();
            return;
         }

         if(super.isSaveAvailable()) {
            this.changeScreen(1);
         } else if(pendingChoice == 2) {
            Device.gameMode = pendingChoice;
            this.changeScreen(16);
         } else {
            // Other modes build a match from a cellTable setup row, used for both sides. Mode 3
            // gives the sides distinct random types from 1 to 5; other modes give side 0 type 0
            // and side 1 a random type from 1 to 5. For example, the default stateFlags[0] = 1
            // gives row {0, 1, 1, 1, 1} and map 10.
            int setup;
            if((Device.gameMode = pendingChoice) == 3) {
               // Mode 3 uses the setup and special-shots values from stateFlags[2] and [3]. Other
               // modes use [0] and [1].
               setup = stateFlags[2];
               int firstTurn = stateFlags[3];
               int first;
               int second;
               // both sides get different random types
               for(second = first = 1 + randomInt(5); second == first; second = 1 + randomInt(5)) {
               }

               Device.setType(0, first);
               Device.setType(1, second);
               Device.specialsOn = firstTurn == 1;
            } else {
               setup = stateFlags[0];
               int firstTurn = stateFlags[1];
               Device.setType(0, 0);
               Device.setType(1, 1 + randomInt(5));
               Device.specialsOn = firstTurn == 1;
            }

            int[] cells = cellTable[setup];
            Device.setArmy(0, cells);
            Device.setArmy(1, cells);
            // Setup 0 uses map 11, setup 2 map 12, any other map 10; the setup also becomes the
            // music theme.
            if(setup == 0) {
               currentMapId = 11;
            } else if(setup == 2) {
               currentMapId = 12;
            } else {
               currentMapId = 10;
            }

            loadMapData(currentMapId, -1);
            Music.theme = setup;
            this.changeScreen(4);
         }
      }

      // Per-frame work for screens 3 and up except 14: the overlay offset grows by 40 and its
      // layout and background refresh.
      if(screen >= 3 && screen != 14) {
         Overlay.isActive();
         Overlay.offset += 40;
         Overlay.flush();
         Overlay.updateLayout();
         Overlay.refreshBackground();
         if(screen == 5) {
            this.turnCounter += 40;
         }

         // Tutorial phase 1 advances on its own until tutorialDelay passes 17, then shows the
         // current step's text on screen 24, where confirm moves on.
         if(Battle.phase == 1 && screen != 24 && Battle.moveTimer == 0) {
            if(Battle.tutorialDelay <= 17) {
               Battle.advance();
            } else {
               this.showAlert = true;
               String text = ResourceLoader.getString(tutorialTextIds[Battle.tutorialStep - 1]);
               uiHidden = false;
               this.menus[24] = this.createCommandPanel(24, (String)null, text, this.showAlert);
               this.enterState(24);
            }
         }

         // The processing label lets the action loop leave this whole block early.
         processing: {
            // Campaign branch. Battle.frame counts from 0 to 50 and wraps.
            if(Device.isCampaignMap()) {
               if(screen == 16 && Battle.moveTimer != 0) {
                  Battle.updateMove(40);
               }

               if(screen == 16 && Battle.scrollTimer != 0) {
                  Battle.updateScroll(40);
               }

               if(++Battle.frame > 50) {
                  Battle.frame = 0;
               }

               // On the map, deferred messages and bonuses open once movement stops, and the turn
               // logic below runs only with no move animation.
               if(screen == 16) {
                  if(Battle.moveTimer == 0 && this.menuPending) {
                     this.menuPending = false;
                     this.enterState(13);
                  }

                  if(Battle.showBonus && (Battle.turnSide != 0 || Battle.moveTimer == 0 && Battle.scrollTimer == 0)) {
                     this.enterState(32);
                  }

                  if(Battle.moveTimer == 0) {
                     if(Battle.phase == 2 && this.getScreenId() == 16) {
                        this.enterState(37);
                     } else if(Battle.mode != 2 && Battle.mode != 1 || this.getScreenId() == 17) {
                        // In phase 3 the first match wins: game over or a warning goes to 18, a
                        // pending tutorial to 41, a finished chapter to the next chapter (chapters
                        // 3, 5 and 6 first set tutorialPending so 41 shows), chapter 4 also
                        // advances on turn 5, no moves left ends the turn, and side 1 with moves
                        // plays its turn.
                        if(Battle.phase == 3) {
                           if(!Battle.isGameOver() && !Battle.hasWarning()) {
                              if(Battle.tutorialPending) {
                                 this.enterState(41);
                              } else if(Battle.chapterDone) {
                                 int chapter;
                                 if((chapter = Battle.getChapter()) != 3 && chapter != 5 && chapter != 6) {
                                    if(!Battle.showCapture) {
                                       Battle.nextChapter();
                                       Battle.chapterDone = false;
                                       this.enterState(46);
                                    }
                                 } else {
                                    Battle.tutorialPending = true;
                                 }
                              } else if(Battle.getChapter() == 4 && Battle.turnCount == 5) {
                                 Battle.nextChapter();
                                 Battle.chapterDone = false;
                                 this.enterState(46);
                              } else if(Battle.movesLeft <= 0 && this.getScreenId() != 17) {
                                 // When play returns to side 0, hint 4 is queued at 1500 or more
                                 // money, income is collected, winCount rises and summary screen
                                 // 42 opens.
                                 Battle.endTurn();
                                 if(Battle.turnSide == 0) {
                                    if(Battle.getMoney() >= 1500) {
                                       this.queueHint(4);
                                    }

                                    Battle.collectIncome();
                                    this.queueHint(13);
                                    if(Battle.hasAchievement(16)) {
                                       this.queueHint(16);
                                    }

                                    if(Battle.hasAchievement(11)) {
                                       this.queueHint(11);
                                    }

                                    if(Battle.hasAchievement(12)) {
                                       this.queueHint(12);
                                    }

                                    ++Battle.winCount;
                                    this.enterState(42);
                                 }
                              } else if(Battle.turnSide == 1 && Battle.movesLeft > 0) {
                                 Battle.enemyTurn();
                              }
                           } else {
                              this.changeScreen(18);
                           }

                           // After any battle or siege, side 0 with moves left gets hint 4, and
                           // hint 5 after two or more.
                           if((Battle.battles > 0 || Battle.sieges > 0) && Battle.turnSide == 0 && Battle.movesLeft > 0) {
                              this.queueHint(4);
                              if(Battle.battles + Battle.sieges > 1) {
                                 this.queueHint(5);
                              }
                           }
                        }
                     } else {
                        // Battle setup at the cursor: its position is kept in battlePos, a map and
                        // stat preset are chosen, both sides get armies and types, then screen 44
                        // opens for an object or 17 otherwise.
                        byte x = Battle.cursorPos[0];
                        byte y = Battle.cursorPos[1];
                        Battle.battlePos[0] = x;
                        Battle.battlePos[1] = y;
                        int preset = 7;
                        byte enemyType = -1;
                        int object = Battle.objectAt(x, y, 32);
                        // An unvisited building picks its map and preset by building index;
                        // defended is 1 when side 0 has a unit on the cell and is passed as the
                        // side that receives the map in loadMapData.
                        if(Battle.buildingAt(x, y) != -1 && !Battle.isVisited(x, y)) {
                           int defended;
                           if(Battle.unitAt(0, x, y) != -1) {
                              defended = 1;
                           } else {
                              defended = 0;
                           }

                           preset = 6;
                           currentMapId = 0;
                           switch(Battle.buildingAt(x, y)) {
                           case 1:
                              currentMapId = 5;
                              preset = 5;
                              break;
                           case 2:
                              currentMapId = 2;
                              preset = 7;
                              break;
                           case 3:
                              currentMapId = 13;
                              break;
                           case 4:
                              currentMapId = 14;
                              break;
                           case 5:
                              currentMapId = 15;
                              break;
                           case 6:
                              currentMapId = 3;
                              preset = 5;
                              break;
                           case 7:
                              currentMapId = 4;
                              break;
                           case 8:
                              currentMapId = 17;
                              preset = 7;
                              break;
                           case 9:
                              currentMapId = 20;
                              preset = 5;
                              break;
                           case 10:
                              currentMapId = 0;
                              preset = 7;
                              break;
                           case 11:
                              currentMapId = 18;
                              break;
                           case 12:
                              currentMapId = 19;
                              break;
                           case 13:
                              currentMapId = 16;
                              preset = 7;
                              break;
                           case 14:
                              currentMapId = 1;
                              break;
                           default:
                              currentMapId = 10;
                              break;
                           }

                           loadMapData(currentMapId, defended);
                           loadMapData(currentMapId, defended);
                        } else if(object != -1 && !Battle.isVisited(x, y)) {
                           // For an object, kind 1 uses map 21, kind 4 map 12, other kinds a
                           // random map from 6 to 9; the kind also becomes the preset row.
                           if((preset = object & 0xf) == 1) {
                              currentMapId = 21;
                           } else if(preset == 4) {
                              currentMapId = 12;
                           } else {
                              currentMapId = 6;
                              currentMapId = 6 + randomInt(4);
                           }

                           loadMapData(currentMapId, -1);
                        } else {
                           // Open ground picks a random map from 6 to 9 where terrain is above 0,
                           // else map 10.
                           if(Overlay.terrain[y][x] > 0) {
                              currentMapId = 6;
                              currentMapId = 6 + randomInt(4);
                           } else {
                              currentMapId = 10;
                           }

                           loadMapData(currentMapId, -1);
                        }

                        // stats[0] stays 0 and slots 1 to 4 hold the four counts, the same layout
                        // as the cellTable rows.
                        int[] stats = new int[5];

                        // A side without a unit on the cell gets the preset's four counts and, for
                        // side 1, the preset's music theme and an enemy type from the building
                        // owner (1 gives 13, 0 gives 10, other owners leave -1), type 12 with
                        // specialArmy at cell (8, 12) of stage 6, or 13. A side with a unit gets
                        // its columns 2 to 5 and type from unitInfo.
                        for(int side = 0; side < 2; ++side) {
                           int unit;
                           if((unit = Battle.unitAt(side, x, y)) == -1) {
                              stats[1] = Battle.presets[preset][0];
                              stats[2] = Battle.presets[preset][1];
                              stats[3] = Battle.presets[preset][2];
                              stats[4] = Battle.presets[preset][3];
                              int building = Battle.buildingAt(x, y);
                              if(side == 1) {
                                 Music.theme = Battle.presets[preset][4];
                                 if(building != -1) {
                                    if(Battle.buildings[building][3] != 1) {
                                       if(Battle.buildings[building][3] == 0) {
                                          enemyType = 10;
                                       }
                                    } else {
                                       enemyType = 13;
                                    }
                                 } else if(Battle.stage == 6 && x == 8 && y == 12) {
                                    enemyType = 12;
                                    stats[1] = Battle.specialArmy[0];
                                    stats[2] = Battle.specialArmy[1];
                                    stats[3] = Battle.specialArmy[2];
                                    stats[4] = Battle.specialArmy[3];
                                 } else {
                                    enemyType = 13;
                                 }

                                 Device.setType(side, enemyType);
                              } else {
                                 Device.setType(side, 0);
                              }

                              Device.setArmy(side, stats);
                           } else {
                              stats[1] = Battle.units[side][unit][2];
                              stats[2] = Battle.units[side][unit][3];
                              stats[3] = Battle.units[side][unit][4];
                              stats[4] = Battle.units[side][unit][5];
                              if(side == 1) {
                                 Music.theme = Battle.units[side][unit][14];
                                 enemyType = Battle.unitInfo[side][unit][0];
                              }

                              byte unitType = Battle.unitInfo[side][unit][0];
                              Device.setArmy(side, stats);
                              Device.setType(side, unitType);
                           }
                        }

                        Device.specialsOn = true;
                        if(Battle.objectAt(x, y, 32) != -1) {
                           this.enterState(44);
                        } else {
                           this.enterState(17);
                        }
                     }
                  }

                  // The shop screen opens once movement stops, and showShop is cleared right after
                  // entering it.
                  if(Battle.showShop && Battle.moveTimer == 0) {
                     this.enterState(33);
                     Battle.showShop = false;
                  }

                  if(Battle.autoMove && Battle.moveTimer == 0) {
                     Battle.continueMove();
                  }

                  // Hints 9 and 1 are requested every frame in phase 3; queueHint ignores them
                  // once seen or while another hint waits.
                  if(Battle.phase == 3) {
                     this.queueHint(9);
                     this.queueHint(1);
                  }
               }
            } else if(this.isWaiting) {
               if(!Overlay.isActive() && !Overlay.isBusy(true)) {
                  this.isWaiting = false;
                  if(this.menuPending) {
                     this.menuPending = false;
                     this.enterState(13);
                  }
               }
            } else if(!this.inputLocked) {
               // Drains Device actions one by one. Exits through break processing (nothing
               // pending, overlay busy, hint waiting, screen not 5) skip finishActions; only a
               // two-player action that starts locked and ends unlocked leaves through the loop
               // condition and reaches finishActions.
               boolean repeat;
               do {
                  if(!Device.hasPendingActions() || Overlay.isActive() || this.hintText != null || this.getScreenId() != 5) {
                     if(!Overlay.isActive() && !Device.hasPendingActions()) {
                        Device.advance();
                     }
                     break processing;
                  }

                  repeat = Device.isTwoPlayer() && Device.isLocked;
                  int action = Device.nextAction();
                  boolean tutorial = Device.isTutorial();
                  Device.markAction(action, true);
                  // action layout: type in the top byte, parameter in the next 12 bits, value in the low 12 bits
                  int actionType = action & ~0xffffff;
                  int param = (action & 0xfff000) >> 12;
                  int value = action & 0xfff;
                  // Action types are the top-byte values taken with the mask, each a multiple of 1
                  // << 24.
                  switch(actionType) {
                  // The scripted start runs once, guarded by settings flag 0: the current match is
                  // saved, then a gameMode 4 match starts on an empty 5x5 grid for both sides with
                  // armies from rows maxRowIndex and lastRowIndex. idleFrames resets for every
                  // action of this type.
                  case 33554432:
                     if(isFlagSet(0) == 0) {
                        this.saveGame();
                        if(isFlagSet(0) == 0) {
                           setFlag(0);
                           this.saveState();
                        }

                        Device.gameMode = 4;
                        Device.specialsOn = false;
                        Device.setArmy(0, cellTable[maxRowIndex]);
                        Device.setArmy(1, cellTable[lastRowIndex]);
                        int[] sizes = new int[6];
                        int[][] grid = new int[5][5];

                        for(int i = 0; i < 5; ++i) {
                           MathUtil.fillInts(grid[i], 0);
                        }

                        randomInt(5);
                        randomInt(5);
                        sizes[2] = 5;
                        sizes[3] = 5;
                        sizes[4] = 5;
                        sizes[5] = 5;
                        Device.setup(sizes, grid, grid, true, true);
                        this.unitMoved = false;
                        this.isWaiting = false;
                        this.menuPending = false;
                        this.tutorialProgress = -1;
                        if(this.getScreenId() >= 3) {
                           if(this.isOnStack(5)) {
                              this.popTo(5);
                           }

                           this.changeScreen(4);
                        } else {
                           this.enterState(4);
                        }
                     }

                     this.idleFrames = 0;
                     break;
                  case 50331648:
                     // Outside two-player with specials on, a charge below 60 resets the idle
                     // count.
                     if(!Device.isTwoPlayer() && Device.specialsOn) {
                        if(Device.charge[0] >= 60) {
                           // Hint 7 appears after the fourth idle report in a row while the side's
                           // charge is at 60 or more.
                           if(++this.idleFrames >= 4) {
                              this.queueHint(7);
                           }
                           break;
                        }

                        this.idleFrames = 0;
                     }
                     break;
                  // Turn-change action. The held item type resets, a tip shows when none remain
                  // after the first turn, and turn hints are queued. On the player's turn, param 0
                  // opens placement screen 6 and other values set effect slot 4 to 8192; in
                  // two-player a side other than the holder then hands over through finishTurn
                  // (for non-zero param only while unlocked). On the other turn, param 0 plays
                  // victory music, others defeat music with the effect.
                  case 67108864: {
                     currentItemType = -1;
                     boolean noneLeft = Device.getRemaining() == 0;
                     if(Device.turnCount > 0 && noneLeft) {
                        Overlay.showTip();
                     }

                     this.queueTurnHints();
                     if(Device.isPlayerTurn()) {
                        if(Device.isTwoPlayer()) {
                           if(param == 0) {
                              this.enterState(6);
                              if(Device.currentIndex() != Device.holder) {
                                 this.finishTurn();
                              }
                              break;
                           }

                           if(!Device.isLocked) {
                              Overlay.effects[4] = 8192;
                              if(Device.currentIndex() != Device.holder) {
                                 this.finishTurn();
                              }
                           }
                           break;
                        }

                        if(param == 0) {
                           this.enterState(6);
                           break;
                        }

                        Overlay.effects[4] = 8192;
                        break;
                     }

                     if(param == 0) {
                        Music.playVictory();
                        break;
                     }

                     Music.playDefeat();
                     Overlay.effects[4] = 8192;
                     break;
                  }
                  case 100663296:
                     if(Device.isPlayerTurn()) {
                        requestSound(0);
                     }
                     break;
                  // Value 0 requests sound 2 and any other value sound 3; value 128 also queues
                  // hint 8.
                  case 150994944:
                     selectItem(-1);
                     if(value == 0) {
                        requestSound(2);
                     } else {
                        requestSound(3);
                     }

                     if(value == 128) {
                        this.queueHint(8);
                     }
                     break;
                  case 352321536:
                     selectItem(0);
                     break;
                  // End of match: the tutorial ends and leaves; other modes end in place and show
                  // result screen 9.
                  case 536870912: {
                     boolean over = Device.isTutorial();
                     this.endGame(over);
                     if(!over) {
                        this.changeScreen(9);
                     }
                     break;
                  }
                  default:
                     break;
                  }

                  Overlay.markSeen(action);
                  // In campaign battles hit screens are checked only on plain cells or the special
                  // cell (8, 12) of stage 6, not on buildings or objects.
                  if(Device.gameMode == 2) {
                     byte x = Battle.cursorPos[0];
                     byte y = Battle.cursorPos[1];
                     int object = Battle.objectAt(x, y, 32);
                     if(Battle.stage == 6 && x == 8 && y == 12) {
                        this.checkHitScreen(action);
                     } else if(Battle.buildingAt(x, y) == -1 && object == -1) {
                        this.checkHitScreen(action);
                     }
                  }

                  // Tutorial progress: action 33554432 always counts; 67108864 counts at progress
                  // 0, at 1 with param 1, and at 3 with param 1 after the first move; 268435456
                  // and 301989888 count at 2 on the player's turn; 285212672 counts on the
                  // player's turn. A change waits on the message labels[56 + 2p] and labels[57 +
                  // 2p], so progress 2 shows labels[60] and labels[61]; at 6 the tutorial ends.
                  if(tutorial) {
                     int step = this.tutorialProgress;
                     switch(actionType) {
                     case 33554432:
                        ++this.tutorialProgress;
                        break;
                     case 67108864:
                        if(this.tutorialProgress != 0 && (this.tutorialProgress != 1 || param != 1) && (this.tutorialProgress != 3 || param != 1 || !this.unitMoved)) {
                           break;
                        }

                        ++this.tutorialProgress;
                        break;
                     case 268435456:
                     case 301989888:
                        if(this.tutorialProgress == 2 && Device.isPlayerTurn()) {
                           ++this.tutorialProgress;
                        }

                        // The first move action in the tutorial switches the special shots on with a
                        // full charge, and it does this only once.
                        if(!this.unitMoved && actionType == 268435456) {
                           Device.specialsOn = true;
                           Device.charge[0] = 60;
                           this.unitMoved = true;
                        }
                        break;
                     case 285212672:
                        if(Device.isPlayerTurn()) {
                           ++this.tutorialProgress;
                        }
                        break;
                     default:
                        break;
                     }

                     if(this.tutorialProgress != step) {
                        this.isWaiting = true;
                        if(this.tutorialProgress < 6) {
                           int textId = 56 + (this.tutorialProgress << 1);
                           this.showMessage(labels[textId], labels[textId + 1]);
                        } else {
                           this.endGame(true);
                        }
                     }
                  }
               } while(!repeat || Device.isLocked);

               Device.finishActions();
            } else if(!Overlay.isActive() && !Overlay.isBusy(true)) {
               this.inputLocked = false;
               if(this.hitScreenQueued) {
                  this.hitScreenQueued = false;
                  this.enterState(31);
               }
            }
         }

         if(menuPanels[screen] != null) {
            Overlay.animate(menuPanels[screen], 40);
         }

         // A hint may carry a title before "###"; showMessage can split the remaining body again
         // into two pages.
         if(this.hintText != null) {
            String title = null;
            int index;
            if((index = this.hintText.indexOf("###")) != -1) {
               title = this.hintText.substring(0, index);
               this.hintText = this.hintText.substring(index + "###".length());
            }

            this.showMessage(title, this.hintText);
            this.hintText = null;
         }
      }

      MathUtil.tick(textHeights, 40);
      MathUtil.tick(scrollOffsets, 40);
      MathUtil.tick(scrollLimits, 40);
      // A requested sound is played at most once, and only after sounds are loaded. Otherwise it
      // is dropped.
      if(pendingSound != -1 && (pendingFlags & 0x10) != 0) {
         if(soundIds != null) {
            this.playSound(pendingSound);
         }

         pendingSound = -1;
         pendingFlags &= ~0x10;
      }
   }

   /**
    * A negative index drops the held item. Code 0 has no item type, and codes 10 and 128 fire
    * right after being set; for example index 7 sets code 10 with icon 10 and fires.
    */
   private static void selectItem(int index) {
      if(index < 0) {
         Device.setItem(-1);
         currentItemType = -1;
         return;
      }

      int code = itemCodes[index];
      int icon = itemIcons[index];
      if(code != 0) {
         currentItemType = icon;
      } else {
         currentItemType = -1;
      }

      Device.setItem(code);
      if(code == 10 || code == 128) {
         Device.fire();
      }
   }

   /**
    * After the first turn: hint 2 when specials are on, charge is full and the mode is neither 3
    * nor 4; then, outside two-player, hint 3 on the player's turn after turn 1 when totals[4] is
    * above 0 and differs from getTotal(0), else hint 6 on the other turn for totals[5] and
    * getTotal(1). Since queueHint keeps the first, hint 2 wins when both qualify.
    */
   private final void queueTurnHints() {
      if(Device.turnCount > 0) {
         if(Device.gameMode != 4 && Device.gameMode != 3 && Device.specialsOn && Device.charge[0] >= 60) {
            this.queueHint(2);
         }

         if(!Device.isTwoPlayer()) {
            if(Device.isPlayerTurn()) {
               if(Device.turnCount > 1 && Device.totals[4] > 0 && Device.getTotal(0) != Device.totals[4]) {
                  this.queueHint(3);
                  return;
               }
            } else if(Device.totals[5] > 0 && Device.getTotal(1) != Device.totals[5]) {
               this.queueHint(6);
            }
         }
      }
   }

   /**
    * Hands the device to the other player: a selection is cleared and play returns to screen 5, or
    * pending actions in phase 1 finish; then handover, the next overlay turn and screen 15. In
    * cheatMode the flagToggle charge refill applies here and the key 0 streak resets.
    */
   private final void finishTurn() {
      if(Device.cursor != -1) {
         Device.clearSelection();
         if(this.getScreenId() != 5) {
            this.popTo(5);
         }
      } else if(Device.getPhase() == 1) {
         Device.finishActions();
      }

      Device.handOver();
      Overlay.nextTurn();
      if(cheatMode) {
         if(flagToggle && Device.specialsOn) {
            Device.charge[Device.holder] = 60;
         }

         streakCount = 0;
      }

      this.enterState(15);
   }

   /**
    * The panel anchor is 80% across and 70 pixels above the bottom: a 240x320 screen gives menuX
    * 192 and menuY 250. Panels are laid out again only when a screen is on the stack.
    */
   protected final void onSizeChanged() {
      menuX = screenWidth * 80 / 100;
      menuY = screenHeight - 70;
      Overlay.clear();
      if(this.getStackDepth() > 0) {
         this.drawOverlay();
      }

   }

   /**
    * Paints the background and title of a screen; the panels were positioned by drawOverlay.
    * Screen 43 centres GameFlow's current menu over the map or a plain frame. Other screens from 3
    * up, except 15, draw the campaign map, the match background (saveDirty and mapLoaded) or the
    * menu background; lower screens and 15 draw the menu background.
    */
   protected final void drawScreen(int screen) {
      MenuList panel = this.menus[screen];
      if(this.needsRedraw) {
         Overlay.clear();
         this.needsRedraw = false;
      }

      ScreenPainter.resetClip();
      if(screen == 43) {
         if(Device.isCampaignMap()) {
            Overlay.drawMapBackground();
         } else {
            ScreenPainter.drawFrame(13434828, 10092441);
         }

         Graphics g = ScreenPainter.graphics;
         MenuList list = GameFlow.menus[GameFlow.state];
         list.closable = true;
         int width = list.width;
         int height = list.height;
         int x = ResourceLoader.getScreenWidth() - width >> 1;
         int y = ResourceLoader.getScreenHeight() - height >> 1;
         Overlay.setRowColumns(width, height, 3);
         Overlay.drawRect();
         list.paint(g, x, y);
      }

      if(screen != 43) {
         if(screen >= 3 && screen != 15) {
            if(Device.isCampaignMap()) {
               Overlay.drawMapBackground();
            } else if(Device.saveDirty && this.mapLoaded) {
               Overlay.drawGameBackground();
            } else if(this.mapLoaded) {
               Overlay.drawMenuBackground();
            }
         } else {
            Overlay.drawMenuBackground();
         }
      }

      if(panel != null) {
         ScreenPainter.resetClip();
         Overlay.drawLabel(screen, this.menuTexts[screen], transition, 512);
      }
   }

   /**
    * Default flags: setup row 1 and special shots off, for each mode pair. Every hint flag from
    * stateFlags[6] upward is cleared.
    */
   public static void loadDefaults() {
      MathUtil.fillInts(stateFlags, 0);
      stateFlags[0] = 1;
      stateFlags[1] = 0;
      stateFlags[2] = 1;
      stateFlags[3] = 0;
      stateFlags[4] = 0;
      Battle.init();
   }

   /**
    * Field order must match the constructor's read: every stateFlags int, then Battle.save.
    * Failures are swallowed and nothing is stored.
    */
   protected final void saveState() {
      try {
         ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytesOut);

         for(int i = 0; i < stateFlags.length; ++i) {
            out.writeInt(stateFlags[i]);
         }

         Battle.save(out);
         super.setSettingsData(bytesOut.toByteArray());
      } catch (Exception e) {
      }
   }

   /**
    * Loads the saved match, then deletes the save whether or not the read worked, so a save can be
    * resumed once. A failed read returns to screen 0. On screens 5 or 6 the banner clip starts
    * unless gameMode is 3 or it already shows.
    */
   private final void resumeGame(boolean redraw) {
      bannerShown = false;
      boolean failed = false;
      this.resetMatchState();
      if(this.restoreState(true)) {
         this.loadLevelData();
         if(Device.gameMode == 3) {
            bannerShown = true;
         }

         if(redraw) {
            this.prepareRedraw();
         }
      } else {
         failed = true;
      }

      this.resetSave((String)null);
      stateFlags[5] = -1;
      this.saveState();
      this.writeRecordsKeepingSounds();
      if(failed) {
         this.popTo(0);
         return;
      }

      if(this.getScreenId() == 5 || this.getScreenId() == 6) {
         if(Device.gameMode != 3) {
            if(bannerShown) {
               return;
            }

            ResourceLoader.stopMusic();
            ResourceLoader.playClip(393222, -1);
         }

         bannerShown = true;
      }

   }

   /**
    * Restarts the screen, then makes drawScreen clear the overlay on its next call.
    */
   private final void prepareRedraw() {
      super.restartScreen();
      this.needsRedraw = true;
      Overlay.clear();
      Overlay.refresh();
   }

   /**
    * Ends the match. A campaign with nothing to save just returns to screen 0. Otherwise the save
    * is dropped (kept in the tutorial), campaign battle state is reset and settings saved; with
    * leave set, the tutorial resumes a saved match or closes, and other modes save and go back
    * through returnToMap.
    */
   private void endGame(boolean leave) {
      if(Device.gameMode == 2 && !Device.saveDirty) {
         this.popTo(0);
         return;
      }

      if(cheatMode) {
         streakCount = 0;
      }

      Device.saveDirty = false;
      Overlay.restore();
      pendingSound = -1;
      if(Device.isTutorial()) {
         this.isWaiting = false;
         this.menuPending = false;
      }

      boolean campaign = false;
      if(Device.gameMode == 2) {
         campaign = true;
         Battle.resetBattle();
         if(this.introShown && this.getScreenId() >= 3) {
            Overlay.reset();
         }
      }

      if(!Device.isTutorial()) {
         this.resetSave((String)null);
         stateFlags[5] = -1;
      }

      if(campaign) {
         this.saveState();
      }

      if(leave) {
         if(Device.isTutorial()) {
            if(this.isSaveAvailable()) {
               this.resumeGame(false);
               this.awaitingKey = false;
               return;
            }

            this.writeRecords();
            this.closeScreen();
            return;
         }

         this.saveState();
         this.writeRecords();
         this.returnToMap();
      }
   }

   /**
    * In the campaign, result screens 9 and 35 go to capture screen 31 when showCapture is set,
    * else to event screen 19; 31 goes to 19; other screens pop back to map screen 16. Outside the
    * campaign it pops to screen 0.
    */
   private final void returnToMap() {
      ResourceLoader.stopMusic();
      if(Device.gameMode == 2) {
         switch(this.getScreenId()) {
         case 9:
         case 35:
            if(Battle.showCapture) {
               this.changeScreen(31);
               return;
            }

            this.changeScreen(19);
            return;
         case 31:
            this.changeScreen(19);
            return;
         default:
            this.popTo(16);
            return;
         }
      }

      this.popTo(0);
   }

   /**
    * Clears per-match message, hint and sound state and resets Device; the map and Battle are left
    * as they are.
    */
   private final void resetMatchState() {
      this.pendingTitle = null;
      this.pendingBody = null;
      this.tutorialProgress = -1;
      this.hintText = null;
      this.hintIndex = 0;
      this.hitScreenQueued = false;
      currentItemType = -1;
      pendingSound = -1;
      pendingFlags = 0;
      Device.reset();
      Overlay.clearMessages();
   }

   /**
    * Rebuilds tileGrid and tileFlags for a restored match from currentMapId and the restored
    * sideMode, decoding like loadMapData but without calling Device.setup. Raw 1 to 31 give raw -
    * 16, 32 and up give raw - 19, others stay; raw 20 becomes 4 and raw 40 becomes 21. A read
    * error leaves the arrays partly filled.
    */
   private final void loadLevelData() {
      int mapId;
      // A negative map id skips the read.
      if((mapId = currentMapId) >= 0) {
         byte[] data = ResourceLoader.loadBytes(resourceIds[mapId]);

         try {
            DataInputStream in;
            int width = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt();
            int height = in.readInt();
            int flagWidth = width << 1;
            int flagHeight = height << 1;
            tileGrid = new int[2][height][width];
            gridHeight = height;
            gridWidth = width;

            for(int row = 0; row < height; ++row) {
               for(int col = 0; col < width; ++col) {
                  int raw;
                  int tile = raw = in.readInt();
                  if(raw < 32 && raw > 0) {
                     tile = raw - 16;
                  } else if(raw >= 32) {
                     tile = raw + 13 - 32;
                  }

                  if(sideMode == -1) {
                     tileGrid[0][row][col] = tile;
                     tileGrid[1][row][col] = tile;
                  } else if(sideMode == 0) {
                     tileGrid[0][row][col] = tile;
                     tileGrid[1][row][col] = -1;
                  } else if(sideMode == 1) {
                     tileGrid[1][row][col] = tile;
                     tileGrid[0][row][col] = -1;
                  }
               }
            }

            tileFlags = new int[2][flagHeight][flagWidth][2];

            for(int row = 0; row < flagHeight; ++row) {
               for(int col = 0; col < flagWidth; ++col) {
                  int first = in.readInt();
                  int second = in.readInt();
                  if(sideMode == -1) {
                     tileFlags[0][row][col][0] = first;
                     tileFlags[0][row][col][1] = second;
                     tileFlags[1][row][col][0] = first;
                     tileFlags[1][row][col][1] = second;
                  } else if(sideMode == 0) {
                     tileFlags[0][row][col][0] = first;
                     tileFlags[0][row][col][1] = second;
                     tileFlags[1][row][col][0] = -1;
                     tileFlags[1][row][col][1] = -1;
                  } else if(sideMode == 1) {
                     tileFlags[1][row][col][0] = first;
                     tileFlags[1][row][col][1] = second;
                     tileFlags[0][row][col][0] = -1;
                     tileFlags[0][row][col][1] = -1;
                  }
               }
            }
         } catch (Exception e) {
         }
      }

      Music.load();
      Overlay.resetMap();
      // Marks the game as needing a save, so saveGame will write it.
      Device.saveDirty = true;
      clearPanelFlags();
   }

   /**
    * Writes the match in the order restoreState reads it: base state, Device state, map id,
    * sideMode, mapLoaded, turnCounter and item type. stateFlags[5] records the saved gameMode,
    * which screen 1 reads. The tutorial is never saved, and a match not marked saveDirty clears
    * any save instead.
    */
   private void saveGame() {
      if(Device.isTutorial()) {
         return;
      }

      if(!Device.saveDirty) {
         this.resetSave((String)null);
         stateFlags[5] = -1;
         return;
      }

      try {
         ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytesOut);
         super.writeState(out);
         Device.writeState(out);
         out.writeInt(currentMapId);
         out.writeInt(sideMode);
         out.writeBoolean(this.mapLoaded);
         out.writeInt(this.turnCounter);
         out.writeInt(currentItemType);
         super.setSaveData(bytesOut.toByteArray());
         stateFlags[5] = Device.gameMode;
      } catch (Exception e) {
      }
   }

   /**
    * Reads the fields saveGame wrote, in the same order; any exception returns false. full is
    * passed on to the base reader.
    */
   private boolean restoreState(boolean full) {
      try {
         DataInputStream in = this.openSaveStream();
         super.readState(in, full);
         Device.readState(in);
         currentMapId = in.readInt();
         sideMode = in.readInt();
         this.mapLoaded = in.readBoolean();
         this.turnCounter = in.readInt();
         currentItemType = in.readInt();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Loads map mapId for a new match and sets up Device. side -1 gives the map to both sides; 0 or
    * 1 gives it only to that side, the other getting kind 0 and tile -1. Each cell also gets a
    * kind: 1 for raw 1 to 31, 2 for 32 and up, 0 otherwise. Device.setup gets both kind grids and
    * true for each side that has the map; a read error returns false.
    */
   private static final boolean loadMapData(int mapId, int side) {
      if(mapId >= 0) {
         byte[] data = ResourceLoader.loadBytes(resourceIds[mapId]);

         try {
            DataInputStream in;
            int width = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt();
            int height = in.readInt();
            int flagWidth = width << 1;
            int flagHeight = height << 1;
            int[] sizes;
            (sizes = new int[6])[2] = width;
            sizes[3] = height;
            sizes[4] = width;
            sizes[5] = height;
            int[][][] kinds = new int[2][height][width];
            tileGrid = new int[2][height][width];
            gridHeight = height;
            gridWidth = width;
            sideMode = side;

            for(int row = 0; row < height; ++row) {
               for(int col = 0; col < width; ++col) {
                  int raw = in.readInt();
                  int kind = 0;
                  int tile = raw;
                  if(raw < 32 && raw > 0) {
                     kind = 1;
                     tile = raw - 16;
                  } else if(raw >= 32) {
                     kind = 2;
                     tile = raw + 13 - 32;
                  }

                  if(side == -1) {
                     kinds[0][row][col] = kind;
                     kinds[1][row][col] = kind;
                     tileGrid[0][row][col] = tile;
                     tileGrid[1][row][col] = tile;
                  } else if(side == 0) {
                     kinds[0][row][col] = kind;
                     tileGrid[0][row][col] = tile;
                     kinds[1][row][col] = 0;
                     tileGrid[1][row][col] = -1;
                  } else if(side == 1) {
                     kinds[1][row][col] = kind;
                     tileGrid[1][row][col] = tile;
                     kinds[0][row][col] = 0;
                     tileGrid[0][row][col] = -1;
                  }
               }
            }

            tileFlags = new int[2][flagHeight][flagWidth][2];

            for(int row = 0; row < flagHeight; ++row) {
               for(int col = 0; col < flagWidth; ++col) {
                  int first = in.readInt();
                  int second = in.readInt();
                  if(side == -1) {
                     tileFlags[0][row][col][0] = first;
                     tileFlags[0][row][col][1] = second;
                     tileFlags[1][row][col][0] = first;
                     tileFlags[1][row][col][1] = second;
                  } else if(side == 0) {
                     tileFlags[0][row][col][0] = first;
                     tileFlags[0][row][col][1] = second;
                     tileFlags[1][row][col][0] = -1;
                     tileFlags[1][row][col][1] = -1;
                  } else if(side == 1) {
                     tileFlags[1][row][col][0] = first;
                     tileFlags[1][row][col][1] = second;
                     tileFlags[0][row][col][0] = -1;
                     tileFlags[0][row][col][1] = -1;
                  }
               }
            }

            if(side == -1) {
               Device.setup(sizes, kinds[0], kinds[1], true, true);
            } else if(side == 0) {
               Device.setup(sizes, kinds[0], kinds[1], false, true);
            } else if(side == 1) {
               Device.setup(sizes, kinds[0], kinds[1], true, false);
            }

            return true;
         } catch (Exception e) {
            return false;
         }
      }

      // A negative map id builds an empty square grid instead: -13 gives 12x12, -2 gives 7x7, any
      // other 10x10, the same grid for both sides.
      int width;
      int height;
      if(mapId == -13) {
         width = 12;
         height = 12;
      } else if(mapId == -2) {
         width = 7;
         height = 7;
      } else {
         width = 10;
         height = 10;
      }

      int[] sizes;
      (sizes = new int[6])[2] = width;
      sizes[3] = height;
      sizes[4] = width;
      sizes[5] = height;
      int[][] grid = new int[height][width];
      sideMode = side;

      for(int row = 0; row < height; ++row) {
         MathUtil.fillInts(grid[row], 0);
      }

      Device.setup(sizes, grid, grid, true, true);
      return true;
   }

   /**
    * Copies the army at the cursor into Battle.army, kinds 1 to 4 from columns 2 to 5. An own unit
    * sets armyFlags 1; an enemy sets 9 and drops the selection; an empty cell does nothing. From
    * map screen 16 screen 23 is pushed, elsewhere it replaces the current screen.
    */
   private final void chooseUnit() {
      MathUtil.fillInts(Battle.army, 0);
      Battle.setCost(0);
      if(Battle.unitAt(0, Battle.cursorPos[0], Battle.cursorPos[1]) != -1) {
         Battle.armyFlags = 1;
         int unit = Battle.unitAt(0, Battle.cursorPos[0], Battle.cursorPos[1]);

         for(int i = 1; i <= 4; ++i) {
            Battle.army[i] = Battle.units[0][unit][i - 1 + 2];
         }

         Battle.unitType = Battle.unitInfo[0][unit][0];
      } else {
         if(Battle.unitAt(1, Battle.cursorPos[0], Battle.cursorPos[1]) == -1) {
            return;
         }

         int unit = Battle.unitAt(1, Battle.cursorPos[0], Battle.cursorPos[1]);

         for(int i = 1; i <= 4; ++i) {
            Battle.army[i] = Battle.units[1][unit][i - 1 + 2];
         }

         Battle.unitType = Battle.unitInfo[1][unit][0];
         Battle.armyFlags = 9;
         Battle.selectedUnit = -1;
      }

      if(this.getScreenId() != 16) {
         this.changeScreen(23);
         return;
      }

      this.enterState(23);
   }

   /**
    * Charges the pending cost and writes the army: an own unit (armyFlags bit 0) gets its new
    * counts, otherwise a new unit is added at the cursor. With no cost only the screen closes.
    */
   private final void completePurchase() {
      if(Battle.cost > 0) {
         Battle.addMoney(-Battle.cost);
         Battle.setCost(0);
         if((Battle.armyFlags & 1) != 0) {
            int unit = Battle.unitAt(0, Battle.cursorPos[0], Battle.cursorPos[1]);
            Battle.setArmy(unit, Battle.army[1], Battle.army[2], Battle.army[3], Battle.army[4]);
         } else {
            Battle.addUnit(Battle.cursorPos[0], Battle.cursorPos[1], 0, Battle.army[1], Battle.army[2], Battle.army[3], Battle.army[4], 0, 1, 0);
         }
      }

      this.closeScreen();
   }

   /**
    * Hint flags are bits packed eight per int from stateFlags[6]; flag 11 is bit 3 of
    * stateFlags[7]. Returns 1 or 0.
    */
   private static int isFlagSet(int flag) {
      return (stateFlags[6 + (flag >> 3)] & 1 << (flag & 7)) != 0?1:0;
   }

   /**
    * Sets the bit isFlagSet reads; it persists only once saveState runs.
    */
   private static void setFlag(int flag) {
      stateFlags[6 + (flag >> 3)] |= 1 << (flag & 7);
   }

   /**
    * Queues labels[hintId + 67] only when hints are enabled, no hint waits and the hint was never
    * dismissed; hint 4 reads labels[71].
    */
   private final void queueHint(int hintId) {
      if(enabled && this.hintText == null && isFlagSet(hintId) == 0) {
         this.hintText = labels[hintId + 68 - 1];
         this.hintIndex = hintId;
      }

   }

   /**
    * Opens screen 31, or defers it while input is locked. hitScreenQueued is picked up in
    * updateScreen once the overlay is idle.
    */
   private final void showHitScreen() {
      this.hitScreenQueued = false;
      if(this.getScreenId() == 31) {
         if(this.inputLocked) {
            this.hitScreenQueued = true;
            this.closeScreen();
         }
         return;
      }

      if(this.inputLocked) {
         this.hitScreenQueued = true;
         return;
      }

      this.enterState(31);
   }

   /**
    * Action 285212672 always locks input and requests a hit screen with per-side texts; action
    * 50331648 does so only on turn 1, with isHitMode set for side 1's hit texts.
    */
   private final void checkHitScreen(int action) {
      switch(action & ~0xffffff) {
      case 285212672:
         this.inputLocked = true;
         isHitMode = false;
         this.showHitScreen();
         break;
      case 50331648:
         if(Device.turnCount == 1) {
            this.inputLocked = true;
            isHitMode = true;
            this.showHitScreen();
         }
         break;
      default:
         break;
      }
   }

   /**
    * Builds screen 13's panel with the title kept in menuTexts[13]. If 13 is already open, a
    * waiting tutorial closes it and defers the new one; otherwise the panel refreshes in place
    * with transition restarted. Elsewhere it opens now unless the tutorial waits or a campaign
    * move runs, in which case menuPending defers it.
    */
   private final void showMessage(String title, String message) {
      this.pendingTitle = null;
      this.pendingBody = null;
      uiHidden = false;
      this.menuPending = false;
      int idx;
      // text after "###" is shown on a following page
      if((idx = message.indexOf("###")) != -1) {
         this.pendingTitle = title;
         this.pendingBody = message.substring(idx + "###".length());
         message = message.substring(0, idx);
      }

      MenuList panel = this.createCommandPanel(13, (String)null, message, true);
      this.menuTexts[13] = title;
      if(Device.isTutorial()) {
         panel.options[1] = 14;
      }

      this.menus[13] = panel;
      if(this.getScreenId() == 13) {
         if(this.isWaiting) {
            this.menuPending = true;
            this.closeScreen();
            return;
         }

         this.drawOverlay();
         this.menus[13].refresh();
         transition = 0;
         return;
      }

      if(!this.isWaiting && (!Device.isCampaignMap() || Battle.moveTimer <= 0)) {
         this.enterState(13);
         return;
      }

      this.menuPending = true;
   }

   /**
    * For real screens the title is stored per screen and drawn by drawScreen. A negative screen
    * draws the title in the panel itself.
    */
   private void setMenuLabel(int screen, MenuList panel, String title) {
      boolean hasTitle = title != null && title.length() > 0;
      if(screen >= 0) {
         this.menuTexts[screen] = hasTitle?title:null;
      } else if(hasTitle) {
         panel.setMode(5);
         panel.setTitle(title, (Image)null, 3);
      }

   }

   /**
    * Height of the current panel plus the title line when the screen has a title; 0 without a
    * panel.
    */
   public final int getCurrentHeight() {
      int screen = this.getScreenId();
      if(this.menus[screen] == null) {
         return 0;
      } else {
         return this.menuTexts[screen] != null?this.menus[screen].height + ScreenPainter.titleFontHeight:this.menus[screen].height;
      }
   }

   /**
    * transition runs up to 512; below that the height scales linearly, so 256 gives half the
    * height.
    */
   public final int getScaledHeight() {
      int height = this.getCurrentHeight();
      if(transition < 512) {
         height = height * transition / 512;
      }

      return height;
   }

   /**
    * Command values of -1 and up replace the panel's defaults, lower values keep them. Screen 9
    * uses layout value 1 in the third place, other screens 0.
    */
   private MenuList createPanel(int screen, int style, String title, int rows, int leftCommand, int rightCommand) {
      MenuList panel = new MenuList();
      if(screen == 9) {
         panel.setLayout(style, rows, 1);
      } else {
         panel.setLayout(style, rows, 0);
      }

      if(leftCommand >= -1) {
         panel.options[0] = leftCommand;
      }

      if(rightCommand >= -1) {
         panel.options[1] = rightCommand;
      }

      panel.closable = true;
      this.setMenuLabel(screen, panel, title);
      layoutMenuItem(panel, screen);
      return panel;
   }

   /**
    * confirmOnly sets the left command to 1, otherwise the right command to 5. uiHidden selects
    * the alternative layout.
    */
   private MenuList createCommandPanel(int screen, String title, String text, boolean confirmOnly) {
      MenuList panel = new MenuList();
      if(uiHidden) {
         panel.setLayout(1, 1, 1);
      } else {
         panel.setLayout(1, 1, 0);
      }

      this.setMenuLabel(screen, panel, title);
      if(confirmOnly) {
         panel.options[0] = 1;
      } else {
         panel.options[1] = 5;
      }

      panel.setItem(0, 1, text, (Image[])null, 0);
      layoutMenuItem(panel, screen);
      return panel;
   }

   /**
    * Panel and grid are stored under the current screen id, not a parameter, so the screen being
    * built must already be on top. The grid state from Overlay.createPanel goes to menuPanels.
    */
   private void createGridPanel(int rows, int cols, String title, int leftCommand, int rightCommand) {
      int screen = this.getScreenId();
      MenuList panel;
      (panel = new MenuList()).setLayout(1, 1, 0);
      this.setMenuLabel(screen, panel, title);
      panel.options[0] = leftCommand;
      panel.options[1] = rightCommand;
      this.menus[screen] = panel;
      menuPanels[screen] = Overlay.createPanel(rows, cols);
      layoutMenuItem(panel, screen);
   }

   private static void clearPanelFlags() {
      for(int i = 0; i < 47; ++i) {
         if(menuPanels[i] != null) {
            menuPanels[i][5] = 0;
         }
      }

   }

   /**
    * Positions the current panel. Screens 13 and 26 are placed by screen width and half height;
    * screens without a grid, and grid screens other than 23 and 27, go through drawPanel at the
    * default anchor. Screens 23 and 27 put panelOverlay above the grid, keeping the grid's top
    * between slots 7 and 15 of its state. Title widths then go into textHeights and scrollOffsets
    * reset.
    */
   private final void drawOverlay() {
      int screen = this.getScreenId();
      MenuList panel;
      if((panel = this.menus[screen]) != null) {
         if(screen != 26 && screen != 13) {
            if(menuPanels[screen] != null) {
               int titleHeight = 0;
               if(this.menuTexts[screen] != null) {
                  titleHeight = 0 + ScreenPainter.getFontHeight(2);
               }

               if(screen != 23 && screen != 27) {
                  this.drawPanel(panel, 0, 0);
               } else {
                  int overlayY = this.panelOverlay.getHeight(menuX, menuY);
                  int y = MathUtil.min(MathUtil.max(menuY - overlayY - titleHeight, menuPanels[screen][7]), menuPanels[screen][15] + ScreenPainter.images[4].getHeight() + 2);
                  this.panelOverlay.setPosition(menuX, overlayY, false);
                  this.panelOverlay.refresh();
                  panel.setPosition(menuX, y, false);
                  Overlay.drawMenu(menuPanels[screen], menuX, y);
                  if(menuPanels[screen][2] >= 0) {
                     Overlay.selectRow(menuPanels[screen], menuPanels[screen][2]);
                  }
               }
            } else {
               this.drawPanel(panel, 0, 0);
            }
         } else {
            int y = MathUtil.max((screenHeight >> 1) - ResourceLoader.getMargin(), MathUtil.min((screenHeight >> 1) - ResourceLoader.getMargin(), Overlay.getTop()));
            this.drawPanel(panel, screenWidth, y);
         }
      }

      if(this.menuTexts[screen] != null) {
         MathUtil.init(textHeights, panel.width - 11, ScreenPainter.stringWidth(this.menuTexts[screen], 2));
      }

      MathUtil.resetState(scrollOffsets);
   }

   /**
    * An x of 0 means the default anchor menuX, menuY, and the panel sits 16 pixels higher. With
    * panelOverlay, the overlay is placed first and the main panel's position is capped at a
    * minimum height of two items, or one item with header and footer, plus padding.
    */
   private void drawPanel(MenuList panel, int x, int y) {
      if(panel != null) {
         int titleHeight = 0;
         if(this.menuTexts[this.getScreenId()] != null) {
            titleHeight = ScreenPainter.getFontHeight(2);
         }

         if(x == 0) {
            x = menuX;
            y = menuY;
         }

         y -= 16;
         if(this.panelOverlay != null) {
            int overlayY = this.panelOverlay.getHeight(x, y);
            int panelY = panel.getHeight(x, y - overlayY + titleHeight);
            this.panelOverlay.setPosition(x, overlayY, false);
            this.panelOverlay.refresh();
            int clampedY = MathUtil.min(panelY, MathUtil.max(panel.itemHeight + MenuList.headerHeight + MenuList.footerHeight, panel.itemHeight << 1) + (panel.padding << 1));
            panel.setPosition(x, clampedY, false);
            return;
         }

         int panelY = panel.getHeight(x, y);
         panel.setPosition(x, panelY, false);
      }
   }

   /**
    * Masks the sign bit to get a non-negative value, then takes it modulo bound, so the result is
    * 0 to bound - 1; bound must be above 0.
    */
   public static final int randomInt(int bound) {
      return (random.nextInt() & 0x7fffffff) % bound;
   }

   /**
    * Symmetric range: bound 3 gives randomInt(7) - 3, from -3 to 3; bound 0 or less gives 0.
    */
   public static final int randomSigned(int bound) {
      if(bound <= 0) {
         return 0;
      } else {
         return randomInt((bound << 1) + 1) - bound;
      }
   }

   public static final boolean coinFlip() {
      return randomInt(2) != 0;
   }

   /**
    * Only raises the pending sound. The highest request made before updateScreen consumes it is
    * the one played.
    */
   public static final void requestSound(int sound) {
      if(sound > pendingSound) {
         pendingSound = sound;
         pendingFlags |= 0x10;
      }
   }

   /**
    * Clears awaitingKey first so the next build is not unwound to the match screens.
    */
   public final void endGameFromMenu() {
      this.awaitingKey = false;
      this.endGame(true);
   }

   /**
    * Saves the match only if it is marked saveDirty, then saves settings and records in every
    * case.
    */
   public final void leaveGame() {
      if(Device.saveDirty) {
         this.saveGame();
      }

      this.saveState();
      this.writeRecordsKeepingSounds();
   }

   /**
    * Forces both clip flags off and replays the clip for the current map screen: 16 also resets
    * its commands, while 5 and 6 restart the banner clip.
    */
   public final void restartTurn() {
      hudShown = false;
      bannerShown = false;
      dirty = true;
      if(this.getScreenId() == 16) {
         if(!hudShown) {
            ResourceLoader.stopMusic();
            ResourceLoader.playClip(393223, -1);
            hudShown = true;
         }

         cursor = -1;
         nextIndex = 9;
      } else if((this.getScreenId() == 5 || this.getScreenId() == 6) && !bannerShown) {
         ResourceLoader.stopMusic();
         ResourceLoader.playClip(393222, -1);
         bannerShown = true;
      }

      this.updateCommands();
      Overlay.clear();
   }

   /**
    * Writes the records with every sound stopped, then restarts what played on channels 1 and 3,
    * so the music survives the write.
    */
   private final void writeRecordsKeepingSounds() {
      int effectSound = ResourceLoader.getPlaying(1);
      int musicSound = ResourceLoader.getPlaying(3);
      ResourceLoader.stopAll();
      this.writingRecords = true;
      ResourceLoader.releaseMemory();
      this.writeRecords();
      this.writingRecords = false;
      if(effectSound != -1) {
         ResourceLoader.playSound(effectSound, 1);
      }

      if(musicSound != -1) {
         ResourceLoader.playSound(musicSound, 3);
      }
   }

   static {
      byte[] sizes = new byte[]{7, 10, 12};
      // Each cellTable row has 0 at index 0 and four counts after it, the layout Device.setArmy
      // also receives from the battle setup's stats array.
      maxRowIndex = (cellTable = new int[][]{{0, 1, 1, 1, 0}, {0, 1, 1, 1, 1}, {0, 2, 2, 1, 1}, {0, 1, 0, 0, 1}, {0, 0, 1, 0, 0}}).length - 2;
      lastRowIndex = cellTable.length - 1;
      itemCodes = new int[]{0, 22, 23, 57, 24, 5, 4, 10, 128};
      // Text ids per unit type, indexed by type in screens 23 and 27; several types share 287.
      unitTextIds = new int[]{288, 289, 290, 291, 292, 293, 294, 287, 287, 287, 287, 287, 295, 287, 287};
      resourceIds = new int[]{65559, 65560, 65561, 65562, 65563, 65564, 65565, 65566, 65567, 65568, 65569, 65570, 65571, 65572, 65573, 131072, 131073, 131074, 131075, 131076, 131077, 131078};
      commandTable = new int[][]{{296, 300, 308, 304}, {297, 301, 309, 305}, {298, 302, 310, 306}, {299, 303, 311, 307}};
      tutorialTextIds = new int[]{255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 267};
      labelTable = new int[][]{{118, 275, 282}, {118, 276, 283}, {118, 277, 284}, {118, 278, 285}, {118, 279, 286}, {118, 280, -1}};
      // Icon image indexes for the nine items, parallel to itemCodes.
      itemIcons = new int[]{6, 13, 13, 9, 12, 8, 7, 10, 11};
      slotIndexes = new int[]{-1, 9, 12, 8, 7};
      int[] hintIds = new int[]{68, 69, 70};
      int[] pairIds = new int[]{26, 27};
   }
}
