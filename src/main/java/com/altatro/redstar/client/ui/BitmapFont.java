package com.altatro.redstar.client.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text either from a strip image, where each glyph is a horizontal slice located by
 * charOffsets, or with a system Font when useSystemFont is set. Both paths report widths in
 * pixels.
 */
public final class BitmapFont
{
  //==========================================================================
  //  Instance Data Members
  //==========================================================================
  Image  fontImage;      // Original image object containing the characters.
  String charOrder;      // String containing the char set in this font.
  /**
   * One entry per character of charOrder, in ascending order. A glyph's width is the next offset
   * minus its own, and the last glyph runs to imageWidth. For example, offsets {0,5,11} with
   * imageWidth 15 give widths 5, 6 and 4.
   */
  int[]  charOffsets;    // Offset of each char in the original image.
  int    spaceWidth;     // Space character width, in pixels.
  public int lineHeight=11;  // Line height, in pixels.
  int    imageWidth;
  public int charSpacing=0;       // Horizontal spacing between characters, on pixels.
  
  int maxCharWidth=0;

  /**
   * This extra clip is intersected with each glyph's own clip, so glyphs outside it stay hidden.
   * setClipRect and restoreClipRect change it.
   */
  int clipX = 0, clipY = 0;
  int clipWidth = 500, clipHeight = 500;

  /**
   * A single saved slot, so nested setClipRect calls restore only the most recent previous
   * rectangle.
   */
  int savedClipX, savedClipY, savedClipWidth, savedClipHeight;

  Font font;
  
  int color=0xffffff;
  int shadowColor=0x000000;
  
  boolean useSystemFont=false;
  boolean shadowed=false;
  
  /**
   * Static and shared by every font. drawLines sets it around its loop, and drawStringAligned then
   * skips text near the bottom strip or above the screen top.
   */
  static boolean drawingLines=false; // keeps lines from drawing over text/hints that are in that area
  /** Soft-key texts at the screen bottom; while one is showing, drawLines keeps clear of it. */
  public static String label = "", hint = "";
  /** The screen the clip is reset to after drawing (set by the game view and the lounge constructor). */
  public static int screenWidth, screenHeight;

  public int charHeight;     // Glyph height (the strip's height), in pixels.
  public int lineSpacing=0;  // Extra pixels between lines.
  public int renderMode;
  int style;
  Image accentImage;         // Accent marks, one row, located by accentOffsets.
  short[] accentOffsets;
  /**
   * Accented letters missing from the strip are drawn as their base letter with a mark from the
   * accent strip above it: marks 0 acute, 1 grave, 2 circumflex, 3 diaeresis, 4 tilde, 5 ring.
   */
  static final String ACCENTED     = "\u00c1\u00c9\u00cd\u00d3\u00da\u00dd\u00e1\u00e9\u00ed\u00f3\u00fa\u00fd"
                                   + "\u00c0\u00c8\u00cc\u00d2\u00d9\u00e0\u00e8\u00ec\u00f2\u00f9"
                                   + "\u00c2\u00ca\u00ce\u00d4\u00db\u00e2\u00ea\u00ee\u00f4\u00fb"
                                   + "\u00c4\u00cb\u00cf\u00d6\u00dc\u00e4\u00eb\u00ef\u00f6\u00fc\u00ff"
                                   + "\u00c3\u00d1\u00d5\u00e3\u00f1\u00f5\u00c5\u00e5";
  static final String ACCENT_BASES = "AEIOUYaeiouy" + "AEIOUaeiou" + "AEIOUaeiou" + "AEIOUaeiouy" + "ANOanoAa";
  static final String ACCENT_MARKS = "000000000000" + "1111111111" + "2222222222" + "33333333333" + "44444455";
  //--------------------------------------------------------------------------
  
  
  
  //==========================================================================
  //  Constructor
  //==========================================================================
  public BitmapFont ( String imageFile, String chars, int[] charOffset,
                      int charSpacing, int spaceWidth )
  throws Throwable
  //--------------------------------------------------------------------------
  {
    {
      this.charSpacing    = charSpacing;
      this.spaceWidth = spaceWidth;
      charOrder     = chars;
      try
      {
	      this.fontImage  = Image.createImage (imageFile);
      } 
      catch (Throwable e)
      {
    	  //throw to stop startup if error reading images
    	  throw e;
      }
      
      // The line height is the full image height, so the strip must be exactly one row of glyphs.
      lineHeight=charHeight=fontImage.getHeight();

      imageWidth=fontImage.getWidth();
      this.charOffsets = charOffset;

      // This check must come before computeMaxCharWidth, which indexes charOffsets in step with
      // charOrder.
      if( charOffsets.length != charOrder.length() )
        throw new IllegalArgumentException
        ( "The length of the 'charOffset' array does not match the length "+
          "of the 'charOrder' String." );

      computeMaxCharWidth ();
      
    }
  }
  //--------------------------------------------------------------------------

  //==========================================================================
  //  Lounge constructor: the glyph strip, the accent strip (or null) and the
  //  scroll arrows come loaded; offsets locate glyphs and accent marks.
  //==========================================================================
  public BitmapFont ( Image glyphs, Image accents, Image arrows, String chars, short[] offsets,
                      short[] accentOffsets, int style, int spaceWidth, int screenW, int screenH )
  {
    fontImage = glyphs;
    accentImage = accents;
    this.accentOffsets = accentOffsets;
    arrowImage = arrows;
    charOrder = chars;
    this.style = style;
    this.spaceWidth = spaceWidth;
    screenWidth = screenW;
    screenHeight = screenH;
    lineHeight = charHeight = fontImage.getHeight();
    imageWidth = fontImage.getWidth();
    charOffsets = new int[ offsets.length ];
    for ( int i = 0 ; i < offsets.length ; i++ )
      charOffsets[ i ] = offsets[ i ];
    if ( arrows != null )
      indicatorHeight = arrows.getHeight() / 2;
    if( charOffsets.length != charOrder.length() )
      throw new IllegalArgumentException
      ( "The length of the 'offsets' array does not match the length of 'chars'." );
    computeMaxCharWidth ();
  }
  
  //==========================================================================
  //  Draws a string with the system font, optionally shadowed.
  //==========================================================================
  private void drawText ( Graphics graphics, String str,int x,int y,int anc )
  //==========================================================================
  {
    graphics.setFont(font);
    
		// The clip is reset to the full game view first, so a clip the caller set earlier does not
		// cut off the system-font text.
		graphics.setClip (0,0,screenWidth, screenHeight);
    // The shadow is drawn one pixel above, below, left and right of the main text's (x+1, y+1)
    // position, which gives a one-pixel outline.
    if (shadowed)
    {
    	graphics.setColor (shadowColor);
        graphics.drawString (str,x+1,y,anc);
        graphics.drawString (str,x+1,y+2,anc);
        graphics.drawString (str,x,y+1,anc);
        graphics.drawString (str,x+2,y+1,anc);		        
    }
    graphics.setColor (color);
    graphics.drawString (str,x+1,y+1,anc);
  }
  //--------------------------------------------------------------------------
    /**
	* Draw a character at the specified position in the graphics provided.
	* @param graphics The graphics in which the char will be drawn.
	* @param ch       The character to be drawn.
	* @param x        Horizontal position of the character.
	* @param y        Vertical position of the character.
	* @return         The character's width, in pixels.
	*/

	  public final int drawChar(Graphics graphics, char ch, int x, int y )
	  throws IllegalArgumentException
	  //--------------------------------------------------------------------------
	  {
	    if (useSystemFont)
	    {
	       return drawStringAligned(graphics, String.valueOf(ch), x, y,Graphics.LEFT);	     
	    }
	    else
	    {   
		    int charWidth;       // Width of the current char.
		    int index,startX=x;
		    
		    // Lookup tries the exact character first, then lower case, then upper case, so a font
		    // holding only one case still draws letters of both cases.
		    if( ( index = charOrder.indexOf( ch ) ) == -1 )
		      index = charOrder.indexOf( Character.toLowerCase( ch ) );
		    
		    if( index == -1 )
		      index = charOrder.indexOf( Character.toUpperCase( ch ) );
		    if( index == -1 )
		      index = accentIndex( ch );
		    
		    if( index > -1 ) {
		      // Determine character width by subtracting the offset of the char to the
		      // right from the current char's. If it is the last char, subtract the
		      // total texture width instead.
		      if( index != charOffsets.length-1 )
		        charWidth = charOffsets[ index+1 ] - charOffsets[ index ];
		      else
		        charWidth = imageWidth - charOffsets[ index ];
		      
		      // Draw the char.
		      graphics.setClip( startX, y, charWidth, lineHeight);
		      // clipRect intersects rather than replaces, so the glyph cell is cut further by the
		      // font's clip rectangle.
		      graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
		      // The whole strip is shifted left by the glyph's offset so that only that glyph
		      // falls inside the clip.
		      graphics.drawImage( fontImage, startX - charOffsets[ index ], y,Graphics.TOP | Graphics.LEFT);
		      drawAccent( graphics, ch, startX, y, charWidth );
		      // Leaves the clip at the full screen, not at whatever clip the caller had before.
		      graphics.setClip(0,0,screenWidth,screenHeight);
		    }
		    else {
		      if( ch == 0x0020 )  // Space char is not in the picture.
		        return spaceWidth + charSpacing;
		      else if( ch == '\n' || ch == '\r' )
		        return 0;
		      
		      else
		        throw new IllegalArgumentException(
		          "The character '" + ch + "' ("+(int)ch+") is not supported by this font" );
		    }
		    
		    return charWidth + charSpacing;
	    }
	  }
	  //--------------------------------------------------------------------------
	  
	  
	  
  public final int drawStringAligned(Graphics g, String s, int x, int y, int anchor)
  //-----------------------------------------------------------------
    {
	  try
	  {
	      // An empty string draws nothing and reports a width of 0.
	      if ("".equals(s)) return 0;
	      // Composite anchors: BOTTOM or VCENTER move the line box up from y.
	      if ((anchor & Graphics.BOTTOM) != 0) y -= lineHeight;
	      else if ((anchor & Graphics.VCENTER) != 0) y -= lineHeight / 2;
	
	      if (drawingLines) //since programmatic drawing of text over lines is separate action, actual text draws that are in a height area of lines bottom, just won't show if draw lines is active. Important with tighter spaces for non-string drawing like hints
	      {
	    	  // While drawLines is running, text lower than 25 px above the screen bottom is
	    	  // dropped whenever a label or hint is showing. Text with a negative y is always
	    	  // dropped.
	    	  if (y>screenHeight-25 && !("".equals(label) && "".equals(hint))) 
	    		  return 0; // make extra sure nothing draws over lines and when LHS actionbutton text is present on bottom
	    	  else if (y<0) return 0; //basicaly just in case of short lines where lines are halfway on top of hint.
	      }
	      if (useSystemFont)
	      {
	          if((anchor & Graphics.RIGHT) != 0) 
	          {
	        	    drawText (g,s,x,y,Graphics.TOP| Graphics.RIGHT);
	        	    return stringWidth (s);  //return width (same relative location as others, not just white adjusted
	          }
	          else
	          {
		          drawText (g,s,(anchor & Graphics.HCENTER) != 0 ? x - stringWidth (s) / 2 : x,y,Graphics.TOP|Graphics.LEFT);
	              return stringWidth (s); //return width (same relative location as others, not just white adjusted
	          }
	      }
	      else
	      {
		      int stringLength = s.length();      // Length of the string to draw.
		      int newX = x;                 // Current draw position.
		      int charWidth, i;
		      int index;
		      char ch;
		      // If the anchor is to the right or to the center, we must first measure
		      // the string's total width.
	
		      if( (anchor & Graphics.RIGHT) != 0 )
		        newX = x - stringWidth( s );
		      else if( (anchor & Graphics.HCENTER) != 0 )
		        newX = x - ( stringWidth( s ) / 2 );
		      // From here on, x holds the left edge after alignment, and the return value is
		      // measured from it.
		      x=newX;
		      for( i = 0; i < stringLength; i++ ) {
		        ch = s.charAt(i);
		
		        if( ( index = charOrder.indexOf( ch ) ) == -1 )
		          index = charOrder.indexOf( Character.toLowerCase( ch ) );
		        
		        if( index == -1 )
		          index = charOrder.indexOf( Character.toUpperCase( ch ) );
		        if( index == -1 )
		          index = accentIndex( ch );
		        
		        if( index > -1 ) {
		          // Determine character width by subtracting the offset of the char to the
		          // right from the current char's. If it is the last char, subtract the
		          // total texture width instead.
		          if( index != charOffsets.length-1 )
		            charWidth = charOffsets[ index+1 ] - charOffsets[ index ];
		          else
		            charWidth = imageWidth - charOffsets[ index ];
		          
		          // Draw the char.
		                  g.setClip( newX, y, charWidth, lineHeight);
		                  g.clipRect(clipX, clipY, clipWidth, clipHeight);
		                  g.drawImage( fontImage, newX - charOffsets[ index ], y,Graphics.TOP | Graphics.LEFT);
		                  drawAccent( g, ch, newX, y, charWidth );
		          newX += charWidth;
		          
		          //*** Added spacing between chars. ***
		          newX += charSpacing;
		        }
		        else if( ch == 0x0020 )          // Space char
		          newX += spaceWidth;
		          
		          else if( ch != '\n' && ch != '\r' )  //***unsupported char
		        { 
		          // An unsupported character stops drawing at that point. The characters drawn so
		          // far stay on screen.
		          i=stringLength;  // Terminate
		        }
		      }
		      g.setClip(0,0,screenWidth,screenHeight);  
		      return newX - x;  //return width (same relative location as others, not just white adjusted
	      }
      }
	  catch (Throwable t)
	  {
		  // Any failure, such as a missing glyph table, makes the method return 0 instead of
		  // propagating.
		  return 0;
	  }
    }
 
  private void drawTextInBox(Graphics g, String s, int x, int y, int w, int h)
  //------------------------------------------------------------------
  {
    // Centres vertically in the box. For example, h=20 with lineHeight 11 adds 4.
    y+=(h-lineHeight)>>1;
    // Adding spaceWidth before halving moves the text right by half a space. This offsets the
    // trailing space that wrapText leaves on each line.
    x+=(w - stringWidth(s)+ spaceWidth) >> 1;
    drawStringAligned(g, s, x, y, Graphics.LEFT);
  }
  
  //---------------------------------------------------------
	  /**
	  Return the string's total width, in pixels.
	  If a character which is not supported by the image array has been found,
	  the string width will be truncated to that character and -1 will be
	  returned instead.
	  @param str The Sting to measure.
	  @return The string's total width (in pixels) or -1 if a character which
	  is not in the char set has been found in the string.
	  */
	  public final int stringWidth ( String str )
	  {
		  // An empty string measures 0 rather than -charSpacing.
		  if ( "".equals(str) ) return 0;

		  int strLength = str.length();       // Length of the string to analyze
		  int strWidth  = 0;            // Total string width in pixels.

		  if ( useSystemFont )
		  //--------------------------------------------------------------------------
		    {
		      for( int i=0 ; i < strLength ; i++ )
		       strWidth+=font.charWidth(str.charAt(i));
		      
		      return strWidth;
		    }
		  else
		  //--------------------------------------------------------------------------
		    { 
			  // Starting at -charSpacing cancels the gap added after the last glyph. For example, two
			  // 5 px glyphs with a gap of 1 measure 11, not 12.
			  strWidth=-charSpacing;
		      int charWidth;     // Width of the current character being analyzed.
		      int index;         // Current character index.

		      for( int i=0 ; i < strLength ; i++ ) {
		        if( ( index = charOrder.indexOf( str.charAt(i) ) ) == -1 )
		          index = charOrder.indexOf( Character.toLowerCase( str.charAt(i) ) );
		        
		        if( index == -1 )
		          index = charOrder.indexOf( Character.toUpperCase( str.charAt(i) ) );
		        if( index == -1 )
		          index = accentIndex( str.charAt(i) );
		        if( index > -1  ) {  // If the char is valid...
		          if( index != charOffsets.length-1 )
		            charWidth = charOffsets[ index+1 ] - charOffsets[ index ];
		          else
		            charWidth = imageWidth - charOffsets[ index ];
		          strWidth += charWidth;
	
		          //*** Added horizontal space between chars. ***
		          strWidth += charSpacing;
	
		        }
		        else {  // Break the loop and truncate the string.
		          // A space adds spaceWidth without any charSpacing, although drawChar and charWidth
		          // add a gap for a space.
		          if( str.charAt(i) == 0x0020 )  // Space character found
		            strWidth += spaceWidth;
		          else
		            return -1;
		        }
		      }
		      return strWidth;  // Return the computed value.
		    }
		  }
	
	//---------------------------------------------------------
	  /**
	  Return a given character's width in pixels.
	  If the character is not in the char set, 0 will be returned.
	  @param ch The character to process.
	  @return ch's total width or 0 if ch is not in this char set.
	  */
	  public final int charWidth ( char ch )
	  //--------------------------------------------------------------------------
	  {
	    // A space is answered before lookup, so a space inside charOrder is never measured from
	    // the image.
	    if ( ch == 0x0020 ) // Space character
	      return spaceWidth+charSpacing;

	    int width = 0;      // Character width, in pixels.
	    int index;          // Index of 'ch' in the charOrder string.

	    if ( ( index = charOrder.indexOf( ch ) ) == -1 )
	      index = charOrder.indexOf( Character.toLowerCase( ch ) );
	    
	    if( index == -1 )
	      index = charOrder.indexOf( Character.toUpperCase( ch ) );
	    if( index == -1 )
	      index = accentIndex( ch );
	    
	    // Characters not found, such as newlines, measure 0. drawWrappedText relies on this.
	    if( index > -1 ) {
	      // Determine character width by subtracting the offset of the char to the
	      // right from the current char's. If it is the last char, subtract the
	      // total texture width instead.
	      width = index != charOffsets.length-1
	        ? charOffsets[ index+1 ] - charOffsets[ index ] + charSpacing
	          : imageWidth - charOffsets[ index ] + charSpacing;
	    }
	    
	    return width;
	  }
  //--------------------------------------------------------------------------
  
  public void computeMaxCharWidth()
  //--------------------------------------------------------------------------
  {
    int w;

    // Measures each glyph including charSpacing, so maxCharWidth is one glyph width plus the gap.
    for ( int i=0 ; i < charOrder.length() ; i++ )
    {
      if ( ( w = charWidth ( charOrder.charAt ( i ) ) ) > maxCharWidth )
        maxCharWidth = w;
    }
  }
  
  /**
   * Returns a Vector laid out as [wrap width (Integer), total height (Integer), line 1, line 2,
   * ...]. drawLines, getWrapWidth and getTextHeight rely on this layout.
   */
  public final Vector wrapText(String msg, int wrapWidth)
  //-----------------------------------------------------------------
  {
    final int MAX_WORD_LENGTH = 128;
    StringBuffer line=new StringBuffer(MAX_WORD_LENGTH);
    StringBuffer word=new StringBuffer(MAX_WORD_LENGTH);
    // These deletes act on freshly created, empty buffers.
    line.delete(0,MAX_WORD_LENGTH);
    word.delete(0,MAX_WORD_LENGTH);
    int len=msg.length();
    int i=0;
    char c;
    Vector s=new Vector();
    s.addElement(new Integer(wrapWidth));

    for (; i<len; ++i)
    {
      c=msg.charAt(i);
      switch (c)
      {
        case ' ':
        case '\t':
        case '\n':
          // The word is put in front of the line only to measure the combined width. The order
          // does not change the sum of glyph widths.
          String wordAndLine=word.toString()+line.toString();
          // Removes one space width, roughly the trailing separator kept on the line.
          int txtWidth=stringWidth(wordAndLine)-spaceWidth;
          // A full line is pushed before the current word is added, so the word starts the next
          // line. A newline ends the line after its word, even an empty line.
          if (txtWidth >= wrapWidth)
          {
            s.addElement(line.toString());
            // delete clamps the end index to the buffer length. A line longer than 127 characters
            // would keep its tail.
            line.delete(0,MAX_WORD_LENGTH-1); //resets line
          }
          line.append(word); //add complete word to line
          if( c != '\n') line.append(c);
          else { s.addElement(line.toString()); line.delete(0,MAX_WORD_LENGTH-1); }
          word.delete(0,MAX_WORD_LENGTH-1); //resets word;
          break;
        case '\r':
          break; //skip carriage returns
        default: word.append(c);
        break;
      }
    }
    // The last word has no delimiter after it, so it is placed here. It goes on its own line if
    // the combined width would overflow.
    String wordAndLine=word.toString()+line.toString();
    if (stringWidth(wordAndLine)>wrapWidth){
       s.addElement(line.toString());
       s.addElement(word.toString()); 
    }
    else
    {
    	line.append(word);
        s.addElement(line.toString());
    }
    // Counts every entry after the wrap-width slot. The height Integer is inserted only after
    // this, so the count equals the number of text lines.
    int h = (lineHeight+lineSpacing)*(s.size()-1);
    // Inserting at index 1 moves the text lines so that they start at index 2.
    s.insertElementAt(new Integer(h), 1);
    return s;
  }

  public final void drawLines(Graphics g, Vector v, int x, int y, int anchor)
  //------------------------------------------------------------------
  {
    if (v.isEmpty()) return;
    
    drawingLines=true;
    
    int wrapWidth=0;

    if (anchor==Graphics.HCENTER) wrapWidth=getWrapWidth(v);

    // Starts at 2 to skip the wrap width and height entries that wrapText stores.
    for (int i=2, size=v.size(); i<size; ++i)
    {
      if (anchor==Graphics.HCENTER)
      {
         // Centring uses the wrap width, not x, as the box to centre each line in.
         drawTextInBox(g, (String)v.elementAt(i), x, y+((i-2)*(lineHeight+lineSpacing)), wrapWidth, lineHeight);
      }
      else 
      {
          drawStringAligned(g, (String)v.elementAt(i), x, y+((i-2)*(lineHeight+lineSpacing)), anchor);
      }
    }
    // If a draw throws, the flag stays true and keeps blocking text near the bottom.
    drawingLines=false;
  }
  //-----------------------------------------------------------------
  
  private static int getWrapWidth(Vector v)
  //---------------------------------------
  {
    // Below two entries there is no header, so 0 is returned.
    if (v.size()<2) return 0;
    return ((Integer)v.elementAt(0)).intValue();
  }
  //------------------------------------------------------

  public static int getTextHeight(Vector v)
  //---------------------------------------
  {
    if (v.size()<2) return 0;
    return ((Integer)v.elementAt(1)).intValue();
  }
  //------------------------------------------------------
  
  public final void drawCenteredString(Graphics g, String s, int x, int y)
  //----------------------------------------------------------------
  {
    // Keep the caller's clip area, drawing resets it.
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();
    drawStringAligned(g,s,
      x-(stringWidth(s)/2), y,
        Graphics.LEFT);
    // drawStringAligned leaves the clip at the full screen, so the caller's clip is put back here.
    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
  }
  
  public final int drawWrappedText( Graphics g, String str,
    int x, int y, int wrapWidth, int alignFlag )
    //--------------------------------------------------------------------------
  {
    char c;
    int charPos = 0,index=0, lineStart=0;
    Vector lineVect;
    try
    {
			lineVect = new Vector();
		    int  lineWidth  = 0; // This line's width.
		    
		    // Go through all the text, line by line.
		    while( charPos < str.length() ) {
		      c = str.charAt( charPos );
		      
		      // New line char found.
		      if( '\n' == c) {
		        lineVect.addElement( str.substring( lineStart, charPos ) );
		        lineStart = charPos + 1;
		        lineWidth    = 0;
		      }
		      // Any other char.
		      else {
		        // Widths are accumulated until one character pushes the line past wrapWidth. Then
		        // the code backs up to a word boundary.
		        if( ( lineWidth+=charWidth( c ) ) > wrapWidth ) {
		          index = charPos;   // Saving the index of the char that overflowed;
		          
		          // Loops backwards until the previous word is found.
		          while( c != ' ' ) {
		            c = str.charAt( --charPos );
		            
		            // No space exists since the start of the line, so the single long word is cut
		            // where the text fits instead.
		            if( charPos <= lineStart ) {
		              charPos  = index;
		              
		              while( lineWidth > wrapWidth )
		                lineWidth -= charWidth( str.charAt( charPos-- ) );
		              
		              break;
		            }
		          }
		          
		          // Add the current string and reset 'lineWidth' and 'lineStart'.
		          lineVect.addElement( str.substring( lineStart, charPos ) );
		            // When the break falls on a space, lineStart moves past it so the next line
		            // does not begin with a space.
		            lineStart = charPos;
		            if ( c==' ' )
		            {
		            	lineStart++;
		            }
		            
		            lineWidth   = 0;
		        }
		      }
		      charPos++;
	
		      // If last line.
		      if( charPos >= str.length() ) {
		        // The final segment is added when the end of the string is reached. An empty
		        // string adds no lines and returns 0.
		        lineVect.addElement( str.substring( lineStart, charPos ) );
		      }
		    }
		
		    Enumeration e = lineVect.elements();
		    
		    while( e.hasMoreElements() )
		    {
		      drawStringAligned (g, (String)e.nextElement(), x, y, alignFlag);
		      // Each line moves down by one lineHeight. The return value is the number of lines
		      // drawn.
		      y+=lineHeight+lineSpacing;
		    }
		    
		    return lineVect.size();
    }
    
    catch (Throwable t)
    {
    	return 0;
    }
  } 
  
  //---------------------------------------------------------
  /**
  Draw a word-wrapped, centered text.
  Just like <CODE>drawWrappedText</CODE>, but the string is centered at
  the (x,y) position, not justified to the left-hand side.
  @param g The graphics in which the text will be drawn.
  @param str The string to draw.
  @param x Horizontal position, in pixels.
  @param y Vertical position, in pixels.
  @param wrapWidth The maximum allowed width for each line, in pixels.
  @param alignFlag The anchor used to draw each line.
  @return The number of lines in which the string had to be split in order to
  fit the specified wrap width.
  */
  public final int drawWrappedTextCentered( Graphics g, String str,
    int x, int y, int wrapWidth, int alignFlag )
    //-------------------------------------------------------------------------
  {
    // Moves x left by half the wrap width, so lines start from a box centred on the given x.
    return drawWrappedText( g, str,
        x - ( wrapWidth >> 1 ), y, wrapWidth, alignFlag );
  }
  
  public final void setClipRect(int x, int y, int width, int height) {
	  savedClipX = clipX;
	  savedClipY = clipY;
	  savedClipWidth = clipWidth;
	  savedClipHeight = clipHeight;

	  clipX = x;
	  clipY = y;
	  clipWidth = width;
	  clipHeight = height;
  } 

  public final void restoreClipRect() {
	  clipX = savedClipX;
	  clipY = savedClipY;
	  clipWidth = savedClipWidth;
	  clipHeight = savedClipHeight;
  }

  /** Draws with the device's default font (true) or with the glyph strip (false). */
  public void setSystemFont ( boolean on )
  {
    if ( font == null )
      font = Font.getDefaultFont();
    useSystemFont = on;
  }

  /** The glyph of an accented letter's base letter when the letter is missing from the strip, else -1. */
  private int accentIndex ( char ch )
  {
    int accented = ACCENTED.indexOf( ch );
    if ( accentImage == null || accented == -1 )
      return -1;
    int index = charOrder.indexOf( ACCENT_BASES.charAt( accented ) );
    return index != -1 ? index : charOrder.indexOf( Character.toLowerCase( ACCENT_BASES.charAt( accented ) ) );
  }

  /** Draws ch's mark centred over the glyph cell at (x, y) when ch was drawn from its base letter. */
  private void drawAccent ( Graphics g, char ch, int x, int y, int glyphWidth )
  {
    int accented = ACCENTED.indexOf( ch );
    if ( accentImage == null || accented == -1 || charOrder.indexOf( Character.toLowerCase( ch ) ) != -1
         || charOrder.indexOf( Character.toUpperCase( ch ) ) != -1 )
      return;
    int mark = ACCENT_MARKS.charAt( accented ) - '0';
    int markWidth = ( mark != accentOffsets.length-1 ? accentOffsets[ mark+1 ] : accentImage.getWidth() )
                    - accentOffsets[ mark ];
    x += ( glyphWidth - markWidth ) / 2;
    g.setClip( x, y, markWidth, accentImage.getHeight() );
    g.clipRect( clipX, clipY, clipWidth, clipHeight );
    g.drawImage( accentImage, x - accentOffsets[ mark ], y, Graphics.TOP | Graphics.LEFT );
  }

  //==========================================================================
  //  Scrolling text box: setText lays a text out in a box, paintText draws
  //  the lines in view and the scroll arrows; keys and the pointer scroll it.
  //==========================================================================
  Image arrowImage;           // Up arrow above down arrow, each indicatorHeight high.
  public int indicatorHeight;
  Vector boxLines;            // wrapText layout of the text shown; null while the box is empty.
  int boxX, boxY, boxWidth, boxHeight, boxScroll, boxMaxScroll, pressY, pressScroll;
  boolean boxCentered, pressed, dragged;

  public void setText ( String text, int x, int y, int w, int h, boolean centered )
  {
    setText( wrapText( text, w ), x, y, w, h, centered );
  }

  /** Shows lines already laid out by wrapText; centered centres each line in the width w. */
  public void setText ( Vector lines, int x, int y, int w, int h, boolean centered )
  {
    boxLines = lines;
    boxX = x;
    boxY = y;
    boxWidth = w;
    boxHeight = h;
    boxCentered = centered;
    boxScroll = 0;
    // Scrollable text gives up one arrow row at the top and one at the bottom.
    boxMaxScroll = isScrollable() ? getTextHeight( lines ) - h + 2 * indicatorHeight : 0;
    pressed = dragged = false;
  }

  public boolean isScrollable ()
  {
    return boxLines != null && getTextHeight( boxLines ) > boxHeight;
  }

  public boolean isActive ()
  {
    return boxLines != null;
  }

  public void reset ()
  {
    boxLines = null;
    pressed = dragged = false;
  }

  public void paintText ( Graphics g )
  {
    if ( boxLines == null )
      return;
    int top = boxY, height = boxHeight;
    if ( isScrollable() )
    {
      top += indicatorHeight;
      height -= 2 * indicatorHeight;
      if ( arrowImage != null )
      {
        int cx = boxX + boxWidth / 2, w = arrowImage.getWidth();
        if ( boxScroll > 0 )
        {
          g.setClip( cx - w / 2, boxY, w, indicatorHeight );
          g.drawImage( arrowImage, cx, boxY, Graphics.HCENTER | Graphics.TOP );
        }
        if ( boxScroll < boxMaxScroll )
        {
          g.setClip( cx - w / 2, boxY + boxHeight - indicatorHeight, w, indicatorHeight );
          g.drawImage( arrowImage, cx, boxY + boxHeight - 2 * indicatorHeight, Graphics.HCENTER | Graphics.TOP );
        }
      }
    }
    setClipRect( boxX, top, boxWidth, height );
    drawLines( g, boxLines, boxX, top - boxScroll, boxCentered ? Graphics.HCENTER : Graphics.LEFT );
    restoreClipRect();
    g.setClip( 0, 0, screenWidth, screenHeight );
  }

  /** Scrolls the text box one line up (true) or down (false). */
  public void scroll ( boolean up )
  {
    boxScroll += up ? -( lineHeight + lineSpacing ) : lineHeight + lineSpacing;
    boxScroll = Math.max( 0, Math.min( boxScroll, boxMaxScroll ) );
  }

  public boolean hitTest ( int x, int y )
  {
    return boxLines != null && x >= boxX && x < boxX + boxWidth && y >= boxY && y < boxY + boxHeight;
  }

  public void pointerPressed ( int x, int y )
  {
    pressed = hitTest( x, y );
    dragged = false;
    pressY = y;
    pressScroll = boxScroll;
  }

  /** Dragging moves the text with the pointer. */
  public void pointerDragged ( int x, int y )
  {
    if ( !pressed || y == pressY )
      return;
    dragged = true;
    boxScroll = Math.max( 0, Math.min( pressScroll + pressY - y, boxMaxScroll ) );
  }

  /** A tap (no drag) on the top or bottom arrow row scrolls one line. */
  public void pointerReleased ( int x, int y )
  {
    if ( pressed && !dragged && isScrollable() )
    {
      if ( y < boxY + indicatorHeight )
        scroll( true );
      else if ( y >= boxY + boxHeight - indicatorHeight )
        scroll( false );
    }
    pressed = false;
  }

  public boolean wasDragged ()
  {
    return dragged;
  }

}
