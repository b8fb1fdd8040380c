/*
 * Fetches the pay-type configuration from the server as JSON, caches it in a property store and
 * reports it through a ConfigCallback. The singleton's load posts the game union and shows a
 * progress dialog while the request runs. On a usable reply it saves version and content, starts
 * icon downloads for each entry and marks itself loaded. Otherwise it falls back to the cached
 * content, or reports error 3008 when the call was a preload. Config, callback, store and dialog
 * live in fields, so load must run before any other method touches the store.
 */
package cn.m4399.recharge.provider;

import android.content.Context;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.RechargeSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值中心配置，包括充值方式需要用到的、资源的更新等.
 */
public class PayConfigLoader {

    public interface ConfigCallback {

        void onConfigLoaded(JSONObject config);

        void onConfigError(int error, String msg);
    }

    private static PayConfigLoader instance;
    private PropertyUtils configStore;
    //充值方式的json
    private JSONObject config;
    private ProgressDialog progressDialog;
    /**
     * A do-nothing default, so callback is never null even when load receives null.
     */
    private ConfigCallback callback = new ConfigCallback() {
        @Override
        public void onConfigLoaded(JSONObject config) {
        }

        @Override
        public void onConfigError(int error, String msg) {
        }
    };

    //充值方式配置加载完毕标识
    private boolean loaded = false;
    /**
     * Set from load's loadingCenter argument; when true, failures report an error instead of
     * reading the cache.
     */
    private boolean preload;

    private PayConfigLoader() {
    }

    public static PayConfigLoader getInstance() {
        if (instance == null) {
            instance = new PayConfigLoader();
        }

        return instance;
    }

    /**
     * Holds the last config parsed from a server reply; a cache fallback does not set it, so it
     * can stay null after load has reported a config.
     */
    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /**
     * 加载支付平台的配置信息
     */
    public void load(final Context context, boolean loadingCenter, ConfigCallback callback) {
        // The store is recreated on each call from the application context; the passed context is
        // used only for the progress dialog.
        preload = loadingCenter;
        configStore = new PropertyUtils(AppEnvironment.getContext(),
                "rec_sdk", "pay_config");
        // Passing null keeps the callback from an earlier load, or the no-op default.
        if (callback != null) {
            this.callback = callback;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("game_union", RechargeSettings.getSettings().getGameUnion());
        FtnnLog.v("preload: i" + loadingCenter + ", load rec config params: " + params);

        client.post("https://m.gamesite.example/pay/sdk_pay_notify.php?ac=paycon", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // Needs context to be able to show a dialog; onFinish dismisses it.
                        progressDialog = ProgressDialog.show(context,
                                FtnnRes.RStringStr("m4399_rec_on_fetching_config"));
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Clearing the field after dismissal avoids dismissing the same dialog
                        // twice.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        FtnnLog.v("load rec config, onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");
                        // A null body is handled the same way as a network failure.
                        if (response != null) {
                            handleConfigResponse(response);
                            return;
                        }

                        fallbackToLocalConfig();
                    }

                    // The two failure overloads cover an error body that parsed as JSON and one
                    // that did not; both fall back the same way.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error,
                            JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, error, errorResponse);
                        FtnnLog.v("load rec config, onFailure: [ statusCode=" + statusCode
                                + ", errorResponse=" + errorResponse + "]");
                        fallbackToLocalConfig();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable error) {
                        super.onFailure(statusCode, headers, responseString, error);
                        FtnnLog.v("load rec config, onFailure: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                        fallbackToLocalConfig();
                    }
                });
    }

    /**
     * 处理从服务端获取回来的充值方式的配置数据
     */
    private void handleConfigResponse(JSONObject response) {
        // An empty or absent version is not saved, so the previously stored version remains.
        String ver = response.optString("version");
        if (!StringUtils.isEmpty(ver)) {
            saveProperty("pay_config_version", ver);
        }

        String con = response.optString("pay_config");
        if (!StringUtils.isEmpty(con)) {
            try {
                // Only text that parses is cached; on a parse error the reply counts as no config.
                config = new JSONObject(con);
                saveProperty("pay_config_content", con);
            } catch (JSONException e) {
                e.printStackTrace();
                config = null;
            }
        }
        // Without a config from this reply or an earlier one, the cached config or an error is
        // reported; any entry without an object value still throws in preloadIcons.
        if (config == null) {
            fallbackToLocalConfig();
            return;
        }
        preloadIcons();
        loaded = true;
        callback.onConfigLoaded(config);
    }

    /**
     * Each top-level value is taken as an object with an ico_url, and each download starts with no
     * listener, so nothing waits for the images.
     */
    private void preloadIcons() {
        ImageLoader imageLoader = AppEnvironment.getImageLoader();
        DisplayImageOptions options = AppEnvironment.getDisplayImageOptions();
        Iterator itr = config.keys();

        while (itr.hasNext()) {
            String key = (String) itr.next();
            imageLoader.loadImage(config.optJSONObject(key).optString("ico_url"), options, null);
        }
    }

    /**
     * When not a preload, a cached config goes to onConfigLoaded without updating the config field
     * or the loaded flag; with no usable cache the error is 3008. Exceptions thrown by the
     * callback in this branch are printed and swallowed.
     */
    private void fallbackToLocalConfig() {
        if (!preload) {
            try {
                JSONObject local = readLocalConfig("pay_config_content");
                if (local != null) {
                    callback.onConfigLoaded(local);
                } else {
                    callback.onConfigError(3008,
                            FtnnRes.RStringStr("m4399_rec_result_access_rec_config_error"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        callback.onConfigError(3008,
                FtnnRes.RStringStr("m4399_rec_result_access_rec_config_error"));
    }

    private void saveProperty(String name, String value) {
        configStore.setProperty(name, value);
    }

    private JSONObject readLocalConfig(String configName) {
        // Reads the stored content key and returns null when nothing is stored or the text does
        // not parse.
        String localConfig = configStore.getProperty("pay_config_content", null);
        FtnnLog.v("read local rec config: " + localConfig);
        JSONObject localObject = null;
        if (localConfig != null) {
            try {
                localObject = new JSONObject(localConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return localObject;
    }
}
