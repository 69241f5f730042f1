/*
 * A list row of centred text drawn with the shared static BitmapFont, which must be set before
 * use. Each row is the font's line height plus 2 tall whatever the width.
 */
package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.ui.BitmapFont;

import javax.microedition.lcdui.Graphics;

public final class TextItem implements ListItem {
   public int itemId = -1;
   static BitmapFont textRenderer;
   int padding = 2;
   String text;

   public TextItem(int id, String label) {
      this.itemId = id;
      this.text = label;
   }

   public final void paint(Graphics g, int x, int y, int width, int index, int state) {
      int h = this.getRowHeight(width);
      textRenderer.drawStringAligned(g, this.text, x + width / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
   }

   public final int getRowHeight(int width) {
      return textRenderer.lineHeight + this.padding;
   }
}
