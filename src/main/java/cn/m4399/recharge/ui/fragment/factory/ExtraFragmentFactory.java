package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.ui.fragment.abs.FragmentFactory;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.WyFragment;

/**
 * The page of channel 710, which takes any sum its range allows.
 */
public class ExtraFragmentFactory implements FragmentFactory {

    /**
     * Both flags are ignored, so this channel always gets the same page.
     */
    @Override
    public TypeFragment create(boolean isRmd, boolean isHit) {
        return new WyFragment();
    }
}
