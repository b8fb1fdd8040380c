/*
 * Tests paying from the user's balance on the stub server. Opening the center starts a balance
 * pre-inquiry whose answer YoubiPay keeps in a static cache, and the balance page shows that
 * cached value in its InquiryBar. Paying sends an exchange request with pay_type 0. A balance
 * below the sum is refused on the page without any request. A stale cached balance can pass the
 * page check and then be refused by the server with 7002. When the cache is reset, the page asks
 * the server itself.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.m4399.recharge.control.payimpl.YoubiPay;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.stub.PayServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YoubiPayTest extends SdkTestBase {

    @Test
    public void exchangePaysFromTheBalanceAndTakesIt() {
        // The balance is set for uid 10001, the user that params sends.
        PayServer.setBalance("10001", "25");
        openYoubiPage("10");
        // The bar shows the balance with two decimals, 25 as 25.00.
        assertEquals(Arrays.asList("余额：", "25.00", "游币"), bar());

        click("goto_pay");
        waitFor(() -> view("pay_result") != null);
        String porder = PayServer.lastOrder();
        assertEquals("exchange", PayServer.lastParams().get("ac"));
        assertEquals("0", PayServer.lastParams().get("pay_type"));
        assertTrue(text("pay_eorder").contains(porder));
        assertEquals("9000", heard.get(0).split(" ")[0]);

        // The next recharge's pre-inquiry finds the sum taken.
        openYoubiPage("10");
        // 25 less the 10 paid leaves 15.00 in a fresh pre-inquiry.
        assertEquals("15.00", bar().get(1));
    }

    @Test
    public void tooSmallBalanceIsRefusedWithoutAnOrder() {
        PayServer.setBalance("10001", "5");
        openYoubiPage("10");
        click("goto_pay");
        assertEquals("游币余额不足", ShadowToast.getTextOfLatestToast());
        assertNull(PayServer.lastOrder());
        // Empty lastParams shows that no pay request was sent at all, not only that one failed.
        assertTrue(PayServer.lastParams().isEmpty());
        assertTrue(heard.isEmpty());
        // The balance page stays shown after the refusal.
        assertTrue(view("inquiry_bar") != null);
    }

    @Test
    public void cachedBalanceIsShownAndTheServerMayStillRefuse() {
        PayServer.setBalance("10001", "25");
        openCenter(params("10", "100金币"));
        // Waits for the pre-inquiry started by openCenter to fill the cache.
        waitFor(() -> "25.00".equals(YoubiPay.getYoubiBalance()));
        // Spent elsewhere after the pre-inquiry: the page shows the cached balance without asking.
        PayServer.setBalance("10001", "5");
        tapPayItem("游币");
        assertEquals(Arrays.asList("余额：", "25.00", "游币"), bar());

        click("goto_pay");
        waitFor(() -> view("pay_result") != null);
        // The page checked the stale 25.00 against 10 and let the pay through; the server, holding
        // 5, refuses with 7002 after making the order.
        assertEquals("7002 游币余额不足", heard.get(0));
        assertTrue(text("pay_result").endsWith("游币余额不足"));
        assertTrue(text("pay_eorder").contains(PayServer.lastOrder()));
    }

    @Test
    public void pageInquiresTheBalanceWhenNoneIsCached() {
        openCenter(params("10", "100金币"));
        // No balance was set, so the pre-inquiry caches 0.00; waiting for it stops a late answer
        // from overwriting the reset below.
        waitFor(() -> "0.00".equals(YoubiPay.getYoubiBalance()));
        // As if the pre-inquiry had not answered yet.
        YoubiPay.resetYoubiBalance();
        PayServer.setBalance("10001", "30");
        tapPayItem("游币");
        waitFor(() -> "30.00".equals(bar().get(1)));
        assertEquals(Arrays.asList("余额：", "30.00", "游币"), bar());
        assertEquals("30.00", YoubiPay.getYoubiBalance());
    }

    /** Opens the center, lets the pre-inquiry answer and taps the youbi item. */
    private void openYoubiPage(String money) {
        openCenter(params(money, "100金币"));
        // Waits until the cache holds something other than the marker UninquiryYoubi, meaning the
        // pre-inquiry has answered.
        waitFor(() -> !"UninquiryYoubi".equals(YoubiPay.getYoubiBalance()));
        tapPayItem("游币");
    }

    /** The inquiry bar's prefix, balance and suffix. */
    private List<String> bar() {
        InquiryBar bar = (InquiryBar) view("inquiry_bar");
        return Arrays.asList(((TextView) bar.getChildAt(0)).getText().toString(),
                ((TextView) bar.getChildAt(1)).getText().toString(),
                ((TextView) bar.getChildAt(2)).getText().toString());
    }
}
