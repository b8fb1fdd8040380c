package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.recharge.provider.PayConfigLoader;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stub.PayServer;

import com.alipay.sdk.app.PayTask;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppPayTest extends SdkTestBase {

    /**
     * The listener entry expected for an in-process result: the code, a space, then the message
     * shown on the result page.
     */
    private static final String IN_PROCESS = "9001 订单已提交，正在处理中";
    private static final String HINT = "温馨提示：如有疑问请联系客服";

    @Test
    public void weChatPageLaunchesWeChatAndReportsInProcessOnReturn() {
        WebView web = openWeChatPage();
        String order = PayServer.lastOrder();
        // Tapping this item sends pay type 54 with the order request.
        assertEquals("54", PayServer.lastParams().get("pay_type"));
        assertEquals("http://m.paycenter.example/pay/wx_h5.php?order=" + order, shadowOf(web).getLastLoadedUrl());
        assertEquals("http://pay.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));

        // The pay page leads to weixin://, which the WebView cannot load.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "weixin://wap/pay?prepayid=" + order, null);
        client.onReceivedError(web, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unknown scheme", "weixin://wap/pay?prepayid=" + order);
        assertEquals("weixin://wap/pay?prepayid=" + order, shadowOf(center).getNextStartedActivity().getDataString());
        assertTrue(heard.isEmpty());

        // Back from WeChat.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(center);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(center);
        // idle runs the work posted on resume. After it the dialog must be gone and exactly one
        // in-process result heard.
        idle();
        assertNull(center.getSupportFragmentManager().findFragmentByTag("WechatPayWebDialog"));
        assertResult(order, "订单已提交，正在处理中", HINT);
        assertEquals(Collections.singletonList(IN_PROCESS), heard);
    }

    @Test
    public void weChatPageEndsOnTheInfoPageALoadErrorOrNoAppForWeixin() {
        WebView web = openWeChatPage();
        assertBadCertificateCancels(web);
        // Reaching the pay_info_display page ends the page flow with the system-error result.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://m.paycenter.example/pay/pay_info_display.php?order=1", null);
        idle();
        assertResult(PayServer.lastOrder(), "系统异常", HINT);

        web = openWeChatPage();
        // A host lookup error on an ordinary http URL is reported as failing to open WeChat, code
        // 7001.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://wx.pay.example/");
        idle();
        assertResult(PayServer.lastOrder(), "微信支付失败，无法打开微信", HINT);

        // WeChat is there, but nothing opens the pay page's weixin:// link.
        web = openWeChatPage();
        // From here startActivity throws when nothing resolves the intent, so the failed hand-off
        // must end in code 7001 rather than an exception.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unknown scheme", "weixin://wap/pay?prepayid=1");
        idle();
        assertResult(PayServer.lastOrder(), "微信支付失败，无法打开微信", HINT);
        // Three pages were opened in this test, so exactly three results are heard, in this order.
        assertEquals(Arrays.asList("4000 系统异常", "7001 微信支付失败，无法打开微信", "7001 微信支付失败，无法打开微信"), heard);
    }

    @Test
    public void weChatMustBeInstalledAndOpenWeixin() {
        openCenter(params("10", "100金币"));
        tapPayItem("微信支付");
        click("goto_pay");
        // Without the package, the center only shows a toast and makes no order.
        assertEquals("请安装或更新微信后再试", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        install("com.tencent.mm", null);
        click("goto_pay");
        assertEquals("请安装或更新微信后再试", ShadowToast.getTextOfLatestToast());
        assertNull(PayServer.lastOrder());

        install("com.tencent.mm", "weixin://");
        // The stub now refuses type 54. The refusal arrives after the order request on a
        // background thread, so the result is polled for, and it has no order number.
        PayServer.refuse(54);
        click("goto_pay");
        waitFor(() -> !heard.isEmpty());
        assertResult(null, "订单被服务器拒绝", null);
    }

    @Test
    public void suspendedChannelShowsItsNotice() throws Exception {
        install("com.tencent.mm", "weixin://");
        RechargeCenter.recharge(game, params("10", "100金币"));
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        // The loaded config is edited after the start was requested but before the activity is
        // built, so the 54 channel reads status 0 when its item is tapped.
        PayConfigLoader.getInstance().getConfig().getJSONObject("54").put("status", 0);
        center = Robolectric.buildActivity(RechargeActivity.class, started[0]).setup().get();
        idle();
        tapPayItem("微信支付");
        click("goto_pay");

        // The notice is shown in the content frame of a dialog, and no order is requested.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        FrameLayout content = (FrameLayout) dialog.findViewById(FtnnRes.RId("base_dialog_main_content"));
        assertEquals("微信支付正在维护中，请选择其他支付方式", ((TextView) content.getChildAt(0)).getText().toString());
        assertNull(PayServer.lastOrder());
    }

    @Test
    public void qqWalletOpensTheOrderUrlAndReportsInProcessTwoSecondsLater() {
        install("com.tencent.mobileqq", "mqqapi://");
        openCenter(params("10", "100金币"));
        tapPayItem("QQ钱包");
        click("goto_pay");
        Intent[] started = new Intent[1];
        // The hand-off comes after an order request on a background thread, so the started
        // activity is polled for.
        waitFor(() -> (started[0] = shadowOf(center).getNextStartedActivity()) != null);
        String order = PayServer.lastOrder();
        assertEquals("39", PayServer.lastParams().get("pay_type"));
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("mqqapi://forward/url?src_type=web&porder=" + order, started[0].getDataString());

        // The in-process result is posted with a two-second delay: after 1.9 s nothing is heard,
        // and after another 0.1 s it is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertResult(order, "订单已提交，正在处理中", HINT);
        assertEquals(Collections.singletonList(IN_PROCESS), heard);
    }

    @Test
    public void qqWalletRefusesWithoutQqOrWithABadOrderAnswer() {
        openCenter(params("10", "100金币"));
        tapPayItem("QQ钱包");
        click("goto_pay");
        assertEquals("请安装或更新QQ后再试", ShadowToast.getTextOfLatestToast());
        assertNull(PayServer.lastOrder());

        install("com.tencent.mobileqq", "mqqapi://");
        // The stub answers with an http URL instead of an mqqapi one. The center then shows a
        // toast, starts nothing and reports nothing to the listener.
        PayServer.answerUrl(39, "http://m.paycenter.example/pay/qq.php");
        click("goto_pay");
        waitFor(() -> "下单失败（与服务器通信出错）".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(center).getNextStartedActivity());

        PayServer.refuse(39);
        click("goto_pay");
        waitFor(() -> !heard.isEmpty());
        assertResult(null, "订单被服务器拒绝", null);
        // Code 5006 is the refusal. The earlier bad-answer case added no entry to heard.
        assertEquals(Collections.singletonList("5006 订单被服务器拒绝"), heard);
    }

    @Test
    public void alipayPaysThroughPayTask() {
        // Queues the status the fake PayTask returns next. 9000 ends in success with no hint.
        PayTask.answerNext("9000", "");
        openAlipay();
        waitFor(() -> !heard.isEmpty());
        assertEquals("77", PayServer.lastParams().get("pay_type"));
        assertEquals("测试游戏", PayServer.lastParams().get("body"));
        assertResult(PayServer.lastOrder(), "支付成功", null);
        assertEquals(Collections.singletonList("9000 支付成功"), heard);
    }

    @Test
    public void alipayCancelRemovesTheOrderAndOtherStatusFailsWithMemo() {
        // Nothing is queued here, and the test expects a cancel: code 6001, the center finishing
        // and the stored order removed.
        openAlipay();
        waitFor(() -> !heard.isEmpty());
        assertEquals(Collections.singletonList("6001 用户取消了支付"), heard);
        assertTrue(center.isFinishing());
        assertNull(storedOrder(PayServer.lastOrder()));

        // Any other status fails with the memo as the message, and the order stays stored.
        PayTask.answerNext("4000", "系统繁忙");
        openAlipay();
        waitFor(() -> heard.size() == 2);
        assertResult(PayServer.lastOrder(), "系统繁忙", null);
        assertNotNull(storedOrder(PayServer.lastOrder()));

        // A refused order gives 5006, and the order check is skipped.
        PayServer.refuse(77);
        openAlipay();
        waitFor(() -> heard.size() == 3);
        assertResult(null, "订单被服务器拒绝", null);
        assertEquals(Arrays.asList("6001 用户取消了支付", "4000 系统繁忙", "5006 订单被服务器拒绝"), heard);
    }

    /** Installs the app; with a scheme, the app also opens URLs of that scheme. */
    private void install(String packageName, String scheme) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(game.getPackageManager()).installPackage(info);
        // Without a scheme only the package is installed, which the pay checks treat the same as
        // not installed.
        if (scheme != null) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = packageName;
            resolve.activityInfo.name = packageName + ".Entry";
            Intent intent = new Intent();
            intent.setData(Uri.parse(scheme));
            shadowOf(game.getPackageManager()).addResolveInfoForIntent(intent, resolve);
        }
    }

    /** Opens WeChat pay with WeChat installed, and returns the pay dialog's WebView. */
    private WebView openWeChatPage() {
        install("com.tencent.mm", "weixin://");
        openCenter(params("10", "100金币"));
        tapPayItem("微信支付");
        click("goto_pay");
        // The dialog is added after the order request returns on a worker thread, so it is polled
        // for by its tag.
        waitFor(() -> center.getSupportFragmentManager().findFragmentByTag("WechatPayWebDialog") != null);
        DialogFragment dialog = (DialogFragment) center.getSupportFragmentManager().findFragmentByTag("WechatPayWebDialog");
        return (WebView) dialog.getView().findViewById(FtnnRes.RId("pay_webview"));
    }

    private void openAlipay() {
        openCenter(params("10", "100金币"));
        tapPayItem("支付宝");
        click("goto_pay");
    }

    /**
     * pay_result must end with a space and the message. Order and hint are checked only when
     * given, since a refused order has no order number and some results have no hint.
     */
    private void assertResult(String order, String message, String hint) {
        assertTrue(text("pay_result"), text("pay_result").endsWith(" " + message));
        if (order != null) {
            assertTrue(text("pay_eorder"), text("pay_eorder").contains(order));
        }
        if (hint != null) {
            assertTrue(text("warm_tip"), text("warm_tip").contains(hint));
        }
    }
}
