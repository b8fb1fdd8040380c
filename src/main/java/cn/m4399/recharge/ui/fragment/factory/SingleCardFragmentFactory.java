/*
 * Chooses the single-card fragment, checking isHit first. A hit gives SingleCardHitFragment even
 * when isRmd is set; only isRmd gives SingleCardMissFragment. With neither flag, it throws
 * FragmentCreateException.
 */
package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.model.exception.FragmentCreateException;
import cn.m4399.recharge.ui.fragment.abs.FragmentFactory;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardMissFragment;

public class SingleCardFragmentFactory implements FragmentFactory {

    @Override
    public TypeFragment create(boolean isRmd, boolean isHit) throws FragmentCreateException {
        if (isHit) {
            return new SingleCardHitFragment();
        } else if (isRmd) {
            return new SingleCardMissFragment();
        } else {
            String msg = "Impossible to create such fragment: "
                    + "[ SMS, " + isRmd + ", " + isHit + "]";
            throw new FragmentCreateException(msg);
        }
    }


}
