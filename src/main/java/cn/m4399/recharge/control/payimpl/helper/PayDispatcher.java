/*
 * Maps each payment type code to a factory and builds the payment object for a chosen type. The
 * table is filled once in the static initializer when the class loads, so every lookup afterwards
 * sees the same fixed set of factories. Callers pass the hosting activity and a type code, and the
 * matching factory receives both and returns a BasePay.
 */
package cn.m4399.recharge.control.payimpl.helper;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.control.payimpl.BankPay;
import cn.m4399.recharge.control.payimpl.CardPayImpl;
import cn.m4399.recharge.control.payimpl.ChannelPayImpl;
import cn.m4399.recharge.control.payimpl.ExtraPayImpl;
import cn.m4399.recharge.control.payimpl.WebPayImpl;
import cn.m4399.recharge.control.payimpl.WxPay;
import cn.m4399.recharge.control.payimpl.YoubiPay;
import cn.m4399.recharge.control.payimpl.base.BasePay;
import cn.m4399.recharge.control.payimpl.sms.SmsPayImpl;
import cn.m4399.recharge.control.payimpl.webpay.NormalWebPay;
import cn.m4399.recharge.control.payimpl.webpay.WechatPayImpl;
import cn.m4399.recharge.provider.PayCONST;

/*
 * 获取支付实现的地方。
 * 数据是静态的，因此在 static 块中进行初始化。
 *  */
public class PayDispatcher {

    /**
     * Keyed by the int type constants from PayCONST. SparseArray avoids boxing the keys. Several
     * codes map to the same factory class, but each put stores its own factory instance.
     */
    private static SparseArray<BasePay.PayFactory> payImpls = new SparseArray<BasePay.PayFactory>();

    static {
        payImpls.put(PayCONST.YOUBI, new YoubiPay.YoubiPayFactory());
        payImpls.put(PayCONST.QQWALLET, new ExtraPayImpl.Factory());
        payImpls.put(PayCONST.WECHAT_H5, new WechatPayImpl.WechatPayFactory());

        // All four codes build a ChannelPayImpl. The only thing that differs between them is
        // payType, which create passes on to the factory.
        payImpls.put(PayCONST.JUNKA, new ChannelPayImpl.Factory());
        payImpls.put(PayCONST.YIDONGKA, new ChannelPayImpl.Factory());
        payImpls.put(PayCONST.LIANTONGKA, new ChannelPayImpl.Factory());
        payImpls.put(PayCONST.DIANXINKA, new ChannelPayImpl.Factory());

        payImpls.put(PayCONST.TENPAY, new WebPayImpl.Factory());
        // Card pay
        payImpls.put(PayCONST.ALI_NATIVE, new CardPayImpl.Factory());

        // SMS pays.
        payImpls.put(PayCONST.SMS_DIANXIN, new SmsPayImpl.SmsPayImplFactory());
        payImpls.put(PayCONST.SMS_LIANTONG, new SmsPayImpl.SmsPayImplFactory());
        payImpls.put(PayCONST.SMS_YIDONG, new SmsPayImpl.SmsPayImplFactory());
        payImpls.put(PayCONST.SMS_EXTENSION, new SmsPayImpl.SmsPayImplFactory());

        payImpls.put(PayCONST.YIKATONG, new ChannelPayImpl.Factory());

        payImpls.put(PayCONST.WANGYIN, new BankPay.BankPayFactory());

        payImpls.put(PayCONST.WEIXIN, new WxPay.WxPayFactory());

        payImpls.put(PayCONST.UNIPAY, new NormalWebPay.NormalWebPayFactory());
    }

    /**
     * Looks up the factory for payType and hands construction to it. For a code with no entry, get
     * returns null, so this call throws NullPointerException instead of returning null.
     */
    public static BasePay create(FragmentActivity activity, int payType) {
        return payImpls.get(payType).create(activity, payType);
    }
}
