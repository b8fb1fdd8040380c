package cn.m4399.recharge.control.strategy.subject;

import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * The subject shown for a sum: the order's own, or the sum in yuan when it has none.
 */
public class SubjectStrategy {

    public static PayStrategy getStrategy() {
        return new PayStrategy() {
            @Override
            public String getSubject(String money) {
                // Reads the shared order each time it is called, not when the strategy is built.
                String subject = Order.getInstance().getSubject();
                // With no subject, a money of "6" gives "6" followed by the yuan unit text.
                return StringUtils.isEmpty(subject)
                        ? money + FtnnRes.RStringStr("m4399_rec_unit_yuan") : subject;
            }
        };
    }

    public interface PayStrategy {
        String getSubject(String money);
    }
}
