/*
 * Holds the game's settings in one lazily created instance that every caller reads through
 * getSettings. The string fields start as "" and the flags start false. Orientation starts as
 * landscape, and the order lifetime and minimum version start at 0. Values take effect only for
 * code that reads them after they are set.
 */
package cn.m4399.recharge;

import android.content.pm.ActivityInfo;

/**
 * Settings the game gives before a recharge starts; one instance per process.
 */
public class RechargeSettings {

    /**
     * Created on the first getSettings call and kept for the life of the process.
     */
    private static RechargeSettings settings;

    /**
     * The strings default to "" so getters return non-null until a setter is given null.
     */
    private String gameName = "";
    private String gameUnion = "";
    private String gameKey = "";
    private String afterSalesUrl = "";
    /**
     * When true, RoleStrategy reports no role info, and a model it created earlier keeps the value
     * it read then.
     */
    private boolean consoleGame;
    /**
     * Lets a channel whose range tops the sum count as available in CardInfo, even when the sum is
     * not one of its amounts.
     */
    private boolean supportExcess;
    /**
     * Any ActivityInfo screen-orientation constant; defaults to landscape.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    /**
     * Hours a stored order is kept; 0 or less hides the history entry.
     */
    private int porderLifeTime;
    /**
     * Defaults to 0 until set.
     */
    private int iabMinVersion;
    private String iabDownloadUrl = "";

    public static RechargeSettings getSettings() {
        // The check and the create are not atomic, so the first call should come from one thread.
        if (settings == null) {
            settings = new RechargeSettings();
        }
        return settings;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameUnion() {
        return gameUnion;
    }

    public void setGameUnion(String gameUnion) {
        this.gameUnion = gameUnion;
    }

    public String getGameKey() {
        return gameKey;
    }

    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }

    public String getAfterSalesUrl() {
        return afterSalesUrl;
    }

    public void setAfterSalesUrl(String afterSalesUrl) {
        this.afterSalesUrl = afterSalesUrl;
    }

    public boolean isConsoleGame() {
        return consoleGame;
    }

    public void setConsoleGame(boolean consoleGame) {
        this.consoleGame = consoleGame;
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    public void setSupportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getPorderLifeTime() {
        return porderLifeTime;
    }

    public void setPorderLifeTime(int porderLifeTime) {
        this.porderLifeTime = porderLifeTime;
    }

    public int getIabMinVersion() {
        return iabMinVersion;
    }

    public void setIabMinVersion(int iabMinVersion) {
        this.iabMinVersion = iabMinVersion;
    }

    public String getIabDownloadUrl() {
        return iabDownloadUrl;
    }

    public void setIabDownloadUrl(String iabDownloadUrl) {
        this.iabDownloadUrl = iabDownloadUrl;
    }
}
