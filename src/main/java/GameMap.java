import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board: a grid of 32 px cells drawn from a strip of tile images, and a camera that follows one
 * player. All coordinates passed in are map pixels. A map file holds its width and height in cells
 * as two bytes, then six bytes a cell, row by row: tile image, tile type (-1 off the road), plot
 * type (-1, 0 bank, 1 event, 2 card, 3 shop, 4 nothing, 5 to 14 property), plot id, side of the
 * house (0 above, 1 below, 2 left, 3 right) and turn kind (0, or 1 and 2 at corners).
 */
public final class GameMap {
   private static final int FIELDS = 6;
   public boolean ready;
   public int cameraX;
   public int cameraY;
   public int tileWidth = 32;
   public int tileHeight = 32;
   private Image tiles;
   private int firstTile;
   private int columns;
   private int rows;
   private byte[] cells;
   private Player target;

   public GameMap(GameCanvas canvas) {
   }

   /**
    * firstTile is added to every cell's tile image.
    */
   public final void load(String image, String data, int firstTile) {
      this.tiles = GameCanvas.loadImage(image);
      this.firstTile = firstTile;
      DataInputStream stream = GameCanvas.openStream(data);

      try {
         this.columns = stream.readUnsignedByte();
         this.rows = stream.readUnsignedByte();
         this.cells = new byte[this.columns * this.rows * FIELDS];
         stream.readFully(this.cells);
      } catch (Exception e) {
         System.out.println(data + " Not Add!");
      }

      GameCanvas.closeStream(stream);
   }

   public final void draw(Graphics g) {
      for (int row = this.cameraY / this.tileHeight; row < this.rows && row * this.tileHeight < this.cameraY + GameCanvas.screenHeight; row++) {
         for (int column = this.cameraX / this.tileWidth; column < this.columns && column * this.tileWidth < this.cameraX + GameCanvas.screenWidth; column++) {
            int tile = this.firstTile + this.cells[(row * this.columns + column) * FIELDS];
            g.drawRegion(this.tiles, tile * this.tileWidth, 0, this.tileWidth, this.tileHeight, 0, column * this.tileWidth - this.cameraX, row * this.tileHeight - this.cameraY, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * Sets the player the camera goes to; ready stays false until it is there. Every caller passes
    * false for the second argument, and the camera always glides there through refresh.
    */
   public final void placePlayer(Player player, boolean jump) {
      this.target = player;
      this.ready = false;
   }

   /**
    * Moves the camera toward the player, faster than a walker walks, and sets ready when it is
    * there.
    */
   public final void refresh() {
      int x = this.targetX();
      int y = this.targetY();
      this.cameraX += step(x - this.cameraX);
      this.cameraY += step(y - this.cameraY);
      this.ready = this.cameraX == x && this.cameraY == y;
   }

   private static int step(int distance) {
      int speed = Math.max(8, Math.abs(distance) / 4);
      return Math.max(-speed, Math.min(speed, distance));
   }

   /**
    * The camera centres the player's tile, within the map.
    */
   private int targetX() {
      int x = this.target.posX + this.tileWidth / 2 - GameCanvas.screenWidth / 2;
      return Math.max(0, Math.min(x, this.columns * this.tileWidth - GameCanvas.screenWidth));
   }

   private int targetY() {
      int y = this.target.posY + this.tileHeight / 2 - GameCanvas.screenHeight / 2;
      return Math.max(0, Math.min(y, this.rows * this.tileHeight - GameCanvas.screenHeight));
   }

   private int field(int x, int y, int field) {
      int column = x / this.tileWidth;
      int row = y / this.tileHeight;
      if (x < 0 || y < 0 || column >= this.columns || row >= this.rows) {
         return -1;
      }

      return this.cells[(row * this.columns + column) * FIELDS + field];
   }

   public final int getTileType(int x, int y) {
      return this.field(x, y, 1);
   }

   public final int getPlotType(int x, int y) {
      return this.field(x, y, 2);
   }

   public final int getPlotId(int x, int y) {
      return this.field(x, y, 3);
   }

   public final int getSide(int x, int y) {
      return this.field(x, y, 4);
   }

   public final int getTurnKind(int x, int y) {
      return this.field(x, y, 5);
   }
}
