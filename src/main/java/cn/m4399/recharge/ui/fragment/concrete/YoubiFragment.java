/*
 * Youbi page on its own layout: after the base views it binds the inquiry binder and inquires with
 * the order's uid and token, while the button pays as GeneralFragment does.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import cn.m4399.recharge.control.view.YoubiInquiryBinder;

/**
 * Pays with the youbi balance, which the page shows.
 */
public class YoubiFragment extends GeneralFragment {

    private final YoubiInquiryBinder inquiryBinder = new YoubiInquiryBinder();

    public YoubiFragment() {
        layoutName = "m4399_rec_page_youbi";
    }

    @Override
    protected void initViews() {
        super.initViews();
        inquiryBinder.bindView(rootView);
        inquiryBinder.inquire(orderInfo.getUid(), orderInfo.getToken());
    }
}
