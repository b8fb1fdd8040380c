/*
 * Confirm dialog for calling the service number; the cancel label is set here, but the base class
 * keeps that button hidden until setNegativeButtonListener gives it a listener.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Asks before calling the service number.
 */
public class CallDialog extends InstructionDialog {

    public CallDialog(Context context) {
        super(context);
        setTitle(FtnnRes.RStringStr("m4399_rec_call_title"));
        positiveButton.setText(FtnnRes.RStringStr("m4399_rec_call_now"));
        negativeButton.setText(FtnnRes.RStringStr("m4399_rec_dialog_cancel"));
    }

    public void setPhoneNumber(String phone) {
        setMessage(String.format(FtnnRes.RStringStr("m4399_rec_call_message"), phone));
    }
}
