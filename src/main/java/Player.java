import java.util.Vector;

/**
 * An animated sprite on the board: a walker, the dice or the shared house sprite. Positions are map
 * pixels for walkers and screen pixels for the dice.
 */
public final class Player {
   public int characterId;
   public int startIndex;
   public int[] sprite;
   public int cash;
   public int deposit;
   public Vector goods = new Vector();
   public int posX;
   public int posY;
   public int savedX;
   public int savedY;
   public int dx;
   public int dy;
   public int stepSize;
   public int direction;
   public int state;
   public int moveSteps;
   public boolean arrived;
   public boolean reversed;
   public boolean turnDone;
   public boolean cardPlayed;
   public boolean bankrupt;
   public int stunTurns;
   public int animOffset;
   /**
    * -1 means no dialogue line is queued; 0 and 1 pick the kind of line.
    */
   public int status = -1;
   public boolean visible;
   public int[] frame = new int[4];
   public boolean animationFinished;
   public int loopStart = -1;

   public Player() {
   }

   public Player(int[] sprite) {
      this.sprite = sprite;
   }

   public final int getState() {
      return this.state;
   }

   /**
    * Moves by dx and dy. Once a whole 32 px tile lies between the position and the saved one, one
    * step is used up, the position is saved and arrived is cleared so the next tile is checked.
    */
   public final void startMove() {
      this.posX += this.dx;
      this.posY += this.dy;
      if (Math.abs(this.posX - this.savedX) >= 32 || Math.abs(this.posY - this.savedY) >= 32) {
         this.moveSteps--;
         this.savedX = this.posX;
         this.savedY = this.posY;
         this.arrived = false;
      }
   }
}
