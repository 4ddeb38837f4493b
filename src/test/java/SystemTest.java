/*
 * Tests the in-game system menu and pausing. Also tests the purchase screen, whose result is
 * stored in file-backed record stores and read back by a second JVM.
 */
import static org.junit.Assert.*;

import java.io.PrintStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class SystemTest extends Harness {
   /**
    * Music is muted from the sound prompt. Entry 1 of the system menu (state 6) unmutes, but the
    * music starts only when the board returns. Action-menu entry 2 opens the same menu, its entry
    * 0 closes it, and entry 2 goes to the title.
    */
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

   /**
    * The left soft key pauses (state 7) and stops the music; other keys leave it paused. Covering
    * the screen with another Displayable also pauses, and resuming then lands in the system menu
    * with the music still off.
    */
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

   /**
    * The human's second turn is the fourth roll, after its first and two opponents'. It opens the
    * purchase screen (state 25) instead of the dice. Confirming sets saveData[0] to 1, and the
    * next select key rolls.
    */
   @Test
   public void fourthRollAsksForPurchaseOnceAndTheRecordIsReadAtTheNextStart() throws Exception {
      String home = Files.createTempDirectory("home").toString();
      System.setProperty("user.home", home);
      recordStores = "file";
      toBoard(0, 0);
      rollFrom(12, 7, 2, 1);
      waitState(15);
      press(RIGHT, FIRE);
      waitFor("the human's second turn", () -> game.currentPlayer == 0 && GameCanvas.gameState == 9 && game.gameMap.ready);
      press(FIRE);
      assertEquals(25, GameCanvas.gameState);
      assertFalse(game.dice.visible);
      confirmPurchase();
      assertEquals(9, GameCanvas.gameState);
      assertEquals(1, StartScreen.saveData[0]);
      press(FIRE);
      assertTrue(game.dice.visible);

      assertEquals("saveData 1", startAgain(home));
   }

   /** Starts the game in a new JVM on the same record stores and tells what StartScreen read. */
   static String startAgain(String home) throws Exception {
      // Runs this class's main with the same classpath and home. Stdout is read to the end before
      // waitFor, so a full pipe cannot stall the child.
      Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + home,
         "-cp", System.getProperty("java.class.path"), "SystemTest").redirectError(ProcessBuilder.Redirect.INHERIT).start();
      String out = new String(process.getInputStream().readAllBytes(), "UTF-8").trim();
      process.waitFor();
      return out;
   }

   /** The second start: the emulator's own output goes to stderr, the answer to stdout. */
   public static void main(String[] args) throws Exception {
      // Emulator output is moved to stderr so the parent reads one answer line. System.exit ends
      // the JVM without waiting for the game's threads.
      PrintStream answer = System.out;
      System.setOut(System.err);
      start("file");
      answer.println("saveData " + StartScreen.saveData[0]);
      System.exit(0);
   }
}
