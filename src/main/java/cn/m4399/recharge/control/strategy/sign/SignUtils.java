package cn.m4399.recharge.control.strategy.sign;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The sign text of the "offcall" inquiries, as the pay server reads and writes it.
 */
public class SignUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Joins the parts with no separator, so {"ab","c"} and {"a","bc"} give the same text and the
     * same sign.
     */
    public static String nativeEncode(String[] parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            text.append(part);
        }
        // NO_WRAP keeps the sign on one line with no line breaks.
        return Base64.encodeToString(text.toString().getBytes(UTF8), Base64.NO_WRAP);
    }

    /**
     * Reverses nativeEncode, but the original parts can not be split back out.
     */
    public static String nativeDecode(String sign) {
        return new String(Base64.decode(sign, Base64.NO_WRAP), UTF8);
    }
}
