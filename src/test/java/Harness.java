import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator does and plays it through GameCanvas.keyPressed.
 */
abstract class Harness {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   static GameCanvas game;
   static String recordStores = "memory";

   static GameCanvas start(String rms) throws Exception {
      GameCanvas.gameState = -1;
      Thread.sleep(300);
      Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", rms, "--appclassloader", "system", "Main"});
      game = Main.midlet.canvas;
      // Frames are shortened to play faster; the game counts frames, not time, except for the logo.
      GameCanvas.frameDelay = 25;
      return game;
   }

   static void press(int... keys) throws InterruptedException {
      for (int key : keys) {
         game.keyPressed(key);
         Thread.sleep(150);
      }
   }

   static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
      long end = System.currentTimeMillis() + 30000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.gameState + ")");
         }
         Thread.sleep(20);
      }
   }

   static void waitState(int state) throws InterruptedException {
      waitFor("state " + state, () -> GameCanvas.gameState == state);
   }

   /** From a fresh start to the main menu, answering the sound prompt with the right soft key. */
   static void toMainMenu() throws Exception {
      start(recordStores);
      waitState(3);
      press(RIGHT_SOFT);
      waitState(4);
      waitFor("title frames", () -> game.animTick >= 8);
      press(FIRE);
      waitState(11);
   }

   /** Main menu, player select and map select, to the human's first turn on the board. */
   static void toBoard(int character, int map) throws Exception {
      toMainMenu();
      press(FIRE);
      waitState(12);
      for (int i = 0; i < character; i++) {
         press(RIGHT);
      }
      press(FIRE);
      waitState(10);
      for (int i = 0; i < map; i++) {
         press(RIGHT);
      }
      press(FIRE);
      waitState(9);
      waitFor("the human's turn", () -> game.gameMap.ready && game.currentPlayer == 0);
   }

   static Player human() {
      return GameCanvas.players[0];
   }

   /** A Random whose draw after the first skipped ones makes the dice give the number of steps. */
   static Random rolling(int skipped, int steps) {
      for (long seed = 0; ; seed++) {
         Random random = new Random(seed);
         for (int i = 0; i < skipped; i++) {
            random.nextInt();
         }
         if (Math.abs(random.nextInt() % 6) + 1 == steps) {
            return new Random(seed);
         }
      }
   }

   /** Puts the human on tile x,y facing direction and rolls the number of steps. */
   static void rollFrom(int x, int y, int direction, int steps) throws InterruptedException {
      human().posX = x * 32;
      human().posY = y * 32;
      human().direction = direction;
      waitFor("camera on the human", () -> game.gameMap.ready);
      game.random = rolling(0, steps);
      press(FIRE);
   }

   static void waitSettled() throws InterruptedException {
      waitFor("the walk to end", () -> human().moveSteps == 0 && human().getState() <= 3 && !game.dice.visible);
   }

   /** Gives a plot on tile x,y to the player. */
   static LandPlot own(Player owner, int x, int y) {
      LandPlot plot = new LandPlot();
      plot.tileType = game.gameMap.getPlotType(x * 32, y * 32);
      plot.plotId = game.gameMap.getPlotId(x * 32, y * 32);
      plot.ownerId = owner.characterId;
      plot.indexOwner = owner.startIndex;
      plot.sprite = game.propertySprite;
      plot.x = x * 32 + 16;
      plot.y = y * 32;
      game.properties.addElement(plot);
      return plot;
   }

   /** Confirms the purchase screen's pages until the board is back. */
   static void confirmPurchase() throws InterruptedException {
      waitState(25);
      long end = System.currentTimeMillis() + 20000;
      while (GameCanvas.gameState == 25 && System.currentTimeMillis() < end) {
         press(FIRE);
      }
   }
}
