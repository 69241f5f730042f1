/*
 * Holds one score record: a base value, a running total, a level multiplier, bonus and finished
 * flags, and the list of every amount added. computeScore multiplies the total by the level.
 * writeTo and the stream constructor use the same layout, so a record written to a buffer can be
 * read back in the same field order.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScoreData
{

    private int value;
    private int total;
    private int level;
    private boolean bonus;
    private boolean finished;
    private Vector history;

    /**
     * Layout: value and total, then level, bonus and finished as one byte each, then each history
     * entry, then -2 as the end marker. Each int takes four bytes, so the buffer needs 15 + 4 *
     * entries bytes from offset, for example 27 for three entries. The returned offset points just
     * past the marker.
     */
    public final int writeTo(byte buffer[], int offset)
    {
        GameScreen.writeInt(value, buffer, offset);
        offset += 4;
        GameScreen.writeInt(total, buffer, offset);
        offset += 4;
        // Level is cut to a byte, so readByte brings 200 back as -56.
        buffer[offset++] = (byte)level;
        buffer[offset++] = bonus ? (byte)1 : 0;
        buffer[offset++] = finished ? (byte)1 : 0;
        for(int i = 0; i < history.size(); i++)
        {
            GameScreen.writeInt(((Integer)history.elementAt(i)).intValue(), buffer, offset);
            offset += 4;
        }

        GameScreen.writeInt(-2, buffer, offset);
        offset += 4;
        return offset;
    }

    ScoreData(int value)
    {
        history = new Vector();
        level = 1;
        this.value = value;
        total = 0;
    }

    /**
     * Only a flag byte of exactly 1 reads as true. History is read until the first -2, so an entry
     * equal to -2 ends the list there.
     */
    ScoreData(DataInputStream stream)
        throws IOException
    {
        history = new Vector();
        value = stream.readInt();
        total = stream.readInt();
        level = stream.readByte();
        bonus = stream.readByte() == 1;
        finished = stream.readByte() == 1;
        int num;
        for(num = stream.readInt(); num != -2; num = stream.readInt())
            history.addElement(new Integer(num));

    }

    public final void finish()
    {
        finished = true;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final boolean hasBonus()
    {
        return bonus;
    }

    public final void grantBonus()
    {
        bonus = true;
    }

    /**
     * Returns the sum of all added values times the level: adding 30 and 20 at level 3 gives 150.
     */
    public final int computeScore()
    {
        return total * level;
    }

    /**
     * Each amount is kept in the history for saving, as well as being added to the total.
     */
    public final void addValue(int value)
    {
        history.addElement(new Integer(value));
        total += value;
    }

    public final void setLevel(int level)
    {
        this.level = level;
    }

    public final int getLevel()
    {
        return level;
    }

    public final void setValue(int value)
    {
        this.value = value;
    }
}
