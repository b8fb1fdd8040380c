/*
 * Builds one pay channel from its JSON entry, using the opt getters so a missing key gives "" or 0
 * instead of throwing. The constructor also decides, for the order sum, whether the channel is
 * available. Any exact amount in its range counts. With excess allowed in RechargeSettings, a
 * range whose top reaches the sum also counts.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * One pay channel of the loaded pay config.
 */
public class CardInfo {

    public final int id;
    public final Config config = new Config();
    public final PageConfig payItem = new PageConfig();
    /**
     * Whether the channel can pay the order sum, set when the cards are loaded.
     */
    public boolean available;
    /**
     * Set when the JSON status is 0.
     */
    private final boolean suspended;
    /**
     * Set when the JSON mt is 1.
     */
    private final boolean mt;

    public CardInfo(int id, JSONObject json, String money) {
        this.id = id;
        config.name = json.optString("name");
        config.notice = json.optString("notice");
        config.moneyRange = json.optString("money_range");
        config.hintSuffix = json.optString("hint_suffix");
        config.setting = json.optJSONObject("setting");
        payItem.title = json.optString("title");
        payItem.timeoutSeconds = json.optInt("timeout");
        payItem.warmTip = json.optString("warm_tip");
        suspended = json.optInt("status") == 0;
        mt = json.optInt("mt") == 1;

        // A sum that does not parse becomes -1.
        int amount = StringUtils.str2Int(money, -1);
        // With range "10-100" and excess allowed, a sum of 5 fails contains but getMaxFor gives
        // 100, so it is available. A sum of 200 gives -1 and is not.
        available = supportsMoney(money) || (RechargeSettings.getSettings().isSupportExcess()
                && new MoneyRange(config.moneyRange).getMaxFor(amount) != -1);
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isMtCard() {
        return mt;
    }

    /**
     * Parses the range afresh each call, so this and the constructor both follow config.moneyRange
     * as it stands.
     */
    public boolean supportsMoney(String money) {
        return new MoneyRange(config.moneyRange).contains(StringUtils.str2Int(money, -1));
    }

    @Override
    public String toString() {
        return "CardInfo: [" + id + ", " + config.name + ", " + config.moneyRange + ", " + available
                + "]";
    }

    public static class Config {
        public String name;
        /**
         * Shown when the channel is suspended.
         */
        public String notice;
        public String moneyRange;
        public String hintSuffix;
        public JSONObject setting;
    }

    public static class PageConfig {
        public String title;
        public int timeoutSeconds;
        public String warmTip;
    }
}
