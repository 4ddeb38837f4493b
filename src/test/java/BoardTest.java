import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Map 0 as the tests use it: the human (character 0) starts on 12,7 facing up; the road runs up
 * x = 12 to the corner 12,3, then left along y = 3 past the shop on 10,3.
 */
public class BoardTest extends Harness {
   @Test
   public void rollWalksTurnsAtCornerThenOpponentsPlay() throws Exception {
      toBoard(0, 0);
      assertEquals(0, human().characterId);
      int cameraY = game.gameMap.cameraY;
      game.random = rolling(6);
      press(FIRE);
      assertTrue(game.cursorPlayer.visible);
      assertEquals(-1, GameCanvas.actionMenu.getIndex());
      waitState(20);
      assertEquals(10 * 32, human().posX);
      assertEquals(3 * 32, human().posY);
      assertEquals(0, human().direction);
      assertTrue(game.gameMap.cameraY < cameraY);
      int[] opponentsX = {GameCanvas.players[1].posX, GameCanvas.players[2].posX};
      int[] opponentsY = {GameCanvas.players[1].posY, GameCanvas.players[2].posY};
      press(RIGHT_SOFT);
      waitFor("the opponents' turns", () -> game.currentPlayer == 2);
      waitFor("the human's next turn", () -> game.currentPlayer == 0 && GameCanvas.gameState == 9 && game.gameMap.ready);
      for (int i = 1; i <= 2; i++) {
         assertTrue(GameCanvas.players[i].posX != opponentsX[i - 1] || GameCanvas.players[i].posY != opponentsY[i - 1]);
      }
   }
}
