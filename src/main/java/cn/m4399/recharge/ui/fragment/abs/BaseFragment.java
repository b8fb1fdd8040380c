/*
 * Base for the pay fragments. onCreate runs the subclass initData, and onAttach replaces the no-op
 * listener with the host activity, through which all navigation goes. onActivityCreated wires the
 * cancel button and phone number found by resource name in rootView. onResume then sizes rootView
 * from two dimension resources according to the configured orientation. Static helpers resolve
 * resource ids by name through FtnnRes.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.strategy.pay.StrategyProvider;
import cn.m4399.recharge.model.PayModel;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.AppEnvironment;
import cn.m4399.recharge.ui.widget.CallDialog;
import cn.m4399.recharge.ui.widget.InstructionDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public abstract class BaseFragment extends Fragment {

    /**
     * orderInfo, payStrategy and payModel are left for subclasses to fill, normally in initData.
     */
    protected Order orderInfo;
    protected StrategyProvider.PayStrategy payStrategy;
    protected PayModel payModel;
    /**
     * Must be set by the subclass before onActivityCreated, since findViewByName dereferences it
     * when the listeners are bound.
     */
    protected View rootView;
    /**
     * Placeholder so calls before onAttach do not dereference null: getFragmentId answers 0 and
     * the rest do nothing.
     */
    protected FragmentChangeListener fragmentListener = new FragmentChangeListener() {

        @Override
        public int getFragmentId() {
            return 0;
        }

        @Override
        public void setMode(int id) {
        }

        @Override
        public void switchMode(int id) {
        }

        @Override
        public void pushFragment(BaseFragment baseFragment, int fragmentTag) {
        }

        @Override
        public void pushResFragment(BaseFragment baseFragment, int next) {
        }

        @Override
        public void gotoFragment(BaseFragment baseFragment, int fragmentTag, int mode) {
        }
    };

    protected abstract void initData();

    protected abstract void initViews();

    /**
     * initData runs here, before any view exists, so anything it needs, such as
     * MultiCardFragment's mId, must be set before calling super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Throws ClassCastException with its own message when the host does not implement
     * FragmentChangeListener, so a fragment cannot attach elsewhere.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            fragmentListener = (FragmentChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragChangedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bound here because the views from onCreateView exist by now.
        bindClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        adjustLayoutSize();
    }

    /**
     * The larger of the two dimensions is taken as width and the smaller as height, then swapped
     * for the portrait settings. Example: 600 and 400 give 600 wide by 400 tall in landscape and
     * 400 by 600 in portrait. It follows the setting, not the current device rotation, and does
     * nothing without rootView or its layout params.
     */
    protected void adjustLayoutSize() {
        if (null != rootView) {
            ViewGroup.LayoutParams rlp = rootView.getLayoutParams();
            if (null != rlp) {
                int designedWidth = AppEnvironment.getContext().getResources()
                        .getDimensionPixelSize(FtnnRes.R("m4399_rec_page_width", "dimen"));
                int designedHeight = AppEnvironment.getContext().getResources()
                        .getDimensionPixelSize(FtnnRes.R("m4399_rec_page_height", "dimen"));

                int realWidth = designedWidth >= designedHeight ? designedWidth : designedHeight;
                int realHeight = designedWidth <= designedHeight ? designedWidth : designedHeight;
                int orientation = RechargeSettings.getSettings().getOrientation();

                if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                        orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                    rlp.width = realHeight;
                    rlp.height = realWidth;
                } else {
                    rlp.width = realWidth;
                    rlp.height = realHeight;
                }
                rootView.setLayoutParams(rlp);
            }
        }
    }

    /**
     * Either view may be missing from a layout and is then skipped. The phone number dialed is the
     * text shown in the view when it is tapped.
     */
    protected void bindClickListeners() {
        LinearLayout cancelButton = (LinearLayout) findViewByName("sdk_cancel");
        if (null != cancelButton) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeActivity();
                }
            });
        }

        TextView phone = (TextView) findViewByName("sdk_telephone");
        if (null != phone) {
            phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String tel = ((TextView) view).getText().toString();
                    showCallDialog(tel);
                }
            });
        }
    }

    /**
     * Answered by the host, or 0 from the placeholder before attach.
     */
    public final int getFragmentId() {
        return fragmentListener.getFragmentId();
    }

    /**
     * Dials only after the user confirms; the negative button just closes the dialog.
     */
    protected void showCallDialog(final String phone) {
        final CallDialog dialog = new CallDialog(getActivity());
        dialog.setPhoneNumber(phone);
        dialog.setNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialCall(phone);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * ACTION_CALL places the call directly instead of opening the dialer, which needs the
     * CALL_PHONE permission.
     */
    private void dialCall(String phone) {
        Uri data = Uri.parse("tel:" + phone);
        Intent intent = new Intent(Intent.ACTION_CALL, data);
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * The message goes through StringUtils.pucToSBC before it is shown.
     */
    protected void showAlert(String title, String msg) {
        InstructionDialog tipsDialog = new InstructionDialog(getActivity());
        tipsDialog.setTitle(title);
        tipsDialog.setMessage(StringUtils.pucToSBC(msg));
        tipsDialog.show();
    }

    /**
     * Goes through the activity's finish, so RechargeActivity's exit dialog and cancel notice
     * still apply.
     */
    public void closeActivity() {
        getActivity().finish();
    }

    /**
     * R resolves a name within a resource type; the helpers below fix the type to string, layout,
     * drawable or id.
     */
    public static int R(String resName, String className) {
        return FtnnRes.R(resName, className);
    }

    public static int RString(String resName) {
        return R(resName, "string");
    }

    public static String RStringStr(String resName) {
        return FtnnRes.RStringStr(resName);
    }

    public static int RLayout(String resName) {
        return R(resName, "layout");
    }

    public static int RDrawable(String resName) {
        return R(resName, "drawable");
    }

    public static int RId(String resName) {
        return R(resName, "id");
    }

    /**
     * Returns null when no view with that name exists in rootView.
     */
    protected View findViewByName(String resName) {
        return rootView.findViewById(RId(resName));
    }

    protected String getErrorMessage(int resCode) {
        return PayResult.getResultMessage(getActivity(), resCode);
    }

    /**
     * Host contract the fragments navigate through; RechargeActivity implements it.
     */
    public interface FragmentChangeListener {

        public abstract int getFragmentId();

        public abstract void setMode(int id);

        public abstract void switchMode(int id);

        public abstract void pushFragment(BaseFragment baseFragment, int fragmentTag);

        public abstract void pushResFragment(BaseFragment baseFragment, int fragmentTag);

        public abstract void gotoFragment(BaseFragment baseFragment, int fragmentTag, int mode);

    }

}
