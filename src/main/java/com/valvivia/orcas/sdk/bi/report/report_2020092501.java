/*
 * Throttles and sends a report of a URL to a fixed HTTP endpoint. The static report method stores
 * the URL and the current time in seconds in private shared preferences and compares the call
 * against the record stored before it. It either returns or starts a MyThread. The thread builds a
 * JSON body from the URL plus app and device values from APPUtils and OSUtils, posts it, and
 * checks the JSON reply for a code field. Failures at every stage are only logged under the
 * lib-ro-bi tag and never reach the caller.
 */
package com.valvivia.orcas.sdk.bi.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valvivia.orcas.sdk.bi.common.APPUtils;
import com.valvivia.orcas.sdk.bi.common.OSUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class report_2020092501 {
    static final String class_tag = "report_2020092501";
    static final String storage_key = "lib-ro-bi";
    static final String storage_report_key = "report-2020092501";

    public static void report(final Context context, final String url) {
        try {
            // The previous record is read before the new one is written, so the check below
            // compares against the earlier call and not this one.
            SharedPreferences shs = context.getSharedPreferences(storage_key, Context.MODE_PRIVATE);
            String last_report = shs.getString(storage_report_key, null);
            JSONObject temp = new JSONObject();
            temp.put("url", url);
            temp.put("time", System.currentTimeMillis()/1000);
            // The new record is stored even when the send is then skipped. A caller repeating the
            // same URL at 0, 20 and 40 seconds sends only at 0, because each skipped call moves
            // the stored time forward.
            SharedPreferences.Editor editor = shs.edit();
            editor.putString(storage_report_key, temp.toString());
            editor.commit();
            // There is no record yet, as on first use or after app data is cleared, so the report
            // is sent without a check.
            if (last_report == null) {
                new MyThread("report", context, url).start();
                return;
            }

            try {
                // skip if the same url was reported within the last 30 seconds
                JSONObject last_report_json = new JSONObject(last_report);
                // Example: a stored record for the same URL at time 100 and a call at 125 gives
                // 25, within 30, so nothing is sent, while a call at 131 gives 31 and sends. A
                // different URL always sends. A negative difference, as after the clock is set
                // back, counts as within the window.
                if (last_report_json.has("url") && last_report_json.getString("url").equals(url)
                        && last_report_json.has("time") && (System.currentTimeMillis()/1000 - last_report_json.getLong("time") <= 30)) {
                    return;
                }
            } catch (Exception e) {
                // A stored record that is not valid JSON is logged and treated as no match, so the
                // report goes out.
                Log.d("【lib-ro-bi】", class_tag + " report：exception——" + e.getMessage());
            }

            new MyThread("report", context, url).start();
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", class_tag + " report：exception——" + e.getMessage());
        }
    }

    /**
     * Runs the HTTP call off the caller's thread, since Android does not allow network access on
     * the main thread.
     */
    private static class MyThread extends Thread {
        public String fun_tag;
        public Context context;
        public String url;

        public MyThread(String fun_tag, final Context context, final String url) {
            super();
            this.fun_tag = fun_tag;
            this.context = context;
            this.url = url;
        }

        @Override
        public void run() {
            try {
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread start ");
                JSONObject parameter = new JSONObject();
                parameter.put("url", url);
                parameter.put("app_package", APPUtils.getAppPackage(context));
                parameter.put("app_version", APPUtils.getAppVersion(context));
                parameter.put("phone", OSUtils.getPhone(context));
                parameter.put("os", OSUtils.getOs(context));
                parameter.put("language", OSUtils.getLanguage(context));
                parameter.put("zone", OSUtils.getZone(context));
                parameter.put("network", OSUtils.getNetwork(context));
                URL httpUrl = new URL("http://report.analytics.example:30913/openapi/business/report/2020092501/report/2020092501");
                HttpURLConnection mHttpURLConnection = (HttpURLConnection) httpUrl.openConnection();
                mHttpURLConnection.setRequestMethod("POST");
                mHttpURLConnection.setDoOutput(true);
                mHttpURLConnection.setRequestProperty("Content-Type",
                        "application/json; charset=UTF-8");
                mHttpURLConnection.setRequestProperty("Accept", "application/json");
                mHttpURLConnection.setConnectTimeout(5000);
                mHttpURLConnection.setReadTimeout(5000);
                mHttpURLConnection.connect();
                try {
                    OutputStream os = mHttpURLConnection.getOutputStream();
                    try {
                        os.write(parameter.toString().getBytes("utf-8"));
                        // Asking for the response code sends the written body and waits for the
                        // status line.
                        int code = mHttpURLConnection.getResponseCode();
                        // Any status other than 200 skips reading the body and reaches the end log
                        // without an error message.
                        if (code == HttpURLConnection.HTTP_OK) {
                            InputStream io = mHttpURLConnection.getInputStream();
                            try {
                                ByteArrayOutputStream outS = new ByteArrayOutputStream();
                                try {
                                    byte[] buf = new byte[1024];
                                    int len = 0;
                                    while ((len = io.read(buf)) != -1) {
                                        outS.write(buf, 0, len);
                                    }
                                    JSONObject temp = new JSONObject(outS.toString());
                                    // The reply counts as success only when it is JSON with a
                                    // non-null code of 0. A missing, null or non-zero code is
                                    // logged with the whole reply, and a non-numeric code throws
                                    // into the outer catch.
                                    if (temp.has("code") && !temp.isNull("code")) {
                                        if (temp.getInt("code") != 0) {
                                            Log.d("【lib-ro-bi】",
                                                    class_tag + " " + fun_tag + "：thread exception——"
                                                            + temp.toString());
                                            // Returning here still runs the finally blocks, which
                                            // close both streams and disconnect, but it skips the
                                            // end log.
                                            return;
                                        }
                                    } else {
                                        Log.d("【lib-ro-bi】",
                                                class_tag + " " + fun_tag + "：thread exception——"
                                                        + temp.toString());
                                        return;
                                    }
                                } finally {
                                    outS.close();
                                }
                            } finally {
                                io.close();
                            }
                        }
                    } finally {
                        os.close();
                    }
                } finally {
                    mHttpURLConnection.disconnect();
                }
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread end ");
            } catch (Exception e) {
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
            }
        }
    }
}
