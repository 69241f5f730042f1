package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.ImageFilter;
import com.altatro.redstar.client.extra.PixelFilter;
import com.altatro.redstar.client.ui.BitmapFont;

/**
 * Multi-tap (T9-style) text entry field. Renders a translucent grey
 * box containing the current text, with a blinking caret if the
 * field is focused.
 *
 * <h3>Multi-tap input model</h3>
 *
 * On a 12-key phone keypad, every key maps to a few letters (e.g.
 * {@code 2} → "abc2"). Pressing that key cycles through the letters
 * (one keypress = next letter) and the cursor stays on the letter
 * you typed. A pause of >1.5 seconds, or pressing a different key,
 * commits the current letter and advances the cursor.
 *
 * <h3>Clipping</h3>
 *
 * The visible portion of {@code text} fits inside {@code innerWidth}
 * pixels. {@code boolean[] clipped} tracks which characters fall
 * outside the visible window; the text scrolls horizontally to keep
 * the cursor visible.
 *
 * <h3>The {@code T9TextField implements PixelFilter} hack</h3>
 *
 * The field itself supplies the per-pixel alpha for its box image via
 * {@link ImageFilter}. The pending multi-tap character blinks because
 * {@code blinkPhase} flips on every focused paint.
 */
public final class T9TextField implements PixelFilter {

    /** Letters of the "1" and "*" keys; {@link #setKeyChars} replaces them. */
    private String keyChars    = ".,'?!@:/1+-=%()";
    /**
     * Index in this array is the key digit. Entry 1 is keyChars, so "1" and "*" cycle through
     * punctuation, and "0" gives space then '0'.
     */
    private String[] keyGroups = {
        " 0", keyChars, "abc2", "def3", "ghi4",
        "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };
    /** Filtered version of {@link #keyGroups} respecting char filters. */
    private Vector   keyLetters   = new Vector(10);

    /** Index of the letter currently being typed for the active key. */
    private int      letterIndex  = -1;
    /** Key group of the pending letter (Integer.MAX_VALUE = nothing pending). */
    private int      lastKey      = Integer.MAX_VALUE;

    /** True between a multi-tap press and its committing keypress. */
    private boolean  multiTapPending = false;
    /**
     * Flipped on every focused paint, so the pending letter blinks at the repaint rate rather than
     * on a timer.
     */
    private boolean  blinkPhase    = false;
    private long     lastKeyTime   = 0L;

    /** Top-left corner of the field on screen. */
    private int      originX = 0;
    private int      originY = 0;
    /** Total outer width / height including the box border. */
    private int      width   = 0;
    /**
     * Outer height is the font height plus 4: a 1-pixel border and a 1-pixel margin above and
     * below.
     */
    int              height  = 0;
    int              textOffsetY = 0;

    private BitmapFont renderer;
    /** The backing buffer all key handlers operate on. */
    private StringBuffer text;
    private int maxLength;
    private int charCount;
    /** Inner usable width (excluding margins). */
    private int innerWidth;

    /** X position of the caret in screen coords. */
    private int      caretX     = -1;
    /** Logical cursor position in {@link #text} (insertion point). */
    private int      cursor     = 0;
    private long     blinkTime  = 0L;
    private boolean  caretOn    = true;

    /**
     * Case state: 0 = uppercase, 1 = lowercase.
     */
    static int caseMode;

    /**
     * Layout mode: 4 = text laid out rightwards from {@link #anchor},
     * 8 = text laid out leftwards from {@link #anchor}.
     */
    private int      editMode = 4;
    /** Pivot index for the currently visible substring (anchor char). */
    private int      anchor   = 0;
    /** Per-char "is outside the visible window" flags. */
    private boolean[] clipped;
    /** If true, every char is drawn as '*' (password field). */
    boolean          masked    = false;
    /** Off-screen box image, lazily built, dropped on focus change. */
    Image            frameImage;
    boolean          focused   = false;
    boolean          active    = true;

    boolean          allowSymbols;
    boolean          allowSpaces;
    boolean          allowDigits;
    boolean          allowLetters;

    /**
     * @param font BitmapFont used for measurement and rendering
     * @param allowSymbols when false, punctuation is stripped from the key groups
     * @param allowSpaces when false, spaces are stripped from the key groups
     * @param allowDigits when false, digits are stripped from the key groups
     * @param allowLetters when false, A-Z/a-z are stripped from the key groups
     */
    public T9TextField( BitmapFont font, boolean allowSymbols, boolean allowSpaces, boolean allowDigits, boolean allowLetters ) {
        renderer  = font;
        charCount = 0;
        height    = renderer.charHeight + 4;

        // Resets the shared case state to lowercase for every field each time a field is
        // constructed.
        caseMode = 1;                          // start in lowercase
        // keyGroups is initialised before the constructor body runs, so keyLetters can be built
        // here.
        setCharFilters( allowSymbols, allowSpaces, allowDigits, allowLetters );
    }

    /**
     * Position the field. Computes width from {@code maxNumChars} (or
     * {@code desiredWidth}, whichever is larger), and allocates the
     * character buffer + clipping flags.
     */
    public final void setBounds( int centerX, int y, int desiredWidth, int maxNumChars, boolean noWidthMargin ) {
        // The frame size may change, so the cached box image is dropped and rebuilt on the next
        // paint.
        frameImage = null;

        // Force capacity at least 1
        maxNumChars = Math.max( 1, maxNumChars );
        maxLength   = maxNumChars;
        text        = new StringBuffer( maxLength );
        cursor      = 0;

        // One flag per capacity slot. This works only because insertChar never lets text grow past
        // maxLength.
        clipped = new boolean[ maxLength ];

        // noWidthMargin = true sizes the box for a single character.
        int textWidth = noWidthMargin
            ?                  renderer.charWidth('W')
            : maxNumChars    * renderer.charWidth('W');
        // The 3 covers the border and the left margin. With 8 chars, 'W' 6 px wide, and
        // desiredWidth 0, width is 51 and innerWidth is 46.
        width = Math.max( textWidth + 3, desiredWidth );
        originX = centerX - width / 2;
        originY = y;
        innerWidth = width - 3 - 2;     // box border + inner margin
    }

    /** Custom multi-tap mapping for the "1" key. */
    public final void setKeyChars( String keyChars ) {
        this.keyChars = keyChars;
        // Recompute groups + filtered groups with current filters.
        keyGroups = new String[] {
            " 0", this.keyChars, "abc2", "def3", "ghi4",
            "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
        };
        setCharFilters( allowSymbols, allowSpaces, allowDigits, allowLetters );
        // Clears the text because the old contents may contain characters the new mapping can no
        // longer produce.
        setText("");
    }

    /** Apply character filters; rebuilds {@link #keyLetters}. */
    public final void setCharFilters( boolean allowSymbols, boolean allowSpaces, boolean allowDigits, boolean allowLetters ) {
        this.allowSymbols  = allowSymbols;
        this.allowSpaces   = allowSpaces;
        this.allowDigits   = allowDigits;
        this.allowLetters  = allowLetters;

        // Collect the character classes to strip from the key groups.
        StringBuffer allowed = new StringBuffer();
        // A true flag keeps a class, so these lists are what gets removed from each key group.
        if (  !allowSymbols )  allowed.append("!\"#$%&'()*+,-./\\:;<=>?@[]^_`{|}~");
        if (  !allowSpaces )   allowed.append(" ");
        if (  !allowDigits )   allowed.append("0123456789");
        if (  !allowLetters )  allowed.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMONPQRSTUVWXYZ");

        // A null value means nothing is stripped, so each group is copied unchanged.
        String stripped = allowed.length() > 0 ? allowed.toString() : null;
        keyLetters.removeAllElements();
        int numKeys = keyGroups.length;
        for ( int i = 0; i < numKeys; i++ ) {
            // Drop characters listed in {@code stripped}.
            allowed.setLength(0);
            String group     = keyGroups[i];
            int    numChars  = group.length();
            if ( null != stripped ) {
                for ( int j = 0; j < numChars; j++ ) {
                    char c = group.charAt(j);
                    if ( stripped.indexOf( c ) < 0 ) {
                        allowed.append( c );
                    }
                }
            } else {
                // No restrictions: append the whole key group as-is.
                allowed.append( group );
            }
            // One entry per key, in key order. multiTap looks groups up by key digit, so the order
            // must match keyGroups.
            keyLetters.addElement( allowed.toString() );
        }
    }


    final int getWidth() { return width; }


    /**
     * Returns true only for digit, star and delete keys. Pound, -22 and -5 change state but report
     * false.
     */
    final boolean handleKey( int keyCode, int modifiers ) {
        boolean dispatched = false;
        switch ( keyCode ) {
            case -22:
            case Canvas.KEY_POUND:
                toggleCapsMode();
                break;
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM1:
                multiTap( 1 );
                dispatched = true;
                break;
            case Canvas.KEY_NUM0:
                multiTap( 0 );
                dispatched = true;
                break;
            case Canvas.KEY_NUM2:
                multiTap( 2 );
                dispatched = true;
                break;
            case Canvas.KEY_NUM3:
                multiTap( 3 );
                dispatched = true;
                break;
            case Canvas.KEY_NUM4:
                multiTap( 4 );
                dispatched = true;
                break;
            case Canvas.KEY_NUM5:
                multiTap( 5 );
                dispatched = true;
                break;
            case Canvas.KEY_NUM6:
                multiTap( 6 );
                dispatched = true;
                break;
            case Canvas.KEY_NUM7:
                multiTap( 7 );
                dispatched = true;
                break;
            case Canvas.KEY_NUM8:
                multiTap( 8 );
                dispatched = true;
                break;
            case Canvas.KEY_NUM9:
                multiTap( 9 );
                dispatched = true;
                break;
            case -5: {
                int numChars = text.length();
                // Advance past a pending multi-tap character first.
                if ( !multiTapPending ) {
                    if ( cursor < numChars ) {
                        cursor++;
                        scrollToCursor();
                    }
                } else {
                    // Committing moves the cursor past the pending letter. A second press then
                    // moves it further.
                    commitPending();
                }
                break;
            }
            case -23:
            case -2:
                // Any pending letter is committed first so the cursor sits after it. cursor-1 then
                // removes the pending letter itself.
                if ( cursor > 0 || multiTapPending ) {
                    commitPending();
                    cursor -= 1;
                    deleteAt(cursor);
                }
                dispatched = true;
                break;
        }
        // Runs after every key, including unhandled ones, so the clipped flags always match the
        // current text.
        recomputeClipping();
        return dispatched;
    }


    final void commitPending() {
        if ( multiTapPending ) {
            letterIndex      = -1;
            lastKey          = Integer.MAX_VALUE;
            multiTapPending  = false;
            // The pending letter sits at cursor. Only a commit moves the cursor past it.
            cursor++;
        }
    }

    /**
     * Insert {@code ch} at {@code pos}. If the character at the cursor
     * doesn't fit on screen, set an anchor so the visible window
     * scrolls to keep cursor visible.
     */
    private void insertChar( int pos, char ch ) {
        if ( charCount < maxLength ) {
            text.insert( pos, ch );
            charCount++;
            recomputeClipping();

            // If the cursor char is clipped, switch to backward
            // mode so the cursor remains visible on insertion.
            if ( editMode == 4 ) {   // forward
                // The cursor may equal the text length. This is in bounds only while the text is
                // shorter than maxLength.
                if ( clipped[cursor] ) {
                    editMode = 8;     // switch to backward
                    anchor   = cursor;
                }
            } else if ( editMode == 8 ) {  // backward
                if ( clipped[cursor] ) {
                    anchor = cursor;
                }
            }
        }
    }

    /**
     * Remove char at {@code pos} and limit the view accordingly.
     * If the first character becomes visible in backward mode,
     * switch back to forward.
     */
    private void deleteAt( int pos ) {
        // The caller must ensure that 0 <= pos < length. Backspace checks this through cursor > 0
        // or a pending letter.
        text.deleteCharAt(pos);
        charCount--;
        recomputeClipping();
        if ( editMode == 8 ) {
            if ( !clipped[0] ) {
                editMode = 4;
                anchor = 0;
            }
        } else if ( editMode == 4 ) {
            // Once the view has scrolled in forward mode, the anchor is kept at the cursor and the
            // layout switches to backward mode.
            if ( anchor != 0 ) {
                anchor = cursor;
                editMode = 8;
            }
        }
    }

    /**
     * Type the nth letter of the {@code key} group. Repeated presses
     * of the same key cycle through that group's letters.
     */
    private void multiTap( int key ) {
        if ( key < 0 || key > 9 ) return;
        // When the field is full, a further key press only commits the pending letter, if there is
        // one, unless it is the pending letter's key, which cycles it.
        if ( charCount >= maxLength && !( multiTapPending && lastKey == key ) ) {
            if ( multiTapPending ) commitPending();
            return;
        }

        String letters = (String) keyLetters.elementAt( key );
        // An empty group means the filters removed every character of the key, so the press does
        // nothing.
        if ( letters.length() < 1 ) return;
        // A group with one character cannot cycle, so it is typed and committed at once.
        if ( letters.length() == 1 ) {
            typeChar( letters.charAt(0) );
            return;
        }

        // If a different key was pressed, commit any pending letter
        // of the previous key first.
        if ( lastKey != key ) {
            // Commits the previous key's letter. letterIndex becomes -1, so the new key starts at
            // its first letter.
            commitPending();
            lastKey = key;
        }

        // If a multi-tap is already pending, delete the previous
        // letter — we're about to insert the NEXT one in this group.
        if ( multiTapPending ) deleteAt(cursor);

        // Wraps around the group. With "abc2", presses give a, b, c, 2, a.
        letterIndex = ( letterIndex >= letters.length() - 1 )
            ?                      0
            : letterIndex + 1;

        char typed = letters.charAt(letterIndex);
        if ( caseMode == 0 ) {
            typed = Character.toUpperCase(typed);
        }

        // This return comes after the old letter may have been deleted. letterIndex has also
        // already moved on.
        if ( text.length() == text.capacity() ) {
            // No more room; ignore further typing.
            return;
        }
        insertChar( cursor, typed );
        multiTapPending = true;
        lastKeyTime     = System.currentTimeMillis();
    }

    /** Type the only character of a single-letter key group. */
    private void typeChar( char ch ) {
        if ( charCount >= maxLength ) {
            return;
        }
        // A pending multi-tap letter is stepped past by hand here, because the commit below only
        // advances over the new character.
        if ( multiTapPending ) cursor++;
        insertChar( cursor, ch );
        // Marked pending so that commitPending clears the multi-tap state and advances the cursor
        // past ch.
        multiTapPending = true;
        commitPending();
    }


    final void paint( Graphics g, int x, int y, boolean isFocused ) {
        originX = x;
        originY = y;
        paint( g, isFocused );
    }


    private void recomputeClipping() {
        int charCt = text.length();
        // With empty text the previous flags are kept. deleteAt reads clipped[0] afterwards.
        if ( charCt < 1 ) return;

        // Mark everything clipped, then clear the characters that fit.
        for ( int i = 0; i < clipped.length; i++ ) {
            // Every slot up to capacity is reset, so flags beyond the text length are also true.
            clipped[i] = true;
        }

        int widthCount = 0;
        if ( editMode == 4 ) {                  // forward edit mode
            for ( int i = 0; i < charCt; i++ ) {
                if ( i >= anchor ) {
                    widthCount += renderer.charWidth( text.charAt(i) );
                    if ( widthCount > innerWidth ) {
                        // The first character that overflows stays clipped, along with everything
                        // after it.
                        break;          // don't go past the right edge
                    }
                    clipped[i] = false;
                }
            }
        } else if ( editMode == 8 ) {           // backward edit mode
            for ( int i = charCt - 1; i > -1; i-- ) {
                if ( i <= anchor ) {
                    widthCount += renderer.charWidth( text.charAt(i) );
                    if ( widthCount > innerWidth ) {
                        break;
                    }
                    clipped[i] = false;
                }
            }
        }
    }

    /** Scroll the view so a clipped cursor character becomes visible. */
    private void scrollToCursor() {
        // Math.min keeps the index inside clipped when cursor equals maxLength.
        if ( clipped[ Math.min( maxLength - 1, cursor ) ] && cursor < text.length() ) {
            anchor    = cursor;
            // Switch to backward mode
            if ( editMode == 4 ) {
                editMode = 8;
            }
        }
    }


    final void paint( Graphics g, boolean isFocused ) {
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();
        // Expand clipping out to the full screen for the box image.
        g.setClip( 0, 0, LoungeController.screenWidth, LoungeController.screenHeight );

        // Rebuild the frame image whenever focus changes (the
        // border color differs).
        if ( frameImage == null || ( isFocused != this.focused ) ) {
            // The box is built opaque and becomes translucent only after the filterPixel pass
            // below.
            frameImage = Image.createImage( width, this.height );
            Graphics frameGraphics = frameImage.getGraphics();

            focused = isFocused;

            if ( isFocused ) {
                // Focused: dark grey outline
                frameGraphics.setColor( 0x00333333 );
                frameGraphics.drawRect( 0, 0, width - 1, this.height - 1 );
                frameGraphics.setColor( 0x00999999 );
                frameGraphics.fillRect( 1, 1, width - 2, this.height - 2 );
            } else {
                // Unfocused: darker outline and fill
                frameGraphics.setColor( 0x00222222 );
                frameGraphics.drawRect( 0, 0, width - 1, this.height - 1 );
                frameGraphics.setColor( 0x00676767 );
                frameGraphics.fillRect( 1, 1, width - 2, this.height - 2 );
            }
            // Apply the translucency filter (see below).
            frameImage = ImageFilter.applyFilter( frameImage, this );
        }
        g.drawImage( frameImage, originX, originY, Graphics.TOP | Graphics.LEFT );

        if ( isFocused ) {
            // The 250ms blink toggle for the caret.
            long now = System.currentTimeMillis();
            if ( now - blinkTime > 250L ) {
                caretOn = !caretOn;
                blinkTime = now;
            }
            // Inactivity timer for committing multi-tap.
            if ( multiTapPending && ( now - lastKeyTime > 1500L ) ) {
                // A pending letter is committed after 1.5 s without a key, and only during a
                // focused paint.
                commitPending();
            }
            blinkPhase = !blinkPhase;
        } else {
            // Losing focus commits at once, so no letter stays pending on an unfocused field.
            commitPending();
            caretOn = false;
        }

        int textStartX = originX + 3;
        int textEndX   = textStartX + innerWidth;
        int textLen    = text.length();
        int x          = textStartX;
        if ( isFocused ) {
            if ( editMode == 4 ) {
                x = paintForward(g, textStartX );
                if ( cursor >= textLen ) {
                    // When the cursor is at the end, the caret sits just after the last character
                    // drawn.
                    setCaretX( x - 1 );
                }
            } else if ( editMode == 8 ) {
                paintBackward(g, textEndX );
                if ( cursor >= textLen ) {
                    setCaretX( textEndX - 1 );
                }
            }
            paintCaret(g);
        } else if ( textLen > 0 ) {
            char c;
            int i = 0;
            do {
                c = text.charAt(i);
                if (masked) c = '*';
                int advance = renderer.charWidth( c );
                x += advance;
                // Unfocused text always lays out from index 0 and stops at the first character
                // that overflows.
                if ( x > textEndX ) break;
                renderer.drawChar( g, c, x - advance, originY + 2 + textOffsetY );
                i++;
            } while ( i < text.length() );
        }

        g.setClip( prevClipX, prevClipY, prevClipW, prevClipH );
    }

    private int paintForward( Graphics g, int x ) {
        int textEnd = text.length();
        for ( int i = anchor; i < textEnd; i++ ) {
            if ( i == cursor && !multiTapPending ) {
                setCaretX( x - 1 );
            }
            if ( i == cursor && multiTapPending && !blinkPhase ) {
                // Leave a gap for the pending character on blink-off.
                x += renderer.charWidth( text.charAt(i) );
            } else if ( !clipped[i] ) {
                // While a letter is pending, the last character is shown unmasked so the user can
                // see which letter they are cycling through.
                char c = ( masked && ( i < textEnd - 1 || !multiTapPending ) )
                    ?            '*'
                    : text.charAt(i);
                // drawChar returns the advance, so x moves as it would with charWidth.
                x += renderer.drawChar( g, c, x, originY + 2 + textOffsetY );
            }
            if ( i == cursor && multiTapPending ) {
                setCaretX( x - 1 );
            }
        }
        return x;
    }

    private int paintBackward( Graphics g, int x ) {
        int textEnd = text.length();
        for ( int i = textEnd - 1; i > -1; i-- ) {
            char c;
            // The width is measured on the real character even when '*' is drawn, so the layout
            // does not change with masking.
            int width = renderer.charWidth( text.charAt(i) );
            if ( i == cursor && multiTapPending ) {
                x -= width;
                // Skip the pending-multi-tap character on blink-off.
                if ( blinkPhase ) {
                    renderer.drawChar( g, text.charAt(i), x, originY + 2 + textOffsetY );
                }
            } else if ( !clipped[i] ) {
                // Draw this backward character
                x -= width;
                c = ( masked && ( i < textEnd - 1 || !multiTapPending ) )
                    ?            '*'
                    : text.charAt(i);
                renderer.drawChar( g, c, x, originY + 2 + textOffsetY );
            }
            if ( i == cursor ) {
                // For a pending letter the caret goes to its right edge, because x has already
                // moved to its left edge.
                setCaretX( multiTapPending ? x - 1 + width : x - 1 );
            }
        }
        return x;
    }

    private void setCaretX( int x ) {
        // Callers pass one pixel left of the target, so the caret line lands exactly at x.
        caretX = x + 1;
    }

    private void paintCaret( Graphics g ) {
        if ( caretOn ) {
            g.setColor( 0x00B9B9BA );
            g.drawLine( caretX, originY + 2, caretX, originY + height - 3 );
        }
    }


    private void toggleCapsMode() {
        switch ( caseMode ) {
            case 1:
                caseMode = 0;
                break;
            case 0:
                caseMode = 1;
                break;
        }
    }


    final String getText() {  return text.toString(); }


    final void setText( String s ) {
        if ( s == null ) s = "";
        letterIndex     = -1;
        lastKey         = Integer.MAX_VALUE;
        multiTapPending = false;
        text            = new StringBuffer( s );
        // Keeps room for maxLength chars. This matters when s is shorter than the limit.
        text.ensureCapacity( maxLength );
        cursor          = s.length();
        charCount       = s.length();
        anchor          = 0;
        // This runs with the old editMode, since the mode is reset to forward only afterwards.
        recomputeClipping();
        editMode        = 4;
    }

    final void setActive( boolean active ) {
        this.active = active;
    }

    final void resetCapsMode( boolean initialSetting ) {
        // Always resets the shared case state to lowercase. The argument is not read.
        caseMode = 1;
    }

    final boolean contains( int x, int y ) {
        // The edges are excluded, so a point on the border line is not inside the field.
        return x > originX && x < originX + width
            && y > originY && y < originY + height;
    }


    public final int filterPixel( int argb, int x, int y ) {
        int alpha = 0x78000000;     // translucent interior
        // A two-pixel band on each edge gets the more opaque alpha.
        if ( x <= 1 || y <= 1 || y >= height - 2 || x >= width - 2 ) {
            alpha = 0xDE000000;     // more opaque border
        }
        // The source alpha is discarded. The mask keeps only the 24 RGB bits.
        return alpha | ( argb & 0x0FFFFFF );
    }

}
