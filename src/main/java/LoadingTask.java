/**
 * Builds GameCanvas.nextState on a thread of its own, so that the game loop keeps painting the
 * loading screen until enterState sets loadComplete.
 */
public final class LoadingTask implements Runnable {
   private final Main midlet;

   public LoadingTask(Main midlet) {
      this.midlet = midlet;
      new Thread(this).start();
   }

   public void run() {
      this.midlet.canvas.enterState(GameCanvas.nextState);
   }
}
