// Stand-in for the Alipay SDK's PayTask, which no registry serves: it answers "not paid" (user
// cancelled) unless a test's own call sets the status it should answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static String nextStatus = "6001";
    private static String nextMemo = "";

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the result status and memo of the next pay.
     */
    public static void answerNext(String status, String memo) {
        nextStatus = status;
        nextMemo = memo;
    }

    public String pay(String orderInfo, boolean showLoading) {
        String result = "resultStatus={" + nextStatus + "};memo={" + nextMemo + "};result={"
                + orderInfo + "}";
        nextStatus = "6001";
        nextMemo = "";
        return result;
    }
}
