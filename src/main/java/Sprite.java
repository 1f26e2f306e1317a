/*
 * Keeps an image's encoded bytes and decodes them only when needed. read takes an unsigned 16-bit
 * length and that many bytes, and getImage decodes on first use through ensureImage. release drops
 * the decoded image but keeps the bytes, so a later getImage decodes again.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprite
{
    //--- Fields
    
    private byte[] data;
    private Image image;

    public int width;
    public int height;
    
    //--- Methods

    public static final Sprite[] readArray(DataInputStream input, int count) throws IOException
    {
        Sprite[] array = new Sprite[count];
        
        for (int i = 0; i < count; i++)
        {
            array[i] = read(input);
        }
        
        return array;
    }
    
    public static final Sprite read(DataInputStream input) throws IOException
    {
        byte[] data = new byte[input.readUnsignedShort()];
        
        input.readFully(data);
        
        return new Sprite(data);
    }
    
    public final Image getImage()
    {
        ensureImage();
        
        return image;
    }
    
    public final void ensureImage()
    {
        if (image != null) return;
        
        image = Image.createImage(data, 0, data.length);
        width = image.getWidth();
        height = image.getHeight();
    }
    
    public final void release()
    {
        image = null;
    }
    
    //--- Constructor
    
    private Sprite(byte[] data)
    {
        GameScreen.loadProgress++;
        
        // Width and height stay -1 until the first decode, and they keep their values after
        // release.
        width = -1;
        height = -1;
        
        this.data = data;
    }
}
