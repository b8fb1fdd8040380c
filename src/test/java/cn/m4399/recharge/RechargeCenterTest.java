package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RechargeCenterTest extends SdkTestBase {

    @Test
    public void mainPageShowsSumSubjectAndItemsForTheSum() {
        openCenter(params("10", "100金币"));
        assertEquals("10", text("sum"));
        assertTrue(text("subject").contains("100金币"));
        assertTrue(payItemNames().contains("QQ钱包"));
    }
}
