/*
 * Writes a "c" resource at the classpath root, starts the game, and deletes the file again so that
 * later starts do not see it. With it, the logo is skipped straight to the sound prompt (state 3).
 * The text before the bar becomes the account, and the default purchase texts are used.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ConfigTest extends Harness {
   @Test
   public void configResourceSkipsLogoAndPicksOtherTexts() throws Exception {
      File config = new File(ConfigTest.class.getResource("/").toURI().getPath(), "c");
      FileOutputStream out = new FileOutputStream(config);
      out.write("123456|789".getBytes("UTF-8"));
      out.close();
      try {
         start("memory");
      } finally {
         config.delete();
      }
      assertEquals(3, GameCanvas.gameState);
      assertEquals("123456", StartScreen.account);
      assertSame(Messages.defaultMessages, StartScreen.messages);
      press(RIGHT_SOFT);
      waitState(4);
      waitFor("title frames", () -> game.animTick >= 8);
      // FIRE leaves the title on entry 0, UP wraps to 4, UP again to 3; that help text now carries
      // the web address instead of the digit string.
      press(FIRE, UP, UP, FIRE);
      waitState(5);
      assertTrue(String.join("", game.helpMenu.lines).contains("http://www.studio.example"));
      assertFalse(String.join("", game.helpMenu.lines).contains("000-00000000"));
   }
}
