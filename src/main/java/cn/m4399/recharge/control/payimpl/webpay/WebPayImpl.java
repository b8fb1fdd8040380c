/*
 * Drives a web payment: requestOrder asks the server for a pay url, keeps the order id parsed from
 * it, saves the order and opens a NormalPayWebDialog wired to callback. When the dialog reports a
 * captured url, a console game whose url holds error_togame_return_null queries a signed notify
 * endpoint, and handleCaptureResult maps the reply. Any other captured url is fetched itself, and
 * its JSON goes to the subclass's handleResponse. Fetch failures only record result 3003 through
 * onCaptureFailed, while dialog errors and cancels finish or cancel the order. orderId is set in
 * requestOrder before the dialog opens, so the later results carry it.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.base.BasePay;
import cn.m4399.recharge.control.request.UrlRequest;
import cn.m4399.recharge.control.strategy.impl.WebStrategy;
import cn.m4399.recharge.control.strategy.sign.SignUtils;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallbacks;
import cn.m4399.recharge.model.callbacks.WebPayCallback;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.RequestRunner;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The base class of web pay api. Subclasses, such as {#WechatPayImpl},
 * implement its abstract methods, such as {#handleResponse}.
 */
public abstract class WebPayImpl extends BasePay {

	/**
	 * Every web channel uses a WebStrategy, set here after BasePay's constructor has run.
	 */
	public WebPayImpl(FragmentActivity activity, int payType) {
		super(activity, payType);
		strategy = new WebStrategy();
	}

	@Override
	public boolean startPay(Order order, FragmentCallbacks callbacks) {
		// startProcess runs only when the base startPay returns false; either way the caller gets
		// true.
		if (!super.startPay(order, callbacks)) {
			startProcess(order);
		}
		return true;
	}

	/**
	 * Request the order.
	 */
	@Override
	protected void requestOrder() {
		final RequestParams params = buildParams(String.valueOf(mId));

		new RequestRunner<>(activity, new UrlRequest(params),
				new RequestRunner.Callback() {
					public void handleResult(boolean succeed, int errorCode, String message, String data) {

						if (succeed) {
							// data is the pay url, and the order id is the text between order= and
							// the next &; for example, ...?order=A12&sum=6 gives A12. The order is
							// saved before openUrl shows the dialog.
							orderId = StringUtils.extractSubstring(data, "order=", "&");
							saveOrder();
							openUrl(mId, data);
						} else if (errorCode == 5006) {
							handleFinishedOrder(PayResult.ORDER_REFUSED, false, false);
						} else {
							showError(message);
						}
					}

					@Override
					public void onResult(boolean succeed, int status, String message, Object data) {
						// The runner hands data over as Object, and this cast expects the String a
						// UrlRequest yields.
						handleResult(succeed, status, message, (String) data);
					}
				}).run(FtnnRes.RStringStr("m4399_rec_on_processing"));
	}

	/**
	 * Open url for AC show.
	 * 
	 * 打开URL进行AC显示。
	 * 
	 */
	protected void openUrl(int payType, String openUrl) {
		// Card-set pay types open the dialog with its flag true; NormalWebPay overrides this and
		// always passes false.
		NormalPayWebDialog dialog = NormalPayWebDialog.newInstance(PayCONST.CARD_SET.contains(payType), openUrl);
		dialog.setCallback(callback);
		dialog.show(activity.getSupportFragmentManager(), "PayWebDialog");
	}

	protected abstract void handleResponse(String requestUrl, JSONObject response);

	/**
	 * 回调接口，用于回调URL显示
	 */
	protected WebPayCallback callback = new WebPayCallback() {
		@Override
		public void onSuccess(String url) {
			// Only console games whose captured url contains error_togame_return_null take the
			// signed notify query; every other url is fetched directly.
			if (RechargeSettings.getSettings().isConsoleGame()
					&& StringUtils.hasKeyword(url, "error_togame_return_null")) {
				captureConsoleUrl(url);
			} else {
				captureOnlineUrl(url);
			}
		}

		@Override
		public void onError(int errorCode, String msg) {
			// The last PayResult field is an empty string here, where the capture paths pass null.
			PayResult result = new PayResult(mId, errorCode, msg, orderId, "");
			handleFinishedOrder(result, false, true);
		}

		@Override
		public void onCancel() {
			// The cancel result is saved before cancelOrder runs.
			saveResult(PayResult.USER_CANCELLED);
			cancelOrder();
		}
	};

	/**
	 * 单机游戏充值，签名请求充值结果
	 */
	private void captureConsoleUrl(final String url) {
		FtnnLog.v("WebPayImpl, onConsoleCaptureAcDisplayUrl: " + url);

		AsyncHttpClient client = new AsyncHttpClient();
		// 拼接sign
		String sign = SignUtils.nativeEncode(
				new String[] {
						orderId, "|",
						Order.getInstance().getUid() });
		// The sign is nativeEncode of orderId, a bar and the order uid, URL-encoded as UTF-8 and
		// sent as the sign parameter of the notify request.
		StringBuffer sb = new StringBuffer();
		sb.append("https://pay.example/pay/sdk_pay_notify.php?ac=offcall")
				.append("&sign=").append(URLEncode(sign));
		// Both onFailure overloads, for a JSON error body and for a plain-text one, end in
		// onCaptureFailed.
		client.get(sb.toString(), new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				super.onSuccess(statusCode, headers, response);
				FtnnLog.v("onConsoleCaptureAcDisplayUrl, onSuccess: " +
						"[ statusCode=" + statusCode + ", response=" + response + "]");

				handleCaptureResult(response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {

				super.onFailure(statusCode, headers, throwable, errorResponse);
				FtnnLog.v("onConsoleCaptureAcDisplayUrl, onFailure: " +
						"[ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");

				onCaptureFailed();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

				super.onFailure(statusCode, headers, responseString, throwable);
				FtnnLog.v("onConsoleCaptureAcDisplayUrl, onFailure: " +
						"[ statusCode=" + statusCode + ", responseString=" + responseString + "]");

				onCaptureFailed();
			}
		});
	}

	/**
	 * 网游可直接请求URL进行判断
	 */
	private void captureOnlineUrl(final String url) {
		FtnnLog.v("WebPayImpl, onOnlineCaptureAcDisplayUrl: " + url);

		AsyncHttpClient client = new AsyncHttpClient();
		// The captured url is fetched as it stands; on success, both the url and its JSON go to
		// handleResponse, which subclasses implement.
		client.get(url, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				super.onSuccess(statusCode, headers, response);
				FtnnLog.v("onOnlineCaptureAcDisplayUrl, onSuccess: " +
						"[ statusCode=" + statusCode + ", response=" + response + "]");

				handleResponse(url, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {

				super.onFailure(statusCode, headers, throwable, errorResponse);
				FtnnLog.v("onOnlineCaptureAcDisplayUrl, onFailure: " +
						"[ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");

				onCaptureFailed();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

				super.onFailure(statusCode, headers, responseString, throwable);
				FtnnLog.v("onOnlineCaptureAcDisplayUrl, onFailure: " +
						"[ statusCode=" + statusCode + ", responseString=" + responseString + "]");

				onCaptureFailed();
			}

		});
	}

	/**
	 * 控制台充值走该方法
	 * 
	 */
	private void handleCaptureResult(JSONObject response) {
		// Maps the notify reply to a status: a null reply gives 7001, a null or non-success stat
		// gives 5004, and a missing sign gives 5005. Otherwise the decoded sign must split on a
		// bar into exactly three parts (else 5005), and the third part decides: 1 gives 5003,
		// anything else 5004. For example, a sign decoding to A12|u9|1 yields 5003.
		int status = -1;
		if (response == null) {
			status = 7001;
		} else if (response.isNull("stat") ||
				!"success".equals(response.optString("stat"))) {
			status = 5004;
		} else if (response.isNull("sign")) {
			status = 5005;
		} else {
			// 有sign
			String sign = response.optString("sign");
			String decodeString = SignUtils.nativeDecode(sign);
			String errorList[] = decodeString.split("\\|");
			if (errorList == null || errorList.length != 3) {
				status = 5005;
			} else {
				FtnnLog.v("WebPayImpl: " + errorList);
				if (!"1".equals(errorList[2])) {
					status = 5004;
				} else {
					status = 5003;

				}
			}
		}
		String message = getResultMessage(status);

		PayResult result = new PayResult(mId, status, message, orderId, null);

		// 5003 is finished with flags false, true. Other statuses use true, false only for
		// card-set pay types other than YIKATONG, and false, true for the rest.
		if (status == 5003) {
			handleFinishedOrder(result, false, true);
		} else {
			if (PayCONST.CARD_SET.contains(mId) && mId != PayCONST.YIKATONG) {
				handleFinishedOrder(result, true, false);
			} else {
				handleFinishedOrder(result, false, true);
			}
		}
	}

	/**
	 * 捕获充值是否到账失败
	 * 
	 */
	private void onCaptureFailed() {
		// Only saves the 3003 result with the text from PayResult.getResultMessage; the order is
		// not finished here.
		int statusCode = 3003;
		PayResult result = new PayResult(mId,
				statusCode, PayResult.getResultMessage(activity, statusCode), orderId, null);
		saveResult(result);
	}

	private String URLEncode(String s) {
		// If UTF-8 encoding throws, the unencoded string is returned after the error is logged.
		String result = s;
		try {
			result = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			FtnnLog.wtf(e.getMessage());
		}
		return result;
	}
}
