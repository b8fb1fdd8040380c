/*
 * Chooses the multi-card fragment from two flags. isRmd takes precedence and gives
 * MultiCardMissFragment whatever isHit is; otherwise isHit gives MultiCardUnsupFragment. With
 * neither, it throws FragmentCreateException.
 */
package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.model.exception.FragmentCreateException;
import cn.m4399.recharge.ui.fragment.abs.FragmentFactory;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardUnsupFragment;

public class MultiCardFragmentFactory implements FragmentFactory {

    @Override
    public TypeFragment create(boolean isRmd, boolean isHit) throws FragmentCreateException {
        if (isRmd) {
            return new MultiCardMissFragment();
        } else if (isHit) {
            return new MultiCardUnsupFragment();
        } else {
            String msg = "Impossible to create such fragment: "
                    + "[ MulitCard, " + isRmd + ", " + isHit + "]";
            throw new FragmentCreateException(msg);
        }
    }

}
