/*
 * Holds one run's colour, cube count, mark flag and grid position, and writes them as a fixed
 * eight-byte record that the stream constructor reads back in the same order. update pulls the
 * position toward the midpoint of two grid slots.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A run being cleared: its cubes' colour and count, a mark flag and a pair position that update
 * moves toward given slots.
 */
public final class Cell {

    private int colour;
    private int cubes = 0;
    private boolean marked;
    private boolean dirty;
    private Coord pair;

    Cell(int colour) {
        this.dirty = false;
        this.pair = new Coord();
        this.colour = colour;
    }

    /**
     * Reads the fields in the order write emits them; a marked byte other than 1 reads as false.
     */
    Cell(DataInputStream dataInputStream) throws IOException {
        this.pair = new Coord();
        this.colour = dataInputStream.readInt();
        this.cubes = dataInputStream.readByte();
        this.marked = 1 == dataInputStream.readByte();
        this.pair.column = dataInputStream.readByte();
        this.pair.row = dataInputStream.readByte();
    }

    // layout: int colour, byte cubes, byte marked, byte column, byte row
    public final int write(byte[] buffer, int i) {
        GameScreen.writeInt(this.colour, buffer, i);
        int i2 = i + 4;
        int i3 = i2 + 1;
        buffer[i2] = (byte) this.cubes;
        if (this.marked) {
            buffer[i3] = 1;
        } else {
            buffer[i3] = 0;
        }
        buffer[i3 + 1] = (byte) this.pair.column;
        buffer[i3 + 2] = (byte) this.pair.row;
        // Returns the offset just past the record, eight bytes after i, so for i = 0 the next
        // record starts at 8.
        return i3 + 3;
    }

    public final void advance() {
        this.pair.row++;
    }

    public final void mark() {
        this.marked = true;
    }

    public final boolean isMarked() {
        return this.marked;
    }

    public final int getValue() {
        return this.cubes;
    }

    public final void add(int i) {
        this.cubes += i;
    }

    /**
     * Halves both sums with integer division into coord1. An odd row sum sets flagged, which
     * nothing here clears; rows 2 and 5 give row 3 with flagged set.
     */
    private static void average(Coord coord1, Coord coord2) {
        coord1.column = (coord1.column + coord2.column) / 2;
        int i = coord1.row + coord2.row;
        coord1.row = i / 2;
        if (i % 2 == 1) {
            coord1.flagged = true;
        }
    }

    // slots are indexes into a 6-column grid
    public final void update(int s1, int s2) {
        Coord coord = new Coord();
        // With column -1, the first slot becomes the position, so the result is just the midpoint
        // of s1 and s2.
        if (this.pair.column == -1) {
            this.pair.column = s1 % 6;
            this.pair.row = s1 / 6;
            coord.column = s2 % 6;
            coord.row = s2 / 6;
        } else {
            // Otherwise the two slots' midpoint is averaged with the current position: pair (1,0),
            // s1 0 and s2 14 give midpoint (1,1), then column 1, row 0 with flagged set.
            Coord coord2 = new Coord();
            coord.column = s1 % 6;
            coord.row = s1 / 6;
            coord2.column = s2 % 6;
            coord2.row = s2 / 6;
            average(coord, coord2);
        }
        average(this.pair, coord);
    }
}
