/*
 * Sends one JSON report to a fixed HTTP endpoint on a background thread, and reports the outcome
 * only through debug log lines. report() starts a MyThread, whose run() builds the request from
 * the two caller strings plus app and device values from APPUtils and OSUtils, posts it, and
 * checks the reply's code and data fields. No state is shared between calls, since each call gets
 * its own thread and copies of its arguments.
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

public class report_2020092702 {
    /**
     * Prefix of every log line written here, so lines from this class can be told apart from those
     * of report_2020092703.
     */
    final static String class_tag = "report_2020092702";

    /**
     * Returns at once without waiting. Success or failure reaches the caller only as log output,
     * and calling it twice starts two independent posts.
     */
    public static void report(Context context, String url, String res_url){
        new MyThread("report", context, url, res_url).start();
    }

    /**
     * Keeps the Context for the thread's whole run, because run() passes it to each APPUtils and
     * OSUtils getter.
     */
    private static class MyThread extends Thread {
        public String fun_tag;
        public Context context;
        public String url;
        public String res_url;

        public MyThread(String fun_tag, Context context, String url, String res_url){
            this.fun_tag = fun_tag;
            this.context = context;
            this.url = url;
            this.res_url = res_url;
        }
        public void run() {
            try{
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread start ");

                // Both caller strings go in unchanged. If either is null, JSONObject.put drops
                // that key rather than storing a null value.
                JSONObject request = new JSONObject();
                request.put("url", this.url);
                request.put("res_url", this.res_url);
                request.put("app_package", APPUtils.getAppPackage(this.context));
                request.put("app_version", APPUtils.getAppVersion(this.context));
                request.put("phone", OSUtils.getPhone(this.context));
                request.put("os", OSUtils.getOs(this.context));
                request.put("language", OSUtils.getLanguage(this.context));
                request.put("zone", OSUtils.getZone(this.context));
                request.put("network", OSUtils.getNetwork(this.context));

                URL url = new URL("http://report.bi-collector.example:30913/openapi/business/report/2020092702/report/2020092702");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                // The connect and read limits are 5000 ms each, so a server that stalls makes the
                // read fail and lands in the catch block below.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();

                try{
                    OutputStream os = conn.getOutputStream();

                    try{
                        os.write(request.toString().getBytes("utf-8"));

                        // A non-200 reply is neither read nor parsed, and execution falls through
                        // to the "thread end" log as if it had succeeded.
                        if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream is = conn.getInputStream();

                            try{
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                                try{
                                    byte[] buf = new byte[1024];
                                    int len;
                                    // Copies the body in 1024-byte chunks until read returns -1. A
                                    // 2500-byte body takes three reads of 1024, 1024 and 452
                                    // bytes.
                                    while((len = is.read(buf)) != -1){
                                        bos.write(buf, 0, len);
                                    }

                                    // toString() decodes with the platform default charset, not
                                    // the UTF-8 the request was sent in. A body that is not a JSON
                                    // object throws here and is logged by the catch block.
                                    JSONObject resp = new JSONObject(bos.toString());

                                    // a rejected report skips the "thread end" log
                                    if(resp.has("code") && resp.isNull("code") == false){
                                        // getInt accepts a number or a numeric string. A value
                                        // like "ok" throws. For example {"code":0,"data":{}}
                                        // passes, {"code":0} logs the reply and returns, and
                                        // {"code":5} logs and returns too.
                                        if(resp.getInt("code") == 0){
                                            if(!resp.has("data") || resp.isNull("data")){
                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + resp.toString());
                                                return;
                                            }
                                        }else{
                                            Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + resp.toString());
                                            return;
                                        }
                                    }else{
                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + resp.toString());
                                        return;
                                    }
                                }finally {
                                    if(bos != null) {
                                        bos.close();
                                    }
                                }
                            }finally {
                                if(is != null) {
                                    is.close();
                                }
                            }
                        }
                    }finally {
                        if(os != null) {
                            os.close();
                        }
                    }

                }finally {
                    // Runs on every exit path, the early returns included, after the inner finally
                    // blocks have closed the streams.
                    conn.disconnect();
                }
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread end ");
            }catch (Exception ex){
                // Catches every failure, from building the JSON to connecting, writing, reading or
                // parsing, so nothing escapes the thread. Only the exception message is logged,
                // and it may be null.
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + ex.getMessage());
            }
        }
    }
}
