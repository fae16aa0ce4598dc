/*
 * Decides whether the device's language setting passes a check and reports the outcome through an
 * OnCallback. check lowercases the language string from OSUtils and, unless it equals "zh_cn",
 * calls onChecked(true) at once on the caller's thread. For "zh_cn" it starts a MyThread, which
 * posts app and device details as JSON to a report endpoint and then calls onChecked or onError on
 * that background thread, depending on the reply. Failures are logged under one tag, and inside
 * the thread they are also turned into onError calls.
 */
package com.valvivia.orcas.sdk.bi.os;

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

public class check_2020100401 {
    final static String class_tag = "check_2020100401";

    /**
     * Returns before the callback fires in the "zh_cn" case, so callers must not assume a result
     * is ready when this returns. An exception here, such as a null language, is only logged and
     * no callback method runs.
     */
    public static void check(Context context,OnCallback callback) {
        try {
            // 1.language
            String language = OSUtils.getLanguage(context);
            // The comparison uses the lowercased string, so "zh_CN" and "ZH_CN" both match, while
            // "zh-cn" with a hyphen does not match and passes.
            language = language.toLowerCase();
            Boolean passed;
            if(language.equals("zh_cn")){
                passed = false;
            }else{
                passed = true;
            }

            //2.check = true
            if(passed)
            {
                callback.onChecked(passed);
                return;
            }

            //3.check = false . read server result
            new MyThread("check",context,callback).start();

        } catch (Exception error) {

            Log.d("【lib-ro-bi】", class_tag + " check：exception——" + error.getMessage());
        }
    }

    /**
     * Background worker that holds the context and callback given to check; fun_tag only labels
     * its log lines.
     */
    private static class MyThread extends Thread {
        public String fun_tag;
        public Context context;
        public OnCallback callback;

        public MyThread(String fun_tag,Context context,OnCallback callback) {
            this.fun_tag = fun_tag;
            this.context = context;
            this.callback = callback;
        }

        public void run() {
            try {
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread start ");

                // Request body; each value is read from APPUtils or OSUtils when the thread runs,
                // not when check was called.
                JSONObject json = new JSONObject();
                json.put("app_package", APPUtils.getAppPackage(context));
                json.put("app_version", APPUtils.getAppVersion(context));
                json.put("phone", OSUtils.getPhone(context));
                json.put("os", OSUtils.getOs(context));
                json.put("language", OSUtils.getLanguage(context));
                json.put("zone", OSUtils.getZone(context));
                json.put("network", OSUtils.getNetwork(context));

                URL url = new URL("http://report.analytics.example:30913/openapi/business/report/2020100401/report/2020100401");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setRequestProperty("Accept", "application/json");

                // Connect and read each wait at most 5000 ms; a timeout throws into the outer
                // catch, which reports it through onError.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.connect();
                try {
                    OutputStream os = con.getOutputStream();
                    try {
                        os.write(json.toString().getBytes("utf-8"));
                        // getResponseCode sends the body written above and waits for the reply;
                        // any status other than 200 gives onError with an exception that carries
                        // no message.
                        int status = con.getResponseCode();
                        if (status != HttpURLConnection.HTTP_OK) {
                            try {
                                callback.onError(new Exception());
                            } catch (Exception e) {
                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                            }
                        } else {
                            //读取结果
                            InputStream is = con.getInputStream();
                            try {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                try {
                                    // Copies the reply in chunks of up to 1024 bytes until read
                                    // returns -1; the whole body is then parsed as one JSON
                                    // object, so a body that is not a JSON object throws and ends
                                    // in onError.
                                    byte[] buffer = new byte[1024];
                                    int len = 0;
                                    while ((len = is.read(buffer)) != -1) {
                                        baos.write(buffer, 0, len);
                                    }
                                    JSONObject result = new JSONObject(baos.toString());
                                    // A reply is accepted only with a non-null "code" equal to 0;
                                    // a missing or null code, or any other number, sends the reply
                                    // text to onError and returns. A non-numeric code makes getInt
                                    // throw, which also ends in onError.
                                    if (!result.has("code") || result.isNull("code")) {
                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + result.toString());
                                        try {
                                            callback.onError(new Exception(result.toString()));
                                        } catch (Exception e) {
                                            Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                        }
                                        return;
                                    } else if (result.getInt("code") != 0) {
                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + result.toString());
                                        try {
                                            callback.onError(new Exception(result.toString()));
                                        } catch (Exception e) {
                                            Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                        }
                                        return;
                                    } else {
                                        // The language is read again rather than reused, so the
                                        // result is false unless the setting changed since check
                                        // ran; the server reply only decides between onChecked and
                                        // onError.
                                        String language = OSUtils.getLanguage(context);
                                        language = language.toLowerCase();
                                        Boolean passed;
                                        if(language.equals("zh_cn")){
                                            passed = false;
                                        }else{
                                            passed = true;
                                        }
                                        // Not wrapped like the onError calls; if onChecked throws,
                                        // the outer catch calls onError, so both methods can run
                                        // for one check.
                                        callback.onChecked(passed);
                                    }
                                } finally {
                                    baos.close();
                                }
                            } finally {
                                is.close();
                            }
                        }
                    } finally {
                        os.close();
                    }
                } finally {
                    con.disconnect();
                }

                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread end ");
            } catch (Exception error) {
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + error.getMessage());
                // Exceptions thrown by the callback are caught here and only logged, so they
                // cannot escape run.
                try {
                    callback.onError(error);
                } catch (Exception e) {
                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                }
            }

        }


    }


    /**
     * Every method has an empty body, so a subclass overrides only the events it needs.
     */
    public static abstract class OnCallback {

        public void onChecked(Boolean passed){
        }

        public void onError(Exception error) {
        }

        public void onFinish() {
        }
    }


}
