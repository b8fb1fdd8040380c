package cn.m4399.recharge.provider.order;

import cn.m4399.recharge.model.order.HistoryOrder;

/**
 * Callbacks for one verification batch. onStart runs on the thread that sets the listener. The
 * other two arrive on the main thread.
 */
public interface TransactionListener {

    /**
     * When verify transactor batch start to verify.
     */
    void onStart();

    /**
     * Verify back status.
     *
     * @param historyOrder The order to verify.
     */
    void onOrderVerified(HistoryOrder historyOrder);

    /**
     * Verify back batch status.
     *
     * @param totalCount How many orders were checked.
     */
    void onBatchFinished(int totalCount);

    /**
     * No-op listener. It lets OrderProvider make callbacks before any real listener has been set.
     */
    class EmptyOrderListener implements TransactionListener {

        @Override
        public void onStart() {
            /* ignore */
        }

        @Override
        public void onOrderVerified(HistoryOrder historyOrder) {
            /* ignore */
        }

        @Override
        public void onBatchFinished(int totalCount) {
            /* ignore */
        }
    }

}
