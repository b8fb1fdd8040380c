/*
 * Leave-or-switch dialog with a fixed title and message; the positive button only dismisses until
 * a listener replaces that, and the leave button stays hidden until setNegativeButtonListener is
 * called.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Offers another pay type before the player leaves.
 */
public class ExitDialog extends InstructionDialog {

    public ExitDialog(Context context) {
        super(context);
        setTitle(FtnnRes.RStringStr("m4399_rec_exit_title"));
        setMessage(FtnnRes.RStringStr("m4399_rec_exit_message"));
        positiveButton.setText(FtnnRes.RStringStr("m4399_rec_exit_other_pay"));
        negativeButton.setText(FtnnRes.RStringStr("m4399_rec_exit_leave"));
    }
}
