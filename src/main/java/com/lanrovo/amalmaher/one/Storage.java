/*
 * Reports whether external storage is mounted, because that is the only state this code treats as
 * writable.
 */
package com.lanrovo.amalmaher.one;

import android.os.Environment;

/**
 * The shared storage that downloads go to.
 */
final class Storage {

    private Storage() {
    }

    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
