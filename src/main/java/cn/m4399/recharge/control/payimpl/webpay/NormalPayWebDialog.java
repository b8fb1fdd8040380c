/*
 * Hosts a general web payment page in a dialog fragment and reports an error, success or cancel
 * through a WebPayCallback. newInstance packs the URL into the arguments, and setCallback must be
 * set before the page loads. PayWebClient keeps the WebView hidden behind one reusable progress
 * dialog until each load finishes. It maps URLs containing the error marker to code 4000 and those
 * containing "ac=display" to success. The fragment stays cancelable, and it catches the back key
 * to ask for confirmation before reporting a cancel. The WebView also gets settings for storage,
 * file access and mixed content.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.common.BaseDialog;
import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.WebPayCallback;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class NormalPayWebDialog extends DialogFragment {

    private boolean finished = false;
    private WebPayCallback callback;
    private ProgressDialog progressDialog;
    private View rootView;

    /**
     * Passing values through arguments lets them survive the fragment being recreated;
     * setupWebView reads the URL back under "url".
     */
    public static NormalPayWebDialog newInstance(boolean isCard, String url) {
        Bundle args = new Bundle();
        args.putBoolean("card_type", isCard);
        args.putString("url", url);

        NormalPayWebDialog fragment = new NormalPayWebDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(FtnnRes.RLayout("m4399_rec_page_pay_web"), container, false);
        // Built once here and reused: onPageStarted shows it and onPageFinished only hides it, so
        // every navigation inside the page shows the same dialog.
        progressDialog = new ProgressDialog(getActivity(), FtnnRes.RStringStr("m4399_rec_on_opening_web"));
        setupWebView();

        // Listen to the back press event, and then close dialog and notify to cancel the progress.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the release of a back press that is not a repeat counts, so one press opens
                // one prompt. Once finished is set, the key falls through to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && event.getRepeatCount() == 0 && !finished) {
                    new BaseDialog.Builder(getActivity())
                            .setTitle(FtnnRes.RStringStr("m4399_rec_pay_web_promot"))
                            .setCancelable(false)
                            .setMessage(FtnnRes.RStringStr("m4399_rec_pay_web_message"))
                            .setNegativeButton(FtnnRes.RStringStr("m4399_rec_pay_web_cancel"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface di, int i) {
                                            di.dismiss();
                                        }
                                    })
                            .setPositiveButton(FtnnRes.RStringStr("m4399_rec_pay_web_ok"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface di, int i) {
                                            // Confirming closes the prompt, cancels the fragment's
                                            // dialog and reports the cancel. It then sets finished
                                            // so that a later onCancel stays silent.
                                            di.dismiss();
                                            dialog.cancel();

                                            // Notify to cancel.
                                            callback.onCancel();
                                            finished = true;
                                        }
                                    })
                            .create().show();
                    // Returning true consumes the back key, so the dialog is not cancelled
                    // directly without the prompt.
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Covers any cancellation other than the confirmed back press, and stays silent once a
        // result or a cancel has been reported.
        if (!finished) callback.onCancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismisses the progress dialog even when it was only hidden, so it does not outlive the
        // fragment's view.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void setCallback(WebPayCallback callback) {
        this.callback = callback;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void setupWebView() {
        WebView webView = (WebView) rootView.findViewById(FtnnRes.RId("pay_webview"));
        WebSettings webSettings = webView.getSettings();
        // Be sure to enable the support for web page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // DOM storage, file access and app cache widen what the hosted page may use, and scripts
        // may open windows on their own.
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        // setMixedContentMode exists only from API 21, hence the SDK_INT > 20 check. ALWAYS_ALLOW
        // lets an HTTPS page load plain-HTTP resources.
        if (Build.VERSION.SDK_INT > 20) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new PayWebClient());
        webView.setVisibility(View.INVISIBLE);

        webView.loadUrl(getArguments().getString("url"));
    }

    private class PayWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            FtnnLog.v("onPageStarted: " + url);
            if (finished) {
                finishPay(view);
                return;
            }

            // The error marker is tested before the success marker, so a URL containing both
            // reports error 4000.
            if (hasKeyword(url, "pay_info_display.php")) {
                int errCode = 4000;
                callback.onError(errCode, PayResult.getResultMessage(getActivity(), errCode));

                finishPay(view);
            } else if (hasKeyword(url, "ac=display")) {
                callback.onSuccess(url);

                finishPay(view);
            } else
                // 显示进度条
                progressDialog.show();
        }

        private void finishPay(WebView view) {
            view.stopLoading();
            // The field is set to null only if the dialog was showing. A hidden dialog stays
            // referenced and is dismissed later in onDestroyView.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            dismiss();
            finished = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The page becomes visible only after its load finishes. hide keeps the progress
            // dialog for reuse on the next page start.
            view.setVisibility(View.VISIBLE);
            if (progressDialog != null)
                progressDialog.hide();
            view.requestFocus();
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Both buttons call handler.cancel(), so a page with a certificate error is not loaded
            // either way. The dialog only shows the primary error code.
            new AlertDialog.Builder(view.getContext())
                    .setTitle(FtnnRes.RStringStr("m4399_ope_ssl_error"))
                    .setMessage(FtnnRes.RStringStr("m4399_ope_ssl_error_code") + error.getPrimaryError())
                    .setPositiveButton(FtnnRes.RStringStr("m4399_ope_continue"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                }
                            })
                    .setNegativeButton(FtnnRes.RStringStr("m4399_ope_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    })
                    .create().show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Load errors report 7001 with the page-loading failure text and end the payment.
            callback.onError(7001, FtnnRes.RStringStr("m4399_rec_result_error_load_wap"));

            finishPay(view);
        }
    }

    private boolean hasKeyword(String url, String keyword) {
        return StringUtils.hasKeyword(url, keyword);
    }

}
