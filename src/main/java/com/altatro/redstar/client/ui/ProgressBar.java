/*
 * Lays out and paints a bar, either as a vertical colour gradient with a two-pixel frame (compact)
 * or from tiled cap, side and fill images. setSize must run before paint, because paint draws
 * nothing until it has run, and the track size it derives depends on the mode. Each paint call
 * also recomputes the thumb, text and value anchor points into public fields. colorAt supplies the
 * gradient colours, and drawTiled draws the three-piece top and bottom strips.
 */
package com.altatro.redstar.client.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar
{
    /**
     * setSize writes width and height after clamping them to the minimums, and derives trackWidth
     * and trackHeight from them.
     */
    public int width, height, trackWidth, trackHeight;
    /**
     * Anchor points rewritten on every paint call: the thumb position, a text point over the top
     * strip and a value point under the bottom strip.
     */
    public int thumbX, thumbY, textX, textY, valueX, valueY;
	private Image topImage;
    private Image bottomImage;
    private Image sideLeftImage;
    private Image sideRightImage;
    private Image fillImage;
    /**
     * paint returns without drawing until setSize has set this.
     */
    boolean sized = false;
    /**
     * Horizontal overhangs of the top and bottom strips; paint takes the larger value of each left
     * or right pair as the bar's edge.
     */
    int leftOffset = 0, rightOffset = 0, leftInset = 0, rightInset = 0;
    public int minWidth, minHeight, prefWidth, prefHeight, paddingX, paddingY;
    boolean compact = false;
    int startColor;
    int endColor;
    
    public ProgressBar(int _startColor, int _endColor, int width, int height)
    {
        // Every instance built here takes the gradient path in both paint and setSize.
        compact = true;
        // Padding is half the bar height on both axes; paint uses paddingY to place the value row
        // and the side images.
        paddingY = height / 2;
        paddingX = height / 2;
        prefWidth = width;
        prefHeight = height;
        minWidth = prefWidth;
        minHeight = prefHeight;
        startColor = _startColor;
        endColor = _endColor;
    }
    
    public final void paint(Graphics g, int x, int y)
    {
        if(g == null)
            return;
        if(!sized)
            return;
        int bottomY = y;
        int topY = y;
        int bottomX;
        int topX;
        int sideLeftX;
        // Whichever of offset and inset is larger sets the left edge; e.g. leftOffset 6 and
        // leftInset 2 give topX = x, bottomX = x + 4 and sideLeftX = x + 6.
        if(leftOffset > leftInset)
        {
            topX = x;
            bottomX = x + (leftOffset - leftInset);
            sideLeftX = x + leftOffset;
        } else
        {
            sideLeftX = x + leftInset;
            bottomX = x;
            topX = x + (leftInset - leftOffset);
        }
        int offsetSum = leftOffset + rightOffset;
        int insetSum = leftInset + rightInset;
        int bottomWidth;
        int topWidth;
        int sideRightX;
        // The strip with the larger combined overhang spans the full width, and the other strip is
        // shortened by the difference.
        if(offsetSum > insetSum)
        {
            topWidth = width;
            bottomWidth = width - (offsetSum - insetSum);
            sideRightX = x + width - rightOffset;
        } else
        {
            bottomWidth = width;
            topWidth = width - (insetSum - offsetSum);
            sideRightX = x + width - rightInset;
        }
        // Text is centred over the top strip, and the value is centred over the bottom strip, one
        // track height plus padding lower.
        textX = topX + topWidth / 2;
        textY = y;
        valueX = bottomX + bottomWidth / 2;
        valueY = y + trackHeight + paddingY;
        if(compact)
        {
            // The thumb sits at the centre of the preferred box, and both labels are nudged two
            // pixels inward.
            thumbX = x + prefWidth / 2;
            thumbY = y + prefHeight / 2;
            drawGradient(g, x, y);
            textX += 2;
            textY += 2;
            valueX += 2;
            valueY -= 2;
            return;
        }
        // The caller's clip is saved because every draw below narrows it, and it is restored at
        // the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        drawTiled(g, topImage, topX, topY, topWidth);
        bottomY += trackHeight + paddingY;
        drawTiled(g, bottomImage, bottomX, bottomY, bottomWidth);
        g.setClip(sideLeftX, y + paddingY, sideRightX - sideLeftX, trackHeight);
        // Side images repeat down the track in steps of the left image's height, clipped to the
        // track rows between the two sides.
        for(int i = y; i + paddingY < y + paddingY + trackHeight; i += sideLeftImage.getHeight())
        {
            g.drawImage(sideLeftImage, sideLeftX, i + paddingY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sideRightImage, sideRightX, i + paddingY, Graphics.TOP | Graphics.RIGHT);
        }
        thumbX = sideLeftX + sideLeftImage.getWidth();
        thumbY = y + paddingY;
        if(fillImage != null)
        {
            g.setClip(thumbX, thumbY, trackWidth, trackHeight);
            // The <= bounds can start one tile past the track, and the clip set just above trims
            // it.
            for(int j = thumbX; j <= thumbX + trackWidth; j += fillImage.getWidth())
            {
                for(int k = thumbY; k <= thumbY + trackHeight; k += fillImage.getHeight())
                    g.drawImage(fillImage, j, k, Graphics.TOP | Graphics.LEFT);

            }

        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public final int colorAt(int position)
    {
        // Positions are clamped: a negative one gives startColor, and one past height gives
        // endColor.
        if(position < 0)
            return startColor;
        if(position > height)
            return endColor;
        // Each channel is interpolated linearly and alpha bits are dropped; e.g. from 0x000000 to
        // 0x0000FF with height 10, position 5 gives blue 255*5/10 = 127, so 0x00007F. The division
        // needs a nonzero height, which setSize keeps for a positive constructor height.
        int startRed = (startColor & 0xff0000) >> 16;
        int startGreen = (startColor & 0xff00) >> 8;
        int startBlue = startColor & 0xff;
        int endRed = (endColor & 0xff0000) >> 16;
        int endGreen = (endColor & 0xff00) >> 8;
        int endBlue = endColor & 0xff;
        int r = startRed + ((endRed - startRed) * position) / height;
        int g = startGreen + ((endGreen - startGreen) * position) / height;
        int b = startBlue + ((endBlue - startBlue) * position) / height;
        return (r << 16) | (g << 8) | b;

    }
    
    private void drawGradient(Graphics g, int x, int y)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int steps = height;
        // Drawing is confined to the bar rectangle, and the caller's clip is put back at the end.
        g.setClip(x, y, width, height);
        int rowY = y;
        // steps equals height, so each step fills one-pixel-high rows in a different color.
        for(int j = 0; j < steps; j++)
        {
            g.setColor(colorAt(j * (height / steps)));
            g.fillRect(x, rowY, width, height / steps);
            rowY += height / steps;
        }

        // Both frame rectangles use the colour one third of the way down; the second is one pixel
        // in and two pixels smaller, so the frame is two pixels thick.
        g.setColor(colorAt(height / 3));
        // border
        g.drawLine(x,y, x+width, y);
        g.drawLine(x,y, x, y+height);
        g.drawLine(x+width-1, y, x+width-1, y+height-1);
        g.drawLine(x , y+height-1, x+width-1, y+height-1);
        x++;
        y++;
        g.drawLine(x,y, x+width-3, y);
        g.drawLine(x,y, x, y+height-3);
        g.drawLine(x+width-3, y, x+width-3, y+height-3);
        g.drawLine(x, y+height-3, x+width-3, y+height-3);
        g.setClip(clipX, clipY, clipWidth, clipHeight);

    }
    
    public final void setSize(int itemWidth, int itemHeight)
    {
        // Sizes below the constructor's preferred size are raised to it.
        if(itemWidth < minWidth)
            itemWidth = minWidth;
        if(itemHeight < minHeight)
            itemHeight = minHeight;
        width = itemWidth;
        height = itemHeight;
        if(compact)
        {
            // The compact track is whatever exceeds the preferred size, less a two-pixel margin on
            // each side; e.g. width 100 with prefWidth 80 gives 16, and a bar left at its
            // preferred size gives -4.
            trackWidth = width - prefWidth - 2 * 2;
            trackHeight = height - prefHeight - 2 * 2;
        } else
        {
            // Non-compact sizing dereferences the top, bottom and side images, so it must run before
            // releaseImages.
            trackWidth = itemWidth - (leftInset <= leftOffset ? leftOffset : leftInset) - (rightInset <= rightOffset ? rightOffset : rightInset) - sideLeftImage.getWidth() - sideRightImage.getWidth();
            // The heights of the top and bottom strips are taken out of the item height.
            trackHeight = itemHeight - topImage.getHeight() - bottomImage.getHeight();
        }
        sized = true;
    }

    /**
     * The image is cut into three equal-width pieces: left cap, repeating middle and right cap.
     * E.g. a 30-pixel image over width 45 at x 0 puts the cap at 0-10, full middles at 10 and 20,
     * a 5-pixel clipped middle at 30, and the right cap at 35-45.
     */
    private static void drawTiled(Graphics g, Image item, int x, int y, int width)
    {
        int pieceWidth = item.getWidth() / 3;
        int pieceHeight = item.getHeight();
        int itemX = x;
        int itemY = y;
        // Only the clip rectangle moves to y 0 when y is negative; the drawing keeps the original
        // itemY.
        if(y < 0)
            y = 0;
        g.setClip(itemX, y, pieceWidth, pieceHeight);
        g.drawImage(item, itemX, itemY, Graphics.TOP | Graphics.LEFT);
        itemX += pieceWidth;
        for(int i = itemX; i < x + width - pieceWidth; i += pieceWidth)
        {
            int clipWidth = pieceWidth;
            if(i + pieceWidth > x + width - pieceWidth)
                clipWidth = (x + width - pieceWidth) - i;
            g.setClip(i, y, clipWidth, pieceHeight);
            // The whole image is drawn one piece to the left, so only its middle third shows
            // through the clip at i.
            g.drawImage(item, i - pieceWidth, itemY, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(x + width - pieceWidth, y, pieceWidth, pieceHeight);
        // Anchoring the image's right edge at x + width puts its right third in the last clip.
        g.drawImage(item, x + width, itemY, Graphics.TOP | Graphics.RIGHT);
    }
    
	/**
	 * Clears the four strip and side images but keeps fillImage; non-compact setSize and paint
	 * dereference the cleared ones.
	 */
	public final void releaseImages()
	{
		topImage = null;
		bottomImage = null;
		sideLeftImage = null;
		sideRightImage = null;
	}
}
