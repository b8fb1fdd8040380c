package cn.m4399.recharge.ui.fragment.abs;

import cn.m4399.recharge.model.exception.FragmentCreateException;

/**
 * Builds the pay page of a channel.
 */
public interface FragmentFactory {

    /**
     * @param isRmd whether excess amounts are allowed
     * @param isHit whether the channel takes the order sum
     */
    TypeFragment create(boolean isRmd, boolean isHit) throws FragmentCreateException;
}
