package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds per-frame regions and index entries for a sprite animated through TimedAnimation.
 */
public final class TileLayer extends TimedAnimation
{
  public Token entries[];
  public Rect cellRegions[];
  public Rect workRegion;
  public Rect altRegions[];
  //position of the layer on the map, in fixed point
  public long x;
  public long y;
  
//static methods follow
  
  private static boolean lastOk = false;
  private static int count = 0;
  private static int size = 0;
  
  //layer specifies the layer to draw
  //x and y are the coordinates to start blitting at
  //mirrored is passed on to the sprite draw
  //context is the graphics context with which to blit the sprite
  public static boolean draw(TileLayer layer,int x,int y,boolean mirrored,Graphics context)
  {
    if(layer == null)
    {
      return false;
    }
    // A layer that has not started draws nothing and still returns true.
    if(layer.started)
    {
      // A failure here aborts before any sprite is drawn.
      lastOk = updateActive(layer);
      if(!lastOk)
      {
        return false;
      }
      if(layer.active)
      {
        //draw the sprite on this layer with the current frame
        lastOk = Sprite.draw(layer.sprite,layer.frame,x,y,mirrored,context);
        if(!lastOk)
        {
          return false;
        }
      }
      else
      {
        //draw the sprite on this layer with the alternate frame
        lastOk = Sprite.draw(layer.sprite,layer.sequenceIndex,x,y,mirrored,context);
        if(!lastOk)
        {
          return false;
        }
      }
    }
    return true;
  }
  
  //startValue and elapsedValue are converted to fixed point
  public static TileLayer create(Sprite tiles,int startValue,int elapsedValue)
  {
    TileLayer object = new TileLayer();
    lastOk = object.init(tiles,startValue,elapsedValue);
    if(!lastOk)
    {
      return null;
    }
    return object;
  }
  
  //both arrays must have the same length; one Token is built per pair
  public static boolean initEntries(TileLayer layer,int sourceIndices[],int targetIndices[])
  {
    if(layer == null)
    {
      return false;
    }
    if(sourceIndices == null || targetIndices == null)
    {
      return false;
    }
    if(sourceIndices.length != targetIndices.length)
    {
      return false;
    }
    // count and size are static scratch values shared with init, so these calls must not
    // interleave across threads.
    size = sourceIndices.length;
    layer.entries = new Token[size];
    count = size;
    // Entries are built from last to first. A failure returns with the array partly filled.
    while(count > 0)
    {
      layer.entries[(count - 1)] = Token.create(sourceIndices[(count - 1)],targetIndices[(count - 1)]);
      if(layer.entries == null)
      {
        return false;
      }
      count -= 1;
    }
    return true;
  }
  //sets a region on the frame given by index
  //layer is the layer object to use
  //staticRegion is whether to set the static region or the alternate region
  //index is the frame index
  //x and y are the coordinates in the source image of the upper left-hand corner of the region
  //w and h are the width and height of the region
  public static boolean updateRegion(TileLayer layer,boolean staticRegion,int index,int x,int y,int w,int h)
  {
    if(layer == null)
    {
      return false;
    }
    if(index < 0 || index > layer.sprite.frameCount)
    {
      return false;
    }
    if(x >= 0 && y >= 0 && w > 0 && h > 0)
    {
      // These calls must precede the bounds test, which reads sprite.frameWidth and frameHeight
      // for this index.
      lastOk = Sprite.setFrameHeight(layer.sprite,index);
      lastOk &= Sprite.setFrameWidth(layer.sprite,index);
      if(!lastOk)
      {
        return false;
      }
      // The region must fit inside the frame and is stored as inclusive corners. For example, x 4
      // and w 8 give columns 4 to 11, which needs a frameWidth of at least 12.
      if(x + w <= layer.sprite.frameWidth && y + h <= layer.sprite.frameHeight)
      {
        if(staticRegion)
        {
          lastOk = Rect.set(layer.cellRegions[index],x,y,x + w - 1,y + h - 1);
          if(!lastOk)
          {
            return false;
          }
        }
        else
        {
          lastOk = Rect.set(layer.altRegions[index],x,y,x + w - 1,y + h - 1);
          if(!lastOk)
          {
            return false;
          }
        }
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
    return true;
  }
  
  private boolean init(Sprite tiles,int startValue,int elapsedValue)
  {
    // This must run first, because sprite is read below.
    lastOk = super.initialize(tiles);
    if(!lastOk)
    {
      return false;
    }
    // Both values are kept in fixed point.
    startTime = FixedPoint.toFixed(startValue);
    elapsed = FixedPoint.toFixed(elapsedValue);
    // entries stays null until initEntries is called.
    entries = null;
    cellRegions = new Rect[sprite.frameCount];
    altRegions = new Rect[sprite.frameCount];
    workRegion = Rect.createEmpty();
    if(workRegion == null)
    {
      return false;
    }
    count = sprite.frameCount;
    while(count > 0)
    {
      lastOk = Sprite.setFrameWidth(sprite,(count - 1));
      lastOk &= Sprite.setFrameHeight(sprite,(count - 1));
      if(!lastOk)
      {
        return false;
      }
      // Both regions of each frame default to the whole frame. A 16×16 frame gives (0,0) to
      // (15,15).
      cellRegions[(count - 1)] = Rect.create(0,0,sprite.frameWidth - 1,sprite.frameHeight - 1);
      if(cellRegions[(count - 1)] == null)
      {
        return false;
      }
      altRegions[(count - 1)] = Rect.create(0,0,sprite.frameWidth - 1,sprite.frameHeight - 1);
      if(altRegions[(count - 1)] == null)
      {
        return false;
      }
      count -= 1;
    }
    return true;
  }
  
}
