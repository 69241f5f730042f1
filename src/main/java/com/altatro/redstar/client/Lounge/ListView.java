/*
 * A scrollable vertical list of ListItem rows drawn inside a rectangle, with keypad paging and
 * touch selection. paint calls computeVisibleCount to measure how many rows fit whenever
 * firstVisible or the item count has changed since the last measurement. It then draws a filtered
 * background image (mode 0 only), each visible row clipped to the content area, an outline round
 * the selected row and, when rows are hidden, a scrollbar. handleKey moves selected and
 * firstVisible, and uses findFirstVisible to pick a top row that leaves a target row at the
 * bottom. onPress, onDrag and onRelease share pressed, dragged and savedSelected, so a drag
 * restores the selection held before the press.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.ImageFilter;
import com.altatro.redstar.client.extra.PixelFilter;

public final class ListView implements PixelFilter {
   /**
    * When true, the selected row is drawn in state 1 and the others in state 0, and the buffer
    * gets a border; when false, every row is drawn in state 2 and paint uses bgFocus as the
    * background.
    */
   boolean highlightOn = true;
   boolean hasScrollbar = false;
   /**
    * Shared by all instances; only its scrollbarWidth is read here.
    */
   static LoungeScreen screen;
   int scrollBarWidth;
   int selected = 0;
   int firstVisible = 0;
   int visibleCount = 0;
   int itemGap = 3;
   /**
    * firstVisible and item count at the last measurement; -1 forces paint to measure again.
    */
   int cachedFirst = -1;
   int cachedSize = 0;
   /**
    * Background image of width x height; bufferBg and bufferBorder keep the colours it was built
    * with so setBounds can rebuild it.
    */
   Image buffer = null;
   int bufferBg = 0;
   int bufferBorder = 0;
   int left;
   int top;
   public int width;
   public int height;
   /**
    * The requested height; height itself may shrink to fit the content in modes 1 and 2, while
    * computeVisibleCount always measures against baseHeight.
    */
   public int baseHeight;
   /**
    * Width passed to each row: width minus padX, and also minus scrollBarWidth while the scrollbar
    * shows.
    */
   public int itemWidth;
   int contentHeight = 0;
   int padY = 6;
   int padX = 6;
   Vector items;
   /**
    * 0 draws the filtered background; 1 drops padding; 1 and 2 let height shrink to the rows; 2
    * draws a rounded selection outline.
    */
   int mode = 0;
   public boolean atEnd = true;
   /**
    * Selection taken at the last in-area press, restored by onRelease after a drag.
    */
   int savedSelected = 0;
   boolean pressed = false;
   boolean dragged = false;
   boolean touchActive = false;
   int pressX;
   int pressY;

   public ListView(int left, int top, int width, int height, int mode) {
      this.left = left;
      this.top = top;
      this.width = width;
      this.baseHeight = height;
      this.height = height;
      this.mode = mode;
      // The static screen must be assigned before any ListView is constructed, or this line
      // throws.
      this.scrollBarWidth = screen.scrollbarWidth;
      if(mode == 1) {
         this.padY = 0;
         this.padX = 0;
      }
   }

   /**
    * Remeasuring is forced on the next paint, and an existing buffer is rebuilt at once with its
    * last colours; when no buffer exists, paint builds one later.
    */
   public final void setBounds(int x, int y, int w, int h) {
      this.left = x;
      this.top = y;
      this.width = w;
      this.baseHeight = h;
      this.height = h;
      this.cachedFirst = -1;
      if(this.buffer != null) {
         this.renderBuffer(this.bufferBg, this.bufferBorder);
      }

   }

   /**
    * paint only remeasures when the size differs from cachedSize or firstVisible has moved, so a
    * new list of the same length keeps the old visibleCount until then.
    */
   public final void setItems(Vector list) {
      this.items = list;
   }

   public final synchronized void paint(Graphics g, int bgColor, int bgFocus, int borderColor, boolean focused) {
      if(this.items != null && (this.firstVisible != this.cachedFirst || this.cachedSize != this.items.size())) {
         this.visibleCount = this.computeVisibleCount();
      }

      if(this.mode == 0) {
         int bg = this.highlightOn ? bgColor : bgFocus;
         g.setColor(bg);
         // The buffer is dropped (set to null) by computeVisibleCount and built lazily here. On
         // low memory, renderBuffer fails and leaves buffer null, and nothing is drawn.
         if(this.buffer == null) {
            System.gc();
            this.renderBuffer(bg, borderColor);
         }

         if(this.buffer != null) {
            g.drawImage(this.buffer, this.left, this.top, Graphics.TOP | Graphics.LEFT);
         }
      }

      if(this.items != null && this.items.size() > 0) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipW = g.getClipWidth();
         int clipH = g.getClipHeight();
         // Rows start half the padding in from the top and left edges.
         int y = this.top + this.padY / 2;
         int curX = this.left + this.padX / 2;
         if(this.contentHeight == 0 || this.cachedSize != this.items.size()) {
            this.updateContentHeight();
         }

         int selTop = 0;
         int selHeight = 0;
         int first = this.firstVisible;
         int last = this.firstVisible + this.visibleCount;
         // Rows are clipped to the content area, so a row taller than the view is cut off at its
         // bottom edge.
         g.setClip(curX, this.top + this.padY / 2, this.itemWidth, this.height - this.padY);

         for(int idx = first; idx < last; ++idx) {
            ListItem item = (ListItem)this.items.elementAt(idx);
            // State 1 marks the highlighted selection, 0 any other row, and 2 every row when
            // highlighting is off.
            int itemState = this.highlightOn?(idx == this.selected?1:0):2;
            int itemHeight;
            // Row heights are capped at the content height, e.g. height 100 and padY 6 cap a
            // 120-pixel row at 94.
            if((itemHeight = item.getRowHeight(this.itemWidth)) > this.height - this.padY) {
               itemHeight = this.height - this.padY;
            }

            int bottom = y + itemHeight;
            // Without focus, the selected row is drawn like the others.
            if(!focused && itemState == 1) {
               itemState = 0;
            }

            if(idx == this.selected) {
               selTop = y;
               selHeight = itemHeight;
            }

            item.paint(g, curX, y, this.itemWidth, idx, itemState);
            y = bottom + this.itemGap;
         }

         // When selected lies outside the visible rows, selTop and selHeight remain 0, so the
         // outline is drawn at the top with zero height.
         ListItem selectedItem = (ListItem)this.items.elementAt(this.selected);
         selectedItem.getRowHeight(this.itemWidth);
         g.setColor(16777215);
         if(focused) {
            if(2 == this.mode) {
               g.drawRoundRect(curX, selTop, this.itemWidth - 1, selHeight, 6, 6);
            } else {
               g.drawRect(curX, selTop, this.itemWidth - 1, selHeight);
            }
         }

         // The scrollbar lies outside the row clip, so the caller's clip is restored first.
         g.setClip(clipX, clipY, clipW, clipH);
         if(this.hasScrollbar) {
            // The thumb is scaled to the share of rows shown, e.g. content height 94, visibleCount
            // 5 and 20 items give 94*5/20 = 23 pixels; firstVisible 8 puts it 94*8/20 = 37 below
            // the content top.
            int thumbHeight = (this.height - this.padY) * this.visibleCount / this.items.size();
            int thumbY = this.top + this.padY / 2 + (this.height - this.padY) * this.firstVisible / this.items.size();
            // Keeps the thumb's top at least scrollBarWidth above the bottom of the content area.
            if(thumbY > this.top + this.height - this.padY - this.scrollBarWidth) {
               thumbY = this.top + this.height - this.padY - this.scrollBarWidth;
            }

            int inset = 0;
            // In mode 0, the bar moves in by half of padX so it sits inside the drawn border.
            if(this.mode == 0) {
               inset = this.padX / 2;
            }

            g.setColor(16777215);
            g.drawRoundRect(this.left + this.width - this.scrollBarWidth - inset, this.top + this.padY / 2, this.scrollBarWidth, this.height - this.padY - 1, 6, 6);
            g.drawRoundRect(this.left + this.width - this.scrollBarWidth + 1 - inset, thumbY + 1, this.scrollBarWidth - 2, thumbHeight, 6, 6);
         }
      }

   }

   /**
    * Sums every row height plus one itemGap per row, using the itemWidth from the last
    * measurement.
    */
   private void updateContentHeight() {
      this.contentHeight = 0;

      for(int idx = 0; idx < this.items.size(); ++idx) {
         ListItem item = (ListItem)this.items.elementAt(idx);
         int h = item.getRowHeight(this.itemWidth);
         this.contentHeight += h + this.itemGap;
      }

   }

   /**
    * Fills the image, adds a border only while highlightOn, then passes every pixel through
    * filterPixel. Any Throwable, such as running out of memory in createImage, is swallowed.
    */
   private void renderBuffer(int bg, int border) {
      try {
         this.buffer = Image.createImage(this.width, this.height);
         Graphics g;
         (g = this.buffer.getGraphics()).setColor(bg);
         g.fillRect(0, 0, this.width, this.height);
         if(this.highlightOn) {
            g.setColor(border);
            g.drawRect(0, 0, this.width - 1, this.height - 1);
         }

         this.bufferBg = bg;
         this.bufferBorder = border;
         this.buffer = ImageFilter.applyFilter(this.buffer, this);
         System.gc();
      } catch (Throwable e) {
      }

   }

   /**
    * True when rows lie below the last visible one.
    */
   public final boolean hasMoreItems() {
      return this.firstVisible + this.visibleCount < this.items.size();
   }

   /**
    * Counts rows from firstVisible that fit within baseHeight - padY, each taking its height plus
    * itemGap. Example: baseHeight 60, padY 6 and gap 3 with 20-pixel rows: 20 <= 54 (sum 23), 43
    * <= 54 (sum 46), 66 > 54, so the count is 2. The scrollbar is turned on when the count is
    * below the whole list size, so any firstVisible above 0 shows it.
    */
   private int computeVisibleCount() {
      int count = 0;
      int height = 0;
      boolean done = false;
      this.itemWidth = this.width - this.padX;

      // h runs from padY plus each fitted row and gap; in modes 1 and 2 it becomes the new height
      // (52 in the example above).
      int h = this.padY;
      while(!done && count + this.firstVisible < this.items.size()) {
         ListItem item;
         int rowH = (item = (ListItem)this.items.elementAt(count + this.firstVisible)).getRowHeight(this.itemWidth);
         if(height + rowH <= this.baseHeight - this.padY) {
            height += rowH + this.itemGap;
            h += rowH + this.itemGap;
            ++count;
         } else {
            if(count == 0) {
               // a single row taller than the view is shown clipped
               if(item instanceof MessageRow) {
                  ((MessageRow)item).animating = true;
                  ((MessageRow)item).viewHeight = this.baseHeight - this.padY;
               }

               count = 1;
            }

            done = true;
         }
      }

      this.cachedFirst = this.firstVisible;
      this.cachedSize = this.items.size();
      this.hasScrollbar = count < this.items.size();
      if(this.hasScrollbar) {
         // measure again with the scrollbar taking up width
         h = this.padY;
         // Narrower rows may grow taller, so the count is taken again at the reduced width and may
         // come out smaller.
         this.itemWidth -= this.scrollBarWidth;
         count = 0;
         height = 0;
         done = false;

         while(!done && count + this.firstVisible < this.items.size()) {
            int rowH = ((ListItem)this.items.elementAt(count + this.firstVisible)).getRowHeight(this.itemWidth);
            if(height + rowH <= this.baseHeight - this.padY) {
               height += rowH + this.itemGap;
               h += rowH + this.itemGap;
               ++count;
            } else {
               if(count == 0) {
                  count = 1;
               }

               done = true;
            }
         }

         this.cachedFirst = this.firstVisible;
         this.cachedSize = this.items.size();
      }

      // Skipped when h equals baseHeight or when no row fitted (h == padY); otherwise the buffer
      // is dropped so paint rebuilds it at the new size.
      if((this.mode == 2 || this.mode == 1) && h != this.baseHeight && this.padY != h) {
         this.height = h;
         this.buffer = null;
      }

      return count;
   }

   /**
    * Walks back from idx, which is clamped to the last item, adding row heights until the content
    * area is full or row 0 is reached; the result is a top row that leaves idx at the bottom.
    * Example: height 60, padY 6, gap 3, 20-pixel rows, idx 5: 20 < 54 (idx 4), 43 < 54 (idx 3), 66
    * >= 54, so it steps back to 4.
    */
   private int findFirstVisible(int idx) {
      int rowsCounted = 0;
      int accumulated = 0;
      boolean done = false;
      if(idx == 0) {
         return 0;
      } else {
         if(idx >= this.items.size()) {
            idx = this.items.size() - 1;
         }

         while(!done) {
            int rowH = ((ListItem)this.items.elementAt(idx)).getRowHeight(this.width - this.padX);
            if(accumulated + rowH < this.height - this.padY && idx > 0) {
               accumulated += rowH + this.itemGap;
               --idx;
            } else {
               // The step back is undone because that row did not fit; on the first row
               // (rowsCounted 0) it is kept, so an oversized row still shows itself.
               if(accumulated + rowH >= this.height - this.padY && rowsCounted != 0) {
                  ++idx;
               }

               done = true;
            }

            ++rowsCounted;
         }

         return idx;
      }
   }

   /**
    * Takes a game action: DOWN moves down, UP moves up; or -1 jumps to the top, -2 jumps to the
    * bottom, -3 pages up, -4 pages down. atEnd tracks whether the last item is selected.
    */
   public final synchronized void handleKey(int action) {
      // The count is measured at the current firstVisible before any move is applied.
      int visible = this.computeVisibleCount();
      this.visibleCount = visible;
      if(action == Canvas.DOWN) {
         if(this.selected < this.items.size() - 1) {
            ++this.selected;
            if(this.selected == this.items.size() - 1) {
               this.atEnd = true;
            }
         }

         // Scrolls only once the selection passes the last visible row.
         if(this.firstVisible + visible > this.selected) {
            return;
         }

         this.firstVisible = this.findFirstVisible(this.selected);
      } else if(action == Canvas.UP) {
         if(this.selected > 0) {
            --this.selected;
         }

         if(this.items.size() > 0 && this.selected != this.items.size() - 1) {
            this.atEnd = false;
         }

         if(this.firstVisible <= this.selected) {
            return;
         }

         // Moving up past the top scrolls by exactly one row.
         --this.firstVisible;
      } else if(action == -2) {
         if(this.items.size() <= 0) {
            this.selected = 0;
            this.firstVisible = 0;
            return;
         }

         this.selected = this.items.size() - 1;
         this.firstVisible = this.findFirstVisible(this.selected);
         this.atEnd = true;
      } else if(action == -1) {
         this.selected = this.firstVisible = 0;
         if(this.items.size() > 0) {
            this.atEnd = false;
         }
      } else if(action == -3) {
         // Page up goes to the top when the selection is within the first page's worth of rows;
         // otherwise the new top is chosen so the row just above the old top ends at the bottom.
         if(this.selected < visible) {
            this.selected = this.firstVisible = 0;
         } else {
            this.selected = this.findFirstVisible(this.firstVisible - 1);
            this.firstVisible = this.selected;
         }

         if(this.items.size() > 0) {
            this.atEnd = false;
         }
      } else if(action == -4) {
         // When fewer than two pages' worth of rows remain, page down jumps to the last item;
         // findFirstVisible clamps items.size() to that index.
         if(this.firstVisible + visible + visible >= this.items.size()) {
            this.selected = this.items.size() - 1;
            this.firstVisible = this.findFirstVisible(this.items.size());
            this.atEnd = true;
         } else {
            // Otherwise, the row just after the last visible one becomes both the top and the
            // selection.
            this.selected = this.firstVisible + visible;
            this.firstVisible = this.selected;
         }
      }

   }

   /**
    * Release handler. After a drag it restores the selection from before the press and consumes
    * the release. Otherwise it returns true only when a row was hit.
    */
   public final boolean onRelease(int x, int y) {
      this.pressed = false;
      if(this.dragged) {
         this.dragged = false;
         this.selected = this.savedSelected;
         return false;
      } else if(x >= this.left && y >= this.top && y <= this.top + this.height) {
         int sy = this.top + this.padY / 2;

         for(int i = this.firstVisible; i < this.firstVisible + this.visibleCount; ++i) {
            int h;
            if((h = ((ListItem)this.items.elementAt(i)).getRowHeight(this.itemWidth)) > this.height - this.padY) {
               h = this.height - this.padY;
            }

            int ey = sy + h;
            if(x > this.left && x < this.left + this.width && y > sy && y < ey + this.itemGap) {
               this.selected = i;
               return true;
            }

            sy = ey + this.itemGap;
         }

         return false;
      } else {
         return false;
      }
   }

   // inner area gets a lighter alpha than the padding border
   public final int filterPixel(int pixel, int x, int y) {
      int ret = 1744830464;
      // The top byte is replaced with one of two constants and the low 24 bits of pixel are kept.
      // The border band is padX / 2 columns and padY / 2 rows on the left and top, one more on the
      // right and bottom; with padX 6 it is x < 3 or x >= width - 4.
      if(x < this.padX / 2 || y < this.padY / 2 || y >= this.height - (this.padY / 2 + 1) || x >= this.width - (this.padX / 2 + 1)) {
         ret = -570425344;
      }

      return ret | pixel & 16777215;
   }

   final boolean onPress(int x, int y) {
      // Only the vertical extent and the left edge are tested; there is no right bound on x.
      if(x >= this.left && y >= this.top + this.padY / 2 && y <= this.top + this.height - this.padY / 2) {
         this.savedSelected = this.selected;
         // A second press with no release between them clears any drag.
         if(this.pressed) {
            this.dragged = false;
         }

         // paint starts rows at padY / 2
         int yPos = y - this.top - this.padY / 2;
         int totalHeight = 0;
         int offset = 0;
         boolean foundItem = false;
         // Recomputed here because the press can arrive before any measurement at the current
         // scrollbar state.
         this.itemWidth = this.width - this.padX - (this.hasScrollbar?this.scrollBarWidth:0);

         while(!foundItem && offset + this.firstVisible < this.items.size()) {
            ListItem listItem = (ListItem)this.items.elementAt(offset + this.firstVisible);
            totalHeight += listItem.getRowHeight(this.itemWidth) + this.itemGap;
            // Each row's hit band includes its trailing gap. Rows past visibleCount can also be
            // hit, and a press below all rows leaves the selection unchanged.
            if(yPos < totalHeight) {
               this.selected = offset + this.firstVisible;
               foundItem = true;
            } else {
               ++offset;
            }
         }

         this.pressed = true;
         this.pressX = x;
         this.pressY = y;
         this.touchActive = true;
         return true;
      } else {
         // An out-of-area press during an active press is still consumed.
         if(this.pressed) {
            this.dragged = false;
            return true;
         } else {
            return false;
         }
      }
   }

   final void onDrag(int x, int y) {
      // Moves within dragThreshold of the last point are ignored until a drag has begun; after
      // that, every move updates the reference point.
      if(!this.dragged && Math.abs(x - this.pressX) <= LoungeScreen.dragThreshold && Math.abs(y - this.pressY) <= LoungeScreen.dragThreshold) {
         return;
      }

      // touchActive is set by an in-area press and is not cleared in this class.
      if(this.touchActive) {
         this.dragged = true;
      }

      this.pressX = x;
      this.pressY = y;
   }
}
