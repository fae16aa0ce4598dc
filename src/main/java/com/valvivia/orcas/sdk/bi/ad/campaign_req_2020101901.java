/*
 * Shows a single image ad inside a caller-supplied RelativeLayout and keeps the last campaign
 * received from a server in SharedPreferences. req first tries the cached campaign: if it is
 * inside its time window, a ShowThread displays it right away. Then, unless that attempt threw, a
 * LoadThread posts device and layout details as JSON, stores the returned campaign over the cache,
 * and shows it only when nothing was shown from the cache. ShowThread downloads the bitmap in the
 * background and builds the image and label views on the UI thread, reporting an impression and,
 * on tap, a click. Results reach the caller through OnCallback, from several threads.
 */
package com.valvivia.orcas.sdk.bi.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.orcas.sdk.bi.common.APPUtils;
import com.valvivia.orcas.sdk.bi.common.ImageUtils;
import com.valvivia.orcas.sdk.bi.common.OSUtils;
import com.valvivia.orcas.sdk.bi.report.report_2020101801;
import com.valvivia.orcas.sdk.bi.report.report_2020101802;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class campaign_req_2020101901 {

    /**
     * SharedPreferences file name; together with storage_campaign_key it addresses the single
     * cached campaign that req reads and LoadThread overwrites.
     */
    final static String storage_key = "lib-ro-bi";
    final static String storage_campaign_key = "campaign-2020101901";
    /**
     * Prefix put in front of every log message so this class's lines can be told apart under the
     * shared logcat tag below.
     */
    final static String class_tag = "campaign_req_2020101901";
    private final static String log_tag = "【lib-ro-bi】";

    /**
     * Entry point that never forces a refresh: a live cached campaign is shown at once, and a
     * remote load still follows. Any exception escaping the four-argument overload is only logged,
     * so the caller gets no onError for it.
     */
    public static void req(Context context, View parentView, OnCallback onCallback)
    {
        try{
            req(context,parentView,onCallback,false);
        }
        catch(Exception ex)
        {
            Log.d(log_tag,class_tag+" req："+"exception——"+ex.getMessage());
        }
    }
    /**
     * isForce true skips the cache, so the only display comes from the remote response. isLoaded
     * records whether the cached campaign was handed to a ShowThread; LoadThread reads it to avoid
     * showing a second ad when the server answers. A null isForce fails on unboxing inside the
     * try, is logged, and the remote load still starts.
     */
    public static void req(Context context, View parentView, OnCallback onCallback,Boolean isForce)
    {
        Boolean isLoaded=false;
        try{

            if(!isForce) {
                // The cache is read on the calling thread; a missing key yields null and falls
                // straight through to the remote load.
                SharedPreferences sharedPreferences = context.getSharedPreferences(storage_key, Context.MODE_PRIVATE);
                String campaignJson = sharedPreferences.getString(storage_campaign_key, null);
                if (campaignJson != null) {
                    // Malformed cached JSON throws here and is caught by the outer handler, which
                    // also leads to the remote load with isLoaded still false.
                    campaign campaign = new campaign(new JSONObject(campaignJson));
                    // A cached campaign outside its time window is ignored but left in storage
                    // until the next successful response replaces it.
                    if (campaign.getIsEffect()) {
                        try {
                            isLoaded=true;
                            new ShowThread("req", context, parentView, onCallback, campaign).start();

                            // onLoaded runs on the caller's thread right after the show thread
                            // starts, so it can fire before the image has been downloaded or
                            // displayed.
                            onCallback.onLoaded(campaign);
                        }
                        catch(Exception ex)
                        {
                            // a failure while showing the cached campaign skips the remote load
                            Log.d(log_tag,class_tag+" req："+"exception——"+ex.getMessage());
                            return;
                        }
                    }
                }
            }

        }
        catch(Exception ex)
        {
            Log.d(log_tag,class_tag+" req："+"exception——"+ex.getMessage());
        }

        // Reached both after a cached show and when nothing was shown; in the first case the
        // response only refreshes the stored campaign.
        new LoadThread("req",context,parentView,onCallback,isLoaded).start();
    }
    /**
     * Background request for a new campaign; its fields are set once by the constructor and read
     * only in run.
     */
    private static class LoadThread extends Thread {
        public Context context;
        public View view;
        public OnCallback onCallback;
        public String fun_tag;
        public Boolean isLoaded;
        public LoadThread(String fun_tag,   Context context, View view,  OnCallback onCallback,Boolean isLoaded) {
            this.fun_tag = fun_tag;
            this.context = context;
            this.view =view;
            this.onCallback = onCallback;
            this.isLoaded=isLoaded;
        }
        @Override
        public void run() {
            try{
                Log.d(log_tag,class_tag+" "+fun_tag+"："+"thread start ");

                // Request body: app and device details from the helper classes plus the target
                // view's current pixel size. Read off the UI thread, the width and height are 0 if
                // the view has not been laid out yet.
                JSONObject paraData=new JSONObject();
                paraData.put("app_package", APPUtils.getAppPackage(context));
                paraData.put("app_version", APPUtils.getAppVersion(context));
                paraData.put("phone", OSUtils.getPhone(context));
                paraData.put("os", OSUtils.getOs(context));
                paraData.put("language", OSUtils.getLanguage(context));
                paraData.put("zone", OSUtils.getZone(context));
                paraData.put("network", OSUtils.getNetwork(context));

                paraData.put("layout_width", view.getWidth());
                paraData.put("layout_height", view.getHeight());

                URL url = new URL(
                        "http://ads.example:30913/openapi/business/ad/campaign/req/2020101901");
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                connection.setRequestProperty("Accept", "application/json");

                // Both timeouts are 5000 ms; a timeout throws, lands in the outer handler and
                // reaches the caller as onError.
                connection.setConnectTimeout(5000);

                connection.setReadTimeout(5000);
                connection.connect();

                try {
                    // The body has to be written before getResponseCode, which sends the request
                    // and waits for the status line.
                    OutputStream outputStream= connection.getOutputStream();
                    try {
                        outputStream.write(paraData.toString().getBytes("utf-8"));
                        // Any status other than 200 gives onError with a message-less exception,
                        // and onFinish is not called.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = connection.getInputStream();
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                try {
                                    byte[] bytes = new byte[1024];
                                    int readByteCount = -1;
                                    // Copies the body in 1 KB chunks until read returns -1;
                                    // toString then decodes the bytes with the platform default
                                    // charset.
                                    while ((readByteCount = inputStream.read(bytes)) != -1) {
                                        byteArrayOutputStream.write(bytes, 0, readByteCount);
                                    }

                                    JSONObject jsonObject = new JSONObject(byteArrayOutputStream.toString());

                                    // Success needs all three: a non-null code, a code equal to 0,
                                    // and a non-null data object. Each failing case logs and
                                    // reports the whole response text through onError and returns
                                    // before onFinish.
                                    if (jsonObject.has("code")
                                            && jsonObject.isNull("code") == false) {

                                        if (jsonObject.getInt("code") == 0) {

                                            if (jsonObject.has("data")
                                                    && jsonObject.isNull("data") == false) {
                                                campaign campaign=new campaign(jsonObject.getJSONObject("data"));
                                                try {
                                                    // The new campaign replaces the cached one even when
                                                    // it is outside its time window, so the next req
                                                    // judges it then. commit writes synchronously on
                                                    // this worker thread; a failed write is only logged
                                                    // and does not stop display.
                                                    SharedPreferences sp = context.getSharedPreferences(storage_key,Context.MODE_PRIVATE);
                                                    SharedPreferences.Editor editor=sp.edit();
                                                    editor.putString(storage_campaign_key,campaign.toString());
                                                    editor.commit();
                                                } catch (Exception ex) {
                                                    Log.d(log_tag, class_tag + " " + fun_tag + "：" + "thread exception——"+ex.getMessage());
                                                }
                                                // Shows the server campaign only if req did not
                                                // already show the cached one and the new one is
                                                // live now; a failure here returns before onFinish.
                                                if(isLoaded==false&&campaign.getIsEffect())
                                                {
                                                    try {
                                                        new ShowThread(fun_tag,   context, view,  onCallback,campaign).start();
                                                        onCallback.onLoaded(campaign);
                                                    } catch (Exception ex) {
                                                        Log.d(log_tag,class_tag+" "+fun_tag+"："+"exception——"+ex.getMessage());
                                                        return;
                                                    }
                                                }
                                                try {
                                                    // onFinish marks a successful response whether or
                                                    // not anything was shown from it.
                                                    onCallback.onFinish();
                                                } catch (Exception ex) {
                                                    Log.d(log_tag,class_tag+" "+fun_tag+"："+"exception——"+ex.getMessage());
                                                }

                                            } else {
                                                Log.d(log_tag,class_tag+" "+fun_tag+"："+"thread exception——"+jsonObject.toString());
                                                try{ onCallback.onError(new Exception(jsonObject.toString()));}catch(Exception e){Log.d(log_tag,class_tag+" "+fun_tag+"："+"exception——"+e.getMessage());}
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            Log.d(log_tag,class_tag+" "+fun_tag+"："+"thread exception——"+jsonObject.toString());
                                            try{ onCallback.onError(new Exception(jsonObject.toString()));}catch(Exception e){Log.d(log_tag,class_tag+" "+fun_tag+"："+"exception——"+e.getMessage());}
                                            return;
                                        }

                                    } else {
                                        Log.d(log_tag,class_tag+" "+fun_tag+"："+"thread exception——"+jsonObject.toString());
                                        try{ onCallback.onError(new Exception(jsonObject.toString()));}catch(Exception e){Log.d(log_tag,class_tag+" "+fun_tag+"："+"exception——"+e.getMessage());}
                                        return;
                                    }
                                }
                                finally {
                                    byteArrayOutputStream.close();
                                }
                            }
                            finally {
                                inputStream.close();
                            }
                        } else {
                            try{ onCallback.onError(new Exception());}catch(Exception e){Log.d(log_tag,class_tag+" "+fun_tag+"："+"exception——"+e.getMessage());}
                        }
                    }
                    finally {
                        outputStream.close();
                    }
                }
                finally {
                    // Runs after the streams are closed, on early returns and on exceptions alike,
                    // so the connection is always released.
                    connection.disconnect();
                }
                Log.d(log_tag,class_tag+" "+fun_tag+"："+"thread end ");

            }
            catch(Exception ex)
            {
                Log.d(log_tag,class_tag+" "+fun_tag+"："+"thread exception——"+ex.getMessage());
                // Every network, IO and JSON failure above ends here; an exception thrown by the
                // callback itself is caught so the thread ends quietly.
                try{ onCallback.onError(ex);}catch(Exception e){Log.d(log_tag,class_tag+" "+fun_tag+"："+"exception——"+e.getMessage());}
            }
        }

    }

    /**
     * Displays one campaign. The bitmap is fetched on this worker thread and all view work is
     * posted to the UI thread, which needs context to be an Activity and view a RelativeLayout.
     */
    private static class ShowThread extends Thread {
        public ShowThread(String fun_tag,   Context context, View view,  OnCallback onCallback,campaign campaign) {
            this.fun_tag =fun_tag;
            this.context = context;
            this.view =view;
            this.onCallback =onCallback;
            this.campaign = campaign;
        }

        public String fun_tag;
        /**
         * Written by run before the UI task is posted and read inside it; tvADTag is likewise
         * filled on the UI thread.
         */
        public Bitmap bitmap=null;
        public TextView tvADTag;
        public Context context;
        public View view;
        public OnCallback onCallback;
        public campaign campaign;

        @Override
        public void run() {
            try {
                Log.d(log_tag,class_tag+" "+fun_tag+"："+"thread start ");

                // With no picture URL, or when the download returns null, nothing is shown and no
                // callback fires.
                if(campaign.getPicUrl()!=null)
                {
                    bitmap= ImageUtils.getBitmap(campaign.getPicUrl());
                    if(bitmap!=null)
                    {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                try{
                                    // The image view fills the parent and is added before the
                                    // label, so the label draws on top of it.
                                    ImageView imageView = new ImageView(context);
                                    imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT));
                                    imageView.setImageBitmap(bitmap);
                                    ((RelativeLayout) view).addView(imageView);

                                    int layoutWidth = view.getWidth();
                                    int layoutHeight= view.getHeight();
                                    float bitmapWidth = bitmap.getWidth();
                                    float bitmapHeight = bitmap.getHeight();
                                    Matrix matrix = new Matrix();
                                    matrix.reset();
                                    // Fit-inside scaling: the smaller ratio keeps the whole image
                                    // within the layout. A 1080x600 layout with a 540x400 bitmap
                                    // gives ratios 2.0 and 1.5, so both axes scale by 1.5, to
                                    // 810x600.
                                    float scaleWidth = layoutWidth / bitmapWidth;
                                    float scaleHeight = layoutHeight / bitmapHeight;
                                    matrix.setScale(Math.min(scaleWidth, scaleHeight),
                                            Math.min(scaleWidth, scaleHeight));
                                    imageView.setImageMatrix(matrix);

                                    // Tapping opens the campaign url with an ACTION_VIEW intent,
                                    // then reports the click and calls onClickAD. If parsing or
                                    // startActivity throws, the click is neither reported nor
                                    // passed on.
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try{
                                                Uri uri = Uri.parse(campaign.getUrl());
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                context.startActivity(intent);
                                                report_2020101802.report(context,campaign.getId());
                                                onCallback.onClickAD();

                                            }catch (Exception ex)
                                            {
                                                Log.d(log_tag,class_tag+" "+fun_tag+"："+"thread exception——"+ex.getMessage());
                                            }

                                        }
                                    });

                                    // Small AD label; the GradientDrawable set below replaces the
                                    // plain background colour with a rounded, outlined one.
                                    tvADTag = new TextView(context);
                                    tvADTag.setText("AD");
                                    tvADTag.setBackgroundColor(Color.parseColor("#99000000"));
                                    tvADTag.setTextColor(Color.WHITE);
                                    tvADTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                    tvADTag.setPadding(25, 5, 25, 8);
                                    GradientDrawable drawable = new GradientDrawable();
                                    drawable.setCornerRadius(15);
                                    drawable.setStroke(1, Color.parseColor("#FFFFFF"));
                                    drawable.setColor(Color.parseColor("#99000000"));
                                    tvADTag.setBackgroundDrawable(drawable);

                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    layoutParams.topMargin = 15;
                                    // The right margin is half the width the scaled image leaves
                                    // empty, plus 15 px. With the numbers above, 1080 - 540 * 1.5
                                    // = 270, the cast keeps 270, integer halving gives 135, and
                                    // adding 15 gives 150.
                                    layoutParams.rightMargin = (int) (layoutWidth - bitmapWidth
                                            * Math.min(scaleWidth, scaleHeight)) / 2 + 15;
                                    tvADTag.setLayoutParams(layoutParams);
                                    ((RelativeLayout) view).addView(tvADTag);

                                    // The impression is reported only after both views are added;
                                    // any exception above skips both the report and onShowed.
                                    report_2020101801.report(context,campaign.getId());
                                    onCallback.onShowed(campaign);

                                    // interval is in seconds; the product is computed in int
                                    // before being passed as a long millisecond count, with a tick
                                    // each second.
                                    if(campaign.getInterval()!=null)
                                    {
                                        new CountDownTimer(campaign.getInterval()*1000, 1000) {
                                            public void onTick(long millisUntilFinished) {

                                            }

                                            public void onFinish() {

                                            }
                                        }.start();
                                    }
                                }catch (Exception ex)
                                {
                                    // Failures on the UI side are only logged; unlike failures on
                                    // the worker thread, they do not reach onError.
                                    Log.d(log_tag,class_tag+" "+fun_tag+"："+"thread exception——"+ex.getMessage());
                                }

                            }
                        });
                    }
                }

                Log.d(log_tag,class_tag+" "+fun_tag+"："+"thread end ");
            }
            catch(Exception e)
            {
                Log.d(log_tag,class_tag+" "+fun_tag+"："+"thread exception——"+e.getMessage());
                // Covers the cast and the download; an exception thrown by the callback is caught
                // so the thread still ends.
                try{ onCallback.onError(e);}catch(Exception ee){Log.d(log_tag,class_tag+" "+fun_tag+"："+"exception——"+ee.getMessage());}
            }
        }
    }
    /**
     * Campaign data parsed from the server or from the cache. Every field is optional and stays
     * null when its key is absent or JSON null; toString writes back the same keys, so the stored
     * and parsed forms round-trip.
     */
    public static class campaign {
        private String id=null;
        private String ico_url=null;
        private String title=null;
        private String desc=null;
        private String pic_url=null;
        private String vid_url=null;
        private Integer width=null;
        private Integer height=null;
        private String url=null;
        private Long start_time=null;
        private Long end_time=null;
        private Integer interval=null;


        /**
         * Fields are read in order. A value that cannot be read as the needed type throws, is
         * logged with the input, and leaves that field and all later ones null, while earlier ones
         * keep their values.
         */
        public campaign(JSONObject jsonObject) {
            try{
                if(jsonObject.has("id")&&jsonObject.isNull("id")==false)
                {
                    this.id = jsonObject.getString("id");
                }
                if(jsonObject.has("ico_url")&&jsonObject.isNull("ico_url")==false)
                {
                    this.ico_url = jsonObject.getString("ico_url");
                }
                if(jsonObject.has("title")&&jsonObject.isNull("title")==false)
                {
                    this.title = jsonObject.getString("title");
                }
                if(jsonObject.has("desc")&&jsonObject.isNull("desc")==false)
                {
                    this.desc = jsonObject.getString("desc");
                }
                if(jsonObject.has("pic_url")&&jsonObject.isNull("pic_url")==false)
                {
                    this.pic_url = jsonObject.getString("pic_url");
                }
                if(jsonObject.has("vid_url")&&jsonObject.isNull("vid_url")==false)
                {
                    this.vid_url = jsonObject.getString("vid_url");
                }
                if(jsonObject.has("width")&&jsonObject.isNull("width")==false)
                {
                    this.width = jsonObject.getInt("width");
                }
                if(jsonObject.has("height")&&jsonObject.isNull("height")==false)
                {
                    this.height = jsonObject.getInt("height");
                }
                if(jsonObject.has("url")&&jsonObject.isNull("url")==false)
                {
                    this.url = jsonObject.getString("url");
                }
                if(jsonObject.has("start_time")&&jsonObject.isNull("start_time")==false)
                {
                    this.start_time = jsonObject.getLong("start_time");
                }
                if(jsonObject.has("end_time")&&jsonObject.isNull("end_time")==false)
                {
                    this.end_time = jsonObject.getLong("end_time");
                }
                if(jsonObject.has("interval")&&jsonObject.isNull("interval")==false)
                {
                    this.interval = jsonObject.getInt("interval");
                }
            }catch(Exception e)
            {
                Log.d(log_tag,class_tag+" campaign："+"exception——"+e.getMessage());
                Log.d(log_tag,jsonObject.toString());
            }

        }

        /**
         * Null fields are left out rather than written as JSON null. On failure the method returns
         * null, and that is what LoadThread then stores.
         */
        public String toString() {
            try{
                JSONObject jsonObject=new JSONObject();

                if(this.id!=null)
                {
                    jsonObject.put("id",this.id);
                }
                if(this.ico_url!=null)
                {
                    jsonObject.put("ico_url",this.ico_url);
                }
                if(this.title!=null)
                {
                    jsonObject.put("title",this.title);
                }
                if(this.desc!=null)
                {
                    jsonObject.put("desc",this.desc);
                }
                if(this.pic_url!=null)
                {
                    jsonObject.put("pic_url",this.pic_url);
                }
                if(this.vid_url!=null)
                {
                    jsonObject.put("vid_url",this.vid_url);
                }
                if(this.width!=null)
                {
                    jsonObject.put("width",this.width);
                }
                if(this.height!=null)
                {
                    jsonObject.put("height",this.height);
                }
                if(this.url!=null)
                {
                    jsonObject.put("url",this.url);
                }
                if(this.start_time!=null)
                {
                    jsonObject.put("start_time",this.start_time);
                }
                if(this.end_time!=null)
                {
                    jsonObject.put("end_time",this.end_time);
                }
                if(this.interval!=null)
                {
                    jsonObject.put("interval",this.interval);
                }

                return jsonObject.toString();
            }catch(Exception e)
            {
                Log.d(log_tag,class_tag+" campaign："+"exception——"+e.getMessage());
            }

            return null;
        }

        public String getId() {
            return id;
        }
        public String getIcoUrl() {
            return ico_url;
        }
        public String getTitle() {
            return title;
        }
        public String getDesc() {
            return desc;
        }
        public String getPicUrl() {
            return pic_url;
        }
        public String getVidUrl() {
            return vid_url;
        }
        public Integer getWidth() {
            return width;
        }
        public Integer getHeight() {
            return height;
        }
        public String getUrl() {
            return url;
        }
        /**
         * Times are Unix seconds. start_time is inclusive and end_time exclusive: with start 100
         * and end 200, now = 100 is live and now = 200 is not. A missing bound is open, so with
         * neither set the campaign is always live.
         */
        public Boolean getIsEffect() {
           Boolean isEffect=false;
           try{
               Long time_now=System.currentTimeMillis()/1000;
               if(this.start_time==null&&this.end_time==null)
               {
                   isEffect=true;
               }
               else if(this.start_time!=null&&this.end_time==null)
               {
                   if(this.start_time<=time_now)
                   {
                       isEffect=true;
                   }
               }
               else if(this.start_time==null&&this.end_time!=null)
               {
                   if(this.end_time>time_now)
                   {
                       isEffect=true;
                   }
               }
               else {
                   if(this.start_time<=time_now&&this.end_time>time_now)
                   {
                       isEffect=true;
                   }
               }
           }catch(Exception e)
           {
               Log.d(log_tag,class_tag+" getIsEffect："+"exception——"+e.getMessage());
           }

            return isEffect;
        }
        public Integer getInterval() {
            return interval;
        }
    }
    /**
     * Every method is empty by default, so subclasses override only the ones they need. onLoaded,
     * onFinish and onError arrive on background threads, though onLoaded can also come from req's
     * caller thread. onShowed and onClickAD run on the UI thread.
     */
    public static abstract class  OnCallback {
        public void onError(Exception e) {}
        public void onLoaded(campaign campaign) {}
        public void onShowed(campaign campaign) {}
        public void onClickAD() {}
        public void onFinish(){}
    }
}
