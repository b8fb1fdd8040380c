/*
 * Maps each pay-type id to the factory that chooses its fragment class. createFragment looks up
 * the card info, then passes the factory two flags: whether excess payment is supported and
 * whether the card supports the order money. It returns null when the id has no card info or the
 * factory throws FragmentCreateException.
 */
package cn.m4399.recharge.ui.fragment.factory;

import android.content.Context;
import android.util.SparseArray;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.CardInfo;
import cn.m4399.recharge.model.exception.FragmentCreateException;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.CardProvider;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.ui.fragment.abs.FragmentFactory;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

public class FragmentRouter {

    /**
     * Filled once by the static block; ids of the same kind share a factory class but each gets
     * its own instance.
     */
    public static SparseArray<FragmentFactory> fragmentFactories =
            new SparseArray<FragmentFactory>();

    static {
        fragmentFactories.put(PayCONST.YOUBI, new PrimaryFragmentFactory());

        fragmentFactories.put(PayCONST.QQWALLET, new GeneralFragmentFactory());
        fragmentFactories.put(PayCONST.WECHAT_H5, new GeneralFragmentFactory());
        fragmentFactories.put(PayCONST.ALI_NATIVE, new GeneralFragmentFactory());

        // Single card
        fragmentFactories.put(PayCONST.JUNKA, new SingleCardFragmentFactory());

        // Multi cards
        fragmentFactories.put(PayCONST.YIDONGKA, new MultiCardFragmentFactory());
        fragmentFactories.put(PayCONST.LIANTONGKA, new MultiCardFragmentFactory());
        fragmentFactories.put(PayCONST.DIANXINKA, new MultiCardFragmentFactory());

        fragmentFactories.put(PayCONST.TENPAY, new GeneralFragmentFactory());

        // SMS
        fragmentFactories.put(PayCONST.SMS_LIANTONG, new SmsFragmentFactory());
        fragmentFactories.put(PayCONST.SMS_DIANXIN, new SmsFragmentFactory());
        fragmentFactories.put(PayCONST.SMS_YIDONG, new SmsFragmentFactory());
        fragmentFactories.put(PayCONST.SMS_EXTENSION, new SmsFragmentFactory());

        fragmentFactories.put(PayCONST.YIKATONG, new SingleCardFragmentFactory());

        fragmentFactories.put(PayCONST.WANGYIN, new ExtraFragmentFactory());

        fragmentFactories.put(PayCONST.WEIXIN, new GeneralFragmentFactory());
        fragmentFactories.put(PayCONST.UNIPAY, new GeneralFragmentFactory());

    }

    /**
     * Example: a multi-card id with excess off and the money supported gives create(false, true),
     * which returns MultiCardUnsupFragment. With both flags false the exception is printed and
     * null returned; the callers here treat null as nothing to show.
     */
    public static TypeFragment createFragment(int cardId, Context context) {
        CardInfo info = CardProvider.getCardInfo(cardId);
        if (null == info) {
            return null;
        }

        boolean isRmd = RechargeSettings.getSettings().isSupportExcess();
        String orderMoney = Order.getInstance().getMoney();

        FragmentFactory factory = fragmentFactories.get(cardId);
        TypeFragment typeFragment = null;

        try {
            typeFragment = factory.create(isRmd, info.supportsMoney(orderMoney));
        } catch (FragmentCreateException e) {
            e.printStackTrace();
        }

        return typeFragment;
    }

}
