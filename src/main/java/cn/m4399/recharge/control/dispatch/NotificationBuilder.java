/*
 * Builds the system notification shown when a recharge order finishes, but only for an Activity
 * context that is not finishing. The order's success flag picks each localized string: a ticker
 * with the game name, a title, and content text naming the order subject. The large icon is the
 * host application's own icon, found through the package manager. On failure, tapping the
 * notification opens a view intent for a URL from settings, or a fixed fallback when that setting
 * is empty. A static counter numbers each notification.
 */
package cn.m4399.recharge.control.dispatch;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class NotificationBuilder {
	/**
	 * Shared by every builder and raised once per build. OrderDispatcher uses the resulting number
	 * as the notification id, so successive notifications get ids 1, 2, 3 and do not replace one
	 * another.
	 */
	private static int notificationCount = 0;

	public Notification build(final Context context, final HistoryOrder order) {
		Notification notification = null;

		// Returns null, meaning no notification, for a null or non-Activity context, and also for
		// a finishing Activity. Callers must check for null.
		if (context == null || !(context instanceof Activity)) {
			return notification;
		}

		if (((Activity) context).isFinishing()) {
			return notification;
		}

		boolean success = order.isSuccess();

		// DEFAULT_ALL turns on sound, vibration and lights, and auto-cancel removes the
		// notification once it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context)
				.setTicker(getTickerText(success))
				.setSmallIcon(FtnnRes.RDrawable("m4399_rec_small_ftnn_logo"))
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								getAppIcon(context)))
				.setContentTitle(getTitle(success))
				.setContentText(
						getContentText(order.getSubject(), success))
				.setDefaults(Notification.DEFAULT_ALL).setWhen(
						System.currentTimeMillis()).setAutoCancel(true)
				.setNumber(++notificationCount);

		PendingIntent pendingIntent = null;
		Intent intent = createIntent((Activity) context, success);
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the new one
		// carries the current intent. Without an intent the notification has no tap action.
		if (intent != null) {
			pendingIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
		}

		if (pendingIntent != null) {
			builder.setContentIntent(pendingIntent);
		}

		notification = builder.build();
		return notification;
	}

	/**
	 * Returns the application's icon resource id, or 0 when the package lookup fails.
	 */
	private int getAppIcon(final Context context) {
		PackageManager pm = null;
		int icon = 0;

		try {
			pm = context.getPackageManager();
			ApplicationInfo app = pm.getApplicationInfo(
					context.getPackageName(), 0);
			icon = app.icon;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return icon;
	}

	/**
	 * Fills the game name from settings into the success or failure ticker template.
	 */
	private String getTickerText(final boolean success) {
		String gameName = RechargeSettings.getSettings().getGameName();
		return String
				.format(getString(success ? "m4399_rec_ntf_ticker_text_success"
						: "m4399_rec_ntf_ticker_text_failed"), gameName);
	}

	private String getTitle(final boolean success) {
		return success ? getString("m4399_rec_ntf_content_title_success")
				: getString("m4399_rec_ntf_content_title_failed");
	}

	private String getContentText(final String subject, final boolean success) {
		// Each '+' in the subject becomes the localized joining word, so 'Gold+Gems' reads as
		// Gold, that word, Gems before it is put into the template.
		String name = subject.replace("+", getString("m4399_rec_ntf_content_and"));
		return String.format(getString(success ? "m4399_rec_ntf_content_success_text"
						: "m4399_rec_ntf_content_failed_text"), name);
	}

	private Intent createIntent(final Activity activity, final boolean success) {
		Intent intent = null;
		if (success) {
			Intent launch = activity.getPackageManager()
					.getLaunchIntentForPackage(activity.getPackageName());
			String launchClass = launch == null ? null : launch.getComponent().getClassName();
			String currentClass = activity.getIntent().getComponent().getClassName();
			FtnnLog.v(launchClass + ": " + currentClass);

			if (currentClass.equals(launchClass)) {
			}
		} else {
			// An empty setting falls back to a fixed page.
			String url = RechargeSettings.getSettings().getAfterSalesUrl();
			if (StringUtils.isEmpty(url)) {
				url = "http://my.paycenter.example/forums-thread-tagid-81906-id-44627948.html";
			}
			Uri uri = Uri.parse(url);
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}

		return intent;
	}

	private String getString(String name) {
		return FtnnRes.RStringStr(name);
	}
}
