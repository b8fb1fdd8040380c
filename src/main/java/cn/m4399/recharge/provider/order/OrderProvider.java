/*
 * Gives the app one shared entry point to the order database and rechecks pending orders with the
 * server. A single instance is made lazily under a static lock, and every database call goes
 * through that same lock. Registering a listener starts a batch: each order in the processing
 * state is checked on a pool thread, and confirmed orders are stored as successful and queued for
 * notification. Results reach the listener on the main thread through a Handler. Message 1 carries
 * one confirmed order; message 2 carries the batch size once every check has counted down.
 */
package cn.m4399.recharge.provider.order;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.m4399.recharge.control.dispatch.OrderDispatcher;
import cn.m4399.recharge.control.strategy.sign.SignUtils;
import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.model.order.OrderState;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class OrderProvider {

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * For example, 4 cores give a pool of 9 threads.
     */
    private static final int threadCount = cpuCount * 2 + 1;

    /**
     * Guards creation of the singleton and every database call, including the state updates made
     * from verifier threads.
     */
    private static final Object instanceLock = new Object();
    private static OrderProvider instance;

    private final OrderDatabase orderDb;
    /**
     * Starts as a no-op listener, so messages posted before setListener still have a target.
     */
    private TransactionListener listener = new TransactionListener.EmptyOrderListener();

    private OrderProvider() {
        // If OrderDatabase throws here, instance stays null, and the next getInstance call tries
        // again.
        orderDb = new OrderDatabase("m4399SDK.db");
    }

    public static OrderProvider getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new OrderProvider();
            }
            return instance;
        }
    }

    public void addOrder(HistoryOrder order) {
        synchronized (instanceLock) {
            orderDb.addOrder(order);
        }
    }

    public void deleteOrder(String order) {
        synchronized (instanceLock) {
            orderDb.deleteOrder(order);
        }
    }

    public HistoryOrder[] getAllOrders() {
        synchronized (instanceLock) {
            return orderDb.getAllOrders();
        }
    }

    public HistoryOrder[] getUnfinishedOrders() {
        synchronized (instanceLock) {
            return orderDb.getUnfinishedOrders();
        }
    }

    public HistoryOrder[] getOrdersByState(OrderState state) {
        synchronized (instanceLock) {
            return orderDb.getOrdersByState(state);
        }
    }

    public void setListener(TransactionListener listener) {
        this.listener = listener;
        // onStart runs on the caller's thread, before the database query and outside the lock.
        this.listener.onStart();

        synchronized (instanceLock) {
            final HistoryOrder[] orders = orderDb.getOrdersByState(
                    OrderState.PROCESSING);
            // If no orders are found, or the database is not ready, a batch-finished message with
            // a count of 0 is posted, and no thread is started.
            if (orders == null || orders.length == 0) {
                mHandler.obtainMessage(2, 0, 0).sendToTarget();
                return;
            }

            final int count = orders.length;
            // The work runs on its own thread, so setListener returns at once and the lock is
            // released while the checks run.
            new Thread() {

                @Override
                public void run() {
                    // The latch starts at one per order, and each OrderVerifier counts down once.
                    CountDownLatch latch = new CountDownLatch(count);
                    ExecutorService pool = Executors.newFixedThreadPool(threadCount);

                    for (int i = 0; i < count; ++i) {
                        pool.execute(new OrderVerifier(orders[i], latch));
                    }
                    try {
                        // Returns when every verifier has counted down; if the wait is
                        // interrupted, it ends early, but the finally block still reports the full
                        // count.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // arg1 is the number of orders checked, not the number confirmed: with 3
                        // orders and 1 confirmed, the listener gets one message 1, then message 2
                        // with 3.
                        mHandler.obtainMessage(2, count, 0).sendToTarget();
                        // shutdown lets tasks already queued finish, then frees the pool threads.
                        pool.shutdown();
                    }
                }

            }.start();
        }
    }

    public void updateOrderState(String porder, int state) {
        synchronized (instanceLock) {
            orderDb.updateOrderState(porder, state);
        }
    }

    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * posts the message.
     */
    Handler mHandler = new Handler(Looper.getMainLooper(),
            new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 1) {
                        listener.onOrderVerified((HistoryOrder) msg.obj);
                    } else if (msg.what == 2) {
                        listener.onBatchFinished(msg.arg1);
                    }
                    return false;
                }

            });

    private class OrderVerifier implements Runnable {

        private HistoryOrder order;
        private CountDownLatch latch;

        public OrderVerifier(HistoryOrder order, CountDownLatch latch) {
            this.order = order;
            this.latch = latch;
        }

        @Override
        public void run() {
            // The request runs on a pool thread; a null response leaves the order unchanged.
            JSONObject res = HttpStack.newHttpStack().performRequest(getUrl());
            FtnnLog.d("OrderDBTransactor", res);
            if (res != null) {
                // An order is marked only when stat is "success", a sign is present, and the
                // decoded sign splits into exactly three fields whose third is "1". The state is
                // stored too, so the reload after the batch shows it.
                if ("success".equals(res.optString("stat")) && !res.isNull("sign")) {
                    String[] resSign = SignUtils.nativeDecode(res.optString("sign"))
                            .split("\\|");
                    FtnnLog.v("OrderDBTransactor: " + resSign);
                    if (resSign != null && resSign.length == 3
                            && "1".equals(resSign[2])) {
                        // The in-memory order is updated, stored through updateOrderState under
                        // the lock, and handed to the dispatcher, in that order; only then is the
                        // listener told.
                        order.setState(PayCONST.Success);
                        updateOrderState(order.getPorder(), PayCONST.Success);
                        OrderDispatcher.offerNotify(order);
                        mHandler.obtainMessage(1, order).sendToTarget();
                    }
                }
            }
            // Counted down whether or not the order was confirmed, so the batch can finish.
            latch.countDown();
        }

        private String getUrl() {
            StringBuffer buffer = new StringBuffer();
            if (order != null) {
                // The sign covers the order number and the user id joined by a pipe, and is
                // URL-encoded as a query parameter; a null order gives an empty URL.
                String sign = SignUtils.nativeEncode(
                        new String[]{order.getPorder(), "|", order.getUid()});
                buffer.append("https://m.example/pay/sdk_pay_notify.php?ac=offcall")
                        .append("&sign=")
                        .append(StringUtils.URLEncode(sign));
            }
            return buffer.toString();
        }

    }

}
