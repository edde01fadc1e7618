package com.NorsaVel;

import android.os.Environment;

public class StorageUtils
{
    /** Whether external storage is mounted with read and write access. */
    public static boolean isStorageWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
