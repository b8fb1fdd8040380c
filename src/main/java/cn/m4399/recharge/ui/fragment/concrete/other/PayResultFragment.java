/*
 * Shows the outcome of a payment from a PayResult passed in the fragment arguments under
 * "pay_result". The page shows a success or failure icon inline with the result message, an
 * optional warm tip, the order number and the role text, and has a help link that opens a web help
 * dialog. initData copies the current order, resolves the card for this fragment's id and reads
 * the result and the role strategy; initViews then fills the views from them. Several text views
 * hold format templates in the layout that are filled in with the result's values.
 */
package cn.m4399.recharge.ui.fragment.concrete.other;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.control.strategy.role.RoleStrategy;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.model.CardInfo;
import cn.m4399.recharge.provider.CardProvider;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.FtnnHelpWebDialog;
import cn.m4399.recharge.utils.common.StringUtils;

public class PayResultFragment extends BaseFragment {

    /**
     * The card for this fragment's id; showTitle reads its pay item title.
     */
    protected CardInfo cardInfo;
    protected PayResult payResult;
    protected int mId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(RLayout("m4399_rec_page_pay_result"), container,
                false);
        initViews();
        return rootView;
    }

    @Override
    protected void bindClickListeners() {
        super.bindClickListeners();

        final TextView helpText = (TextView) findViewByName("sdk_help_link");
        if (null != helpText) {
            helpText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHelpDialog();
                }
            });
        }
    }

    @Override
    protected void initData() {
        orderInfo = Order.getInstance().copy();
        mId = getFragmentId();
        cardInfo = CardProvider.getCardInfo(mId);
        // The arguments must carry this parcelable, since every show method reads payResult
        // without a null check.
        payResult = getArguments().getParcelable("pay_result");

        payModel = RoleStrategy.getInstance();
    }

    @Override
    protected void initViews() {
        showTitle();
        showResultIcon();
        showWarmTip();
        showOrderNo();
        showIdentity();
    }

    protected void showTitle() {
        TextView title = (TextView) findViewByName("sdk_title");
        if (null != title) {
            title.setText(cardInfo.payItem.title);
        }
    }

    private void showResultIcon() {
        int resIconId = payResult.isSuccess() ? RDrawable("m4399_rec_pay_success")
                : RDrawable("m4399_rec_pay_failed");

        TextView text = (TextView) findViewByName("pay_result");
        if (null != text) {
            Drawable drawable = getResources().getDrawable(resIconId);
            // The icon is sized to a square of the text size in pixels, so it matches the height
            // of the text line.
            final int ts = (int) text.getTextSize();  // px.
            drawable.setBounds(0, 0, ts, ts);
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            SpannableStringBuilder builder = new SpannableStringBuilder(
                    "[image] " + payResult.getMsg());
            // The span covers characters 0 to 7, i.e. "[image]" (length 8 minus 1), so the
            // placeholder is drawn as the icon and the space before the message stays visible.
            builder.setSpan(span, 0, "[image] ".length() - 1,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            text.setText(builder);
        }
    }

    private void showWarmTip() {
        String warmTip = payResult.getWarmTip();
        TextView warmTipContent = (TextView) findViewByName("warm_tip");
        TextView warmTipPrefix = (TextView) findViewByName("warm_tip_port_prefix");

        // Hide the prefix when there is no warm tip.
        if (warmTipPrefix != null) {
            // An empty or missing warm tip hides both the prefix and the content.
            if (!StringUtils.isEmpty(warmTip)) {
                warmTipPrefix.setVisibility(View.VISIBLE);
            } else {
                warmTipPrefix.setVisibility(View.GONE);
            }
        }

        if (warmTipContent != null) {
            if (!StringUtils.isEmpty(warmTip)) {
                // The view's current text is the template from the layout, and the warm tip fills
                // its placeholder.
                String rawmsg = warmTipContent.getText().toString();
                String wrapmsg = String.format(rawmsg, warmTip);

                warmTipContent.setVisibility(View.VISIBLE);
                warmTipContent.setText(wrapmsg);
            } else {
                warmTipContent.setVisibility(View.GONE);
            }
        }
    }

    private void showOrderNo() {
        TextView orderNo = (TextView) findViewByName("pay_eorder");
        String orderId = payResult.getOrderId();
        // The template is read before any change; orderNo is not null-checked, so the layout must
        // contain it.
        String rawMsg = orderNo.getText().toString();

        // With no order id, both the prefix and the number are hidden.
        if (!StringUtils.isEmpty(orderId)) {
            orderNo.setVisibility(View.VISIBLE);
            orderNo.setText(String.format(rawMsg, orderId));
        } else {
            TextView orderPrefix = (TextView) findViewByName("pay_order_prefix");
            if (null != orderPrefix) {
                orderPrefix.setVisibility(View.GONE);
            }
            orderNo.setVisibility(View.GONE);
        }
    }

    private void showIdentity() {
        final TextView roleView = (TextView) findViewByName("pay_identity");
        if (null != roleView) {
            if (payModel.hasRoleInfo()) {
                roleView.setVisibility(View.VISIBLE);
                roleView.setText(payModel.getRoleInfo());
            } else {
                roleView.setVisibility(View.GONE);
            }
        }
    }

    public void showHelpDialog() {
        FtnnHelpWebDialog dialog = FtnnHelpWebDialog.newInstance();
        // Shown through the activity's support fragment manager under the tag "HelpWebDialog",
        // which needs the fragment to be attached.
        dialog.show(getActivity().getSupportFragmentManager(), "HelpWebDialog");
    }
}
