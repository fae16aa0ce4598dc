/*
 * Sends one campaign report in the background: report starts a MyThread, whose run builds a JSON
 * body from the campaign id plus app and device fields, POSTs it to a fixed endpoint, and checks
 * the "code" field of the JSON reply. The caller gets nothing back; success and failure show up
 * only as debug log lines carrying class_tag and fun_tag.
 */
package com.valvivia.orcas.sdk.bi.report;

import android.content.Context;
import android.util.Log;

import com.valvivia.orcas.sdk.bi.common.APPUtils;
import com.valvivia.orcas.sdk.bi.common.OSUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class report_2020101801 {
    static final String class_tag = "report_2020101801";

    /**
     * Returns at once and starts a new thread on each call, so two calls send two independent
     * requests.
     */
    public static void report(Context context, String campaign_id) {
        new MyThread("report", context, campaign_id)
                .start();
    }

    private static class MyThread extends Thread {
        public String fun_tag;
        public Context context;
        public String campaign_id;

        public MyThread(String fun_tag, Context context, String campaign_id) {
            this.fun_tag = fun_tag;
            this.context = context;
            this.campaign_id = campaign_id;
        }

        @Override
        public void run() {
            // Any exception from building the JSON, connecting, writing or parsing the reply
            // reaches the outer catch, which logs its message and ends the thread.
            try {
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread start ");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("campaign_id", campaign_id);
                jsonObject.put("app_package", APPUtils.getAppPackage(context));
                jsonObject.put("app_version", APPUtils.getAppVersion(context));
                jsonObject.put("phone", OSUtils.getPhone(context));
                jsonObject.put("os", OSUtils.getOs(context));
                jsonObject.put("language", OSUtils.getLanguage(context));
                jsonObject.put("zone", OSUtils.getZone(context));
                jsonObject.put("network", OSUtils.getNetwork(context));

                URL url = new URL("http://report.example:30913/openapi/business/report/2020101801/report/2020101801");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                // Connecting and reading each wait at most 5000 ms, so a stalled server ends the
                // thread with a logged timeout exception.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                connection.connect();

                try {
                    OutputStream outputStream = connection.getOutputStream();

                    try {
                        byte[] input = jsonObject.toString().getBytes("utf-8");
                        outputStream.write(input);
                        // The body is read only on status 200; any other status skips the check
                        // and still reaches the "thread end" log.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = connection.getInputStream();
                            try {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                try {
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    // Copies the reply in chunks of up to 1024 bytes until read
                                    // returns -1, then decodes it with the platform default
                                    // charset.
                                    while ((len = inputStream.read(buffer)) != -1) {
                                        baos.write(buffer, 0, len);
                                    }
                                    JSONObject responeJsonObject = new JSONObject(baos.toString());
                                    // A missing "code", or one set to JSON null, counts as
                                    // failure; the return still runs the enclosing finally blocks
                                    // but skips the "thread end" log.
                                    if (!responeJsonObject.has("code") || responeJsonObject.isNull("code")) {
                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + responeJsonObject.toString());
                                        return;
                                    }

                                    // With {"code":0} the thread logs "thread end"; with
                                    // {"code":3} it logs the whole reply and returns early; a
                                    // non-numeric code throws and is logged by the outer catch.
                                    if (responeJsonObject.getInt("code") == 0) {
                                        // success
                                    } else {
                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + responeJsonObject.toString());
                                        return;
                                    }
                                } finally {
                                    baos.close();
                                }
                            } finally {
                                inputStream.close();
                            }
                        }

                    } finally {
                        outputStream.close();
                    }
                } finally {
                    // Runs on every exit from the inner try, including the early returns, so the
                    // connection is released even when the reply is rejected.
                    connection.disconnect();
                }
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread end ");
            } catch (Exception e) {
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
            }
        }
    }
}
