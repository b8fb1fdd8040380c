/*
 * Shows a payment page in a WebView inside a full-screen dialog fragment that the user cannot
 * cancel, and reports the outcome through a WebPayCallback. The URL is read from the fragment
 * arguments under "url", and setCallback must be called before the page loads, because each
 * outcome calls the callback. PayWebClient checks every page start. A URL with the error-page
 * marker reports code 4000, one containing "ac=display" reports success with that URL, and
 * anything else shows a progress dialog. finishPay sets the finished flag, after which later page
 * starts only stop loading and onCancel stays silent.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.WebPayCallback;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class CardPayWebDialog extends DialogFragment {

    /**
     * Set by finishPay once a result has gone to the callback; read by onPageStarted and onCancel.
     */
    private boolean finished = false;
    private WebPayCallback callback;
    private ProgressDialog progressDialog;
    private View rootView;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent no-title theme lets the dialog cover the screen without a frame;
        // setCancelable(false) keeps back presses and outside touches from cancelling it.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(FtnnRes.RLayout("m4399_rec_page_pay_web"), container, false);
        progressDialog = new ProgressDialog(getActivity());
        setupWebView();
        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel that arrives after finishPay is not reported, so the callback never sees both a
        // result and a cancel from this path.
        if (!finished) callback.onCancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the progress dialog together with the fragment's view so it does not outlive it.
        if (progressDialog != null) progressDialog.dismiss();
    }

    public void setCallback(WebPayCallback callback) {
        this.callback = callback;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void setupWebView() {
        WebView webView = (WebView) rootView.findViewById(FtnnRes.RId("pay_webview"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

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

            // The error marker is tested before the success marker, so a URL containing both is
            // reported as error 4000.
            if (hasKeyword(url, "pay_info_display.php")) {
                int errCode = 4000;
                callback.onError(errCode, PayResult.getResultMessage(getActivity(), errCode));

                finishPay(view);
            } else if (hasKeyword(url, "ac=display")) {
                callback.onSuccess(url);

                finishPay(view);
            } else
                // 显示进度条
                if (progressDialog != null && !progressDialog.isShowing()) {
                    // ProgressDialog.show returns a new dialog that replaces the one built in
                    // onCreateView. After finishPay sets the field to null, the null check stops
                    // any new one from being shown.
                    progressDialog = ProgressDialog.show(getActivity(),
                            FtnnRes.RStringStr("m4399_rec_on_recharging"));
                }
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
            // Any load error ends the payment with code 7001 and the online-payment failure text.
            callback.onError(7001, FtnnRes.RStringStr("m4399_rec_result_failed_pay_online"));
            finishPay(view);
        }

        /**
         * Stops loading, closes and drops the progress dialog and dismisses the fragment. It then
         * sets finished so that later page starts return at once.
         */
        private void finishPay(WebView webView) {
            webView.stopLoading();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            dismiss();
            finished = true;
        }
    }

    private boolean hasKeyword(String url, String keyword) {
        return StringUtils.hasKeyword(url, keyword);
    }
}
