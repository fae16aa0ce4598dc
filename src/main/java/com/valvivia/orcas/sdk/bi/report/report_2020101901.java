/*
 * Tracks one session per title in the private "lib-ro-bi" SharedPreferences file and starts an
 * upload at most once per session, from a background thread. Each call to report loads the JSON
 * record stored under the class key. It starts a fresh session when there is no record, an
 * unreadable or incomplete one, a different title, or more than 600 seconds since the last call;
 * otherwise it extends the current session by refreshing position and last_time. Once an extended
 * session is more than 5 seconds past its start and not yet flagged, the record is flagged and
 * MyThread posts the title, the position and values from APPUtils and OSUtils as JSON. Timestamps
 * are whole epoch seconds.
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

public class report_2020101901 {

    static final String class_tag="report_2020101901";
    /**
     * Preferences file name; report_2020103101 writes to the same file under its own key, so the
     * two records sit side by side.
     */
    static final String storage_key="lib-ro-bi";
    /**
     * Key of the single stored record (title, position, start_time, last_time, report), so a call
     * with another title replaces the previous title's session.
     */
    static final String storage_report_key="report-2020101901";

    //上报
    static public void report(final Context context, final String title)
    {
        try
        {
            // Passes -1 as the position when the caller has none; the stored record and any upload
            // then carry -1.
            report(context, title, -1L);
        }
        catch (Exception e)
        {
            Log.d("【lib-ro-bi】","report_2020101901 report："+"exception——"+e.getMessage());
        }
    }

    //上报
    static public void report(final Context context, final String title, final Long position)
    {
        try
        {
            SharedPreferences pref= context.getSharedPreferences(storage_key,Context.MODE_PRIVATE);
            // Null when nothing has been saved yet, which sends the call to the first-session
            // branch.
            String pref_report=pref.getString(storage_report_key,null);

            if (pref_report == null)
            {
                try
                {
                    //本地无存储
                    JSONObject report_json= new JSONObject();
                    report_json.put("title",title);
                    report_json.put("position",position);
                    // start_time and last_time are both set to now, so the 5-second threshold
                    // below is counted from this call.
                    report_json.put("start_time", System.currentTimeMillis() / 1000);
                    report_json.put("last_time", System.currentTimeMillis() / 1000);
                    // Upload flag; false means no MyThread has been started for this session yet.
                    report_json.put("report",false);

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(storage_report_key,report_json.toString());
                    // commit writes synchronously, so the calling thread waits until the record is
                    // saved.
                    editor.commit();
                }
                catch (Exception e)
                {
                    Log.d("【lib-ro-bi】","report_2020101901 report："+"exception——"+e.getMessage());
                }
            }
            else
            {
                try
                {
                    // A stored string that is not valid JSON throws here and lands in the catch
                    // below, which replaces it with a fresh record.
                    JSONObject report_json=new JSONObject(pref_report);

                    // Any missing field or a different title starts a new session; the report flag
                    // is not checked here, but getBoolean below throws when it is missing, so such
                    // a record is also rebuilt by the catch.
                    if (report_json.has("title") == false || report_json.has("position") == false || report_json.has("start_time") == false || report_json.has("last_time") == false || report_json.getString("title").equals(title) == false)
                    {
                        //本地存储与当前类型不一致
                        report_json.put("title",title);
                        report_json.put("position",position);
                        report_json.put("start_time", System.currentTimeMillis() / 1000);
                        report_json.put("last_time", System.currentTimeMillis() / 1000);
                        report_json.put("report",false);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(storage_report_key,report_json.toString());
                        editor.commit();
                    }
                    else
                    {
                        //本地存储与当前类型一致
                        if ((System.currentTimeMillis() / 1000)-report_json.getLong("last_time") > 10*60)
                        {
                            //超过10分钟删除上次，新保存
                            report_json.put("title",title);
                            // Reached when the gap since last_time, not start_time, exceeds 600
                            // seconds: e.g. last_time 1000 and now 1601 gives 601, a new session;
                            // now 1600 gives exactly 600 and continues the old one.
                            report_json.put("position",position);
                            report_json.put("start_time", System.currentTimeMillis() / 1000);
                            report_json.put("last_time", System.currentTimeMillis() / 1000);
                            report_json.put("report",false);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString(storage_report_key,report_json.toString());
                            editor.commit();
                        }
                        else
                        {
                            //未超过10分钟，更新上次时间
                            report_json.put("title",title);
                            // start_time and title stay as they are, so the session keeps its
                            // original start while last_time moves forward on each call.
                            report_json.put("position",position);
                            report_json.put("last_time", System.currentTimeMillis() / 1000);
                            // Uploads once per session: e.g. with start_time 1000, a call at 1005
                            // gives 5, not above 5, so nothing is sent; a call at 1006 gives 6 and
                            // starts the thread, and later calls see report true and skip.
                            if (report_json.getBoolean("report")==false && (System.currentTimeMillis() / 1000)-report_json.getLong("start_time") > 5)//大于5s
                            {
                                // The flag is set before the thread runs and does not depend on
                                // its outcome, so the next upload can only come after a new
                                // session resets the flag.
                                report_json.put("report",true);
                                // Hands the caller's Context and the current title and position to
                                // the thread; the network work happens off the calling thread.
                                new MyThread("report",context,title,position).start();
                            }

                            //保存
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString(storage_report_key,report_json.toString());
                            // The raised flag reaches storage only here, after the thread has
                            // already been started.
                            editor.commit();
                        }
                    }
                }
                catch (Exception e)
                {
                    // Reached for any exception in the branch above, including bad JSON and a
                    // missing report flag; the record is replaced by a fresh session so later
                    // calls proceed normally.
                    try
                    {
                        //本地存储异常
                        JSONObject report_json= new JSONObject();
                        report_json.put("title",title);
                        report_json.put("position",position);
                        report_json.put("start_time", System.currentTimeMillis() / 1000);
                        report_json.put("last_time", System.currentTimeMillis() / 1000);
                        report_json.put("report",false);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(storage_report_key,report_json.toString());
                        editor.commit();

                        Log.d("【lib-ro-bi】","report_2020101901 report："+"exception——"+e.getMessage());
                    }
                    catch (Exception e1)
                    {
                        Log.d("【lib-ro-bi】","report_2020101901 report："+"exception——"+e1.getMessage());
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.d("【lib-ro-bi】","report_2020101901 report："+"exception——"+e.getMessage());
        }
    }


    //线程
    static private class MyThread extends Thread
    {
        /**
         * Label used only in log lines to show which entry point started the thread.
         */
        public String fun_tag;
        public Context context;
        public String title;
        public Long position;

        public MyThread(String fun_tag, Context context, String title, Long position)
        {
            super();
            this.fun_tag = fun_tag;
            this.context = context;
            this.title = title;
            this.position = position;
        }

        /**
         * Sends one POST and checks the reply; every exception, including timeouts and replies
         * that are not JSON, ends in the catch and is only logged.
         */
        public void run()
        {
            try
            {
                Log.d("【lib-ro-bi】","report_2020101901 "+fun_tag+"："+"thread start ");

                JSONObject report_json= new JSONObject();
                report_json.put("title",title);
                report_json.put("position",position);
                // The payload adds values from APPUtils and OSUtils to the session's title and
                // position; what they hold is decided by those helpers.
                report_json.put("app_package", APPUtils.getAppPackage(context));
                report_json.put("app_version",APPUtils.getAppVersion(context));
                report_json.put("phone", OSUtils.getPhone(context));
                report_json.put("os",OSUtils.getOs(context));
                report_json.put("language",OSUtils.getLanguage(context));
                report_json.put("zone",OSUtils.getZone(context));
                report_json.put("network",OSUtils.getNetwork(context));

                //请求
                URL url=new URL("http://report.bi-service.example:30913/openapi/business/report/2020101901/report/2020101901");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                // Connect and read each give up after 5000 ms, ending the thread with an
                // exception.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();
                try
                {
                    OutputStream os = conn.getOutputStream();
                    try
                    {
                        // The body has to be written before getResponseCode, which completes the
                        // request and waits for the reply.
                        os.write(report_json.toString().getBytes("utf-8"));
                        // Replies other than HTTP 200 are not read and fall through to the "thread
                        // end" log, just as a success does.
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
                                    // Copies the reply in chunks of at most 1024 bytes until read
                                    // returns -1 at end of stream.
                                    while (-1 != (n = is.read(buffer)))
                                    {
                                        output.write(buffer, 0, n);
                                    }
                                    JSONObject resp_json = new JSONObject(output.toString());
                                    // Success needs a non-null code equal to 0; a missing, null or
                                    // nonzero code logs the whole reply and returns.
                                    if (resp_json.has("code") == false || resp_json.isNull("code") == true)
                                    {
                                        Log.d("【lib-ro-bi】","report_2020101901 "+fun_tag+"："+"thread exception——"+resp_json.toString());
                                        // The return still runs the finally blocks below, so the
                                        // streams close and the connection disconnects, but
                                        // "thread end" is not logged.
                                        return;
                                    }else if(resp_json.getInt("code") != 0)
                                    {
                                        Log.d("【lib-ro-bi】","report_2020101901 "+fun_tag+"："+"thread exception——"+resp_json.toString());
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
                    // Runs on every path once connect has succeeded, including the early returns
                    // above.
                    conn.disconnect();
                }

                Log.d("【lib-ro-bi】","report_2020101901 "+fun_tag+"："+"thread end ");

            }
            catch (Exception e)
            {
                Log.d("【lib-ro-bi】","report_2020101901 "+fun_tag+"："+"thread exception——"+e.getMessage());
            }
        }
    }
}
