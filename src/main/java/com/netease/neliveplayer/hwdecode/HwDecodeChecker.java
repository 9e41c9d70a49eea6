/*
 * Decides whether hardware H.264 and H.265 decoding can be used and passes the H.265 answer to
 * DecoderConfig. A lazily created singleton's init first reuses an answer cached in preferences
 * while its validity interval has not passed. Otherwise it starts one background POST whose
 * response is parsed on the main thread. A successful parse stores decoder names, flags, the
 * interval and the current time for later launches. The state field records progress using the
 * codes in its comment, and init only acts from the not-started state, so each instance queries at
 * most once.
 */
package com.netease.neliveplayer.hwdecode;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.netease.neliveplayer.DecoderConfig;

public class HwDecodeChecker {

    private static HwDecodeChecker instance;

    /**
     * The application context is stored, not the caller's, and is used for every preference read
     * and write after init.
     */
    private Context appContext;
    private String h264Decoder;
    private String h265Decoder;
    private boolean supportsH264 = false;
    private boolean supportsH265 = false;
    // 10: not started, 11: querying, 12: completed, 13: failed
    private int state = 10;

    /**
     * Set once and never cleared, so together with the state check at most one request is made per
     * process.
     */
    private CapabilityTask queryTask = null;
    private final String apiUrl = "http://hwdecode.example:8989/api/CanHWDecode/2017-01-01";

    private HwDecodeChecker() {

    }

    public static HwDecodeChecker getInstance() {
        // The second check inside the lock stops two threads that both saw null from each creating
        // an instance.
        if (instance == null) {
            synchronized (HwDecodeChecker.class) {
                if (instance == null) {
                    instance = new HwDecodeChecker();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The input argument CONTEXT can't be null!");
        }
        // This branch runs before the state check, so on old SDKs every call marks completion and
        // republishes the current H.265 flag.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            state = 12;
            DecoderConfig.setH265Supported(supportsH265);
            return;
        }
        // Only state 10 continues; after a query has started, finished or failed, later calls
        // return without retrying.
        if (state != 10) {
            return;
        }
        appContext = context.getApplicationContext();
        long interval = PrefsHelper.getLong(context, "ksy_interval", 0);
        long updateTime = PrefsHelper.getLong(context, "ksy_update", 0);
        // Example: with interval 3,600,000 ms stored at time T, a call at T + 1,000,000 reuses the
        // cached flags, while a call at T + 4,000,000 sends a new request.
        if (interval > 0 && updateTime > 0) {
            long curTime = System.currentTimeMillis();
            if (curTime - updateTime < interval) {
                supportsH264 = PrefsHelper.getBoolean(context, "ksy_support_h264", false);
                supportsH265 = PrefsHelper.getBoolean(context, "ksy_support_h265", false);
                state = 12;
                DecoderConfig.setH265Supported(supportsH265);
                return;
            }
        }
        if (queryTask == null) {
            queryTask = new CapabilityTask();
            // The request runs off the main thread; the result comes back through onPostExecute on
            // the main thread.
            queryTask.execute(apiUrl);
            state = 11;
        }
    }

    private void parseResponse(String result) {
        // Null arrives here after any non-200 response or I/O error, and becomes the failed state.
        if (TextUtils.isEmpty(result)) {
            state = 13;
        } else {
            long interval = 0;
            try {
                JSONObject json = new JSONObject(result);
                JSONObject jsonObj = new JSONObject(json.getString("Data"));
                int retCode = jsonObj.getInt("RetCode");
                if (retCode == 0) {
                    // The value is multiplied by 1000; example: 86400 gives an interval of
                    // 86,400,000 ms.
                    interval = jsonObj.getInt("Intval") * 1000L; //毫秒
                    // A missing key throws JSONException, which is caught below and marks failure.
                    h264Decoder = jsonObj.getString("HwDec264");
                    h265Decoder = jsonObj.getString("HwDec265");
                } else {
                    state = 13;
                    return;
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                state = 13;
                return;
            }
            if (!TextUtils.isEmpty(h264Decoder)) {
                supportsH264 = true;
                PrefsHelper.putString(appContext, "ksy_264_name", h264Decoder);
            }
            if (!TextUtils.isEmpty(h265Decoder)) {
                supportsH265 = true;
                PrefsHelper.putString(appContext, "ksy_265_name", h265Decoder);
            }
            // These values are what init reads back on later launches to skip the request.
            PrefsHelper.putBoolean(appContext, "ksy_support_h264", supportsH264);
            PrefsHelper.putBoolean(appContext, "ksy_support_h265", supportsH265);
            PrefsHelper.putLong(appContext, "ksy_interval", interval);
            // Storing now as the update time starts the validity interval from this response.
            PrefsHelper.putLong(appContext, "ksy_update", System.currentTimeMillis());
            state = 12;
        }
        // Reached after success and after an empty result, but not after a nonzero RetCode or a
        // JSON error, which return early.
        DecoderConfig.setH265Supported(supportsH265);
    }

    private class CapabilityTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... arg) {
            return requestCapability(arg);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected String requestCapability(String... arg) {
            String reqUrl = arg[0];
            String result = null;
            BufferedReader reader = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(reqUrl);
                connection = (HttpURLConnection) url.openConnection();
                // A connect or read taking more than 3 seconds throws IOException, which is logged
                // and yields a null result.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                String body = RequestBodyBuilder.build(appContext);
                OutputStream os = connection.getOutputStream();
                os.write(body.getBytes());
                os.flush();

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder strBuilder = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    // Lines are joined without separators, which leaves a JSON body parseable.
                    while ((line = reader.readLine()) != null) {
                        strBuilder.append(line);
                    }
                    result = strBuilder.toString();
                } else if (responseCode >= 400) {
                    // This write happens on the background thread; every non-200 code also returns
                    // null, which parseResponse turns into the failed state.
                    state = 13;
                }
            } catch (MalformedURLException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            } finally {
                // The reader is closed and the connection disconnected on every path, including
                // after exceptions.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        protected void handleResult(String result) {
            parseResponse(result);
        }
    }
}
