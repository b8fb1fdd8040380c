/*
 * Tests SMS pay. The center sends a text through SmsManager, and the test plays the radio by
 * firing that message's sent intent with a result code. After a good send, the SDK polls the stub
 * server for payment while a countdown runs. advance moves the main looper's clock second by
 * second, with short real sleeps so background polls can answer. settle waits for polls already
 * under way. Each outcome depends on when the server marks the order paid, relative to the
 * countdown and to the page's lifecycle, or on the send result and how soon it arrives.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Looper;
import android.telephony.SmsManager;

import cn.m4399.stub.PayServer;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsPayTest extends SdkTestBase {

    @Before
    public void clearRadio() {
        // Clears the last sent message, so sentSms only returns a message sent during this test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void resetExcess() {
        // Excess support is a shared setting that one test turns on.
        RechargeSettings.getSettings().setSupportExcess(false);
    }

    @Test
    public void paidBeforeTimeoutShowsSuccessAndTellsTheGame() throws Exception {
        openCenter(params("10", "100金币"));
        tapPayItem("移动短信");
        assertEquals("10", text("sum"));
        // The first goto_pay click leads to a confirm step showing the same sum; only the second
        // click sends the SMS.
        click("goto_pay");
        assertEquals("10", text("sum"));
        click("goto_pay");
        ShadowSmsManager.TextSmsParams sms = sentSms();
        String porder = PayServer.lastOrder();
        assertEquals("84", PayServer.lastParams().get("pay_type"));
        // The destination is a fixed prefix followed by the pay_type, 84 here, and the text is PAY
        // followed by the order id.
        assertEquals("1065800" + 84, sms.getDestinationAddress());
        assertEquals("PAY" + porder, sms.getText());

        // A successful send starts the countdown page.
        radio(sms.getSentIntent(), Activity.RESULT_OK);
        waitFor(() -> view("left_time_text") != null);
        assertEquals("移动短信充值", text("sdk_title"));
        advance(3);
        // Three advanced seconds leave 56 seconds on the countdown, with no result while the order
        // is unpaid.
        assertTrue(text("left_time_text").contains("剩余 56 秒"));
        assertNull(view("pay_result"));
        // The page is left while the order gets paid: no polls until it is back.
        controller.pause().stop();
        // Lets any poll sent before the stop answer before the order is marked paid.
        settle();
        PayServer.setPaid(porder);
        advance(2);
        settle();
        // An empty heard shows that no poll found the now-paid order while the page was stopped.
        assertTrue(heard.isEmpty());
        controller.start().resume();
        // One second after the resume, a poll finds the order paid and the result page appears.
        advance(1);
        waitFor(() -> view("pay_result") != null);
        assertTrue(text("pay_result").endsWith("支付成功"));
        assertTrue(text("pay_eorder").contains(porder));
        assertEquals(Arrays.asList("9000 支付成功"), heard);
    }

    @Test
    public void unpaidWhenTheChannelTimeoutRunsOutShowsTimeoutOnce() throws Exception {
        openCenter(params("10", "100金币"));
        tapPayItem("电信短信");
        click("goto_pay");
        click("goto_pay");
        radio(sentSms().getSentIntent(), Activity.RESULT_OK);
        waitFor(() -> view("left_time_text") != null);
        // 58 seconds leave the countdown just short of its end, still without a result.
        advance(58);
        assertNull(view("pay_result"));
        // The last poll fails, and its answer comes after the time ran out.
        PayServer.answer("display", "busy");
        // Moving two seconds passes the end of the countdown. The result is a timeout, reported
        // once even though the failed poll's answer arrives later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> view("pay_result") != null);
        settle();
        assertTrue(text("pay_result").endsWith("支付超时"));
        assertEquals(Arrays.asList("9002 支付超时"), heard);
    }

    @Test
    public void missPageSendsTheCoveringAmountAndAFailedSendShowsTheError() throws Exception {
        // With excess allowed, a request of 3 is raised to the covering 5, which both pages show
        // and which is sent as pay_money.
        RechargeSettings.getSettings().setSupportExcess(true);
        openCenter(params("3", "30金币"));
        tapPayItem("联通短信");
        assertEquals("5", text("sum"));
        click("goto_pay");
        assertEquals("5", text("sum"));
        click("goto_pay");
        PendingIntent sent = sentSms().getSentIntent();
        assertEquals("5", PayServer.lastParams().get("pay_money"));

        // A generic send failure ends the pay at once with code 1, without polling.
        radio(sent, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertTrue(text("pay_result").endsWith("短信发送失败"));
        assertEquals(Arrays.asList("1 短信发送失败"), heard);
    }

    @Test
    public void noSendResultWithinTenSecondsShowsTheSendTimeout() {
        openCenter(params("10", "100金币"));
        tapPayItem("电信短信");
        click("goto_pay");
        click("goto_pay");
        sentSms();
        // Nine seconds without a send result show nothing; by eleven the send timeout has fired
        // with code 5.
        advance(9);
        assertNull(view("pay_result"));
        advance(2);
        assertTrue(text("pay_result").endsWith("短信发送超时"));
        assertEquals(Arrays.asList("5 短信发送超时"), heard);
    }

    /**
     * Waits for the message, which may be sent after the click has returned.
     */
    private ShadowSmsManager.TextSmsParams sentSms() {
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        waitFor(() -> radio.getLastSentTextMessageParams() != null);
        return radio.getLastSentTextMessageParams();
    }

    /** Plays the radio: reports the send result through the SMS's sent intent. */
    private static void radio(PendingIntent sent, int resultCode) throws Exception {
        // Delivers the result code through the pending intent as the platform would after a send;
        // idle then lets the SDK's receiver run.
        sent.send(RuntimeEnvironment.getApplication(), resultCode, null);
        idle();
    }

    /** Lets the polls under way answer. */
    private static void settle() throws InterruptedException {
        // Real time is needed because polls run off the main looper; 1.5 seconds is the allowance
        // for them to answer.
        Thread.sleep(1500);
        idle();
    }

    /** Moves the clock on second by second, letting the polls of each second answer. */
    private static void advance(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // idleFor runs the tasks due within the next second and moves the clock, so countdown
            // ticks and poll timers fire. The sleep lets polls started in that second answer
            // before the next idle delivers their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
