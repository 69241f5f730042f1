/*
 * Loads a bundled resource and splits it into byte-array lines, one array slot for each line-feed
 * byte. The stream is read twice: the first pass counts line feeds to size lines, and the second
 * reads 1000-byte chunks. In the second pass, lines end at CR, the following LF is skipped, and
 * backslash escapes are unfolded. An unfinished line at the end of a chunk is carried to the front
 * of the next buffer. A missing resource leaves lines null, and any exception leaves it partly
 * filled.
 */
package com.altatro.redstar.client.ui;

import java.io.InputStream;

public final class ResourceLines {

    private String resourcePath;

    /**
     * Slots stay null for lines that are never reached when parsing stops early.
     */
    public byte[][] lines;

    public ResourceLines(String fileName)
    {
        resourcePath=fileName;
        initialize();
    }

    private void initialize()
    {
        loadLines();
    }

    private void loadLines()
    {
        if(null==resourcePath)return;
        InputStream is=ResourceLines.class.getResourceAsStream(resourcePath);
        if(null==is)return;
        byte[] fileBuffer=new byte[1000];
        byte[] tempBuffer;
        int len = 0;
        int lineIndex = 0;
        int lineCount = 0;
        int r;
        // Declared outside the loops, so a backslash that ends one line escapes the first byte of
        // the next line.
        boolean escaped = false;
        boolean flag = true;
        try
        {
            while((r=is.read())!=-1)
            {
                if((byte)r==(byte)0x0A)
                    lineCount++;
            }
            is.close();
            System.gc();
            is=ResourceLines.class.getResourceAsStream(resourcePath);
            lines=new byte[lineCount][];
            while(flag)
            {
                // Reads into the 1000-byte buffer after any carried-over partial line, and stops at
                // the end of the stream or once a carried line fills the buffer; a short read
                // leaves zero bytes in the rest.
                if(is.read(fileBuffer, len, fileBuffer.length-len)<=0)
                    break;
                // len marks the byte just before the next line's start; -1 means the line starts
                // at index 0.
                len=-1;
                // A line feed at index 0 is the second half of a CR LF split across chunks, so the
                // line begins after it.
                for(int i=0; i<fileBuffer.length; i++)
                    if(fileBuffer[i]==(byte)0x0A && i==0)
                        len=0;
                    else if(fileBuffer[i]==(byte)0x0D)
                    {
                        // E.g. for bytes "ab" CR LF "cd" CR LF: the first CR at index 2 gives
                        // length 2 - (-1) - 1 = 2. After the LF is skipped, len is 3, so the CR at
                        // index 6 gives length 6 - 3 - 1 = 2.
                        int lineLength=i-len-1;
                        len=i;
                        // a backslash escapes the next byte; "\n" becomes a line feed
                        tempBuffer=new byte[lineLength];
                        byte lineByte;
                        int escapeCount=0;
                        // E.g. the bytes a, backslash, n, b: a goes to slot 0, the backslash is
                        // dropped, n becomes LF in slot 1 with escapeCount 1, and b goes to slot
                        // 2.
                        for(int j=0; j<lineLength; j++)
                        {
                            lineByte=fileBuffer[len-lineLength+j];
                            if(!escaped)
                            {
                                if(lineByte==(byte)0x5C)
                                    escaped=true;
                            }
                            else
                            {
                                if(lineByte==(byte)0x6E)
                                    lineByte=(byte)0x0A;
                                escapeCount++;
                                escaped=false;
                            }
                            if(!escaped)
                                tempBuffer[j-escapeCount]=lineByte;
                        }
                        // Each escape leaves one unused slot at the end, so the array is cut to
                        // the kept length.
                        if(escapeCount>0)
                        {
                            byte[] trimmed=new byte[lineLength-escapeCount];
                            for(int j=0; j<trimmed.length; j++)
                                trimmed[j]=tempBuffer[j];
                            tempBuffer=trimmed;
                        }
                        lines[lineIndex]=tempBuffer;
                        lineIndex++;
                        // Parsing stops once every counted slot is filled, so bytes after the last
                        // line feed are never stored.
                        if(lineIndex>lineCount-1)
                        {
                            flag=false;
                            break;
                        }
                        // Skips the LF after the CR, leaving len on it.
                        i++;
                        len++;
                    }
                    else if(fileBuffer[i]==(byte)0xFF)
                    {
                        flag=false;
                        break;
                    }

                if(flag)
                {
					// len becomes the count of bytes after the last consumed terminator. When a CR
					// was the buffer's final byte, the skipped LF lies past the end and the count
					// is -1, so an empty buffer is used and the next chunk's leading LF is caught
					// above.
					if((len=fileBuffer.length-1-len)>0)
                    {// file is not totaly read, copy last unprocessed line to the buffer beginning and read the next chunk 
                        int last=fileBuffer.length-1;
                        tempBuffer=new byte[len];
                        for(int i=0; i<tempBuffer.length; i++)
                            tempBuffer[i]=fileBuffer[last-len+1+i];
                        fileBuffer=null;
                        fileBuffer=new byte[1000];
                        for(int i=0; i<tempBuffer.length; i++)
                            fileBuffer[i]=tempBuffer[i];
                        len=tempBuffer.length;
                        tempBuffer=null;
                    }
					else
                    {
                        len=0;
                        fileBuffer=new byte[1000];
                    }
                }
            }
        }
        catch (Throwable e)
        {
        }
        // Reached after normal completion and after any swallowed exception, with lines filled up
        // to that point.
        System.gc();
    }
}
