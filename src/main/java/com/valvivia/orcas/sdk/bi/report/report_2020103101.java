/*
 * Saves the latest name passed to report under this class's own key in the shared "lib-ro-bi"
 * preferences file, then posts that name, with values from APPUtils and OSUtils, as JSON on a
 * background thread. Unlike report_2020101901, every call starts an upload: there is no time
 * window and no once-only flag, and this class never reads the stored record back. The thread's
 * request, timeouts and reply check (HTTP 200 and a code of 0) follow the same steps as in
 * report_2020101901.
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

public class report_2020103101
{
    static final String class_tag="report_2020103101";
    static final String storage_key="lib-ro-bi";
    /**
     * Holds only the latest call, as a name and a time in epoch seconds.
     */
    static final String storage_report_key="report-2020103101";

    //上报
    static public void report(final Context context, final String name)
    {
        try
        {
            SharedPreferences pref= context.getSharedPreferences(storage_key,Context.MODE_PRIVATE);

            //保存本次上报
            JSONObject report_json= new JSONObject();
            report_json.put("name",name);
            // Integer division drops the milliseconds, e.g. 12345678 ms is stored as 12345.
            report_json.put("time", System.currentTimeMillis() / 1000);

            // Overwrites the previous record under this class's key. Other keys in the shared
            // "lib-ro-bi" file are left as they are. An exception while building or saving the
            // record goes to the outer catch, so no upload thread is started.
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(storage_report_key,report_json.toString());
            editor.commit();

            //开启线程
            new MyThread("report",context,name).start();
        }
        catch (Exception e)
        {
            Log.d("【lib-ro-bi】","report_2020103101 report："+"exception——"+e.getMessage());
        }
    }


    //线程
    static private class MyThread extends Thread
    {
        /**
         * Label used only in log lines.
         */
        public String fun_tag;
        public Context context;
        public String name;

        public MyThread(String fun_tag, Context context, String name)
        {
            super();
            this.fun_tag = fun_tag;
            this.context = context;
            this.name = name;
        }

        /**
         * One POST per thread; each report call starts its own thread, with no limit on how many
         * run at once.
         */
        public void run()
        {
            try
            {
                Log.d("【lib-ro-bi】","report_2020103101 "+fun_tag+"："+"thread start ");

                JSONObject report_json= new JSONObject();
                report_json.put("name",name);
                // The payload carries the name and the helper values; the stored time is not sent.
                report_json.put("app_package", APPUtils.getAppPackage(context));
                report_json.put("app_version",APPUtils.getAppVersion(context));
                report_json.put("phone", OSUtils.getPhone(context));
                report_json.put("os",OSUtils.getOs(context));
                report_json.put("language",OSUtils.getLanguage(context));
                report_json.put("zone",OSUtils.getZone(context));
                report_json.put("network",OSUtils.getNetwork(context));

                //请求
                URL url=new URL("http://report.bi-service.example:30913/openapi/business/report/2020103101/report/2020103101");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                // Connect and read each give up after 5000 ms, which ends the thread through the
                // catch below.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();
                try
                {
                    OutputStream os = conn.getOutputStream();
                    try
                    {
                        os.write(report_json.toString().getBytes("utf-8"));
                        // Writing the body before getResponseCode is needed because that call
                        // finishes the request; only HTTP 200 replies are read.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {
                            InputStream is = conn.getInputStream();
                            try
                            {
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                try
                                {
                                    byte[] buffer = new byte[1024];
                                    int n = 0;
                                    while (-1 != (n = is.read(buffer)))
                                    {
                                        output.write(buffer, 0, n);
                                    }
                                    JSONObject resp_json = new JSONObject(output.toString());
                                    // A missing, null or nonzero code counts as failure: the reply
                                    // is logged and the method returns, skipping the "thread end"
                                    // log while the finally blocks still close the streams and
                                    // disconnect.
                                    if (resp_json.has("code") == false || resp_json.isNull("code") == true)
                                    {
                                        Log.d("【lib-ro-bi】","report_2020103101 "+fun_tag+"："+"thread exception——"+resp_json.toString());
                                        return;
                                    }else if(resp_json.getInt("code") != 0)
                                    {
                                        Log.d("【lib-ro-bi】","report_2020103101 "+fun_tag+"："+"thread exception——"+resp_json.toString());
                                        return;
                                    }
                                }
                                finally
                                {
                                    output.close();
                                }
                            }
                            finally
                            {
                                is.close();
                            }
                        }

                    }
                    finally
                    {
                        os.close();
                    }
                }
                finally
                {
                    conn.disconnect();
                }

                Log.d("【lib-ro-bi】","report_2020103101 "+fun_tag+"："+"thread end ");

            }
            catch (Exception e)
            {
                // Exceptions, including timeouts and replies that are not JSON, are only logged;
                // nothing is retried or saved.
                Log.d("【lib-ro-bi】","report_2020103101 "+fun_tag+"："+"thread exception——"+e.getMessage());
            }
        }
    }

}
