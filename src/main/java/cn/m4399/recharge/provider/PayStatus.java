package cn.m4399.recharge.provider;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.recharge.RechargeSettings;

/**
 * State of the running recharge, and the channel of the last successful pay.
 */
public class PayStatus {

    private static final String PREFS = "m4399_rec_pay_status";
    private static final String LAST_CHANNEL = "last_channel";

    private static boolean finished;
    private static boolean exitDialogEnabled = true;
    /**
     * The last channel reaches the prefs only through save. The cached id reads them only through
     * refresh, so a saved channel shows up after the next refresh.
     */
    private static int lastChannel = -1;
    private static int cachedCardId = -1;

    /**
     * Reloads the cached channel and offers the exit dialog again.
     */
    public static void refresh() {
        // -1 means no cached channel, and getCacheState maps it to 0.
        cachedCardId = prefs().getInt(LAST_CHANNEL, -1);
        exitDialogEnabled = true;
    }

    public static void setFinished(boolean isFinished) {
        finished = isFinished;
    }

    /**
     * Reports the flag set through setFinished.
     */
    public static boolean isResultNotified() {
        return finished;
    }

    public static void setLastChannel(int channel) {
        lastChannel = channel;
    }

    public static void save() {
        // commit writes synchronously and blocks the calling thread until the write is done.
        prefs().edit().putInt(LAST_CHANNEL, lastChannel).commit();
    }

    /**
     * @return 0 when no channel is cached
     */
    public static int getCacheState() {
        return cachedCardId == -1 ? 0 : 1;
    }

    public static int getCachedCardId() {
        return cachedCardId;
    }

    /**
     * Console games have no account, so the items that need one are hidden.
     */
    public static boolean isHidingItems() {
        return RechargeSettings.getSettings().isConsoleGame();
    }

    public static boolean isExitDialogEnabled() {
        return exitDialogEnabled;
    }

    public static void disableExitDialog() {
        exitDialogEnabled = false;
    }

    private static SharedPreferences prefs() {
        return AppEnvironment.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
