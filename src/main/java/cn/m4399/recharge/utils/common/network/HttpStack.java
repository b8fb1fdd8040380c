/*
 * Performs a blocking HTTP GET with 15-second connect and read timeouts, reads the whole body into
 * memory and parses it as a UTF-8 JSON object. Any failure, including a body that is not a JSON
 * object, is logged and returned as null.
 */
package cn.m4399.recharge.utils.common.network;

import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Blocking JSON requests, for worker threads.
 */
public class HttpStack {

    private static final int TIMEOUT_MS = 15 * 1000;

    public static HttpStack newHttpStack() {
        return new HttpStack();
    }

    /**
     * @return the JSON answer of a GET, or null on any error
     */
    public JSONObject performRequest(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Loops until read reports end of stream, collecting the body.
            while ((count = in.read(buffer)) > 0) {
                body.write(buffer, 0, count);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            FtnnLog.v("Request " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                // Runs on both success and failure, releasing the connection after the body has
                // been read or the error has been logged.
                connection.disconnect();
            }
        }
    }
}
