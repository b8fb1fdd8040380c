/*
 * Shared flow for the online channels. startPay runs the base checks and then startProcess.
 * requestOrder creates the server order, stores its number, saves the history record and passes
 * the response to onOrderCreated, which each subclass implements to continue the payment. A 5006
 * reply ends the order as refused, and any other failure only shows a toast.
 */
package cn.m4399.recharge.control.payimpl.base;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.request.ApiRequest;
import cn.m4399.recharge.control.strategy.impl.StandardStrategy;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallbacks;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.RequestRunner;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * We call the online pay things as standard pay, they have almost the same process.
 */
public abstract class StandardPay extends BasePay {
    public StandardPay(FragmentActivity activity, int parentId) {
        super(activity, parentId);
        // Set here, but checkStrategy below returns true, so the base strategy check is skipped
        // for these channels.
        strategy = new StandardStrategy();
    }

    @Override
    public boolean startPay(Order order, FragmentCallbacks callbacks) {
        if (!super.startPay(order, callbacks)) {
            startProcess(order);
        }

        // Always true; results come later through the request callback.
        return true;
    }

    @Override
    protected void requestOrder() {
        RequestParams params = buildParams(String.valueOf(mId));

        new RequestRunner<JSONObject>(activity, new ApiRequest(params), new RequestRunner.Callback<JSONObject>
                () {
            @Override
            public void onResult(boolean success, int code, String message,
                                  JSONObject data) {
                if (success) {
                    // Stored before saveOrder so that the history record carries the server order
                    // number.
                    orderId = data.optString("order");
                    saveOrder();
                    onOrderCreated(data);
                } else if (code == 5006) {
                    handleFinishedOrder(PayResult.ORDER_REFUSED, false, false);
                } else {
                    showError(message);
                }
            }
        }).run(RStringStr("m4399_rec_on_processing"));
    }

    /**
     * Called only after the order id is set and the order is saved.
     */
    protected abstract void onOrderCreated(JSONObject data);

    @Override
    protected boolean checkStrategy() {
        return true;
    }
}
