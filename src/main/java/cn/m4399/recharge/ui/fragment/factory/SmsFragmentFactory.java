/*
 * Chooses the SMS fragment, checking isHit first. A hit gives SmsHitFragment even when isRmd is
 * set; only isRmd gives SmsMissFragment. With neither flag, it throws FragmentCreateException.
 */
package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.model.exception.FragmentCreateException;
import cn.m4399.recharge.ui.fragment.abs.FragmentFactory;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsMissFragment;

public class SmsFragmentFactory implements FragmentFactory {

    @Override
    public TypeFragment create(boolean isRmd, boolean isHit) throws FragmentCreateException {
        if (isHit) {
            return new SmsHitFragment();
        } else if (isRmd) {
            return new SmsMissFragment();
        } else {
            String msg = "Impossible to create such fragment: "
                    + "[ SMS, " + isRmd + ", " + isHit + "]";
            throw new FragmentCreateException(msg);
        }
    }

}
