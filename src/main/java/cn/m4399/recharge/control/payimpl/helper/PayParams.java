/*
 * Assembles the form parameters posted when a payment order is requested. Game identity comes from
 * RechargeSettings, amounts and user fields from the Order, and device and phone from
 * AppEnvironment. The server signature, produced by order.sign for the same pay type, is added
 * after the other order fields.
 */
package cn.m4399.recharge.control.payimpl.helper;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.AppEnvironment;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.StringUtils;

public class PayParams {
	public static RequestParams buildParams(String payType, Order order) {
		boolean isConsoleMode = RechargeSettings.getSettings()
				.isConsoleGame();
		RequestParams params = new RequestParams();

		// Necessary.
		params.put("pay_type", payType);
		params.put("game_union", RechargeSettings.getSettings()
				.getGameUnion());
		params.put("game_name", RechargeSettings.getSettings()
				.getGameName());
		params.put("pay_money", order.getMoney());
		params.put("mark", order.getMark());
		params.put("jelock", "1");
		// The subject is posted with its space characters stripped by the two replace calls.
		params.put("subject",
				order.getSubject().replace(" ", "").replace(" ", ""));
		params.put("device", AppEnvironment.getInstance().getDevice());

		// Optional.
		String uid = order.getUid();
		// uid is sent only when it is non-empty, so a missing uid leaves the key out rather than
		// posting an empty value.
		if (!StringUtils.isEmpty(uid))
			params.put("uid", uid);

		// Ingore these params if it's console game.
		if (!isConsoleMode) {
			params.put("token", order.getToken());
			params.put("uname", order.getUname());
			params.put("server", order.getServer());
		}
		// for sign
		params.put("sdk_sign", order.sign(payType));

		params.put("phone", AppEnvironment.getPhone());

		return params;
	}
}
