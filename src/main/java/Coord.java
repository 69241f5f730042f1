/**
 * Holds a column and row pair plus a flag; the no-argument form starts at -1, -1 and unflagged.
 */
public final class Coord {
    public int column;
    public int row;
    public boolean flagged;

    Coord()
    {
        column = row = -1;
        flagged = false;
    }

    Coord(int column, int row) {
        this.column = column;
        this.row = row;
    }
}
