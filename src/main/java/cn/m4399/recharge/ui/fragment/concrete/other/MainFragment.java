/*
 * Builds the main payment page from a copy of the current order: its amount, subject, unit and
 * role text, and a grid with one cell per pay item for that amount. Tapping a cell either shows an
 * instruction dialog for MT-pay items or switches the host to the first usable card of that item.
 * When the settings give a positive porder lifetime, a popup entry to the history records is shown
 * on each resume and dismissed on pause, view destruction and destroy; tapping it navigates to
 * HistoryRecordFragment. initData must run before initViews, because every show method reads the
 * session, strategies and pay items that initData sets.
 */
package cn.m4399.recharge.ui.fragment.concrete.other;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.strategy.role.RoleStrategy;
import cn.m4399.recharge.control.strategy.subject.SubjectStrategy;
import cn.m4399.recharge.model.CardInfo;
import cn.m4399.recharge.model.PayItem;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.AppEnvironment;
import cn.m4399.recharge.provider.CardProvider;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayItemProvider;
import cn.m4399.recharge.provider.PayStatus;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.InstructionDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Iterator;

public class MainFragment extends BaseFragment {

    /**
     * A copy of the shared Order taken in initData, so later changes to the shared instance do not
     * alter what this page shows.
     */
    private Order session;

    private SubjectStrategy.PayStrategy subjectStrategy;
    private PopupWindow recordEntryWindow;
    /**
     * Pay items for the session amount; the adapter and the click listener both reach them by
     * position through valueAt.
     */
    private SparseArray<PayItem> payItems;
    private GridView paymentGridView;
    /**
     * True when the porder lifetime setting is above zero; it gates both showing and dismissing
     * the record entry.
     */
    private boolean hasPorderLifeTime;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_main"), container,
                false);
        initViews();

        // Refreshes PayStatus, whose isHidingItems flag the adapter reads when it renders each
        // cell.
        PayStatus.refresh();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasPorderLifeTime) {
            // Posted to the root view's queue, so the popup is shown from a later message on the
            // UI thread rather than inside onResume itself.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    showRecordEntry();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissRecordEntry();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissRecordEntry();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissRecordEntry();
    }

    // Shows the entry to the history records at the bottom right corner.
    private void showRecordEntry() {
        // The window is built once and kept until dismissRecordEntry sets it back to null; a
        // missing or finishing activity skips the show altogether.
        if (null == recordEntryWindow) {
            final Activity activity = getActivity();
            if (null == activity || activity.isFinishing()) {
                return;
            }

            TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(
                    RLayout("m4399_rec_popwin_record_entry"), null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHistoryRecord();
                }
            });
            // Passing false makes the popup non-focusable, so it does not take focus from the page
            // beneath it.
            recordEntryWindow = new PopupWindow(view,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            recordEntryWindow.setAnimationStyle(FtnnRes.RStyle("m4399HistoryRecordEntryAnim"));
        }
        // Guards against showing the window twice when onResume runs again while it is already up.
        if (!recordEntryWindow.isShowing()) {
            // The vertical offset is a dimension resource in pixels and lifts the popup up from
            // the bottom-right corner of the root view.
            int y = AppEnvironment.getContext().getResources()
                    .getDimensionPixelSize(FtnnRes.R("m4399_rec_record_entry_offset", "dimen"));
            recordEntryWindow.showAtLocation(rootView, Gravity.BOTTOM
                    | Gravity.RIGHT, 0, y);
        }
    }

    private void dismissRecordEntry() {
        // Mirrors onResume: without a positive lifetime no entry was ever created, so there is
        // nothing to dismiss.
        if (!hasPorderLifeTime) {
            // Do nothing
            return;
        }

        if (null != recordEntryWindow) {
            recordEntryWindow.dismiss();
            // Nulling the field makes the next showRecordEntry build a new window.
            recordEntryWindow = null;
        }
    }

    private void openHistoryRecord() {
        HistoryRecordFragment fragment = new HistoryRecordFragment();
        // MAIN and 6 are passed as they stand to the listener.
        fragmentListener.gotoFragment(fragment, PayCONST.MAIN, 6);
    }

    @Override
    protected void initData() {
        // Get the session. Well, snapshot it instead.
        session = Order.getInstance().copy();
        // Cards are loaded for the session amount before pay items are fetched for the same
        // amount; the click listener later looks up cards by id through CardProvider.
        CardProvider.loadCards(session.getMoney());
        payItems = PayItemProvider.getPayItems(session.getMoney());
        subjectStrategy = SubjectStrategy.getStrategy();

        payModel = RoleStrategy.getInstance();
        // For example, a lifetime of 0 gives false, and the record entry is then never shown.
        hasPorderLifeTime = RechargeSettings.getSettings().getPorderLifeTime() > 0;
    }

    @Override
    protected void initViews() {
        initPaymentGrid();

        showSum();
        showSubject();
        showUnit();
        showRoleInfo();
    }

    private void showSum() {
        TextView textView = (TextView) findViewByName("sum");
        if (null != textView) {
            textView.setText(session.getMoney());
        }
    }

    private void showSubject() {
        String subject = subjectStrategy.getSubject(session.getMoney());
        // The strategy's subject for the amount is inserted into the localized format string.
        subject = String.format(RStringStr("m4399_rec_good_subject"), subject);

        TextView textView = (TextView) findViewByName("subject");
        if (null != textView) {
            textView.setText(subject);
        }
    }

    private void showUnit() {
        TextView textView = (TextView) findViewByName("unit");
        if (null != textView) {
            textView.setText(RString("m4399_rec_unit_yuan"));
        }
    }

    private void showRoleInfo() {
        TextView roleView = (TextView) findViewByName("role_info");
        if (null != roleView) {
            if (payModel.hasRoleInfo()) {
                roleView.setVisibility(View.VISIBLE);
                roleView.setText(payModel.getRoleInfo());
            } else {
                roleView.setVisibility(View.GONE);
            }
        }
    }

    // Init main UI
    private void initPaymentGrid() {
        // The grid is not null-checked, unlike the text views, so the layout must contain it.
        paymentGridView = (GridView) findViewByName("payment_gridview");
        paymentGridView.setAdapter(new PayItemAdapter());

        paymentGridView.setOnItemClickListener(new PayItemClickListener());
    }

    private class PayItemClickListener implements
            AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // Position maps directly to valueAt, the same way PayItemAdapter.getView builds its
            // cells, so a tap resolves to the item shown in that cell.
            PayItem item = payItems.valueAt(position);
            FtnnLog.v("PayItemClickedListener, " + item);

            // MT-pay items never switch card; they only show their notice.
            if (item.isMtPay()) {
                showMtDialog(item.mtNotice);
                return;
            }

            // Opens the first available card of the item.
            Iterator<Integer> itr = item.cardIds.iterator();
            while (itr.hasNext()) {
                Integer cardId = itr.next();
                CardInfo card = CardProvider.getCardInfo(cardId);

                // Skips ids without card info, unavailable cards and MT cards; if none remain, the
                // tap does nothing.
                if (null == card || !card.available || card.isMtCard()) {
                    continue;
                }

                FtnnLog.v("PayItemClickedListener, " + card);
                // The first card that passes is handed to the host through switchMode, and the
                // loop ends.
                fragmentListener.switchMode(cardId);
                return;
            }
        }
    }

    // Mobile Terminal Pay
    private void showMtDialog(String notice) {
        InstructionDialog dialog = new InstructionDialog(getActivity());
        String title = RStringStr("m4399_rec_mt_title");
        // The title is the MT title format filled with the channel string.
        title = String.format(title, RStringStr("m4399_rec_mt_channel"));

        dialog.setTitle(title);
        dialog.setMessage(notice);
        dialog.show();
    }

    private class PayItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return payItems.size();
        }

        @Override
        public Object getItem(int index) {
            return payItems.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            final PayItem payItem = payItems.valueAt(index);
            // A recycled view is reused; inflation happens only when none is passed in.
            if (null == view) {
                view = LayoutInflater.from(getActivity()).inflate(
                        RLayout("m4399_rec_item_payment"), null);
            }

            // if true become invisible else visible
            view.setVisibility(payItem.hideable && PayStatus.isHidingItems() == true ? View.INVISIBLE
                    : View.VISIBLE);

            // 1. Display icon
            final ImageView itemImage = (ImageView) view
                    .findViewById(RId("item_image"));
            itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The tag ties the image view to this item; the load callback compares it to tell
            // whether the view still shows this item.
            itemImage.setTag(payItem);
            AppEnvironment.getImageLoader().loadImage(payItem.iconUrl,
                    AppEnvironment.getDisplayImageOptions(),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri,
                                View view, Bitmap loadedImage) {
                            // The load is asynchronous and a recycled view may by then belong to
                            // another item, whose tag it then holds; only a non-null bitmap of the
                            // item shown is applied.
                            if (null != loadedImage && itemImage.getTag() == payItem) {
                                Drawable drawable = createItemDrawable(payItem.isMtPay(),
                                        loadedImage);
                                itemImage.setImageDrawable(drawable);
                            }
                        }
                    });

            // 2. Display text
            final TextView itemText = ((TextView) view.findViewById(RId("item_text")));
            itemText.setText(payItem.name);
            return view;
        }
    }

    /**
     * Normal items get the plain icon; MT items get a two-layer drawable with the subscript over
     * the icon.
     */
    private Drawable createItemDrawable(Boolean isMtPay, Bitmap bitmap) {
        Resources res = AppEnvironment.getContext().getResources();
        BitmapDrawable iconDrawable = new BitmapDrawable(res, bitmap);
        if (!isMtPay) {
            return iconDrawable;
        }

        // Add the MT subscript over the icon.
        BitmapDrawable mtDrawable = (BitmapDrawable) res
                .getDrawable(RDrawable("m4399_rec_mt_subscript"));
        // LayerDrawable draws its layers in array order, so the subscript, placed second, is drawn
        // on top of the icon.
        Drawable[] array = new Drawable[] { iconDrawable, mtDrawable };
        return new LayerDrawable(array);
    }
}
