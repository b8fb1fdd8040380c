/*
 * Full-screen translucent dialog that loads the help URL from a string resource into a WebView.
 */
package cn.m4399.recharge.ui.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * The help page of the pay center.
 */
public class FtnnHelpWebDialog extends DialogFragment {

    public static FtnnHelpWebDialog newInstance() {
        return new FtnnHelpWebDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because a DialogFragment's style must be in place before its dialog is
        // built.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(FtnnRes.RLayout("m4399_rec_page_pay_web"), container, false);
        WebView webView = (WebView) rootView.findViewById(FtnnRes.RId("pay_webview"));
        // A plain WebViewClient keeps pages the help site links to inside this WebView instead of
        // handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(FtnnRes.RStringStr("m4399_rec_help_url"));
        return rootView;
    }
}
