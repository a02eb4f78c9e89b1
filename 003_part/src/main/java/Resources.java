/*
 * Supplies texts and images from /city. The first getString call reads strings.txt in full,
 * decodes it as UTF-8 and maps the number before each line's first '=' to the rest of that line.
 * Later calls only look up the map and return null for an unknown id. An IOException keeps
 * whatever was read so far, and the file is not read again, because the map then exists.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Resources
{

    // strings.txt: one "id=text" per line
    public static final String getString(int id)
    {
        if(strings == null)
        {
            strings = new Hashtable();
            try
            {
                InputStream stream = Resources.class.getResourceAsStream("/city/strings.txt");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int b;
                while((b = stream.read()) >= 0)
                {
                    bytes.write(b);
                }
                stream.close();
                String text = new String(bytes.toByteArray(), "UTF-8");
                int start = 0;
                while(start < text.length())
                {
                    int end = text.indexOf('\n', start);
                    if(end < 0)
                    {
                        end = text.length();
                    }
                    String line = text.substring(start, end);
                    int equals = line.indexOf('=');
                    // Lines with no '=', or with '=' at position 0, are skipped.
                    if(equals > 0)
                    {
                        strings.put(Integer.valueOf(line.substring(0, equals)), line.substring(equals + 1));
                    }
                    start = end + 1;
                }
            }
            catch(IOException e) { }
        }
        return (String)strings.get(new Integer(id));
    }

    // replaces %0, %1, .. by the arguments
    public static final String formatString(int id, String args[])
    {
        String text = getString(id);
        // Only the first occurrence of each %i is replaced: "Built %0 of %1" with {"3", "5"} gives
        // "Built 3 of 5".
        for(int i = 0; i < args.length; i++)
        {
            String key = "%" + i;
            int at = text.indexOf(key);
            if(at >= 0)
            {
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
            }
        }

        return text;
    }

    public static final Image getImage(int id)
    {
        try
        {
            // A missing or unreadable image yields null rather than an exception.
            return Image.createImage("/city/" + id + ".png");
        }
        catch(IOException e)
        {
            return null;
        }
    }

    private static Hashtable strings;
}
