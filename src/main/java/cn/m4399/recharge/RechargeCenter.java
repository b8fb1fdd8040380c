package cn.m4399.recharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.recharge.control.dispatch.OrderDispatcher;
import cn.m4399.recharge.control.prepay.PrePayFactory;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.model.order.OrderState;
import cn.m4399.recharge.provider.AppEnvironment;
import cn.m4399.recharge.provider.PayConfigLoader;
import cn.m4399.recharge.provider.PayStatus;
import cn.m4399.recharge.ui.activity.RechargeActivity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The entry of the SDK: the game sets it up once, then starts a recharge with its order params.
 */
public class RechargeCenter {

    /**
     * Static, so there is one listener per process and a later init replaces it. recharge reads it
     * on a config error, so init must run first.
     */
    private static OnPayFinishedListener payFinishedListener;

    /**
     * Sets up the SDK with the game's activity and listener, and starts inquiring the stored
     * processing orders in the background. Set {@link RechargeSettings} before.
     */
    public static void init(Activity activity, OnPayFinishedListener listener) {
        payFinishedListener = listener;
        AppEnvironment.init(activity);
        // The check reads the field on each call, so a later init also redirects it. Only a
        // SUCCESS state asks the game to deliver; every other state passes false.
        new OrderDispatcher(activity, new OrderDispatcher.OrderChecker() {
            @Override
            public boolean check(OrderState state, RechargeOrder order) {
                return payFinishedListener.notifyDeliverGoods(state == OrderState.SUCCESS, order);
            }
        }, new Handler(Looper.getMainLooper())).start();
    }

    /**
     * Loads the pay config and opens the recharge center for the order params.
     *
     * @throws IllegalArgumentException when the params have no 'uid'
     */
    public static void recharge(final Activity activity, HashMap<String, String> params) {
        // Parsed first, so params without 'uid' throw before the status changes or loading starts.
        Order.getInstance().parseParams(params);
        PayStatus.setFinished(false);
        PayConfigLoader.getInstance().load(activity, false, new PayConfigLoader.ConfigCallback() {
            @Override
            public void onConfigLoaded(JSONObject config) {
                // Stored before the pre-pay step and the center start, so it is in place for both.
                PayConfigLoader.getInstance().setConfig(config);
                PrePayFactory.create().start(activity);
                activity.startActivity(new Intent(activity, RechargeActivity.class));
            }

            @Override
            public void onConfigError(int error, String msg) {
                // On a config error the center never opens; the game hears the error code with an
                // order built from the parsed params.
                payFinishedListener.onPayFinished(false, error, msg,
                        Order.getInstance().createRechargeOrder());
            }
        });
    }

    public static OnPayFinishedListener getPayFinishedListener() {
        return payFinishedListener;
    }

    /**
     * The game's side of the SDK.
     */
    public interface OnPayFinishedListener {

        void onPayFinished(boolean success, int resultCode, String msg, RechargeOrder order);

        /**
         * Asks the game to deliver the goods of a paid order.
         *
         * @return true if the game delivered them
         */
        boolean notifyDeliverGoods(boolean shouldDeliver, RechargeOrder order);
    }
}
