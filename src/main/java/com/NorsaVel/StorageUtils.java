/*
 * Small helpers that check the external storage state and read a whole stream as text.
 */
package com.NorsaVel;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StorageUtils
{
    /** Whether external storage is mounted with read and write access. */
    public static boolean isStorageWritable()
    {
        // A read-only mount reports a different state, so it counts as not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    static String readText(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // Decoding once at the end, not chunk by chunk, keeps a multi-byte UTF-8 character
            // whole when a read splits it.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        finally
        {
            // Closes the caller's stream both after success and after a failed read.
            in.close();
        }
    }
}
