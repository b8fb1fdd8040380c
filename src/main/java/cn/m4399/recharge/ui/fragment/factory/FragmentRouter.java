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

/**
 * Maps card ids to the factory that builds their pay fragment.
 */
public class FragmentRouter {

    public static SparseArray<FragmentFactory> fragmentFactories =
            new SparseArray<FragmentFactory>();

    static {
        // Each factory instance is stateless here, so sharing one type across several ids does not
        // change the result.
        fragmentFactories.put(0, new PrimaryFragmentFactory());

        fragmentFactories.put(39, new GeneralFragmentFactory());
        fragmentFactories.put(54, new GeneralFragmentFactory());
        fragmentFactories.put(77, new GeneralFragmentFactory());

        // Single card
        fragmentFactories.put(72, new SingleCardFragmentFactory());

        // Multi cards
        fragmentFactories.put(73, new MultiCardFragmentFactory());
        fragmentFactories.put(74, new MultiCardFragmentFactory());
        fragmentFactories.put(75, new MultiCardFragmentFactory());

        fragmentFactories.put(76, new GeneralFragmentFactory());

        // SMS
        fragmentFactories.put(80, new SmsFragmentFactory());
        fragmentFactories.put(79, new SmsFragmentFactory());
        fragmentFactories.put(84, new SmsFragmentFactory());
        fragmentFactories.put(PayCONST.SMS_EXTENTION, new SmsFragmentFactory());

        fragmentFactories.put(222, new SingleCardFragmentFactory());

        fragmentFactories.put(710, new ExtraFragmentFactory());

        fragmentFactories.put(89, new GeneralFragmentFactory());
        fragmentFactories.put(126, new GeneralFragmentFactory());

    }

    /**
     * Returns null when the card has no info, or when the factory refuses both flags. An id that
     * has card info but no factory makes factory null and throws NullPointerException.
     */
    public static TypeFragment createFragment(int cardId, Context context) {
        CardInfo info = CardProvider.getCardInfo(cardId);
        if (null == info) {
            return null;
        }

        // isRmd follows the excess-support setting; isHit is whether this card accepts the order
        // amount.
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
