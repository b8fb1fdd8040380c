package cn.m4399.recharge.model;

/**
 * What the pages show of the player.
 */
public interface PayModel {

    /**
     * Whether getRoleInfo has anything for the pages to show.
     */
    boolean hasRoleInfo();

    CharSequence getRoleInfo();
}
