/*
 * Sends net bank payments through the inherited web page flow and adds the chosen bank to the
 * request. setOrder reads the bank code from the order, and buildParams puts it in the request as
 * "pay_bank". BasePay.startPay calls setOrder before any request is built, so the code is in place
 * when buildParams runs.
 */
package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.base.BasePay;
import cn.m4399.recharge.model.order.NetBankOrder;
import cn.m4399.recharge.model.order.Order;
import com.loopj.android.http.RequestParams;

/**
 * All net banks are implemented with web page.
 */
public class BankPay extends WebPayImpl {
    private String payBank;

    /**
     * The parentID is the channel id, passed to WebPayImpl unchanged.
     */
    public BankPay(FragmentActivity activity, int parentID) {
        super(activity, parentID);
    }

    @Override
    protected RequestParams buildParams(String channel) {
        RequestParams params = super.buildParams(channel);
        // Added after the shared params are built, so "pay_bank" is layered on top of the common
        // parameters.
        params.put("pay_bank", payBank);

        return params;
    }

    @Override
    protected void setOrder(Order order) {
        super.setOrder(order);
        // Precondition: every order given to this channel must be a NetBankOrder, or the cast
        // throws.
        NetBankOrder bankOrder = (NetBankOrder) order;
        payBank = bankOrder.getBankCode();
    }

    /**
     * For {@link BasePay.PayFactory}.
     */
    public static class BankPayFactory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int code) {
            return new BankPay(activity, code);
        }
    }
}
