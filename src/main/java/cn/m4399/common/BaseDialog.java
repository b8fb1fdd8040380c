/*
 * Builds a dialog from a layout with a title area, a main content area, an optional separator and
 * up to two buttons, filled from a BuildParams record. Builder collects text, views, listeners,
 * style and the cancel flag into that record, fills in the default layout and style in create, and
 * passes the record to the constructor. The constructor only inflates a second layout that holds
 * the default title and message TextViews. onCreate sets the content view, finds the title and
 * content areas and then runs apply. apply moves the default TextViews or the caller's own views
 * into those areas and binds or hides the buttons, so the areas must be found before apply runs.
 */
package cn.m4399.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class BaseDialog extends Dialog {

    /**
     * Holds the inflated default-sections layout, not the dialog's content view; setTitle and
     * setMessage take their TextViews from here and move them into the content view.
     */
    protected LinearLayout              rootView;
    /**
     * Found in onCreate and null until then, which makes setTitle and setMessage return without
     * change if called earlier.
     */
    protected FrameLayout               titleArea;
    protected FrameLayout               mainContent;
    protected BuildParams               params;

    /**
     * Uses params.styleId as the dialog theme, so Builder.create must resolve it first; cancelable
     * defaults to false in BuildParams, so a dialog built without setCancelable(true) cannot be
     * cancelled.
     */
    protected BaseDialog(Context context, BuildParams params) {
        super(context, params.styleId);
        this.params = params;
        rootView = (LinearLayout) LayoutInflater.from(context)
                .inflate(FtnnRes.RLayout("m4399_com_base_dialog_default_sections"), null, false);
        setCancelable(params.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This local view shadows the rootView field and is only used in the sized case; the field
        // keeps the default-sections layout that setTitle and setMessage read from.
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(getContext()).inflate(params.layoutId, null, false);
        if (params.size != null) {
            // Pair.first is the width and second the height, so a size of (MATCH_PARENT,
            // WRAP_CONTENT) stretches the content across and fits it vertically.
            setContentView(rootView, new ViewGroup.LayoutParams(params.size.first, params.size.second));
        } else {
            // Without a size the framework inflates the layout again and uses its own root layout
            // params.
            setContentView(params.layoutId);
        }
        // Looked up only after setContentView, since findViewById searches the dialog's window
        // content; these ids must exist in params.layoutId.
        titleArea = (FrameLayout) findViewById(resIdOf("base_dialog_title_erea"));
        mainContent = (FrameLayout) findViewById(resIdOf("base_dialog_main_content"));
        // Must follow the lookups above, because setupTitle and setupContent add views to
        // titleArea and mainContent directly.
        apply();
    }

    /**
     * Overrides Dialog.setTitle, so the text goes into the layout's title area, not the window
     * title. The default TextView is detached from rootView and added to titleArea; once moved it
     * is no longer found under rootView, so a second call returns without changing the text. Null
     * text, a missing view or a call before onCreate also return early.
     */
    public void setTitle(CharSequence text) {
        TextView textView = (TextView) rootView.findViewById(resIdOf("base_dialog_default_title"));
        if (text == null || textView == null || titleArea == null) {
            return;
        }
        textView.setText(text);
        // A view can have only one parent, so it must leave rootView before addView, which would
        // otherwise throw IllegalStateException.
        rootView.removeView(textView);
        titleArea.addView(textView);
    }

    /**
     * Moves the default message TextView into mainContent in the same way as setTitle; a null
     * messageText coming from setupContent leaves mainContent empty.
     */
    public void setMessage(CharSequence text) {
        TextView textView = (TextView) rootView.findViewById(resIdOf("base_dialog_default_content"));
        if (text == null || textView == null || mainContent == null) {
            return;
        }
        textView.setText(text);
        rootView.removeView(textView);
        mainContent.addView(textView);
    }

    protected void apply() {
        if (params == null) {
            return;
        }
        setupTitle();
        setupContent();
        setupButtons();
    }

    private void setupContent() {
        if (params.messageView != null) {
            mainContent.addView(params.messageView);
        } else {
            setMessage(params.messageText);
        }
    }

    /**
     * A custom title view wins over title text; with neither, the whole title area and the
     * separator are hidden.
     */
    private void setupTitle() {
        if (params.titleView != null) {
            titleArea.addView(params.titleView);
        } else if (params.titleText != null) {
            setTitle(params.titleText);
        } else {
            titleArea.setVisibility(View.GONE);
            // Hide separator
            ImageView separator = (ImageView) findViewById(resIdOf("base_dialog_separator"));
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
        }
    }

    private void setupButtons() {
        // A button is shown only when its text is set; a listener without text does not show it.
        boolean hasPositive = params.positiveText != null;
        boolean hasNegative = params.negativeText != null;
        Button button = (Button) findViewById(resIdOf("base_dialog_right_btn"));
        if (button != null) {
            if (hasPositive) {
                button.setText(params.positiveText);
                // Without a listener the button is shown, but a click does nothing, not even
                // dismiss, since no click handler is set.
                if (params.positiveListener != null) {
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The listener receives this dialog and BUTTON_POSITIVE and must
                            // dismiss the dialog itself if that is wanted.
                            params.positiveListener.onClick(BaseDialog.this, BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                button.setVisibility(View.GONE);
            }
        }

        // The left button carries the negative action and the right one the positive.
        button = (Button) findViewById(resIdOf("base_dialog_left_btn"));
        if (button != null) {
            if (hasNegative) {
                button.setText(params.negativeText);
                if (params.negativeListener != null) {
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            params.negativeListener.onClick(BaseDialog.this, BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                button.setVisibility(View.GONE);
            }
        }

        // With neither button, the container is hidden as well, so no empty row remains.
        if (!hasNegative && !hasPositive) {
            LinearLayout buttonsContainer = (LinearLayout) findViewById(resIdOf("base_dialog_ll_btns_container"));
            if (buttonsContainer != null) {
                buttonsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves a view id by name through FtnnRes; findViewById returns null for an id absent from
     * the layout, which is why callers check for null.
     */
    private int resIdOf(String name) {
        return FtnnRes.RId(name);
    }

    public static class Builder {

        public final BuildParams params;

        public Builder(Context context) {
            // Any Context that is not an Activity fails here, before a params record exists.
            if (!(context instanceof Activity)) {
                throw new IllegalArgumentException("Only Activit context can be used to create BaseDialog");
            }
            params = new BuildParams(context);
        }

        public Builder setStyle(int styleId) {
            params.styleId = styleId;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            params.titleText = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            params.messageText = message;
            return this;
        }

        /**
         * A custom view takes precedence over message text in setupContent; only one of the two is
         * shown.
         */
        public Builder setCustomView(View view) {
            params.messageView = view;
            return this;
        }

        /**
         * Null text hides this button even when a listener is given.
         */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.positiveText = text;
            params.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.negativeText = text;
            params.negativeListener = listener;
            return this;
        }

        /**
         * layoutId and styleId start at 0 and no Builder method sets layoutId, so the defaults are
         * filled in here. The dialog shares this params object, so Builder calls made after create
         * still take effect until apply reads them in onCreate.
         */
        public BaseDialog create() {
            if (params.layoutId <= 0) {
                params.layoutId = FtnnRes.RLayout("m4399_com_base_dialog");
            }
            if (params.styleId <= 0) {
                params.styleId = FtnnRes.RStyle("m4399BaseDialogStyle");
            }

            return new BaseDialog(params.context, params);
        }
    }

    /**
     * Mutable record shared by the Builder and the dialog it creates; no Builder method sets size
     * or titleView, so through the Builder they stay null.
     */
    private static class BuildParams {

        public int                                  layoutId, styleId;
        public Pair<Integer, Integer>               size;
        public Context                              context;
        public View                                 titleView, messageView;
        public CharSequence                         titleText, messageText;
        public CharSequence                         positiveText, negativeText;
        public DialogInterface.OnClickListener      positiveListener, negativeListener;
        public boolean                              cancelable;

        public BuildParams(Context context) {
            this.context = context;
        }

        @Override
        public String toString() {
            // Lists only the flag and the texts; views and listeners are left out.
            return "BuildParams [mCancelable=" + cancelable + ", mTitleText=" + titleText + ", mMessage=" + messageText
                    + ", mPositiveButtonText=" + positiveText + ", mNegativeButtonText=" + negativeText + "]";
        }
    }
}
