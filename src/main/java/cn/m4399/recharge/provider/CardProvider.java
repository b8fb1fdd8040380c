package cn.m4399.recharge.provider;

import android.util.SparseArray;

import cn.m4399.recharge.model.CardInfo;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The channels of the loaded pay config, for one order sum.
 */
public class CardProvider {

    private static SparseArray<CardInfo> cards = new SparseArray<CardInfo>();

    public static void loadCards(String money) {
        // Built aside and swapped in with one assignment rather than cleared and refilled.
        SparseArray<CardInfo> loaded = new SparseArray<CardInfo>();
        JSONObject config = PayConfigLoader.getInstance().getConfig();
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every config key must be a numeric channel id; any other key throws
            // NumberFormatException.
            int id = Integer.parseInt(key);
            // Availability depends on the sum, so the cards must be reloaded whenever the sum
            // changes.
            loaded.put(id, new CardInfo(id, config.optJSONObject(key), money));
        }
        cards = loaded;
    }

    /**
     * @return the channel, or null if the config has none of that id
     */
    public static CardInfo getCardInfo(int id) {
        return cards.get(id);
    }
}
