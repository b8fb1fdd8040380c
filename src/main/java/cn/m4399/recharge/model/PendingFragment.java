/*
 * Holds a result fragment with its id until the activity resumes. Both are fixed at construction
 * and only read afterwards.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * A result fragment waiting for the activity to resume.
 */
public class PendingFragment {

    private final BaseFragment fragment;
    /**
     * The id handed in with the fragment; it is stored unchanged and returned as is.
     */
    private final int id;

    public PendingFragment(BaseFragment fragment, int id) {
        this.fragment = fragment;
        this.id = id;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public int getId() {
        return id;
    }
}
