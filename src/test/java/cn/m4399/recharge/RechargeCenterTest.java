/*
 * Robolectric tests of the recharge center's main page and its lifecycle. They cover which pay
 * items a sum offers, the uid check, falling back when the pay config can't be loaded, recreation,
 * cancelling, and the exit dialog. The stub PayServer and the exit dialog type are reset after
 * each test, because some tests stop the server or set a type.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import cn.m4399.recharge.provider.AppEnvironment;
import cn.m4399.recharge.provider.PayConfigLoader;
import cn.m4399.recharge.ui.widget.ExitDialog;
import cn.m4399.recharge.ui.widget.InstructionDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stub.PayServer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RechargeCenterTest extends SdkTestBase {

    @After
    public void restore() {
        // Some tests stop the stub server and one sets type 76. This restores a running server and
        // type -1.
        PayServer.start();
        AppEnvironment.setExitDialogTypeId(-1);
    }

    @Test
    public void mainPageShowsSumSubjectRoleAndTheItemsThatTakeTheSum() {
        openCenter(params("7", "70金币"));
        assertEquals("7", text("sum"));
        assertTrue(text("subject").contains("70金币"));
        assertTrue(text("role_info").contains("player"));
        // 7 yuan is no card value and no SMS price
        assertTrue(payItemNames().contains("QQ钱包"));
        assertFalse(payItemNames().contains("骏网一卡通"));
        assertFalse(payItemNames().contains("电信短信"));
    }

    @Test
    public void mtItemOpensTheInstructionDialogNotAPayPage() {
        openCenter(params("10", "100金币"));
        tapPayItem("话费支付");
        assertTrue(ShadowDialog.getLatestDialog() instanceof InstructionDialog);
        // The instruction dialog opens over the main page, which stays fragment 67.
        assertEquals(67, center.getFragmentId());
    }

    @Test
    public void paramsWithoutUidAreRefused() {
        HashMap<String, String> params = params("10", "100金币");
        params.remove("uid");
        try {
            RechargeCenter.recharge(game, params);
            // A map without uid must throw IllegalArgumentException straight from recharge.
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void unreachableServerOrNoConfigFallsBackToTheCachedConfigOr3008() {
        // With no cached config and a paycon answer holding only a version, the result is code
        // 3008.
        PayConfigLoader.getInstance().setConfig(null);
        PayServer.answer("paycon", "{\"version\":\"2\"}");
        RechargeCenter.recharge(game, params("10", "100金币"));
        waitFor(() -> !heard.isEmpty());
        assertTrue(heard.get(0).startsWith("3008 "));

        PayServer.reset();
        heard.clear();
        // With the server stopped, the recharge also ends in 3008.
        PayServer.stop();
        RechargeCenter.recharge(game, params("10", "100金币"));
        waitFor(() -> !heard.isEmpty());
        assertTrue(heard.get(0).startsWith("3008 "));

        PayServer.start();
        openCenter(params("10", "100金币"));
        // A center opened while the server runs caches the config. With the server then stopped, a
        // second center still opens with the new sum and the cached items.
        PayServer.stop();
        openCenter(params("20", "200金币"));
        assertEquals("20", text("sum"));
        assertTrue(payItemNames().contains("QQ钱包"));
    }

    @Test
    public void recreatedCenterStartsOnTheMainPageWithNoStaleBackStack() {
        openCenter(params("10", "100金币"));
        tapPayItem("财付通");
        assertEquals(1, center.getSupportFragmentManager().getBackStackEntryCount());

        // Recreating drops the back-stack entry and shows the main page again with the same sum.
        center = controller.recreate().get();
        idle();
        assertEquals(67, center.getFragmentId());
        assertEquals(0, center.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("10", text("sum"));
    }

    @Test
    public void leavingReportsCancelOnce() {
        openCenter(params("10", "100金币"));
        click("sdk_cancel");
        click("sdk_cancel");
        // The second cancel adds nothing: there is one 6001 result and one failed delivery with a
        // null order.
        assertEquals("[6001 用户取消了支付, deliver false null]", heard.toString());
    }

    @Test
    public void exitDialogOffersTheSetUpPayTypeFirst() {
        AppEnvironment.setExitDialogTypeId(76);
        openCenter(params("10", "100金币"));
        click("sdk_cancel");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitDialog);
        // With an exit type set, cancelling first shows the exit dialog and reports nothing yet.
        assertTrue(heard.isEmpty());

        // The right button opens the page of the set type, 76, titled with its name.
        dialog.findViewById(FtnnRes.RId("base_dialog_right_btn")).performClick();
        idle();
        assertEquals(76, center.getFragmentId());
        assertEquals("财付通充值", text("sdk_title"));

        click("sdk_cancel");
        assertEquals("[6001 用户取消了支付, deliver false null]", heard.toString());
    }
}
