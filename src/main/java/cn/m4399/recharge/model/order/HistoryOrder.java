/*
 * Record of a past payment attempt. It holds user, game, pay-type, amount and server order fields,
 * plus an OrderState and a poll counter. It converts to a RechargeOrder and flattens to an Object
 * array whose order matches the twelve-argument constructor, so a stored row can be rebuilt.
 * increaseCount bumps the counter, and isCountDue and isCountOverLimit read it to space out and
 * then stop repeated state checks.
 */
package cn.m4399.recharge.model.order;

import cn.m4399.recharge.RechargeOrder;

public final class HistoryOrder {

    private String uid;
    private String uname;
    private String gname;
    private String gunion;
    private String server;
    private String ctype;
    private String mark;
    private String money;
    private String subject;

    private String ptime;
    private String porder;
    private OrderState state;
    private int count;

    public HistoryOrder() {
        super();
    }

    /**
     * Stamps ptime with the current epoch milliseconds as a decimal string; a state id other than
     * 1, 2 or 3 leaves state null.
     */
    public HistoryOrder(String uid, String uname, String gName, String gUnion, String server,
            String payCode, String mark, String money, String subject, String payOrder, int state) {
        super();
        this.uid = uid;
        this.uname = uname;
        this.gname = gName;
        this.gunion = gUnion;
        this.server = server;
        this.ctype = payCode;
        this.mark = mark;
        this.money = money;
        this.subject = subject;
        this.ptime = String.valueOf(System.currentTimeMillis());
        this.porder = payOrder;
        this.state = OrderState.fromId(state);
    }

    public HistoryOrder(String uid, String uname, String gname, String gunion, String server,
            String ctype, String mark, String money, String subject, String ptime, String porder,
            int state) {
        // Chains to the eleven-argument form, then replaces its current-time stamp with the stored
        // ptime.
        this(uid, uname, gname, gunion, server, ctype, mark, money, subject, porder, state);
        this.ptime = ptime;
    }

    public RechargeOrder toRechargeOrder() {
        return new RechargeOrder(ctype, porder, money, subject);
    }

    public boolean isSuccess() {
        return state.getId() == OrderState.SUCCESS.getId();
    }

    public String getUid() {
        return uid;
    }

    public String getMark() {
        return mark;
    }

    public String getSubject() {
        return subject;
    }

    public String getPtime() {
        return ptime;
    }

    public String getPorder() {
        return porder;
    }

    public OrderState getState() {
        return state;
    }

    public void updateState(OrderState state) {
        this.state = state;
    }

    public void setState(int state) {
        this.state = OrderState.fromId(state);
    }

    public int getCount() {
        return count;
    }

    public void increaseCount() {
        count++;
    }

    /**
     * @return True when checking orders count is over the maximize limit.
     */
    public boolean isCountOverLimit() {
        // True from count 101 upward; a count of exactly 100 is still within the limit.
        return count > 100;
    }

    /**
     * @return True when count is due to check
     */
    public boolean isCountDue() {
        // Checks get sparser as count grows: counts 0 to 4 are all due, 5 to 9 only when even, and
        // from 10 on only when count is a multiple of count/5. For example, 18 gives factor 3 and
        // 18 % 3 == 0, so it is due, while 19 is not.
        int factor = count / 5;

        if (factor == 0) {
            return true;
        } else {
            if (factor == 1) {
                return (count % (factor + 1)) == 0;
            } else {
                return (count % factor) == 0;
            }
        }
    }

    public Object[] toArray() {
        return new Object[]{uid, uname, gname, gunion, server, ctype, mark, money, subject, ptime,
                porder, state.getId()};
    }

    @Override
    public String toString() {
        return "HistoryOrder [uid=" + uid + ", uname=" + uname + ", gname=" + gname + ", gunion="
                + gunion + ", server=" + server + ", ctype=" + ctype + ", mark=" + mark + ", money="
                + money + ", subject=" + subject + ", ptime=" + ptime + ", porder=" + porder
                + ", state=" + state + "]";
    }
}
