/*
 * Shows the confirmation screen for SMS payment by handing the amount to a new SmsCfmFragment, and
 * relabels the layout's goto_pay button as the next-step button.
 */
package cn.m4399.recharge.control.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.SmsCfmFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 短信充值界面组件绑定类。
 */

public class SmsConfirmBinder {
    /**
     * The amount goes into the fragment arguments under the key money, and the listener pushes the
     * fragment with the given id. A null listener throws here.
     */
    public void showConfirm(
            int id,
            String confirmMoney,
            BaseFragment.FragmentChangeListener onFragmentChangeListener) {
        Bundle data = new Bundle();
        data.putString("money", confirmMoney);

        BaseFragment smsCfm = new SmsCfmFragment();
        smsCfm.setArguments(data);

        onFragmentChangeListener.pushFragment(smsCfm, id);
    }

    /**
     * 下一步按钮，查找并绑定。
     */
    public void bindNextButton(View view) {
        // If the layout has no goto_pay view, nothing changes.
        Button nextBtn = ((Button) view.findViewById(FtnnRes.RId("goto_pay")));
        if (nextBtn != null) {
            nextBtn.setText(FtnnRes.RString("m4399_rec_next_step"));
        }
    }
}
