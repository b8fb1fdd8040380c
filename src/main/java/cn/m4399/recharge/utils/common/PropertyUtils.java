/*
 * Keeps key-value properties backed by one file in an app-private directory. The constructor loads
 * the file once if it exists, reads are then served from memory, and each setProperty writes the
 * whole set back to the file. Read and write failures are only logged, so the in-memory values
 * stay usable after either one fails.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A properties file in a private directory of the app.
 */
public class PropertyUtils {

    private final File file;
    private final Properties properties = new Properties();

    public PropertyUtils(Context context, String dirName, String fileName) {
        file = new File(context.getDir(dirName, Context.MODE_PRIVATE), fileName);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                FtnnLog.e("Read " + file + " failed: " + e.getMessage());
            }
        }
    }

    public String getProperty(String key, String def) {
        return properties.getProperty(key, def);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
        // The whole set is rewritten on each call, so every key set so far is kept in the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            FtnnLog.e("Write " + file + " failed: " + e.getMessage());
        }
    }
}
