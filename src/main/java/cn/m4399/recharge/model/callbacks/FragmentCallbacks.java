package cn.m4399.recharge.model.callbacks;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.PayResultFragment;

/**
 * How a payment shows its next page and its result.
 */
public interface FragmentCallbacks {

    void showFragment(BaseFragment fragment, int id);

    /**
     * Results use their own call, apart from ordinary pages.
     */
    void showResult(PayResultFragment fragment, int id);
}
