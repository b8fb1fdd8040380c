/*
 * Lists every history order that the OrderProvider singleton holds, one OrderRecordRow per order,
 * or shows a no-record notice when there are none. initData fills the orders array before the
 * views are built, and refreshList reads it to choose between the list and the notice. A tap on
 * the refresh area clears the dispatcher's pending inquiries and registers this fragment as the
 * provider's TransactionListener. onBatchFinished then reloads the orders, rebuilds the list,
 * drops any progress dialog and toasts how many orders were refreshed. When the view is destroyed,
 * orders still in the PROCESSING state are offered back to the dispatcher.
 */
package cn.m4399.recharge.ui.fragment.concrete.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.control.dispatch.OrderDispatcher;
import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.model.order.OrderState;
import cn.m4399.recharge.provider.order.OrderProvider;
import cn.m4399.recharge.provider.order.TransactionListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.OrderRecordRow;
import cn.m4399.recharge.ui.widget.RefreshOrderArea;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

public class HistoryRecordFragment extends BaseFragment implements
        TransactionListener {

    private ListView listView;
    private OrderProvider provider;
    /**
     * Snapshot of provider.getAllOrders(), read by hasOrders and the adapter; it is replaced only
     * in initData and onBatchFinished.
     */
    private HistoryOrder[] orders;


    /**
     * Created lazily by onStart while the page is resumed, and cleared by onBatchFinished.
     */
    private ProgressDialog progressDialog;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_history_record"),
                container, false);
        initViews();
        return rootView;
    }

    @Override
    protected void bindClickListeners() {
        super.bindClickListeners();
        // Back for last fragment.
        LinearLayout back = (LinearLayout) findViewByName("ll_record_back");
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        // Refresh the orders
        RefreshOrderArea refresh = (RefreshOrderArea) findViewByName("ll_refresh_order");
        if (refresh != null) {
            // The refresh area gets a click listener only when there is at least one order; with
            // null or empty orders it stays disabled.
            if (hasOrders()) {
                refresh.setRefreshable(true);
                refresh.setEnabled(true);

                refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshOrders();
                        // The area is disabled after one tap, so a second tap cannot start another
                        // batch; nothing in this class enables it again.
                        v.setEnabled(false);
                        // The listener is set only on a tap, so onBatchFinished reaches this
                        // fragment only after a refresh has been requested here.
                        provider.setListener(HistoryRecordFragment.this);
                    }
                });
            } else {
                refresh.setEnabled(false);
            }
        }
    }

    /**
     * Only clears the dispatcher's pending inquiries; refreshed results come back through
     * onBatchFinished once this fragment is the provider's listener.
     */
    public void refreshOrders() {
        OrderDispatcher.clearInquiries();
    }

    /**
     * The local array shadows the field and is fetched fresh from the provider; each PROCESSING
     * order goes back into the dispatcher's inquiry queue, e.g. two such orders lead to two
     * offerInquiry calls.
     */
    private void requeueProcessingOrders() {
        HistoryOrder[] orders = OrderProvider.getInstance().getOrdersByState(OrderState.PROCESSING);
        for (int i = 0; i < orders.length; ++i) {
            OrderDispatcher.offerInquiry(orders[i]);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the superclass teardown, so orders that are still processing keep being
        // inquired after the page is left.
        requeueProcessingOrders();
    }

    @Override
    protected void initData() {
        provider = OrderProvider.getInstance();
        orders = provider.getAllOrders();
    }

    @Override
    protected void initViews() {
        refreshList();
    }

    private void refreshList() {
        if (hasOrders()) {
            if (listView != null) {
                // When an earlier call already built the list, its child views are cleared before
                // the new adapter is set.
                listView.removeAllViewsInLayout();
            }
            listView = (ListView) findViewByName("lv_order_list");
            // A new adapter is set on each call and reads the current orders field, so the rows
            // reflect the latest snapshot.
            listView.setAdapter(new OrderAdapter());
        } else {
            ((TextView) findViewByName("tv_no_record"))
                    .setVisibility(View.VISIBLE);
            ((LinearLayout) findViewByName("ll_record_container"))
                    .setVisibility(View.GONE);
        }
    }

    private boolean hasOrders() {
        return orders != null && orders.length > 0;
    }

    private class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The adapter is set only when hasOrders is true, so orders is non-null here.
            return orders.length;
        }

        @Override
        public Object getItem(int position) {
            return orders[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            // Builds a fresh row on each call and does not reuse the recycled view.
            return new OrderRecordRow(getActivity(), orders[index]);
        }
    }

    @Override
    public void onOrderVerified(HistoryOrder order) {
        FtnnLog.v("onTransactions");
    }

    @Override
    public void onBatchFinished(int refreshedOrdersCount) {
        FtnnLog.v("onTrnasactionFinished");
        // Reloads before refreshList, so the list or the no-record notice matches the provider's
        // state after the batch.
        orders = provider.getAllOrders();
        refreshList();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        String text = "";
        // Zero refreshed orders gives the no-need message; otherwise the count fills the format
        // string, e.g. 3 produces the finished message with 3 in it.
        if (refreshedOrdersCount == 0) {
            text = FtnnRes.RStringStr("m4399_rec_no_need_refresh");
        } else {
            // Note: display a Toast in Activity, but not Application.
            text = String.format(FtnnRes.RStringStr("m4399_rec_on_refresh_finished"),
                    refreshedOrdersCount);
        }
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStart() {
        // Fragment's onStart shares this name: the lifecycle call comes before the page is resumed
        // and goes to the fragment; a refresh, started on the resumed page, shows the progress.
        if (!isResumed()) {
            super.onStart();
            return;
        }
        // Reuses one dialog across calls; onBatchFinished dismisses it and sets it to null so
        // the next refresh builds a fresh one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity(),
                    FtnnRes.RStringStr("m4399_rec_on_refreshing_order"));
        }
        progressDialog.show();
    }
}
