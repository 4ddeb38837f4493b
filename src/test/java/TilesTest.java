/*
 * Lands the human on the bank and shop tiles of map 0 and plays cards from the action menu,
 * checking the cash, deposit, plot and turn changes. The bank edits a seven-digit amount, and
 * opponents' choices are steered by seeding game.random.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/**
 * Map 0: the bank is on 3,8 (road going down), the shop on 10,3 (road going left).
 */
public class TilesTest extends Harness {
   @Test
   public void bankDepositRefusesMoreThanCashAndKeepsDigits() throws Exception {
      toBoard(0, 0);
      // One step down from 3,7 is the bank. FIRE on its first entry opens deposit (state 19),
      // whose balance is the cash in hand.
      rollFrom(3, 7, 3, 1);
      waitState(18);
      press(FIRE);
      assertEquals(19, GameCanvas.gameState);
      assertEquals(35000, game.bankBalance);
      // The cursor starts on the last digit. LEFT moves left, UP adds one, and DOWN takes one with
      // 0 wrapping to 9, giving 1009200. That is above the 35000 in hand, so it is refused and the
      // digits are kept.
      press(LEFT, LEFT, UP, UP, LEFT, DOWN, LEFT, LEFT, LEFT, UP);
      assertArrayEquals(new int[]{1, 0, 0, 9, 2, 0, 0}, game.bankAmounts);
      press(LEFT_SOFT);
      assertEquals("没有那么多的金钱!", game.messageText);
      waitState(19);
      assertArrayEquals(new int[]{1, 0, 0, 9, 2, 0, 0}, game.bankAmounts);
      // DOWN turns the leading 1 to 0, leaving 9200: cash 35000 - 9200 = 25800, deposit 30000 +
      // 9200 = 39200.
      press(DOWN, LEFT_SOFT);
      assertEquals(25800, human().cash);
      assertEquals(39200, human().deposit);
      assertEquals(1, game.currentPlayer);
   }

   @Test
   public void bankWithdrawalAndAnOpponentsBalancing() throws Exception {
      toBoard(0, 0);
      Player opponent = GameCanvas.players[1];
      opponent.posX = 3 * 32;
      opponent.posY = 7 * 32;
      opponent.direction = 3;
      Player poorer = GameCanvas.players[2];
      poorer.posX = 3 * 32;
      poorer.posY = 7 * 32;
      poorer.direction = 3;
      poorer.cash = 10000;
      poorer.deposit = 20000;
      rollFrom(3, 7, 3, 1);
      waitState(18);
      // DOWN, FIRE choose withdrawal. UP, three LEFTs and UP set 0001001, so 1001 moves to cash.
      press(DOWN, FIRE, UP, LEFT, LEFT, LEFT, UP);
      // each opponent draws against playing a card, then its dice: both skip the card and roll 1
      for (long seed = 0; ; seed++) {
         Random random = new Random(seed);
         if (Math.abs(random.nextInt() % 100) >= 10 && random.nextInt() % 6 == 0
               && Math.abs(random.nextInt() % 100) >= 10 && random.nextInt() % 6 == 0) {
            game.random = new Random(seed);
            break;
         }
      }
      press(LEFT_SOFT);
      assertEquals(36001, human().cash);
      assertEquals(28999, human().deposit);
      waitFor("the opponent's turn to end", () -> game.currentPlayer == 2);
      assertEquals(3 * 32, opponent.posX);
      assertEquals(8 * 32, opponent.posY);
      // 35000 in hand against 30000 banked: a tenth of the 5000 gap, 500, goes into the deposit.
      assertEquals(34500, opponent.cash);
      assertEquals(30500, opponent.deposit);
      // with more in the bank than in hand, a tenth of the difference comes back into cash
      waitFor("the second opponent's turn to end", () -> game.currentPlayer == 0);
      assertEquals(8 * 32, poorer.posY);
      // 10000 in hand, 20000 banked: a tenth of 10000 gives 11000 and 19000.
      assertEquals(11000, poorer.cash);
      assertEquals(19000, poorer.deposit);
   }

   /**
    * One step left from 11,3 is the shop (state 20). The order totals 4200: it is refused with
    * 4000 in hand and paid with 5000, leaving 800 and adding three cards.
    */
   @Test
   public void shopBuysCardsWhenTheTotalFitsTheCash() throws Exception {
      toBoard(0, 0);
      int cards = BoardTest.cardCount(human());
      rollFrom(11, 3, 0, 1);
      waitState(20);
      press(DOWN, RIGHT, RIGHT, UP, UP);
      assertEquals(5, game.shopMenu.getIndex());
      press(RIGHT, LEFT, LEFT, RIGHT);
      assertEquals(1, game.goodsCounts[5]);
      human().cash = 4000;
      press(LEFT_SOFT);
      assertEquals("您的金额不足！", game.messageText);
      waitState(20);
      human().cash = 5000;
      press(LEFT_SOFT);
      assertEquals(800, human().cash);
      assertEquals(cards + 3, BoardTest.cardCount(human()));
      assertEquals(1, game.currentPlayer);
   }

   /**
    * Action-menu entry 1 opens the card list (state 21), where LEFT wraps to 5. With no cards,
    * that entry only shows a message.
    */
   @Test
   public void cardsEntryListsHeldCardsOrSaysThereAreNone() throws Exception {
      toBoard(0, 0);
      press(RIGHT, FIRE);
      assertEquals(21, GameCanvas.gameState);
      press(LEFT);
      assertEquals(5, game.cardListMenu.getIndex());
      press(RIGHT_SOFT);
      assertEquals(9, GameCanvas.gameState);
      human().goods.removeAllElements();
      press(FIRE);
      assertEquals("手中没有卡片！", game.messageText);
   }

   /**
    * A card of type 0 fails before any plot is placed and is kept. On the opponent's plot at 12,7
    * it makes the plot the human's. Type 2 lowers the level and 3 raises it. Type 1 asks for a
    * target (state 22) and gives it 4 stun turns. Type 4 moves 3500 from players[1] to the human.
    * Type 5 reverses the human, from up to down, leaving no cards.
    */
   @Test
   public void cardEffects() throws Exception {
      toBoard(0, 0);
      Player other = GameCanvas.players[1];
      useCard(0);
      assertEquals("无法使用卡片", game.messageText);
      waitState(21);
      press(RIGHT_SOFT);

      LandPlot plot = own(other, 12, 7);
      plot.level = 2;
      useCard(2);
      assertEquals("孔明使用了拆房卡", game.messageText);
      assertEquals(1, plot.level);
      useCard(3);
      assertEquals(2, plot.level);
      useCard(0);
      assertEquals(0, plot.ownerId);

      useCard(1);
      waitState(22);
      press(DOWN, DOWN, FIRE);
      Player turtle = GameCanvas.players[2];
      assertEquals("对" + game.characterNames[turtle.characterId] + "使用了乌龟卡", game.messageText);
      assertEquals(4, turtle.stunTurns);

      useCard(4);
      press(FIRE);
      assertEquals(35000 + 3500, human().cash);
      assertEquals(35000 - 3500, other.cash);

      useCard(5);
      press(FIRE);
      assertTrue(human().reversed);
      assertEquals(3, human().direction);
      assertEquals(0, human().goods.size());
   }

   /** Picks the card of the type from the action menu's card list. */
   static void useCard(int type) throws InterruptedException {
      // Waits for an idle board, then moves the action menu to entry 1. There it steps the card
      // list right until the entry under the cursor has the wanted type.
      waitFor("the board", () -> GameCanvas.gameState == 9 && game.gameMap.ready && game.focusPlayer == null);
      while (GameCanvas.actionMenu.getIndex() != 1) {
         press(RIGHT);
      }
      press(FIRE);
      while (((GameCanvas.GoodsEntry) human().goods.elementAt(game.cardListMenu.getIndex())).type != type) {
         press(RIGHT);
      }
      press(FIRE);
   }
}
