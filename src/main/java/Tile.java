/*
 * Holds one board tile's key, stored count and grid position. serialize writes these as seven
 * bytes, and the stream constructor reads them back in the same order. draw renders the count
 * once, as an 'X' followed by its digits spawned as character particles at the tile's screen
 * position.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Tile 
{
  /**
   * Kept as one signed byte when serialized, so only values from -128 to 127 come back unchanged.
   */
  private int count;   //value to be stored when swapped

  private int key;
  private boolean drawn = false;
  private Coord location;  //placement on board
  
  //---------------------------------------------------------------------------
  Tile( int newKey, int slot )
  //---------------
  {
    key = newKey;
    count = 0;
    // Six columns per row. For example, slot 14 gives column 2, row 2.
    location = new Coord( slot % 6, slot / 6);
  }

  //---------------------------------------------------------------------------
  Tile( DataInputStream input ) throws IOException
  {
    key = input.readInt();
    // The read order (int key, then count, column and row bytes) must match the write order in
    // serialize.
    count = input.readByte();
    
    location = new Coord ();
    location.column = input.readByte();
    location.row = input.readByte();
  }

  //---------------------------------------------------------------------------
  public final int serialize( byte[] serialized, int offset )
  //------------------------
  {
    //key

    GameScreen.writeInt( key, serialized, offset );
    offset += 4;

    //count

    serialized[ offset++ ] = (byte) count;

    //location

    serialized[ offset++ ] = (byte) location.column;
    serialized[ offset++ ] = (byte) location.row;

    // The offset returned is always seven past the one passed in: four key bytes plus three single
    // bytes.
    return offset;
  }

  //***************************************************************************
  
  
  //---------------------------------------------------------------------------
  public final void advance()
  //---------------------------
  {
    location.row++;
  }

  //---------------------------------------------------------------------------
  public final void setCount( int count )
  //---------------------------------------
  {
    this.count = count;
  }

  //---------------------------------------------------------------------------
  final void draw( int shift )
  //-----------------------
  {
	// Only the first call draws; later calls return at once.
	if (drawn) return;
	
    int x = GameScreen.boardOrigin;
    // Row 0 is the bottom board row. For example, with 8 rows, row 0 gives y = boardOrigin + 7 *
    // tileSize.
    int y = GameScreen.boardOrigin + ( GameScreen.boardRows - location.row - 1 )*GameScreen.tileSize;
  
    if( location.flagged )
    {
      y += GameScreen.tileSize >> 1;
    }

    x += location.column * GameScreen.tileSize;

    String digits = Integer.toString( count );
    
    int x0 = x - ( ( GameScreen.tileSize - 10 ) >> 1 ) + shift;
    ParticleEffects.spawnCharParticle( x0, y, 0, 'X' );
    
    char ch;
    for( int i = digits.length() - 1 ; i > -1 ; i-- )
    {
      ch = digits.charAt( i );
      // Each character takes 10 px. For example, count 25 puts 'X' at x0, '2' at x0+10 and '5' at
      // x0+20.
      ParticleEffects.spawnCharParticle( x0 + ( i + 1 ) * 10, y, 0, ch );
    }

    System.gc();
    
    drawn = true;
  }

}
