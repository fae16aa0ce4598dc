/*
 * Reports a campaign id to its own fixed endpoint on a new thread: run gathers app package,
 * version and device fields into a JSON object, POSTs it, and reads back a JSON reply whose
 * integer "code" must be 0. No result reaches the caller; each outcome is written to the debug log
 * under class_tag and fun_tag.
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

public class report_2020101802 {
    static final String class_tag = "report_2020101802";

    /**
     * Does no network work itself; each call hands the context and campaign id to a fresh thread
     * and returns.
     */
    public static void report(Context context, String campaign_id){
        new MyThread("report",context,campaign_id)
                .start();
    }
    private static class MyThread extends Thread{
        /**
         * Appears only in log lines; report always passes "report".
         */
        public String fun_tag;
        public Context context;
        public String campaign_id;
        public MyThread(String fun_tag,Context context,String campaign_id){
            this.fun_tag = fun_tag;
            this.context = context;
            this.campaign_id = campaign_id;
        }
        @Override
        public void run(){
            // The outer catch turns every failure, from JSON building to the reply parse, into one
            // log line, so no exception leaves the thread.
            try {

                Log.d("【lib-ro-bi】",class_tag+" " +fun_tag+"：thread start ");

                JSONObject mData = new JSONObject();
                mData.put("campaign_id",campaign_id);
                mData.put("app_package",APPUtils.getAppPackage(context));
                mData.put("app_version",APPUtils.getAppVersion(context));
                mData.put("phone",OSUtils.getPhone(context));
                mData.put("os",OSUtils.getOs(context));
                mData.put("language",OSUtils.getLanguage(context));
                mData.put("zone",OSUtils.getZone(context));
                mData.put("network",OSUtils.getNetwork(context));

                URL mUrl = new URL("http://report.example:30913/openapi/business/report/2020101802/report/2020101802");
                HttpURLConnection httpURLConnection = (HttpURLConnection) mUrl.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                httpURLConnection.setRequestProperty("Accept", "application/json");
                // Each of the two timeouts is 5000 ms; exceeding either throws and is logged by
                // the outer catch.
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setReadTimeout(5000);


                httpURLConnection.connect();


                try {
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    try {
                        // 发送请求
                        byte[] input = mData.toString().getBytes("utf-8");
                        outputStream.write(input);

                        // Non-200 replies are not read at all and end with the normal "thread end"
                        // log.
                        if( httpURLConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
                            InputStream inputStream = httpURLConnection.getInputStream();
                            try {

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                try {
                                    byte[] buffer = new byte[1024];
                                    int len=0;
                                    // Reads up to 1024 bytes per pass until end of stream (-1),
                                    // collecting the whole reply before decoding it with the
                                    // default charset.
                                    while((len=inputStream.read(buffer))!=-1){
                                        baos.write(buffer, 0, len);
                                    }

                                    JSONObject respone_jsonObject = new JSONObject(baos.toString());
                                    // Missing or null "code" is logged with the full reply;
                                    // returning here closes the streams and disconnects through
                                    // the finally blocks but omits "thread end".
                                    if(!respone_jsonObject.has("code") || respone_jsonObject.isNull("code")){
                                        Log.d("【lib-ro-bi】",class_tag+" " +fun_tag+"：thread exception——"+respone_jsonObject.toString());
                                        return;
                                    }

                                    // Only 0 counts as success, e.g. {"code":0}; any other
                                    // integer, such as 5, logs the reply and returns early.
                                    if(respone_jsonObject.getInt("code")==0){
                                        //回传成功

                                    }else{
                                        Log.d("【lib-ro-bi】",class_tag+" " +fun_tag+"：thread exception——"+respone_jsonObject.toString());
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

                }finally {
                    // Reached on every path out of the inner try, so the connection is closed
                    // after both early returns.
                    httpURLConnection.disconnect();
                }
                Log.d("【lib-ro-bi】",class_tag+" " +fun_tag+"：thread end ");
            }catch (Exception e){
                Log.d("【lib-ro-bi】",class_tag+" " +fun_tag+"：thread exception——"+e.getMessage());

            }
        }
    }

}
