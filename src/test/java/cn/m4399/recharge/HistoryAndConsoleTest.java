/*
 * Robolectric tests of the order history page, of the background inquiry into stored processing
 * orders, and of console games that recharge by uid only. Orders are made through the web pay item
 * and left open in its PayWebDialog. The stub PayServer is then marked paid or left unpaid, and
 * the tests wait for the listener entries, the server confirmation and the notification posted for
 * the game. Settings changed by a test are put back after each one.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.provider.order.OrderProvider;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stub.PayServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndConsoleTest extends SdkTestBase {

    /** The game has a launcher activity, which a success notification looks up. */
    @Before
    public void installGameLauncher() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = game.getPackageName();
        info.activityInfo.name = Activity.class.getName();
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game.getPackageName()), info);
    }

    @After
    public void resetSettings() {
        // Puts both settings back to 0 and off, so a value set by one test does not reach the
        // next.
        RechargeSettings.getSettings().setPorderLifeTime(0);
        RechargeSettings.getSettings().setConsoleGame(false);
    }

    @Test
    public void historyListsOrdersNewestFirstAndRefreshShowsThePaidOne() {
        RechargeSettings.getSettings().setPorderLifeTime(24);
        String first = webPay(params("10", "100金币"));
        webPay(params("20", "200金币"));
        openCenter(params("10", "100金币"));
        openHistory();
        List<String> rows = rows();
        // The later order is listed first. Each row reads subject, money and state.
        assertEquals("200金币 20元 处理中", rows.get(0));
        assertEquals("100金币 10元 处理中", rows.get(1));
        // Counts the processing rows before the refresh; the toast must report that many refreshed
        // orders.
        long processing = rows.stream().filter(r -> r.endsWith("处理中")).count();

        PayServer.setPaid(first);
        // The refresh asks the server about processing orders on a background thread and shows a
        // toast when done, so the toast is polled for.
        click("ll_refresh_order");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("刷新完成，共刷新 " + processing + " 个订单", ShadowToast.getTextOfLatestToast());
        assertEquals("100金币 10元 成功", rows().get(1));
        assertEquals("200金币 20元 处理中", rows().get(0));
        // The verified order goes on to the game; waited for so it does not reach a later test.
        waitLong(() -> heard.contains("deliver true " + first));
    }

    @Test
    public void historyWithoutOrdersShowsTheNoRecordText() {
        // Deletes every stored order, including any left by earlier tests, so the history starts
        // empty.
        for (HistoryOrder order : OrderProvider.getInstance().getAllOrders()) {
            OrderProvider.getInstance().deleteOrder(order.getPorder());
        }
        RechargeSettings.getSettings().setPorderLifeTime(24);
        openCenter(params("10", "100金币"));
        openHistory();
        assertEquals(View.VISIBLE, view("tv_no_record").getVisibility());
        assertEquals(View.GONE, view("ll_record_container").getVisibility());
        // With no records, the refresh entry can't be clicked.
        assertFalse(view("ll_refresh_order").isClickable());
    }

    @Test
    public void dispatcherDeliversConfirmsAndNotifiesAStoredOrderPaidLater() {
        HashMap<String, String> params = params("10", "100金币");
        params.put("mark", "mark-dispatch");
        String porder = webPay(params);
        PayServer.setPaid(porder);
        // The game starts again: its stored processing orders are inquired in the background.
        RechargeCenter.init(game, RechargeCenter.getPayFinishedListener());

        // Delivery to the game and the server's confirmation are awaited together, then the title
        // of the success notification is checked.
        waitLong(() -> heard.contains("deliver true " + porder) && PayServer.isConfirmed(porder));
        assertEquals("充值成功", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void consoleWebPayIsInquiredWithASignAndConfirmed() {
        String porder = consoleWebPay();
        PayServer.setPaid(porder);
        capture(porder);

        // A paid console order reports code 5003 with the console success text, then goes on to
        // delivery, confirmation and a success notification.
        waitFor(() -> heard.contains("5003 " + FtnnRes.RStringStr("m4399_rec_result_console_success")));
        assertTrue(text("pay_result").endsWith(FtnnRes.RStringStr("m4399_rec_result_console_success")));
        waitLong(() -> heard.contains("deliver true " + porder) && PayServer.isConfirmed(porder));
        assertEquals("充值成功", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void unpaidConsoleWebPayReports5004AndNotifiesTheAfterSalesLink() {
        String porder = consoleWebPay();
        capture(porder);

        // An unpaid console order reports 5004. A failure notification is then posted whose tap
        // opens an http page on the pay center host, and the game gets a failed delivery.
        waitFor(() -> heard.contains("5004 " + FtnnRes.RStringStr("m4399_rec_result_console_failed")));
        waitLong(() -> !shadowOf(notificationManager()).getAllNotifications().isEmpty());
        Notification failed = notification();
        assertEquals("充值失败", failed.extras.getString(Notification.EXTRA_TITLE));
        Intent link = shadowOf(failed.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("http://my.paycenter.example/"));
        assertTrue(heard.contains("deliver false " + porder));
    }

    /** Starts a console recharge (uid only) and orders a web pay 76 in it. */
    private String consoleWebPay() {
        // Console mode is switched on and READ_PHONE_STATE granted before ordering. The params
        // hold only uid, amount and subject.
        RechargeSettings.getSettings().setConsoleGame(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "20002");
        params.put("je", "10");
        params.put("subject", "100金币");
        String porder = webPay(params);

        Map<String, String> sent = PayServer.lastParams();
        assertEquals("offapi", sent.get("ac"));
        assertEquals("20002", sent.get("uid"));
        // No mark was passed in, so the sent mark was made by the SDK; only its length of 32 is
        // checked.
        assertEquals(32, sent.get("mark").length());
        // A console order sends no token, uname or server.
        assertFalse(sent.containsKey("token") || sent.containsKey("uname") || sent.containsKey("server"));
        return porder;
    }

    /** The pay page ends on the result URL a console game gets. */
    private void capture(String porder) {
        visitPayPage("http://m.paycenter.example/pay/sdk_pay_notify.php?ac=display&porder=" + porder
                + "&msg=error_togame_return_null");
    }

    /** Orders a web pay 76 and leaves its pay page open; returns the order number. */
    private String webPay(HashMap<String, String> params) {
        openCenter(params);
        tapPayItem("财付通");
        click("goto_pay");
        // Polls until the web pay dialog is added, which happens after the order request returns
        // on a worker thread.
        waitFor(() -> center.getSupportFragmentManager().findFragmentByTag("PayWebDialog") != null);
        return PayServer.lastOrder();
    }

    /** Clicks the record entry the main page shows in a popup window. */
    private void openHistory() {
        // The record entry sits in a popup window, so it is reached through the views of the
        // window manager. The last view added is taken as that popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(center.getWindowManager())).getViews();
        ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0).performClick();
        idle();
    }

    /** The history rows as "subject money state". */
    private List<String> rows() {
        ListView list = (ListView) view("lv_order_list");
        List<String> rows = new ArrayList<String>();
        // Each row view is built straight from the adapter, so the list does not need to be laid
        // out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(cell(row, "order_subject") + " " + cell(row, "order_money") + " " + cell(row, "order_state"));
        }
        return rows;
    }

    private static String cell(View row, String id) {
        return ((TextView) row.findViewById(FtnnRes.RId(id))).getText().toString();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification() {
        List<Notification> all = shadowOf(notificationManager()).getAllNotifications();
        // The most recently posted notification is taken as the one under test.
        return all.get(all.size() - 1);
    }

    /** waitFor for the background dispatcher, whose threads sleep 6 s and 2 s between rounds. */
    private static void waitLong(BooleanSupplier condition) {
        // Allows up to 30 s of wall-clock time, since the dispatcher's threads run in real time.
        // idle between polls runs the work posted to the main looper.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
