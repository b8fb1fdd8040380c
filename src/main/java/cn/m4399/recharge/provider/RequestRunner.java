/*
 * Sends a BaseRequest's URL and params as a POST through a new AsyncHttpClient, showing a
 * ProgressDialog while it runs unless told to stay silent. Each outcome is reported twice: first
 * to the request's onResult, with the success flag and the current Unix time in seconds, then to
 * the Callback, with a code, a message and, only on success, the parsed data.
 */
package cn.m4399.recharge.provider;

import android.content.Context;

import cn.m4399.common.ProgressDialog;
import cn.m4399.recharge.control.request.BaseRequest;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Posts a request to the pay server and hands its parsed answer to the callback. The server
 * answers code 100 on success.
 */
public class RequestRunner<T> {

    /**
     * No progress dialog.
     */
    public static final int FLAG_SILENT = 1;
    /**
     * Not tied to the context: the request is not cancelled with it.
     */
    public static final int FLAG_BACKGROUND = 2;

    private final Context context;
    private final BaseRequest<T> request;
    private final Callback<T> callback;
    private ProgressDialog progressDialog;

    public RequestRunner(Context context, BaseRequest<T> request, Callback<T> callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    /**
     * Flags 0 means a progress dialog is shown and the request is tied to the context.
     */
    public void run(String progressMsg) {
        runWithStatus(0, progressMsg);
    }

    /**
     * Flags are bits that combine, so 3 is both FLAG_SILENT and FLAG_BACKGROUND: no dialog, and a
     * null context is passed to post.
     */
    public void runWithStatus(int flags, final String progressMsg) {
        final boolean silent = (flags & FLAG_SILENT) == FLAG_SILENT;
        Context requestContext = (flags & FLAG_BACKGROUND) == FLAG_BACKGROUND ? null : context;
        new AsyncHttpClient().post(requestContext, request.getUrl(), request.getParams(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        if (!silent) {
                            progressDialog = ProgressDialog.show(context, progressMsg);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The field is nulled after dismissing, so no finished dialog is kept.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        FtnnLog.v("RequestRunner", request.getUrl() + ": " + response);
                        // An HTTP success whose code is anything else, say 101, still ends as a
                        // failure. The callback gets that code and the server's msg, with null
                        // data, because parseResponse only runs on success.
                        boolean success = response.optInt("code") == 100;
                        request.onResult(success, (int) (System.currentTimeMillis() / 1000));
                        callback.onResult(success, response.optInt("code"),
                                response.optString("msg"), success ? request.parseResponse(response) : null);
                    }

                    // Both failure overloads end the same way, whether or not the error body
                    // parsed as JSON.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error,
                            JSONObject errorResponse) {
                        onError(statusCode);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable error) {
                        onError(statusCode);
                    }
                });
    }

    /**
     * On a transport failure the callback's code is the HTTP status, not a server code, and the
     * message is always the no-network string.
     */
    private void onError(int statusCode) {
        FtnnLog.v("RequestRunner", request.getUrl() + " failed: " + statusCode);
        request.onResult(false, (int) (System.currentTimeMillis() / 1000));
        callback.onResult(false, statusCode,
                FtnnRes.RStringStr("m4399_rec_result_no_network"), null);
    }

    public interface Callback<T> {
        void onResult(boolean success, int code, String msg, T data);
    }
}
