/*
 * Tests the secure-pay item, which depends on a separate module package. Each test fakes installed
 * packages through the shadow package manager, with a minimum module version of 3 and a download
 * URL, then pays through payWithModule. Which path is taken depends on what is installed. A
 * missing required app gives a tip and no order. A missing or too-old module opens UpgradeDialog
 * to download it. An installed module bound to the stub SecurePaymentService returns whatever
 * answerNext queued. After each test the settings and the service's next answer are put back,
 * because both outlive a single test.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.iab.dialog.UpgradeDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.stub.PayServer;
import cn.m4399.stub.SecurePaymentService;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecurePaymentTest extends SdkTestBase {

    /**
     * Package name of the module; its installed versionCode is what the minimum below is compared
     * with.
     */
    private static final String MODULE = "cn.m4399.securepayment";

    @Before
    public void setUpModuleSettings() {
        // With a minimum of 3, version 2 counts as too old and version 3 as current.
        RechargeSettings.getSettings().setIabMinVersion(3);
        RechargeSettings.getSettings().setIabDownloadUrl("http://m.paycenter.example/iab/m4399SecurityIab.apk");
    }

    @After
    public void resetModuleSettings() {
        RechargeSettings.getSettings().setIabMinVersion(0);
        RechargeSettings.getSettings().setIabDownloadUrl("");
        // Queues the default answer: code 1, the unpaid message and a valid signature. The unpaid
        // test expects exactly this without queueing its own.
        SecurePaymentService.answerNext(1, "订单未支付", false);
    }

    @Test
    public void wechatMissingShowsTipAndMakesNoOrder() {
        // The module is current, but the other package that registerModule installs is absent, so
        // the SDK stops before any order and the listener hears nothing.
        install(MODULE, 3);
        payWithModule();
        assertEquals("请安装或更新微信后再试", ShadowToast.getTextOfLatestToast());
        assertNull(PayServer.lastOrder());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void missingModuleIsDownloadedWithProgressThenInstalledFromTheAppsOwnFiles() {
        // Mounted storage is set for the download, yet the installer intent must still point into
        // the app's own files directory, as asserted below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        install("com.tencent.mm", 1);
        // Version 2 is below the minimum of 3, so the dialog offers an upgrade, not an install.
        install(MODULE, 2);
        payWithModule();
        UpgradeDialog dialog = (UpgradeDialog) ShadowDialog.getLatestDialog();
        assertEquals("安全支付插件版本过低，请升级", dialogText(dialog, "tv_check_result_message"));
        ((Button) dialog.findViewById(FtnnRes.RId("btn_positive"))).performClick();

        Intent[] install = new Intent[1];
        // The download runs in the background; the installer intent is started from center only
        // once it has finished.
        waitFor(() -> (install[0] = shadowOf(center).getNextStartedActivity()) != null);
        assertEquals("100%", dialogText(dialog, "tv_upgrade_percentage"));
        assertFalse(dialog.isShowing());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The saved file must hold all 4096 bytes that the stub server serves for this URL.
        assertEquals(4096, new File(install[0].getData().getPath()).length());
        assertTrue(install[0].getData().getPath().startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
        assertNull(PayServer.lastOrder());

        // A package of 30 MB, 40 MB in all.
        dialog.updateProgress(30000000, 40000000);
        // 30000000 / 40000000 = 0.75, shown as 75%.
        assertEquals("75%", dialogText(dialog, "tv_upgrade_percentage"));
    }

    @Test
    public void failedDownloadShowsErrorWithRetry() {
        // A URL with no file on the stub server, so the download fails.
        RechargeSettings.getSettings().setIabDownloadUrl("http://m.paycenter.example/iab/missing.apk");
        install("com.tencent.mm", 1);
        payWithModule();
        UpgradeDialog dialog = (UpgradeDialog) ShadowDialog.getLatestDialog();
        // No module is installed in this test, so the message asks for an install rather than an
        // upgrade.
        assertEquals("使用该支付方式需要先安装安全支付插件", dialogText(dialog, "tv_check_result_message"));
        ((Button) dialog.findViewById(FtnnRes.RId("btn_positive"))).performClick();

        // Waits for the failure title; the message, the retry label and the toast all come from
        // the same failure.
        waitFor(() -> "升级失败".equals(dialogText(dialog, "tv_check_result_title")));
        assertEquals("插件升级失败：网络错误，下载失败", dialogText(dialog, "tv_check_result_message"));
        assertEquals("重试", dialogText(dialog, "btn_positive"));
        assertEquals("插件升级失败：网络错误，下载失败", ShadowToast.getTextOfLatestToast());
        // No installer intent is started after a failed download.
        assertNull(shadowOf(center).getNextStartedActivity());
    }

    @Test
    public void purchaseMarkedPaidSucceeds() {
        // answerNext(0, ..., false) is a paid answer with a good signature; the order goes out
        // with pay_type 89 and the listener hears 9000.
        registerModule();
        SecurePaymentService.answerNext(0, "支付成功", false);
        payWithModule();
        waitFor(() -> !heard.isEmpty());
        assertEquals("89", PayServer.lastParams().get("pay_type"));
        assertEquals(List.of("9000 支付成功"), heard);
        assertTrue(text("pay_eorder").contains(PayServer.lastOrder()));
    }

    @Test
    public void unpaidPurchaseFailsWithWarmTipAndCancelRemovesTheOrder() {
        // With the default answer the order stays unpaid: code 6002, the warm tip, and the order
        // kept in the history database.
        registerModule();
        payWithModule();
        waitFor(() -> !heard.isEmpty());
        assertEquals(List.of("6002 订单未支付"), heard);
        assertEquals("如已扣款，请稍后查看充值记录或联系客服", text("warm_tip"));
        assertNotNull(storedOrder(PayServer.lastOrder()));

        // A cancel answer (-2) gives 6001, and the new order is removed from history.
        heard.clear();
        SecurePaymentService.answerNext(-2, "用户取消", false);
        payWithModule();
        waitFor(() -> !heard.isEmpty());
        assertTrue(heard.get(0).startsWith("6001 "));
        assertNull(storedOrder(PayServer.lastOrder()));
    }

    @Test
    public void badSignatureOrMissingServiceFails() {
        registerModule();
        // The third argument true makes the signature check fail, so even a paid code ends as
        // 6002.
        SecurePaymentService.answerNext(0, "支付成功", true);
        payWithModule();
        waitFor(() -> !heard.isEmpty());
        assertEquals(List.of("6002 支付结果校验失败"), heard);

        heard.clear();
        // With the service component gone, binding fails, and the SDK reports that as a start
        // failure with code 6002.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeService(new ComponentName(MODULE, "cn.m4399.iab.IabService"));
        payWithModule();
        waitFor(() -> !heard.isEmpty());
        assertEquals(List.of("6002 支付服务启动失败"), heard);
    }

    /** Opens the center, taps the item and presses its pay button. */
    private void payWithModule() {
        // Each call opens a new center, so repeated calls within one test each place a fresh
        // order.
        openCenter(params("10", "100金币"));
        tapPayItem("微信安全支付");
        click("goto_pay");
    }

    private void install(String pkg, int versionCode) {
        // Only the package name and the version code are filled in.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Installs WeChat and the module, and lets the module's service be bound, as the host does. */
    private void registerModule() {
        install("com.tencent.mm", 1);
        install(MODULE, 3);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(MODULE, "cn.m4399.iab.IabService");
        // The component must be known to the package manager and bound to a stub instance; the
        // second half of badSignatureOrMissingServiceFails removes the first of these.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app).setComponentNameAndServiceForBindService(service, new SecurePaymentService());
    }

    private static String dialogText(UpgradeDialog dialog, String id) {
        return ((TextView) dialog.findViewById(FtnnRes.RId(id))).getText().toString();
    }
}
