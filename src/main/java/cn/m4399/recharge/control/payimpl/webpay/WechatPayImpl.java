package cn.m4399.recharge.control.payimpl.webpay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.recharge.control.payimpl.base.BasePay;
import cn.m4399.recharge.control.request.ApiRequest;
import cn.m4399.recharge.control.strategy.impl.WebStrategy;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallbacks;
import cn.m4399.recharge.model.callbacks.WebPayCallback;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.RequestRunner;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.List;

import org.json.JSONObject;

public class WechatPayImpl extends WebPayImpl {
	private final String wechatPackage = "com.tencent.mm";

	public static class WechatPayFactory implements BasePay.PayFactory {
		@Override
		public BasePay create(FragmentActivity activity, int payType) {
			return new WechatPayImpl(activity, payType);
		}
	}

	public WechatPayImpl(FragmentActivity activity, int payType) {
		super(activity, payType);
		strategy = new WebStrategy();
	}

	private boolean abortPay() {
		// A suspended channel shows its notice in an error dialog and stops the pay; a failed
		// checkStrategy stops it as well.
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
	 * Step 1 to Wechat pay, fetch order id.
	 */
	@Override
	public void requestOrder() {
		// The checks run in order, channel state and strategy first and then installation; any
		// failure returns before the order request is sent.
		if (abortPay()) {
			return;
		}

		// Check if the Wechat is installed.
		if (!isWechatInstalled()) {
			return;
		}

		RequestParams params = buildParams(String.valueOf(mId));

		new RequestRunner<JSONObject>(activity, new ApiRequest(params),
				new RequestRunner.Callback<JSONObject>() {
					@Override
					public void onResult(boolean succeed, int status, String msg, JSONObject data) {
						if (succeed) {
							// Unlike in WebPayImpl, the order id and the pay url come as separate
							// JSON fields, and the refusal code is 4002 rather than 5006.
							orderId = data.optString("order");
							saveOrder();
							/*
							 * Step 2, open the wechat pay url.
							 */
							openUrl(mId, data.optString("url"));
						} else if (status == 4002) {
							handleFinishedOrder(PayResult.ORDER_REFUSED, false, false);
						} else {
							showError(msg);
						}
					}
				}).run(RStringStr("m4399_rec_on_processing"));
	}

	/**
	 * Step 2 to Wechat pay, open the url of the WeChat pay page.
	 */
	@Override
	public void openUrl(int payType, String openUrl) {
		// payType is ignored, and the dialog reports to wechatCallback instead of the inherited
		// callback.
		WechatPayWebDialog dialog = WechatPayWebDialog.newInstance(openUrl);
		dialog.setCallback(wechatCallback);
		dialog.show(activity.getSupportFragmentManager(), "WechatPayWebDialog");
	}

	private boolean isWechatInstalled() {
		PackageManager packageManager = activity.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which the
			// catch turns into the install tip and false.
			PackageInfo wechat = packageManager.getPackageInfo(wechatPackage, 0);

			if (wechat == null) {
				return false;
			}

			FtnnLog.i(
					"Wechat app installed: %s, %s, %s",
					wechat.packageName,
					wechat.versionName,
					wechat.versionCode);

			if (!isWechatAppAvailable(activity)) {
				Toast.makeText(activity, FtnnRes.RString("m4399_rec_wx_install_tips"),
						Toast.LENGTH_LONG)
						.show();
				return false;
			}

		} catch (PackageManager.NameNotFoundException e) {
			FtnnLog.d("The package %s inquired not exist", wechatPackage);
			Toast.makeText(activity, FtnnRes.RString("m4399_rec_wx_install_tips"),
					Toast.LENGTH_LONG)
					.show();
			return false;
		}

		return true;
	}

	@Override
	protected void handleResponse(String requestUrl, JSONObject response) {
	}

	/**
	 * Start wechat pay.
	 */
	@Override
	public boolean startPay(Order order, FragmentCallbacks callbacks) {

		if (!super.startPay(order, callbacks)) {
			// The install check runs here before startProcess, so a missing app skips startProcess
			// while the caller still gets true.
			if (isWechatInstalled()) {
				startProcess(order);
			}
		}

		return true;
	}

	private boolean isWechatAppAvailable(Context context) {
		final Intent intent = new Intent();
		intent.setData(Uri.parse("weixin://"));
		// MATCH_DEFAULT_ONLY limits the query to activities that accept default intents; an empty
		// list gives false.
		final List<ResolveInfo> infoList = context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return infoList.size() > 0;
	}

	protected WebPayCallback wechatCallback = new WebPayCallback() {
		@Override
		public void onSuccess(String url) {
			// Success is finished as status 9001 with flags true, false, without any request for
			// the pay result.
			PayResult result = new PayResult(
					mId,
					9001,
					RStringStr("m4399_rec_result_order_on_process"),
					orderId,
					buildHintText());
			handleFinishedOrder(result, true, false);
		}

		@Override
		public void onError(int errorCode, String msg) {
			PayResult result = new PayResult(mId, errorCode, msg, orderId, buildHintText());
			handleFinishedOrder(result, false, true);
		}

		@Override
		public void onCancel() {
			PayResult result = new PayResult(
					mId,
					9002,
					FtnnRes.RStringStr("m4399_rec_result_leave_wap"),
					orderId,
					buildHintText());

			// cancelOrder runs before the 9002 result is finished with both flags false.
			cancelOrder();
			handleFinishedOrder(result, false, false);
		}
	};

	private String buildHintText() {
		// The hint is the prefix resource followed by the channel config's hintSuffix.
		return RStringStr("m4399_rec_sms_hint_prefix") + channelConfig.config.hintSuffix;
	}
}
