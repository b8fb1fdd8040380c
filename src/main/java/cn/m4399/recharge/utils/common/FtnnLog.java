/*
 * Static wrappers over android.util.Log at five levels. The single-argument forms always log under
 * FtnnRecharge, while the varargs forms take both tag and text from the first string.
 */
package cn.m4399.recharge.utils.common;

import android.util.Log;

/**
 * SDK logger. With arguments, the first string is a format when it holds a '%', otherwise a tag.
 */
public class FtnnLog {

    private static final String TAG = "FtnnRecharge";

    public static void v(Object msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void v(String fmtOrTag, Object... args) {
        Log.v(tagOf(fmtOrTag), textOf(fmtOrTag, args));
    }

    public static void d(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String fmtOrTag, Object... args) {
        Log.d(tagOf(fmtOrTag), textOf(fmtOrTag, args));
    }

    public static void i(Object msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String fmtOrTag, Object... args) {
        Log.i(tagOf(fmtOrTag), textOf(fmtOrTag, args));
    }

    public static void e(Object msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String fmtOrTag, Object... args) {
        Log.e(tagOf(fmtOrTag), textOf(fmtOrTag, args));
    }

    public static void wtf(Object msg) {
        Log.wtf(TAG, String.valueOf(msg));
    }

    public static void wtf(String fmtOrTag, Object... args) {
        Log.wtf(tagOf(fmtOrTag), textOf(fmtOrTag, args));
    }

    private static boolean isFormat(String fmtOrTag) {
        return fmtOrTag != null && fmtOrTag.contains("%");
    }

    private static String tagOf(String fmtOrTag) {
        // A format string, or an empty or null first string, falls back to FtnnRecharge as the
        // tag.
        return isFormat(fmtOrTag) || StringUtils.isEmpty(fmtOrTag) ? TAG : fmtOrTag;
    }

    private static String textOf(String fmtOrTag, Object[] args) {
        // With a '%', the first string formats the arguments, so e("%d left", 3) logs "3 left".
        // Without one it is only the tag, and the arguments are joined with no separator, so
        // v("RequestRunner", url, " failed") logs the url followed by " failed" under
        // RequestRunner.
        if (isFormat(fmtOrTag)) {
            return String.format(fmtOrTag, args);
        }
        StringBuilder text = new StringBuilder();
        for (Object arg : args) {
            text.append(arg);
        }
        return text.toString();
    }
}
