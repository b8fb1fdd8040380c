/*
 * Requests the user's available balance from the fixed amount endpoint and parses it into a
 * decimal string.
 */
package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * User balance request.
 */
public class AmountRequest extends BaseRequest<String> {

	public AmountRequest(RequestParams params) {
		super("https://m.paycenter.example/pay/sdk_pay_notify.php?ac=amount",
				params);
	}

	/**
	 * parse Amount data.
	 * 
	 * @param json
	 *            Response json data.
	 */
	public String parseAmount(final JSONObject json) {
		// '0.00' is returned when the response has no amount object or that object lacks the
		// balance key. For {"amount":{"u_avallable_amount":"12.50"}} the result is "12.50".
		String amount = "0.00";
		JSONObject amountJson = json.optJSONObject("amount");
		if (amountJson != null) {
			amount = amountJson.optString("u_avallable_amount", "0.00");
		}
		return amount;
	}

	@Override
	public String parseResponse(final JSONObject response) {
		return parseAmount(response);
	}

	@Override
	public void onResult(boolean success, int timeStamp) {
	}
}
