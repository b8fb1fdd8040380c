/*
 * Net-bank confirm page: it lists the banks of the channel setting as radio buttons and, once one
 * is checked, pays the confirmed sum as a NetBankOrder carrying that bank's code.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.m4399.recharge.model.order.NetBankOrder;
import cn.m4399.recharge.ui.widget.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Confirms the sum and lets the player choose the bank of the channel's setting.
 */
public class WyCfmFragment extends SmsCfmFragment {

    private RadioGroup bankGroup;

    public WyCfmFragment() {
        layoutName = "m4399_rec_page_wy";
    }

    @Override
    protected void initViews() {
        super.initViews();
        bankGroup = (RadioGroup) findViewByName("bank_group");
        JSONArray banks = cardSetting.optJSONArray("banks");
        // One button per entry of the "banks" array, showing its name and keeping its code as the
        // tag that onNextStep reads back.
        for (int i = 0; i < banks.length(); i++) {
            JSONObject bank = banks.optJSONObject(i);
            RadioButton button = new RadioButton(getActivity());
            button.setText(bank.optString("name"));
            button.setTag(bank.optString("code"));
            bankGroup.addView(button);
        }
    }

    @Override
    public void onNextStep() {
        RadioButton chosen = (RadioButton) bankGroup.findViewById(
                bankGroup.getCheckedRadioButtonId());
        // With nothing checked the group returns -1, no child matches and chosen is null, so a
        // short toast asks for a bank and no pay starts.
        if (null == chosen) {
            ToastUtil.showText(getActivity(), RString("m4399_rec_choose_bank"), 2000);
            return;
        }
        NetBankOrder order = new NetBankOrder(confirmedOrder());
        order.setBankCode((String) chosen.getTag());
        payImpl.startPay(order, callbacks);
    }
}
