// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only drawImage is here;
// it hands on to MIDP's Graphics.drawRegion over the whole image.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
   private final Graphics graphics;

   DirectGraphics(Graphics graphics) {
      this.graphics = graphics;
   }

   /**
    * manipulation is FLIP_HORIZONTAL 8192, FLIP_VERTICAL 16384 and a counter-clockwise ROTATE_90,
    * 180 or 270, added together. An anchor of 0 means TOP|LEFT.
    */
   public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
      int transform;
      switch (manipulation) {
         case 8192:
            transform = Sprite.TRANS_MIRROR;
            break;
         case 16384:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;
         case 180:
            transform = Sprite.TRANS_ROT180;
            break;
         case 270:
            transform = Sprite.TRANS_ROT90;
            break;
         case 90:
            transform = Sprite.TRANS_ROT270;
            break;
         case 8462:
            transform = Sprite.TRANS_MIRROR_ROT270;
            break;
         case 8282:
            transform = Sprite.TRANS_MIRROR_ROT90;
            break;
         default:
            transform = Sprite.TRANS_NONE;
            break;
      }

      this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
   }
}
