import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class SystemTest extends Harness {
   @Test
   public void systemMenuTogglesSoundAndClosesWithRightSoftKey() throws Exception {
      toBoard(0, 0);
      press(RIGHT_SOFT);
      assertEquals(6, GameCanvas.gameState);
      press(DOWN, FIRE);
      assertFalse(GameCanvas.muted);
      assertNotEquals(Player.STARTED, game.music.player.getState());
      press(RIGHT_SOFT);
      assertEquals(9, GameCanvas.gameState);
      assertEquals(Player.STARTED, game.music.player.getState());
      press(RIGHT, RIGHT, FIRE);
      assertEquals(6, GameCanvas.gameState);
      press(FIRE);
      assertEquals(9, GameCanvas.gameState);
      press(RIGHT_SOFT, DOWN, DOWN, FIRE);
      waitState(4);
   }

   @Test
   public void pauseWaitsForRightSoftKeyAndResumesMusicUnlessOverSystemMenu() throws Exception {
      toBoard(0, 0);
      press(RIGHT_SOFT, DOWN, FIRE, RIGHT_SOFT);
      press(LEFT_SOFT);
      assertEquals(7, GameCanvas.gameState);
      assertNotEquals(Player.STARTED, game.music.player.getState());
      press(FIRE, LEFT_SOFT, UP);
      assertEquals(7, GameCanvas.gameState);
      press(RIGHT_SOFT);
      assertEquals(9, GameCanvas.gameState);
      assertEquals(Player.STARTED, game.music.player.getState());

      press(RIGHT_SOFT);
      Display.getDisplay(Main.midlet).setCurrent(new Form("other"));
      waitState(7);
      Display.getDisplay(Main.midlet).setCurrent(game);
      press(RIGHT_SOFT);
      assertEquals(6, GameCanvas.gameState);
      assertNotEquals(Player.STARTED, game.music.player.getState());
   }

   @Test
   public void fourthRollAsksForPurchaseOnceAndTheRecordIsReadAtTheNextStart() throws Exception {
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
      recordStores = "file";
      toBoard(0, 0);
      rollFrom(12, 7, 2, 1);
      waitState(15);
      press(RIGHT, FIRE);
      waitFor("the human's second turn", () -> game.currentPlayer == 0 && GameCanvas.gameState == 9 && game.gameMap.ready);
      press(FIRE);
      assertEquals(25, GameCanvas.gameState);
      assertFalse(game.cursorPlayer.visible);
      confirmPurchase();
      assertEquals(9, GameCanvas.gameState);
      assertEquals(1, StartScreen.saveData[0]);
      press(FIRE);
      assertTrue(game.cursorPlayer.visible);

      // A new process would start with nothing saved in memory: only the record can set it.
      StartScreen.saveData[0] = 0;
      toBoard(0, 0);
      assertEquals(1, StartScreen.saveData[0]);
   }
}
