/*
 * Turns a web payment reply into a PayResult and finishes the order. The superclass is written
 * with its full package name because this class has the same simple name, which inside this
 * package would refer to itself.
 */
package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.base.BasePay;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * WEB 充值实现类。
 */

public class WebPayImpl extends cn.m4399.recharge.control.payimpl.webpay.WebPayImpl {
    public static class Factory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int id) {
            return new WebPayImpl(activity, id);
        }
    }

    public WebPayImpl(FragmentActivity activity, int id) {
        super(activity, id);
    }

    @Override
    protected void handleResponse(String raw, JSONObject data) {
        int result = 0;
        String message = "";

        boolean needQuery = StringUtils.hasKeyword(raw, "msg=");

        // A null reply and a reply containing msg= both give 7001. Only a success stat with
        // order_stat 1 and no msg= gives 9000. Anything else leaves code 0 and an empty message.
        if (data == null) {
            result = 7001;
            message = getResultMessage(result);
        } else if (data.optString("stat").equals("success")
                && data.optString("order_stat").equals("1") && !needQuery) {
            result = 9000;
            message = getResultMessage(result);
        } else if (needQuery) {
            result = 7001;
            if (data.has("msg") && !data.isNull("msg")) {
                message = data.optString("msg");
            } else {
                message = getResultMessage(result);
            }
        }

        PayResult pr = new PayResult(mId, result, message, orderId, null);
        // Only 9000 passes true as the last flag; e.g. a null reply finishes with (false, false).
        boolean needUserKnows = (result != 9000);
        this.handleFinishedOrder(pr, false, !needUserKnows);
    }
}
