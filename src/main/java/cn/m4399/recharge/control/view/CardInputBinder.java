/*
 * Reads the card serial and password typed into a view and wraps them, with an existing order, in
 * a new CardOrder, the type ChannelPayImpl expects.
 */
package cn.m4399.recharge.control.view;

import android.view.View;
import android.widget.EditText;

import cn.m4399.recharge.model.order.CardOrder;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 一卡通界面组件绑定类。
 */

public class CardInputBinder {
    /**
     * A field missing from the layout yields null for that value. Text is taken as typed, without
     * trimming, and the emptiness and length checks happen later in ChannelPayImpl.checkStrategy.
     */
    public Order bindCardInput(Order order, View view) {
        String serial = null;
        EditText editSerial = ((EditText) view.findViewById(
                FtnnRes.RId("serial")));
        if (editSerial != null) {
            serial = editSerial.getText().toString();
        }
        String passwd = null;
        EditText editPwd = ((EditText) view.findViewById(
                FtnnRes.RId("passwd")));
        if (editPwd != null) {
            passwd = editPwd.getText().toString();
        }
        return new CardOrder(order, serial, passwd);
    }
}
