/*
 * Tests web pay and card pay. pay() presses goto_pay and waits for the NormalPayWebDialog
 * fragment, and visit plays that page reaching a URL, so the SDK's URL handling decides the
 * result. A display URL for an order the stub server marks paid gives success. A display URL with
 * a msg value gives a failure or a delayed-card result. Other pages, and load errors, close the
 * pay page with an error. A back press followed by confirm removes the order from history. The
 * card items are checked for input rules, listed amounts and types, and a mark that the server
 * checks before ordering.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.m4399.recharge.model.CardItem;
import cn.m4399.recharge.ui.widget.FtnnHelpWebDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stub.PayServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAndCardPayTest extends SdkTestBase {

    @After
    public void resetExcess() {
        // Excess support is a shared setting that two tests here turn on.
        RechargeSettings.getSettings().setSupportExcess(false);
    }

    @Test
    public void tenpayPaidShowsResultPageWithHelpAndCall() {
        openCenter(params("10", "100金币"));
        tapPayItem("财付通");
        pay();
        String porder = PayServer.lastOrder();
        assertEquals("76", PayServer.lastParams().get("pay_type"));
        // The order is already in history with state id 3 while the page is open, before any
        // result.
        assertEquals(3, storedOrder(porder).getState().getId());

        PayServer.setPaid(porder);
        // Reaching a display URL closes the pay page and opens the result page.
        visit(display(porder, ""));
        assertNull(payPage());
        assertTrue(text("pay_result").endsWith("支付成功"));
        assertEquals(List.of("9000 支付成功"), heard);
        assertEquals(porder, text("pay_eorder"));
        // The identity line holds the account and the server from params, separated by whitespace.
        assertTrue(text("pay_identity").matches("账号：player\\s+区服：s1"));
        // Hidden on success; the unpaid and delayed-card results show it.
        assertEquals(View.GONE, view("warm_tip").getVisibility());

        // The help link opens a help web dialog on a fixed help page.
        click("sdk_help_link");
        FtnnHelpWebDialog help = (FtnnHelpWebDialog) center.getSupportFragmentManager().findFragmentByTag("HelpWebDialog");
        WebView helpPage = (WebView) help.getView().findViewById(FtnnRes.RId("pay_webview"));
        assertEquals("http://m.paycenter.example/help.html", shadowOf(helpPage).getLastLoadedUrl());
        click("sdk_telephone");
        Dialog call = ShadowDialog.getLatestDialog();
        // The call dialog's right button confirms it: a call intent to the service number starts
        // and the dialog closes.
        call.findViewById(FtnnRes.RId("base_dialog_right_btn")).performClick();
        Intent dial = shadowOf(center).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:020-00000000", dial.getDataString());
        assertFalse(call.isShowing());
    }

    @Test
    public void unipayUnpaidPageGives7001() {
        openCenter(params("10", "100金币"));
        tapPayItem("银联支付");
        pay();
        // With msg=fail, an unpaid order gives the online-pay failure, code 7001.
        visit(display(PayServer.lastOrder(), "&msg=fail"));
        assertTrue(text("pay_result").endsWith("在线支付失败"));
        assertEquals(List.of("7001 在线支付失败"), heard);
    }

    @Test
    public void netBankNeedsABankAndSendsIt() {
        openCenter(params("10", "100金币"));
        tapPayItem("网银支付");
        click("goto_pay");
        // Paying with no bank chosen only shows a toast, and no order reaches the server.
        click("goto_pay");
        assertEquals("请选择银行", ShadowToast.getTextOfLatestToast());
        assertNull(PayServer.lastOrder());

        RadioGroup banks = (RadioGroup) view("bank_group");
        ((RadioButton) banks.getChildAt(1)).setChecked(true);
        pay();
        assertEquals("710", PayServer.lastParams().get("pay_type"));
        assertEquals("CCB", PayServer.lastParams().get("pay_bank"));
        visit(display(PayServer.lastOrder(), "&msg=fail"));
        assertEquals(List.of("7001 在线支付失败"), heard);
    }

    @Test
    public void webPageErrorsShowTheirResultAndBackCancelRemovesTheOrder() {
        openCenter(params("10", "100金币"));
        tapPayItem("财付通");
        pay();
        String first = PayServer.lastOrder();
        // This URL lacks ac=display, so visit does not wait; the SDK closes the page with system
        // error 4000, and the order stays in history with state id 3.
        visit("http://m.paycenter.example/pay/pay_info_display.php?porder=" + first);
        assertNull(payPage());
        assertEquals(List.of("4000 系统异常"), heard);
        assertEquals(3, storedOrder(first).getState().getId());

        openCenter(params("10", "100金币"));
        tapPayItem("财付通");
        pay();
        WebView web = payWebView();
        // A load error on the pay page closes it with code 7001.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://m.paycenter.example/pay/web.php");
        idle();
        assertNull(payPage());
        assertEquals(List.of("4000 系统异常", "7001 支付页面加载失败"), heard);

        openCenter(params("10", "100金币"));
        tapPayItem("财付通");
        pay();
        String third = PayServer.lastOrder();
        // The bad certificate is cancelled and the pay page stays open, so the back key can still
        // reach its dialog.
        assertBadCertificateCancels(payWebView());
        payPage().getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Confirming the back dialog closes the page and drops the third order from history,
        // returning to the pay button.
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("base_dialog_right_btn")).performClick();
        idle();
        assertNull(payPage());
        assertNull(storedOrder(third));
        assertTrue(view("goto_pay").isShown());
        // Still only the two earlier results: cancelling with back does not call the listener.
        assertEquals(2, heard.size());
    }

    @Test
    public void singleCardRefusesBadInputThenPays() {
        openCenter(params("10", "100金币"));
        tapPayItem("骏网一卡通");
        click("goto_pay");
        // Empty fields are refused before any length check.
        assertEquals("卡号和密码不能为空", ShadowToast.getTextOfLatestToast());
        type("123", "1234567890123456");
        click("goto_pay");
        // A three-digit serial breaks the 16-digit rule; neither refusal places an order.
        assertEquals("骏网一卡通卡号应为16位", ShadowToast.getTextOfLatestToast());
        assertNull(PayServer.lastOrder());

        type("1234567890123456", "6543210987654321");
        pay();
        assertEquals("72", PayServer.lastParams().get("pay_type"));
        assertEquals("1234567890123456", PayServer.lastParams().get("kastr"));
        PayServer.setPaid(PayServer.lastOrder());
        visit(display(PayServer.lastOrder(), ""));
        assertEquals(List.of("9000 支付成功"), heard);
    }

    @Test
    public void singleCardMissShowsAmountsAndDelayedCardGives9001() {
        RechargeSettings.getSettings().setSupportExcess(true);
        openCenter(params("12", "120金币"));
        tapPayItem("一卡通");
        // With excess on, the card page shows the range of amounts this card accepts.
        assertEquals("可充值面额：20 - 100 元", text("card_amount"));

        type("1234567890123456", "6543210987654321");
        pay();
        // This msg value on the display URL is treated as a delayed card result: code 9001 and the
        // delay tip.
        visit(display(PayServer.lastOrder(), "&msg=card-99"));
        assertTrue(text("pay_result").endsWith("订单已提交，正在处理中"));
        assertEquals("充值卡充值可能会有延迟，请稍后查看", text("warm_tip"));
        assertEquals(List.of("9001 订单已提交，正在处理中"), heard);
    }

    @Test
    public void multiCardListsCardsTakingTheSumAndPaysOnConfirm() {
        openCenter(params("10", "100金币"));
        tapPayItem("充值卡");
        // The first card type is preselected and names the title.
        assertEquals("移动充值卡充值", text("sdk_title"));
        assertEquals(List.of("移动充值卡", "电信充值卡"), cardTypes());

        GridView grid = (GridView) view("card_type_gridview");
        // Taps the inner rmd_item view of the second laid-out cell, which switches the type and
        // the title.
        grid.getChildAt(1).findViewById(FtnnRes.RId("rmd_item")).performClick();
        idle();
        assertEquals("电信充值卡充值", text("sdk_title"));
        click("goto_pay");
        assertEquals("10", text("sum"));
        // A 19-digit serial and an 18-digit password are accepted for this card type.
        type("1234567890123456789", "123456789012345678");
        pay();
        assertEquals("75", PayServer.lastParams().get("pay_type"));
        PayServer.setPaid(PayServer.lastOrder());
        visit(display(PayServer.lastOrder(), ""));
        assertEquals(List.of("9000 支付成功"), heard);

        // With excess every type with a value covering the sum is listed; the last paid type is chosen.
        RechargeSettings.getSettings().setSupportExcess(true);
        openCenter(params("10", "100金币"));
        tapPayItem("充值卡");
        // The type paid in the first half, now listed third, is the one preselected.
        assertEquals(List.of("移动充值卡", "联通充值卡", "电信充值卡"), cardTypes());
        assertEquals("电信充值卡充值", text("sdk_title"));
    }

    private List<String> cardTypes() {
        GridView grid = (GridView) view("card_type_gridview");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Reads the adapter's CardItem models, so the names come from data rather than from
            // item views.
            names.add(((CardItem) grid.getAdapter().getItem(i)).name);
        }
        return names;
    }

    @Test
    public void markCheckWithAnUnknownReplyFailsAndAUsedMarkShowsRefusedResultPage() {
        HashMap<String, String> params = params("10", "100金币");
        params.put("mark", "m1");
        params.put("extra", "e1");
        openCenter(params);
        tapPayItem("财付通");
        // The mark check gets a reply the SDK does not accept; it shows the network toast and
        // places no order.
        PayServer.answer("/openapi/pay-singleMark.html", "{\"code\":0}");
        click("goto_pay");
        waitFor(() -> "网络不可用，请检查网络设置".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(PayServer.lastOrder());

        // Reset drops the canned reply, so the next mark check passes.
        PayServer.reset();
        pay();
        String porder = PayServer.lastOrder();
        assertEquals("m1", PayServer.lastParams().get("mark"));

        // Paying again with the same mark gives a refused result page without a new order, so
        // lastOrder is unchanged.
        click("goto_pay");
        waitFor(() -> view("pay_result") != null);
        assertTrue(text("pay_result").endsWith("该订单已使用"));
        assertEquals(porder, PayServer.lastOrder());
    }

    private static String display(String porder, String more) {
        // Builds the display URL containing ac=display, the form visit waits on; more is appended
        // as is, for example "&msg=fail".
        return "http://m.paycenter.example/pay/sdk_pay_notify.php?ac=display&porder=" + porder + more;
    }

    private void pay() {
        click("goto_pay");
        // The dialog fragment exists before its view, so both are waited for before payWebView can
        // be used.
        waitFor(() -> payPage() != null && payPage().getView() != null);
    }

    /** Plays the pay page reaching url, and waits for the result page when it is a result URL. */
    private void visit(String url) {
        visitPayPage(url);
        // Only a display URL leads to the result page; waiting after other URLs would time out.
        if (url.contains("ac=display")) {
            waitFor(() -> view("pay_result") != null);
        }
    }

    private void type(String serial, String passwd) {
        ((EditText) view("serial")).setText(serial);
        ((EditText) view("passwd")).setText(passwd);
    }
}
