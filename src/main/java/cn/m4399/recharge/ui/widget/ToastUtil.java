package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    /**
     * @param ms how long to show: more than two seconds is a long toast
     */
    public static void showText(Context context, String text, int ms) {
        // Exactly 2000 ms still gives a short toast; only longer values give a long one.
        Toast.makeText(context, text, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showText(Context context, int resId, int ms) {
        showText(context, context.getString(resId), ms);
    }
}
