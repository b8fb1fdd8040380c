/*
 * Base dialog built on the m4399_com_base_dialog layout: title and message are text views added in
 * code to two frames, the right button is the positive one and the left the negative. Out of the
 * box only the positive button shows, labelled OK, and it dismisses the dialog.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * A dialog with a title, a message and an OK button; subclasses add a second button.
 */
public class InstructionDialog extends Dialog {

    private final TextView titleView;
    private final TextView messageView;
    protected final Button positiveButton;
    protected final Button negativeButton;

    public InstructionDialog(Context context) {
        super(context, FtnnRes.RStyle("m4399BaseDialogStyle"));
        // The content must be set first, because the findViewById calls below look up its frames
        // and buttons.
        setContentView(FtnnRes.RLayout("m4399_com_base_dialog"));
        titleView = new TextView(context);
        ((FrameLayout) findViewById(FtnnRes.RId("base_dialog_title_erea"))).addView(titleView);
        messageView = new TextView(context);
        ((FrameLayout) findViewById(FtnnRes.RId("base_dialog_main_content"))).addView(messageView);

        negativeButton = (Button) findViewById(FtnnRes.RId("base_dialog_left_btn"));
        negativeButton.setVisibility(View.GONE);
        positiveButton = (Button) findViewById(FtnnRes.RId("base_dialog_right_btn"));
        positiveButton.setText(FtnnRes.RStringStr("m4399_rec_dialog_ok"));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Overridden so titles go into the custom title view rather than the window title.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Replaces the dismissing listener, so a new listener has to dismiss the dialog itself if that
     * is wanted.
     */
    public void setPositiveButtonListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    /**
     * The negative button only becomes visible here.
     */
    public void setNegativeButtonListener(View.OnClickListener listener) {
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(listener);
    }
}
