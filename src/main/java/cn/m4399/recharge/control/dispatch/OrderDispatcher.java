/*
 * Polls the server for orders still processing, then hands each finished order to a checker and
 * reports it back to the server. Two static deques link the stages: the constructor seeds the
 * inquiry deque with stored PROCESSING orders, and the inquiry thread moves decided orders to the
 * notify deque. The notify thread splits each order between the handler thread (checker, local
 * state, notification) and a two-thread pool (server report). start launches both threads, which
 * loop forever. The static offer methods can feed the deques at any time, even before start.
 */
package cn.m4399.recharge.control.dispatch;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.control.strategy.sign.SignUtils;
import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.model.order.OrderState;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.order.OrderProvider;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

/**
 * Inquires orders that are still processing, and then delivers the result to
 * the checker and notifies the server.
 */
public class OrderDispatcher {
	private Context mContext;

	/**
	 * Static, so shared by every dispatcher instance and by the static offer and clear methods.
	 * Both deques are unbounded.
	 */
	private static final LinkedBlockingDeque<HistoryOrder> inquiryQueue = new LinkedBlockingDeque<HistoryOrder>();
	private static final LinkedBlockingDeque<HistoryOrder> notifyQueue = new LinkedBlockingDeque<HistoryOrder>();

	private final HttpStack httpStack;
	/** http connect can execute in sub thread */
	private final ExecutorService notifyExecutor = Executors
			.newFixedThreadPool(2);
	/** posts callbacks and notifications through the handler */
	private final Executor mainExecutor;
	private InquiryThread inquiryThread;

	private final OrderChecker checker;

	/**
	 * Stored orders left in PROCESSING are queued for inquiry here. An interrupted put is logged
	 * and that order is skipped.
	 */
	public OrderDispatcher(final Context ctx, final OrderChecker checker,
			final Handler handler) {
		mContext = ctx;

		HistoryOrder[] orders = OrderProvider.getInstance().getOrdersByState(OrderState.PROCESSING);
		if (orders != null) {
			for (int i = 0; i < orders.length; i++) {
				try {
					if (orders[i] != null) {
						inquiryQueue.put(orders[i]);
					}
				} catch (InterruptedException e) {
					FtnnLog.e("Put new InqOrder into InqQueue interrupted.");
				}
			}
		}

		this.checker = checker;
		this.httpStack = HttpStack.newHttpStack();
		// Posts each command to the handler, so the checker and notification code run on the
		// handler's thread.
		this.mainExecutor = new Executor() {
			@Override
			public void execute(final Runnable command) {
				handler.post(command);
			}
		};
	}

	/**
	 * Each call starts two new threads that poll the same static deques.
	 */
	public void start() {
		NotifyThread notifyThread = new NotifyThread();
		notifyThread.start();

		inquiryThread = new InquiryThread();
		inquiryThread.start();
	}

	/**
	 * Offer order to queue for inquiry again.
	 * 
	 * @param order
	 *            The order.
	 * @return true enter the queue success, otherwise failed.
	 */
	public static boolean offerInquiry(final HistoryOrder order) {
		// Appends to the tail, so a requeued order waits behind every order already queued. On
		// this unbounded deque offerLast returns false only at Integer.MAX_VALUE entries.
		boolean result = false;
		synchronized (OrderDispatcher.inquiryQueue) {
			if (OrderDispatcher.inquiryQueue != null) {
				result = OrderDispatcher.inquiryQueue.offerLast(order);
			}
		}

		return result;
	}

	public static boolean offerNotify(final HistoryOrder order) {
		boolean result = false;
		synchronized (OrderDispatcher.notifyQueue) {
			if (OrderDispatcher.notifyQueue != null) {
				result = OrderDispatcher.notifyQueue.offerLast(order);
			}
		}

		return result;
	}

	public static void clearInquiries() {
		synchronized (OrderDispatcher.inquiryQueue) {
			if (OrderDispatcher.inquiryQueue != null) {
				OrderDispatcher.inquiryQueue.clear();
			}
		}
	}

	private class InquiryThread extends Thread implements Runnable {
		@Override
		public void run() {
			while (true) {
				try {
					// Checks at most one order every 6 seconds. The emptiness check keeps the loop
					// from blocking in take.
					Thread.sleep(6 * 1000);
					if (inquiryQueue.isEmpty()) {
						continue;
					}

					HistoryOrder order = inquiryQueue.take();
					// Each pass raises the order's count. The server is asked only when isCountDue
					// allows it; otherwise the order goes back to the tail, which spaces out
					// queries for the same order.
					order.increaseCount();
					if (order.isCountDue()) {
						processOrder(order);
					} else {
						offerInquiry(order);
					}
				} catch (InterruptedException e) {
					// An interrupt is only logged and the loop goes on, so this thread never
					// exits.
					e.printStackTrace();
				}
			}
		}

		private void processOrder(final HistoryOrder order) {
			// An order past its count limit is dropped with no state change and no notification.
			if (order.isCountOverLimit()) {
				FtnnLog.v("InqOrder's count is to the limit, so discard it, count: "
						+ order.getCount());
				return;
			}

			OrderState state = queryStatus(order);
			// Decided orders get their new state and move to the notify deque, while undecided
			// ones are requeued for another round.
			switch (state) {
			case SUCCESS:
			case FAILED:
				order.updateState(state);
				OrderDispatcher.offerNotify(order);
				break;
			case PROCESSING:
				offerInquiry(order);
				break;
			}
		}

		private OrderState queryStatus(final HistoryOrder order) {
			OrderState status = OrderState.PROCESSING;
			JSONObject json = requestStatus(order);
			// Only a response with stat 'success' and a sign counts. A null response from a failed
			// request leaves the order PROCESSING, so it is retried.
			if (json != null && "success".equals(json.optString("stat"))
					&& !json.isNull("sign")) {
				String sign = SignUtils.nativeDecode(json.optString("sign"));
				String[] result = sign.split("\\|");
				FtnnLog.v(Arrays.toString(result));
				// The decoded sign must split on '|' into exactly three parts with the third equal
				// to '1'. 'a|b|1' gives SUCCESS, while 'a|b|0' or 'a|1' stays PROCESSING.
				if (result != null && result.length == 3
						&& "1".equals(result[2])) {
					status = OrderState.SUCCESS;
				}
			}

			return status;
		}

		private JSONObject requestStatus(final HistoryOrder order) {
			// The order's porder and uid, joined by '|', are encoded and then URL-encoded into the
			// sign query parameter.
			String sign = nativeEncode(new String[] { order.getPorder(), "|",
					order.getUid() });

			StringBuffer sb = new StringBuffer();
			sb.append("http://m.paycenter.example/pay/sdk_pay_notify.php").append("?ac=offcall")
					.append("&sign=").append(StringUtils.URLEncode(sign));

			JSONObject response = httpStack.performRequest(sb.toString());
			FtnnLog.v("inquiry: {" + sb + ", " + response + "}");
			return response;
		}
	}

	private class NotifyThread extends Thread implements Runnable {
		@Override
		public void run() {
			while (true) {
				try {
					// Dispatches at most one finished order every 2 seconds; interrupts are logged
					// and the loop continues.
					Thread.sleep(2 * 1000);
					if (notifyQueue.isEmpty()) {
						continue;
					}

					final HistoryOrder order = notifyQueue.take();
					dispatchOrder(order);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Dispatch order in the different executor.
		 */
		private void dispatchOrder(final HistoryOrder order)
				throws InterruptedException {
			// Checker, local state and notification run on the handler's thread, while the server
			// report runs in parallel on the pool, so the two may finish in either order.
			mainExecutor.execute(new Runnable() {
				@Override
				public void run() {
					boolean delivered = checker.check(order.getState(),
							order.toRechargeOrder());
					// A successful order the checker did not deliver goes back to inquiry. The
					// stored state becomes Success in both cases.
					if (order.isSuccess()) {
						if (delivered) {
							showNotification(order);
						} else {
							offerInquiry(order);
						}
						OrderProvider.getInstance().updateOrderState(order.getPorder(),
								PayCONST.Success);
					} else {
						// For a failed order the checker's return value is ignored: the order is
						// stored as Failed and the notification is shown.
						OrderProvider.getInstance().updateOrderState(order.getPorder(),
								PayCONST.Failed);
						showNotification(order);
					}
				}
			});

			notifyExecutor.execute(new Runnable() {
				@Override
				public void run() {
					notifyServer(order);
				}
			});
		}

		private void notifyServer(final HistoryOrder order) {
			// Skipped only when both mark and uid are empty; either one alone is enough to send.
			if (StringUtils.isEmpty(order.getMark())
					&& StringUtils.isEmpty(order.getUid())) {
				return;
			}

			String sign = nativeEncode(new String[] { order.getMark(), "|",
					order.getUid() });

			StringBuffer sb = new StringBuffer();
			sb.append("http://m.paycenter.example/pay/sdk_pay_notify.php").append("?ac=offcall")
					.append("&mode=checkmark").append("&sign=")
					.append(StringUtils.URLEncode(sign));

			JSONObject result = httpStack.performRequest(sb.toString());
			FtnnLog.d("notify: {" + sb + ", " + result + "}");

			// The response is only logged. A null result or a decode error throws inside this try,
			// where it is caught and logged on the pool thread.
			try {
				String origin = SignUtils.nativeDecode(result
						.optString("sign"));
				String[] response = origin.split("\\|");
				FtnnLog.v("InqDispatcher: " + response);
			} catch (Exception e) {
				FtnnLog.v("InqDispatcher: Decode notify response error: "
						+ e.getMessage());
			}
		}

		private void showNotification(final HistoryOrder order) {
			// Needs a live Activity, as the builder does, and a null notification is not posted.
			if (mContext == null || !(mContext instanceof Activity)) {
				return;
			}

			if (!((Activity) mContext).isFinishing()) {
				Notification notification = new NotificationBuilder()
						.build(mContext, order);
				if (notification != null) {
					try {
						NotificationManager nsMgr = (NotificationManager) mContext
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// The notification's number serves as its id, so each post adds a new
						// entry instead of replacing an earlier one.
						nsMgr.notify(notification.number, notification);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Synchronized on the dispatcher, so encoding from the inquiry thread and both pool threads
	 * happens one call at a time.
	 */
	private final synchronized String nativeEncode(final String[] msg) {
		return SignUtils.nativeEncode(msg);
	}

	/**
	 * Implemented by the host to deliver a finished order. Returning false for a successful order
	 * sends it back to inquiry.
	 */
	public interface OrderChecker {
		boolean check(OrderState state, RechargeOrder order);
	}
}
