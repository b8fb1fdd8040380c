package cn.m4399.recharge.ui.fragment.concrete.confirm;

import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * Confirms the sum the SMS pays, given as the "money" argument, and sends it.
 */
public class SmsCfmFragment extends TypeFragment {

    @Override
    protected void initViews() {
        super.initViews();
        // The "money" argument must be set when the fragment is made; getArguments is not
        // null-checked.
        showSum(getArguments().getString("money"));
    }

    @Override
    public void onNextStep() {
        payImpl.startPay(confirmedOrder(), callbacks);
    }

    protected Order confirmedOrder() {
        // A copy of orderInfo whose money is replaced by the confirmed argument.
        Order order = orderInfo.copy();
        order.setMoney(getArguments().getString("money"));
        return order;
    }
}
