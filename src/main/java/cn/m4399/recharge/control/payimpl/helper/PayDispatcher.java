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

    private static SparseArray<BasePay.PayFactory> payImpls = new SparseArray<BasePay.PayFactory>();

    static {
        payImpls.put(0, new YoubiPay.YoubiPayFactory());
        payImpls.put(39, new ExtraPayImpl.Factory());
        payImpls.put(54, new WechatPayImpl.WechatPayFactory());

        payImpls.put(72, new ChannelPayImpl.Factory());
        payImpls.put(73, new ChannelPayImpl.Factory());
        payImpls.put(74, new ChannelPayImpl.Factory());
        payImpls.put(75, new ChannelPayImpl.Factory());

        payImpls.put(76, new WebPayImpl.Factory());
        // Card pay
        payImpls.put(77, new CardPayImpl.Factory());

        // SMS pays.
        payImpls.put(79, new SmsPayImpl.SmsPayImplFactory());
        payImpls.put(80, new SmsPayImpl.SmsPayImplFactory());
        payImpls.put(84, new SmsPayImpl.SmsPayImplFactory());
        payImpls.put(PayCONST.SMS_EXTENTION, new SmsPayImpl.SmsPayImplFactory());

        payImpls.put(222, new ChannelPayImpl.Factory());

        payImpls.put(710, new BankPay.BankPayFactory());

        payImpls.put(89, new WxPay.WxPayFactory());

        payImpls.put(126, new NormalWebPay.NormalWebPayFactory());
    }

    public static BasePay create(FragmentActivity activity, int payType) {
        return payImpls.get(payType).create(activity, payType);
    }
}
