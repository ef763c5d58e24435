/*
 * Runs a list-based scene for scene types 17, 19 and 21. initViews adjusts the overlay and key map
 * and removes one row for types 17 and 21. It then selects the first row and grows the first child
 * so the last row fits. For types 17 and 21 it also stores a capitalised text and signals the
 * Android handler if one is set. Touch handlers map positions to rows 39 pixels tall, press the
 * scroll arrows, and turn a release on an enabled row into a key 5 press and release. dispose
 * restores the key map and the busy indicator.
 */
package unnamed;

import android.os.Handler;

public class ResultScreen extends SceneController {
   public Handler uiHandler = null;
   /**
    * initViews fills this before it messages uiHandler, so the text is in place when the message
    * is sent.
    */
   public String toastText = null;
   public boolean finishOnEnd;

   public ResultScreen(byte type, boolean finishOnEnd) {
      super(type);
      this.finishOnEnd = finishOnEnd;
      this.animateEntry = true;
      if(this.uiHandler == null) {
         new Thread(new LooperThread(this)).start();
      }

   }

   @Override
   public boolean handleKeyPress(int key, boolean released) {
      // Key 9 on type 19 acts on both press and release; key 8 acts only on release.
      if(key == 9 && this.sceneType == 19) {
         this.handleCommand(90);
         return true;
      } else if(released && key == 8) {
         if(this.sceneType == 17) {
            this.handleCommand(-136);
         } else if(this.sceneType == 21) {
            this.handleCommand(2);
         } else if(this.sceneType == 19) {
            this.handleCommand(90);
         }

         return true;
      } else {
         return super.handleKeyPress(key, released);
      }
   }

   @Override
   public void dispose() {
      GameScreen2 world = (GameScreen2) GameBoard.context.world;
      // Restores key 9's mapping to 6, which initViews changes for type 19. Also brings back the
      // busy indicator that initViews hides, unless the screen is highlightable.
      world.setKeyMap(9, 6);
      if(!this.isHighlightable()) {
         world.getOverlay().busy.setVisible(true);
      }

      super.dispose();
   }

   /**
    * Hides the row, moves each later row up one slot and places it at y = index * 39. Removing row
    * 2 of 5 puts rows 3 and 4 at y 78 and 117 and leaves count at 4. The arrows are then refreshed
    * for the shorter list.
    */
   public final void removeItemAt(int index) {
      ItemList list = (SelectionList)this.currentNode;
      list.getItem(index).setVisible(false);
      int count = list.count;

      while(index < count - 1) {
         LayoutNode next = list.getItem(index + 1);
         list.items[index] = next;
         list.getItem(index).setPosition((short)0, (short)(index * 39));
         ++index;
      }

      list.count = count - 1;
      list.updateArrowVisibility();
      list.updateArrows();
   }

   @Override
   public void onTouchMove(short x, short y) {
      this.handleTap(x, y);
      super.onTouchMove(x, y);
   }

   public final void handleTap(short x, short y) {
      // currentNode is read as a SelectionList to select rows and as an ItemList to reach its
      // arrows.
      SelectionList list = (SelectionList)this.currentNode;
      if(list != null && list.visible) {
         int index = this.findItemIndex(x, y);
         if(index != -1 && list.getItem(index).enabled) {
            list.select(index, true, false, true);
         }
      }

      ItemList items = (ItemList)this.currentNode;
      if(items != null) {
         SelectableGem nextArrow = items.nextArrow;
         SelectableGem prevArrow = items.prevArrow;
         // Only one arrow is pressed at a time, and a hit on the next arrow takes priority over
         // the previous one.
         if(this.hitTestBounds(nextArrow, x, y, 0, 0, 0, 0) && nextArrow != null && nextArrow.visible) {
            if(nextArrow.enabled) {
               nextArrow.setPressed(true);
               prevArrow.setPressed(false);
            }
         } else if(this.hitTestBounds(prevArrow, x, y, 0, 0, 0, 0) && prevArrow != null && prevArrow.visible && prevArrow.enabled) {
            nextArrow.setPressed(false);
            prevArrow.setPressed(true);
         }

      }
   }

   /**
    * The number of rows that fit is the list's extent divided by 39, capped at count. The hit area
    * is that many rows tall, at the list's screen position. The index adds the rows scrolled past:
    * a tap 100 pixels below the top with scroll 78 gives 2 + 2 = 4. Returns -1 outside the area.
    */
   public final int findItemIndex(short x, short y) {
      SelectionList list = (SelectionList)this.currentNode;
      int visibleCount = list.count;
      int rows;
      if(list.vertical) {
         rows = list.layout.height;
      } else {
         rows = list.layout.width;
      }

      rows /= 39;
      if(visibleCount >= rows) {
         visibleCount = rows;
      }

      if(GameBoard.inRect(list.getScreenX(), list.getScreenY(), list.width, (short)(visibleCount * 39), x, y)) {
         short offset = (short)(y - list.getScreenY());
         if(offset < visibleCount * 39) {
            int scroll;
            if(list.vertical) {
               scroll = list.layout.scrollY;
            } else {
               scroll = list.layout.scrollX;
            }

            return offset / 39 + scroll / 39;
         }
      }

      return -1;
   }

   @Override
   public final void onTouchUp(short x, short y) {
      SelectionList list = (SelectionList)this.currentNode;
      if(list != null) {
         ItemList items = (ItemList)this.currentNode;
         if(items != null) {
            SelectableGem nextArrow = items.nextArrow;
            SelectableGem prevArrow = items.prevArrow;
            nextArrow.setPressed(false);
            prevArrow.setPressed(false);
            // Both arrows are released first. A release over an enabled, visible arrow ends here,
            // without selecting a row or calling super.
            if(this.hitTestBounds(nextArrow, x, y, 0, 0, 0, 0) && nextArrow != null && nextArrow.visible) {
               if(nextArrow.enabled) {
                  return;
               }
            } else if(this.hitTestBounds(prevArrow, x, y, 0, 0, 0, 0) && prevArrow != null && prevArrow.visible && prevArrow.enabled) {
               return;
            }
         }

         int index = this.findItemIndex(x, y);
         if(index != -1 && list.getItem(index).enabled) {
            ((GameScreen2) GameBoard.context.world).handleKey(5, false);
            ((GameScreen2) GameBoard.context.world).handleKey(5, true);
            return;
         }
      }

      super.onTouchUp(x, y);
   }

   @Override
   public final void onTouchStart(short x, short y) {
      this.handleTap(x, y);
      super.onTouchStart(x, y);
   }

   @Override
   public void initViews() {
      GameScreen2 world = (GameScreen2) GameBoard.context.world;
      world.setKeyMap(9, 6);
      if(this.sceneType == 17) {
         world.getOverlay().busy.setVisible(false);
         this.removeItemAt(2);
      } else if(this.sceneType == 21) {
         world.getOverlay().busy.setVisible(false);
         this.removeItemAt(4);
      } else if(this.sceneType == 19) {
         world.setKeyMap(9, 0);
         world.getOverlay().busy.setVisible(false);
      }

      if(this.finishOnEnd) {
         this.ensureAnimator();
         this.animateChoice = true;
      }

      SelectionList list = (SelectionList)this.currentNode;
      list.select(0, false, false, true);
      GroupNode first = (GroupNode)list.getChild(0);
      short[] scroll = new short[2];
      // scroll[1] is the vertical amount computeScroll reports for the last row. The first child
      // grows by that amount only if its new height still fits in the list's height.
      first.computeScroll(scroll, list.getItem(list.count - 1), true);
      short newHeight = (short)(first.height + scroll[1]);
      if(scroll[1] > 0 && newHeight <= list.height) {
         first.setSize(first.width, newHeight);
      }

      list.updateArrowVisibility();
      list.updateArrows();
      if(this.sceneType == 17 || this.sceneType == 21) {
         CStringBuffer text = (CStringBuffer)world.getSprite((byte) 11, true).getValue(24);
         // Lowercases the text and capitalises its first letter, so "GAME OVER" becomes "Game
         // over". The text must have at least one character.
         String lower = GameBoard.toJavaString(text, 0, GameBoard.stringLength(text.bytes)).toLowerCase();
         this.toastText = lower.substring(0, 1).toUpperCase() + lower.substring(1);
         if(this.uiHandler != null) {
            this.uiHandler.sendEmptyMessage(0);
         }
      }

      super.initViews();
   }

   @Override
   public final void flushPending() {
   }
}
