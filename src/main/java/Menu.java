import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A cursor over a list of items shown in rowCount rows and columnCount columns. The item count is
 * the length of the array given. Up and down move by a row when there is more than one row, left
 * and right by one item when there is more than one column, and both wrap at the ends. A select
 * key on an active menu hands the cursor to owner.onMenuSelect. A menu of text lines draws its
 * visible rows itself and, with scrolling set, scrolls them with up and down.
 */
public final class Menu {
   public static GameCanvas owner;
   public boolean active = true;
   /**
    * -1 means nothing is chosen.
    */
   public int cursor;
   public boolean scrolling;
   public int rowCount;
   public int columnCount;
   private int itemCount;
   private int x;
   private int y;
   private int width;
   String[] lines;
   private int topLine;
   /**
    * Pixels scrolled so far. update moves it toward topLine a few pixels each frame.
    */
   private int scrollY;

   public Menu(Image[] items, int x, int y, int rowCount, int columnCount) {
      this.itemCount = items.length;
      this.x = x;
      this.y = y;
      this.rowCount = rowCount;
      this.columnCount = columnCount;
   }

   public Menu(String[] lines, int x, int y, int rowCount, int columnCount, int width) {
      this(new Image[lines.length], x, y, rowCount, columnCount);
      this.lines = lines;
      this.width = width;
   }

   public final void handleKey(int key) {
      boolean up = key == -1 || key == Canvas.KEY_NUM2;
      boolean down = key == -2 || key == Canvas.KEY_NUM8;
      if (this.scrolling && up && this.topLine > 0) {
         this.topLine--;
      } else if (this.scrolling && down && this.topLine < this.itemCount - this.rowCount) {
         this.topLine++;
      }

      if (!this.active) {
         return;
      }

      if (GameCanvas.isSelectKey(key)) {
         owner.onMenuSelect(this, this.cursor);
         return;
      }

      int step = 0;
      if (this.rowCount > 1 && up) {
         step = -this.columnCount;
      } else if (this.rowCount > 1 && down) {
         step = this.columnCount;
      } else if (this.columnCount > 1 && (key == -3 || key == Canvas.KEY_NUM4)) {
         step = -1;
      } else if (this.columnCount > 1 && (key == -4 || key == Canvas.KEY_NUM6)) {
         step = 1;
      }

      this.cursor = ((this.cursor + step) % this.itemCount + this.itemCount) % this.itemCount;
   }

   public final int getIndex() {
      return this.cursor;
   }

   public final void reset() {
      this.cursor = 0;
      this.active = true;
      this.topLine = 0;
      this.scrollY = 0;
   }

   public final void update() {
      int target = this.topLine * lineHeight();
      if (this.scrollY < target) {
         this.scrollY = Math.min(target, this.scrollY + 4);
      } else if (this.scrollY > target) {
         this.scrollY = Math.max(target, this.scrollY - 4);
      }
   }

   public final void paint(Graphics g) {
      g.setClip(this.x, this.y, this.width - this.x, this.rowCount * lineHeight());
      g.setColor(16777215);

      for (int i = 0; i < this.lines.length; i++) {
         g.drawString(this.lines[i], this.x, this.y + i * lineHeight() - this.scrollY, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   private static int lineHeight() {
      return GameCanvas.defaultFont.getHeight() + 4;
   }
}
