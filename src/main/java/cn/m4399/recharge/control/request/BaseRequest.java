/*
 * Base for request types: each holds a URL and parameters, while subclasses turn the response JSON
 * into their result type and handle the outcome in onResult.
 */
package cn.m4399.recharge.control.request;

import cn.m4399.recharge.RechargeSettings;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public abstract class BaseRequest<Type> {
	protected RequestParams params;
	protected String url;

	public BaseRequest(String url, RequestParams params) {
		this.url = url;
		this.params = params;
	}

	public String getUrl() {
		return this.url;
	}

	public RequestParams getParams() {
		return this.params;
	}

	/**
	 * Read on every call: console games use the offapi action and all others the api action, on
	 * the same endpoint.
	 */
	public static final String defaultUrl() {
		String url;
		if (RechargeSettings.getSettings().isConsoleGame()) {
			url = "https://m.paycenter.example/pay/sdk_pay_notify.php?ac=offapi";
		} else {
			url = "https://m.paycenter.example/pay/sdk_pay_notify.php?ac=api";
		}
		return url;
	}

	/**
	 * Converts the response json into the result type.
	 */
	public abstract Type parseResponse(final JSONObject json);

	public abstract void onResult(boolean success, int timeStamp);
}
