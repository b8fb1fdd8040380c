/*
 * A base page for one pay channel: the fragment id picks the channel, whose CardInfo, pay
 * implementation and setting drive the page, and a copy of the shared order supplies the sum.
 * Subclasses choose the layout by setting layoutName in their constructors and implement
 * onNextStep, which the goto_pay button calls. Pages and results they show reach the activity
 * through callbacks.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.recharge.control.payimpl.base.BasePay;
import cn.m4399.recharge.control.payimpl.helper.PayDispatcher;
import cn.m4399.recharge.control.strategy.role.RoleStrategy;
import cn.m4399.recharge.model.CardInfo;
import cn.m4399.recharge.model.callbacks.FragmentCallbacks;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.CardProvider;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;

import org.json.JSONObject;

/**
 * The page of one pay channel: its title, the sum and a button to the next step. The channel is
 * the fragment id the activity shows it under.
 */
public abstract class TypeFragment extends BaseFragment {

    protected int mId;
    protected CardInfo cardInfo;
    protected BasePay payImpl;
    protected JSONObject cardSetting;
    protected String layoutName = "m4399_rec_page_pay";

    /**
     * Shows the pages and results of the payment in the activity.
     */
    protected final FragmentCallbacks callbacks = new FragmentCallbacks() {
        @Override
        public void showFragment(BaseFragment fragment, int id) {
            fragmentListener.pushFragment(fragment, id);
        }

        @Override
        public void showResult(PayResultFragment fragment, int id) {
            fragmentListener.pushResFragment(fragment, id);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView is assigned before initViews runs, since the views it looks up belong to the
        // inflated layout.
        rootView = inflater.inflate(RLayout(layoutName), container, false);
        initViews();
        return rootView;
    }

    @Override
    protected void initData() {
        // mId serves as the channel id for both CardProvider and PayDispatcher, so the page must
        // be shown under its channel's id.
        mId = getFragmentId();
        orderInfo = Order.getInstance().copy();
        cardInfo = CardProvider.getCardInfo(mId);
        payImpl = PayDispatcher.create(getActivity(), mId);
        cardSetting = cardInfo.config.setting;
        payModel = RoleStrategy.getInstance();
    }

    @Override
    protected void initViews() {
        TextView title = (TextView) findViewByName("sdk_title");
        // Each view is optional: a layout without sdk_title, sum or goto_pay just skips that part.
        if (null != title) {
            title.setText(cardInfo.payItem.title);
        }
        // Shows the order's own sum; subclasses that pay a different sum call showSum again after
        // this.
        showSum(orderInfo.getMoney());

        Button next = (Button) findViewByName("goto_pay");
        if (null != next) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextStep();
                }
            });
        }
    }

    protected void showSum(String money) {
        TextView sum = (TextView) findViewByName("sum");
        if (null != sum) {
            sum.setText(money);
        }
    }

    /**
     * Called by the page's button.
     */
    public abstract void onNextStep();
}
