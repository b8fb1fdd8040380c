/*
 * Posts a prepared parameter set to a fixed HTTPS endpoint and maps the JSON reply to one
 * ResultCallback call. The callback gets a success flag, a code, a message and a data value that
 * this class always passes as null. submitMark stores the mark and then calls postMark, which
 * sends the params given to the constructor.
 */
package cn.m4399.recharge.provider;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Type only fixes the data type of the callback; no value of it is produced here.
 */
public class SingleMarkRequest<Type> {

    public interface ResultCallback<Type> {
        void onResult(boolean isOK, int error, String message, Type data);
    }

    private Context mContext;
    private PersistentCookieStore cookieStore;
    private ResultCallback<Type> callback;
    private String mark;
    protected RequestParams params;

    public SingleMarkRequest(Context context, RequestParams params,
            ResultCallback<Type> callback) {
        super();
        this.mContext = context;
        this.callback = callback;
        this.params = params;
        cookieStore = new PersistentCookieStore(mContext);
    }

    public void submitMark(String mark) {
        this.mark = mark;
        postMark();
    }

    /**
     * Creates a new client per call, so repeated calls send independent requests with no shared
     * client state.
     */
    public void postMark() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://m.gameapi.example/openapi/pay-singleMark.html", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            // A null body, or any code other than 100, 32 or 33, is reported like a failed
            // request.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FtnnLog.v("requestImp, onSuccess: [ statusCode=" + statusCode + ", response="
                        + response + "]");
                // optInt gives 0 for a missing code, the same as a null body.
                int code = response == null ? 0 : response.optInt("code");
                String message = response == null ? "" : response.optString("message");

                // Code 100 is success and passes the HTTP status as the code, such as 200; codes
                // 32 and 33 give 5007 with the server's own message. For example,
                // {"code":33,"message":"x"} yields onResult(false, 5007, "x", null).
                if (code == 100) {
                    callback.onResult(true, statusCode, message, null);
                    return;
                } else if (code == 32 || code == 33) {
                    callback.onResult(false, 5007, message, null);
                    return;
                }
                callback.onResult(false, 5004,
                        FtnnRes.RStringStr("m4399_rec_result_no_network"), null);
            }

            // Either failure overload reports 5004 with the no-network text, whatever the HTTP
            // status or error body.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error,
                    JSONObject errorResponse) {
                super.onFailure(statusCode, headers, error, errorResponse);
                FtnnLog.v("requestImp, onFailure: [ statusCode=" + statusCode + ", errorResponse="
                        + errorResponse + "]");
                callback.onResult(false, 5004,
                        FtnnRes.RStringStr("m4399_rec_result_no_network"), null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable error) {
                super.onFailure(statusCode, headers, responseString, error);
                FtnnLog.v("requestImp, onFailure: [ statusCode=" + statusCode
                        + ", responseString=" + responseString + "]");
                callback.onResult(false, 5004,
                        FtnnRes.RStringStr("m4399_rec_result_no_network"), null);
            }
        });
    }
}
