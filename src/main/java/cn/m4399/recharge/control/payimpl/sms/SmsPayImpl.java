/*
 * Pays by sending one text message through the system SmsManager once an order exists, then turns
 * the send outcome into a PayResult or a follow-up timer. A broadcast receiver registered before
 * sending catches the sent PendingIntent and posts its code to a Handler. Meanwhile a delayed
 * monitor message polls once a second. The smsSent flag, set by the receiver, stops that polling.
 * Every outcome passes through onSendResult, which unregisters the receiver, closes the progress
 * dialog and drops pending monitor messages.
 */
package cn.m4399.recharge.control.payimpl.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.control.payimpl.base.BasePay;
import cn.m4399.recharge.control.payimpl.base.StandardPay;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 短信支付实现。
 * 
 */
public class SmsPayImpl extends StandardPay {

	public static class SmsPayImplFactory implements BasePay.PayFactory {
		@Override
		public BasePay create(FragmentActivity activity, int payType) {
			return new SmsPayImpl(activity, payType);
		}
	}

	// 短信实际的发送结果回调 MSG_WHAT
	private static final int ON_SEND_RESULT = 1;
	private static final int SMS_TIMEOUT = 2;
	private static final int SMS_MONITOR_DELAY = 3;
	// 短信发送等待回调的次数
	private static final int SMS_SEND_CALLBACK_COUNTS = 10;

	/** A flag to abandon the result of invoking the sending sms if it is true. */
	private boolean smsSent = false;
	private PendingIntent sentIntent;
	private BroadcastReceiver sentReceiver;
	private ProgressDialog progressDialog;
	// 在回调等待中已经等待的次数
	private int smsRetryCount = 0;

	/**
	 * Has no explicit Looper, so it runs on the thread that built this object; the receiver result
	 * and the monitor checks are therefore handled one at a time.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case ON_SEND_RESULT: {
				onSendResult(msg.arg1);
				break;
			}
			case SMS_TIMEOUT: {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				showSmsTimer();
				break;
			}

			case SMS_MONITOR_DELAY: {
				// Trace: the first check runs 1 s after sending. Each check with no result yet
				// raises smsRetryCount and queues another, so after ten requeued checks (about 11
				// s) the else branch gives up with code 5. Once smsSent is true, no further check
				// is queued.
				if (smsRetryCount < SMS_SEND_CALLBACK_COUNTS) {
					if (!smsSent) {
						smsRetryCount++;
						mHandler.sendEmptyMessageDelayed(SMS_MONITOR_DELAY,
								1000);
					}
				} else {
					smsSent = true;
					onSendResult(5);
				}
				break;
			}
			}
			return false;
		}
	});

	/**
	 * Code 4 hands the wait for the payment outcome to the timer. Any other code ends the payment
	 * with a PayResult that carries that code and either the timeout text or the send-error text.
	 */
	private void onSendResult(int resultCode) {
		unregisterSentReceiver();
		progressDialog.dismiss();
		// Clears queued monitor checks so that a pending one cannot later report a timeout for a
		// payment that has already ended.
		mHandler.removeMessages(SMS_MONITOR_DELAY);

		// 4: sent successfully, 5: timed out waiting for the send result.
		if (resultCode == 4) {
			scheduleTimeout();
		} else {
			String info;
			if (resultCode == 5) {
				info = RStringStr("m4399_rec_result_send_sms_timeout");
			} else {
				info = RStringStr("m4399_rec_sms_send_error");
			}
			handleResult(new PayResult(mId, resultCode, info, orderId, null));
		}
	}

	protected void scheduleTimeout() {
		timer = new Timer();
		// Fires once after 100 ms. The task only posts SMS_TIMEOUT, so the dialog work runs on the
		// handler's thread, not the Timer thread.
		timer.schedule(timeoutTask, 100L);
	}

	private TimerTask timeoutTask = new TimerTask() {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(SMS_TIMEOUT);
			timer.cancel();
		}
	};
	private Timer timer;

	public SmsPayImpl(FragmentActivity activity, int payType) {
		super(activity, payType);
	}

	/**
	 * Send sms by system. It only sends one sms at once.
	 */
	@Override
	protected void onOrderCreated(JSONObject smsInfo) {
		registerSentReceiver();

		SmsManager sms = SmsManager.getDefault();
		progressDialog = ProgressDialog.show(activity,
				RStringStr("m4399_rec_on_recharging"));

		try {
			// timeout detecting.
			mHandler.sendEmptyMessageDelayed(SMS_MONITOR_DELAY, 1000);
			sms.sendTextMessage(smsInfo.optString("phone_num"), null,
					smsInfo.optString("order_msg"), sentIntent, null);
		} catch (Exception e) {
			// Code 6 is neither 4 nor 5, so the user is shown the send-error message.
			onSendResult(6);

			FtnnLog.wtf("SmsPayImpl",
					"An error occured when send sms, maybe system intercept it: "
							+ e.getMessage());
		}
	}

	private void registerSentReceiver() {
		final String sentAction = "SENT_SMS_ACTION";
		Intent sendIntent = new Intent(sentAction);
		sentIntent = PendingIntent
				.getBroadcast(activity, 0, sendIntent, 0);

		sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// RESULT_OK is mapped to the internal success code 4; any other code is forwarded
				// unchanged.
				int mResultCode = getResultCode();
				int resultCode;
				switch (mResultCode) {
				case Activity.RESULT_OK: {
					// The system sent sms successfully.
					resultCode = 4;
					break;
				}
				default:
					resultCode = mResultCode;
					break;
				}

				smsSent = true;
				mHandler.obtainMessage(ON_SEND_RESULT, resultCode, 0)
						.sendToTarget();
			}
		};
		IntentFilter sentFilter = new IntentFilter(sentAction);
		activity.registerReceiver(sentReceiver, sentFilter);
	}

	private void unregisterSentReceiver() {
		if (sentReceiver != null) {
			activity.unregisterReceiver(sentReceiver);
		}
	}
}
