package cn.m4399.recharge.utils.common;

import android.os.Environment;

import java.io.File;

public class FtnnIOUtils {

    /**
     * @return the file in the "m4399SDK" directory of the external storage, or null when no
     * external storage is mounted; the file may not exist yet
     */
    public static File getExternalFile(String name) {
        // Read-only mounted storage also gives null, since only MEDIA_MOUNTED passes.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return new File(new File(Environment.getExternalStorageDirectory(), "m4399SDK"), name);
    }
}
