/*
 * Fetches one ad campaign from a server, caches it in SharedPreferences and shows its picture
 * inside a RelativeLayout with a small "AD" label, reporting impressions and clicks. req first
 * reads the cached campaign; if its time window is open, req starts a ShowThread for it and calls
 * onLoaded. req then starts a LoadThread, unless that show step threw. The LoadThread posts app
 * and device details with the view's size, saves the returned campaign over the cache and shows it
 * only when the cache was not shown. ShowThread gets the bitmap off the UI thread, then builds the
 * views on the UI thread, so the context must be an Activity and the view a RelativeLayout.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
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

public class campaign_req_2020101902 {
    /**
     * Name of the SharedPreferences file that req reads and LoadThread writes; both sides must use
     * the same file and key, or a saved campaign is never found.
     */
    final static String storage_key = "lib-ro-bi";
    /**
     * Key holding the campaign JSON produced by campaign.toString; each successful server response
     * overwrites it, so at most one campaign is cached.
     */
    final static String storage_campaign_key = "campaign-2020101902";
    /**
     * Prefix for every log line from this class and its nested classes.
     */
    final static String class_tag = "campaign_req_2020101902";

    /**
     * Value object for one campaign; every field is nullable and stays null when its key is absent
     * or JSON null.
     */
    public static class campaign {
        private String id = null;
        private String ico_url = null;
        private String title = null;
        private String desc = null;
        private String pic_url = null;
        private String vid_url = null;
        private Integer width = null;
        private Integer height = null;
        private String url = null;
        /**
         * Start and end are seconds since the epoch, since getIsEffect compares them with
         * currentTimeMillis divided by 1000.
         */
        private Long start_time = null;
        private Long end_time = null;

        /**
         * Reads each key only when it is present and not JSON null. A value of the wrong type,
         * such as "width":"abc", makes getInt throw; the catch logs it and keeps the fields read
         * so far, while the later fields stay null, so a partly filled object is still built.
         */
        public campaign(JSONObject jsonObject) {
            try {
                if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                    this.id = jsonObject.getString("id");
                }
                if (jsonObject.has("ico_url") && !jsonObject.isNull("ico_url")) {
                    this.ico_url = jsonObject.getString("ico_url");
                }
                if (jsonObject.has("title") && !jsonObject.isNull("title")) {
                    this.title = jsonObject.getString("title");
                }
                if (jsonObject.has("desc") && !jsonObject.isNull("desc")) {
                    this.desc = jsonObject.getString("desc");
                }
                if (jsonObject.has("pic_url") && !jsonObject.isNull("pic_url")) {
                    this.pic_url = jsonObject.getString("pic_url");
                }
                if (jsonObject.has("vid_url") && !jsonObject.isNull("vid_url")) {
                    this.vid_url = jsonObject.getString("vid_url");
                }
                if (jsonObject.has("width") && !jsonObject.isNull("width")) {
                    this.width = jsonObject.getInt("width");
                }
                if (jsonObject.has("height") && !jsonObject.isNull("height")) {
                    this.height = jsonObject.getInt("height");
                }
                if (jsonObject.has("url") && !jsonObject.isNull("url")) {
                    this.url = jsonObject.getString("url");
                }
                if (jsonObject.has("start_time") && !jsonObject.isNull("start_time")) {
                    this.start_time = jsonObject.getLong("start_time");
                }
                if (jsonObject.has("end_time") && !jsonObject.isNull("end_time")) {
                    this.end_time = jsonObject.getLong("end_time");
                }
            } catch (Exception e) {
                Log.d("【lib-ro-bi】", class_tag + " campaign：exception——" + e.getMessage());
                Log.d("【lib-ro-bi】", jsonObject.toString());
            }
        }

        @Override
        public String toString() {
            try {
                JSONObject jsonObject = new JSONObject();
                if (id != null) {
                    jsonObject.put("id", this.id);
                }
                if (ico_url != null) {
                    jsonObject.put("ico_url", this.ico_url);
                }
                if (title != null) {
                    jsonObject.put("title", this.title);
                }
                if (desc != null) {
                    jsonObject.put("desc", this.desc);
                }
                if (pic_url != null) {
                    jsonObject.put("pic_url", this.pic_url);
                }
                if (vid_url != null) {
                    jsonObject.put("vid_url", this.vid_url);
                }
                if (width != null) {
                    jsonObject.put("width", this.width);
                }
                if (height != null) {
                    jsonObject.put("height", this.height);
                }
                if (url != null) {
                    jsonObject.put("url", this.url);
                }
                if (start_time != null) {
                    jsonObject.put("start_time", this.start_time);
                }
                if (end_time != null) {
                    jsonObject.put("end_time", this.end_time);
                }
                return jsonObject.toString();
            } catch (Exception e) {
                Log.d("【lib-ro-bi】", class_tag + " campaign：exception——" + e.getMessage());
                return null;
            }
        }

        public String getId() {
            return this.id;
        }

        public String getIcoUrl() {
            return this.ico_url;
        }

        public String getTitle() {
            return this.title;
        }

        public String getDesc() {
            return this.desc;
        }

        public String getPicUrl() {
            return this.pic_url;
        }

        public String getVidUrl() {
            return this.vid_url;
        }

        public Integer getWidth() {
            return this.width;
        }

        public Integer getHeight() {
            return this.height;
        }

        public String getUrl() {
            return this.url;
        }

        /**
         * The campaign is in effect for start_time <= now < end_time, and a missing bound leaves
         * that side open. Example with start 100 and end 200: now 100 and now 199 give true, now
         * 200 gives false; with both bounds null the result is always true.
         */
        public Boolean getIsEffect() {
            boolean resp = false;
            try {
                long now = System.currentTimeMillis() / 1000L ;
                if (start_time == null && end_time == null) {
                    resp = true;
                } else if (start_time != null && end_time == null) {
                    if (start_time <= now) {
                        resp = true;
                    }
                } else if (start_time == null && end_time != null) {
                    if (end_time > now) {
                        resp = true;
                    }
                } else {
                    if (start_time <= now && end_time > now) {
                        resp = true;
                    }
                }
            } catch (Exception e) {
                Log.d("【lib-ro-bi】", class_tag + " getIsEffect：exception——" + e.getMessage());
                resp = false;
            }
            return resp;
        }
    }

    /**
     * Every method is an empty default, so callers override only what they need. onLoaded runs on
     * the caller's thread or on the LoadThread; onError and onFinish run on worker threads;
     * onShowed and onClickAD run on the UI thread.
     */
    public static abstract class OnCallback {
        public void onLoaded(campaign campaign) {
        }

        public void onShowed(campaign campaign) {
        }

        public void onClickAD() {
        }

        public void onError(Exception e) {
        }

        public void onFinish() {
        }
    }

    /**
     * Same as the four-argument form with isLoaded false, so the cached campaign is tried first
     * and exceptions are only logged.
     */
    public static void req(Context context, View view, OnCallback callback) {
        try {
            req(context, view, callback,false);
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", class_tag + " req：exception——" + e.getMessage());
        }
    }

    /**
     * With isLoaded true the cache is skipped and isShowed stays false, so the LoadThread displays
     * a fresh campaign that is in effect.
     */
    public static void req(Context context, View view, OnCallback callback, Boolean isLoaded) {
        // whether the cached campaign has been handed to a ShowThread
        Boolean isShowed = false;
        try {
            //加载缓存
            if (!isLoaded) {
                // The cache is read synchronously on the caller's thread; LoadThread writes it
                // later from its own thread.
                SharedPreferences sharedPreferences = context.getSharedPreferences(storage_key, Context.MODE_PRIVATE);
                String str_json = sharedPreferences.getString(storage_campaign_key, null);
                if (str_json != null) {
                    try {
                        campaign campaign = new campaign(new JSONObject(str_json));
                        // An expired or not-yet-started cached campaign is not shown, but the
                        // network load still runs with isShowed false, so a fresh campaign in
                        // effect is displayed.
                        if (campaign.getIsEffect()) {
                            try {
                                // Once this is true, the LoadThread saves the server's campaign
                                // without displaying it, so one req call never puts two ads into
                                // the view.
                                isShowed = true;
                                new ShowThread(
                                        "req",
                                        context,
                                        view,
                                        callback,
                                        campaign
                                ).start();
                                // Called right after the thread starts, usually before the picture
                                // has arrived; onShowed, not onLoaded, signals that the ad is on
                                // screen.
                                callback.onLoaded(campaign);
                            } catch (Exception e) {
                                // a failure while showing the cached campaign skips the network load
                                Log.d("【lib-ro-bi】", class_tag + " req：exception——" + e.getMessage());
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Cached text that is not valid JSON lands here; the load below still runs
                        // with isShowed false.
                        Log.d("【lib-ro-bi】", class_tag + " req：exception——" + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", class_tag + " req：exception——" + e.getMessage());
        }
        // isShowed becomes the LoadThread's isLoaded flag.
        new LoadThread(
                "req",
                context,
                view,
                callback,
                isShowed
        ).start();
    }

    /**
     * Performs one POST per instance; its fields are set once in the constructor and only read by
     * run.
     */
    private static class LoadThread extends Thread {
        public String fun_tag;
        public Context context;
        public View view;
        public OnCallback callback;
        public Boolean isLoaded;

        public LoadThread(String fun_tag, Context context, View view, OnCallback callback, Boolean isLoaded) {
            this.fun_tag = fun_tag;
            this.context = context;
            this.view = view;
            this.callback = callback;
            this.isLoaded = isLoaded;
        }

        @Override
        public void run() {
            try {
                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread start ");

                // The body mixes app and device details from the helper classes with the view's
                // current pixel size; a view that has not been laid out yet reports 0 for both.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("app_package", APPUtils.getAppPackage(this.context));
                jsonParam.put("app_version", APPUtils.getAppVersion(this.context));
                jsonParam.put("phone", OSUtils.getPhone(this.context));
                jsonParam.put("os", OSUtils.getOs(this.context));
                jsonParam.put("language", OSUtils.getLanguage(this.context));
                jsonParam.put("zone", OSUtils.getZone(this.context));
                jsonParam.put("network", OSUtils.getNetwork(this.context));
                jsonParam.put("layout_width", this.view.getWidth());
                jsonParam.put("layout_height", this.view.getHeight());

                URL url = new URL("http://collector.example:30913/openapi/business/ad/campaign/req/2020101902");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setRequestProperty("Accept", "application/json");
                // Connecting and reading are each limited to 5000 ms; a timeout throws and reaches
                // the outer catch, which calls onError.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.connect();
                try {
                    OutputStream os = con.getOutputStream();
                    try {
                        // The JSON body is sent as UTF-8, which matches the charset declared in
                        // the Content-Type header.
                        byte[] input = jsonParam.toString().getBytes("utf-8");
                        os.write(input, 0, input.length);

                        // Any status other than 200 leads to onError with an empty exception; the
                        // thread then logs its end without calling onFinish.
                        int responseCode = con.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream is = con.getInputStream();
                            try {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                try {
                                    // Reads the whole body into memory in 1024-byte chunks;
                                    // baos.toString decodes it with the platform default charset,
                                    // and text that is not JSON throws into the outer catch, which
                                    // calls onError.
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    while ((len = is.read(buffer)) != -1) {
                                        baos.write(buffer, 0, len);
                                    }
                                    JSONObject jsonObject = new JSONObject(baos.toString());
                                    // The response counts as a success only when "code" is present
                                    // and 0 and "data" is a non-null object. A missing code, any
                                    // other code or missing data calls onError with the whole
                                    // response as the message and returns; the finally blocks
                                    // still close the streams and disconnect.
                                    if (jsonObject.has("code") && !jsonObject.isNull("code")) {
                                        if (jsonObject.getInt("code") == 0) {
                                            if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                                                campaign campaign = new campaign(jsonObject.getJSONObject("data"));
                                                try {
                                                    // The campaign is saved before any display, so the
                                                    // next req call can show it from the cache even if
                                                    // this thread does not show it; commit writes
                                                    // synchronously on this worker thread.
                                                    SharedPreferences.Editor edit = this.context.getSharedPreferences(storage_key, Context.MODE_PRIVATE).edit();
                                                    edit.putString(storage_campaign_key, campaign.toString());
                                                    edit.commit();
                                                } catch (Exception e) {
                                                    Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread exception——" + e.getMessage());
                                                }
                                                // a failed display ends without onFinish
                                                boolean showFailed = false;
                                                // For example, if the cached campaign was already
                                                // shown, isLoaded is true and the new campaign is
                                                // only saved, to be shown from the cache on the next
                                                // call. A campaign outside its time window is also
                                                // saved but not shown.
                                                if (!isLoaded && campaign.getIsEffect()) {
                                                    try {
                                                        new ShowThread(
                                                                this.fun_tag,
                                                                this.context,
                                                                this.view,
                                                                this.callback,
                                                                campaign
                                                        ).start();
                                                        callback.onLoaded(campaign);
                                                    } catch (Exception e) {
                                                        Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e.getMessage());
                                                        showFailed = true;
                                                    }
                                                }
                                                // onFinish also runs when the campaign was saved but
                                                // not displayed. When showFailed is set, control
                                                // falls out through the finally blocks, logs the end
                                                // and calls no callback.
                                                if (!showFailed) {
                                                    try {
                                                        callback.onFinish();
                                                    } catch (Exception e) {
                                                        Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e.getMessage());
                                                    }
                                                    return;
                                                }
                                            } else {
                                                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread exception——" + jsonObject.toString());
                                                try {
                                                    callback.onError(new Exception(jsonObject.toString()));
                                                } catch (Exception e) {
                                                    Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e.getMessage());
                                                }
                                                return;
                                            }
                                        } else {
                                            Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread exception——" + jsonObject.toString());
                                            try {
                                                callback.onError(new Exception(jsonObject.toString()));
                                            } catch (Exception e) {
                                                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e.getMessage());
                                            }
                                            return;
                                        }
                                    } else {
                                        Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread exception——" + jsonObject.toString());
                                        try {
                                            callback.onError(new Exception(jsonObject.toString()));
                                        } catch (Exception e) {
                                            Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e.getMessage());
                                        }
                                        return;
                                    }
                                } finally {
                                    baos.close();
                                }
                            } finally {
                                is.close();
                            }
                        } else {
                            try {
                                callback.onError(new Exception());
                            } catch (Exception e) {
                                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e.getMessage());
                            }
                        }
                    } finally {
                        os.close();
                    }
                } finally {
                    con.disconnect();
                }
                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread end ");
            } catch (Exception e) {
                // Network failures, timeouts and JSON parse errors that occur before a response is
                // handled all arrive here and are passed to onError unchanged.
                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread exception——" + e.getMessage());
                try {
                    callback.onError(e);
                } catch (Exception e2) {
                    Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e2.getMessage());
                }
            }
        }
    }

    /**
     * Builds the ad views for one campaign. ImageUtils.getBitmap is called on this worker thread,
     * and only the view work is posted to the UI thread.
     */
    private static class ShowThread extends Thread {
        public String fun_tag;
        public Context context;
        public View view;
        public OnCallback callback;
        public campaign campaign;

        /**
         * Written from the UI-thread runnable; bitmap is set on the worker thread before the
         * runnable is posted, so the runnable sees it.
         */
        public TextView tvADTag;
        public Bitmap bitmap = null;

        public ShowThread(String fun_tag, Context context, View view, OnCallback callback, campaign campaign) {
            this.fun_tag = fun_tag;
            this.context = context;
            this.view = view;
            this.callback = callback;
            this.campaign = campaign;
        }

        @Override
        public void run() {
            try {
                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread start ");

                // Without a pic_url, or when no bitmap comes back, nothing is added, no impression
                // is reported and neither onShowed nor onError is called; the thread only logs its
                // end.
                if (this.campaign.getPicUrl() != null) {
                    this.bitmap = ImageUtils.getBitmap(this.campaign.getPicUrl());
                    if (this.bitmap != null) {
                        ((Activity) this.context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The ImageView fills the parent, and the parent must be a
                                    // RelativeLayout or the cast throws inside this runnable. Each
                                    // call adds new views on top of any added before.
                                    ImageView imageView = new ImageView(context);
                                    imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                    imageView.setImageBitmap(bitmap);
                                    ((RelativeLayout) view).addView(imageView);

                                    // The scale fits the whole picture inside the layout. Example:
                                    // for a 1080x600 layout and a 1200x400 image, scaleWidth is
                                    // 0.9 and scaleHeight is 1.5, so scale is 0.9 and the picture
                                    // becomes 1080x360.
                                    int layoutWidth = view.getWidth();
                                    int layoutHeight = view.getHeight();
                                    float imgWidth = bitmap.getWidth();
                                    float imgHeight = bitmap.getHeight();
                                    Matrix matrix = new Matrix();
                                    matrix.reset();
                                    float scaleWidth = layoutWidth / imgWidth;
                                    float scaleHeight = layoutHeight / imgHeight;
                                    float scale = Math.min(scaleWidth, scaleHeight);
                                    matrix.setScale(scale, scale);
                                    imageView.setImageMatrix(matrix);

                                    // A click opens the campaign URL with ACTION_VIEW, then
                                    // reports the click with the campaign id, then calls
                                    // onClickAD. If starting the activity throws, for example when
                                    // no app handles the URI, neither the report nor onClickAD
                                    // runs.
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                Uri uri = Uri.parse(campaign.getUrl());
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                context.startActivity(intent);
                                                report_2020101802.report(context, campaign.getId());
                                                callback.onClickAD();
                                            } catch (Exception e) {
                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                                            }
                                        }
                                    });

                                    // The label text is 8 sp, while the padding, corner radius,
                                    // stroke and margins are raw pixels, so their on-screen size
                                    // changes with screen density.
                                    tvADTag = new TextView(context);
                                    tvADTag.setText("AD");
                                    tvADTag.setBackgroundColor(Color.parseColor("#99000000"));
                                    tvADTag.setTextColor(Color.WHITE);
                                    tvADTag.setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
                                    tvADTag.setPadding(25, 5, 25, 8);
                                    GradientDrawable gradientDrawable = new GradientDrawable();
                                    gradientDrawable.setCornerRadius(15);
                                    gradientDrawable.setStroke(1, Color.parseColor("#FFFFFF"));// 添加描边
                                    gradientDrawable.setColor(Color.parseColor("#99000000"));// 添加背景颜色
                                    tvADTag.setBackgroundDrawable(gradientDrawable);
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    layoutParams.topMargin = 15;
                                    // Places the label 15 px inside the right edge of the scaled
                                    // picture, assuming the picture is centred horizontally.
                                    // Example: layout 1080, image 1000 wide, scale 0.9 gives (1080
                                    // - 900) / 2 + 15 = 105 px.
                                    layoutParams.rightMargin = (int)(layoutWidth - imgWidth*scale)/2+15;
                                    tvADTag.setLayoutParams(layoutParams);
                                    ((RelativeLayout) view).addView(tvADTag);

                                    // The impression is reported and onShowed fired only after
                                    // both views are added. An exception in this runnable is only
                                    // logged, because the worker thread's catch has already
                                    // finished and onError is not called.
                                    report_2020101801.report(context, campaign.getId());
                                    callback.onShowed(campaign);
                                } catch (Exception e) {
                                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                                }
                            }
                        });
                    }
                }

                // Logged once the runnable is posted, which can be before the views appear on
                // screen.
                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread end ");
            } catch (Exception e) {
                Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：thread exception——" + e.getMessage());
                try {
                    callback.onError(e);
                } catch (Exception e2) {
                    Log.d("【lib-ro-bi】", class_tag + " " + this.fun_tag + "：exception——" + e2.getMessage());
                }
            }
        }
    }
}
