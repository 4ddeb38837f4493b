/*
 * The logo (state 1) stays about two seconds of real time, then the sound prompt shows. There the
 * select key starts the music and the right soft key keeps it muted. With no "c" resource, the
 * fallback purchase texts are used.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest extends Harness {
   @Test
   public void logoThenSoundPromptWhereSelectTurnsMusicOn() throws Exception {
      long started = System.currentTimeMillis();
      start("memory");
      assertEquals(1, GameCanvas.gameState);
      assertSame(Messages.fallbackMessages, StartScreen.messages);
      waitState(3);
      assertTrue("the logo stays about two seconds", System.currentTimeMillis() - started >= 1900);
      press(FIRE);
      waitState(4);
      assertFalse(GameCanvas.muted);
      assertEquals(Player.STARTED, game.music.player.getState());
   }

   @Test
   public void rightSoftKeyKeepsMusicMuted() throws Exception {
      start("memory");
      waitState(3);
      press(RIGHT_SOFT);
      waitState(4);
      assertTrue(GameCanvas.muted);
      assertNotEquals(Player.STARTED, game.music.player.getState());
   }
}
