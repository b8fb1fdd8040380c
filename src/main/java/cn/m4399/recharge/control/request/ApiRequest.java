/*
 * Request whose parsed result is the response JSON itself, sent to the default API address or to a
 * given one.
 */
package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Api request.
 */
public class ApiRequest extends BaseRequest<JSONObject> {

	public ApiRequest(RequestParams params) {
		// The default address is read from settings when the request is built.
		super(defaultUrl(), params);
	}

	public ApiRequest(final String url, final RequestParams params) {
		super(url, params);
	}

	@Override
	public JSONObject parseResponse(JSONObject response) {
		return parse(response);
	}

	@Override
	public void onResult(boolean success, int timeStamp) {

	}

	public JSONObject parse(final JSONObject json) {
		return json;
	}
}
