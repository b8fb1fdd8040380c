package cn.m4399.recharge.utils;

import android.os.Bundle;

import cn.m4399.recharge.utils.common.StringUtils;

import java.util.TreeSet;

/**
 * Signs the bundles sent to the secure-payment module and checks the ones it sends back.
 */
public class SdkSecurity {

    private static final String SIGN_KEY = "sdk_sign";

    public static void signPurchase(Bundle bundle) {
        bundle.putString(SIGN_KEY, signOf(bundle));
    }

    public static boolean validateResult(Bundle result) {
        String sign = result.getString(SIGN_KEY);
        // A missing sign fails validation instead of throwing.
        return sign != null && sign.equals(signOf(result));
    }

    /**
     * MD5 of every other entry as "key=value&amp;", keys in order.
     */
    private static String signOf(Bundle bundle) {
        StringBuilder text = new StringBuilder();
        // TreeSet sorts the keys, so both sides build the same text whatever order the bundle
        // keeps.
        for (String key : new TreeSet<String>(bundle.keySet())) {
            if (!SIGN_KEY.equals(key)) {
                text.append(key).append('=').append(bundle.get(key)).append('&');
            }
        }
        return StringUtils.md5(text.toString());
    }
}
