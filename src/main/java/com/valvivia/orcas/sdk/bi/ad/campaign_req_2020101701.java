/*
 * Shows a full-screen picture ad (a campaign) over the current Activity's content and keeps the
 * latest campaign cached in SharedPreferences. req first shows a cached campaign that is still
 * within its time window, then always starts a LoadThread that posts device and layout details to
 * a campaign server. The LoadThread stores the returned campaign and shows it only if nothing was
 * shown from the cache. ShowThread downloads the picture off the UI thread, then builds the
 * overlay, countdown label and click handlers on the UI thread. It reports events through
 * OnCallback and the report classes.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class campaign_req_2020101701 {
    static final String class_tag = "campaign_req_2020101701";
    /**
     * Name of the private SharedPreferences file shared by the cache read in req and the cache
     * write in LoadThread.
     */
    static final String storage_key = "lib-ro-bi";
    /**
     * Key under which the last campaign is stored as the JSON text produced by campaign.toString.
     */
    static final String storage_campaign_key = "campaign-2020101701";

    /**
     * Passes isLoaded=false, so the cached campaign is checked before the network refresh, and
     * logs any exception instead of throwing it.
     */
    public static void req(Context context, OnCallback callback){
        try {
            req(context,callback,false);
        }catch (Exception e){
            Log.d("【lib-ro-bi】",class_tag + " req：exception——" + e.getMessage());
        }
    }

    /**
     * The context is cast to Activity, so any other Context fails here and is only logged. Passing
     * isLoaded=true skips the cache, and the LoadThread may then show the fresh campaign. The
     * local loaded flag tells the LoadThread whether a campaign is already on screen.
     */
    public static void req(Context context, OnCallback callback, Boolean isLoaded){
        Boolean loaded = false;
        try {
            // The android.R.id.content view is the parent the overlay is added to; ShowThread
            // later casts it to FrameLayout.
            View view = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
            // a cached, still effective campaign is shown right away unless the caller skips the cache
            if(!isLoaded){
                SharedPreferences sp = context.getSharedPreferences(storage_key, Context.MODE_PRIVATE);
                String value = sp.getString(storage_campaign_key,null);
                if(value!=null){
                    // The stored text is parsed back into a campaign, so it must keep the key
                    // names used by campaign.toString.
                    campaign campaign =new campaign(new JSONObject(value));
                    if(campaign.getIsEffect()){
                        loaded = true;
                        try {
                            // The picture is downloaded on the new thread, so onLoaded usually
                            // fires before the ad is actually on screen (onShowed).
                            new ShowThread("req",context,view,callback,campaign).start();
                            callback.onLoaded(campaign);
                        }catch (Exception e){
                            Log.d("【lib-ro-bi】",class_tag + " req：exception——" + e.getMessage());
                            // This return also skips the network refresh below, so a failing
                            // onLoaded leaves the cache as it is.
                            return;
                        }
                    }
                }
            }
        }catch (Exception e){
            // Bad cached JSON lands here and is only logged, so the refresh below still runs.
            Log.d("【lib-ro-bi】",class_tag + " req：exception——" + e.getMessage());
        }
        // the cache is always refreshed; the loader only shows the campaign if nothing was shown yet
        try {
            // The view is looked up again because the earlier one is scoped to the first try
            // block.
            View view = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
            new LoadThread("req",context,view,callback,loaded).start();
        }catch (Exception e){
            Log.d("【lib-ro-bi】",class_tag + " req：exception——" + e.getMessage());
        }
    }

    /**
     * Holds one ad. Every field is optional and null when absent. start_time and end_time are
     * epoch seconds, since getIsEffect compares them with currentTimeMillis()/1000.
     */
    public static class campaign{
        private String id = null;
        private String ico_url = null;
        private String title = null;
        private String desc = null;
        private String pic_url = null;
        private String vid_url = null;
        private String url = null;
        private Long start_time = null;
        private Long end_time = null;

        /**
         * Fields are read in order inside a single try. If one fails, for example a start_time
         * that is not a number, it and every later field stay null and only a log entry is
         * written, so the object can be partly filled.
         */
        public campaign(JSONObject json){
            try {
                if(json.has("id") && !json.isNull("id")){
                    this.id = json.getString("id");
                }
                if(json.has("ico_url") && !json.isNull("ico_url")){
                    this.ico_url = json.getString("ico_url");
                }
                if(json.has("title") && !json.isNull("title")){
                    this.title = json.getString("title");
                }
                if(json.has("desc") && !json.isNull("desc")){
                    this.desc = json.getString("desc");
                }
                if(json.has("pic_url") && !json.isNull("pic_url")){
                    this.pic_url = json.getString("pic_url");
                }
                if(json.has("vid_url") && !json.isNull("vid_url")){
                    this.vid_url = json.getString("vid_url");
                }
                if(json.has("url") && !json.isNull("url")){
                    this.url = json.getString("url");
                }
                if(json.has("start_time") && !json.isNull("start_time")){
                    this.start_time = json.getLong("start_time");
                }
                if(json.has("end_time") && !json.isNull("end_time")){
                    this.end_time = json.getLong("end_time");
                }
            }catch (Exception e){
                Log.d("【lib-ro-bi】",class_tag + " campaign：exception——" + e.getMessage());
                Log.d("【lib-ro-bi】",json.toString());
            }
        }

        /**
         * Writes back the same keys the constructor reads and skips null fields, so a campaign
         * survives the round trip through SharedPreferences. Returns null if building the JSON
         * throws.
         */
        public String toString(){
            try {
                JSONObject json = new JSONObject();
                if(this.id!=null){
                    json.put("id",this.id);
                }
                if(this.ico_url!=null){
                    json.put("ico_url",this.ico_url);
                }
                if(this.title!=null){
                    json.put("title",this.title);
                }
                if(this.desc!=null){
                    json.put("desc",this.desc);
                }
                if(this.pic_url!=null){
                    json.put("pic_url",this.pic_url);
                }
                if(this.vid_url!=null){
                    json.put("vid_url",this.vid_url);
                }
                if(this.url!=null){
                    json.put("url",this.url);
                }
                if(this.start_time!=null){
                    json.put("start_time",this.start_time);
                }
                if(this.end_time!=null){
                    json.put("end_time",this.end_time);
                }
                return json.toString();
            }catch (Exception e){
                Log.d("【lib-ro-bi】",class_tag + " campaign：exception——" + e.getMessage());
            }
             return null;
        }

        public String getId(){
            return this.id;
        }

        public String getIcoUrl(){
            return this.ico_url;
        }

        public String getTitle(){
            return this.title;
        }

        public String getDesc(){
            return this.desc;
        }

        public String getPicUrl(){
            return this.pic_url;
        }

        public String getVidUrl(){
            return this.vid_url;
        }

        public String getUrl(){
            return this.url;
        }

        /**
         * The window is start inclusive and end exclusive. With start 100 and end 200, now 150
         * gives true and now 200 gives false. With only start 100, now 99 gives false. With
         * neither time set the campaign is always effective.
         */
        public Boolean getIsEffect(){
            try {
                Long now = System.currentTimeMillis()/1000;
                // This check must come first; the later branches assume at least one bound is set.
                if(this.start_time == null && this.end_time == null){
                    return true;
                }
                if(this.start_time != null && this.end_time == null){
                    if(this.start_time <= now){
                        return true;
                    }
                }
                else if(this.start_time == null && this.end_time != null){
                    if(this.end_time > now){
                        return true;
                    }
                }else{
                    if(this.start_time <= now && this.end_time > now){
                        return true;
                    }
                }
            }catch (Exception e) {
                Log.d("【lib-ro-bi】", class_tag + " getIsEffect：exception——" + e.getMessage());
            }
            // Reached when the time checks fail or an exception is thrown; either way the campaign
            // is treated as not effective.
            return false;
        }
    }


    /**
     * Every hook is an empty default, so callers override only what they need. Hooks run on
     * different threads: onLoaded on the caller or the load thread, onFinish on the load thread,
     * onError on the load or show thread, and onShowed, onClickAD and onSkip on the UI thread.
     */
    public static abstract class OnCallback {
        public void onLoaded(campaign campaign) {
        }

        public void onShowed(campaign campaign) {
        }

        public void onSkip() {
        }

        public void onClickAD() {
        }

        public void onFinish() {
        }

        public void onError(Exception e) {
        }
    }

    /**
     * Runs the network refresh off the UI thread: builds the request, checks the response, caches
     * the campaign and decides whether to show it.
     */
    private static class LoadThread extends Thread {
        public String fun_tag = null;
        public Context context = null;
        public View view = null;
        public OnCallback callback = null;
        /**
         * True when req already showed a cached campaign; the fresh one is then only stored, not
         * shown.
         */
        public Boolean isLoaded = false;

        public LoadThread(String fun_tag, Context context, View view, OnCallback callback,Boolean isLoaded) {
            this.fun_tag = fun_tag;
            this.context = context;
            this.view = view;
            this.callback = callback;
            this.isLoaded = isLoaded;
        }

        public void run() {
            String url = "http://api.campaign-host.example:30913/openapi/business/ad/campaign/req/2020101701";

            try {
                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread start ");
                JSONObject paramJson = new JSONObject();
                paramJson.put("app_package", APPUtils.getAppPackage(context));
                paramJson.put("app_version", APPUtils.getAppVersion(context));
                paramJson.put("phone", OSUtils.getPhone(context));
                paramJson.put("os", OSUtils.getOs(context));
                paramJson.put("language", OSUtils.getLanguage(context));
                paramJson.put("zone", OSUtils.getZone(context));
                paramJson.put("network", OSUtils.getNetwork(context));

                // The content view size goes to the server; it is 0 if the view has not been laid
                // out yet.
                paramJson.put("layout_width", view.getWidth());
                paramJson.put("layout_height", view.getHeight());

                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setRequestProperty("Accept", "application/json");
                // Connect and read each wait up to 5000 ms; a timeout raises an exception that
                // ends in onError through the outer catch.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.connect();

                try {
                    try (OutputStream os = con.getOutputStream()) {
                        os.write(paramJson.toString().getBytes("utf-8"));

                        // The response code is read after the body is written. A non-200 status
                        // gives onError with an empty exception, and onFinish is not called.
                        if(con.getResponseCode() != HttpURLConnection.HTTP_OK){
                            try {
                                this.callback.onError(new Exception());
                            }catch (Exception e){
                                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e.getMessage());
                            }
                        }else {
                            try (InputStream is = con.getInputStream();
                                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                                byte[] buffer = new byte[1024];
                                int len;
                                // Collects the whole response body in 1024-byte chunks before
                                // parsing.
                                while ((len = is.read(buffer)) != -1) {
                                    baos.write(buffer, 0, len);
                                }

                                // baos.toString() decodes with the platform default charset.
                                JSONObject resultJson = new JSONObject(baos.toString());
                                // Three rejections follow, each ending in onError and a return
                                // without onFinish: missing or null code, nonzero code (for
                                // example {"code":1}), and missing or null data.
                                if(!resultJson.has("code") || resultJson.isNull("code")){
                                    Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread exception——" + resultJson.toString());
                                    try {
                                        this.callback.onError(new Exception(resultJson.toString()));
                                    }catch (Exception e){
                                        Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e.getMessage());
                                    }
                                    return;
                                }else if(resultJson.getInt("code")!= 0) {
                                    Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread exception——" + resultJson.toString());
                                    try {
                                        this.callback.onError(new Exception(resultJson.toString()));
                                    }catch (Exception e){
                                        Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e.getMessage());
                                    }
                                    return;
                                }else if(!resultJson.has("data") || resultJson.isNull("data")){
                                    Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread exception——" + resultJson.toString());
                                    try {
                                        this.callback.onError(new Exception(resultJson.toString()));
                                    }catch (Exception e){
                                        Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e.getMessage());
                                    }
                                    return;
                                }else {
                                    // Only the data object becomes the campaign; other response
                                    // fields are ignored.
                                    campaign campaign =new campaign(resultJson.getJSONObject("data"));
                                    try {
                                        SharedPreferences sp = context.getSharedPreferences(storage_key, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putString(storage_campaign_key, campaign.toString());
                                        // commit writes synchronously, which is acceptable here
                                        // because this runs on the background thread; a failed
                                        // write is only logged and the show still proceeds.
                                        editor.commit();
                                    }catch (Exception e){
                                        Log.d("【lib-ro-bi】",class_tag + " " + this.fun_tag + "：thread exception——" + e.getMessage());
                                    }

                                    // Shows only when the cache path showed nothing and the new
                                    // campaign is within its window; an expired campaign is still
                                    // cached.
                                    if(!this.isLoaded && campaign.getIsEffect()){
                                        try {
                                            new ShowThread(this.fun_tag, this.context, this.view, this.callback, campaign).start();
                                            this.callback.onLoaded(campaign);
                                        }catch (Exception e){
                                            Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e.getMessage());
                                            // This return skips onFinish when starting the show or
                                            // onLoaded throws.
                                            return;
                                        }
                                    }
                                    try {
                                        // Reached after every successfully parsed campaign,
                                        // whether or not it was shown.
                                        this.callback.onFinish();
                                    }catch (Exception e){
                                        Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // Runs after every path inside, including the early returns for rejected
                    // responses.
                    con.disconnect();
                }
                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread end ");
            }catch (Exception e){
                // Any other failure, such as a network error, a timeout or unparsable JSON, is
                // passed to onError as the original exception.
                Log.d("【lib-ro-bi】",class_tag + " " + this.fun_tag + "：thread exception——" + e.getMessage());
                try {
                    this.callback.onError(e);
                }catch (Exception e2){
                    Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e2.getMessage());
                }
            }
        }
    }

    /**
     * Downloads the campaign picture off the UI thread, then builds the overlay on the UI thread.
     */
    private static class ShowThread extends Thread {
        public String fun_tag = null;
        public Context context = null;
        public View view = null;
        public OnCallback callback = null;
        public campaign campaign = null;
        /**
         * Stored in fields so that the UI runnable and the countdown timer can reach them.
         */
        public Bitmap bitmap = null;
        public TextView tvSkip = null;

        public ShowThread(String fun_tag, Context context, View view, OnCallback callback,campaign campaign) {
            this.fun_tag = fun_tag;
            this.context = context;
            this.view = view;
            this.callback = callback;
            this.campaign = campaign;
        }

        public void run() {
            try {
                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread start ");
                // With no pic_url, or when no bitmap comes back, nothing is shown and no callback
                // fires; only the end log is written.
                if(this.campaign.getPicUrl()!=null){
                    this.bitmap = ImageUtils.getBitmap(this.campaign.getPicUrl());
                    if(this.bitmap!=null){
                        ((Activity)this.context).runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    RelativeLayout rlContent = new RelativeLayout(context);
                                    rlContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                    ((FrameLayout)view).addView(rlContent);

                                    ImageView ivPic = new ImageView(context);
                                    ivPic.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                    ivPic.setImageBitmap(bitmap);
                                    int win_width = view.getWidth();
                                    int win_height = view.getHeight();
                                    float bmp_width = bitmap.getWidth();
                                    float bmp_height = bitmap.getHeight();
                                    // fit the picture inside the content view and center it
                                    Matrix matrix = new Matrix();
                                    matrix.reset();
                                    float scaleWidth = win_width / bmp_width;
                                    float scaleHeight = win_height / bmp_height;
                                    matrix.setScale(Math.min(scaleWidth, scaleHeight), Math.min(scaleWidth, scaleHeight));
                                    matrix.postTranslate((win_width - Math.min(scaleWidth, scaleHeight) * bmp_width) / 2,
                                            (win_height - Math.min(scaleWidth, scaleHeight) * bmp_height) / 2);
                                    ivPic.setImageMatrix(matrix);
                                    // Opens the campaign url with ACTION_VIEW, then reports the
                                    // click by campaign id and calls onClickAD. If the url cannot
                                    // be opened, the exception is logged and the report and
                                    // callback are skipped.
                                    ivPic.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            try {
                                                Uri uri = Uri.parse(campaign.getUrl());
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                context.startActivity(intent);
                                                report_2020101802.report(context,campaign.getId());
                                                callback.onClickAD();
                                            }catch (Exception e){
                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                                            }
                                        }
                                    });
                                    rlContent.addView(ivPic);

                                    TextView tvTitle = new TextView(context);
                                    tvTitle.setText(campaign.getTitle());
                                    tvTitle.setBackgroundColor(Color.parseColor("#99000000"));
                                    tvTitle.setTextColor(Color.WHITE);
                                    tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                    tvTitle.setPadding(50, 40, 0, 40);
                                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    // Lifts the title bar to the bottom edge of the fitted
                                    // picture. In the example above, 1920 - 420 - 1080 gives a
                                    // bottom margin of 420.
                                    rl.bottomMargin = (int) (win_height - (win_height - Math.min(scaleWidth, scaleHeight) * bmp_height) / 2 - Math.min(scaleWidth, scaleHeight) * bmp_height);
                                    rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    tvTitle.setLayoutParams(rl);
                                    rlContent.addView(tvTitle);
                                    tvTitle.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            try {
                                                Uri uri = Uri.parse(campaign.getUrl());
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                context.startActivity(intent);
                                                report_2020101802.report(context,campaign.getId());
                                                callback.onClickAD();
                                            }catch (Exception e){
                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                                            }
                                        }
                                    });

                                    // The tag holds the seconds left on the label, starting at 6;
                                    // the timer ticks read it and lower it.
                                    tvSkip = new TextView(context);
                                    tvSkip.setText("AD " + 6 + " s");
                                    tvSkip.setTag(6);
                                    tvSkip.setBackgroundColor(Color.parseColor("#99000000"));
                                    tvSkip.setTextColor(Color.WHITE);
                                    tvSkip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    tvSkip.setPadding(50, 15, 50, 20);
                                    GradientDrawable shape = new GradientDrawable();
                                    shape.setCornerRadius(40);
                                    shape.setStroke(1, Color.parseColor("#FFFFFF"));
                                    shape.setColor(Color.parseColor("#99000000"));
                                    tvSkip.setBackgroundDrawable(shape);
                                    RelativeLayout.LayoutParams rs = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    rs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    rs.topMargin = 80;
                                    rs.rightMargin = 50;
                                    tvSkip.setLayoutParams(rs);
                                    rlContent.addView(tvSkip);

                                    // The show is reported and onShowed called only after all
                                    // views are added, so callers get it once the ad is visible.
                                    report_2020101801.report(context,campaign.getId());
                                    callback.onShowed(campaign);

                                    // Runs for 20 s with a tick every 1000 ms. The label counts 6
                                    // down, and when the tag would reach 0 it becomes "skip AD".
                                    // Later ticks compute 0 - 1 = -1, enter the else branch again,
                                    // set the tag back to 0 and reattach the same listener.
                                    new CountDownTimer(20 * 1000, 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        // Reads the remaining seconds from the tag, so the
                                                        // label always shows one less than the previous
                                                        // tick.
                                                        int sec = (Integer) tvSkip.getTag() - 1;
                                                        if (sec > 0) {
                                                            tvSkip.setText("AD " + sec + " s");
                                                            tvSkip.setTag(sec);
                                                        } else {
                                                            tvSkip.setText("skip AD");
                                                            // The skip listener is attached only once the count
                                                            // reaches zero, so the label does nothing when
                                                            // tapped before then.
                                                            tvSkip.setOnClickListener(new View.OnClickListener() {
                                                                public void onClick(View v) {
                                                                    try {
                                                                        ((FrameLayout) view).removeView(rlContent);
                                                                        callback.onSkip();
                                                                    } catch (Exception e) {
                                                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                                                                    }
                                                                }
                                                            });

                                                            tvSkip.setTag(0);
                                                        }
                                                    } catch (Exception e) {
                                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                                                    }
                                                }
                                            });
                                        }

                                        // Does nothing when the timer ends, so the overlay remains
                                        // until the skip label is tapped.
                                        public void onFinish() {

                                        }
                                    }.start();
                                }catch (Exception e){
                                    // Failures while building the overlay are only logged; onError
                                    // is not called from the UI thread.
                                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                                }
                            }
                        });
                    }
                }
                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread end ");
            }catch (Exception e){
                // Covers failures before the UI post, such as the picture download, and passes
                // them to onError.
                Log.d("【lib-ro-bi】",class_tag + " " + this.fun_tag + "：thread exception——" + e.getMessage());
                try {
                    this.callback.onError(e);
                }catch (Exception e2){
                    Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e2.getMessage());
                }
            }
        }
    }
}
