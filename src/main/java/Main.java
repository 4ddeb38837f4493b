import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. instance and midlet name the same object, for StartScreen and GameCanvas.
 */
public final class Main extends MIDlet {
   public static Main instance;
   public static Main midlet;
   public GameCanvas canvas;

   public Main() {
      instance = this;
      midlet = this;
   }

   protected void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas();
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public static void exit() {
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
      // Leaving the screen calls hideNotify, which would pause the game instead of ending its loop.
      GameCanvas.gameState = -1;
   }
}
