/*
 * A history row inflated into itself from m4399_rec_item_order_record, filling four text views,
 * found by id name, from a HistoryOrder.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.model.order.HistoryOrder;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One stored order of the history page: subject, sum, time and state.
 */
public class OrderRecordRow extends LinearLayout {

    public OrderRecordRow(Context context, HistoryOrder order) {
        super(context);
        LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_rec_item_order_record"), this);
        setText("order_subject", order.getSubject());
        // The sum is the recharge order's money with the yuan unit string appended.
        setText("order_money", order.toRechargeOrder().getMoney()
                + FtnnRes.RStringStr("m4399_rec_unit_yuan"));
        // ptime must be a decimal string of milliseconds since the epoch, as Date takes; other
        // text throws NumberFormatException. The time is formatted in the device's default time
        // zone.
        long ptime = Long.parseLong(order.getPtime());
        setText("order_time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                .format(new Date(ptime)));
        setText("order_state", String.valueOf(order.getState()));
    }

    private void setText(String id, String text) {
        ((TextView) findViewById(FtnnRes.RId(id))).setText(text);
    }
}
