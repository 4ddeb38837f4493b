/**
 * A bought property: the plot it stands for, its owner and level, and where its house is drawn.
 */
public final class LandPlot {
   public int tileType;
   public int plotId;
   public int level;
   /**
    * ownerId is a characterId; indexOwner is the owner's start slot, which picks the house look.
    */
   public int ownerId;
   public int indexOwner;
   public int x;
   public int y;
   public Player sprite;
}
