/*
 * Provides a web payment channel that shows the pay page in a NormalPayWebDialog with the card
 * flag off, and turns the JSON fetched from the captured url into a PayResult. NormalWebPayFactory
 * builds it for a pay type. WebPayImpl requests the order and calls openUrl, then later calls
 * handleResponse with the captured url and its response.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.base.BasePay;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class NormalWebPay extends WebPayImpl {

	public static class NormalWebPayFactory implements BasePay.PayFactory {
		@Override
		public BasePay create(FragmentActivity activity, int payType) {
			return new NormalWebPay(activity, payType);
		}
	}

	public NormalWebPay(FragmentActivity activity, int payType) {
		super(activity, payType);
	}

	@Override
	public void openUrl(int payType, String openUrl) {
		FtnnLog.v("Will open url: " + openUrl);
		// Passes false where WebPayImpl.openUrl passes whether payType is in PayCONST.CARD_SET, so
		// this channel never opens the dialog in card mode.
		NormalPayWebDialog dialog = NormalPayWebDialog.newInstance(false, openUrl);
		dialog.setCallback(callback);
		dialog.show(activity.getSupportFragmentManager(), "PayWebDialog");
	}

	/**
	 * Handles the response of the captured url.
	 */
	@Override
	protected void handleResponse(final String requestUrl, final JSONObject response) {

		int status;
		String message;
		// A msg= in the captured url decides the outcome: with it the result is 7001, even when
		// stat and order_stat report success.
		boolean hasMsg = StringUtils.hasKeyword(requestUrl, "msg=");

		if (response == null) {
			status = 7001;
			message = getResultMessage(status);
			handleFinishedOrder(new PayResult(mId, status, message, orderId, null), false, true);
			return;
		}

		if (response.optString("stat").equals("success")
				&& response.optString("order_stat").equals("1")) {
			if (!hasMsg) {
				status = 9000;
				message = getResultMessage(status);
				handleFinishedOrder(new PayResult(mId, status, message, orderId, null), true, false);
				return;
			}
		}

		// When the url has no msg= and the order is not stat success with order_stat 1, nothing is
		// reported here.
		if (hasMsg) {
			status = 7001;

			if (!response.has("msg") || response.isNull("msg")) {
				message = getResultMessage(status);
			} else {
				message = response.optString("msg");
			}
			handleFinishedOrder(new PayResult(mId, status, message, orderId, null), false, true);
		}
	}
}
