package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.ui.fragment.abs.FragmentFactory;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.GeneralFragment;

/**
 * The page of channels 39, 54, 76, 77, 89 and 126, which takes any sum its range allows.
 */
public class GeneralFragmentFactory implements FragmentFactory {

    /**
     * Both flags are ignored, so these channels always get the same page.
     */
    @Override
    public TypeFragment create(boolean isRmd, boolean isHit) {
        return new GeneralFragment();
    }
}
