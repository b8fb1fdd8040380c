/*
 * Shared pay-type codes, result strings and state numbers, plus sets that group the card and SMS
 * pay types. Each TYPE_ string is the decimal text of the int code with the same suffix, matching
 * what String.valueOf produces in Order.createRechargeOrder and createHistoryOrder, so each pair
 * must change together. The static initializer fills the sets once, and they are public, non-final
 * and mutable.
 */
package cn.m4399.recharge.provider;

import java.util.HashSet;

public final class PayCONST {
    public static final String REQUEST_SUCCESS = "success";
    /**
     * REQUEST_STATE_OK, REQUEST_ORDER_STATE_OK and UPSTAT_STATE_OK all hold the string "1", the
     * same number as Success.
     */
    public static final String REQUEST_STATE_OK = "1";
    public static final String REQUEST_ORDER_STATE_OK = "1";
    public static final String UPSTAT_STATE_OK = "1";
    public static final int MAIN = 67;
    public static final String TYPE_MAIN = "67";
    public static final int NONE = 68;
    public static final String TYPE_NONE = "68";
    public static final int SMS_NONE = -1;
    public static final int YOUBI = 0;
    public static final String TYPE_YOUBI = "0";
    public static final String TYPE_QQWALLET = "39";
    public static final int QQWALLET = 39;
    public static final String TYPE_WECHAT_H5 = "54";
    public static final int WECHAT_H5 = 54;
    public static final int JUNKA = 72;
    public static final String TYPE_JUNKA = "72";
    public static final int YIDONGKA = 73;
    public static final String TYPE_YIDONGKA = "73";
    public static final int LIANTONGKA = 74;
    public static final String TYPE_LIANTONGKA = "74";
    public static final int DIANXINKA = 75;
    public static final String TYPE_DIANXINKA = "75";
    public static final int TENPAY = 76;
    public static final String TYPE_TENPAY = "76";
    public static final int ALI_NATIVE = 77;
    public static final String TYPE_ALI_NATIVE = "77";
    public static final int SMS_YIDONG_DEP = 82;
    public static final String TYPE_SMS_YIDONG_DEP = "82";
    /**
     * Unlike its neighbours this field is not final, so its value can be reassigned at runtime.
     */
    public static int SMS_EXTENSION = -1;
    public static final int SMS_YIDONG = 84;
    public static final String TYPE_SMS_YIDONG = "84";
    public static final int WEIXIN = 89;
    public static final String TYPE_WEIXIN = "89";
    public static final int SMS_DIANXIN = 79;
    public static final String TYPE_SMS_DIANXIN = "79";
    public static final int SMS_LIANTONG = 80;
    public static final String TYPE_SMS_LIANTONG = "80";
    public static final int UNIPAY = 126;
    public static final String TYPE_UNIPAY = "126";
    public static final int YIKATONG = 222;
    public static final String TYPE_YIKATONG = "222";
    public static final int WANGYIN = 710;
    public static final String TYPE_WANGYIN = "710";
    public static HashSet<Integer> SMS_SET;
    public static int[] MCARD_ARRAY;
    public static HashSet<Integer> MCARD_SET;
    public static HashSet<Integer> CARD_SET;
    public static final String NO_UID = "";
    public static final String CONSOLE_UID_FILE = ".ftnncuid";
    /**
     * These equal the OrderState ids for SUCCESS, FAILED and PROCESSING.
     */
    public static final int Success = 1;
    public static final int Failed = 2;
    public static final int Processing = 3;
    public static final String TEST_MQQAPI = "mqqapi://forward/url?src_type=web&style=default&=1&version=1&url_prefix=aHR0cHM6Ly9teXVuLnRlbnBheS5jb20vbXFxL3BheS9pbmRleC5zaHRtbD9zY2hlbWE9bTQzOTlzZGs6Ly9wb3JkZXI9MjAxNjA3MTIxOTQxMDczMzIzMzAwNyZhcHBfanVtcD0xJl93dj0xMDI3JnQ9MVYzZDY4OTZkZmQwN2M0YmMwNzA1ZDQ5OWVlYTU1ZDI=";

    static {
        // SMS_SET holds the three SMS types 79, 84 and 80; SMS_YIDONG_DEP (82) and SMS_EXTENSION
        // are not in it.
        SMS_SET = new HashSet<Integer>();
        PayCONST.SMS_SET.add(SMS_DIANXIN);
        PayCONST.SMS_SET.add(SMS_YIDONG);
        PayCONST.SMS_SET.add(SMS_LIANTONG);

        // MCARD_ARRAY and MCARD_SET hold the same three card codes, 73, 74 and 75, as an ordered
        // array and as a lookup set.
        MCARD_ARRAY = new int[]{YIDONGKA, LIANTONGKA, DIANXINKA};
        MCARD_SET = new HashSet<Integer>();
        PayCONST.MCARD_SET.add(YIDONGKA);
        PayCONST.MCARD_SET.add(LIANTONGKA);
        PayCONST.MCARD_SET.add(DIANXINKA);

        // CARD_SET is the MCARD_SET codes plus JUNKA (72) and YIKATONG (222).
        CARD_SET = new HashSet<Integer>();
        PayCONST.CARD_SET.add(YIDONGKA);
        PayCONST.CARD_SET.add(LIANTONGKA);
        PayCONST.CARD_SET.add(DIANXINKA);
        PayCONST.CARD_SET.add(JUNKA);
        PayCONST.CARD_SET.add(YIKATONG);
    }
}
