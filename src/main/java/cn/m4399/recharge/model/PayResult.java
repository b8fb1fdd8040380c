/*
 * Carries one payment's outcome between components as a Parcelable. A static table maps result
 * codes to message resource names: getResultMessage resolves a code through it and falls back to a
 * generic failure text. isSuccess accepts the codes whose resources are the success texts. The two
 * shared results, user cancelled and order refused, are built at class load from that table.
 */
package cn.m4399.recharge.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * The outcome of one payment: channel id, result code, message, order id and warm tip.
 */
public class PayResult implements Parcelable {

    /**
     * Message resources by result code; other codes use the generic failure text.
     */
    private static final SparseArray<String> messages = new SparseArray<String>();

    static {
        // The static block sits above USER_CANCELLED and ORDER_REFUSED, and static initializers
        // run in textual order. Moving it below would make their messages.get calls return null.
        messages.put(3003, "m4399_rec_result_capture_failed");
        messages.put(4000, "m4399_rec_result_system_abnormal");
        messages.put(5003, "m4399_rec_result_console_success");
        messages.put(5004, "m4399_rec_result_console_failed");
        messages.put(5005, "m4399_rec_result_console_sign_error");
        messages.put(5006, "m4399_rec_result_order_refused");
        messages.put(5007, "m4399_rec_result_mark_refused");
        messages.put(6001, "m4399_rec_result_user_canclled");
        messages.put(7002, "m4399_rec_result_exchange_failed");
        messages.put(7003, "m4399_rec_result_not_confirmed");
        messages.put(9000, "m4399_rec_result_success");
        messages.put(9001, "m4399_rec_result_order_on_process");
        messages.put(9002, "m4399_rec_result_pay_timeout");
    }

    /**
     * Shared instances; the message and warm tip can still be changed through setMsg and setHint,
     * which affects every holder.
     */
    public static final PayResult USER_CANCELLED = new PayResult(PayCONST.NONE, 6001,
            FtnnRes.RStringStr(messages.get(6001)), null, null);
    public static final PayResult ORDER_REFUSED = new PayResult(PayCONST.NONE, 5006,
            FtnnRes.RStringStr(messages.get(5006)), null, null);

    private final int id;
    private final int code;
    /**
     * Mutable; setMsg replaces it.
     */
    private String msg;
    private final String orderId;
    /**
     * Mutable; setHint replaces it.
     */
    private String warmTip;

    public PayResult(int id, int code, String msg, String orderId, String warmTip) {
        this.id = id;
        this.code = code;
        this.msg = msg;
        this.orderId = orderId;
        this.warmTip = warmTip;
    }

    /**
     * Code 6001 yields the user-cancelled text, while an unmapped code such as 1234 yields the
     * online-failure text.
     */
    public static String getResultMessage(Context context, int code) {
        return context.getString(FtnnRes.RString(
                messages.get(code, "m4399_rec_result_failed_pay_online")));
    }

    public boolean isSuccess() {
        // Code 9000 maps to the success resource and 5003 to the console-success resource; every
        // other code is a failure.
        return code == 9000 || code == 5003;
    }

    public int getId() {
        return id;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getWarmTip() {
        return warmTip;
    }

    /**
     * Despite the name, this replaces the warm tip returned by getWarmTip.
     */
    public void setHint(String warmTip) {
        this.warmTip = warmTip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order written here must match the read order in CREATOR: id, code, msg,
        // orderId, warmTip.
        dest.writeInt(id);
        dest.writeInt(code);
        dest.writeString(msg);
        dest.writeString(orderId);
        dest.writeString(warmTip);
    }

    public static final Creator<PayResult> CREATOR = new Creator<PayResult>() {
        @Override
        public PayResult createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads line up with the constructor's
            // parameters.
            return new PayResult(in.readInt(), in.readInt(), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };

    @Override
    public String toString() {
        return "PayResult: [" + id + ", " + code + ", " + msg + ", " + orderId + "]";
    }
}
