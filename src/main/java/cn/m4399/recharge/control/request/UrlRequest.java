package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Url request.
 */
public class UrlRequest extends BaseRequest<String> {

	public UrlRequest(RequestParams params) {
		super(defaultUrl(), params);
	}

	/**
	 * Parse the url from the response.
	 * 
	 * @param json
	 *            Response json data.
	 * 
	 */
	public String parseUrl(final JSONObject json) {
		// Null only when json is null. optString gives an empty string when the key is missing.
		String url = null;
		if (json != null) {
			url = json.optString("url");
		}
		return url;
	}

	@Override
	public String parseResponse(final JSONObject response) {
		return parseUrl(response);
	}

	@Override
	public void onResult(boolean success, int timeStamp) {

	}
}
