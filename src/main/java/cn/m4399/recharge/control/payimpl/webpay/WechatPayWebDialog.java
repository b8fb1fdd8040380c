package cn.m4399.recharge.control.payimpl.webpay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class WechatPayWebDialog extends DialogFragment {

    /**
     * launchedWeixin and weixinUrl carry the result of the intent launch in onReceivedError over
     * to onResume.
     */
    private boolean finished = false, launchedWeixin;
    private WebPayCallback callback;
    private ProgressDialog progressDialog;
    private View rootView;
    private String weixinUrl;

    public static WechatPayWebDialog newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);

        WechatPayWebDialog fragment = new WechatPayWebDialog();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        // Not cancelable, so a back press cannot cancel the payment while it waits for the
        // external app.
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
        // A cancel arriving after finishPay is not reported, so the callback never sees both a
        // result and a cancel from this path.
        if (!finished) callback.onCancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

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
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webView.setWebViewClient(new PayWebClient());
        webView.setVisibility(View.INVISIBLE);

        Map<String, String> extraHeaders = new HashMap<String, String>();
        // The first page request carries a Referer header.
        extraHeaders.put("Referer", "http://pay.example");
        webView.loadUrl(getArguments().getString("url"), extraHeaders);
    }

    private class PayWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (finished) {
                finishPay(view);
                return;
            }

            if (hasKeyword(url, "pay_info_display.php")) {
                int errCode = 4000;
                callback.onError(errCode, PayResult.getResultMessage(getActivity(), errCode));

                finishPay(view);
            } else if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(getActivity(),
                        FtnnRes.RStringStr("m4399_rec_launching_wxapp"));
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Both buttons call handler.cancel(), so a page with a certificate error is not loaded
            // either way.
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

            if (failingUrl.startsWith("weixin://")) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(failingUrl));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the scheme, so the payment ends with 7001 and launchedWeixin
                    // stays false.
                    callback.onError(7001, FtnnRes.RStringStr("m4399_rec_wx_pay_failed_miss_protocol"));
                    finishPay(view);
                    return;
                }
                // Finish only when the weixin launched successfully.
                weixinUrl = failingUrl;
                launchedWeixin = true;
            } else {
                callback.onError(7001, FtnnRes.RStringStr("m4399_rec_wx_pay_failed_miss_protocol"));

                finishPay(view);
            }
        }

        /**
         * Stops loading, drops the progress dialog and dismisses the fragment. finished then makes
         * any later page start stop at once.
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

    @Override
    public void onResume() {
        super.onResume();

        if (launchedWeixin) {
            // Close dialog, then...
            dismiss();
            // Report for success.
            callback.onSuccess(weixinUrl);
        }
    }
}
