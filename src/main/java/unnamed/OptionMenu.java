/*
 * Draws a vertical list of items above a footer strip of soft-key labels, and turns key events
 * into a selection. create checks the arrays and size through init, which fills the shared static
 * state. layout then enlarges the menu to fit and centers the list. activate opens the menu, and
 * handleKeyEvent moves the highlight; on select or back it sets finished, clears active and stores
 * the result in chosenIndex, which isConsumed and getSelectedIndex report. Menu contents are
 * static and shared by every instance, while the key mode and colors belong to each instance.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OptionMenu
{
  /**
   * Colors are 0xRRGGBB values for setColor; bgColor fills only the footer strip, not the area
   * behind the list.
   */
  public int bgColor = 0x000000;
  public int footerColor = 0xFFFF00;
  public int itemColor = 0xFFFF00;
  public int selectedTextColor = 0x000000;
  /**
   * Used only in layouts 1 and 3, to mark the row at chosenIndex when it is not also the
   * highlighted row.
   */
  public int chosenColor = 0x808000;
  //select/back key codes, one pair per key mode
  private static final int keyCodes[] = {-6,-7, -202,-203, -21,-22, -21,-22, -6,-7, -1,-4, -6,-7};
  /**
   * Parallel to items; init sets every entry to true, and navigation steps past a false entry.
   */
  private static boolean enabledItems[];
  /**
   * True after a press event until a release event arrives, so handleKeyEvent can tell a first
   * press from repeated press events.
   */
  private static boolean keyHeld;
  /**
   * finished and active are set together on confirm or back: finished becomes true and active
   * false until activate is called again.
   */
  private static boolean finished;
  private static boolean active;
  private static int selectedIndex;
  /**
   * Layouts 0 to 3: 0 and 1 show two footer labels and accept the back key, 2 and 3 show one label
   * and ignore back, and 1 and 3 mark the chosen row.
   */
  private static int layoutMode;
  private static int menuHeight;
  private static int menuWidth;
  /**
   * Holds the confirmed index, or -1 after back; paint also uses it as the marked row in layouts 1
   * and 3.
   */
  private static int chosenIndex;
  /**
   * Top-left corner of the item list inside the menu area, set by layout.
   */
  private static int originX;
  private static int originY;
  private static String items[];
  private static String footerLabels[];
  /**
   * Index into keyCodes of the select code for the current key mode; the back code is at keyBase +
   * 1.
   */
  private int keyBase;
  private int keyMode;
  private static boolean created = false;
  private static Font itemFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  private static Font footerFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  private static int itemCount = 0;
  /**
   * Shared countdown used by paint, init and layout loops, so none of them may run inside another.
   */
  private static int remaining = 0;
  private static int listHeight = 0;
  /**
   * Counts press events since the last move or confirm; held keys move only once it reaches 5.
   */
  private static int repeatCount = 0;
  private static int drawX = 0;
  private static int drawY = 0;
  /**
   * Width of the widest item string plus 4 pixels of padding.
   */
  private static int maxItemWidth = 0;

  public OptionMenu() {}
  
  public final boolean paint(Graphics context)
  {
    // A null context returns false; an inactive menu returns true without drawing.
    if(context == null)
    {
      return false;
    }
    if(active)
    {
      // The menu is drawn from the context origin, clipped to menuWidth by menuHeight.
      context.setClip(0,0,menuWidth,menuHeight);
      context.setFont(itemFont);
      // drawX is the horizontal center of the list column; for example, menuWidth 100 and
      // maxItemWidth 60 give originX 20 and drawX 50.
      drawX = (originX + (maxItemWidth / 2));
      drawY = (originY + 2);
      // remaining counts down, so items.length - remaining walks the indices upward from 0.
      remaining = items.length;
      while(remaining > 0)
      {
        switch(layoutMode)
        {
          case 0:
          case 2:
            // The highlighted row gets a bar across the whole menu width, one font height tall,
            // with the text drawn over it in selectedTextColor.
            if(selectedIndex == (items.length - remaining))
            {
              context.setColor(itemColor);
              context.fillRect(0,drawY,menuWidth,itemFont.getHeight());
              context.setColor(selectedTextColor);
              context.drawString(items[(items.length - remaining)],drawX,drawY,(Graphics.TOP|Graphics.HCENTER));
            }
            else
            {
              context.setColor(itemColor);
              context.drawString(items[(items.length - remaining)],drawX,drawY,(Graphics.TOP|Graphics.HCENTER));
            }
            break;
          case 1:
          case 3:
            if(selectedIndex == (items.length - remaining))
            {
              context.setColor(itemColor);
              context.fillRect(0,drawY,menuWidth,itemFont.getHeight());
              context.setColor(selectedTextColor);
              context.drawString(items[(items.length - remaining)],drawX,drawY,(Graphics.TOP|Graphics.HCENTER));
            }
            else
            {
              // When it is not highlighted, the chosen row is shown in chosenColor.
              if(chosenIndex == (items.length - remaining))
              {
                context.setColor(chosenColor);
              }
              else
              {
                context.setColor(itemColor);
              }
              context.drawString(items[(items.length - remaining)],drawX,drawY,(Graphics.TOP|Graphics.HCENTER));
            }
            break;
        }
        drawY += itemFont.getHeight();
        remaining = remaining - 1;
      }
      context.setColor(bgColor);
      context.setFont(footerFont);
      // The 20-pixel strip at the bottom matches the 20 pixels that layout reserves below the
      // list.
      context.fillRect(0,(menuHeight - 20),menuWidth,20);
      switch(layoutMode)
      {
        case 0:
        case 1:
          // Label 0 sits at the left edge and label 1 is right-aligned by subtracting its width
          // from menuWidth; both have their top one font height above the bottom.
          drawX = 0;
          drawY = (menuHeight - itemFont.getHeight());
          context.setColor(footerColor);
          context.drawString(footerLabels[0],drawX,drawY,(Graphics.TOP|Graphics.LEFT));
          drawX = (menuWidth - itemFont.stringWidth(footerLabels[1]));
          drawY = (menuHeight - itemFont.getHeight());
          context.setColor(footerColor);
          context.drawString(footerLabels[1],drawX,drawY,(Graphics.TOP|Graphics.LEFT));
          break;
        case 2:
        case 3:
          // Layouts 2 and 3 have only one label, drawn at the bottom left.
          drawX = 0;
          drawY = (menuHeight - itemFont.getHeight());
          context.setColor(footerColor);
          context.drawString(footerLabels[0],drawX,drawY,(Graphics.TOP|Graphics.LEFT));
          break;
      }
    }
    return true;
  }
  //returns true if the user has made a selection and activate() was previously called
  public static boolean isConsumed()
  {
    return finished;
  }
  //valid only until activate() is called again
  public static int getSelectedIndex()
  {
    return chosenIndex;
  }
  
  /**
   * Handles one key event under this instance's lock. A press is acted on only while the menu is
   * active and not yet finished; any event still updates keyHeld at the end.
   */
  public final void handleKeyEvent(boolean keyPressed,int keyCode,int gameCode)
  {
    synchronized(this)
    {
      if(keyPressed && !finished && active)
      {
        // Every accepted press counts toward the hold threshold, including the first press.
        repeatCount++;
        if(keyCode == keyCodes[keyBase])
        {
          // Select confirms in every layout, and this branch skips the navigation code below.
          switch(layoutMode)
          {
            case 0:
            case 1:
            case 2:
            case 3:
            repeatCount = 0;
            finished = true;
            active = false;
            chosenIndex = selectedIndex;
            break;
          }
        }
        else if(keyCode == keyCodes[(keyBase + 1)])
        {
          // Back cancels with -1 only in layouts 0 and 1; in layouts 2 and 3 the key is accepted
          // but does nothing, and no navigation runs.
          switch(layoutMode)
          {
            case 0:
            case 1:
            repeatCount = 0;
            finished = true;
            active = false;
            chosenIndex = -1;
            break;
          }
        }
        else
        {
          // Key mode 2 also accepts the positive form of its select and back codes; after these
          // checks the game-action switch below still runs.
          if(keyMode == 2)
          {
            if(keyCode == (keyCodes[keyBase] * -1))
            {
              switch(layoutMode)
              {
                case 0:
                case 1:
                case 2:
                case 3:
                repeatCount = 0;
                finished = true;
                active = false;
                chosenIndex = selectedIndex;
                break;
              }
            }
            else if(keyCode == (keyCodes[(keyBase + 1)] * -1))
            {
              switch(layoutMode)
              {
                case 0:
                case 1:
                repeatCount = 0;
                finished = true;
                active = false;
                chosenIndex = -1;
                break;
              }
            }
          }
          // Navigation uses the game action first; keys with no matching action fall through to
          // the number keys 2 and 8.
          switch(gameCode)
          {
            case Canvas.UP:
            // A first press moves the highlight one step at once.
            if(!keyHeld)
            {
              repeatCount = 0;
              selectedIndex = (selectedIndex - 1);
              // Clamps at the top. If the new row is disabled, it steps once more, away from the
              // edge: from 3 with item 2 disabled it goes to 1, and landing on a disabled item 0
              // moves it to 1.
              if(selectedIndex < 0)
              {
                selectedIndex = 0;
              }
              if(!enabledItems[selectedIndex])
              {
                if(selectedIndex == 0)
                {
                  selectedIndex = (selectedIndex + 1);
                }
                else
                {
                  selectedIndex = (selectedIndex - 1);
                }
              }
            }
            else
            {
              //key was held
              if(repeatCount >= 5)
              {
                // While held, only every fifth press event moves the highlight, for example
                // presses 5, 10 and 15 after the last move.
                repeatCount = 0;
                selectedIndex = (selectedIndex - 1);
                if(selectedIndex < 0)
                {
                  selectedIndex = 0;
                }
                if(!enabledItems[selectedIndex])
                {
                  if(selectedIndex == 0)
                  {
                    selectedIndex = (selectedIndex + 1);
                  }
                  else
                  {
                    selectedIndex = (selectedIndex - 1);
                  }
                }
              }
            }
            break;
            case Canvas.DOWN:
            if(!keyHeld)
            {
              repeatCount = 0;
              selectedIndex = (selectedIndex + 1);
              // Clamps at itemCount - 1. A disabled row is skipped downward, or upward when it is
              // the last row.
              if(selectedIndex > (itemCount - 1))
              {
                selectedIndex = (itemCount - 1);
              }
              if(!enabledItems[selectedIndex])
              {
                if(selectedIndex == (itemCount - 1))
                {
                  selectedIndex = (selectedIndex - 1);
                }
                else
                {
                  selectedIndex = (selectedIndex + 1);
                }
              }
            }
            else
            {
              //key was held
              if(repeatCount >= 5)
              {
                repeatCount = 0;
                selectedIndex = (selectedIndex + 1);
                if(selectedIndex > (itemCount - 1))
                {
                  selectedIndex = (itemCount - 1);
                }
                if(!enabledItems[selectedIndex])
                {
                  if(selectedIndex == (itemCount - 1))
                  {
                    selectedIndex = (selectedIndex - 1);
                  }
                  else
                  {
                    selectedIndex = (selectedIndex + 1);
                  }
                }
              }
            }
            break;
            case Canvas.FIRE:
            // In key mode 3, a FIRE action whose key code is KEY_NUM0 does not confirm.
            if(keyMode == 3)
            {
              if(keyCode != Canvas.KEY_NUM0)
              {
                repeatCount = 0;
                finished = true;
                active = false;
                chosenIndex = selectedIndex;
              }
            }
            else
            {
              repeatCount = 0;
              finished = true;
              active = false;
              chosenIndex = selectedIndex;
            }
            break;
            default:
            // Number keys 2 and 8 repeat the UP and DOWN behavior, including the hold threshold.
            switch(keyCode)
            {
              case Canvas.KEY_NUM2:
              if(!keyHeld)
              {
                repeatCount = 0;
                selectedIndex = (selectedIndex - 1);
                if(selectedIndex < 0)
                {
                  selectedIndex = 0;
                }
                if(!enabledItems[selectedIndex])
                {
                  if(selectedIndex == 0)
                  {
                    selectedIndex = (selectedIndex + 1);
                  }
                  else
                  {
                    selectedIndex = (selectedIndex - 1);
                  }
                }
              }
              else
              {
                //key was held
                if(repeatCount >= 5)
                {
                  repeatCount = 0;
                  selectedIndex = (selectedIndex - 1);
                  if(selectedIndex < 0)
                  {
                    selectedIndex = 0;
                  }
                  if(!enabledItems[selectedIndex])
                  {
                    if(selectedIndex == 0)
                    {
                      selectedIndex = (selectedIndex + 1);
                    }
                    else
                    {
                      selectedIndex = (selectedIndex - 1);
                    }
                  }
                }
              }
              break;
              case Canvas.KEY_NUM8:
              if(!keyHeld)
              {
                repeatCount = 0;
                selectedIndex = (selectedIndex + 1);
                if(selectedIndex > (itemCount - 1))
                {
                  selectedIndex = (itemCount - 1);
                }
                if(!enabledItems[selectedIndex])
                {
                  if(selectedIndex == (itemCount - 1))
                  {
                    selectedIndex = (selectedIndex - 1);
                  }
                  else
                  {
                    selectedIndex = (selectedIndex + 1);
                  }
                }
              }
              else
              {
                //key was held
                if(repeatCount >= 5)
                {
                  repeatCount = 0;
                  selectedIndex = (selectedIndex + 1);
                  if(selectedIndex > (itemCount - 1))
                  {
                    selectedIndex = (itemCount - 1);
                  }
                  if(!enabledItems[selectedIndex])
                  {
                    if(selectedIndex == (itemCount - 1))
                    {
                      selectedIndex = (selectedIndex - 1);
                    }
                    else
                    {
                      selectedIndex = (selectedIndex + 1);
                    }
                  }
                }
              }
              break;
            }
            break;
          }
        }
      }
      // Recorded after processing, so the next event sees whether the previous one was a press.
      if(keyPressed)
      {
        keyHeld = true;
      }
      else
      {
        keyHeld = false;
      }
    }
  }
  
  /**
   * Returns null when init rejects the arguments; the static created flag records only the outcome
   * of the latest call.
   */
  public static OptionMenu create(String initItems[],String initFooterLabels[],int newLayout,int initWidth,int initHeight)
  {
    OptionMenu object = new OptionMenu();
    created = object.init(initItems,initFooterLabels,newLayout,initWidth,initHeight);
    if(!created)
    {
      return null;
    }
    return object;
  }
  
  /**
   * Returns false for an index outside items; it does not move the current highlight off a newly
   * disabled row.
   */
  public static boolean setItemEnabled(int initIndex,boolean initEnabled)
  {
    if(initIndex < 0 || initIndex > (items.length - 1))
    {
      return false;
    }
    enabledItems[initIndex] = initEnabled;
    return true;
  }
  
  /**
   * activate resets chosenIndex to 0, so this must be called after activate for the mark to be
   * kept in layouts 1 and 3.
   */
  public static boolean setChosenIndex(int initChosenIndex)
  {
    if(initChosenIndex < 0 || initChosenIndex > (items.length - 1))
    {
      return false;
    }
    chosenIndex = initChosenIndex;
    return true;
  }
  
  /**
   * keyBase = mode * 2 selects a code pair, so mode 5 uses entries 10 and 11. An unknown mode
   * returns false but keyMode is already stored and keyBase keeps its old value.
   */
  public final boolean setKeyMode(int newKeyMode)
  {
    keyMode = newKeyMode;
    switch(keyMode)
    {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      keyBase = (keyMode * 2);
      break;
      default:
      return false;
    }
    return true;
  }
  
  /**
   * Passing false hides the menu. Either way finished is cleared and chosenIndex is reset to 0,
   * which ends the result of any earlier selection.
   */
  public static void activate(boolean initState)
  {
    active = initState;
    finished = false;
    chosenIndex = 0;
  }
  
  /**
   * Returns false on null arrays, a zero or negative size, an unknown layout, or too few or null
   * footer labels for that layout.
   */
  private boolean init(String initItems[],String initFooterLabels[],int newLayout,int initWidth,int initHeight)
  {
    if(initItems == null)
    {
      return false;
    }
    if(initFooterLabels == null)
    {
      return false;
    }
    if(initWidth <= 0 || initHeight <= 0)
    {
      return false;
    }
    // Shared static state is overwritten before the layout checks, so a call that returns false
    // still replaces the items, labels and size.
    enabledItems = new boolean[initItems.length];
    keyHeld = false;
    finished = false;
    active = false;
    selectedIndex = 0;
    layoutMode = 0;
    menuHeight = initHeight;
    menuWidth = initWidth;
    chosenIndex = 0;
    originX = 0;
    originY = 0;
    items = initItems;
    footerLabels = initFooterLabels;
    keyBase = 0;
    keyMode = 0;
    // Every item starts out enabled.
    remaining = enabledItems.length;
    while(remaining > 0)
    {
      enabledItems[(remaining - 1)] = true;
      remaining -= 1;
    }
    switch(newLayout)
    {
      // Layouts 0 and 1 draw two labels, so both must exist and be non-null; layouts 2 and 3 need
      // only label 0.
      case 0:
      layoutMode = 0;
      if(footerLabels.length < 2)
      {
        return false;
      }
      if(footerLabels[0] == null || footerLabels[1] == null)
      {
        return false;
      }
      break;
      case 1:
      layoutMode = 1;
      if(footerLabels.length < 2)
      {
        return false;
      }
      if(footerLabels[0] == null || footerLabels[1] == null)
      {
        return false;
      }
      break;
      case 2:
      layoutMode = 2;
      if(footerLabels.length < 1)
      {
        return false;
      }
      if(footerLabels[0] == null)
      {
        return false;
      }
      break;
      case 3:
      layoutMode = 3;
      if(footerLabels.length < 1)
      {
        return false;
      }
      if(footerLabels[0] == null)
      {
        return false;
      }
      break;
      default:
      return false;
    }
    // layout runs only after the checks succeed, because it reads items and layoutMode.
    layout();
    return true;
  }
  
  /**
   * listHeight is the font height times the item count, plus 4. The menu grows to fit the widest
   * item and the list plus the 20-pixel footer, but never shrinks below the size passed in.
   */
  private static void layout()
  {
    itemCount = items.length;
    listHeight = (((itemFont.getHeight() * itemCount) + 4));
    // Reads items[0], so at least one item is needed here.
    maxItemWidth = (itemFont.stringWidth(items[0]) + 4);
    remaining = items.length;
    while(remaining > 0)
    {
      drawX = (itemFont.stringWidth(items[(remaining - 1)]) + 4);
      if(drawX > maxItemWidth)
      {
        maxItemWidth = drawX;
      }
      remaining -= 1;
    }
    if(menuWidth < maxItemWidth)
    {
      menuWidth = maxItemWidth;
    }
    // For example, a font height of 12 with 3 items gives a listHeight of 40; a requested height
    // of 50 is raised to 60.
    if(menuHeight < (listHeight + 20))
    {
      menuHeight = (listHeight + 20);
    }
    switch(layoutMode)
    {
      case 0:
      case 1:
      case 2:
      case 3:
      // Centers the list in the area above the footer: menuHeight 100 and listHeight 40 give
      // originY (100 - 40 - 20) / 2 = 20.
      originX = ((menuWidth - maxItemWidth) / 2);
      originY = ((menuHeight - listHeight - 20) / 2);
      break;
    }
  }
}
