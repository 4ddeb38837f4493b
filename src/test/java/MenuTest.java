/*
 * Checks which keys move a Menu cursor, by how much, and how it wraps.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest extends Harness {
   @Test
   public void menusMoveAlongTheirShapeAndWrap() throws Exception {
      start("memory");
      // Six items, one column: DOWN adds 1 and 5 wraps to 0, UP wraps 0 to 5, LEFT and RIGHT do
      // nothing, and 56 (KEY_NUM8) moves down.
      Menu column = new Menu(new Image[6], 4, 4, 3, 1);
      for (int i = 0; i < 5; i++) {
         column.handleKey(DOWN);
      }
      assertEquals(5, column.getIndex());
      column.handleKey(DOWN);
      assertEquals(0, column.getIndex());
      column.handleKey(UP);
      assertEquals(5, column.getIndex());
      column.handleKey(LEFT);
      column.handleKey(RIGHT);
      assertEquals(5, column.getIndex());
      column.handleKey(56);
      assertEquals(0, column.getIndex());

      // One row of three: LEFT wraps 0 to 2, 54 (KEY_NUM6) moves right, UP and DOWN do nothing,
      // and an inactive menu ignores moves until reset.
      Menu row = new Menu(new Image[3], 4, 4, 1, 3);
      row.handleKey(LEFT);
      assertEquals(2, row.getIndex());
      row.handleKey(RIGHT);
      row.handleKey(54);
      assertEquals(1, row.getIndex());
      row.handleKey(UP);
      row.handleKey(DOWN);
      assertEquals(1, row.getIndex());
      row.active = false;
      row.handleKey(RIGHT);
      assertEquals(1, row.getIndex());
      row.reset();
      assertTrue(row.active);
      assertEquals(0, row.getIndex());
   }
}
