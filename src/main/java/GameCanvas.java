/*
 * Runs a three-seat property board game on a fixed 240×320 full-screen canvas, with one human seat
 * against two computer seats. The constructor starts a thread in run(), which each frameDelay
 * milliseconds does the work of whatever the static gameState selects (logo timing, loading
 * hand-off, dice, walking and computer turns) and then repaints. keyPressed normalizes key codes
 * and routes them by gameState to Menu objects, whose choices come back through onMenuSelect; the
 * dialog open and close helpers switch gameState, and the closing ones mostly end the turn through
 * nextTurn. Screen changes set nextState and enter the loading state, and run() switches to
 * nextState once enterState has rebuilt the resources and set loadComplete. Sprites come from png
 * and bin resource pairs cached in resourceCache, parsed by loadSpriteData and drawn through
 * drawSprite and drawRegion.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so the constructor can run the game loop on its own thread; keyPressed, hideNotify and
 * paint are called by the platform and act on the same static and instance fields the loop
 * changes.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Pages chosen by main-menu items 2 and 3 through index - 2; onMenuSelect wraps the chosen page
    * with wrapText at screenWidth - 35 pixels before handing the lines to a help Menu.
    */
   public String[] helpTexts = {
      "\u65b9\u5411\u952e/\u6570\u5b57\u952e2468\uff1a\n\u79fb\u52a8\u5149\u6807\n\u4e2d\u5fc3\u952e/\u6570\u5b57\u952e5\uff1a\n\u8d2d\u4e70\u6216\u51fa\u552e\u5bf9\u5e94\u4f4d\u7f6e\u7684\u623f\u5c4b\n",
      "\n\u516c\u53f8\u540d\u79f0^\u793a\u4f8b\u5de5\u4f5c\u5ba4^\n\u7f51\u5740^http://www.studio.example^\n\u5ba2\u670d\u7535\u8bdd^000-00000000^"
   };
   /**
    * Used in place of helpTexts whenever StartScreen.loaded is true, with the same index mapping.
    */
   public String[] altHelpTexts = {
      "\u65b9\u5411\u952e/\u6570\u5b57\u952e2468\uff1a\n\u79fb\u52a8\u5149\u6807\n\u4e2d\u5fc3\u952e/\u6570\u5b57\u952e5\uff1a\n\u8d2d\u4e70\u6216\u51fa\u552e\u5bf9\u5e94\u4f4d\u7f6e\u7684\u623f\u5c4b\n",
      "\n\u516c\u53f8\u540d\u79f0^\u793a\u4f8b\u5de5\u4f5c\u5ba4^\n\u7f51\u5740^http://www.studio.example^"
   };
   /**
    * Screen and mode code read by run(), keyPressed and paint. As the code uses it: -1 stops the
    * loop, 1 logo, 2 loading, 3 sound prompt, 4 title, 5 help, 6 system menu, 7 pause, 9 board, 10
    * map choice, 11 main menu, 12 character choice, 13 loss screen, 14 win screen, 15 buy prompt,
    * 16 upgrade prompt, 17 timed message, 18 bank choice, 19 bank amount entry, 20 shop, 21 card
    * list, 22 card target choice, 24 speech bubble and 25 settings screen.
    */
   public static byte gameState;
   /**
    * State saved by showSystemMenu and the help screen and restored by closeSystemMenu, which then
    * resets it to -1.
    */
   public static byte returnState;
   /**
    * State saved by showPause and restored by closePause; it may be 6 when the pause was opened
    * over the system menu.
    */
   public static byte pauseReturnState;
   /**
    * Target state of the goTo helpers; run() switches to it once loadComplete is set.
    */
   public static byte nextState;
   /**
    * State that endMessage returns to, named by the caller of showMessage; -1 once used.
    */
   public static byte stateAfterMessage;
   /**
    * Takes keys and painting in state 25.
    */
   public StartScreen settingsScreen = new StartScreen();
   public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * True from startLoading until finishLoading; keyPressed drops keys while it is set.
    */
   public boolean paused;
   /**
    * Cleared by startLoading and set at the end of enterState; run() polls it in state 2.
    */
   public static boolean loadComplete;
   private Thread gameThread;
   /**
    * Target frame length in milliseconds, 75 from the constructor.
    */
   public static int frameDelay;
   public static int screenWidth;
   public static int screenHeight;
   public Random random = new Random();
   public SoundPlayer music;
   public Menu mainMenu;
   /**
    * Board action bar with three entries: roll (0), card list (1) and system menu (2). nextTurn
    * reactivates it at entry 0 for each seat, and starting a roll deactivates it and sets its
    * cursor to -1.
    */
   public static Menu actionMenu;
   public Menu selectPlayerMenu;
   public Menu selectMapMenu;
   public Menu systemMenu;
   public Menu helpMenu;
   public Menu buyLandMenu;
   public Menu upgradeMenu;
   public Menu bankMenu;
   public Menu shopMenu;
   public Menu cardListMenu;
   public Menu cardUseMenu;
   public Image logoImage;
   public Image soundImage;
   public Image selectImage;
   public Image mainBgImage;
   public Image mainFgImage;
   public Image mainMenuTextImage;
   public Image mainMenuFgImage;
   public Image mainMenuSoundImage;
   public Image selectBgImage;
   public Image selectPlayerBgImage;
   public Image pressKeyImage;
   public Image selectPlayerFgImage;
   public Image selectMapBgImage;
   public Image[] selectMapFgImages;
   public Image selectMapFgImage;
   public Image uiBgUpImage;
   public Image uiFgUpImage;
   public Image uiPointImage;
   public Image uiBgDownImage;
   public Image loadingImage;
   public Image selectMapPointImage;
   public Image selectPlayerPoint;
   public Image gameWinImage;
   public Image shopBgImage;
   public Image[] goodsImages;
   public Image cardMenuBgImage;
   public Image moneyNumImage;
   public Image bankMenuBgImage;
   public Image bankBgImage;
   public Image bankPointImage;
   public Image confirmImage;
   public Image confirmPointImage;
   public Image gameOverImage;
   public Image helpImage;
   public Image systemMenuBgImage;
   public Image systemPointImage;
   public Image systemSoundImage;
   public Image pauseImage;
   public Image cardPreviewImage;
   public Image messageBgImage;
   public Image[] cardUseImages;
   public Image[] playerIconImages;
   public Image sayBgImage;
   /**
    * Counts paints on the title and main menu screens; the title ignores keys until it reaches 8
    * and the prompt blinks from it.
    */
   public int animTick;
   public static boolean muted;
   /**
    * characterId of the human's character, picked on the character screen; comparing it with the
    * current seat's characterId decides whether keys or handleStateTurn drive the turn.
    */
   public int humanId;
   /**
    * Picks the row of startPositions and startDirections and the map layout file.
    */
   public int mapIndex;
   /**
    * Fetched from the current Graphics at the start of each paint and used by drawSprite.
    */
   public static DirectGraphics directGraphics;
   public GameMap gameMap;
   /**
    * One LandPlot per bought plot, searched linearly by plotId; emptied by releaseResources.
    */
   public Vector properties = new Vector();
   /**
    * Three seats built in enterState(9). Seat 0 always holds the human's character because
    * shuffleAndPutFirst moves humanId to the front of characterChoices, which is why
    * allOpponentsBankrupt checks seats 1 and 2 and the two-row target menu maps row i to seat i +
    * 1.
    */
   public static Player[] players;
   /**
    * Player object used only as the dice sprite; its animation state drives the roll cycle in
    * run().
    */
   public Player dice;
   /**
    * Single sprite shared by every LandPlot; drawPlot sets its animation before each plot is
    * drawn.
    */
   public Player propertySprite;
   /**
    * Seat whose speech bubble is on screen in state 24.
    */
   public Player focusPlayer;
   /**
    * Index into players of the seat whose turn it is; nextTurn wraps it.
    */
   public int currentPlayer;
   /**
    * Resource pairs: even entries are sprite images and odd ones the matching sprite data. A
    * sprite's int[] lists indexes into this array, its last entry names the bin whose SpriteData
    * describes it, and modules pick images through slots of that same int[].
    */
   public static String[] resourceNames = {
      "npc1.png", "npc1.bin", "npc2.png", "npc2.bin", "npc3.png", "npc3.bin", "sz.png", "sz.bin", "houses.png", "houses.bin", "npc4.png", "npc4.bin", "npc5.png", "npc5.bin"
   };
   /**
    * Parallel to resourceNames; filled lazily by loadResource and emptied by clearResourceCache.
    */
   public static Object[] resourceCache = new Object[GameCanvas.resourceNames.length];
   public static boolean animateEnabled = true;
   /**
    * [map][seat] = {column, row} in 32-pixel tiles; createPlayer multiplies by 32, so map 0 seat 1
    * starts at pixel (96, 96).
    */
   public int[][][] startPositions = {{{12, 7}, {3, 3}, {12, 12}}, {{7, 2}, {8, 9}, {7, 12}}, {{9, 2}, {7, 12}, {13, 8}}, {{17, 6}, {9, 2}, {6, 7}}, {{10, 7}, {2, 3}, {5, 10}}};
   /**
    * [map][seat] starting heading: 0 left, 1 right, 2 up, 3 down, matching the x or y shift of 32
    * pixels in tryMoveDirection. Walking animations are heading + 4 and idle ones heading + 0.
    */
   public byte[][] startDirections;
   /**
    * Shop price per card type, indexed like goodsImages.
    */
   public int[] goodsPrices;
   /**
    * Quantities picked in the shop, each kept in 0..9; openShop allocates them zeroed on every
    * visit.
    */
   public int[] goodsCounts;
   /**
    * Indexed by plot type - 5. The same entry is the purchase price in buyLand, the cost of each
    * level in upgradePlot and the per-plot toll in calcTollValue; the prompts and computer seats
    * require cash strictly above it.
    */
   public int[] tollPrices;
   public String[] streetNames;
   public String[] characterNames;
   public String[] mapNames;
   public String[] cardNames;
   /**
    * [characterId][status][line]. Status 0 is set on gains such as buying, collecting a toll or a
    * good event and status 1 on losses; startDialogue picks one of the three lines at random.
    */
   public String[][][] dialogues;
   /**
    * Set when the dice finishes; updatePlayer consumes it to start the current seat walking.
    */
   public boolean forceMove;
   public long lastTime;
   public int introTicks;
   /**
    * Question drawn in the buy and upgrade prompts.
    */
   public String popupText;
   /**
    * Text of the timed message in state 17.
    */
   public String messageText;
   /**
    * Wrapped speech lines for the bubble in state 24.
    */
   public String[] messageLines;
   /**
    * Frames left on the current message or speech; paint counts it down, and run() passes the turn
    * only once it is 0 or below.
    */
   public int messageTimer;
   /**
    * True when the amount dialog moves cash into the deposit, false when it withdraws.
    */
   public boolean bankDeposit;
   /**
    * Balance shown in the amount dialog, copied when it opens.
    */
   public int bankBalance;
   /**
    * Seven digit wheels, most significant first, read by digitsToValue.
    */
   public int[] bankAmounts;
   /**
    * Position of the edited digit in bankAmounts.
    */
   public int bankCursor;
   /**
    * Paces computer answers to the buy and upgrade prompts; paint lowers it once per frame and
    * handleStateTurn acts only when it is below zero.
    */
   public int buyTimer;
   /**
    * goods index of the card waiting for a target.
    */
   public int cardUseIndex;
   /**
    * Row count of the target menu: 3 means any seat, 2 means seats 1 and 2.
    */
   public int cardUseCount;
   public Vector events;
   /**
    * characterIds of the three seats, human first before shuffling.
    */
   public int[] characterChoices;
   /**
    * Entry 0 counts tutorial roll steps; keyPressed, onMenuSelect and goToMainMenu change it.
    */
   public byte[] tutorialStep;

   /**
    * One held card type and how many of it; a player's goods Vector holds these, and addGoods
    * keeps each count at most 9.
    */
   static final class GoodsEntry {
      public int type;
      public int count;
   }

   /**
    * Fills the lookup tables, fixes the screen size, reads the saved configuration, prepares the
    * MIDI player and the images the first screens need, chooses the opening state and finally
    * starts the game thread. Music starts muted until the sound prompt or a menu turns it on.
    */
   public GameCanvas() {
      this.startDirections = new byte[][]{{2, 3, 0}, {0, 0, 1}, {3, 1, 2}, {2, 0, 1}, {2, 3, 0}};
      this.goodsPrices = new int[]{1000, 1500, 500, 2000, 3000, 1200};
      this.tollPrices = new int[]{100, 300, 400, 500, 600, 350, 450, 550, 150, 50};
      this.streetNames = new String[]{
         "\u5609\u6d5c\u8def",
         "\u6768\u6d66\u8def",
         "\u4e03\u6d66\u8def",
         "\u5c1a\u6587\u8def",
         "\u6587\u5e99\u8def",
         "\u53cc\u9633\u8def",
         "\u67f3\u5dde\u8def",
         "\u547c\u5170\u8def",
         "\u73ca\u745a\u8def",
         "\u535a\u5c71\u8def",
         "\u6e14\u9633\u8857",
         "\u9999\u53f0\u8def",
         "\u4e34\u6e58\u8def",
         "\u53e4\u53bf\u8857",
         "\u571f\u57ce\u8857"
      };
      this.characterNames = new String[]{"\u5b54\u660e", "\u8c82\u8749", "\u5173\u7fbd", "\u5468\u745c", "\u66f9\u64cd"};
      this.mapNames = new String[]{"\u957f\u5b89", "\u6d1b\u9633", "\u6210\u90fd", "\u6c5f\u9675", "\u5efa\u4e1a"};
      this.cardNames = new String[]{"\u62a2\u5730\u5361", "\u4e4c\u9f9f\u5361", "\u62c6\u623f\u5361", "\u5efa\u623f\u5361", "\u67e5\u7a0e\u5361", "\u8f6c\u5411\u5361"};
      this.dialogues = new String[][][]{
         {
            {"\u59d3\u8bf8\u845b,\u540d\u4eae\u7684,\u8111\u888b\u90fd\u662f\u4e00\u6d41\u7684!", "\u80fd\u529b\u8d8a\u5927,\u8d23\u4efb\u4e5f\u8d8a\u5927", "\u4e3a\u4e86\u4e0b\u4e00\u4ee3,\u519b\u7cae\u7684\u5305\u88c5\u4e0d\u8981\u7528\u5851\u6599\u888b!"},
            {"\u6211\u9700\u8981\u968f\u65f6\u4fdd\u6301\u51b7\u9759\u3002", "\u6211\u5df2\u7ecf\u5f88\u4e45\u6ca1\u6709\u8fd9\u4e48\u4e0d\u51b7\u9759\u4e86\u3002", "\u5076\u662f\u548c\u5e73\u4e3b\u4e49\u8005\uff01\u6211\u4eec\u96be\u9053\u4e0d\u80fd\u4e0b\u51e0\u76d8\u68cb\u5b9a\u80dc\u8d1f\u5417"}
         },
         {
            {"\u6211\u662f\u7535,\u6211\u662f\u5149,\u6211\u662f\u552f\u4e00\u7684\u795e\u8bdd~", "\u8c01\u8bf4\u54b1\u5987\u5973\u6ca1\u5730\u4f4d,\u90a3\u662f\u4e07\u6076\u65e7\u793e\u4f1a! ", "\u5403\u7684\u597d\u662f\u5962\u4f88\u7684\u5e78\u798f"},
            {"\u6211\u5b81\u613f\u6b7b\u5728\u5e8a\u4e0a\uff0c\u4e0d\u8981\u6b7b\u5728\u6c99\u573a\u4e0a\uff01", "\u8fd9\u5c40\u4e0d\u7b97\uff0c\u7b49\u672c\u59d1\u5a18\u505a\u5b8c\u7f8e\u5bb9\u518d\u6765\u548c\u4f60\u6253", "\u6709\u65f6\u5019\u6211\u89c9\u5f97\u81ea\u5df1\u662f\u4e00\u53ea\u5c0f\u5c0f\u732a,\u60f3\u8981\u7626\u5440\u5374\u7626\u4e5f\u7626\u4e0d\u4e86"}
         },
         {
            {"\u6587\u65e0\u7b2c\u4e00\uff0c\u6b66\u65e0\u7b2c\u4e8c\uff0c\u4eca\u5929\u8bf4\u4ec0\u4e48\u4e00\u5b9a\u8981\u5206\u4e2a\u9ad8\u4e0b\uff01", "\u5929\u4e0b\u81f3\u5c0a,\u5b9d\u5200\u5c60\u9f99,\u9000\u9b54\u4e00\u51fa,\u8c01\u4e0e\u4e89\u950b!!!", "\u8840\u5c11\u7684\u7ad9\u5de6\u8fb9,\u8840\u591a\u7684\u7ad9\u53f3\u8fb9,\u627e\u6b7b\u7684\u7ad9\u4e2d\u95f4"},
            {"\u8981\u60f3\u751f\u6d3b\u8fd8\u7b97\u8fc7\u5f97\u53bb\uff0c\u5c31\u8981\u5934\u4e0a\u6709\u70b9\u7eff", "\u6700\u8fd1\u6bd4\u8f83\u70e6,\u6bd4\u8f83\u70e6,\u6bd4\u8f83\u70e6", "\u8fd8\u662f\u4e09\u5f1f\u4ece\u524d\u5356\u732a\u8089\u8d5a\u94b1..."}
         },
         {
            {"\u4ece\u5c0f\u7231\u8bfb\u4e66\uff0c\u957f\u5927\u6709\u996d\u5403\u3002", "\u8001\u5a46\uff0c\u5feb\u6765\u770b\u6211\u82f1\u4fca\u6f47\u6d12\uff01", "\u4e0d\u662f\u6211\u5f3a\uff0c\u662f\u5bf9\u624b\u592a\u5f31\u4e86"},
            {"\u6211\u4e5f\u9700\u8981\u51b7\u9759\u4e00\u4e0b\u3002", "\u9ed1\u591c\u7ed9\u4e86\u6211\u9ed1\u8272\u7684\u773c\u775b,\u6211\u7528\u4ed6\u5bfb\u627e\u5149\u660e!", "\u8001\u5a46,\u5feb\u6765\u770b\u5916\u661f\u4eba\u554a!"}
         },
         {
            {"\u5b5f\u5fb7\u5728\u6b64\uff0c\u73a9\u9634\u4e0d\u73a9\u547d\uff01", "\u5982\u864e\u6dfb\u8e7c", "\u5b81\u53eb\u6211\u6b3a\u8d1f\u5929\u4e0b\u4eba\uff0c\u4e0d\u53eb\u5929\u4e0b\u4eba\u6b3a\u8d1f\u6211"},
            {"\u5b81\u53eb\u6211\u8d1f\u5929\u4e0b\u4eba\uff0c\u4e0d\u53eb\u5929\u4e0b\u4eba\u8d1f\u6211", "\u8c01\u8bf4\u53ea\u6709\u66f9\u64cd\u6709\u5927\u4fbf\u7684\uff1f", "\u8865\u4e86\u9499\uff0c\u8dd1\u5f97\u5feb!"}
         }
      };
      this.events = new Vector();
      this.tutorialStep = new byte[2];
      // Full-screen mode is requested, but all layout math uses the hard-coded size below rather
      // than getWidth and getHeight.
      this.setFullScreenMode(true);
      screenWidth = 240;
      screenHeight = 320;
      this.tutorialStep[0] = 0;
      Menu.owner = this;
      // loadConfig runs before StartScreen.loaded is read below and before help text selection
      // uses it.
      StartScreen.loadConfig();
      this.music = new SoundPlayer("/Image/bg.mid", "audio/midi");
      muted = true;
      this.logoImage = loadImage("/Image/logo.png");
      this.soundImage = loadImage("/Image/sound.png");
      this.selectImage = loadImage("/Image/select.png");
      // With a loaded configuration the logo is skipped and the sound prompt (3) shows at once;
      // otherwise the logo state (1) runs first and run() moves to 3 after two seconds.
      if (StartScreen.loaded) {
         gameState = 3;
      } else {
         gameState = 1;
      }

      frameDelay = 75;
      this.lastTime = System.currentTimeMillis();
      // The thread is started last, after every field run() touches has been set.
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * True for the fire code -5, the soft key code -6 and the number key 5; keyPressed has already
    * folded device-specific soft and fire codes into -5, -6 and -7.
    */
   public static boolean isSelectKey(int key) {
      if (key != -6 && key != KEY_NUM5 && key != -5) {
         return false;
      }
      return true;
   }

   public final void keyPressed(int key) {
      try {
         // First pass: keys the device reports as directional game actions become the fixed codes
         // -1 up, -2 down, -3 left and -4 right that the menus and the bank and shop handlers
         // test. getGameAction may throw for codes it does not know, and the empty catch then
         // leaves the key unchanged.
         switch (this.getGameAction(key)) {
            case UP:
               key = -1;
               break;
            case LEFT:
               key = -3;
               break;
            case RIGHT:
               key = -4;
               break;
            case DOWN:
               key = -2;
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      // handsets report the soft and fire keys with different codes; map them to -5/-6/-7
      switch (Math.abs(key)) {
         case 5:
         case 20:
            key = -5;
            break;
         case 6:
         case 21:
            key = -6;
            break;
         case 7:
         case 22:
            key = -7;
            break;
         default:
            break;
      }

      // Leaving the pause screen is checked before the paused flag, so -7 in state 7 returns to
      // the saved state.
      if (gameState == 7 && key == -7) {
         this.closePause();
         return;
      }

      // Keys pressed while the loading screen is up are dropped here.
      if (this.paused) {
         return;
      }

      // Labelled so the bank and shop branches can leave the whole dispatch with break keySwitch
      // after adjusting a digit or count.
      keySwitch:
      switch (gameState) {
         // Sound prompt: a select key turns music on, -7 leaves it off, and both go to the title
         // screen through the loading state.
         case 3:
            if (isSelectKey(key)) {
               muted = false;
               this.music.play();
               this.goToMainMenu();
               return;
            }

            if (key == -7) {
               muted = true;
               this.music.stop();
               this.goToMainMenu();
               return;
            }
            break;
         case 4:
            // Title screen: keys are ignored until paint has run eight times, then any key shows
            // the main menu directly; no loading is needed because enterState(4) already built
            // mainMenu.
            if (this.animTick >= 8) {
               gameState = 11;
               return;
            }
            break;
         case 5:
            // The help menu sees every key first; -7 then drops the help resources and returns to
            // the main menu (11) rather than to returnState.
            this.helpMenu.handleKey(key);
            if (key == -7) {
               this.helpMenu = null;
               this.mainMenu.reset();
               this.helpImage = null;
               gameState = 11;
            }

            this.repaint();
            return;
         case 6:
            this.systemMenu.handleKey(key);
            if (key == -7) {
               this.closeSystemMenu();
            }
            break;
         case 9:
            // Board: -7 opens the system menu and -6 pauses at any time; other keys reach the
            // action menu only on the human's turn and only while gameMap.ready is true, so keys
            // do nothing during computer turns and map transitions.
            switch (key) {
               case -7:
                  this.showSystemMenu();
                  return;
               case -6:
                  this.showPause();
                  return;
               default:
                  if (players[this.currentPlayer].characterId == this.humanId && this.gameMap.ready) {
                     // Any key at tutorial step 3 on the human's turn moves the counter to 4 just
                     // before the key reaches the action menu, which unlocks the step-4 roll
                     // handling in onMenuSelect.
                     if (this.tutorialStep[0] == 3) {
                        this.tutorialStep[0]++;
                     }

                     actionMenu.handleKey(key);
                     return;
                  }
                  break;
            }
            break;
         case 10:
            this.selectMapMenu.handleKey(key);
            if (key == -7) {
               this.goToSelectPlayer();
               return;
            }
            break;
         case 11:
            this.mainMenu.handleKey(key);
            return;
         case 12:
            this.selectPlayerMenu.handleKey(key);
            if (key == -7) {
               this.goToMainMenu();
               return;
            }
            break;
         case 13:
         case 14:
            this.goToMainMenu();
            return;
         case 15:
            // The buy and upgrade prompts take keys only on the human's turn; handleStateTurn
            // answers them for computer seats.
            if (players[this.currentPlayer].characterId == this.humanId) {
               this.buyLandMenu.handleKey(key);
               return;
            }
            break;
         case 16:
            if (players[this.currentPlayer].characterId == this.humanId) {
               this.upgradeMenu.handleKey(key);
               return;
            }
            break;
         case 17:
            // A select key closes the message early; otherwise paint ends it when messageTimer
            // runs out.
            if (isSelectKey(key)) {
               this.endMessage();
               return;
            }
            break;
         case 18:
            if (players[this.currentPlayer].characterId == this.humanId) {
               this.bankMenu.handleKey(key);
               return;
            }
            break;
         case 19:
            // Amount entry: -6 confirms, -7 cancels and ends the turn, left and right move the
            // digit cursor, up and down change the digit under it.
            switch (key) {
               case -7:
                  this.closeBankDialog();
                  break;
               case -6: {
                  if (this.bankDeposit) {
                     int amount;
                     // A deposit may not exceed cash. For example digits {0,0,1,2,0,0,0} give
                     // 12000, which with 35000 cash moves 12000 into the deposit and ends the
                     // turn; a larger amount shows a message that returns to this dialog with the
                     // digits kept.
                     if ((amount = this.digitsToValue(this.bankAmounts)) <= players[this.currentPlayer].cash) {
                        addDeposit(players[this.currentPlayer], amount);
                        addMoney(players[this.currentPlayer], -amount);
                        this.closeBankDialog();
                        return;
                     }

                     this.messageText = "\u6ca1\u6709\u90a3\u4e48\u591a\u7684\u91d1\u94b1!";
                     this.showMessage((byte) 19);
                     return;
                  }

                  int amount;
                  // Withdrawal mirrors the deposit branch, checked against the deposit balance
                  // instead of cash.
                  if ((amount = this.digitsToValue(this.bankAmounts)) <= players[this.currentPlayer].deposit) {
                     addDeposit(players[this.currentPlayer], -amount);
                     addMoney(players[this.currentPlayer], amount);
                     this.closeBankDialog();
                     return;
                  }

                  this.messageText = "\u6ca1\u6709\u90a3\u4e48\u591a\u7684\u91d1\u94b1!";
                  this.showMessage((byte) 19);
                  return;
               }
               case -4:
               case KEY_NUM6:
                  // The cursor wraps across the seven positions in both directions.
                  this.bankCursor++;
                  if (this.bankCursor > this.bankAmounts.length - 1) {
                     this.bankCursor = 0;
                     return;
                  }
                  break keySwitch;
               case -3:
               case KEY_NUM4:
                  this.bankCursor--;
                  if (this.bankCursor < 0) {
                     this.bankCursor = this.bankAmounts.length - 1;
                     return;
                  }
                  break keySwitch;
               case -2:
               case KEY_NUM8:
                  // Digits wrap: down from 0 gives 9 and up from 9 gives 0.
                  this.bankAmounts[this.bankCursor]--;
                  if (this.bankAmounts[this.bankCursor] < 0) {
                     this.bankAmounts[this.bankCursor] = 9;
                     return;
                  }
                  break keySwitch;
               case -1:
               case KEY_NUM2:
                  this.bankAmounts[this.bankCursor]++;
                  if (this.bankAmounts[this.bankCursor] > 9) {
                     this.bankAmounts[this.bankCursor] = 0;
                     return;
                  }
                  break keySwitch;
               default:
                  break;
            }
            return;
         case 20:
            // The shop menu handles the key first, moving its selection; left and right then
            // change the count of the selected goods, held in 0..9, and -6 buys everything picked
            // if the total fits in cash.
            this.shopMenu.handleKey(key);
            switch (key) {
               case -7:
                  this.closeShop();
                  break;
               case -6:
                  // Only cash is compared; the deposit cannot pay for shop goods.
                  if (this.shopTotal() <= players[this.currentPlayer].cash) {
                     this.buyGoods();
                     addMoney(players[this.currentPlayer], -this.shopTotal());
                     this.closeShop();
                     return;
                  }

                  this.messageText = "\u60a8\u7684\u91d1\u989d\u4e0d\u8db3\uff01";
                  this.showMessage((byte) 20);
                  return;
               case -4:
               case KEY_NUM6:
                  this.goodsCounts[this.shopMenu.getIndex()]++;
                  if (this.goodsCounts[this.shopMenu.getIndex()] > 9) {
                     this.goodsCounts[this.shopMenu.getIndex()] = 9;
                     return;
                  }
                  break keySwitch;
               case -3:
               case KEY_NUM4:
                  this.goodsCounts[this.shopMenu.getIndex()]--;
                  if (this.goodsCounts[this.shopMenu.getIndex()] < 0) {
                     this.goodsCounts[this.shopMenu.getIndex()] = 0;
                     return;
                  }
                  break keySwitch;
               default:
                  break;
            }
            return;
         case 21:
            this.cardListMenu.handleKey(key);
            if (key == -7) {
               this.closeCardList();
               return;
            }
            break;
         case 22:
            this.cardUseMenu.handleKey(key);
            return;
         case 25:
            this.settingsScreen.handleKey(key);
            return;
         default:
            break;
      }
   }

   /**
    * Price of everything picked in the shop. For example counts {1, 0, 2, 0, 0, 0} cost 1000 + 2 ×
    * 500 = 2000.
    */
   private int shopTotal() {
      int total = 0;

      for (int i = 0; i < this.goodsCounts.length; i++) {
         total += this.goodsCounts[i] * this.goodsPrices[i];
      }

      return total;
   }

   /**
    * Hands each nonzero count to addGoods for the current seat, so purchases merge into cards
    * already held.
    */
   private void buyGoods() {
      for (int i = 0; i < this.goodsCounts.length; i++) {
         if (this.goodsCounts[i] != 0) {
            this.addGoods(players[this.currentPlayer], i, this.goodsCounts[i]);
         }
      }
   }

   /**
    * Adds amount cards of one type, merging into the existing entry of that type when there is
    * one, and caps the count at 9. For example holding 8 and adding 3 leaves 9.
    */
   private void addGoods(Player player, int type, int amount) {
      int index;
      if ((index = findGoodsIndex(player, type)) != -1) {
         GoodsEntry entry = (GoodsEntry) player.goods.elementAt(index);
         entry.count += amount;
         if (entry.count > 9) {
            entry.count = 9;
            return;
         }
      } else {
         GoodsEntry entry = new GoodsEntry();
         entry.type = type;
         entry.count += amount;
         if (entry.count > 9) {
            entry.count = 9;
         }

         player.goods.addElement(entry);
      }
   }

   /**
    * Uses one card of a type; the entry is removed when its count reaches 0, which shifts later
    * entries down and changes the indexes the card list menu maps to. The player must hold the
    * type, since a -1 from findGoodsIndex makes elementAt throw.
    */
   private void removeGoods(Player player, int type) {
      int index = findGoodsIndex(player, type);
      GoodsEntry entry = (GoodsEntry) player.goods.elementAt(index);
      entry.count--;
      if (entry.count <= 0) {
         player.goods.removeElementAt(index);
      }
   }

   /**
    * First entry of the given type, or -1 when the player holds none of it or no cards at all.
    */
   private static int findGoodsIndex(Player player, int type) {
      int size;
      if ((size = player.goods.size()) > 0) {
         for (int i = 0; i < size; i++) {
            if (((GoodsEntry) player.goods.elementAt(i)).type == type) {
               return i;
            }
         }

         return -1;
      }

      return -1;
   }

   public final void keyReleased(int key) {
   }

   /**
    * Game loop, running until an exit choice sets gameState to -1. Each pass does the current
    * state's work, repaints synchronously through serviceRepaints so paint finishes before the
    * next pass, then sleeps out the frame.
    */
   public final void run() {
      try {
         while (gameState != -1) {
            long frameStart = System.currentTimeMillis();
            switch (gameState) {
               case 1:
                  // Logo state: introTicks stays 0 until two seconds after the constructor's
                  // timestamp, then becomes 1, and the next pass moves on to the sound prompt.
                  if (this.introTicks == 0) {
                     if ((System.currentTimeMillis() - this.lastTime) / 1000L >= 2L) {
                        this.introTicks++;
                        this.lastTime = System.currentTimeMillis();
                     }
                     break;
                  }

                  gameState = 3;
                  break;
               case 2:
                  // Loading state: once enterState has set loadComplete, the loading image is
                  // dropped, music resumes and the state chosen by the goTo helper takes over.
                  if (loadComplete) {
                     this.finishLoading();
                     gameState = nextState;
                  }
                  break;
               case 5:
                  if (this.helpMenu != null) {
                     this.helpMenu.update();
                  }
                  break;
               case 9:
               case 15:
               case 16:
               case 18:
               case 19:
                  // The first seat with a pending speech (status other than -1) starts a bubble,
                  // which switches to state 24 and clears gameMap.ready, so the turn logic below
                  // is skipped for this pass.
                  for (int i = 0; i < players.length; i++) {
                     if (players[i].status != -1) {
                        this.startDialogue(players[i]);
                        break;
                     }
                  }

                  // Seat 0 is always the human, so the human wins when both other seats are
                  // bankrupt.
                  if (allOpponentsBankrupt()) {
                     this.showGameWin();
                     break;
                  }

                  // Turn logic runs only while gameMap.ready is true. nextTurn, startDialogue and
                  // endDialogue clear it.
                  if (this.gameMap.ready) {
                     // The human loses as soon as both cash and deposit are at or below zero on
                     // their turn.
                     if (players[this.currentPlayer].characterId == this.humanId
                        && players[this.currentPlayer].cash <= 0
                        && players[this.currentPlayer].deposit <= 0) {
                        this.showGameOver();
                        break;
                     }

                     // Computer decisions are made only until the seat marks its turn done.
                     if (!players[this.currentPlayer].turnDone) {
                        this.handleStateTurn(players[this.currentPlayer]);
                     }

                     this.updatePlayer(players[this.currentPlayer]);
                     // The turn passes only after any timed message has run out, so its outcome
                     // stays on screen before the next seat moves.
                     if (players[this.currentPlayer].turnDone && this.messageTimer <= 0) {
                        this.nextTurn();
                     }

                     // the dice sprite advances to its next animation once the current one has played
                     if (this.dice.animationFinished) {
                        // The dice animates only while visible, so this cycle starts when
                        // onMenuSelect shows it. State 0 finishing plays animation 1; animation 1
                        // finishing picks a face 2..7 (always 2 for a stunned seat); a face
                        // finishing starts the walk with moveSteps = face - 1, then the dice
                        // resets and hides. For example a remainder of 4 selects animation 6 and
                        // moves 5 steps.
                        switch (this.dice.state) {
                           case 0:
                              this.setAnimation(this.dice, 1);
                              break;
                           case 1:
                              if (players[this.currentPlayer].stunTurns > 0) {
                                 this.setAnimation(this.dice, 2);
                                 break;
                              }

                              // Math.abs of the remainder gives 0..5, so the face is 2..7 and the
                              // walk 1..6 steps.
                              this.setAnimation(this.dice, Math.abs(this.random.nextInt() % 6) + 2);
                              break;
                           default:
                              this.forceMove = true;
                              // updatePlayer already ran in this pass, so the walk starts on the
                              // next frame.
                              players[this.currentPlayer].moveSteps = this.dice.state - 1;
                              this.setAnimation(this.dice, 0);
                              this.dice.visible = false;
                              break;
                        }
                     }
                  }

                  // The map refreshes every board frame, whether or not gameMap.ready is set.
                  this.gameMap.refresh();
                  break;
               // The bubble state only refreshes the map; paint counts down messageTimer and calls
               // endDialogue.
               case 24:
                  this.gameMap.refresh();
                  break;
               default:
                  break;
            }

            this.repaint();
            this.serviceRepaints();
            long elapsed;
            // The sleep pads each frame up to frameDelay. For example, 30 ms of work sleeps 45 ms.
            // Frames that take longer than frameDelay do not sleep.
            if ((elapsed = System.currentTimeMillis() - frameStart) <= frameDelay) {
               try {
                  Thread.sleep(frameDelay - elapsed);
               } catch (Exception e) {
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Only seats 1 and 2 are checked, the two computer seats.
    */
   private static boolean allOpponentsBankrupt() {
      if (players[1].bankrupt && players[2].bankrupt) {
         return true;
      }
      return false;
   }

   /**
    * Drives one seat from its animation state: 0..3 are idle poses facing direction and 4..7
    * walking in direction. An idle seat starts walking when forceMove is set; a walking seat keeps
    * its heading while tryMoveDirection allows it, turns through chooseDirection otherwise, and
    * with no steps left settles its tile and returns to the idle pose.
    */
   private void updatePlayer(Player player) {
      switch (player.state) {
         case 0:
         case 1:
         case 2:
         case 3:
            if (this.forceMove) {
               // The starting tile is saved and arrived cleared before the walking animation
               // starts.
               player.savedX = player.posX;
               player.savedY = player.posY;
               player.arrived = false;
               this.forceMove = false;
               this.setAnimation(player, player.direction + 4);
               return;
            }
            break;
         case 4:
         case 5:
         case 6:
         case 7:
            if (player.moveSteps > 0) {
               if (this.tryMoveDirection(player, player.direction)) {
                  setMoveDirection(player, player.direction);
                  return;
               }

               this.chooseDirection(player, player.direction);
               return;
            }

            // Because the idle pose moves the state back to 0..3, settleLand runs once per walk.
            this.settleLand(player);
            this.setAnimation(player, player.direction + 0);
            break;
         default:
            break;
      }
   }

   /**
    * Picks a random seat. With excludeId -1 any seat may come back, the calling one included;
    * otherwise it draws again until a seat's characterId differs from excludeId, so it only
    * returns if such a seat exists.
    */
   private Player pickRandomPlayer(int excludeId) {
      Player player = null;
      boolean found = false;
      if (excludeId != -1) {
         while (!found) {
            int index = Math.abs(this.random.nextInt() % players.length);
            if ((player = players[index]).characterId != excludeId) {
               found = true;
            }
         }

         return player;
      }

      int index = Math.abs(this.random.nextInt() % players.length);
      player = players[index];
      return player;
   }

   /**
    * Computer turns only: called every board frame until turnDone, it answers whichever prompt
    * gameState shows. Bankrupt seats pass at once.
    */
   private void handleStateTurn(Player player) {
      if (player.characterId == this.humanId) {
         return;
      }

      if (player.bankrupt) {
         this.nextTurn();
         return;
      }

      switch (gameState) {
         case 9:
            if (player.state <= 3 && !this.forceMove && !this.dice.visible) {
               // When idle and the dice is hidden, there is a 10% chance to play the first held
               // card, once per turn through cardPlayed. Types 0, 2 and 3 act on the player itself.
               // Types 1 and 5 act on any random player, including itself. Type 4 acts on a random
               // other player.
               if (Math.abs(this.random.nextInt() % 100) < 10 && player.goods.size() > 0 && !player.cardPlayed) {
                  switch (((GoodsEntry) player.goods.elementAt(0)).type) {
                     case 0:
                     case 2:
                     case 3:
                        this.useCard(player, 0);
                        break;
                     case 1:
                     case 5:
                        this.useCard(this.pickRandomPlayer(-1), 0);
                        break;
                     case 4:
                        this.useCard(this.pickRandomPlayer(player.characterId), 0);
                        break;
                     default:
                        break;
                  }

                  player.cardPlayed = true;
                  return;
               }

               // Otherwise the seat rolls by choosing the action menu's first entry, the same path
               // the human's roll takes.
               this.onMenuSelect(actionMenu, 0);
               return;
            }
            break;
         case 15:
            // The prompt stays visible until paint has counted buyTimer below zero; the seat then
            // buys when its cash is strictly above the price and passes otherwise.
            if (this.buyTimer < 0) {
               if (player.cash > this.tollPrices[this.gameMap.getPlotType(player.posX, player.posY) - 5]) {
                  this.buyLand(player);
                  return;
               }

               this.skipBuyLand();
               return;
            }
            break;
         case 16:
            // Upgrades follow the same rule, paying the plot price again for one more level.
            if (this.buyTimer < 0) {
               if (player.cash > this.tollPrices[this.gameMap.getPlotType(player.posX, player.posY) - 5]) {
                  this.upgradePlot(player, player.posX, player.posY, 1);
                  this.closeUpgrade();
                  return;
               }

               this.skipBuyLand();
               return;
            }
            break;
         // settleLand never opens the shop for a computer seat; if state 20 is active on its turn,
         // the shop is closed and the turn ends.
         case 20:
            this.closeShop();
            break;
         default:
            break;
      }
   }

   /**
    * Handles the tile the player stopped on. Types -1 and 4 do nothing. 0 is the bank, 1 a random
    * event, 2 a card draw and 3 the shop. 5 and above are properties, indexed in tollPrices and
    * streetNames by type - 5.
    */
   private void settleLand(Player player) {
      int plotType;
      switch (plotType = this.gameMap.getPlotType(player.posX, player.posY)) {
         case -1:
         case 4:
            this.skipBuyLand();
            return;
         // Bank tile: the human gets the bank choice, a computer seat transfers automatically and
         // ends its turn.
         case 0: {
            if (player.characterId == this.humanId) {
               this.showBankMenu();
               return;
            }

            player.turnDone = true;
            int amount;
            // A computer seat moves a tenth of the gap between cash and deposit. For example cash
            // 35000 and deposit 30000 deposit 500; cash 20000 and deposit 30000 give -1000, which
            // moves 1000 back to cash.
            if ((amount = (player.cash - player.deposit) / 10) > 0) {
               addDeposit(player, amount);
               addMoney(player, -amount);
               this.closeBankDialog();
               return;
            }

            if (amount < 0) {
               addDeposit(player, amount);
               addMoney(player, -amount);
               this.closeBankDialog();
               return;
            }

            this.closeBankDialog();
            return;
         }
         case 1:
            this.randomEvent();
            return;
         case 2:
            this.drawCard();
            return;
         // Only the human gets the shop; a computer seat just ends its turn.
         case 3:
            if (players[this.currentPlayer].characterId == this.humanId) {
               this.openShop();
               return;
            }

            this.skipBuyLand();
            return;
         default: {
            int owner;
            // An unowned plot opens the buy prompt and the seat's own plot the upgrade prompt;
            // anyone else's plot charges a toll.
            if ((owner = this.findPlotOwner(this.gameMap.getPlotId(player.posX, player.posY))) == -1) {
               this.showBuyLand(plotType);
               return;
            }

            if (owner == player.characterId) {
               this.showUpgrade(plotType);
               return;
            }

            // Statuses are set so the run loop shows a losing line for the payer and a winning
            // line for the owner before play goes on.
            players[this.currentPlayer].status = 1;
            players[findPlayerIndex(owner)].status = 0;
            this.payToll(
               players[this.currentPlayer],
               players[findPlayerIndex(owner)],
               this.calcTollValue((LandPlot) this.properties.elementAt(this.findPlotIndex(this.gameMap.getPlotId(player.posX, player.posY))))
            );
            player.turnDone = true;
            return;
         }
      }
   }

   /**
    * Whether the seat may step one 32-pixel tile in direction. Once a step has been allowed,
    * arrived stays true and the check is skipped until something clears it. A step is allowed when
    * the target tile type is 0 or more, except that it is refused when both the current and target
    * tiles are type 3.
    */
   private boolean tryMoveDirection(Player player, int direction) {
      if (player.arrived) {
         return true;
      }

      int x = player.posX;
      int y = player.posY;
      if (direction == 0) {
         x -= 32;
      } else if (direction == 1) {
         x += 32;
      } else if (direction == 2) {
         y -= 32;
      } else {
         y += 32;
      }

      int tileType;
      if ((tileType = this.gameMap.getTileType(x, y)) >= 0 && (tileType != 3 || this.gameMap.getTileType(player.posX, player.posY) != 3)) {
         player.arrived = true;
         return true;
      }

      return false;
   }

   /**
    * Sets a per-frame velocity of stepSize pixels along one axis (4 for seats from createPlayer)
    * and starts the move.
    */
   private static void setMoveDirection(Player player, int direction) {
      player.dx = 0;
      player.dy = 0;
      switch (direction) {
         case 0:
            player.dx = -player.stepSize;
            break;
         case 1:
            player.dx = player.stepSize;
            break;
         case 2:
            player.dy = -player.stepSize;
            break;
         case 3:
            player.dy = player.stepSize;
            break;
         default:
            break;
      }

      player.startMove();
   }

   /**
    * At a tile of turn kind 1 or 2, maps the incoming heading to a new one; reversed seats get the
    * mirror mapping so they run the route the other way. For example kind 1 heading up (2) turns
    * left (0), and the same seat reversed turns right (1). Other kinds keep the heading; the
    * walking animation restarts either way.
    */
   private void chooseDirection(Player player, int direction) {
      switch (this.gameMap.getTurnKind(player.posX, player.posY)) {
         case 1:
            if (player.reversed) {
               if (direction == 2) {
                  player.direction = 1;
               } else if (direction == 3) {
                  player.direction = 0;
               } else if (direction == 0) {
                  player.direction = 2;
               } else {
                  player.direction = 3;
               }
            } else if (direction == 2) {
               player.direction = 0;
            } else if (direction == 3) {
               player.direction = 1;
            } else if (direction == 0) {
               player.direction = 3;
            } else {
               player.direction = 2;
            }
            break;
         case 2:
            if (player.reversed) {
               if (direction == 2) {
                  player.direction = 0;
               } else if (direction == 3) {
                  player.direction = 1;
               } else if (direction == 0) {
                  player.direction = 3;
               } else {
                  player.direction = 2;
               }
            } else if (direction == 2) {
               player.direction = 1;
            } else if (direction == 3) {
               player.direction = 0;
            } else if (direction == 0) {
               player.direction = 2;
            } else {
               player.direction = 3;
            }
            break;
         default:
            break;
      }

      this.setAnimation(player, player.direction + 4);
   }

   /**
    * Bankrupt means cash and deposit both at or below zero; addMoney and addDeposit clamp at zero,
    * so in practice both are exactly zero.
    */
   private static boolean isBankrupt(Player player) {
      if (player.cash <= 0 && player.deposit <= 0) {
         return true;
      }
      return false;
   }

   /**
    * Ends the current seat's turn and starts the next: a broke seat is marked bankrupt, the seat
    * index wraps, stun counters tick down, per-turn flags reset, the action menu reactivates at
    * entry 0 and the map places the new seat.
    */
   private void nextTurn() {
      // The state 13 check keeps the bankruptcy animation and message from repeating; later turns
      // of that seat are passed by handleStateTurn.
      if (isBankrupt(players[this.currentPlayer]) && players[this.currentPlayer].state != 13) {
         players[this.currentPlayer].bankrupt = true;
         this.setAnimation(players[this.currentPlayer], 13);
         this.messageText = this.characterNames[players[this.currentPlayer].characterId] + "\u5df2\u7ecf\u7834\u4ea7\u4e86";
         this.showMessage((byte) 9);
      }

      this.currentPlayer++;
      if (this.currentPlayer > players.length - 1) {
         this.currentPlayer = 0;
      }

      // A stunned seat still takes its turns; the counter drops each time and at 0 animOffset
      // returns to 0 so the normal animations come back. While it stays above 0, run() forces
      // one-step rolls.
      if (players[this.currentPlayer].stunTurns > 0) {
         players[this.currentPlayer].stunTurns--;
         if (players[this.currentPlayer].stunTurns == 0) {
            players[this.currentPlayer].animOffset = 0;
            this.setAnimation(players[this.currentPlayer], players[this.currentPlayer].direction + 0);
         }
      }

      players[this.currentPlayer].turnDone = false;
      players[this.currentPlayer].cardPlayed = false;
      // Clearing ready holds board input and turn logic until the map is ready again.
      this.gameMap.ready = false;
      actionMenu.active = true;
      actionMenu.cursor = 0;
      this.gameMap.placePlayer(players[this.currentPlayer], false);
      this.gameMap.refresh();
   }

   /**
    * Turns a seat around and flips reversed, which chooseDirection uses to mirror its turns, then
    * shows the idle pose in the new direction.
    */
   private void reverseDirection(Player player) {
      switch (player.direction) {
         case 0:
            player.direction = 1;
            break;
         case 1:
            player.direction = 0;
            break;
         case 2:
            player.direction = 3;
            break;
         case 3:
            player.direction = 2;
            break;
         default:
            break;
      }

      player.reversed = !player.reversed;
      this.setAnimation(player, player.direction + 0);
   }

   /**
    * Shuffles in place, from the end down, swapping each position with a random one at or before
    * it, then swaps the first element equal to value into index 0. For example {2, 1, 3} with
    * value 2 may shuffle to {3, 2, 1} and end as {2, 3, 1}. If value is absent only the shuffle
    * happens.
    */
   private void shuffleAndPutFirst(int[] array, int value) {
      for (int length = array.length; length > 0; length--) {
         int index = Math.abs(this.random.nextInt()) % length;
         int temp = array[index];
         array[index] = array[length - 1];
         array[length - 1] = temp;
      }

      for (int i = 0; i < array.length; i++) {
         if (array[i] == value) {
            int temp = array[i];
            array[i] = array[0];
            array[0] = temp;
            return;
         }
      }
   }

   /**
    * Common entry to every screen change: stops music, shows the loading image, clears
    * loadComplete, switches to state 2 and blocks keys through paused. The LoadingTask is given
    * the midlet; run() waits for loadComplete, which enterState sets.
    */
   private void startLoading() {
      loadComplete = false;
      if (this.music != null) {
         this.music.stop();
      }

      this.loadingImage = loadImage("/Image/loading.png");
      new LoadingTask(Main.midlet);
      gameState = 2;
      this.paused = true;
   }

   /**
    * Runs on the game thread when loading completes; System.gc reclaims what releaseResources
    * dropped.
    */
   private void finishLoading() {
      this.loadingImage = null;
      this.paused = false;
      if (this.music != null) {
         this.music.play();
      }

      System.gc();
   }

   /**
    * Going back to the main menu also restarts the tutorial counter.
    */
   private void goToMainMenu() {
      this.tutorialStep[0] = 0;
      nextState = 4;
      this.startLoading();
   }

   private void goToSelectPlayer() {
      nextState = 12;
      this.startLoading();
   }

   private void goToSelectMap() {
      nextState = 10;
      this.startLoading();
   }

   private void goToGame() {
      nextState = 9;
      this.startLoading();
   }

   /**
    * Keys on this screen, as on the loss screen, return to the main menu.
    */
   private void showGameWin() {
      this.gameWinImage = loadImage("/Image/gameWin.png");
      gameState = 14;
   }

   private void showGameOver() {
      this.gameOverImage = loadImage("/Image/gameOver.png");
      gameState = 13;
   }

   /**
    * Opens the bank choice on the human's turn; onMenuSelect maps its entries to deposit (0),
    * withdraw (1) and leave (2).
    */
   private void showBankMenu() {
      this.bankMenuBgImage = loadImage("/Image/bankMenuBg.png");
      Image[] images = new Image[3];
      this.bankMenu = new Menu(images, 4, 4, 3, 1);
      gameState = 18;
   }

   /**
    * Leaving without a transfer also ends the turn.
    */
   private void closeBankMenu() {
      this.bankMenuBgImage = null;
      this.bankMenu = null;
      this.nextTurn();
      gameState = 9;
   }

   /**
    * Seven digit wheels start at zero with the cursor on the last (units) digit; bankType 0
    * deposits from cash and shows the cash balance, any other value withdraws and shows the
    * deposit.
    */
   private void openBank(int bankType) {
      this.bankMenuBgImage = null;
      this.bankMenu = null;
      this.bankBgImage = loadImage("/Image/bankBg.png");
      this.bankPointImage = loadImage("/Image/bankPoint.png");
      this.bankAmounts = new int[7];
      this.bankCursor = this.bankAmounts.length - 1;
      if (bankType == 0) {
         this.bankBalance = players[this.currentPlayer].cash;
         this.bankDeposit = true;
      } else {
         this.bankBalance = players[this.currentPlayer].deposit;
         this.bankDeposit = false;
      }

      gameState = 19;
   }

   /**
    * Shared close path for the human's transfer, the computer's automatic transfer and cancel;
    * each ends the turn.
    */
   private void closeBankDialog() {
      this.bankBgImage = null;
      this.bankPointImage = null;
      this.bankAmounts = null;
      this.bankCursor = 0;
      this.nextTurn();
      gameState = 9;
   }

   /**
    * Reads the seven digits as a decimal number, most significant first: digit i is worth 10^(6 -
    * i). For example {0, 0, 1, 2, 0, 0, 0} gives 10000 + 2000 = 12000; the largest value is
    * 9,999,999.
    */
   private int digitsToValue(int[] digits) {
      int value = 0;

      for (int i = 0; i < digits.length; i++) {
         if (i != 0) {
            value += digits[i] * (1000000 / powerOfTen(i));
         } else {
            value += digits[i] * 1000000;
         }
      }

      return value;
   }

   private static int powerOfTen(int exponent) {
      int result = 1;

      for (int i = 0; i < exponent; i++) {
         result *= 10;
      }

      return result;
   }

   /**
    * Left-pads with zeros to seven characters for the digit display; values of 1,000,000 and more
    * are returned as they are. For example 12000 becomes 0012000.
    */
   private static String padNumber(int value) {
      String text = String.valueOf(value);
      if (value < 10) {
         text = "000000" + text;
      } else if (value < 100) {
         text = "00000" + text;
      } else if (value < 1000) {
         text = "0000" + text;
      } else if (value < 10000) {
         text = "000" + text;
      } else if (value < 100000) {
         text = "00" + text;
      } else if (value < 1000000) {
         text = "0" + text;
      }

      return text;
   }

   /**
    * One count per goods image, all starting at zero.
    */
   private void openShop() {
      this.shopBgImage = loadImage("/Image/shopBg.png");
      this.goodsCounts = new int[this.goodsImages.length];
      this.shopMenu = new Menu(this.goodsImages, 4, 4, 3, 1);
      gameState = 20;
   }

   private void closeShop() {
      this.shopBgImage = null;
      this.shopMenu = null;
      this.nextTurn();
      gameState = 9;
   }

   /**
    * Builds a one-row menu from the images of the cards held, in goods order, so a menu index is
    * also a goods index. With no cards a message shows and returns to the board without ending the
    * turn.
    */
   private void openCardList() {
      if (players[this.currentPlayer].goods.size() > 0) {
         this.cardMenuBgImage = loadImage("/Image/cardMenuBg.png");
         Image[] images = new Image[players[this.currentPlayer].goods.size()];

         for (int i = 0; i < images.length; i++) {
            GoodsEntry entry = (GoodsEntry) players[this.currentPlayer].goods.elementAt(i);
            images[i] = this.goodsImages[entry.type];
         }

         this.cardListMenu = new Menu(images, 4, 4, 1, images.length);
         gameState = 21;
         return;
      }

      this.messageText = "\u624b\u4e2d\u6ca1\u6709\u5361\u7247\uff01";
      this.showMessage((byte) 9);
   }

   /**
    * Closing the card list leaves the turn running, so the player can still roll.
    */
   private void closeCardList() {
      this.cardMenuBgImage = null;
      this.cardListMenu = null;
      gameState = 9;
   }

   /**
    * Shows the buy prompt for property type plotType; buyTimer 10 keeps it on screen for computer
    * seats, which act only after paint has counted it below zero.
    */
   private void showBuyLand(int plotType) {
      Image[] images = new Image[2];
      this.buyLandMenu = new Menu(images, 4, 4, 1, 2);
      this.popupText = "\u662f\u5426\u8d2d\u4e70" + this.streetNames[plotType - 5] + "?";
      this.buyTimer = 10;
      gameState = 15;
   }

   /**
    * Ends the turn without buying; also used for tiles with no action and for computer seats that
    * cannot pay.
    */
   private void skipBuyLand() {
      players[this.currentPlayer].turnDone = true;
      this.buyLandMenu = null;
      this.nextTurn();
      gameState = 9;
   }

   /**
    * Starts a timed message of 20 frames, after which paint calls endMessage. The caller sets
    * messageText first and names the state to return to.
    */
   private void showMessage(byte returnTo) {
      this.messageTimer = 20;
      stateAfterMessage = returnTo;
      gameState = 17;
   }

   /**
    * Also drops the buy and upgrade prompts and the card preview, so the board reappears without
    * them.
    */
   private void endMessage() {
      this.upgradeMenu = null;
      this.buyLandMenu = null;
      this.messageTimer = 0;
      if (this.cardPreviewImage != null) {
         this.cardPreviewImage = null;
      }

      gameState = stateAfterMessage;
      stateAfterMessage = -1;
   }

   /**
    * Shows the seat's character speaking a random line for its current status. The text is wrapped
    * to screenWidth - 20 pixels, the map is placed on that seat, and the bubble waits in state 24
    * until gameMap.ready is true before paint draws and times it.
    */
   private void startDialogue(Player player) {
      this.focusPlayer = player;
      this.messageTimer = 20;
      this.messageLines = wrapText(
         this.dialogues[this.focusPlayer.characterId][this.focusPlayer.status][Math.abs(this.random.nextInt()) % 3], screenWidth - 20, defaultFont
      );
      this.gameMap.ready = false;
      this.gameMap.placePlayer(player, false);
      this.gameMap.refresh();
      gameState = 24;
   }

   /**
    * Clears the speaker's status so it is not shown again, then chains to the next seat with a
    * pending status; when none is left the map is placed back on the current seat and the board
    * resumes.
    */
   private void endDialogue() {
      this.focusPlayer.status = -1;
      this.focusPlayer = null;
      this.messageLines = null;
      System.gc();

      for (int i = 0; i < players.length; i++) {
         if (players[i].status != -1) {
            this.startDialogue(players[i]);
            return;
         }
      }

      this.gameMap.ready = false;
      this.gameMap.placePlayer(players[this.currentPlayer], false);
      this.gameMap.refresh();
      gameState = 9;
   }

   /**
    * Unlike showBuyLand, this leaves buyTimer as it is.
    */
   private void showUpgrade(int plotType) {
      Image[] images = new Image[2];
      this.upgradeMenu = new Menu(images, 4, 4, 1, 2);
      this.popupText = "\u662f\u5426\u5347\u7d1a" + this.streetNames[plotType - 5] + "?";
      gameState = 16;
   }

   private void closeUpgrade() {
      this.upgradeMenu = null;
      this.nextTurn();
      gameState = 9;
   }

   /**
    * Owner characterId of the plot with this id, or -1 when no one has bought it.
    */
   private int findPlotOwner(int plotId) {
      for (int i = 0; i < this.properties.size(); i++) {
         LandPlot plot;
         if ((plot = (LandPlot) this.properties.elementAt(i)).plotId == plotId) {
            return plot.ownerId;
         }
      }

      return -1;
   }

   private int findPlotIndex(int plotId) {
      for (int i = 0; i < this.properties.size(); i++) {
         if (((LandPlot) this.properties.elementAt(i)).plotId == plotId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Seat index of the player with this characterId, or -1.
    */
   private static int findPlayerIndex(int characterId) {
      for (int i = 0; i < players.length; i++) {
         if (players[i].characterId == characterId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Records a new plot for the seat beside the road on the side getSide reports, charges the
    * price for its type, sets a winning status and shows a message that returns to the board.
    */
   private void buyLand(Player player) {
      LandPlot plot = new LandPlot();
      plot.tileType = this.gameMap.getPlotType(player.posX, player.posY);
      plot.plotId = this.gameMap.getPlotId(player.posX, player.posY);
      plot.level = 0;
      plot.ownerId = player.characterId;
      plot.indexOwner = player.startIndex;
      switch (this.gameMap.getSide(player.posX, player.posY)) {
         case 0:
            plot.x = player.posX;
            plot.y = player.posY - this.gameMap.tileHeight;
            break;
         case 1:
            plot.x = player.posX;
            plot.y = player.posY + this.gameMap.tileHeight;
            break;
         case 2:
            plot.x = player.posX - this.gameMap.tileWidth;
            plot.y = player.posY;
            break;
         case 3:
            plot.x = player.posX + this.gameMap.tileWidth;
            plot.y = player.posY;
            break;
         default:
            break;
      }

      // These offsets are applied once here; drawPlot draws at the stored position minus the
      // camera.
      plot.x += 16;
      plot.y += 32;
      // Every plot shares propertySprite, so each plot's look comes from drawPlot setting the
      // animation before drawing.
      plot.sprite = this.propertySprite;
      plot.sprite.visible = true;
      // Owner seat s at level 0 uses animation s × 4, matching drawPlot's level + seat × 4.
      this.setAnimation(plot.sprite, plot.indexOwner * 4);
      addMoney(player, -this.tollPrices[plot.tileType - 5]);
      this.properties.addElement(plot);
      player.status = 0;
      player.turnDone = true;
      this.messageText = this.characterNames[player.characterId] + "\u8d2d\u4e70\u4e86\u571f\u5730";
      this.buyLandMenu = null;
      this.showMessage((byte) 9);
   }

   /**
    * Changes the level of the plot under (x, y) by levelChange, clamped to 0..3, and charges
    * player the plot price. A null player, as card use passes, pays nothing. The catch also covers
    * a plot id with no entry in properties.
    */
   private void upgradePlot(Player player, int x, int y, int levelChange) {
      try {
         LandPlot plot = (LandPlot) this.properties.elementAt(this.findPlotIndex(this.gameMap.getPlotId(x, y)));
         plot.level += levelChange;
         if (plot.level > 3) {
            plot.level = 3;
         } else if (plot.level < 0) {
            plot.level = 0;
         }

         if (levelChange > 0) {
            player.status = 0;
         }

         if (player == null) {
            return;
         }

         addMoney(player, -this.tollPrices[plot.tileType - 5]);
      } catch (Exception e) {
      }
   }

   /**
    * Changes cash, clamping at 0 below and replacing anything above 1,000,000 with 999,999. For
    * example cash 500 with -800 ends at 0, so the 300 not held is simply not taken.
    */
   private static void addMoney(Player player, int amount) {
      player.cash += amount;
      if (player.cash < 0) {
         player.cash = 0;
         return;
      }

      if (player.cash > 1000000) {
         player.cash = 999999;
      }
   }

   /**
    * Same clamping as addMoney, applied to the deposit.
    */
   private static void addDeposit(Player player, int amount) {
      player.deposit += amount;
      if (player.deposit < 0) {
         player.deposit = 0;
         return;
      }

      if (player.deposit > 1000000) {
         player.deposit = 999999;
      }
   }

   /**
    * The payer uses cash when it covers the whole toll; otherwise the entire toll comes from the
    * deposit, clamped at 0, and cash is untouched. The owner always receives the full amount. For
    * example cash 200 and deposit 1000 with a 300 toll leave cash 200 and deposit 700.
    */
   private void payToll(Player from, Player to, int amount) {
      if (from.cash >= amount) {
         addMoney(from, -amount);
      } else {
         addDeposit(from, -amount);
      }

      addMoney(to, amount);
      this.messageText = "\u652f\u4ed8\u8fc7\u8def\u8d39" + amount;
      this.showMessage((byte) 9);
   }

   /**
    * Toll is the type's price times the number of plots of that type the owner holds, this one
    * included; the level does not enter. For example price 300 and two such plots give 600.
    */
   private int calcTollValue(LandPlot plot) {
      int price = this.tollPrices[plot.tileType - 5];
      int count = 0;

      for (int i = 0; i < this.properties.size(); i++) {
         LandPlot other;
         if ((other = (LandPlot) this.properties.elementAt(i)).tileType == plot.tileType && other.ownerId == plot.ownerId) {
            count++;
         }
      }

      return count * price;
   }

   /**
    * Saves the current state in returnState so closeSystemMenu can resume it.
    */
   private void showSystemMenu() {
      if (this.music != null) {
         this.music.stop();
      }

      this.systemMenuBgImage = loadImage("/Image/systemMenuBg.png");
      this.systemPointImage = loadImage("/Image/systemPoint.png");
      this.systemSoundImage = loadImage("/Image/systemSound.png");
      Image[] images = new Image[4];
      this.systemMenu = new Menu(images, 4, 4, 4, 1);
      returnState = gameState;
      gameState = 6;
   }

   /**
    * Music is asked to play here whatever muted says; the menu resources are dropped and the saved
    * state resumes.
    */
   private void closeSystemMenu() {
      this.music.play();
      this.systemMenuBgImage = null;
      this.systemPointImage = null;
      this.systemSoundImage = null;
      this.systemMenu = null;
      System.gc();
      gameState = returnState;
      returnState = -1;
   }

   /**
    * Saves the state to return to; a pause opened over the system menu (6) leaves music off when
    * it closes.
    */
   private void showPause() {
      if (this.music != null) {
         this.music.stop();
      }

      this.pauseImage = loadImage("/Image/pause.png");
      pauseReturnState = gameState;
      gameState = 7;
   }

   private void closePause() {
      this.pauseImage = null;
      if (pauseReturnState != 6) {
         this.music.play();
      }

      gameState = pauseReturnState;
      pauseReturnState = -1;
   }

   /**
    * Called by the platform when the canvas is hidden; it pauses unless already paused or on the
    * settings screen.
    */
   public final void hideNotify() {
      if (gameState != 7 && gameState != 25) {
         this.showPause();
      }
   }

   /**
    * Single callback for every Menu, told apart by identity; each branch maps an index to its
    * screen's action. Computer seats call it too, with actionMenu and index 0, to roll.
    */
   public final void onMenuSelect(Object menu, int index) {
      if (menu == this.mainMenu) {
         switch (index) {
            case 0:
               this.goToSelectPlayer();
               return;
            case 1:
               // Index 1 toggles sound and starts or stops music at once.
               muted = !muted;
               if (muted) {
                  this.music.stop();
                  return;
               }

               this.music.play();
               return;
            case 2:
            case 3: {
               this.helpImage = loadImage("/Image/help.png");
               String[] lines;
               // Items 2 and 3 show help page index - 2, wrapped to screenWidth - 35 pixels; the
               // help menu shows ten lines and scrolls when there are more.
               if (StartScreen.loaded) {
                  lines = wrapText(this.altHelpTexts[index - 2], screenWidth - 35, defaultFont);
               } else {
                  lines = wrapText(this.helpTexts[index - 2], screenWidth - 35, defaultFont);
               }

               this.helpMenu = new Menu(lines, 5, 5, 10, 1, screenWidth);
               this.helpMenu.active = false;
               if (lines.length > 10) {
                  this.helpMenu.scrolling = true;
               }

               returnState = gameState;
               gameState = 5;
               return;
            }
            case 4:
               if (this.music != null) {
                  this.music.stop();
               }

               gameState = -1;
               Main.exit();
               break;
            default:
               break;
         }
         return;
      }

      if (menu == this.systemMenu) {
         switch (index) {
            case 0:
               this.closeSystemMenu();
               return;
            case 1:
               // Toggling here only flips muted; music resumes in closeSystemMenu.
               muted = !muted;
               return;
            case 2:
               this.goToMainMenu();
               return;
            case 3:
               if (this.music != null) {
                  this.music.stop();
               }

               gameState = -1;
               Main.exit();
               break;
            default:
               break;
         }
         return;
      }

      if (menu == actionMenu) {
         switch (index) {
            case 0:
               // Roll with the tutorial counter: at steps 0..2 a roll starts when possible and the
               // counter always advances; at step 3 nothing happens; from 4 on a roll also needs
               // StartScreen.saveData[0] nonzero, otherwise the settings screen's pushState runs
               // instead.
               if (this.tutorialStep[0] != 0 && this.tutorialStep[0] != 1 && this.tutorialStep[0] != 2) {
                  if (this.tutorialStep[0] >= 4) {
                     if (StartScreen.saveData[0] == 0) {
                        this.settingsScreen.pushState();
                        return;
                     }

                     // A roll is allowed only when the dice is idle, the player is idle and no
                     // steps are pending. Showing dice starts the dice cycle in run().
                     if (this.dice.getState() == 0 && players[this.currentPlayer].getState() <= 3 && players[this.currentPlayer].moveSteps == 0) {
                        actionMenu.cursor = -1;
                        actionMenu.active = false;
                        this.dice.visible = true;
                        return;
                     }
                  }
                  return;
               }

               if (this.dice.getState() == 0 && players[this.currentPlayer].getState() <= 3 && players[this.currentPlayer].moveSteps == 0) {
                  actionMenu.cursor = -1;
                  actionMenu.active = false;
                  this.dice.visible = true;
               }

               this.tutorialStep[0]++;
               return;
            case 1:
               this.openCardList();
               return;
            case 2:
               this.showSystemMenu();
               break;
            default:
               break;
         }
         return;
      }

      if (menu == this.buyLandMenu) {
         switch (index) {
            case 0:
               // The buy goes ahead only when cash is strictly above the price; otherwise the
               // prompt stays open.
               if (players[this.currentPlayer].cash
                  > this.tollPrices[this.gameMap.getPlotType(players[this.currentPlayer].posX, players[this.currentPlayer].posY) - 5]) {
                  this.buyLand(players[this.currentPlayer]);
                  return;
               }
               return;
            case 1:
               this.skipBuyLand();
               break;
            default:
               break;
         }
         return;
      }

      if (menu == this.upgradeMenu) {
         switch (index) {
            case 0:
               // The upgrade uses the same strict price check and then ends the turn.
               if (players[this.currentPlayer].cash
                  > this.tollPrices[this.gameMap.getPlotType(players[this.currentPlayer].posX, players[this.currentPlayer].posY) - 5]) {
                  this.upgradePlot(players[this.currentPlayer], players[this.currentPlayer].posX, players[this.currentPlayer].posY, 1);
                  this.closeUpgrade();
                  return;
               }
               return;
            case 1:
               this.closeUpgrade();
               break;
            default:
               break;
         }
         return;
      }

      if (menu == this.selectPlayerMenu) {
         // The chosen index becomes the human's characterId, and the two opponents are its
         // neighbours in the character list.
         this.humanId = index;
         this.setCharacterChoices(this.humanId);
         this.goToSelectMap();
         return;
      }

      if (menu == this.selectMapMenu) {
         this.mapIndex = index;
         this.goToGame();
         return;
      }

      if (menu == this.bankMenu) {
         switch (index) {
            case 0:
            case 1:
               this.openBank(index);
               return;
            case 2:
               this.closeBankMenu();
               break;
            default:
               break;
         }
         return;
      }

      if (menu == this.cardListMenu) {
         // Card targets: types 0, 2 and 3 act on the user's own seat or position, types 1 and 5
         // ask for any of the three seats, and type 4 asks for one of the two others.
         switch (((GoodsEntry) players[this.currentPlayer].goods.elementAt(index)).type) {
            case 0:
               this.useCard(players[this.currentPlayer], index);
               return;
            case 1:
            case 5:
               this.showCardUse(3, index);
               return;
            case 2:
            case 3:
               this.useCard(players[this.currentPlayer], index);
               return;
            case 4:
               this.showCardUse(2, index);
               break;
            default:
               break;
         }
         return;
      }

      if (menu == this.cardUseMenu) {
         // With three rows the row is the seat; with two rows they are seats 1 and 2, since seat 0
         // is the human.
         if (this.cardUseCount == 3) {
            this.useCard(players[index], this.cardUseIndex);
            this.closeCardUse();
            return;
         }

         if (this.cardUseCount == 2) {
            this.useCard(players[index + 1], this.cardUseIndex);
            this.closeCardUse();
         }
      }
   }

   /**
    * Plays the card at cardIndex in the current seat's goods against player. The card is removed
    * only when its effect applies; an unusable card shows a message that returns to the card list
    * for the human or to the board for a computer seat. The user gets a winning status, and
    * targets of types 1 and 4 a losing one.
    */
   private void useCard(Player player, int cardIndex) {
      GoodsEntry entry = (GoodsEntry) players[this.currentPlayer].goods.elementAt(cardIndex);
      // The preview shown above the result message is chosen by card type.
      this.cardPreviewImage = loadImage("/Image/0" + entry.type + ".png");
      switch (entry.type) {
         case 0: {
            int owner;
            // Type 0 takes over the plot under player when someone else owns it, keeping its
            // level.
            if ((owner = this.findPlotOwner(this.gameMap.getPlotId(player.posX, player.posY))) != -1 && owner != player.characterId) {
               players[this.currentPlayer].status = 0;
               LandPlot plot = (LandPlot) this.properties.elementAt(this.findPlotIndex(this.gameMap.getPlotId(player.posX, player.posY)));
               plot.ownerId = player.characterId;
               plot.indexOwner = player.startIndex;
               this.messageText = this.characterNames[players[this.currentPlayer].characterId] + "\u4f7f\u7528\u4e86\u62a2\u5730\u5361";
               this.showMessage((byte) 9);
               this.removeGoods(players[this.currentPlayer], entry.type);
               return;
            }

            this.messageText = "\u65e0\u6cd5\u4f7f\u7528\u5361\u7247";
            this.cardPreviewImage = null;
            if (players[this.currentPlayer].characterId == this.humanId) {
               this.showMessage((byte) 21);
               return;
            }

            this.showMessage((byte) 9);
            return;
         }
         // Type 1 stuns the target for four turns; animOffset 8 shifts it to another set of
         // animations until nextTurn clears the stun.
         case 1:
            players[this.currentPlayer].status = 0;
            player.status = 1;
            player.stunTurns = 4;
            player.animOffset = 8;
            this.setAnimation(player, player.direction + 0);
            this.messageText = "\u5bf9" + this.characterNames[player.characterId] + "\u4f7f\u7528\u4e86\u4e4c\u9f9f\u5361";
            this.showMessage((byte) 9);
            this.removeGoods(players[this.currentPlayer], entry.type);
            return;
         // Types 2 and 3 lower or raise the level of the plot under the current seat, whoever owns
         // it, at no cost.
         case 2:
            if (this.findPlotOwner(this.gameMap.getPlotId(players[this.currentPlayer].posX, players[this.currentPlayer].posY)) == -1) {
               this.messageText = "\u65e0\u6cd5\u4f7f\u7528\u5361\u7247";
               if (player.characterId == this.humanId) {
                  this.showMessage((byte) 21);
                  return;
               }

               this.showMessage((byte) 9);
               return;
            }

            players[this.currentPlayer].status = 0;
            this.upgradePlot(null, players[this.currentPlayer].posX, players[this.currentPlayer].posY, -1);
            this.messageText = this.characterNames[players[this.currentPlayer].characterId] + "\u4f7f\u7528\u4e86\u62c6\u623f\u5361";
            this.showMessage((byte) 9);
            this.removeGoods(players[this.currentPlayer], entry.type);
            return;
         case 3:
            if (this.findPlotOwner(this.gameMap.getPlotId(players[this.currentPlayer].posX, players[this.currentPlayer].posY)) == -1) {
               this.messageText = "\u65e0\u6cd5\u4f7f\u7528\u5361\u7247";
               this.cardPreviewImage = null;
               if (player.characterId == this.humanId) {
                  this.showMessage((byte) 21);
                  return;
               }

               this.showMessage((byte) 9);
               return;
            }

            players[this.currentPlayer].status = 0;
            this.upgradePlot(null, players[this.currentPlayer].posX, players[this.currentPlayer].posY, 1);
            this.messageText = this.characterNames[players[this.currentPlayer].characterId] + "\u4f7f\u7528\u4e86\u5efa\u623f\u5361";
            this.showMessage((byte) 9);
            this.removeGoods(players[this.currentPlayer], entry.type);
            return;
         // Type 4 moves a tenth of the target's cash to the user. For example 35000 cash gives
         // 3500.
         case 4: {
            players[this.currentPlayer].status = 0;
            player.status = 1;
            int tax = player.cash / 10;
            addMoney(players[this.currentPlayer], tax);
            addMoney(player, -tax);
            this.messageText = "\u5bf9" + this.characterNames[player.characterId] + "\u4f7f\u7528\u4e86\u67e5\u7a0e\u5361";
            this.showMessage((byte) 9);
            this.removeGoods(players[this.currentPlayer], entry.type);
            return;
         }
         // Type 5 turns the target around.
         case 5:
            players[this.currentPlayer].status = 0;
            this.reverseDirection(player);
            this.messageText = "\u5bf9" + this.characterNames[player.characterId] + "\u4f7f\u7528\u4e86\u8f6c\u5411\u5361";
            this.showMessage((byte) 9);
            this.removeGoods(players[this.currentPlayer], entry.type);
            break;
         default:
            break;
      }
   }

   /**
    * Tile event: one of five outcomes with an amount of 100..900 in steps of 100, gains giving
    * status 0 and losses status 1. The turn is marked done first, so run() passes it once the
    * message ends. For example a remainder of 4 gives 500.
    */
   private void randomEvent() {
      int event = Math.abs(this.random.nextInt() % 5);
      int amount = (Math.abs(this.random.nextInt() % 9) + 1) * 100;
      players[this.currentPlayer].turnDone = true;
      switch (event) {
         case 0:
            players[this.currentPlayer].status = 0;
            this.messageText = "\u5f69\u7968\u4e2d\u5956\uff0c\u83b7\u5f97" + amount;
            addMoney(players[this.currentPlayer], amount);
            this.showMessage((byte) 9);
            return;
         case 1:
            players[this.currentPlayer].status = 1;
            this.messageText = "\u8def\u9047\u5c0f\u5077\uff0c\u635f\u5931" + amount;
            addMoney(players[this.currentPlayer], -amount);
            this.showMessage((byte) 9);
            return;
         case 2:
            players[this.currentPlayer].status = 0;
            this.messageText = "\u63a5\u53d7\u4e0d\u660e\u9057\u4ea7\uff0c\u83b7\u5f97" + amount;
            addMoney(players[this.currentPlayer], amount);
            this.showMessage((byte) 9);
            return;
         case 3:
            players[this.currentPlayer].status = 0;
            this.messageText = "\u6361\u5230" + amount;
            addMoney(players[this.currentPlayer], amount);
            this.showMessage((byte) 9);
            return;
         case 4:
            players[this.currentPlayer].status = 1;
            this.messageText = "\u5076\u9047\u5f3a\u76d7\uff0c\u635f\u5931" + amount;
            addMoney(players[this.currentPlayer], -amount);
            this.showMessage((byte) 9);
            break;
         default:
            break;
      }
   }

   /**
    * Card tile: one random card type, at most nine of a type through addGoods; the turn ends after
    * the message.
    */
   private void drawCard() {
      players[this.currentPlayer].status = 0;
      int card = Math.abs(this.random.nextInt() % this.cardNames.length);
      this.addGoods(players[this.currentPlayer], card, 1);
      this.messageText = "\u83b7\u5f97" + this.cardNames[card];
      players[this.currentPlayer].turnDone = true;
      this.showMessage((byte) 9);
   }

   /**
    * Prepares the target menu with count rows; the three images are the normal row, the selected
    * row and a strip with one 13-pixel cell per characterId, drawn by paint.
    */
   private void showCardUse(int count, int cardIndex) {
      Image[] images = new Image[count];
      this.cardUseImages = new Image[3];

      for (int i = 0; i < this.cardUseImages.length; i++) {
         this.cardUseImages[i] = loadImage("/Image/cardUse" + i + ".png");
      }

      this.cardUseMenu = new Menu(images, 4, 4, images.length, 1);
      this.cardUseIndex = cardIndex;
      this.cardUseCount = count;
      gameState = 22;
   }

   /**
    * gameState is left alone because useCard has already switched to the message state.
    */
   private void closeCardUse() {
      this.cardUseMenu = null;
      this.cardUseImages = null;
      this.cardUseIndex = -1;
      this.cardUseCount = -1;
   }

   /**
    * Builds a seat: its sprite resource pair, starting cards, money, tile position and heading for
    * the chosen map. Each character maps to one png and bin pair in resourceNames.
    */
   private Player createPlayer(int characterId, int startIndex) {
      Player player = new Player();
      player.characterId = characterId;
      player.startIndex = startIndex;
      // Characters 1..4 get one extra card on top of the common set below; for example character 1
      // ends with two type-1 cards.
      switch (characterId) {
         case 0:
            player.sprite = new int[]{0, 1};
            break;
         case 1:
            player.sprite = new int[]{2, 3};
            this.addGoods(player, 1, 1);
            break;
         case 2:
            player.sprite = new int[]{4, 5};
            this.addGoods(player, 3, 1);
            break;
         case 3:
            player.sprite = new int[]{10, 11};
            this.addGoods(player, 1, 1);
            break;
         case 4:
            player.sprite = new int[]{12, 13};
            this.addGoods(player, 3, 1);
            break;
         default:
            break;
      }

      // One card of each of the six types.
      this.addGoods(player, 0, 1);
      this.addGoods(player, 1, 1);
      this.addGoods(player, 3, 1);
      this.addGoods(player, 4, 1);
      this.addGoods(player, 5, 1);
      this.addGoods(player, 2, 1);
      // The sprite's resources must be cached before setAnimation, which reads its SpriteData from
      // the cache.
      loadImagesFor(player.sprite);
      // Every seat starts with 35000 cash and 30000 deposit.
      player.cash = 35000;
      player.deposit = 30000;
      player.posX = 32 * this.startPositions[this.mapIndex][startIndex][0];
      player.posY = 32 * this.startPositions[this.mapIndex][startIndex][1];
      player.direction = this.startDirections[this.mapIndex][startIndex];
      this.setAnimation(player, player.direction + 0);
      player.stepSize = 4;
      return player;
   }

   /**
    * Rebuilds resources for a screen: releaseResources first drops the previous screen's images,
    * menus, players and sprite cache, then the target's images and menus load, and loadComplete
    * tells run() to switch. States without a branch only release.
    */
   public final void enterState(int state) {
      this.releaseResources();
      switch (state) {
         case 4: {
            this.mainBgImage = loadImage("/Image/mainBg.png");
            this.mainFgImage = loadImage("/Image/mainFg.png");
            this.pressKeyImage = loadImage("/Image/pressKey.png");
            this.animTick = 0;
            this.mainMenuTextImage = loadImage("/Image/mainMenuText.png");
            this.mainMenuFgImage = loadImage("/Image/mainMenuFg.png");
            this.mainMenuSoundImage = loadImage("/Image/mainMenuSound.png");
            this.music.play();
            Image[] images = new Image[5];
            this.mainMenu = new Menu(images, 0, 0, 5, 1);
            break;
         }
         case 9: {
            this.gameMap = new GameMap(this);
            // Map image and the layout file chosen by mapIndex.
            this.gameMap.load("/Image/map.png", "/Image/map" + this.mapIndex + ".bin", 0);
            // Seat order is random apart from the human, who always lands in seat 0.
            this.shuffleAndPutFirst(this.characterChoices, this.humanId);
            players = new Player[3];
            this.playerIconImages = new Image[6];

            try {
               for (int i = 0; i < players.length; i++) {
                  players[i] = this.createPlayer(this.characterChoices[i], i);
                  // Two portraits per seat at seat × 2 + status, used by the speech bubble.
                  this.playerIconImages[i * 2] = loadImage("/Image/0" + players[i].characterId + "0.png");
                  this.playerIconImages[i * 2 + 1] = loadImage("/Image/0" + players[i].characterId + "1.png");
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Starts on the last seat so the nextTurn at the end of this branch opens with seat 0.
            this.currentPlayer = players.length - 1;
            this.uiBgUpImage = loadImage("/Image/UiBgUP.png");
            this.uiFgUpImage = loadImage("/Image/UiFgUP.png");
            this.uiPointImage = loadImage("/Image/uiPoint.png");
            this.uiBgDownImage = loadImage("/Image/UiBgDown.png");
            this.confirmImage = loadImage("/Image/yn.png");
            this.confirmPointImage = loadImage("/Image/ynPoint.png");
            this.moneyNumImage = loadImage("/Image/moneyNum.png");
            this.messageBgImage = loadImage("/Image/showMessageBg.png");
            this.sayBgImage = loadImage("/Image/sayBg.png");
            loadImage("/Image/m.png");
            // The dice is drawn in screen coordinates at the centre, not on the map.
            this.dice = new Player(new int[]{6, 7});
            this.dice.posX = screenWidth / 2;
            this.dice.posY = screenHeight / 2;
            loadImagesFor(this.dice.sprite);
            this.dice.visible = false;
            this.propertySprite = new Player(new int[]{8, 9});
            loadImagesFor(this.propertySprite.sprite);
            this.goodsImages = new Image[6];

            for (int i = 0; i < this.goodsImages.length; i++) {
               this.goodsImages[i] = loadImage("/Image/goods" + i + ".png");
            }

            Image[] images = new Image[3];
            actionMenu = new Menu(images, 4, 4, 1, 3);
            this.nextTurn();
            break;
         }
         case 10:
            this.selectBgImage = loadImage("/Image/selectBg.png");
            this.selectMapBgImage = loadImage("/Image/selectMapBg.png");
            this.selectMapFgImage = loadImage("/Image/selectMapFg.png");
            this.selectMapPointImage = loadImage("/Image/selectMapPoint.png");
            this.selectMapFgImages = new Image[5];

            for (int i = 0; i < this.selectMapFgImages.length; i++) {
               this.selectMapFgImages[i] = loadImage("/Image/selectMapFg" + (i + 1) + ".png");
            }

            this.selectMapMenu = new Menu(this.selectMapFgImages, 4, 4, 1, 5);
            break;
         case 12: {
            this.selectBgImage = loadImage("/Image/selectBg.png");
            this.selectPlayerBgImage = loadImage("/Image/selectPlayerBg.png");
            this.selectPlayerFgImage = loadImage("/Image/selectPlayerFg.png");
            this.selectPlayerPoint = loadImage("/Image/uiPoint.png");
            this.animTick = 0;
            Image[] images = new Image[5];
            this.selectPlayerMenu = new Menu(images, 4, 4, 1, 5);
            break;
         }
         default:
            break;
      }

      loadComplete = true;
   }

   /**
    * Caches every resource a sprite array names.
    */
   private static void loadImagesFor(int[] resources) {
      for (int i = 0; i < resources.length; i++) {
         loadResource(resources[i]);
      }
   }

   private static void clearResourceCache() {
      for (int i = 0; i < resourceCache.length; i++) {
         resourceCache[i] = null;
      }
   }

   /**
    * Lazy cache by index: png names become Images and bin names SpriteData, each loaded once until
    * clearResourceCache. A failed image load leaves null, so the next call tries again.
    */
   private static Object loadResource(int index) {
      if (resourceCache[index] == null) {
         String name;
         if ((name = resourceNames[index]).endsWith("png")) {
            resourceCache[index] = loadImage("/Image/" + resourceNames[index]);
         } else if (name.endsWith("bin")) {
            resourceCache[index] = loadSpriteData("/Image/" + resourceNames[index]);
         }
      }

      return resourceCache[index];
   }

   /**
    * Reads the sprite's data from the cache without loading it; the array's last entry is its bin
    * resource.
    */
   private static SpriteData getSpriteData(int[] resources) {
      return (SpriteData) resourceCache[resources[resources.length - 1]];
   }

   /**
    * Returns null when the resource cannot be read, printing its name.
    */
   public static Image loadImage(String resource) {
      Image img = null;

      try {
         img = Image.createImage(resource);
      } catch (Exception e) {
         System.out.println(resource + " Not Add!");
      }

      return img;
   }

   /**
    * Parses a sprite data resource: a header of counts and value widths, then names, modules of
    * five values, frames with optional boxes and parts of four values, and animations as frame and
    * duration pairs with optional extras. On any failure it prints the name and returns what was
    * built so far.
    */
   private static SpriteData loadSpriteData(String resource) {
      SpriteData data = null;

      try {
         data = new SpriteData();
         DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream(resource));
         // Header order: name count, module value width, module count, box value width, frame
         // count, part value width, animation frame value width, animation count and extra value
         // width. Each width is a readValue type: 0 byte, 1 short, anything else int.
         int nameCount = readValue(stream, 0, true);
         int moduleValueType = readValue(stream, 0, true);
         int moduleCount = readValue(stream, 1, true);
         int boxValueType = readValue(stream, 0, true);
         int frameCount = readValue(stream, 1, true);
         int partValueType = readValue(stream, 0, true);
         int animFrameValueType = readValue(stream, 0, true);
         int animCount = readValue(stream, 1, true);
         int extraValueType = readValue(stream, 0, true);
         data.names = new String[nameCount];

         for (int i = 0; i < nameCount; i++) {
            data.names[i] = stream.readUTF();
         }

         // Five values per module: image slot, source x, source y, width and height, in the order
         // drawSprite reads them.
         data.modules = new short[moduleCount * 5];

         for (int i = 0; i < moduleCount * 5; i++) {
            data.modules[i] = (short) readValue(stream, moduleValueType, true);
         }

         data.frames = new short[frameCount][];
         data.highBoxes = new short[frameCount][];
         data.lowBoxes = new short[frameCount][];

         for (int i = 0; i < frameCount; i++) {
            // In the frame flags, a nonzero high nibble means four box values follow for highBoxes. A
            // nonzero low nibble means four follow for lowBoxes. Boxes that are absent stay zero.
            int flags = readValue(stream, 0, false);
            data.highBoxes[i] = new short[4];
            data.lowBoxes[i] = new short[4];
            if ((flags >> 4 & 0xff) > 0) {
               for (int j = 0; j < 4; j++) {
                  data.highBoxes[i][j] = (short) readValue(stream, boxValueType, false);
               }
            }

            if ((flags & 0xf) > 0) {
               for (int j = 0; j < 4; j++) {
                  data.lowBoxes[i][j] = (short) readValue(stream, boxValueType, false);
               }
            }

            // The part count is an unsigned short; each part's first value (flags) is an unsigned
            // byte and the other three are signed values of the part width.
            int partCount = readValue(stream, 1, true);
            data.frames[i] = new short[partCount * 4];

            // each part is flags, module index, x offset, y offset
            for (int j = 0; j < partCount * 4; j++) {
               if (j % 4 == 0) {
                  data.frames[i][j] = (short) readValue(stream, 0, true);
               } else {
                  data.frames[i][j] = (short) readValue(stream, partValueType, false);
               }
            }
         }

         data.animations = new short[animCount][];
         data.animationLengths = new byte[animCount];
         data.animationExtras = new byte[animCount * 4];

         for (int i = 0; i < animCount; i++) {
            // Each animation step stores a frame index and a duration, interleaved; the duration
            // is a signed byte and the step count goes to animationLengths.
            int frames = readValue(stream, 1, false);
            data.animationLengths[i] = (byte) frames;
            data.animations[i] = new short[frames * 2];

            for (int j = 0; j < frames; j++) {
               data.animations[i][j * 2] = (short) readValue(stream, animFrameValueType, false);
               data.animations[i][j * 2 + 1] = (short) readValue(stream, 0, false);
            }

            // A nonzero byte means four extras follow; otherwise this animation's four slots stay
            // zero.
            if (readValue(stream, 0, false) != 0) {
               for (int j = 0; j < 4; j++) {
                  data.animationExtras[i * 4 + j] = (byte) readValue(stream, extraValueType, false);
               }
            }
         }

         stream.close();
         System.gc();
         return data;
      } catch (Exception e) {
         System.out.println("IOException " + resource);
      }

      return data;
   }

   /**
    * Reads one value: type 0 a byte, type 1 a short, any other type an int; unsigned applies only
    * to the byte and short forms.
    */
   private static int readValue(DataInputStream dataInputStream, int type, boolean unsigned) throws IOException {
      if (type == 0) {
         if (unsigned) {
            return dataInputStream.readUnsignedByte();
         }
         return dataInputStream.readByte();
      }

      if (type == 1) {
         if (unsigned) {
            return dataInputStream.readUnsignedShort();
         }
         return dataInputStream.readShort();
      }

      return dataInputStream.readInt();
   }

   /**
    * Drops references to screen images, menus, players and cached sprites and empties properties
    * and events before the next screen loads.
    */
   private void releaseResources() {
      this.gameMap = null;
      this.logoImage = null;
      this.mainBgImage = null;
      this.mainFgImage = null;
      this.soundImage = null;
      this.mainMenuTextImage = null;
      this.mainMenuFgImage = null;
      this.pressKeyImage = null;
      this.mainMenuSoundImage = null;
      this.selectPlayerBgImage = null;
      this.selectBgImage = null;
      this.selectPlayerPoint = null;
      this.gameWinImage = null;
      this.gameOverImage = null;
      this.helpImage = null;
      this.selectMapFgImages = null;
      this.uiBgUpImage = null;
      this.uiFgUpImage = null;
      this.uiPointImage = null;
      this.uiBgDownImage = null;
      this.confirmImage = null;
      this.confirmPointImage = null;
      this.bankMenuBgImage = null;
      this.bankBgImage = null;
      this.moneyNumImage = null;
      this.bankPointImage = null;
      this.shopBgImage = null;
      this.goodsImages = null;
      this.cardMenuBgImage = null;
      this.selectPlayerFgImage = null;
      this.selectMapBgImage = null;
      this.selectMapFgImage = null;
      this.properties.removeAllElements();
      this.events.removeAllElements();
      players = null;
      this.mainMenu = null;
      this.selectPlayerMenu = null;
      this.cardPreviewImage = null;
      this.messageBgImage = null;
      this.cardUseImages = null;
      this.playerIconImages = null;
      this.sayBgImage = null;
      clearResourceCache();
      System.gc();
   }

   /**
    * Clears to black, then draws the current state. DirectGraphics is fetched from this Graphics
    * on each paint for drawSprite.
    */
   public final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setFont(defaultFont);
      directGraphics = DirectUtils.getDirectGraphics(g);

      try {
         switch (gameState) {
            case 1:
               g.setColor(16777215);
               g.fillRect(0, 0, screenWidth, screenHeight);
               if (this.logoImage == null) {
                  return;
               }

               // The logo shows only during the first two seconds; afterwards the white screen
               // stays until run() moves on.
               if (this.introTicks < 1) {
                  g.drawImage(this.logoImage, (screenWidth - this.logoImage.getWidth()) / 2, (screenHeight - this.logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                  return;
               }
               break;
            case 2:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               g.drawImage(this.loadingImage, 10, screenHeight - 60, Graphics.TOP | Graphics.LEFT);
               return;
            case 3:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               g.drawImage(this.soundImage, (screenWidth - this.soundImage.getWidth()) / 2, 60, Graphics.TOP | Graphics.LEFT);
               // selectImage is a strip of 23×22 soft key labels; here cell 0 goes bottom left and
               // cell 1 bottom right, while other screens use cell 2 on the right.
               drawClipped(g, this.selectImage, 0, screenHeight - this.selectImage.getHeight(), 0, 0, 23, 22);
               drawClipped(g, this.selectImage, screenWidth - 23, screenHeight - this.selectImage.getHeight(), 23, 0, 23, 22);
               return;
            case 4:
            case 11:
               g.drawImage(this.mainBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               // Counted per paint; keyPressed ignores keys on the title until it reaches 8.
               this.animTick++;
               g.drawImage(this.mainFgImage, (screenWidth - this.mainFgImage.getWidth()) / 2, 3, Graphics.TOP | Graphics.LEFT);
               // The prompt blinks: it shows when animTick mod 10 is 3..9, seven paints of every
               // ten.
               if (gameState == 4 && this.animTick % 10 > 2) {
                  g.drawImage(this.pressKeyImage, (screenWidth - this.pressKeyImage.getWidth()) / 2, screenHeight - this.pressKeyImage.getHeight() - 20, Graphics.TOP | Graphics.LEFT);
               }

               if (gameState == 11) {
                  int menuY = screenHeight / 2 + 30;
                  g.drawImage(this.mainMenuFgImage, (screenWidth - this.mainMenuFgImage.getWidth()) / 2, menuY, Graphics.TOP | Graphics.LEFT);
                  int textX = (screenWidth - this.mainMenuTextImage.getWidth()) / 2;
                  int currentIndex = this.mainMenu.getIndex();
                  // Three-row carousel of previous, current and next item, wrapping at both ends.
                  // Each item is a 13-pixel row of mainMenuTextImage, so item 2 comes from source
                  // y 26.
                  int prevIndex = currentIndex - 1;
                  int nextIndex = currentIndex + 1;
                  if (prevIndex < 0) {
                     prevIndex = this.mainMenu.rowCount - 1;
                  }

                  if (nextIndex > this.mainMenu.rowCount - 1) {
                     nextIndex = 0;
                  }

                  drawClipped(g, this.mainMenuTextImage, textX, menuY + 8, 0, prevIndex * 13, 49, 13);
                  drawClipped(g, this.mainMenuTextImage, textX, menuY + 25, 0, currentIndex * 13, 49, 13);
                  drawClipped(g, this.mainMenuTextImage, textX, menuY + 43, 0, nextIndex * 13, 49, 13);
                  // Item 1 is the sound toggle; a 13-pixel column of mainMenuSoundImage chosen by
                  // muted is drawn on whichever row shows it.
                  if (prevIndex == 1) {
                     drawClipped(g, this.mainMenuSoundImage, textX + 34, menuY + 8, (muted ? 1 : 0) * 13, 0, 13, 49);
                  }

                  if (currentIndex == 1) {
                     drawClipped(g, this.mainMenuSoundImage, textX + 34, menuY + 25, (muted ? 1 : 0) * 13, 0, 13, 49);
                  }

                  if (nextIndex == 1) {
                     drawClipped(g, this.mainMenuSoundImage, textX + 34, menuY + 43, (muted ? 1 : 0) * 13, 0, 13, 49);
                     return;
                  }
               }
               break;
            case 5:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               g.drawImage(this.helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               this.helpMenu.paint(g);
               drawClipped(g, this.selectImage, screenWidth - 23, screenHeight - this.selectImage.getHeight(), 46, 0, 23, 22);
               return;
            case 6: {
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               int menuX = (screenWidth - this.systemMenuBgImage.getWidth()) / 2;
               int menuY = (screenHeight - this.systemMenuBgImage.getHeight()) / 2;
               g.drawImage(this.systemMenuBgImage, menuX, menuY, Graphics.TOP | Graphics.LEFT);
               // Sound icon cell by muted, and a pointer moved 30 pixels per menu item.
               drawClipped(g, this.systemSoundImage, menuX + 95, menuY + 53, (muted ? 1 : 0) * 20, 0, 20, 20);
               g.drawImage(this.systemPointImage, menuX + 10, menuY + 25 + this.systemMenu.getIndex() * 30, Graphics.TOP | Graphics.LEFT);
               drawClipped(g, this.selectImage, 0, screenHeight - this.selectImage.getHeight(), 0, 0, 23, 22);
               drawClipped(g, this.selectImage, screenWidth - 23, screenHeight - this.selectImage.getHeight(), 46, 0, 23, 22);
               return;
            }
            case 7:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               g.drawImage(this.pauseImage, (screenWidth - this.pauseImage.getWidth()) / 2, (screenHeight - this.pauseImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
               drawClipped(g, this.selectImage, screenWidth - 23, screenHeight - this.selectImage.getHeight(), 46, 0, 23, 22);
               return;
            case 9:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24: {
               this.gameMap.draw(g);
               // plots and players are drawn in order of their y position so lower sprites overlap higher ones
               int[] plotYs = new int[this.properties.size()];
               int[] plotOrder = new int[this.properties.size()];

               for (int i = 0; i < plotYs.length; i++) {
                  plotYs[i] = ((LandPlot) this.properties.elementAt(i)).y;
                  plotOrder[i] = i;
               }

               for (int i = 0; i < plotYs.length - 1; i++) {
                  int minY = plotYs[i];
                  int minIndex = plotOrder[i];
                  int minPos = i;

                  for (int j = i + 1; j < plotYs.length; j++) {
                     if (plotYs[j] < minY) {
                        minY = plotYs[j];
                        minIndex = plotOrder[j];
                        minPos = j;
                     }
                  }

                  plotYs[minPos] = plotYs[i];
                  plotYs[i] = minY;
                  plotOrder[minPos] = plotOrder[i];
                  plotOrder[i] = minIndex;
               }

               for (int i = 0; i < plotOrder.length; i++) {
                  this.drawPlot(g, (LandPlot) this.properties.elementAt(plotOrder[i]));
               }

               int[] playerYs = new int[players.length];
               int[] playerOrder = new int[players.length];

               for (int i = 0; i < playerYs.length; i++) {
                  playerYs[i] = players[i].posY;
                  playerOrder[i] = i;
               }

               for (int i = 0; i < playerYs.length - 1; i++) {
                  int minY = playerYs[i];
                  int minIndex = playerOrder[i];
                  int minPos = i;

                  for (int j = i + 1; j < playerYs.length; j++) {
                     if (playerYs[j] < minY) {
                        minY = playerYs[j];
                        minIndex = playerOrder[j];
                        minPos = j;
                     }
                  }

                  playerYs[minPos] = playerYs[i];
                  playerYs[i] = minY;
                  playerOrder[minPos] = playerOrder[i];
                  playerOrder[i] = minIndex;
               }

               for (int i = 0; i < playerOrder.length; i++) {
                  Player player = players[playerOrder[i]];
                  // Seats are drawn in map coordinates shifted by the camera, with a fixed offset
                  // of (16, 22) inside their tile.
                  this.drawPlayer(g, player, player.posX - this.gameMap.cameraX + 16, player.posY - this.gameMap.cameraY + 22);
               }

               if (this.dice.visible) {
                  this.drawPlayer(g, this.dice, this.dice.posX, this.dice.posY);
               }

               // Buy prompt: text and price centred in the confirm box and a pointer 69 pixels per
               // choice; each paint lowers buyTimer, which paces computer seats.
               if (gameState == 15) {
                  int boxX = (screenWidth - this.confirmImage.getWidth()) / 2;
                  int boxY = (screenHeight - this.confirmImage.getHeight()) / 2;
                  String price = this.tollPrices[this.gameMap.getPlotType(players[this.currentPlayer].posX, players[this.currentPlayer].posY) - 5] + "\u5143";
                  g.drawImage(this.confirmImage, boxX, boxY, Graphics.TOP | Graphics.LEFT);
                  g.setColor(16777215);
                  g.drawString(this.popupText, (screenWidth - g.getFont().stringWidth(this.popupText)) / 2, boxY + 15, Graphics.TOP | Graphics.LEFT);
                  g.drawString(price, (screenWidth - g.getFont().stringWidth(price)) / 2 - 5, boxY + 40, Graphics.TOP | Graphics.LEFT);
                  g.drawImage(this.confirmPointImage, boxX + 41 + this.buyLandMenu.getIndex() * 69, boxY + 85, Graphics.TOP | Graphics.LEFT);
                  this.buyTimer--;
               }

               if (gameState == 16) {
                  int boxX = (screenWidth - this.confirmImage.getWidth()) / 2;
                  int boxY = (screenHeight - this.confirmImage.getHeight()) / 2;
                  String price = this.tollPrices[this.gameMap.getPlotType(players[this.currentPlayer].posX, players[this.currentPlayer].posY) - 5] + "\u5143";
                  g.drawImage(this.confirmImage, boxX, boxY, Graphics.TOP | Graphics.LEFT);
                  g.setColor(16777215);
                  g.drawString(this.popupText, (screenWidth - g.getFont().stringWidth(this.popupText)) / 2, boxY + 15, Graphics.TOP | Graphics.LEFT);
                  g.drawString(price, (screenWidth - g.getFont().stringWidth(price)) / 2, boxY + 40, Graphics.TOP | Graphics.LEFT);
                  g.drawImage(this.confirmPointImage, boxX + 36 + this.upgradeMenu.getIndex() * 69, boxY + 75, Graphics.TOP | Graphics.LEFT);
                  this.buyTimer--;
               }

               int topX = screenWidth - this.uiBgUpImage.getWidth();
               g.drawImage(this.uiBgUpImage, topX, 0, Graphics.TOP | Graphics.LEFT);

               // Action bar: one 22×24 icon cell per column; on the human's turn the selected one
               // sits 5 pixels lower and gets the pointer.
               for (int i = 0; i < actionMenu.columnCount; i++) {
                  if (i == actionMenu.getIndex() && players[this.currentPlayer].characterId == this.humanId) {
                     drawClipped(g, this.uiFgUpImage, topX + 30 + i * 30, 9, i * 22, 0, 22, 24);
                  } else {
                     drawClipped(g, this.uiFgUpImage, topX + 30 + i * 30, 4, i * 22, 0, 22, 24);
                  }
               }

               if (actionMenu.getIndex() != -1 && players[this.currentPlayer].characterId == this.humanId) {
                  g.drawImage(this.uiPointImage, topX + 40 + actionMenu.getIndex() * 30, 20, Graphics.TOP | Graphics.LEFT);
               }

               int bottomY = screenHeight - this.uiBgDownImage.getHeight();
               g.drawImage(this.uiBgDownImage, 0, bottomY, Graphics.TOP | Graphics.LEFT);
               // Bottom panel: the current seat's sprite frame 9 and its cash and deposit as digit
               // images.
               drawSprite(g, players[this.currentPlayer].sprite, 23, bottomY + 45, 9, false, false);
               drawNumber(g, this.moneyNumImage, String.valueOf(players[this.currentPlayer].cash), 98, bottomY + 12, 7, 0);
               drawNumber(g, this.moneyNumImage, String.valueOf(players[this.currentPlayer].deposit), 98, bottomY + 35, 7, 0);
               // Bank choice box sits 40 pixels left of centre with a pointer 18 pixels per entry.
               if (gameState == 18) {
                  int boxX = (screenWidth - this.bankMenuBgImage.getWidth()) / 2 - 40;
                  int boxY = (screenHeight - this.bankMenuBgImage.getHeight()) / 2;
                  g.drawImage(this.bankMenuBgImage, boxX, boxY, Graphics.TOP | Graphics.LEFT);
                  g.drawImage(this.uiPointImage, boxX + 45, boxY + 15 + this.bankMenu.getIndex() * 18, Graphics.TOP | Graphics.LEFT);
               }

               if (gameState == 19) {
                  int boxX = (screenWidth - this.bankBgImage.getWidth()) / 2;
                  int boxY = (screenHeight - this.bankBgImage.getHeight()) / 2;
                  g.drawImage(this.bankBgImage, boxX, boxY, Graphics.TOP | Graphics.LEFT);
                  drawNumber(g, this.moneyNumImage, String.valueOf(this.bankBalance), boxX + 40, boxY + 55, 7, 1);
                  // The amount shows as seven padded digits, and the cursor moves 8 pixels per
                  // digit, one 7-pixel glyph plus the spacing of 1.
                  drawNumber(g, this.moneyNumImage, padNumber(this.digitsToValue(this.bankAmounts)), boxX + 35, boxY + 25, 7, 1);
                  g.drawImage(this.bankPointImage, boxX + 36 + this.bankCursor * 8, boxY + 19, Graphics.TOP | Graphics.LEFT);
               }

               if (gameState == 20) {
                  g.drawImage(this.shopBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                  // Shop carousel: previous, current and next goods with price and picked count,
                  // rows 30 pixels apart, wrapping at the ends, plus the current cash.
                  int currentIndex = this.shopMenu.getIndex();
                  int prevIndex = currentIndex - 1;
                  int nextIndex = currentIndex + 1;
                  if (prevIndex < 0) {
                     prevIndex = this.goodsImages.length - 1;
                  }

                  if (nextIndex > this.goodsImages.length - 1) {
                     nextIndex = 0;
                  }

                  g.drawImage(this.goodsImages[prevIndex], 67, 114, Graphics.TOP | Graphics.LEFT);
                  drawNumber(g, this.moneyNumImage, String.valueOf(this.goodsPrices[prevIndex]), 112, 130, 7, 0);
                  drawNumber(g, this.moneyNumImage, String.valueOf(this.goodsCounts[prevIndex]), 156, 130, 7, 0);
                  g.drawImage(this.goodsImages[currentIndex], 67, 144, Graphics.TOP | Graphics.LEFT);
                  drawNumber(g, this.moneyNumImage, String.valueOf(this.goodsPrices[currentIndex]), 112, 160, 7, 0);
                  drawNumber(g, this.moneyNumImage, String.valueOf(this.goodsCounts[currentIndex]), 156, 160, 7, 0);
                  g.drawImage(this.goodsImages[nextIndex], 67, 174, Graphics.TOP | Graphics.LEFT);
                  drawNumber(g, this.moneyNumImage, String.valueOf(this.goodsPrices[nextIndex]), 112, 190, 7, 0);
                  drawNumber(g, this.moneyNumImage, String.valueOf(this.goodsCounts[nextIndex]), 156, 190, 7, 0);
                  drawNumber(g, this.moneyNumImage, String.valueOf(players[this.currentPlayer].cash), 138, 83, 7, 1);
               }

               if (gameState == 21) {
                  int boxX = (screenWidth - this.cardMenuBgImage.getWidth()) / 2;
                  int boxY = (screenHeight - this.cardMenuBgImage.getHeight()) / 2;
                  g.drawImage(this.cardMenuBgImage, boxX, boxY, Graphics.TOP | Graphics.LEFT);
                  // The selected card's image, how many are held and its name.
                  GoodsEntry entry = (GoodsEntry) players[this.currentPlayer].goods.elementAt(this.cardListMenu.getIndex());
                  g.drawImage(this.goodsImages[entry.type], boxX + 28, boxY + 25, Graphics.TOP | Graphics.LEFT);
                  drawNumber(g, this.moneyNumImage, String.valueOf(entry.count), boxX + 58, boxY + 44, 7, 0);
                  g.setColor(16777215);
                  g.drawString(this.cardNames[entry.type], boxX + 10, boxY + 56, Graphics.TOP | Graphics.LEFT);
               }

               if (gameState == 22) {
                  int rowHeight = this.cardUseImages[0].getHeight();
                  int listX = (screenWidth - this.cardUseImages[0].getWidth()) / 2;
                  // Target rows are centred as a block; the selected row uses the second image and
                  // each row shows its seat's cell from the name strip, with the same row-to-seat
                  // mapping as onMenuSelect.
                  int listY = (screenHeight - rowHeight * this.cardUseCount) / 2;

                  for (int i = 0; i < this.cardUseMenu.rowCount; i++) {
                     if (i == this.cardUseMenu.getIndex()) {
                        g.drawImage(this.cardUseImages[1], listX, listY + i * rowHeight, Graphics.TOP | Graphics.LEFT);
                     } else {
                        g.drawImage(this.cardUseImages[0], listX, listY + i * rowHeight, Graphics.TOP | Graphics.LEFT);
                     }

                     Player target;
                     if (this.cardUseCount == 3) {
                        target = players[i];
                     } else {
                        target = players[i + 1];
                     }

                     drawClipped(g, this.cardUseImages[2], (screenWidth - this.cardUseImages[2].getWidth()) / 2, listY + 7 + i * rowHeight, 0, target.characterId * 13, 25, 13);
                  }
               }

               if (gameState == 17) {
                  // The timer counts down here, once per paint, so a timer of 20 shows the message
                  // for 21 paints and ends it on the next.
                  if (this.messageTimer-- < 0) {
                     this.endMessage();
                     return;
                  }

                  int messageY = screenHeight / 2 - 30;
                  // A card preview pushes the message box below it.
                  if (this.cardPreviewImage != null) {
                     g.drawImage(this.cardPreviewImage, (screenWidth - this.cardPreviewImage.getWidth()) / 2, 30, Graphics.TOP | Graphics.LEFT);
                     messageY = 30 + this.cardPreviewImage.getHeight() + 5;
                  }

                  g.drawImage(this.messageBgImage, 0, messageY, Graphics.TOP | Graphics.LEFT);
                  g.setColor(16777215);
                  g.drawString(this.messageText, 5, messageY + 6, Graphics.TOP | Graphics.LEFT);
               }

               // The bubble waits until the map is ready, then counts its timer down like a
               // message and ends through endDialogue. The portrait index is seat × 2 + status, so
               // status picks one of the seat's two portraits; lines are 20 pixels apart.
               if (gameState == 24 && this.gameMap.ready) {
                  if (this.messageTimer-- < 0) {
                     this.endDialogue();
                     return;
                  }

                  int iconY = screenHeight / 2 - 50;
                  int iconIndex = this.focusPlayer.startIndex * 2 + this.focusPlayer.status;
                  g.drawImage(this.playerIconImages[iconIndex], 0, iconY, Graphics.TOP | Graphics.LEFT);
                  int sayY = screenHeight / 2 - 50 + this.playerIconImages[iconIndex].getHeight();
                  g.drawImage(this.sayBgImage, 0, sayY, Graphics.TOP | Graphics.LEFT);
                  g.setColor(16777215);

                  for (int i = 0; i < this.messageLines.length; i++) {
                     g.drawString(this.messageLines[i], 5, sayY + 6 + i * 20, Graphics.TOP | Graphics.LEFT);
                  }
                  return;
               }
               break;
            }
            case 10: {
               g.drawImage(this.selectBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               g.drawImage(this.selectMapBgImage, (screenWidth - this.selectMapBgImage.getWidth()) / 2, 10, Graphics.TOP | Graphics.LEFT);
               g.drawImage(this.selectMapFgImage, (screenWidth - this.selectMapFgImage.getWidth()) / 2, 40, Graphics.TOP | Graphics.LEFT);
               int mapSelected = this.selectMapMenu.getIndex();
               g.drawImage(this.selectMapFgImages[mapSelected], (screenWidth - this.selectMapFgImages[mapSelected].getWidth()) / 2, 55, Graphics.TOP | Graphics.LEFT);
               drawClipped(g, this.selectMapPointImage, (screenWidth - this.selectMapFgImage.getWidth()) / 2 - 20, 85, 0, 0, 11, 14);
               drawClipped(g, this.selectMapPointImage, (screenWidth - this.selectMapFgImage.getWidth()) / 2 + 9 + this.selectMapFgImage.getWidth(), 85, 11, 0, 11, 14);
               g.setColor(16777215);
               g.drawString(this.mapNames[mapSelected], (screenWidth - g.getFont().stringWidth(this.mapNames[mapSelected])) / 2, screenHeight - 50, Graphics.TOP | Graphics.LEFT);
               return;
            }
            case 12: {
               g.drawImage(this.selectBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               g.drawImage(this.selectPlayerBgImage, (screenWidth - this.selectPlayerBgImage.getWidth()) / 2, 20, Graphics.TOP | Graphics.LEFT);
               g.drawImage(this.selectPlayerFgImage, (screenWidth - this.selectPlayerFgImage.getWidth()) / 2, 70, Graphics.TOP | Graphics.LEFT);
               int playerSelected = this.selectPlayerMenu.getIndex();
               g.drawImage(this.selectPlayerPoint, 55 + playerSelected * 33, 120, Graphics.TOP | Graphics.LEFT);
               g.setColor(16777215);
               g.drawString(this.characterNames[playerSelected], (screenWidth - g.getFont().stringWidth(this.characterNames[playerSelected])) / 2, screenHeight - 50, Graphics.TOP | Graphics.LEFT);
               return;
            }
            case 13:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               g.drawImage(this.gameOverImage, (screenWidth - this.gameOverImage.getWidth()) / 2, 60, Graphics.TOP | Graphics.LEFT);
               return;
            case 14:
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               g.drawImage(this.gameWinImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               return;
            case 25:
               this.settingsScreen.paint(g);
               return;
            default:
               return;
         }
      } catch (Exception e) {
         // Any exception while drawing is shown as red text at the top left.
         g.setColor(16711680);
         g.drawString(e.toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Plays animation stateIndex + animOffset from its first frame but records the unshifted index
    * in state, so checks such as state <= 3 and the dice cycle behave the same while a stun offset
    * is active.
    */
   private void setAnimation(Player player, int stateIndex) {
      setAnimationFrame(player, stateIndex + player.animOffset, true);
      player.state = stateIndex;
   }

   /**
    * Draws the width × height cell at (srcX, srcY) of img at (x, y) by clipping to the target and
    * shifting the image, then resets the clip to the full screen.
    */
   private static void drawClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int width, int height) {
      g.setClip(x, y, width, height);
      g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Draws a string of decimal digits from a strip of digitWidth-wide glyphs ordered 0..9, each
    * clipped to one glyph. For example '3' at width 7 draws the strip shifted 21 pixels left. The
    * caller's clip is restored afterwards.
    */
   private static void drawNumber(Graphics g, Image digits, String text, int x, int y, int digitWidth, int spacing) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();

      for (int i = 0; i < text.length(); i++) {
         int digit = text.charAt(i) - '0';
         int digitX = i * (digitWidth + spacing) + x;
         g.setClip(digitX, y, digitWidth, digits.getHeight());
         g.drawImage(digits, digitX - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Sum of the font's per-character widths.
    */
   public static int textWidth(String text, Font font) {
      int width = 0;

      for (int i = 0; i < text.length(); i++) {
         width += font.charWidth(text.charAt(i));
      }

      return width;
   }

   /**
    * Wraps text to maxWidth pixels for the help and speech screens. Runs of ASCII letters stay
    * whole and move to a new line when they do not fit; every other character can break anywhere,
    * starting a new line once the current one has reached maxWidth. A newline with no pending word
    * ends the line. The last line is always added, so even empty text gives one line.
    */
   private static String[] wrapText(String text, int maxWidth, Font font) {
      Vector lines = new Vector();
      StringBuffer source = new StringBuffer(text);
      StringBuffer word = new StringBuffer();
      StringBuffer line = new StringBuffer();

      for (int i = 0; i < source.length(); i++) {
         char ch;
         if ((ch = source.charAt(i)) >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
            word.append(ch);
         } else if (ch == '\n') {
            if (word.length() != 0) {
               if (font.stringWidth(word.toString()) + font.stringWidth(line.toString()) > maxWidth) {
                  lines.addElement(line.toString());
                  // Deleting up to capacity clears the buffer, since capacity is never below
                  // length and delete stops at the end.
                  line.delete(0, line.capacity());
                  line.append(word.toString());
               } else {
                  line.append(word.toString());
               }

               word.delete(0, word.capacity());
            } else {
               lines.addElement(line.toString());
               line.delete(0, line.capacity());
            }
         } else if (ch == ' ') {
            if (word.length() != 0) {
               if (font.stringWidth(word.toString()) + font.stringWidth(line.toString()) > maxWidth) {
                  lines.addElement(line.toString());
                  line.delete(0, line.capacity());
                  line.append(word.toString());
               } else {
                  line.append(word.toString());
               }

               word.delete(0, word.capacity());
            } else {
               line.append(ch);
            }
         } else {
            if (word.length() != 0) {
               if (font.stringWidth(word.toString()) + font.stringWidth(line.toString()) > maxWidth) {
                  lines.addElement(line.toString());
                  line.delete(0, line.capacity());
                  line.append(word.toString());
               } else {
                  line.append(word.toString());
               }

               word.delete(0, word.capacity());
            } else if (font.stringWidth(line.toString()) >= maxWidth) {
               lines.addElement(line.toString());
               line.delete(0, line.capacity());
            }

            line.append(ch);
         }
      }

      lines.addElement(line.toString());
      line.delete(0, line.capacity());
      String[] result = new String[lines.size()];

      for (int i = 0; i < lines.size(); i++) {
         result[i] = (String) lines.elementAt(i);
      }

      return result;
   }

   /**
    * Draws a plot with the shared property sprite: animation level + owner seat × 4, restarted
    * only when it differs from the one last set, so consecutive plots with the same look keep one
    * running animation.
    */
   private void drawPlot(Graphics g, LandPlot plot) {
      int animation = plot.level + plot.indexOwner * 4;
      if (plot.sprite.state != animation) {
         this.setAnimation(plot.sprite, animation);
      }

      this.drawPlayer(g, plot.sprite, plot.x - this.gameMap.cameraX, plot.y - this.gameMap.cameraY);
   }

   /**
    * The class serves only to reach Class.getResourceAsStream, so path must be absolute.
    */
   public static DataInputStream openStream(String path) {
      return new DataInputStream(GameCanvas.class.getResourceAsStream(path));
   }

   /**
    * Close failures are ignored.
    */
   public static void closeStream(DataInputStream dis) {
      try {
         dis.close();
         System.gc();
      } catch (Exception e) {
      }
   }

   /**
    * Draws the current frame, then advances the animation one tick and stores whether it wrapped;
    * run() uses that flag for the dice cycle, so sprites animate only while drawn.
    */
   private void drawPlayer(Graphics g, Player player, int x, int y) {
      drawSprite(g, player.sprite, x, y, player.frame[0], false, false);
      if (animateEnabled) {
         player.animationFinished = advanceAnimation(player);
      }
   }

   /**
    * Draws one frame of a sprite. Its parts come in groups of four: flags, module index, x offset
    * and y offset. Each module is five shorts in modules: image slot, srcX, srcY, width and
    * height. The sprite data is loaded on demand, but the image is read straight from
    * resourceCache. The png entries must therefore already be loaded, as loadImagesFor does.
    */
   private static void drawSprite(Graphics g, int[] data, int x, int y, int frameIndex, boolean flipX, boolean flipY) {
      SpriteData sprite = (SpriteData) loadResource(data[data.length - 1]);
      short[] parts = sprite.frames[frameIndex];

      for (int i = 0; i < parts.length; i += 4) {
         int module = parts[i + 1] * 5;
         int flags = parts[i] & 0xff;
         short imageIndex = sprite.modules[module];
         short srcX = sprite.modules[module + 1];
         short srcY = sprite.modules[module + 2];
         short width = sprite.modules[module + 3];
         short height = sprite.modules[module + 4];
         // part flags: bit 0 mirrors horizontally, bit 1 vertically, bit 2 rotates
         boolean mirrorX = flipX ^ (flags & 1) != 0;
         boolean mirrorY = flipY ^ (flags & 2) != 0;
         boolean rotated = (flags & 4) != 0;
         int partX = flipX ? x - parts[i + 2] : x + parts[i + 2];
         int partY = flipY ? y - parts[i + 3] : y + parts[i + 3];
         short drawWidth = rotated ? height : width;
         short drawHeight = rotated ? width : height;
         // Rotated parts swap width and height; on a mirrored axis the part's origin moves to its
         // far edge so it stays in place.
         int drawX = partX - (mirrorX ^ rotated ? drawWidth : 0);
         int drawY = partY - (mirrorY ? drawHeight : 0);
         // Mirroring and rotation combine into one of drawRegion's eight transform codes: 0..3
         // unrotated, with 2 for a horizontal mirror plus 1 for a vertical one, and 4..7 rotated.
         int transformBase;
         int transformExtra;
         if (rotated) {
            transformBase = (mirrorX ? 0 : 1) + (mirrorY ? 2 : 0);
            transformExtra = 4;
         } else {
            transformBase = mirrorX ? 2 : 0;
            transformExtra = mirrorY ? 1 : 0;
         }

         // imageIndex is a slot in the sprite's own resource array, whose entry is the index of
         // the cached image.
         drawRegion(directGraphics, g, (Image) resourceCache[data[imageIndex]], srcX, srcY, width, height, transformBase + transformExtra, drawX, drawY, 0);
      }
   }

   /**
    * Advances a sprite's animation clock one tick. frame holds the drawn frame, the animation, the
    * step and the ticks spent on that step. When the ticks reach the step's duration the step
    * advances; past the last step it wraps to loopStart, or 0 when loopStart is -1, and returns
    * true. For example a step lasting 3 advances on every third call.
    */
   private static boolean advanceAnimation(Player player) {
      boolean finished = false;
      SpriteData current = getSpriteData(player.sprite);
      player.frame[3]++;
      if (player.frame[3] < current.animations[player.frame[1]][(player.frame[2] << 1) + 1]) {
         return false;
      }

      player.frame[2]++;
      if (player.frame[2] > current.animationLengths[player.frame[1]] - 1) {
         player.frame[2] = player.loopStart != -1 ? player.loopStart : 0;
         finished = true;
      }

      player.frame[0] = getFrameIndex(current, player.frame[1], player.frame[2]);
      player.frame[3] = 0;
      return finished;
   }

   /**
    * Frame indexes are stored in shorts read from bytes, so the mask reads them as 0..255.
    */
   private static int getFrameIndex(SpriteData data, int animIndex, int frameIndex) {
      return data.animations[animIndex][frameIndex << 1] & 0xff;
   }

   /**
    * Draws the width × height region at (srcX, srcY) of image at (x, y) after anchor adjustment,
    * using transform 0..7 as drawSprite builds it. Each case clips to the target, with width and
    * height swapped for the rotated codes 4..7, shifts the image so the source region lands in the
    * clip, and passes DirectGraphics its own manipulation value. The clip is reset to the origin
    * with the previous clip size.
    */
   public static void drawRegion(DirectGraphics dg, Graphics g, Image image, int srcX, int srcY, int width, int height,
         int transform, int x, int y, int anchor) {
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int[] offsets = calcOffsets(anchor, width, height);
      int drawX = x + offsets[0];
      int drawY = y + offsets[1];
      switch (transform) {
         case 0:
            g.setClip(drawX, drawY, width, height);
            dg.drawImage(image, drawX - srcX, drawY - srcY, 0, 0);
            break;
         case 1:
            g.setClip(drawX, drawY, width, height);
            dg.drawImage(image, drawX - srcX, drawY - (image.getHeight() - srcY - height), 0, 16384);
            break;
         case 2:
            g.setClip(drawX, drawY, width, height);
            dg.drawImage(image, drawX - (image.getWidth() - srcX - width), drawY - srcY, 0, 8192);
            break;
         case 3:
            g.setClip(drawX, drawY, width, height);
            dg.drawImage(image, drawX - (image.getWidth() - srcX - width), drawY - (image.getHeight() - srcY - height), 0, 180);
            break;
         case 4:
            g.setClip(drawX, drawY, height, width);
            dg.drawImage(image, drawX - srcY, drawY - srcX, 0, 8462);
            break;
         case 5:
            g.setClip(drawX, drawY, height, width);
            dg.drawImage(image, drawX - (image.getHeight() - srcY - height), drawY - srcX, 0, 270);
            break;
         case 6:
            g.setClip(drawX, drawY, height, width);
            dg.drawImage(image, drawX - srcY, drawY - (image.getWidth() - srcX - width), 0, 90);
            break;
         case 7:
            g.setClip(drawX, drawY, height, width);
            dg.drawImage(image, drawX - (image.getHeight() - srcY - height), drawY - (image.getWidth() - srcX - width), 0, 8282);
            break;
         default:
            g.setClip(drawX, drawY, width, height);
            dg.drawImage(image, drawX - srcX, drawY - srcY, 0, 0);
            break;
      }

      g.setClip(0, 0, clipWidth, clipHeight);
   }

   /**
    * Offsets for anchors written as sums of Graphics constants: HCENTER 1, VCENTER 2, LEFT 4,
    * RIGHT 8, TOP 16, BOTTOM 32. For example 33 (HCENTER plus BOTTOM) with a 20×10 region gives
    * {-10, -10}; values without a case, such as 0 or TOP plus LEFT, give no shift.
    */
   private static int[] calcOffsets(int anchor, int width, int height) {
      int offsetX = 0;
      int offsetY = 0;
      switch (anchor) {
         case 3:
            offsetX = width >> 1;
            offsetY = height >> 1;
            break;
         case 6:
            offsetY = height >> 1;
            break;
         case 10:
            offsetX = width;
            offsetY = height >> 1;
            break;
         case 17:
            offsetX = width >> 1;
            break;
         case 24:
            offsetX = width;
            break;
         case 33:
            offsetX = width >> 1;
            offsetY = height;
            break;
         case 36:
            offsetY = height;
            break;
         case 40:
            offsetX = width;
            offsetY = height;
            break;
         default:
            break;
      }

      return new int[]{-offsetX, -offsetY};
   }

   /**
    * Restarts an animation at step 0 unless it is already playing and force is false, and sets the
    * drawn frame from the first step.
    */
   private static void setAnimationFrame(Player player, int animation, boolean force) {
      if (animation != player.frame[1] || force) {
         player.frame[1] = animation;
         player.frame[2] = 0;
         player.frame[3] = 0;
         player.frame[0] = getSpriteData(player.sprite).animations[player.frame[1]][player.frame[2] << 1] & 0xff;
         player.animationFinished = false;
      }
   }

   /**
    * Fills characterChoices with the human's index followed by the two neighbouring character
    * indexes, wrapping at the ends of the selection menu. For example with a columnCount of 5,
    * index 0 gives {0, 4, 1}, index 4 gives {4, 0, 3} and index 2 gives {2, 3, 1}.
    */
   private void setCharacterChoices(int humanIndex) {
      this.characterChoices = new int[3];
      this.characterChoices[0] = humanIndex;
      if (humanIndex == 0) {
         this.characterChoices[1] = this.selectPlayerMenu.columnCount - 1;
         this.characterChoices[2] = humanIndex + 1;
         return;
      }

      if (humanIndex >= this.selectPlayerMenu.columnCount - 1) {
         this.characterChoices[1] = 0;
         this.characterChoices[2] = humanIndex - 1;
         return;
      }

      this.characterChoices[1] = humanIndex + 1;
      this.characterChoices[2] = humanIndex - 1;
   }
}
