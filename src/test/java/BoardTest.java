/*
 * Plays turns on map 0 through key presses and checks where walkers stop, what each landing tile
 * does to cash, deposit and plots, and how bankruptcy ends the game. Each test begins at the
 * human's first turn. rollFrom places the human and seeds the dice. waitState and waitFor then
 * block until the game reaches the state under test, because walking happens frame by frame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Map 0 as the tests use it: the human (character 0) starts on 12,7 facing up; the road runs up
 * x = 12 to the corner 12,3, then left along y = 3 past the shop on 10,3.
 */
public class BoardTest extends Harness {
   /**
    * Six steps from 12,7 facing up: four up to the corner 12,3, a left turn, then 11,3 and 10,3,
    * the shop (state 20), facing left (0). The right soft key leaves the shop, and each opponent
    * moves in its turn before the human's comes back.
    */
   @Test
   public void rollWalksTurnsAtCornerThenOpponentsPlay() throws Exception {
      toBoard(0, 0);
      assertEquals(0, human().characterId);
      int cameraY = game.gameMap.cameraY;
      game.random = rolling(0, 6);
      press(FIRE);
      assertTrue(game.dice.visible);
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

   /**
    * 12,6 is one step up. The price is 600 (35000 to 34400). With exactly 600 in hand the prompt
    * still shows, but confirming stays in state 15; the same key buys once cash is raised.
    */
   @Test
   public void unownedPropertyOffersToBuyWhenCashIsAbovePrice() throws Exception {
      toBoard(0, 0);
      human().cash = 600;
      rollFrom(12, 7, 2, 1);
      waitState(15);
      assertEquals("是否购买文庙路?", game.popupText);
      press(RIGHT, LEFT, FIRE);
      assertEquals(15, GameCanvas.gameState);
      human().cash = 35000;
      press(FIRE);
      assertEquals("孔明购买了土地", game.messageText);
      assertEquals(34400, human().cash);
      LandPlot plot = (LandPlot) game.properties.elementAt(0);
      assertEquals(0, plot.ownerId);
      assertEquals(game.gameMap.getPlotId(12 * 32, 6 * 32), plot.plotId);
      // plot.x is the tile centre (x * 32 + 16) and plot.y its top, so this reads the tile above
      // the bought one, where the house stands, and finds it off the road.
      assertEquals(-1, game.gameMap.getTileType(plot.x - 16, plot.y - 32));
      waitState(24);
      assertSame(human(), game.focusPlayer);
   }

   /**
    * On a level-0 plot the human owns, confirming costs 600, raises the level to 1 and passes the
    * turn to player 1.
    */
   @Test
   public void ownPropertyOffersUpgrade() throws Exception {
      toBoard(0, 0);
      LandPlot plot = own(human(), 12, 6);
      rollFrom(12, 7, 2, 1);
      waitState(16);
      assertEquals("是否升級文庙路?", game.popupText);
      press(FIRE);
      assertEquals(1, plot.level);
      assertEquals(34400, human().cash);
      assertEquals(1, game.currentPlayer);
   }

   /**
    * A level-0 toll is 600, moved from payer to owner. The payer's line and then the owner's take
    * the camera focus, and both statuses are back to -1 once the board returns with no focus.
    */
   @Test
   public void anotherOwnersPropertyTakesTollAndBothSpeak() throws Exception {
      toBoard(0, 0);
      Player owner = GameCanvas.players[1];
      own(owner, 12, 6);
      rollFrom(12, 7, 2, 1);
      waitState(17);
      assertEquals("支付过路费600", game.messageText);
      assertEquals(34400, human().cash);
      assertEquals(35600, owner.cash);
      waitFor("the payer's line", () -> game.focusPlayer == human());
      waitFor("the owner's line", () -> game.focusPlayer == owner);
      waitFor("the board", () -> GameCanvas.gameState == 9 && game.focusPlayer == null);
      assertEquals(-1, human().status);
      assertEquals(-1, owner.status);
   }

   /**
    * Two plots of one owner make the toll 2 × 600 = 1200. With only 1000 in hand, all of it comes
    * from the deposit, 30000 - 1200 = 28800, and cash stays 1000.
    */
   @Test
   public void tollCountsPlotsOfTheTypeAndComesFromDepositWhenCashIsShort() throws Exception {
      toBoard(0, 0);
      Player owner = GameCanvas.players[2];
      own(owner, 12, 6);
      own(owner, 12, 5);
      human().cash = 1000;
      rollFrom(12, 7, 2, 1);
      waitState(17);
      assertEquals("支付过路费1200", game.messageText);
      assertEquals(1000, human().cash);
      assertEquals(28800, human().deposit);
      assertEquals(36200, owner.cash);
   }

   /**
    * Three steps from 14,12 facing left: 13,12, 12,12, then the corner sends the walker up to
    * 12,11 (direction 2). Reversed, from 12,10 facing down: 12,11, 12,12, then right to 13,12
    * (direction 1).
    */
   @Test
   public void cornersTurnByKindAndReversedPlayersTurnTheOtherWay() throws Exception {
      toBoard(0, 0);
      rollFrom(14, 12, 0, 3);
      waitState(15);
      assertEquals(12 * 32, human().posX);
      assertEquals(11 * 32, human().posY);
      assertEquals(2, human().direction);
      press(RIGHT, FIRE);
      assertEquals(1, game.currentPlayer);

      toBoard(0, 0);
      human().reversed = true;
      rollFrom(12, 10, 3, 3);
      waitState(17);
      assertEquals(13 * 32, human().posX);
      assertEquals(12 * 32, human().posY);
      assertEquals(1, human().direction);
   }

   /**
    * One step right from 7,15 is an event tile: cash moves by a multiple of 100 from 100 to 900,
    * and the message ends with the amount. One step left from 14,12 is a card tile, which adds one
    * card.
    */
   @Test
   public void eventTileChangesCashAndCardTileGivesACard() throws Exception {
      toBoard(0, 0);
      rollFrom(7, 15, 1, 1);
      waitState(17);
      int change = human().cash - 35000;
      assertTrue(Math.abs(change) >= 100 && Math.abs(change) <= 900 && change % 100 == 0);
      assertTrue(game.messageText.endsWith(String.valueOf(Math.abs(change))));

      toBoard(0, 0);
      int cards = cardCount(human());
      rollFrom(14, 12, 0, 1);
      waitState(17);
      assertTrue(game.messageText.startsWith("获得"));
      assertEquals(cards + 1, cardCount(human()));
   }

   /**
    * With no cash and no deposit, the human's turn goes to state 13 without a roll, and the select
    * key leads to the title (state 4).
    */
   @Test
   public void humanBrokeAtOwnTurnLoses() throws Exception {
      toBoard(0, 0);
      human().cash = 0;
      human().deposit = 0;
      waitState(13);
      press(FIRE);
      waitState(4);
   }

   /**
    * The human declines the plot so the opponents play; each one, having nothing, is marked
    * bankrupt in a message naming it. After the second comes state 14, then the title.
    */
   @Test
   public void brokeOpponentsAreAnnouncedBankruptAndTheHumanWins() throws Exception {
      toBoard(0, 0);
      for (int i = 1; i <= 2; i++) {
         GameCanvas.players[i].cash = 0;
         GameCanvas.players[i].deposit = 0;
      }
      rollFrom(12, 7, 2, 1);
      waitState(15);
      press(RIGHT, FIRE);
      waitFor("the first opponent's end", () -> GameCanvas.players[1].bankrupt);
      assertEquals(game.characterNames[GameCanvas.players[1].characterId] + "已经破产了", game.messageText);
      waitState(14);
      assertTrue(GameCanvas.players[2].bankrupt);
      press(FIRE);
      waitState(4);
   }

   /**
    * Adds up stack counts, so two cards of one type count as two.
    */
   static int cardCount(Player player) {
      int count = 0;
      for (int i = 0; i < player.goods.size(); i++) {
         count += ((GameCanvas.GoodsEntry) player.goods.elementAt(i)).count;
      }
      return count;
   }
}
