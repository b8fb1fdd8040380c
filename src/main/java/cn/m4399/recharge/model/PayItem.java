package cn.m4399.recharge.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of the main page's grid, grouping one or more channels.
 */
public class PayItem {

    public String name;
    public String iconUrl;
    public boolean hideable;
    public String mtNotice;
    /**
     * Channel ids in the order the config keys were read.
     */
    public List<Integer> cardIds = new ArrayList<Integer>();

    public boolean isMtPay() {
        // Only an MT channel sets this, so one MT channel makes the whole item MT.
        return mtNotice != null;
    }

    @Override
    public String toString() {
        return "PayItem: [" + name + ", " + cardIds + "]";
    }
}
