/*
 * Three payment states with fixed numeric ids 1 to 3, each carrying a localized display name that
 * toString returns.
 */
package cn.m4399.recharge.model.order;

import cn.m4399.recharge.utils.common.FtnnRes;

public enum OrderState {

    SUCCESS(1), FAILED(2), PROCESSING(3);
    private int id;
    private String name;

    private OrderState(int id) {
        this.id = id;
        // Each id maps to its string resource key, and the name is looked up once when the
        // constant is built.
        switch (id) {
            case 1:
                name = FtnnRes.RStringStr("m4399_rec_refresh_pay_state_success");
                break;
            case 2:
                name = FtnnRes.RStringStr("m4399_rec_refresh_pay_state_failed");
                break;
            case 3:
                name = FtnnRes.RStringStr("m4399_rec_refresh_pay_state_processing");
                break;
            default:
                break;
        }
    }

    /**
     * Reverse of getId for 1, 2 and 3; any other id gives null, which callers such as HistoryOrder
     * then store as the state.
     */
    public static OrderState fromId(int stateId) {
        switch (stateId) {
            case 1:
                return SUCCESS;
            case 2:
                return FAILED;
            case 3:
                return PROCESSING;
            default:
                return null;
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Test whether if current state is SUCCESS.
     */
    public boolean isSuccess() {
        return id == SUCCESS.getId();
    }

    /**
     * Localized name
     */
    @Override
    public String toString() {
        return name;
    }
}
