/*
 * Turns a level's tutorial script resource into a list of events. loadEvents splits the text into
 * whitespace-separated tokens, keeping quoted tokens together, and feeds each token to parseToken.
 * The first token on a line picks the event type, and later tokens fill that type's fields; a
 * newline closes the event. Comment lines are dropped. Text events take their message from
 * GameScreen.tutorialTexts in order, through the static msgIndex that loadEvents resets. toString
 * gives a readable dump of one event.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a tutorial event.
 */
public final class TutorialEvent
{
	/**
	 * A type's number is its position here, and parseToken and toString's case numbers depend on
	 * this order.
	 */
	private static String[] typeNames = { "text", "move", "switch", "pause", "load", "grow", "comment", "loadremote" };
	/**
	 * Used only by grow events: parseToken sets the defaults 0 to 5, and arguments one to six
	 * overwrite them in turn.
	 */
	public byte[] rowValues = null;
	
	//-----------------------------------------------------------
	public int type;
	/**
	 * Kept for events whose script gives no duration; only pause parses one.
	 */
	public int duration = 5; 
	public int posX;
	public int posY;
	public boolean relativeMove = false;
	public int align = (Graphics.HCENTER|Graphics.BOTTOM);	
	public int width;
	public String msg = null;
	
    /**
     * Zero means the next token is the type word; each parsed token increments it.
     */
    int argIndex = 0;

    private static final String[] commentPrefixes = { "#", "//" };
	
	/**
	 * Static, so it is shared by every event a load creates.
	 */
	static byte msgIndex=0;
    //-----------------------------------------------------------
    public TutorialEvent()
    {
    }
    //-----------------------------------------------------------
    public final String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	
    	if ( type >=0 && type < typeNames.length) 
    		sb.append("type: "+typeNames[type] + "("+type+")");
    	
    	switch ( type ) {
        	case 0:	// text
        	    sb.append(", msg: '" +msg+"', duration: " + duration);
        		sb.append(", posX: " + posX + ", posY: " + posY);
        		sb.append(", width: " +width +", align: " +align);
        		break;
        	case 1:	// move
        		sb.append(", posX: " + posX + ", posY: " + posY);
        		sb.append(", duration: " + duration);
        		break;
        	case 2:	// switch
        		break;
        	case 3:	// pause
        		sb.append(", duration: " + duration);
        		break;
        	case 4:	// load
        		sb.append(", load board " + posX);
        		break;
        	case 5:	// grow
        		sb.append(", grow, new row: ");
        		if (rowValues == null) sb.append("NULL NEW ROW!");
        		else for (int i = 0; i < 6; i++) sb.append(rowValues[i] + " ");
        		break;
        	case 6:	// comment
        		sb.append(": '"+msg + "'");
        		break;
        	case 7:	// remote load
        		sb.append(", load remote board " + posX);
        		break;
        	default:
        		sb.append("INVALID TYPE: "+type);
        		break;
        	}

    	return sb.toString();
    }
    //-----------------------------------------------------------
    private void parseToken( String token)
    {
        if ( argIndex == 0)
        {
            token = token.toLowerCase();
            // An unknown word leaves type at -1. Later tokens then match no case, but loadEvents
            // still adds the event.
            type = -1;
            
            // Check for a comment type.
            if ( isCommentPrefix( token ) )
            {
                // Prefixes are checked before names, so "#text" or "//move" makes the whole line a
                // comment.
                type = 6;
            }
            else
            {
				for( int i = 0; i < typeNames.length; i++ )
	            {
	                if ( typeNames[i].equals( token ) )
	                {
	                    type = i;
	                    break;
	                }
	            }
            }

            // Each grow event gets its own array, so events never share row values.
            if (type == 5) rowValues = new byte[] {0,1,2,3,4,5};
        }
        else
        {
            switch ( type )
            {
            case 0:	// text
                // The token's own text is not used; see setMessage.
                setMessage( token );
            	break;
            case 1:	// move
                parsePosition( token );
                break;
            case 2:	// switch
            	break;
            case 3:	// pause
                // A non-numeric argument throws NumberFormatException, which loadEvents does not
                // catch.
                duration = Integer.parseInt( token );
            	break;
            case 4:	// load
                posX = Integer.parseInt( token );
            	break;
            case 5:	// grow
                    // Arguments one to six fill slots 0 to 5. A seventh would index past the
                    // six-entry array and throw.
                    rowValues[ argIndex -1 ] = (byte) Integer.parseInt( token );
            	break;
            case 6:	// comment
            	break;
            case 7:	// remote load
                posX = Integer.parseInt( token );
                break;
            }
        }
        argIndex++;
    }


//-----------------------------------------------------------
    private static boolean isCommentPrefix( String token )
    {
        // We need to check multiple strings to determine if we have a comment. 
        boolean commentFound = false;
        for( int i = 0; i < commentPrefixes.length; i++ ) {
            String entry = commentPrefixes[i];
            if( token.startsWith( entry ) ) {
                commentFound = true;
                break;
            }
        }
		
        return commentFound;
    }

	//-----------------------------------------------------------
    private void setMessage(String s)
    //-------------------------------------------------------------
    {
      // Only the first argument takes a text. For example, text "Hi" with the index at 2 sets msg
      // to tutorialTexts[2] and moves the index to 3.
      if( argIndex == 1 ) {
        // take the next message from the tutorial texts
        msg = GameScreen.tutorialTexts[msgIndex];
        msgIndex++;
      } 
    }
	//-----------------------------------------------------------
    private void parsePosition(String s) {
      // Tokens are never empty, because loadEvents only passes non-empty words.
      char c = s.charAt(0);
      
      // Digit tokens give absolute coordinates: argument one sets posX and argument two sets posY.
      // A token starting with '-' is not a digit and takes the letter branch.
      if( isDigit( c ) ) {
        if( argIndex == 1 ) {
          posX = Integer.parseInt( s );
        }
        else if( argIndex == 2 )
          posY = Integer.parseInt( s );
      }
      else {
        // Letters d, l, u and r become unit direction steps. Any other letter sets relativeMove and
        // leaves the position unchanged.
        c = toLowerCase( c );
        relativeMove = true;
        switch( c ) {
        case 'd':
          posX = 0;
          posY = 1;
          break;
        case 'l':
          posX = -1;
          posY = 0;
          break;
        case 'u':
          posX = 0;
          posY = -1;
          break;
        case 'r':
          posX = 1;
          posY = 0;
          break;
        }
      }
    }

	//-----------------------------------------------------------
    private static boolean isDigit( char c ) {
        if (c >= '0' && c <= '9')
            return true;
          else
            return false;
      }

	//-----------------------------------------------------------
        private static char toLowerCase( char c )
        //-----------------------------------------
        {
          // Every character up to 'Z' is shifted, not only capitals. For example, 'D' becomes 'd',
          // while lowercase letters pass unchanged.
          if( c <= 'Z' )
            c += 'a' - 'A';
          
          return c;
        }

		//-----------------------------------------------------------
        public static void loadEvents( int level, Vector events )
        //-----------------------------------------------------------
        {
            String in;
            // Reset so each level's text events take tutorial texts from the first one again.
            msgIndex=0;
            // For example, level 3 reads "/tutEvents3.txt".
            String fileName = "/tutEvents" + level + ".txt";
          
            // Read in the file.
			try {
				in = Mid.readResource( fileName );
			} catch( Throwable t ) {
				// Any read failure leaves the events vector as it was.
				return;
	      }

          TutorialEvent event = new TutorialEvent();  // The current event being read.
          // Nonzero while a token that contains a quote has not yet ended in one.
          int quoteOpen = 0;  // Is there a string argument being collected?
          StringBuffer word = new StringBuffer();

          for( int cursorIndex = 0; cursorIndex <= in.length(); cursorIndex++ )
          {
            // The extra pass at in.length() supplies a final newline, so the last token and event
            // are flushed without a trailing line break. Whitespace arriving while the word is
            // empty is skipped, so repeated spaces and blank lines produce nothing.
            char ch = (char) ( ( cursorIndex == in.length() ) ? '\n' : in.charAt( cursorIndex ) );

            // If whitespace or end-of-string...
            if( ( ch == ' ' || ch == '\n' ) && word.length() > 0 )
            {
              // Continue including whitespaces in arguments.
              if( quoteOpen != 0 )
              {
                // End quotes.
                if( word.charAt( word.length() - 1 ) == '\"' ) quoteOpen = 0;
                // If whitespace, keep it inside the quoted argument.
                else if( ch == ' ' )
                {
                  // A newline inside open quotes is not appended and does not end the event, so
                  // the quoted token runs on into the next line.
                  word.append(ch);
                }
              }

              if( quoteOpen == 0 )
              {
                // Extract action-word used.
                String token = word.toString();
                // The quote marks stay part of the token passed on.
                word.delete(0,word.length());

                event.parseToken( token );

                if( ch == '\n' )
                {
                    // Read finished, start a new event.
                	switch (event.type)
                	{
                		//comments are not added to the event list
                		case 6: break; //comment
                		// Every type except comments is added, including the -1 of an unknown
                		// word.
                		default: 
     	                	events.addElement(event);                  	                		
                	}
                    // A fresh event restarts argIndex at 0, so the next line's first token is read
                    // as its type.
                    event = new TutorialEvent();
                }
              }
            }
            // If other printable symbols...
            else if( ch >= 0x0020 )
            {
              // Characters below space, such as tab and carriage return, are dropped without
              // separating tokens.
              word.append(ch);
                // Any quote opens quoting. A word such as "Hi" (quotes included) still closes at
                // the next whitespace, because it ends with a quote.
                if( ch == '\"' ) quoteOpen = 1;
            }
          }
        }
}
