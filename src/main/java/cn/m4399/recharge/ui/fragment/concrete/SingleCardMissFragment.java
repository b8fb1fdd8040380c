package cn.m4399.recharge.ui.fragment.concrete;

import android.view.View;
import android.widget.TextView;

/**
 * A prepaid card whose values do not include the sum; the page shows the values that cover it.
 */
public class SingleCardMissFragment extends SingleCardHitFragment {

    @Override
    protected void initViews() {
        // Runs first, so rootView and the base views are set.
        super.initViews();
        // Unlike the base views, card_amount is required: it is used without a null check.
        TextView amount = (TextView) findViewByName("card_amount");
        amount.setText(String.format(RStringStr("m4399_rec_card_amount"), payImpl.getMinAmount(),
                payImpl.getMaxAmount()));
        amount.setVisibility(View.VISIBLE);
    }
}
