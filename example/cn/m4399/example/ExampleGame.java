/*
 * Runs the SDK from the game's side under Robolectric, with PayServer answering the SDK's
 * requests. It fills RechargeSettings, registers a listener that prints what it hears, and starts
 * a recharge of 10 yuan for "100 gold". The recharge center is opened from a callback, so the test
 * waits on the main looper for the started intent and builds that activity itself. It then prints
 * the main page's sum, subject and grid items, and presses cancel.
 */
package cn.m4399.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stub.PayServer;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, run under Robolectric against the pay-server stand-in: sets the SDK up, starts
 * a recharge of 10 yuan for "100 gold", prints the recharge center's main page, then leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void run() throws InterruptedException {
        // PayServer is started before any SDK call and stopped last, so it brackets every request
        // made by the run.
        PayServer.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // The settings go in before init, as RechargeCenter asks.
        RechargeSettings.getSettings().setGameName("Example Game");
        RechargeSettings.getSettings().setGameUnion("9999");
        RechargeSettings.getSettings().setGameKey("key9999");
        RechargeCenter.init(game, new RechargeCenter.OnPayFinishedListener() {
            @Override
            public void onPayFinished(boolean success, int code, String msg, RechargeOrder order) {
                System.out.println("listener heard: " + success + ", " + code + ", " + msg);
            }

            @Override
            public boolean notifyDeliverGoods(boolean shouldDeliver, RechargeOrder order) {
                System.out.println("deliver goods? " + shouldDeliver + ", " + order);
                // Returning shouldDeliver reports the goods as delivered exactly when the SDK says
                // the order was paid.
                return shouldDeliver;
            }
        });

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "10001");
        params.put("token", "token-of-10001");
        params.put("uname", "player");
        params.put("server", "s1");
        params.put("je", "10");
        params.put("subject", "100 gold");
        // The recharge center opens from a callback after the config loads, so it is not open yet
        // when this call returns.
        RechargeCenter.recharge(game, params);

        Intent started;
        // Robolectric only records started intents. The loop runs the main looper's posted work
        // and sleeps 20 ms between polls, so background work can post its result.
        while ((started = shadowOf(game).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The recorded intent is turned into a live activity by hand, and the looper is idled
        // again to run what setup posted.
        RechargeActivity center = Robolectric.buildActivity(RechargeActivity.class, started)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("sum: " + text(center.findViewById(FtnnRes.RId("sum"))));
        System.out.println("subject: " + text(center.findViewById(FtnnRes.RId("subject"))));
        GridView items = (GridView) center.findViewById(FtnnRes.RId("payment_gridview"));
        // Each grid item is built from the adapter with no view to reuse, and its item_text label
        // is read.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            System.out.println("pay item: " + text(items.getAdapter().getView(i, null, items)
                    .findViewById(FtnnRes.RId("item_text"))));
        }

        center.findViewById(FtnnRes.RId("sdk_cancel")).performClick();
        PayServer.stop();
    }

    /**
     * Assumes every looked-up view is a TextView; any other view throws ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
