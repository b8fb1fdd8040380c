/*
 * Runs the pay flow in one activity that swaps fragments in a single container and keeps the id of
 * the shown fragment in fragmentId. Fragments drive it through the FragmentChangeListener methods,
 * and every navigation ends in replaceFragment, whose mode bits decide whether the framework back
 * stack is cleared, extended or animated. The parallel backStack of ids is pushed there and popped
 * in onBackPressed, so fragmentId follows the back button. Result fragments that arrive after
 * onSaveInstanceState wait in pendingFragments until onResumeFragments. finish may first offer
 * another pay type in an exit dialog; otherwise it reports a cancelled payment and closes.
 */
package cn.m4399.recharge.ui.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PendingFragment;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.AppEnvironment;
import cn.m4399.recharge.provider.PayCONST;
import cn.m4399.recharge.provider.PayStatus;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.other.MainFragment;
import cn.m4399.recharge.ui.fragment.factory.FragmentRouter;
import cn.m4399.recharge.ui.widget.ExitDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Stack;

/**
 * Hosts the pay fragments in one container and tracks which one is current by id, with MAIN meaning
 * the main fragment.
 */
public class RechargeActivity extends FragmentActivity implements BaseFragment.FragmentChangeListener {

    /**
     * Id of the fragment now shown: MAIN after showMainFragment, otherwise the id given to
     * replaceFragment or setMode. finish reads it to decide whether to offer the exit dialog.
     */
    private int fragmentId;
    /**
     * Resolved by resource name when the activity is constructed; every transaction here replaces
     * into this one container.
     */
    private final int fragmentContainerId = FtnnRes.RId("frag_content");
    /**
     * Ids of the fragments beneath the current one, one for each framework back-stack entry that
     * replaceFragment adds, so a back press can restore fragmentId.
     */
    private Stack<Integer> backStack;
    private Stack<PendingFragment> pendingFragments;
    // True after the state was saved, until fragments resume again
    private boolean isStateSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are built again from the intent below, so saved ones are not restored.
        super.onCreate(null);
        // Must run before setContentView below, because window features cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(RechargeSettings.getSettings().getOrientation());

        // Asks the window manager to report touches outside the window as ACTION_OUTSIDE events.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        backStack = new Stack<Integer>();
        // Result fragments that could not be shown while the state was saved
        pendingFragments = new Stack<PendingFragment>();
        setContentView(FtnnRes.RLayout("m4399_rec_page_pay_activity"));
        // MAIN is the default when the intent carries no "dId", which leaves only the main
        // fragment.
        handleIntent(getIntent().getIntExtra("dId", PayCONST.MAIN));
    }

    /**
     * Consumes any touch whose coordinates fall outside the decor view's hit rectangle, so such a
     * touch reaches no view; returning true marks it handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Rect rect = new Rect();
        getWindow().getDecorView().getHitRect(rect);
        if (!rect.contains((int) event.getX(), (int) event.getY())) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs only for touches no child view consumed; on a down event it hides the soft keyboard
        // of the focused view, so a tap on empty space closes the keyboard.
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            if (null != getCurrentFocus() && null != getCurrentFocus().getWindowToken()) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * The main fragment is committed first with no back-stack entry, so it always sits at the
     * bottom of the back stack.
     */
    private void handleIntent(int dId) {
        showMainFragment();
        // Any id other than MAIN opens on top of the main fragment with mode 6 (back stack plus
        // animation), so back returns to main.
        if (dId != PayCONST.MAIN) {
            gotoNewFragment(dId, 6);
        }
    }

    /**
     * super pops the newest framework entry, or finishes the activity when there is none. The id
     * popped here is the one pushed with that entry; on an empty stack fragmentId stays unchanged.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!backStack.isEmpty()) {
            fragmentId = backStack.pop().intValue();
        }
    }

    /**
     * The dialog is offered only when it is enabled, the current fragment is neither an SMS type
     * nor SMS_EXTENSION, and no result was notified yet. Because disableExitDialog runs right
     * after show, a later finish skips it.
     */
    @Override
    public void finish() {
        // Show dialog to confirm
        if (PayStatus.isExitDialogEnabled() && !PayCONST.SMS_SET.contains(fragmentId)
                && fragmentId != PayCONST.SMS_EXTENSION && !PayStatus.isResultNotified()) {
            // -1 means no other pay type is set up; then, or when the router builds no fragment,
            // control falls through to the cancel path below.
            int dialogAt = AppEnvironment.getExitDialogTypeId();

            if (-1 != dialogAt) {
                final TypeFragment attachedFragment = FragmentRouter
                        .createFragment(dialogAt, this);
                if (null != attachedFragment) {
                    final ExitDialog dialog = new ExitDialog(this);

                    dialog.setNegativeButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            notifyPayCancelled();
                            // Calls the superclass finish directly, so this override and its
                            // dialog are not entered again.
                            RechargeActivity.super.finish();
                        }
                    });
                    dialog.setPositiveButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Keeps the activity open and switches to the offered pay type instead
                            // of closing.
                            gotoTypeFragment(attachedFragment, dialogAt);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    PayStatus.disableExitDialog();
                    // Returning leaves the activity running while the dialog is shown.
                    return;
                }
            }
        }

        notifyPayCancelled();
        super.finish();
    }

    /**
     * Reports a failed payment with code 6001 and its message, then a no-delivery notice, each
     * with a fresh order from Order. Nothing is sent if a result was already notified, so a real
     * result is never followed by a cancel.
     */
    private void notifyPayCancelled() {
        if (!PayStatus.isResultNotified()) {
            int errCode = 6001;
            RechargeCenter.getPayFinishedListener().onPayFinished(false, errCode,
                    PayResult.getResultMessage(this, errCode), Order.getInstance().createRechargeOrder());
            RechargeCenter.getPayFinishedListener().notifyDeliverGoods(false,
                    Order.getInstance().createRechargeOrder());
            PayStatus.setFinished(true);
        }
    }

    /**
     * From any fragment except main, the stack is cleared and main is shown first, so the new type
     * sits directly above main. Example: on a card page, back stack [MAIN]: clear, show main, then
     * mode 6 pushes MAIN again and back returns to main.
     */
    private void gotoTypeFragment(TypeFragment typeFragment, int typeId) {
        if (fragmentId != PayCONST.MAIN) {
            clearBackStack();
            showMainFragment();
        }

        replaceFragment(typeFragment, typeId, 6);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Fragments can be committed normally again; only the newest pending result is shown, and
        // older entries are dropped.
        isStateSaved = false;
        if (!pendingFragments.isEmpty()) {
            PendingFragment pendingFragment = pendingFragments.pop();
            pendingFragments.clear();
            if (null != pendingFragment) {
                pushResFragment(pendingFragment.getFragment(), pendingFragment.getId());
            }
        }
    }

    /**
     * After this, a plain commit would throw IllegalStateException; pushResFragment reads the flag
     * and defers instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isStateSaved = true;
    }

    /**
     * Uses a fresh MainFragment each time and adds no back-stack entry.
     */
    private void showMainFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(fragmentContainerId, new MainFragment());
        fragmentTransaction.commit();
        fragmentId = PayCONST.MAIN;
    }

    /**
     * A null from the router, for an unknown id or a failed factory, makes replaceFragment return
     * without changes.
     */
    private void gotoNewFragment(int id, int mode) {
        Log.v("RechargeActivity gotoNewFragment()", "gotoNewFragment id :  " + id
                + "  mode :  " + mode);

        Fragment next = FragmentRouter.createFragment(id, this);
        replaceFragment(next, id, mode);
    }

    // Mode bits: 1 clears the back stack, 2 adds to the back stack, 4 animates
    private void replaceFragment(Fragment next, int id, int mode) {
        // A null fragment or a finishing activity leaves fragmentId, both stacks and the container
        // untouched.
        if (null == next || isFinishing()) {
            return;
        }

        // Clearing comes before the new transaction, so the new fragment is not put on top of the
        // old entries.
        if (needsClearBackStack(mode)) {
            clearBackStack();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (needsTransition(mode)) {
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }

        fragmentTransaction.replace(fragmentContainerId, next);

        // The id pushed is the one being left, read before fragmentId changes below. Mode 6 (2|4)
        // pushes and animates; mode 1 only clears, so nothing lies beneath the new fragment.
        if (needsBackStack(mode)) {
            fragmentTransaction.addToBackStack(String.valueOf(fragmentId));
            backStack.add(Integer.valueOf(fragmentId));
        }

        // Allows committing after the state was saved
        fragmentTransaction.commitAllowingStateLoss();
        fragmentId = id;
    }

    private void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The count is read again each pass while popBackStack is asynchronous, so the count does
        // not drop inside the loop; the number of pops equals the starting count. The ids go with
        // the entries.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        backStack.clear();
    }

    /**
     * True for modes 1, 3, 5 and 7; false for the mode 6 used by most callers.
     */
    private boolean needsClearBackStack(int mode) {
        return (mode & 1) == 1;
    }

    private boolean needsBackStack(int mode) {
        return (mode & 2) == 2;
    }

    private boolean needsTransition(int mode) {
        return (mode & 4) == 4;
    }

    @Override
    public final int getFragmentId() {
        return fragmentId;
    }

    /**
     * Records a new id without any transaction; MultiCardFragment calls it when the user picks
     * another card in place.
     */
    @Override
    public void setMode(int id) {
        this.fragmentId = id;
    }

    /**
     * Does nothing when id is already current; otherwise opens the router's fragment above the
     * current one with mode 6.
     */
    @Override
    public void switchMode(int id) {
        if (id != fragmentId) {
            gotoNewFragment(id, 6);
        }
    }

    @Override
    public void pushFragment(BaseFragment baseFragment, int id) {
        replaceFragment(baseFragment, id, 6);
    }

    /**
     * Mode 1 clears the back stack, so a back press from the result finishes the activity. If the
     * commit throws, or the state is already saved, the fragment is kept and shown on the next
     * onResumeFragments.
     */
    @Override
    public void pushResFragment(BaseFragment baseFragment, int id) {
        FtnnLog.v("pushResFragment: " + isStateSaved);
        if (!isStateSaved) {
            try {
                replaceFragment(baseFragment, id, 1);
            } catch (Exception e) {
                pendingFragments.add(new PendingFragment(baseFragment, id));
            }
        } else {
            pendingFragments.add(new PendingFragment(baseFragment, id));
        }
    }

    /**
     * Unlike the other entry points, the caller chooses the mode bits.
     */
    @Override
    public void gotoFragment(BaseFragment baseFragment, int id, int mode) {
        replaceFragment(baseFragment, id, mode);
    }
}
