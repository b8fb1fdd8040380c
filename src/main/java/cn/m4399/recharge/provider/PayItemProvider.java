package cn.m4399.recharge.provider;

import android.util.SparseArray;

import cn.m4399.recharge.model.CardInfo;
import cn.m4399.recharge.model.PayItem;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Groups the loaded channels into the main page's items; an item is shown when one of its
 * channels can pay the sum, or when it is an MT item.
 */
public class PayItemProvider {

    public static SparseArray<PayItem> getPayItems(String money) {
        SparseArray<PayItem> items = new SparseArray<PayItem>();
        JSONObject config = PayConfigLoader.getInstance().getConfig();
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject channel = config.optJSONObject(key);
            // Uses the cards from CardProvider.loadCards, which must already have run on this same
            // config, otherwise card is null.
            CardInfo card = CardProvider.getCardInfo(Integer.parseInt(key));
            // MT channels are grouped even when they can not pay the sum.
            if (!card.available && !card.isMtCard()) {
                continue;
            }

            // Channels with the same item id share one grid item; a missing item reads as 0.
            int itemId = channel.optInt("item");
            PayItem item = items.get(itemId);
            // The first channel of an item sets its name, icon and hideable flag; later channels
            // only add their ids.
            if (item == null) {
                item = new PayItem();
                item.name = channel.optString("item_name");
                item.iconUrl = channel.optString("ico_url");
                item.hideable = channel.optInt("hideable") == 1;
                items.put(itemId, item);
            }
            if (card.isMtCard()) {
                item.mtNotice = card.config.notice;
            }
            item.cardIds.add(card.id);
        }
        return items;
    }
}
