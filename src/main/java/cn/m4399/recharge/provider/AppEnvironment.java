/*
 * Keeps process-wide state in static fields: the application context, the image loader's display
 * options, and the pay type the exit dialog offers. init must run before getContext,
 * getApplication, getDisplayImageOptions or getPhone, because until then context and the options
 * are null. getInstance exists only to reach the instance method getDevice.
 */
package cn.m4399.recharge.provider;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's context and the shared image loader, set up by RechargeCenter.
 */
public class AppEnvironment {

    /**
     * Holds no state of its own; it only lets callers reach getDevice.
     */
    private static final AppEnvironment instance = new AppEnvironment();
    private static Context context;
    /**
     * Caches images in memory and on disk; null until init.
     */
    private static DisplayImageOptions displayImageOptions;
    /**
     * The pay type the exit dialog offers; -1 for none.
     */
    private static int exitDialogTypeId = -1;

    public static void init(Context ctx) {
        // Keeps the application context rather than the activity, so the activity is not held
        // after it ends. getApplication casts this value.
        context = ctx.getApplicationContext();
        // Configures the shared ImageLoader with its defaults for this context.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).build();
    }

    public static AppEnvironment getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static Application getApplication() {
        return (Application) context;
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        return displayImageOptions;
    }

    public static int getExitDialogTypeId() {
        return exitDialogTypeId;
    }

    public static void setExitDialogTypeId(int typeId) {
        exitDialogTypeId = typeId;
    }

    /**
     * @return the phone number of the SIM, or "" when it can not be read
     */
    public static String getPhone() {
        // Reading the number needs a phone-state permission; without it the call throws
        // SecurityException, which becomes "".
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String phone = tm.getLine1Number();
            // A SIM that reports no number also yields "", so callers never get null.
            return phone == null ? "" : phone;
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getDevice() {
        // Manufacturer and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
