/*
 * Pays with a prepaid card's serial and password through the web-pay base class. setOrder pulls
 * both values from a CardOrder. checkStrategy rejects them when empty or when their lengths don't
 * match the channel's row in cardLengthRules, and buildParams adds them to the request as kastr
 * and kapwd. handleResponse turns the server reply into a result code and finishes the order.
 * handleResult adds a card-specific hint for codes 9001 and 7001 before passing the result on.
 */
package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.base.BasePay;
import cn.m4399.recharge.control.strategy.impl.CardStrategy;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.order.CardOrder;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.PayCONST;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.ToastUtil;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * 一卡通充值实现类。
 */

public class ChannelPayImpl extends cn.m4399.recharge.control.payimpl.webpay
        .WebPayImpl {
    public static class Factory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int id) {
            return new ChannelPayImpl(activity, id);
        }
    }

    /**
     * 每种充值渠道的卡号密码的分别的长度。
     * <p/>
     * [[渠道 id, 卡号长度, 密码长度], ...]
     */
    public static final int[][] cardLengthRules = {
            {PayCONST.JUNKA, 16, 16},
            {PayCONST.YIDONGKA, 17, 18},
            {PayCONST.LIANTONGKA, 15, 19},
            {PayCONST.DIANXINKA, 19, 18},
            {PayCONST.YIKATONG, 16, 16},
    };
    /**
     * 卡号。
     */
    private String serial;
    /**
     * 密码。
     */
    private String password;

    public ChannelPayImpl(FragmentActivity activity, int id) {
        super(activity, id);
        strategy = new CardStrategy();
    }

    /**
     * 读取一卡通订单的卡号和密码。
     *
     * @param order 订单对象。
     */
    @Override
    protected void setOrder(Order order) {
        super.setOrder(order);

        // The cast means this pay type must be given a CardOrder, such as the one CardInputBinder
        // builds; any other Order type throws ClassCastException.
        CardOrder o = (CardOrder) order;
        serial = o.getCardNo();
        password = o.getCardPwd();
    }

    /**
     * 重写策略的参数检查方法。
     *
     * @return 参数是否有效 true：有效 false：无效
     */
    @Override
    protected boolean checkStrategy() {
        super.checkStrategy();

        // 卡号和密码都不为空
        if (StringUtils.isEmpty(serial) || StringUtils.isEmpty(password)) {
            ToastUtil.showText(activity, RStringStr("m4399_rec_empty_serial_passwd"), 2000);
            return false;
        }

        // 校验卡号和密码的长度。
        String hintMessage = "";
        // Only the row whose first entry equals mId is checked, so a channel not in the table
        // passes with any non-empty lengths. Example: for YIDONGKA a 16-character serial fails
        // against 17, and the toast shows the channel name with 17 and 18.
        for (int i = 0; i < cardLengthRules.length; i++) {
            if (cardLengthRules[i][0] == mId) {
                int theSerialLength = cardLengthRules[i][1];
                int thePasswordLength = cardLengthRules[i][2];
                if (theSerialLength != serial.length()) {
                    // 卡号长度不对。
                    hintMessage = String.format(RStringStr("m4399_rec_error_serial"),
                            channelConfig.config.name,
                            theSerialLength, thePasswordLength);
                    ToastUtil.showText(activity, hintMessage, 2000);
                    return false;
                }

                if (thePasswordLength != password.length()) {
                    // 密码长度不对。
                    hintMessage = String.format(RStringStr("m4399_rec_error_psword"),
                            channelConfig.config.name,
                            theSerialLength, thePasswordLength);
                    ToastUtil.showText(activity, hintMessage, 2000);
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected RequestParams buildParams(String paytype) {
        RequestParams params = super.buildParams(paytype);
        params.put("kastr", serial);
        params.put("kapwd", password);
        return params;
    }

    @Override
    protected void handleResponse(String raw, JSONObject response) {
        int result = 0;

        // A reply containing msg= marks the card as processed by the server, which rules out the
        // plain success branch.
        boolean processedCard = StringUtils.hasKeyword(raw, "msg=");
        String message = "";

        // A null response gives 3002 with an empty message. A non-null reply that matches no
        // branch leaves code 0 and an empty message.
        if (response == null) {
            result = 3002;
        } else if (response.optString("stat").equals("success")
                && response.optString("order_stat").equals("1")
                && !processedCard) {
            // 充值成功
            result = 9000;
            message = getResultMessage(result);
        } else if (processedCard && StringUtils.hasKeyword(raw, "card-99")) {
            result = 9001;
            message = getResultMessage(result);
        } else if (processedCard) {
            result = 7001;
            if (response.has("msg") && !response.isNull("msg")) {
                message = response.optString("msg");
            } else {
                message = getResultMessage(result);
            }
        }

        PayResult pr = new PayResult(mId, result, message, orderId, null);

        // Code 9000, and 7001 on the YIKATONG channel, finish with flags (false, true). Every
        // other code, including 9001, 3002 and 0, finishes with (true, false).
        if (result == 9000) {
            this.handleFinishedOrder(pr, false, true);
        } else if (result == 7001 && mId == PayCONST.YIKATONG) {
            this.handleFinishedOrder(pr, false, true);
        } else {
            this.handleFinishedOrder(pr, true, false);
        }
    }

    /**
     * 一卡通需要做一些特殊的提示，比如延迟到账和充值错误。
     * @param result 支付结果
     */
    @Override
    public void handleResult(PayResult result) {
        // The hint is set before super.handleResult so the base class receives the result with it.
        if (result.getCode() == 9001) {
            result.setHint(RStringStr("m4399_rec_card_delay_tips"));
        } else if (result.getCode() == 7001) {
            result.setHint(RStringStr("m4399_rec_card_error_tips"));
        }
        super.handleResult(result);
    }
}
