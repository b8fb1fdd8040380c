/*
 * A dialog with no title that shows a spinner beside a message while the SDK waits. It cannot be
 * cancelled, so whoever shows it must dismiss it. The static show builds and shows it in one call.
 */
package cn.m4399.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a message, shown while the SDK waits.
 */
public class ProgressDialog extends Dialog {

    private final TextView messageView;

    public ProgressDialog(Context context) {
        // With no message, the text view is left empty.
        this(context, null);
    }

    public ProgressDialog(Context context, String msg) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and outside taps do not close it; only dismiss does.
        setCancelable(false);
        LinearLayout content = new LinearLayout(context);
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setPadding(padding, 0, 0, 0);
        messageView.setText(msg);
        content.addView(messageView);
        setContentView(content);
    }

    public static ProgressDialog show(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context, msg);
        dialog.show();
        return dialog;
    }
}
