/*
 * Stateless static text helpers: null-tolerant checks, number parsing with a fallback, URL
 * encoding, an MD5 hex digest and the sign built on it, half-width to full-width punctuation, and
 * a spannable fill-in of one "%s" placeholder.
 */
package cn.m4399.recharge.utils.common;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean hasKeyword(String src, String keyword) {
        return src != null && keyword != null && src.contains(keyword);
    }

    /**
     * @return the text between the first match of beginRegex and the next match of endRegex (or
     * the end of src), or null when beginRegex does not match
     */
    public static String extractSubstring(String src, String beginRegex, String endRegex) {
        if (src == null) {
            return null;
        }
        // Both patterns are pasted in raw, so regex metacharacters in them keep their meaning. The
        // lazy group stops at the first end match, or else at the end of input. Example: src
        // "a=1&b=2", begin "a=", end "&" gives "1".
        Matcher m = Pattern.compile(beginRegex + "(.*?)(?:" + endRegex + "|$)").matcher(src);
        return m.find() ? m.group(1) : null;
    }

    public static int str2Int(String s, int def) {
        try {
            // A null s throws inside the try, so null, blank or non-numeric text all give def.
            // trim lets " 12 " parse as 12.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static double str2Double(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static String URLEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * The sign of a mark check: MD5 in hex of mark, extra, time and game key.
     */
    public static String generateSign(String mark, String extra, String time, String gameKey) {
        return md5(mark + extra + time + gameKey);
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask turns a negative byte such as -1 into 255, printed "ff". %02x pads 5 to
                // "05", so the 16-byte digest always gives 32 hex characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns half-width punctuation into full-width, so Chinese text lines up.
     */
    public static String pucToSBC(String s) {
        if (s == null) {
            return null;
        }
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == ' ') {
                chars[i] = '\u3000';
            } else if (c > 32 && c < 127 && !Character.isLetterOrDigit(c)) {
                // Adding 65248 moves an ASCII symbol into the full-width block: '!' (33) becomes
                // 65281. Letters and digits are left as they are.
                chars[i] = (char) (c + 65248);
            }
        }
        return new String(chars);
    }

    /**
     * Puts value in place of the "%s" of template and gives it the styles.
     */
    public static CharSequence sectionFormat(String value, String template, CharacterStyle[] styles) {
        int at = template.indexOf("%s");
        if (at < 0) {
            return template;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(template);
        builder.replace(at, at + 2, value);
        for (CharacterStyle style : styles) {
            // Each style is wrapped so the same style object can be spanned more than once. The
            // span covers only the inserted value, starting where "%s" stood.
            builder.setSpan(CharacterStyle.wrap(style), at, at + value.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
