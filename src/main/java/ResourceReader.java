/*
 * Loads named resources into memory and serves length-prefixed entries from whichever one is
 * selected. load reads a resource fully and stores its name and an in-memory stream as two
 * consecutive Vector elements. select points the shared stream at that cached copy, rewound to its
 * start, or opens the resource directly if it was never loaded. Every read method consumes from
 * the shared stream, so select must run first, and reads must follow the resource's own order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class ResourceReader
{
    //--- Fields
    public static DataInputStream stream;
    public static byte[][] blocks;
    private static Vector openStreams;
    
    //--- Methods

    public static final void load(String resourceName)
    {
        if (openStreams == null) openStreams = new Vector();
        
        select(resourceName);
        
        try
        {
            byte[] data;
            // The length is found by skipping up to 131072 bytes, so the resource is then reopened
            // from its start and read into an array of exactly that size.
            int size = stream.skipBytes(1 << 17);
            closeStream();
            select(resourceName);
            stream.readFully(data = new byte[size]);
            
            // Name and stream sit side by side, which is how select finds the stream at the index
            // after the name.
            openStreams.addElement(resourceName);
            openStreams.addElement(
                    new DataInputStream(
                            new ByteArrayInputStream(data)));
        }
        catch (Exception e)
        {
            App.quit();
        }
        
        closeStream();
    }    
    
    public static final void select(String resourceName)
    {
        int streamIdx;

        if (openStreams != null)
        {
            streamIdx = openStreams.indexOf(resourceName);
            
            if (streamIdx >= 0)
            {
                stream = 
                    (DataInputStream)openStreams.elementAt(streamIdx + 1);
                
                try
                {
                    // Resetting a cached byte-array stream moves it back to its start, so each
                    // select rereads from the first entry.
                    stream.reset();
                }
                catch (Exception e) 
                {
                }
                return;
            }
        }
        
        stream = new DataInputStream(
                resourceName.getClass()
                .getResourceAsStream(resourceName));
    }
    
    public static final void loadBlocks() throws Exception
    {
        blocks = new byte[4][];

        for (int i = -1; ++i < 4;)
        {
            blocks[i] = readBlock();
        }
    }
    
    public static final void closeStream()
    {
        if (stream != null) try
        {
            stream.close();
        }
        catch (Exception e) {}
    }
    
    public static final void skipEntries(int entryCount) throws IOException
    {
        // Each entry starts with an unsigned 16-bit length; a count of zero skips nothing.
        while (--entryCount >= 0)
        {
            stream.skipBytes(stream.readUnsignedShort());
        }
    }
    
    public static final byte[] readBlock() throws IOException
    {
        byte[] block;
        stream.readFully(block = new byte[stream.readUnsignedShort()]);
        return block;
    }
    
    public static final Image createImage(int blockIdx)
    {
        return Image.createImage(blocks[blockIdx], 0, blocks[blockIdx].length);
    }
    
    public static final Image readImage() throws IOException
    {
        byte[] block;
        return Image.createImage(
                block = readBlock(), 
                0, 
                block.length);
    }
    
    public static final short[] readShorts() throws IOException
    {
        return GameScreen.readPixels(stream);
    }
    
    public static final void gc()
    {
        System.gc();
        Thread.yield();
    }
}
