/*
 * Shared Robolectric fixture that acts as the host game for the recharge SDK tests. A class-level
 * hook starts the stub pay server once. Before each test, the server is reset, the game settings
 * are filled in, a plain host activity is built and a listener is registered that records every
 * callback into heard. openCenter calls RechargeCenter.recharge, catches the intent it starts and
 * builds RechargeActivity from it. The view, tap and click helpers then find resources by name
 * through FtnnRes and idle the main looper so queued work runs. center is only set by openCenter,
 * so the page helpers need it called first.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.m4399.recharge.control.payimpl.webpay.NormalPayWebDialog;
import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.provider.order.OrderProvider;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stub.PayServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the game's part: sets the SDK up, starts a recharge and drives the recharge center.
 */
public abstract class SdkTestBase {

    /** What the game's listener heard. */
    protected final List<String> heard = new ArrayList<String>();
    /**
     * Plain host activity built fresh before each test; it is the context passed to init and
     * recharge, and openCenter reads the intents it starts.
     */
    protected Activity game;
    /**
     * Null until openCenter runs, so view, text and the other page helpers fail before that.
     */
    protected RechargeActivity center;
    /**
     * Kept so tests can drive the center's lifecycle, such as pause, stop, start and resume, after
     * setup.
     */
    protected ActivityController<RechargeActivity> controller;

    /**
     * The server runs for the whole test class; each test only resets it in setUpGame.
     */
    @BeforeClass
    public static void startServer() {
        PayServer.start();
    }

    @Before
    public void setUpGame() {
        // Clears what the previous test left on the stub server, so lastOrder and lastParams start
        // empty.
        PayServer.reset();
        // The settings object is reached statically and outlives a test, which is why subclasses
        // turn their own settings back in @After hooks.
        RechargeSettings settings = RechargeSettings.getSettings();
        settings.setGameName("测试游戏");
        settings.setGameUnion("9999");
        settings.setGameKey("key9999");
        // setup() takes the activity through create, start and resume so it can start other
        // activities.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Each callback becomes one string, code and message for a finished pay and "deliver", the
        // flag and the order id for delivery; tests compare heard with strings such as "9000 ...".
        RechargeCenter.init(game, new RechargeCenter.OnPayFinishedListener() {
            @Override
            public void onPayFinished(boolean success, int code, String msg, RechargeOrder order) {
                heard.add(code + " " + msg);
            }

            @Override
            public boolean notifyDeliverGoods(boolean shouldDeliver, RechargeOrder order) {
                heard.add("deliver " + shouldDeliver + " " + order.getOrderId());
                return true;
            }
        });
    }

    /**
     * Returns a new map each call with a fixed uid, token, name and server; only the amount under
     * je and the subject vary, and callers may add keys such as mark.
     */
    protected static HashMap<String, String> params(String money, String subject) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "10001");
        params.put("token", "tok");
        params.put("uname", "player");
        params.put("server", "s1");
        params.put("je", money);
        params.put("subject", subject);
        return params;
    }

    /** Starts a recharge and opens the recharge center it starts. */
    protected RechargeActivity openCenter(HashMap<String, String> params) {
        // The start of RechargeActivity is polled for rather than read once, so a start that comes
        // after queued work is still caught.
        RechargeCenter.recharge(game, params);
        // A one-element array lets the lambda keep the intent it found, because captured locals
        // must be effectively final.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        // Robolectric only records the started intent; replaying it into a controller gives
        // RechargeActivity the extras the SDK put there.
        controller = Robolectric.buildActivity(RechargeActivity.class, started[0]).setup();
        center = controller.get();
        // Runs work the activity posted during setup before the test inspects its views.
        idle();
        return center;
    }

    /**
     * Runs the main looper's tasks that are due now without moving its clock; SmsPayTest moves the
     * clock with idleFor.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline, since the awaited work can run on real background threads rather
        // than on the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Checked before each idle, so a condition that never holds fails with "timed out"
            // after about ten seconds instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                // The short sleep gives background threads time to post their results before the
                // next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Returns null when the center's current page has no view with that id; tests use this to
     * check that a page has not appeared yet.
     */
    protected View view(String id) {
        return center.findViewById(FtnnRes.RId(id));
    }

    protected String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The names of the main page's pay items. */
    protected List<String> payItemNames() {
        // Each item view is made afresh by the adapter with no convertView, so items outside the
        // laid-out area are included too.
        GridView grid = (GridView) view("payment_gridview");
        ListAdapter adapter = grid.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, grid);
            names.add(((TextView) item.findViewById(FtnnRes.RId("item_text"))).getText().toString());
        }
        return names;
    }

    /** Taps the main page's pay item of that name. */
    protected void tapPayItem(String name) {
        GridView grid = (GridView) view("payment_gridview");
        // The name must be one of payItemNames; its index is passed as both position and id.
        int position = payItemNames().indexOf(name);
        // performItemClick calls the grid's item-click listener as a real tap would, and the idle
        // after it lets the page switch run.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    /** The open web pay page (NormalPayWebDialog), or null. */
    protected NormalPayWebDialog payPage() {
        // The pay page is a dialog fragment looked up by tag; tests assert null here once a result
        // has closed it.
        return (NormalPayWebDialog) center.getSupportFragmentManager().findFragmentByTag("PayWebDialog");
    }

    protected WebView payWebView() {
        // Only valid while payPage() is open and its view exists; pay() in WebAndCardPayTest waits
        // for both.
        return (WebView) payPage().getView().findViewById(FtnnRes.RId("pay_webview"));
    }

    /** Plays the browser: the open pay page starts loading url. */
    protected void visitPayPage(String url) {
        WebView web = payWebView();
        // Calls the client's onPageStarted directly instead of loading, so the SDK's URL handling
        // runs on url without any network fetch.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        idle();
    }

    /** Plays a bad certificate on the page and the user tapping continue: the load stays cancelled. */
    protected static void assertBadCertificateCancels(WebView web) {
        final List<String> calls = new ArrayList<String>();
        // Records each of proceed and cancel that the SDK calls, in order, so the final assertion
        // sees the handler's whole decision.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.add("proceed");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("pay", "ca", "", ""));
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
        // Presses the positive button of the newest alert, acting as the user choosing to
        // continue.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Passes only for exactly one call, cancel; a proceed, or both calls, fails it.
        assertEquals(List.of("cancel"), calls);
    }

    /** The order the history database stores under porder, or null. */
    protected static HistoryOrder storedOrder(String porder) {
        // Scans every stored order and returns the first whose porder matches.
        for (HistoryOrder order : OrderProvider.getInstance().getAllOrders()) {
            if (porder.equals(order.getPorder())) {
                return order;
            }
        }
        return null;
    }

    protected void click(String id) {
        // A missing id makes view return null, so the click then throws a NullPointerException.
        view(id).performClick();
        idle();
    }
}
