package cn.m4399.recharge.utils.common;

import android.content.Context;

import cn.m4399.recharge.provider.AppEnvironment;

/**
 * Finds resources by name in the app's package, since the SDK's resources are merged into it.
 */
public class FtnnRes {

    public static int R(String name, String type) {
        Context context = AppEnvironment.getContext();
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int RId(String name) {
        return R(name, "id");
    }

    public static int RLayout(String name) {
        return R(name, "layout");
    }

    public static int RStyle(String name) {
        return R(name, "style");
    }

    public static int RDimen(String name) {
        return R(name, "dimen");
    }

    public static int RDrawable(String name) {
        return R(name, "drawable");
    }

    public static int RString(String name) {
        return R(name, "string");
    }

    /**
     * @return the string, or null for a null name
     */
    public static String RStringStr(String name) {
        if (name == null) {
            return null;
        }
        // An unknown name gives id 0, for which getString throws Resources.NotFoundException.
        return AppEnvironment.getContext().getString(RString(name));
    }
}
