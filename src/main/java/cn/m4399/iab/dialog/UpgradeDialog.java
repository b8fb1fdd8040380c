/*
 * A modal dialog that guides the user through installing or upgrading a module and drives a
 * ModuleInstaller through its buttons. onCreate inflates a base layout with title, content and
 * button slots. initViews inflates a second layout only as a supply of title, message and progress
 * widgets, and detaches each one so it can be placed into those slots later. showCircumstance
 * picks the texts and positive action from a result code, showDownloading switches the content to
 * the progress indicator, updateProgress feeds it, and completeUpgrade or onError end the flow.
 * Views and strings are resolved by name through FtnnRes, so the layouts must carry the ids listed
 * below.
 */
package cn.m4399.iab.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Locale;

/**
 * The upgrading indicator is tightly correlated with {@code View}s below:
 * \_ LinearLayout [m4399_rec_iab_upgrade_dialog_base] - The dialog itself.
 * |  \_ FrameLayout [fl_title_erea]
 * |  \_ ImageView [iv_separator]
 * |  \_ FrameLayout [fl_main_content]
 * |  \_ LinearLayout [ll_btns_container]
 * |     \_ Button [btn_negative]
 * |     \_ Button [btn_positive]
 * \_ LinearLayout [m4399_rec_iab_upgrade_dialog_content] - Holds the reusable widgets.
 *    \_ TextView [tv_check_result_title] - The title of this dialog.
 *    \_ TextView [tv_check_result_message] - The message for this dialog.
 *    \_ LinearLayout [ll_upgrade_indicator] - The indicator of upgrade progress.
 *       \_ ProgressBar [pgb_upgrade_percentage]
 *       \_ TextView [tv_upgrade_percentage]
 */
public class UpgradeDialog extends AlertDialog {

    // The inflated content layout, holding the reusable widgets.
    protected ViewGroup contentView;
    // The main content, placing the specific widgets.
    protected FrameLayout contentArea;
    // The area to show dialog title.
    protected FrameLayout titleArea;

    // The text of upgrade percentage.
    private TextView percentageText;
    // The progress bar of upgrading.
    private ProgressBar progressBar;

    // The dialog title.
    private TextView titleView;
    // The dialog message body.
    private TextView messageView;

    // The view contains all widgets for indicating the upgrading. (To differentiate from the dialog.)
    private ViewGroup indicatorLayout;

    /**
     * Receives the install, download, cancel and retry requests that the buttons trigger.
     */
    private ModuleInstaller installer;

    public UpgradeDialog(Context context, ModuleInstaller installer) {
        // The dialog theme is resolved by name at runtime.
        super(context, FtnnRes.RStyle("m4399WhiteDialogStyle"));

        // The dialog cannot be cancelled, so back presses and outside taps leave it open and only
        // button handlers close it.
        setCancelable(false);

        this.installer = installer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent, so the explicit LayoutParams below supply the fixed dialog
        // width and a wrap-content height.
        ViewGroup base = (ViewGroup) getLayoutInflater().inflate(
                FtnnRes.RLayout("m4399_rec_iab_upgrade_dialog_base"), null, false);
        int width = getContext().getResources().getDimensionPixelSize(
                FtnnRes.RDimen("m4399_com_base_dialog_width"));
        setContentView(base,
                new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Runs after setContentView, because the findViewById calls in initViews search the base
        // layout just set.
        initViews();
    }

    private void initViews() {
        // The content layout is never attached itself; only its children are moved into the base
        // layout's slots.
        contentView = (LinearLayout) getLayoutInflater().inflate(
                FtnnRes.RLayout("m4399_rec_iab_upgrade_dialog_content"), null, false);

        titleArea = (FrameLayout) findViewById(RId("fl_title_erea"));
        contentArea = (FrameLayout) findViewById(RId("fl_main_content"));

        // Find the original components.
        titleView = (TextView) contentView.findViewById(RId("tv_check_result_title"));
        if (titleView != null) {
            // Detaching is required because a view that still has a parent cannot be added to
            // titleArea or contentArea; addView would throw IllegalStateException.
            contentView.removeView(titleView);
        }
        messageView =
                (TextView) contentView.findViewById(RId("tv_check_result_message"));
        if (messageView != null) {
            contentView.removeView(messageView);
        }
        indicatorLayout = (ViewGroup) contentView.findViewById(RId("ll_upgrade_indicator"));
        if (indicatorLayout != null) {
            percentageText = (TextView) indicatorLayout.findViewById(RId("tv_upgrade_percentage"));
            // A placeholder shown until the first updateProgress call replaces it.
            percentageText.setText("%0");
            progressBar = (ProgressBar) indicatorLayout.findViewById(RId("pgb_upgrade_percentage"));
            contentView.removeView(indicatorLayout);
        }
    }

    /**
     * A null title hides the title area and separator. Any other title puts titleView into the
     * area in place of whatever it held.
     */
    public void setTitle(CharSequence title) {
        ImageView separator = (ImageView) findViewById(RId("iv_separator"));
        if (titleView != null && titleArea != null) {
            if (title != null) {
                titleView.setText(title);
                titleArea.setVisibility(View.VISIBLE);
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                // Remove any view.
                titleArea.removeAllViews();
                titleArea.addView(titleView);
            } else {
                titleArea.setVisibility(View.GONE);
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setMessage(CharSequence message) {
        if (messageView != null && contentArea != null) {
            if (message != null) {
                messageView.setText(message);
                // Remove any view.
                contentArea.removeAllViews();

                contentArea.addView(messageView);
            } else {
                titleArea.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the content area with the given view. The view must have no parent, which initViews
     * ensures for the indicator.
     */
    private void showView(View view) {
        if (contentArea != null) {
            // Remove any view.
            contentArea.removeAllViews();
            contentArea.addView(view);
        }
    }

    /**
     * Only BUTTON_NEGATIVE and BUTTON_POSITIVE are accepted. Null or empty text hides the button
     * and attaches no listener.
     */
    public void setButton(int which, CharSequence text, final OnClickListener listener) {
        if (BUTTON_NEGATIVE != which && BUTTON_POSITIVE != which) {
            throw new IllegalArgumentException("The buttong with no " + which
                    + " is not support.");
        }

        LinearLayout btnContainer = (LinearLayout) findViewById(RId("ll_btns_container"));
        Button negative = (Button) findViewById(RId("btn_negative"));
        Button positive = (Button) findViewById(RId("btn_positive"));

        Button button = null;
        switch (which) {
            case BUTTON_NEGATIVE:
                button = negative;
                break;
            case BUTTON_POSITIVE:
                button = positive;
        }

        if (btnContainer != null && button != null) {
            boolean supportSet = !TextUtils.isEmpty(text);
            if (supportSet) {
                btnContainer.setVisibility(View.VISIBLE);

                // Set and override the given text.
                button.setText(text);
                button.setVisibility(View.VISIBLE);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands this dialog and the button constant to the listener, so handlers
                        // can close it via dialog.dismiss().
                        listener.onClick(UpgradeDialog.this, which);
                    }
                });
            } else {
                // Hide
                button.setVisibility(View.GONE);
            }
        }

        // The whole bar is hidden only when both buttons are found and neither is visible, for
        // example after both were given empty text.
        if (negative != null && negative.getVisibility() != View.VISIBLE &&
                positive != null && positive.getVisibility() != View.VISIBLE &&
                btnContainer != null) {
            btnContainer.setVisibility(View.GONE);
        }
    }

    // Starts the installation and closes the dialog.
    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            installer.install();
            dialog.dismiss();
        }
    };

    // Starts the download.
    DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            installer.download();
        }
    };

    public void showCircumstance(IabResult result) {
        // show() comes first because it triggers onCreate, which builds the views that the setters
        // below look up.
        show();

        int error = result.getCode();

        String title = null, message = null, positive = null;
        OnClickListener positiveListener = null;
        // Codes 7 and 8 share the same texts. Code 7's button calls installer.install() and closes
        // the dialog, while codes 8 and 9 call installer.download() and keep the dialog open.
        switch (error) {
            case 7:
                title = "m4399_rec_iab_install_title";
                message = "m4399_rec_iab_apk_not_installed";
                positive = "m4399_rec_iab_intall_now";
                positiveListener = confirmListener;
                break;
            case 9:
                title = "m4399_rec_iab_upgrade_title";
                message = "m4399_rec_iab_apk_version_outdate";
                positive = "m4399_rec_iab_upgrade_now";
                positiveListener = actionListener;
                break;
            case 8:
                title = "m4399_rec_iab_install_title";
                message = "m4399_rec_iab_apk_not_installed";
                positive = "m4399_rec_iab_intall_now";
                positiveListener = actionListener;
                break;
            default:
                FtnnLog.e("", "Unknown circunstance: " + error);
                break;
        }

        setTitle(getString(title));
        setMessage(getString(message));
        setButton(BUTTON_NEGATIVE, getString("m4399_rec_iab_cancel_upgrade"), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The positive button's text and listener come from the switch branch above.
        setButton(BUTTON_POSITIVE, getString(positive), positiveListener);
    }

    public void showDownloading() {
        // Hides the title and separator while the progress indicator is shown.
        setTitle(null);

        // Swaps the message out of the content area for the progress bar and percentage text.
        showView(indicatorLayout);
        setButton(BUTTON_NEGATIVE, getString("m4399_rec_iab_cancel_upgrade"),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        installer.cancel();
                        dialog.dismiss();
                    }
                });
        // Null text hides the positive button, so the empty listener is never attached.
        setButton(BUTTON_POSITIVE, null, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    public void updateProgress(int current, int total) {
        // Multiplies before dividing to keep integer precision, e.g. 512 of 2048 gives 25; in long,
        // so large downloads do not overflow. A total of zero throws ArithmeticException.
        int percentage = (int) (100L * current / total);
        FtnnLog.v("", percentage);
        // Fix or set the values out of range.
        if (percentage > 100) {
            percentage = 100;
        }
        // Show the percentage.
        updatePercentage(percentage);
        // Update the progress bar.
        applyProgress(percentage);
    }

    private void updatePercentage(int percentage) {
        if (percentageText != null) {
            // Locale.CHINA fixes number formatting regardless of the device locale. The resource
            // string must hold a format specifier that takes one int.
            String text = String.format(Locale.CHINA,
                    getString("m4399_rec_iab_download_percentage"), percentage);
            percentageText.setText(text);
        }
    }

    private void applyProgress(int percentage) {
        if (progressBar != null) {
            // Receives the same percentage shown in the text, after the cap applied in
            // updateProgress.
            progressBar.setProgress(percentage);
        }
    }

    public void completeUpgrade() {
        // Closes the dialog, then hands control to the installer to install the module.
        dismiss();
        installer.install();
    }

    /**
     * Replaces the title, content and buttons so the dialog offers close or retry after a failure.
     */
    public void onError(String errorMsg) {
        setTitle(getString("m4399_rec_iab_error_title"));

        setMessage(errorMsg);

        setButton(BUTTON_NEGATIVE, getString("m4399_rec_iab_close_dialog"), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        setButton(BUTTON_POSITIVE, getString("m4399_rec_iab_retry_download"), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry leaves the dialog open; switching it back to progress mode is left to the
                // installer.
                installer.retry();
            }
        });
    }

    /**
     * Looks up a string resource by its name rather than by a generated id.
     */
    private String getString(String key) {
        return FtnnRes.RStringStr(key);
    }

    /**
     * Resolves a view id by name, which all findViewById calls in this class rely on.
     */
    private int RId(String key) {
        return FtnnRes.RId(key);
    }
}
