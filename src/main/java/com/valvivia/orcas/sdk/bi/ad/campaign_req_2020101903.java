/*
 * Fetches one advertising campaign from a remote JSON endpoint, caches it in SharedPreferences,
 * and overlays it as a full-screen image ad with a countdown close control on an Activity's
 * content view. The req entry first tries the cached campaign: if it parses and is inside its time
 * window it is shown at once, and LoadThread is told so, which makes it only refresh the cache.
 * LoadThread posts device and layout details, checks the reply, stores the campaign and, when
 * nothing was shown yet, hands it to ShowThread. ShowThread fetches the picture off the UI thread
 * and then builds the overlay on it. Outcomes are reported through OnCallback.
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

public class campaign_req_2020101903 {

    /**
     * SharedPreferences file name used both by the read in req and by the write in LoadThread;
     * both sides must use it together with storage_campaign_key for the cache to round-trip.
     */
    static final String storage_key = "lib-ro-bi";
    /**
     * Key under which the campaign is cached as the JSON text from campaign.toString, read back
     * through the campaign constructor.
     */
    static final String storage_campaign_key = "campaign-2020101903";
    static final String class_tag = "campaign_req_2020101903";

    /**
     * Always consults the cache first (isLoaded false); the catch is a last guard, since the
     * three-argument form already catches its own failures.
     */
    public static void req(final Context context, final OnCallback callback) {
        try {
            campaign_req_2020101903.req(context, callback, false);
        } catch (Exception e){
            Log.d("【lib-ro-bi】", class_tag + " req：exception——" + e.getMessage());
        }
    }

    /**
     * The context must be an Activity: otherwise the cast throws, both blocks only log it, and no
     * callback fires. With isLoaded true the cache is skipped and, since done then stays false,
     * LoadThread shows whatever it fetches. When the cached campaign is shown, done becomes true,
     * so the fetched one is only cached and the ad does not appear twice.
     */
    public static void req(final Context context, final OnCallback callback, final Boolean isLoaded) {
        // Becomes true only when a cached campaign was handed to ShowThread; it is passed on as
        // LoadThread's isLoaded flag.
        Boolean done = false;
        try {
            // android.R.id.content is the container the overlay is later added to; ShowThread
            // casts it to FrameLayout.
            View view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
            // 尝试直接在本地显示
            if (!isLoaded) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(storage_key, Context.MODE_PRIVATE);
                // Null when nothing has been cached yet, in which case only the network path runs.
                String campaignJson = sharedPreferences.getString(storage_campaign_key, null);
                if (campaignJson != null) {
                    campaign campaign = null;
                    try {
                        // A malformed cache string makes the JSONObject constructor throw;
                        // campaign stays null and the network path still runs.
                        campaign = new campaign(new JSONObject(campaignJson));
                    } catch (Exception e2) {
                        Log.d("【lib-ro-bi】", class_tag + " req：exception——" + e2.getMessage());
                    }
                    // A cached campaign outside its time window is ignored here, so the fresh
                    // fetch decides instead.
                    if (campaign != null && campaign.getIsEffect()) {
                        try {
                            // onLoaded is delivered on the thread that called req, while
                            // ShowThread is still fetching the picture.
                            done = true;
                            new ShowThread("req", context, view, callback, campaign).start();
                            callback.onLoaded(campaign);
                        } catch (Exception e2) {
                            Log.d("【lib-ro-bi】", class_tag + " req：exception——" + e2.getMessage());
                            // Returning here means a failure to start the display, or an exception
                            // from onLoaded, also skips the network refresh for this call.
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", class_tag + " req：exception——" + e.getMessage());
        }
        // 尝试从服务器心显示
        try {
            // Looked up again because the earlier view variable is scoped to the try block above.
            View view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
            // Runs even after the cached campaign was shown, so the cache is refreshed for the
            // next call.
            new LoadThread("req", context, view, callback, done).start();
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", class_tag + " req：exception——" + e.getMessage());
        }
    }

    /**
     * Background worker that posts the device profile to the campaign endpoint and turns the JSON
     * reply into a cached campaign, an optional display, and then onError, or onFinish unless
     * starting the display failed.
     */
    private static class LoadThread extends Thread {
        public Context context;
        public View view;
        public String fun_tag;
        public OnCallback callback;
        /**
         * True when req already displayed the cached campaign; the reply is then cached but not
         * shown again.
         */
        public Boolean isLoaded;

        public LoadThread(String fun_tag, Context context, View view, OnCallback callback, Boolean isLoaded) {
            this.fun_tag = fun_tag;
            this.context = context;
            this.view = view;
            this.callback = callback;
            this.isLoaded = isLoaded;
        }

        /**
         * The reply must be an object whose code is 0 and whose data holds the campaign fields. A
         * missing or null code, a non-zero code and a missing or null data each report onError
         * with the whole reply as the message. Network, timeout and parse failures land in the
         * outer catch and also reach onError.
         */
        public void run() {
            try {
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread start ");
                JSONObject paramJson = new JSONObject();
                paramJson.put("app_package", APPUtils.getAppPackage(context));
                paramJson.put("app_version", APPUtils.getAppVersion(context));
                paramJson.put("phone", OSUtils.getPhone(context));
                paramJson.put("os", OSUtils.getOs(context));
                paramJson.put("language", OSUtils.getLanguage(context));
                paramJson.put("zone", OSUtils.getZone(context));
                paramJson.put("network", OSUtils.getNetwork(context));
                // Width and height are the content view's current pixel size, which is 0 if the
                // view has not been laid out yet.
                paramJson.put("layout_width", view.getWidth());
                paramJson.put("layout_height", view.getHeight());
                URL url = new URL("http://report.sdk.example:30913/openapi/business/ad/campaign/req/2020101903");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                httpURLConnection.setRequestProperty("Accept", "application/json");
                // Connect and read each give up after 5 seconds; the resulting exception is caught
                // below and reported through onError.
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setReadTimeout(5000);
                httpURLConnection.connect();
                try {
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    try {
                        // Writing the body and then asking for the response code sends the request
                        // and waits for the reply.
                        outputStream.write(paramJson.toString().getBytes("utf-8"));
                        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = httpURLConnection.getInputStream();
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                try {
                                    byte[] buffer = new byte[1024];
                                    int i;
                                    // Reads the whole body in 1024-byte chunks until read returns
                                    // -1; toString then decodes the bytes with the platform
                                    // default charset.
                                    while ((i = inputStream.read(buffer)) != -1) {
                                        byteArrayOutputStream.write(buffer, 0, i);
                                    }
                                    JSONObject result = new JSONObject(byteArrayOutputStream.toString());
                                    // has plus isNull together treat an absent key and an explicit
                                    // JSON null the same way.
                                    if (!result.has("code") || result.isNull("code")){
                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + result.toString());
                                        try {
                                            callback.onError(new Exception(result.toString()));
                                        } catch (Exception e2) {
                                            Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e2.getMessage());
                                        }
                                        return;
                                    } else if (result.getInt("code") != 0) {
                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + result.toString());
                                        try {
                                            callback.onError(new Exception(result.toString()));
                                        } catch (Exception e2) {
                                            Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e2.getMessage());
                                        }
                                        return;
                                    } else if (!result.has("data") || result.isNull("data")) {
                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + result.toString());
                                        try {
                                            callback.onError(new Exception(result.toString()));
                                        } catch (Exception e2) {
                                            Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e2.getMessage());
                                        }
                                        return;
                                    } else {
                                        // Fields missing from data stay null in the campaign, so
                                        // an entry without pic_url is cached but never displayed.
                                        campaign campaign = new campaign(result.getJSONObject("data"));
                                        try {
                                            // The campaign is cached before the time-window check,
                                            // so one that is not yet effective can still be shown
                                            // by a later req once its start_time has passed. A
                                            // failed write is only logged and the flow continues.
                                            SharedPreferences.Editor editor = context.getSharedPreferences(storage_key, Context.MODE_PRIVATE).edit();
                                            // campaign.toString re-serialises only the fields it
                                            // recognised, so other keys inside data are not kept
                                            // in the cache.
                                            editor.putString(storage_campaign_key, campaign.toString());
                                            // commit writes synchronously; this runs on the worker
                                            // thread, not the UI thread.
                                            editor.commit();
                                        } catch (Exception e2) {
                                            Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e2.getMessage());
                                        }
                                        // 展示失败时不回调 onFinish
                                        boolean showFailed = false;
                                        // Shows only when req did not already show a cached
                                        // campaign and the new one is inside its time window;
                                        // otherwise it is just cached.
                                        if (!isLoaded && campaign.getIsEffect()) {
                                            try {
                                                new ShowThread(fun_tag, context, view, callback, campaign).start();
                                                callback.onLoaded(campaign);
                                            } catch (Exception e2) {
                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e2.getMessage());
                                                // With showFailed set, neither onFinish nor onError
                                                // is called; control falls through to the closing
                                                // log line.
                                                showFailed = true;
                                            }
                                        }
                                        if (!showFailed) {
                                            try {
                                                callback.onFinish();
                                            } catch (Exception e2) {
                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e2.getMessage());
                                            }
                                            return;
                                        }
                                    }
                                } finally {
                                    // The nested finally blocks close the buffer, the input stream
                                    // and the output stream and then disconnect, in that order,
                                    // even on the early returns above.
                                    byteArrayOutputStream.close();
                                }
                            } finally {
                                inputStream.close();
                            }
                        } else {
                            try {
                                // A non-200 status reports onError with an Exception carrying no
                                // message and no reply body.
                                callback.onError(new Exception());
                            } catch (Exception e) {
                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                            }
                        }
                    } finally {
                        outputStream.close();
                    }
                } finally {
                    httpURLConnection.disconnect();
                }
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread end ");
            } catch (Exception e) {
                // Any failure not handled above, such as a timeout or malformed JSON, ends here
                // and is forwarded to onError; an exception thrown by onError itself is only
                // logged.
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                try {
                    callback.onError(e);
                } catch (Exception e2) {
                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e2.getMessage());
                }
            }
        }
    }

    /**
     * Background worker that fetches the campaign picture and then, on the UI thread, lays a
     * picture, a title bar and a countdown close label over the content view. If pic_url is null
     * or no bitmap comes back, nothing is shown and no callback fires.
     */
    private static class ShowThread extends Thread {
        public String fun_tag;
        public Context context;
        public View view;
        /**
         * Set on the worker thread and read by the posted runnable; stays null when the fetch
         * yields nothing.
         */
        public Bitmap bitmap = null;
        public OnCallback callback;
        public campaign campaign;
        /**
         * Kept as a field so the countdown runnable can reach it; its tag holds the remaining
         * seconds as an Integer.
         */
        public TextView tvClose;

        public ShowThread(String fun_tag, Context context, View view, OnCallback callback, campaign campaign) {
            this.fun_tag = fun_tag;
            this.context = context;
            this.view = view;
            this.callback = callback;
            this.campaign = campaign;
        }

        public void run() {
            try {
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread start ");
                if (campaign.getPicUrl() != null) {
                    // The fetch runs on this worker thread; all view work is posted to the UI
                    // thread below.
                    bitmap = ImageUtils.getBitmap(campaign.getPicUrl());
                    if (bitmap != null) {
                        ((Activity) context).runOnUiThread(
                                new Runnable() {
                                    // Views are created and attached only on the UI thread, so the
                                    // whole overlay is built inside this runnable.
                                    public void run() {
                                        try {
                                            // 广告背景层（控制广告总位置）
                                            RelativeLayout adLayout = new RelativeLayout(context);
                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                            adLayout.setLayoutParams(layoutParams);
                                            ((FrameLayout) view).addView(adLayout);
                                            // 广告图层
                                            ImageView imageView = new ImageView(context);
                                            RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                            imageView.setLayoutParams(imageViewParams);
                                            imageView.setImageBitmap(bitmap);
                                            int viewWidth = view.getWidth();
                                            int viewHeight = view.getHeight();
                                            float bitmapWidth = bitmap.getWidth();
                                            float bitmapHeight = bitmap.getHeight();
                                            // 图片背景层变换矩阵
                                            Matrix imageViewMatrix = new Matrix();
                                            imageViewMatrix.reset();
                                            // The scale is the smaller of the width and height
                                            // ratios so the whole picture fits. For a 1080x1920
                                            // view and a 1000x1000 bitmap the ratios are 1.08 and
                                            // 1.92, so the scale is 1.08 and the picture becomes
                                            // 1080x1080.
                                            imageViewMatrix.setScale(Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight), Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight));
                                            // Centres the scaled picture by splitting the leftover
                                            // space evenly: in the example x is (1080 - 1080) / 2
                                            // = 0 and y is (1920 - 1080) / 2 = 420.
                                            imageViewMatrix.postTranslate((viewWidth - bitmapWidth * Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight)) / 2, (viewHeight - Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight) * bitmapHeight) / 2);
                                            imageView.setImageMatrix(imageViewMatrix);
                                            // Opens campaign.getUrl with ACTION_VIEW, then calls
                                            // report_2020101802.report with the campaign id and
                                            // onClickAD. If the URL is null or no activity handles
                                            // it, the exception is logged and neither the report
                                            // nor onClickAD happens.
                                            imageView.setOnClickListener(new View.OnClickListener() {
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
                                            adLayout.addView(imageView);
                                            // 标题层
                                            TextView titleView = new TextView(context);
                                            // A null title leaves the bar empty but still laid
                                            // out.
                                            titleView.setText(campaign.getTitle());
                                            titleView.setBackgroundColor(Color.parseColor("#99000000"));
                                            titleView.setTextColor(Color.WHITE);
                                            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                            // Padding values are raw pixels, unlike the text size,
                                            // which is in sp.
                                            titleView.setPadding(50, 40, 0, 40);
                                            RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            // The bottom margin equals the gap below the centred
                                            // picture, so the bar sits on the picture's lower
                                            // edge: in the example 1920 - 420 - 1000 x 1.08 = 420.
                                            titleViewParams.bottomMargin = (int) ((viewHeight - (viewHeight - Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight) * bitmapHeight) / 2 - bitmapHeight * Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight)));
                                            titleViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                            titleView.setLayoutParams(titleViewParams);
                                            adLayout.addView(titleView);
                                            // Same behaviour as the picture's click handler: open
                                            // the URL, report, then onClickAD.
                                            titleView.setOnClickListener(new View.OnClickListener() {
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
                                            // 关闭按钮层
                                            tvClose = new TextView(context);
                                            // Text and Integer tag both start at 6; the countdown
                                            // below lowers the tag and keeps the text in step with
                                            // it.
                                            tvClose.setText("AD 6 s");
                                            tvClose.setTag(6);
                                            tvClose.setBackgroundColor(Color.parseColor("#99000000"));
                                            tvClose.setTextColor(Color.WHITE);
                                            tvClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                            tvClose.setPadding(50, 15, 50, 20);
                                            GradientDrawable drawable = new GradientDrawable();
                                            drawable.setCornerRadius(40);
                                            drawable.setStroke(1, Color.parseColor("#FFFFFF"));
                                            drawable.setColor(Color.parseColor("#99000000"));
                                            // Replaces the plain colour set above with a rounded,
                                            // white-outlined translucent shape.
                                            tvClose.setBackgroundDrawable(drawable);
                                            RelativeLayout.LayoutParams tvCloseParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            // Pinned to the top-right corner, 80 px down and 50 px
                                            // in from the right edge.
                                            tvCloseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                            tvCloseParams.topMargin = 80;
                                            tvCloseParams.rightMargin = 50;
                                            tvClose.setLayoutParams(tvCloseParams);
                                            adLayout.addView(tvClose);
                                            // Reached only after all three layers are attached, so
                                            // a failure earlier in this runnable reports nothing.
                                            report_2020101801.report(context, campaign.getId());
                                            // 显示
                                            callback.onShowed(campaign);
                                            // Ten-second timer ticking once per second, started
                                            // only after onShowed returns; if onShowed throws, the
                                            // label stays at 6 and never becomes closable. The
                                            // first tick turns 6 into 5 and the sixth reaches 0,
                                            // after which the label reads close AD; later ticks
                                            // find tag 0, compute -1 and repeat the else branch.
                                            // onFinish does nothing, so the overlay stays until
                                            // the label is tapped.
                                            new CountDownTimer(10000, 1000) {
                                                @Override
                                                public void onTick(long millisUntilFinished) {
                                                    ((Activity) context).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // getTag returns Object; the cast unboxes the
                                                                // Integer stored by setTag.
                                                                int sec = (int) tvClose.getTag() - 1;
                                                                if (sec > 0) {
                                                                    tvClose.setText("AD " + sec + " s");
                                                                    tvClose.setTag(sec);
                                                                } else {
                                                                    tvClose.setText("close AD");
                                                                    // The listener is attached only once the count has
                                                                    // run out, so before then tapping the label does not
                                                                    // remove the overlay.
                                                                    tvClose.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            try {
                                                                                ((FrameLayout) ShowThread.this.view).removeView(adLayout);
                                                                                callback.onClose();
                                                                            } catch (Exception e) {
                                                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                                                                            }
                                                                        }
                                                                    });
                                                                    tvClose.setTag(0);
                                                                }
                                                            } catch (Exception e) {
                                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                                                            }
                                                        }
                                                    });
                                                }
                                                @Override
                                                public void onFinish() {
                                                }
                                            }.start();
                                        } catch (Exception e) {
                                            // Any failure while building views, including a
                                            // content view that is not a FrameLayout, is only
                                            // logged; no callback reports it.
                                            Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                                        }
                                    }
                                });
                    }
                }
                // Reached once the runnable has been posted, not once the ad is on screen.
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread end ");
            } catch (Exception e) {
                // Only failures on this worker thread reach here, such as an exception from
                // ImageUtils.getBitmap or a context that is not an Activity; failures on the UI
                // thread are handled inside the runnable.
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                try {
                    callback.onError(e);
                } catch (Exception e2) {
                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e2.getMessage());
                }
            }
        }
    }

    /**
     * Holder for one campaign's fields, built from JSON and written back by toString for the
     * cache; every field is optional and stays null when its key is absent or null.
     */
    public static class campaign {
        private String id = null;
        private String ico_url = null;
        private String title = null;
        private String desc = null;
        private String pic_url = null;
        private String vid_url = null;
        private String url = null;
        /**
         * Unix time in seconds, compared against currentTimeMillis / 1000 in getIsEffect.
         */
        private Long start_time = null;
        private Long end_time = null;

        /**
         * Keys are read in declaration order; if one throws, for example start_time holding text
         * that is not a number, fields already read keep their values, the rest stay null, and the
         * object is still built.
         */
        public campaign(JSONObject jsonObject) {
            try {
                if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                    id = jsonObject.getString("id");
                }
                if (jsonObject.has("ico_url") && !jsonObject.isNull("ico_url")) {
                    ico_url = jsonObject.getString("ico_url");
                }
                if (jsonObject.has("title") && !jsonObject.isNull("title")) {
                    title = jsonObject.getString("title");
                }
                if (jsonObject.has("desc") && !jsonObject.isNull("desc")) {
                    desc = jsonObject.getString("desc");
                }
                if (jsonObject.has("pic_url") && !jsonObject.isNull("pic_url")) {
                    pic_url = jsonObject.getString("pic_url");
                }
                if (jsonObject.has("vid_url") && !jsonObject.isNull("vid_url")) {
                    vid_url = jsonObject.getString("vid_url");
                }
                if (jsonObject.has("url") && !jsonObject.isNull("url")) {
                    url = jsonObject.getString("url");
                }
                if (jsonObject.has("start_time") && !jsonObject.isNull("start_time")) {
                    start_time = jsonObject.getLong("start_time");
                }
                if (jsonObject.has("end_time") && !jsonObject.isNull("end_time")) {
                    end_time = jsonObject.getLong("end_time");
                }
            } catch (Exception e) {
                Log.d("【lib-ro-bi】", class_tag + " campaign：exception——" + e.getMessage());
                Log.d("【lib-ro-bi】", jsonObject.toString());
            }
        }

        /**
         * Emits only non-null fields, so feeding the result back to the constructor restores the
         * same fields; returns null if building the JSON fails.
         */
        public String toString() {
            try {
                JSONObject jsonObject = new JSONObject();
                if (id != null) {
                    jsonObject.put("id", id);
                }
                if (ico_url != null) {
                    jsonObject.put("ico_url", ico_url);
                }
                if (title != null) {
                    jsonObject.put("title", title);
                }
                if (desc != null) {
                    jsonObject.put("desc", desc);
                }
                if (pic_url != null) {
                    jsonObject.put("pic_url", pic_url);
                }
                if (vid_url != null) {
                    jsonObject.put("vid_url", vid_url);
                }
                if (url != null) {
                    jsonObject.put("url", url);
                }
                if (start_time != null) {
                    jsonObject.put("start_time", start_time);
                }
                if (end_time != null) {
                    jsonObject.put("end_time", end_time);
                }
                return jsonObject.toString();
            } catch (Exception e) {
                Log.d("【lib-ro-bi】", class_tag + " campaign：exception——" + e.getMessage());
                return null;
            }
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

        public String getUrl() {
            return url;
        }

        /**
         * True when start_time <= now < end_time, with a missing bound treated as open. With
         * start_time 100 and end_time 200, now 150 is effective while now 200 is not. Any error
         * yields false rather than an exception.
         */
        public Boolean getIsEffect() {
            try {
                // Seconds, matching the unit of start_time and end_time.
                long now_time = System.currentTimeMillis() / 1000;
                if (start_time == null && end_time == null) {
                    return true;
                } else if (start_time != null && end_time == null) {
                    if (start_time <= now_time) {
                        return true;
                    }
                } else if (start_time == null && end_time != null) {
                    if (end_time > now_time) {
                        return true;
                    }
                } else {
                    if (start_time <= now_time && end_time > now_time) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.d("【lib-ro-bi】", class_tag + " getIsEffect：exception——" + e.getMessage());
            }
            return false;
        }

    }

    /**
     * Listener with empty defaults so callers override only what they need. onLoaded runs on the
     * thread that called req or on LoadThread; onShowed, onClickAD and onClose on the UI thread;
     * onFinish and onError on the worker threads. An exception thrown by any of them is caught and
     * logged.
     */
    public abstract static class OnCallback {

        /**
         * Fires as soon as a campaign is handed to ShowThread, before its picture has loaded, so a
         * display failure may still follow.
         */
        public void onLoaded(campaign campaign) {

        }

        /**
         * Fires once the overlay views are attached and report_2020101801.report has been called.
         */
        public void onShowed(campaign campaign) {

        }

        public void onClickAD() {

        }

        /**
         * Fires after the overlay has been removed from the content view.
         */
        public void onClose() {

        }

        /**
         * Fires after a valid server reply has been processed, whether or not the fetched campaign
         * was shown.
         */
        public void onFinish() {

        }

        /**
         * Receives either the caught exception or an Exception whose message is the server's reply
         * text; for a non-200 status the message is null.
         */
        public void onError(Exception e) {

        }

    }

}
