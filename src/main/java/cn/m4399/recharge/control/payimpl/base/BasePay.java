package cn.m4399.recharge.control.payimpl.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.dispatch.OrderDispatcher;
import cn.m4399.recharge.control.payimpl.helper.PayParams;
import cn.m4399.recharge.control.strategy.impl.PayStrategy;
import cn.m4399.recharge.model.CardInfo;
import cn.m4399.recharge.model.MoneyRange;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallbacks;
import cn.m4399.recharge.model.callbacks.PayCallback;
import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.CardProvider;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayStatus;
import cn.m4399.recharge.provider.SingleMarkRequest;
import cn.m4399.recharge.provider.order.OrderProvider;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.SmsTimerFragment;
import cn.m4399.recharge.ui.widget.InstructionDialog;
import cn.m4399.recharge.ui.widget.ToastUtil;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * BasePay contains all coming factors for a standard online payment.
 * For any other special payment just extends BasePay.
 */
public abstract class BasePay {
    protected FragmentActivity activity;
    protected int mId;
    protected CardInfo channelConfig;
    protected String orderId;
    protected Order order;
    protected FragmentCallbacks callbacks;
    protected PayStrategy strategy;

    public BasePay(FragmentActivity activity, int parentId) {
        this.activity = activity;
        mId = parentId;
        // The channel config is fixed at construction; startPay and the amount methods read it
        // without a null check.
        channelConfig = CardProvider.getCardInfo(mId);
    }

    /**
     * Checks the order against the pay strategy.
     *
     * @return true, if acceptable
     */
    protected boolean checkStrategy() {
        return strategy.check(activity, order, mId);
    }

    /**
     * Callback to finish the process
     */
    protected void onFinish() {
    }

    protected void showErrorDialog(String message) {
        String title = String.format(RStringStr("m4399_rec_mt_title"),
                RStringStr("m4399_rec_mt_channel"));
        InstructionDialog dialog = new InstructionDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show();
    }

    public void showInvalidResult(String message, final FragmentCallbacks callbacks) {
        // Builds a result with channel NONE and code 5007, as used for the mark-rejection path in
        // startProcess.
        PayResult result = new PayResult(PayCONST.NONE, 5007,
                message, null, null);
        this.callbacks = callbacks;
        showResultFragment(result);
    }

    /**
     * For pay start;  if return true, the pay failed immediate.
     *
     * @param order     the order for submitting
     * @param callbacks for result
     * @return true for invalid order
     */
    public boolean startPay(Order order, FragmentCallbacks callbacks) {
        // The order and callbacks are stored before the checks, because a rejection still uses
        // them to show dialogs or results.
        setOrder(order);
        this.callbacks = callbacks;
        if (channelConfig.isSuspended()) {
            showErrorDialog(channelConfig.config.notice);
            return true;
        }
        if (!checkStrategy()) {
            return true;
        }

        return false;
    }

    /**
     * Get the max available amount for current pay, related with pay strategy.
     * Decide if the amount can support the order amount, detail information:
     * {@link MoneyRange#contains(int)}.
     *
     * @return available max amount, otherwise a invalid flag: -1,
     * which means can't pay for current order.
     */
    public final int getMaxAmount() {
        // When excess is allowed, the range decides the limit; otherwise the pay amount must lie
        // inside the range, or -1 is returned.
        boolean unLimit = RechargeSettings.getSettings().isSupportExcess();
        int payMoney = Order.getInstance().getMoneyInt();

        MoneyRange amount = new MoneyRange(channelConfig.config.moneyRange);
        int channelMaxAmount = amount.getMax();
        if (unLimit) {
            return amount.isAnyAmount() ? channelMaxAmount : amount.getMaxFor(payMoney);
        }

        return amount.contains(payMoney) ? payMoney : -1;
    }

    /**
     * {@link #getMaxAmount()}.
     *
     * @return available min amount
     */
    public final int getMinAmount() {
        boolean unLimit = RechargeSettings.getSettings().isSupportExcess();
        int payMoney = Order.getInstance().getMoneyInt();

        MoneyRange amount = new MoneyRange(channelConfig.config.moneyRange);
        int channelMinAmount = amount.getMin();
        if (unLimit) {
            // For an any-amount range the minimum is never below the order amount, for example min
            // 1 and order 6 gives 6.
            return amount.isAnyAmount() ? Math.max(channelMinAmount, payMoney) : amount.getMinFor(payMoney);
        }

        return amount.contains(payMoney) ? payMoney : -1;
    }

    /**
     * Before pay process, saved at {@link #requestOrder()} normally.
     */
    protected void saveOrder() {
        HistoryOrder historyOrder = order.createHistoryOrder(String.valueOf(mId), orderId);
        OrderProvider.getInstance().addOrder(historyOrder);
    }

    /**
     * Remove order from the storage.
     */
    protected void cancelOrder() {
        OrderProvider.getInstance().deleteOrder(orderId);
    }

    /**
     * Keeps a copy of the order.
     *
     * @param order the order object
     */
    protected void setOrder(Order order) {
        // A copy is kept so that later changes to the caller's order do not affect this payment.
        this.order = order.copy();
    }

    /**
     * Build the common http params for ALL request.
     *
     * @param channel the payment channel
     * @return packaged params
     */
    protected RequestParams buildParams(String channel) {
        return PayParams.buildParams(channel, order);
    }

    public void showError(String message) {
        String error = RStringStr("m4399_rec_result_order_error");
        if (!StringUtils.isEmpty(message)) {
            error += "（" + String.format("%1$s", message) + "）";
        }

        ToastUtil.showText(activity, error, 2000);
    }

    /**
     * Handle all the results of current payment, such as success, failure, canceled.
     *
     * @param result PayResult
     */
    public void handleResult(PayResult result) {
        // The result UI and status are updated before the external listener is told.
        dispatchResult(result);

        boolean successful = result.isSuccess();
        RechargeOrder rechargeOrder = order.createRechargeOrder(mId, orderId);
        RechargeCenter.getPayFinishedListener().onPayFinished(successful, result.getCode(),
                result.getMsg(), rechargeOrder);
    }

    /**
     * To handle the finished or canceled order. For a finished order is not complex
     * to handle, but the canceled order is. So we must distinguish between them.
     *
     * @param result        the result
     * @param isUrgent      do inquiry urgertly
     * @param isNeedConfirm identify if the notify process need come from server counter
     */
    public void handleFinishedOrder(PayResult result, boolean isUrgent, boolean isNeedConfirm) {
        // Outside console games a finished order is handled like any plain result, with no inquiry
        // or notification.
        if (!RechargeSettings.getSettings().isConsoleGame()) {
            handleResult(result);
            return;
        }

        boolean successfulPay = result.isSuccess();
        if (successfulPay) {
            // 在正常情况下用户支付成功，修改服务器返回的信息，告诉用户已支付成功，并
            // 且将这个值返回给 SDK 调用者。
            result.setMsg(getResultMessage(5003));
        }

        dispatchResult(result);

        RechargeOrder rechargeOrder = order.createRechargeOrder(mId, orderId);
        HistoryOrder historyOrder = order.createHistoryOrder(mId, orderId);
        // 通知 SDK 调用者支付结果
        RechargeCenter.getPayFinishedListener().onPayFinished(successfulPay, result.getCode(),
                result.getMsg(), rechargeOrder);

        // 对于成功的订单需要主动查询： 是否是查单
        if (isUrgent) {
            OrderDispatcher.offerInquiry(historyOrder);
        }

        // 通知服务器充值结果
        if (isNeedConfirm) {
            // Only 5003 and 9000 count as success for the server notification; the state is 1 for
            // success and 2 otherwise.
            boolean orderSuccess = result.getCode() == 5003
                    || result.getCode() == 9000;
            historyOrder.setState(orderSuccess ?
                    PayCONST.Success : PayCONST.Failed);
            OrderDispatcher.offerNotify(historyOrder);
        }

        // onFinish runs only on the console-game path; the early return above skips it.
        onFinish();
    }

    /**
     * For pin pay, show user pin timer fragment.
     */
    public void showSmsTimer() {
        Bundle basket = new Bundle();
        basket.putString("porder", orderId);
        SmsTimerFragment smsTimerFragment = new SmsTimerFragment();
        smsTimerFragment.setArguments(basket);

        smsTimerFragment.setCallback(new PayCallback() {
            @Override
            public void onResult(PayResult result) {
                int code = result.getCode();
                // A success is confirmed to the server; anything else is queued for an urgent
                // inquiry instead.
                boolean succeeded = (code == 9000 || code ==
                        5003);
                if (succeeded) {
                    handleFinishedOrder(result, false, true);
                } else {
                    handleFinishedOrder(result, true, false);
                }
            }
        });

        callbacks.showFragment(smsTimerFragment, mId);
    }

    private void dispatchResult(PayResult result) {
        // The finished flag and the last successful channel are recorded before any UI change.
        PayStatus.setFinished(true);
        saveResult(result);

        // Code 6001 closes the activity instead of showing a result page.
        if (result.getCode() == 6001) {
            activity.finish();
        } else {
            showResultFragment(result);
        }
    }

    private void showResultFragment(PayResult result) {
        Bundle basket = new Bundle();
        basket.putParcelable("pay_result", result);
        PayResultFragment fragment = new PayResultFragment();
        fragment.setArguments(basket);

        callbacks.showResult(fragment, mId);
    }

    public void saveResult(PayResult result) {
        // Only successful results update the last used channel.
        if (result.isSuccess()) {
            PayStatus.setLastChannel(result.getId());
            PayStatus.save();
        }
    }

    /**
     * Get pay result message.
     *
     * @param error Code
     * @return Pay result message according the matched string resource.
     */
    public String getResultMessage(int error) {
        return PayResult.getResultMessage(activity, error);
    }

    /**
     * Resolves a string resource by name.
     */
    public static String RStringStr(String resName) {
        return FtnnRes.RStringStr(resName);
    }

    /**
     * Check if there is something not stated in extra. If true, request the common order
     * immediately, otherwise go {@link SingleMarkRequest} first to state the
     * situation in the app, after stated, it will continue to request the common order
     * for the payment.
     *
     * @param order the payment order
     * @see #requestOrder()
     */
    protected void startProcess(Order order) {
        String extra = order.getExtra();
        // Without extra, no mark request is needed and the order is requested directly.
        if (TextUtils.isEmpty(extra)) {
            requestOrder();
            return;
        }

        // Build mark request
        String startTime = String.valueOf(System.currentTimeMillis());
        // The sign covers the mark, extra, time and game key; the same time string must be sent,
        // or the server check fails.
        String sign = StringUtils.generateSign(order.getMark(), extra, startTime,
                RechargeSettings.getSettings().getGameKey());
        RequestParams params = new RequestParams();
        params.add("mark", order.getMark());
        params.add("extra", extra);
        params.add("time", startTime);
        params.add("gamekey", 	RechargeSettings.getSettings().getGameKey());
        params.add("sign", sign);

        new SingleMarkRequest<JSONObject>(activity, params,
                new SingleMarkRequest.ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, int code, String message,
                                         JSONObject data) {
                        if (success) {
                            requestOrder();
                        } else if (code == 5007) {
                            // show message in fragment.
                            showInvalidResult(message, new FragmentCallbacks() {
                                @Override
                                public void showFragment(BaseFragment fragment, int id) {
                                }

                                @Override
                                public void showResult(PayResultFragment fragment,
                                                             int id) {
                                    ((BaseFragment.FragmentChangeListener) activity)
                                            .pushResFragment(fragment, id);
                                }
                            });

                        } else {
                            // show network error message.
                            ToastUtil.showText(activity, FtnnRes.RString("m4399_rec_result_no_network"),
                                    2000);
                        }
                    }
                }).submitMark(RStringStr("m4399_rec_on_processing"));
    }

    /**
     * The common request for the order.
     */
    protected abstract void requestOrder();

    /**
     * BasePay can't be instantiated directly, use {@link PayFactory} instead.
     */
    public interface PayFactory {
        BasePay create(FragmentActivity activity, int code);
    }
}
