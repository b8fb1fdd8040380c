package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The refresh button of the history page; dimmed while there is nothing to refresh.
 */
public class RefreshOrderArea extends LinearLayout {

    public RefreshOrderArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The area starts unclickable at half opacity until a caller enables refresh.
        setRefreshable(false);
    }

    public void setRefreshable(boolean refreshable) {
        setClickable(refreshable);
        setAlpha(refreshable ? 1f : 0.5f);
    }
}
