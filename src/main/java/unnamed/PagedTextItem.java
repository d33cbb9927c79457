/*
 * Holds a list of PageLayout text blocks, each parsed to fit the widget's width, and focuses,
 * scrolls and paints them inside a widget box. Text enters through appendText, insertText or
 * appendLines, and each addition ends in trimToMax, which drops the oldest front items beyond
 * maxItems and recomputes contentHeight. Focus is a focused item plus a position index that is
 * pushed into PageLayout's shared static selection with selectIndex. A handleInput call with the
 * noKey/unsetKey pair then realigns scrolling to that selection. Keys move focus between items or
 * cycle choices within one, and paint draws visible items, creeping them upward while flag 256 is
 * set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PagedTextItem extends Widget {
   /**
    * Selection index in the numbering PageLayout shares across items; moveFocus, advanceSubFocus
    * and handleInput set it, and it is passed to PageLayout.selectIndex.
    */
   private int position;
   /**
    * Sum of each item's getTotalHeight, rebuilt by recalcContentHeight after every removal or
    * trim.
    */
   private int contentHeight;
   private Vector items;
   /**
    * Upper bound on the item count; trimToMax removes items from index 0 once it is exceeded.
    */
   private int maxItems;
   /**
    * Vertical shift added to content when painting and subtracted from pointer Y; handleInput sets
    * it when the widget scrolls itself.
    */
   public int scrollOffset = 0;
   /**
    * Rises by one per paint until it reaches 2 and is passed to each item's paint.
    */
   public byte animPhase = 2;
   /**
    * Offset for the creeping scroll of flag 256; paint lowers it by speed each frame and scroll
    * sets it directly.
    */
   public int scrollAdjust = 0;
   private PageLayout focusedItem;
   /**
    * Counter passed to findIndex(-1, ...) to step through choices inside the focused item; reset
    * to 0 whenever focus changes item.
    */
   private int subIndex = 0;
   private int speed = 1;

   public PagedTextItem(int width, int height, int maxItems, int flags, int extra) {
      super(width, height, flags, extra);
      this.items = new Vector();
      this.maxItems = maxItems;
      this.reset();
      this.state = 11;
   }

   public void reset() {
      super.reset();
      this.position = 0;
   }

   /**
    * Resets the list, focus and scroll offset; maxItems, speed and scrollAdjust keep their values.
    */
   public void clear() {
      this.focusedItem = null;
      this.subIndex = 0;
      this.items.removeAllElements();
      this.position = 0;
      this.contentHeight = 0;
      this.scrollOffset = 0;
   }

   /**
    * Needs at least one item, since moveFocus then calls firstElement, which throws on an empty
    * Vector.
    */
   public void resetFocus() {
      this.focusedItem = null;
      this.moveFocus(1, null);
   }

   public PageLayout appendText(String text, boolean withHeading) {
      int maxWidth = this.width;
      // Flag 32 takes off the 8 pixels that paint insets content from the left under that style.
      if((32 & this.bits) != 0) {
         maxWidth -= 8;
      }

      // A width of zero or less adds nothing and returns null; for example width 8 with flag 32
      // leaves 0.
      if(maxWidth > 0) {
         PageLayout item = PageLayout.parse(text, maxWidth, withHeading, false);
         this.addItem(item);
         return item;
      } else {
         return null;
      }
   }

   public PageLayout insertText(String text, boolean withHeading) {
      int maxWidth = this.width;
      if((32 & this.bits) != 0) {
         maxWidth -= 8;
      }

      if(maxWidth > 0) {
         // The base index is read before parsing so the change caused by parsing the prepended
         // item can be measured.
         int oldBase = PageLayout.baseIndex;
         PageLayout item = PageLayout.parse(text, maxWidth, withHeading, true);
         this.items.insertElementAt(item, 0);
         if(!this.isSelectable()) {
            // When not selectable, the selection and position move by the same amount as the base;
            // e.g. base going from 5 to 2 gives offset 3, taking a position of 7 to 4.
            int offset = oldBase - PageLayout.baseIndex;
            PageLayout.selectedIndex -= offset;
            this.position -= offset;
         } else {
            // When selectable, the no-key call lets handleInput re-read position and scroll from
            // the current selection.
            this.handleInput(GameScreen.noKey, GameScreen.unsetKey);
         }

         this.trimToMax();
         return item;
      } else {
         return null;
      }
   }

   public PageLayout appendText(String text) {
      return this.appendText(text, false);
   }

   private void addItem(PageLayout item) {
      this.items.addElement(item);
      this.trimToMax();
   }

   public int getContentWidth() {
      if(this.items.size() <= 0) {
         return 0;
      } else {
         // The widest content width among items; it is 0 when empty.
         int maxWidth = ((PageLayout)this.items.elementAt(0)).getContentWidth();

         for(int i = 1; i < this.items.size(); ++i) {
            int w;
            if(maxWidth < (w = ((PageLayout)this.items.elementAt(i)).getContentWidth())) {
               maxWidth = w;
            }
         }

         return maxWidth;
      }
   }

   public int getContentHeight() {
      return this.contentHeight;
   }

   private void recalcContentHeight() {
      this.contentHeight = 0;

      for(int i = 0; i < this.items.size(); ++i) {
         PageLayout item = (PageLayout)this.items.elementAt(i);
         this.contentHeight += item.getTotalHeight();
      }

   }

   /**
    * Half the width minus 45 from the left edge; e.g. x 10 and width 120 give 10 + 60 - 45 = 25.
    */
   public int getAnchorX() {
      return this.x + (this.width >> 1) - 45;
   }

   public int getVisibleTop() {
      return this.scrollOffset + this.y;
   }

   /**
    * Returns a neighbouring widget's anchor, or -1. The up key only leaves while position is at or
    * below baseIndex. The down key only leaves when the value selectIndex returns for position,
    * less one, does not exceed position.
    */
   public int resolveKey(int keyCode) {
      int result = -1;
      if(keyCode == GameStrings.keyCodeMap[2] && this.anchorLeft != -1) {
         result = this.anchorLeft;
      } else if(keyCode == GameStrings.keyCodeMap[3] && this.anchorRight != -1) {
         result = this.anchorRight;
      } else if(keyCode == GameStrings.keyCodeMap[4] && this.anchorUp != -1 && this.position <= PageLayout.baseIndex) {
         result = this.anchorUp;
      } else if(keyCode == GameStrings.keyCodeMap[5] && this.anchorDown != -1 && PageLayout.selectIndex(this.position) - 1 <= this.position) {
         result = this.anchorDown;
      }

      return result;
   }

   /**
    * On an empty list firstElement would throw, which is why advanceSubFocus checks emptiness
    * before calling this.
    */
   public void ensureFocus() {
      if(this.focusedItem == null) {
         this.moveFocus(1, null);
      }

   }

   /**
    * Moves focus by direction, 1 for next and -1 for previous. With exclude given, it acts only if
    * exclude is the focused item, so focus leaves an item about to be removed. At either end focus
    * stays put, position goes to baseIndex or to selectIndex(999), and an excluded focused item is
    * unfocused.
    */
   private void moveFocus(int direction, PageLayout exclude) {
      if(exclude == null || this.focusedItem == null || exclude.equals(this.focusedItem)) {
         if(this.focusedItem == null) {
            if(direction == 1) {
               this.focusedItem = (PageLayout)this.items.firstElement();
            } else {
               // With no focus, any direction other than 1 or -1 does nothing.
               if(direction != -1) {
                  return;
               }

               this.focusedItem = (PageLayout)this.items.lastElement();
            }
         } else {
            int currentIndex = this.items.indexOf(this.focusedItem);
            int newIndex = currentIndex + direction;
            // Past either end; e.g. three items, focus on index 2 and direction 1 give 3.
            if(newIndex < 0 || newIndex >= this.items.size()) {
               if(newIndex < 0) {
                  this.position = PageLayout.baseIndex;
               } else {
                  this.position = PageLayout.selectIndex(999);
               }

               if(exclude != null && exclude.equals(this.focusedItem)) {
                  this.subIndex = 0;
                  this.focusedItem = null;
               }

               return;
            }

            this.focusedItem = (PageLayout)this.items.elementAt(newIndex);
         }

         this.subIndex = 0;
         // Position is taken from the new item's findIndex(1, 0), pushed into the shared
         // selection, and scrolling is realigned.
         this.position = this.focusedItem.findIndex(1, 0);
         PageLayout.selectIndex(this.position);
         this.handleInput(GameScreen.noKey, GameScreen.unsetKey);
      }
   }

   /**
    * Moves to the next choice inside the focused item, incrementing subIndex on every findIndex
    * lookup.
    */
   private void advanceSubFocus() {
      if(!this.items.isEmpty()) {
         this.ensureFocus();
      }

      if(this.focusedItem != null) {
         int result = this.focusedItem.findIndex(-1, this.subIndex++);
         // The entry already selected (the item's first choice after moveFocus) is passed over.
         if(result == this.position) {
            result = this.focusedItem.findIndex(-1, this.subIndex++);
         }
         // A result of -999 leaves position and scroll unchanged.
         if(result != -999) {
            // -888 means the end was reached: wrap around to the first entry
            if(result == -888) {
               this.subIndex = 0;
               this.position = this.focusedItem.findIndex(-1, this.subIndex++);
            } else {
               this.position = result;
            }

            PageLayout.selectIndex(this.position);
            this.handleInput(GameScreen.noKey, GameScreen.unsetKey);
         }
      }
   }

   /**
    * Lays out items from the top, letting each handlePointer take the pointer. The noKey/unsetKey
    * pair only brings the selection into view. Returns true once an item reports -999 or -888,
    * otherwise false.
    */
   public boolean handleInput(int pointerX, int pointerY) {
      int scrollDelta = 0;
      // Without flag 16 the owner does the scrolling: the widget offset is taken off layout Y and
      // the owner is told how far the selection moved.
      boolean canScroll = (16 & this.bits) == 0;
      if(canScroll) {
         scrollDelta = this.getOffset(this.bits);
      }

      int nextY = this.y - scrollDelta + GraphicsUtil.lineHeight;
      if(pointerY != GameScreen.unsetKey) {
         pointerY -= this.scrollOffset;
      }

      // Selection Y before layout, compared afterward so scrolling matches the move.
      int prevY = PageLayout.getSelectedY();

      for(int i = 0; i < this.items.size(); ++i) {
         nextY = ((PageLayout)this.items.elementAt(i)).handlePointer(this.x + 1, nextY, pointerX, pointerY);
         // -999 and -888 signal that an item took the input
         if(nextY == -999 || nextY == -888) {
            this.position = PageLayout.getSelectedIndex();
            if(pointerX == GameScreen.noKey && pointerY == GameScreen.unsetKey) {
               int newY = PageLayout.getSelectedY();
               if(canScroll) {
                  ((ScrollPanel)this.owner).scrollContent(newY - prevY);
               } else {
                  // Scrolling itself, scrollOffset becomes y minus the selection's Y, but only
                  // grows unless -888 came back; e.g. y 40 and selection Y 100 give -60, kept only
                  // if above the current offset.
                  int diff = this.y - newY;
                  if(nextY == -888 || diff > this.scrollOffset) {
                     this.scrollOffset = diff;
                  }
               }

               if(this.owner != null) {
                  this.owner.onEvent(6, this);
               }

               return true;
            }

            if(this.owner != null) {
               this.owner.onEvent(6, this);
            }

            return true;
         }
      }

      return false;
   }

   public void handleKey(int key, int code, int pointerX, int pointerY) {
      // A key of 0 falls back to code.
      int effectiveKey = key == 0?code:key;
      // A pointer inside bounds wins over keys; otherwise keyCodeMap[4] and [5] move focus to the
      // previous and next item and keyCodeMap[3] cycles choices in the focused item.
      if(GameScreen.isInBounds(pointerX, pointerY)) {
         this.handleInput(pointerX, pointerY);
      } else if(effectiveKey == GameStrings.keyCodeMap[4]) {
         this.moveFocus(-1, null);
      } else if(effectiveKey == GameStrings.keyCodeMap[5]) {
         this.moveFocus(1, null);
      } else if(effectiveKey == GameStrings.keyCodeMap[3]) {
         this.advanceSubFocus();
      } else if(code == GameStrings.keyCodeMap[6] && this.owner != null) {
         this.owner.onEvent(7, this);
      }

   }

   public void paint(Graphics g) {
      super.paint(g);
      if(this.animPhase < 2) {
         ++this.animPhase;
      }

      // Nothing is drawn while the box top, shifted by the offset, is out of range.
      int offset = this.getOffset(this.bits);
      int leftX = this.x;
      int firstY = this.y - offset;
      if(!Widget.isOutOfRange(firstY, this.height)) {
         int boxHeight = this.height;
         boolean scrollable = this.isSelectable();
         int contentY;
         // Flag 32 fills the background and insets content 8 pixels left and 3 at top and bottom;
         // otherwise flag 128 draws a panel outlined in color 65280.
         if((32 & this.bits) != 0) {
            GraphicsUtil.fillColorRect(g, this.x, firstY, this.width, boxHeight, GameStrings.backgroundColor);
            leftX += 8;
            firstY += 3;
            boxHeight -= 6;
         } else if((128 & this.bits) != 0) {
            GraphicsUtil.drawPanel(g, this.x, firstY - 1, this.width, boxHeight + 1, true);
            g.setColor(65280);
            g.drawRect(this.x, firstY - 1, this.width, boxHeight + 1);
         }

         g.setClip(leftX, firstY, this.width, boxHeight);
         // Content starts one line below the box top, shifted by scrollOffset.
         contentY = firstY + GraphicsUtil.lineHeight;
         contentY += this.scrollOffset;
         // Flag 256 makes the content creep upward by speed pixels per frame.
         if(this.hasFlag(256)) {
            this.scrollAdjust -= this.speed;
         }

         int itemY = contentY + this.scrollAdjust;

         for(int i = 0; i < this.items.size(); ++i) {
            itemY = ((PageLayout)this.items.elementAt(i)).paint(g, leftX + 2, itemY, this.width, 0, scrollable, this.animPhase, firstY);
            // Drawing stops once an item ends below the box or the screen.
            if(itemY - firstY > boxHeight || itemY > GameScreen.screenHeight) {
               break;
            }

            // While creeping, once the last item ends above the widget top the text restarts the
            // widget's height lower.
            if(i == this.items.size() - 1 && itemY < this.y && this.hasFlag(256)) {
               this.scrollAdjust = this.height;
            }
         }

         GraphicsUtil.resetClip(g);
      }
   }

   public static Widget readFrom(int id, byte type, DataInputStream input) throws IOException {
      // A limit of 1000 items; the size comes from the header read next.
      PagedTextItem item = new PagedTextItem(0, 0, 1000, 64, -1);
      Widget.readFrom(item, id, type, input);
      // The parts become items only if the header gave a positive width, since appendText adds
      // nothing otherwise.
      String values = input.readUTF();
      item.appendLines(values);
      item.reset();
      return item;
   }

   /**
    * Replaces the contents and sizes the widget to their total height.
    */
   public void setText(String text) {
      this.clear();
      this.appendLines(text);
      this.height = this.getContentHeight();
   }

   public void appendLines(String text) {
      // Null or empty text adds nothing; each part between '_' separators becomes one item.
      if(text != null && text.length() > 0) {
         String[] lines = GraphicsUtil.split(text, "_");

         for(int i = 0; i < lines.length; ++i) {
            this.appendText(lines[i]);
         }
      }

   }

   public int getMaxItems() {
      return this.maxItems;
   }

   /**
    * Lowering the limit drops the oldest items at once.
    */
   public void setMaxItems(int maxItems) {
      this.maxItems = maxItems;
      this.trimToMax();
   }

   public void removeItemAt(int index) {
      // An index at or past the size is ignored; focus moves off the item before it is removed.
      if(index < this.items.size()) {
         if(this.focusedItem != null && this.focusedItem.equals(this.items.elementAt(index))) {
            this.moveFocus(1, this.focusedItem);
         }

         this.items.removeElementAt(index);
         this.recalcContentHeight();
      }

   }

   /**
    * Removes from the front, moving focus past any removed focused item, then recomputes height
    * even when nothing was removed; e.g. a limit of 3 with 5 items removes 2.
    */
   private void trimToMax() {
      if(this.items.size() > this.maxItems) {
         while(this.items.size() - this.maxItems > 0) {
            if(this.focusedItem != null && this.focusedItem.equals(this.items.elementAt(0))) {
               this.moveFocus(1, this.focusedItem);
            }

            this.items.removeElementAt(0);
         }
      }

      this.recalcContentHeight();
   }

   /**
    * Drops front items while the line count from getItemsHeight exceeds targetHeight, moving focus
    * off any removed focused item.
    */
   public void trimToHeight(int targetHeight) {
      int itemsHeight;
      PageLayout last = null;

      while((itemsHeight = this.getItemsHeight()) > targetHeight) {
         last = (PageLayout)this.items.elementAt(0);
         if(this.focusedItem != null && this.focusedItem.equals(last)) {
            this.moveFocus(1, this.focusedItem);
         }

         this.items.removeElementAt(0);
      }

      // put back the last removed item, cut to the remaining height
      if(targetHeight > itemsHeight && last != null) {
         // Only its last lines, as many as the shortfall, are kept. For example, a target of 10 with
         // 7 lines left keeps its last 3.
         last.keepLastLines(targetHeight - itemsHeight);
         this.items.insertElementAt(last, 0);
      }

      this.recalcContentHeight();
   }

   /**
    * Counts lines rather than pixels, unlike contentHeight.
    */
   public int getItemsHeight() {
      int total = 0;

      for(int i = 0; i < this.items.size(); ++i) {
         total += ((PageLayout)this.items.elementAt(i)).countLines();
      }

      return total;
   }

   public int getSpeed() {
      return this.speed;
   }

   public void setSpeed(int speed) {
      this.speed = speed;
   }

   /**
    * Starts the text creeping upward from its first line at the given speed.
    */
   public void start(int speed) {
      this.setSpeed(speed);
      this.setFlag(256, true);
      this.scroll(0);
   }

   /**
    * Sets the creep offset directly; 0 puts the first line at its unscrolled place.
    */
   public void scroll(int position) {
      this.scrollAdjust = position;
   }
}
