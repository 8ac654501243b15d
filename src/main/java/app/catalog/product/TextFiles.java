package app.catalog.product;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes a whole text file as UTF-8, such as a product type's index.json.
 */
public class TextFiles
{
    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static String readFile(String path)
    {
        File file = new File(path);
        if (!file.exists())
        {
            return null;
        }
        try (InputStream in = new FileInputStream(file))
        {
            byte[] buffer = new byte[(int) file.length()];
            int read = 0;
            while (read < buffer.length)
            {
                int count = in.read(buffer, read, buffer.length - read);
                if (count < 0)
                {
                    break;
                }
                read += count;
            }
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e)
        {
            Log.e("TextFiles", "Reading " + path + " failed.", e);
            return null;
        }
    }

    /**
     * Replaces the file's content. The folder must exist; a failed write is only logged.
     */
    public static void writeFile(String content, String path)
    {
        try (OutputStream out = new FileOutputStream(path))
        {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e)
        {
            Log.e("TextFiles", "Writing " + path + " failed.", e);
        }
    }
}
