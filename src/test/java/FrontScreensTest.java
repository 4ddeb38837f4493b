/*
 * Drives the main menu and the character and map choices, reached by answering the sound prompt
 * with the right soft key, so music starts muted.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class FrontScreensTest extends Harness {
   /**
    * Five entries in a column: UP from 0 wraps to 4, and two DOWNs reach 1, the sound entry. Its
    * select key unmutes and starts the music, then mutes again.
    */
   @Test
   public void titleKeyOpensMainMenuWhereSoundEntryToggles() throws Exception {
      toMainMenu();
      assertEquals(0, game.mainMenu.getIndex());
      press(UP);
      assertEquals(4, game.mainMenu.getIndex());
      press(DOWN, DOWN);
      assertEquals(1, game.mainMenu.getIndex());
      press(FIRE);
      assertFalse(GameCanvas.muted);
      assertEquals(Player.STARTED, game.music.player.getState());
      press(FIRE);
      assertTrue(GameCanvas.muted);
      assertNotEquals(Player.STARTED, game.music.player.getState());
   }

   /**
    * Entry 2 shows the controls text. The right soft key returns to the main menu with the cursor
    * at 0. Entry 3 shows the digit string, and FIRE or DOWN there stay in help.
    */
   @Test
   public void helpEntriesShowTheirTextsAndRightSoftKeyReturns() throws Exception {
      toMainMenu();
      press(DOWN, DOWN, FIRE);
      assertEquals(5, GameCanvas.gameState);
      assertTrue(String.join("", game.helpMenu.lines).startsWith("方向键/数字键2468"));
      press(RIGHT_SOFT);
      assertEquals(11, GameCanvas.gameState);
      assertEquals(0, game.mainMenu.getIndex());
      press(DOWN, DOWN, DOWN, FIRE);
      assertTrue(String.join("", game.helpMenu.lines).contains("000-00000000"));
      press(FIRE, DOWN);
      assertEquals(5, GameCanvas.gameState);
   }

   /**
    * Entry 4, one UP from 0, sets state -1 and the emulator drops the MIDlet.
    */
   @Test
   public void exitEndsTheMidlet() throws Exception {
      toMainMenu();
      press(UP, FIRE);
      Thread.sleep(300);
      assertEquals(-1, GameCanvas.gameState);
      assertNull(org.microemu.MIDletBridge.getMIDletContext(Main.midlet));
   }

   /**
    * Five characters wrap: LEFT from 0 gives 4, two RIGHTs give 1. characterChoices puts the human
    * first, with the two characters on either side of it around the ring. The right soft key steps
    * back from map select to player select, then to the title.
    */
   @Test
   public void playerSelectPicksNeighboursAsOpponentsAndGoesBack() throws Exception {
      toMainMenu();
      press(FIRE);
      waitState(12);
      press(LEFT);
      assertEquals(4, game.selectPlayerMenu.getIndex());
      press(RIGHT, RIGHT);
      assertEquals(1, game.selectPlayerMenu.getIndex());
      press(FIRE);
      assertEquals(1, game.humanId);
      assertArrayEquals(new int[]{1, 2, 0}, game.characterChoices);
      waitState(10);
      press(RIGHT_SOFT);
      waitState(12);
      press(FIRE);
      assertArrayEquals(new int[]{0, 4, 1}, game.characterChoices);
      waitState(10);
      press(LEFT, LEFT, LEFT);
      press(RIGHT_SOFT);
      waitState(12);
      press(RIGHT_SOFT);
      waitState(4);
   }

   /**
    * Map select wraps too; three RIGHTs from 4 reach 2, where character 4 starts on 9,2.
    */
   @Test
   public void mapSelectOpensTheChosenMap() throws Exception {
      toMainMenu();
      press(FIRE);
      waitState(12);
      press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
      waitState(10);
      press(LEFT);
      assertEquals(4, game.selectMapMenu.getIndex());
      press(RIGHT, RIGHT, RIGHT, FIRE);
      waitState(9);
      assertEquals(2, game.mapIndex);
      assertEquals(4, GameCanvas.players[0].characterId);
      assertEquals(9 * 32, GameCanvas.players[0].posX);
      assertEquals(2 * 32, GameCanvas.players[0].posY);
   }
}
