/*
 * Fetches an advertising campaign from a server, caches it in SharedPreferences and lays it over
 * the calling Activity's content view as a full-screen image. req first tries the cached campaign
 * and shows it at once if its time window is open, then starts LoadThread. LoadThread POSTs app
 * and device details plus the content view size, stores the returned campaign, and shows it only
 * when nothing was shown from cache. ShowThread downloads the picture off the main thread, then
 * builds the overlay on the UI thread: a title bar, a clickable link and a countdown badge that
 * becomes a close button. Results reach an OnCallback from the caller's thread, background threads
 * and the UI thread.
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

public class campaign_req_2020101904 {
    /**
     * Prefix used in every log message of this class and its nested threads.
     */
    static final String class_tag = "campaign_req_2020101904";
    /**
     * Name of the private SharedPreferences file shared by req (read) and LoadThread (write).
     */
    static final String storage_key = "lib-ro-bi";
    /**
     * Key under which the last campaign fetched from the server is kept as the JSON text produced
     * by campaign.toString.
     */
    static final String storage_campaign_key = "campaign-2020101904";

    /**
     * Every hook has an empty body, so callers override only the events they need; each call site
     * wraps the hook in try/catch, so an exception thrown here is logged and never stops the flow.
     */
    public static abstract class OnCallback {
        /**
         * Called right after a ShowThread is started, before its picture is downloaded. It runs on
         * the caller's thread for a cached campaign and on LoadThread's background thread for a
         * fetched one, so it precedes onShowed.
         */
        public void onLoaded(campaign campaign) {

        }

        /**
         * Called on the UI thread once the overlay has been attached and the show has been
         * reported; not called when there is no picture URL or the download yields null.
         */
        public void onShowed(campaign campaign) {

        }

        /**
         * Called on the UI thread when the 32-second timer finishes, whether or not the user has
         * already closed the overlay.
         */
        public void onReward() {

        }

        /**
         * Called after the link has been opened and the click reported; not reached if opening the
         * link throws.
         */
        public void onClickAD() {

        }

        /**
         * Called after the overlay container is removed, which is possible only once the countdown
         * has reached zero.
         */
        public void onClose() {

        }

        /**
         * Receives HTTP, JSON and server-code failures from LoadThread and download failures from
         * ShowThread, always on a background thread; a non-200 response passes an Exception with
         * no message.
         */
        public void onError(Exception error) {

        }

        /**
         * Called on LoadThread's thread after a campaign was received and stored, even if it was
         * not shown because it was cached-shown or outside its window; skipped when starting the
         * show threw.
         */
        public void onFinish() {

        }
    }

    /**
     * Convenience entry that always consults the cache first; the outer catch means no exception
     * ever reaches the caller.
     */
    public static void req(Context context, OnCallback callback) {
        try {
            req(context, callback, false);
        } catch (Exception ex) {
            Log.d("【lib-ro-bi】", class_tag + " req：exception——" + ex.getMessage());
        }
    }

    /**
     * Trace: with isLoaded false and a cached campaign in its window, the cached one is shown and
     * LoadThread gets true, so the fresh result is only stored. With isLoaded true, the cache is
     * skipped, isShown stays false and the fetched campaign is shown.
     */
    public static void req(Context context, OnCallback callback, Boolean isLoaded) {
        // true once a cached campaign has been shown, so the fresh one is only stored
        Boolean isShown = false;
        try {
            // The context must be an Activity; otherwise the cast throws, the catch logs it, the
            // second block fails the same way, and no callback is ever made.
            View view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);

            // Boxed Boolean compared with ==; a null isLoaded would throw on unboxing and land in
            // the outer catch, skipping the cache but still reaching LoadThread.
            if (isLoaded == false) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(storage_key, Context.MODE_PRIVATE);
                String scampaign = sharedPreferences.getString(storage_campaign_key, null);
                if (scampaign != null) {
                    campaign campaign = null;
                    try {
                        // Malformed cached JSON leaves campaign null, so the cache is ignored and
                        // only the network path runs.
                        campaign = new campaign(new JSONObject(scampaign));
                    } catch (Exception ex) {
                        Log.d("【lib-ro-bi】", class_tag + " req：exception——" + ex.getMessage());
                    }
                    // Only a campaign whose start/end window contains the current time is shown
                    // from cache; an expired one stays stored until LoadThread overwrites it.
                    if (campaign != null && campaign.getIsEffect() == true) {
                        try {
                            isShown = true;
                            new ShowThread("req", context, view, callback, campaign).start();
                            callback.onLoaded(campaign);
                        } catch (Exception ex) {
                            Log.d("【lib-ro-bi】", class_tag + " req：exception——" + ex.getMessage());
                            // If starting the show thread throws, req returns here and no
                            // LoadThread is started for this call.
                            return;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("【lib-ro-bi】", class_tag + " req：exception——" + ex.getMessage());
        }
        // Runs whether or not the cache was used, so every call that gets this far refreshes the
        // stored campaign from the server.
        try {
            View view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
            new LoadThread("req", context, view, callback, isShown).start();
        } catch (Exception ex) {
            Log.d("【lib-ro-bi】", class_tag + " req：exception——" + ex.getMessage());
        }
    }

    /**
     * Downloads the campaign picture in the background, then hands all view work to the UI thread;
     * it holds per-show state so each overlay has its own countdown badge.
     */
    private static class ShowThread extends Thread {
        public String fun_tag = null;
        public Context context = null;
        public View view = null;
        public OnCallback callback = null;
        public campaign campaign = null;

        /**
         * Set on the UI thread when the overlay is built and read by every timer tick; its tag
         * holds the remaining seconds as an Integer.
         */
        public TextView tvClose = null;
        /**
         * Written by the background download and read in the UI runnable, which is posted only
         * after the download returns non-null.
         */
        public Bitmap bitmap = null;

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
                // Without a picture URL, or when ImageUtils.getBitmap returns null, nothing is
                // shown and no callback fires, not even onError.
                if (campaign.getPicUrl() != null) {
                    bitmap = ImageUtils.getBitmap(campaign.getPicUrl());
                    if (bitmap != null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The container fills the content view and is added to it, so
                                    // the overlay covers the whole Activity until it is removed on
                                    // close.
                                    RelativeLayout rlContainer = new RelativeLayout(context);
                                    rlContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                    // The content view is cast to FrameLayout; a different parent
                                    // type throws and is caught by the handler at the end of this
                                    // runnable.
                                    FrameLayout frameLayout = (FrameLayout) view;
                                    frameLayout.addView(rlContainer);


                                    ImageView ivPic = new ImageView(context);
                                    ivPic.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                    ivPic.setImageBitmap(bitmap);
                                    // Sizes are read at build time; int divided by float gives
                                    // float scales below.
                                    int view_width = view.getWidth();
                                    int view_height = view.getHeight();
                                    float img_width = bitmap.getWidth();
                                    float img_height = bitmap.getHeight();

                                    //operate the scaling matrix
                                    Matrix matrix = new Matrix();
                                    matrix.reset();
                                    float scaleWidth = view_width / img_width;
                                    float scaleHeight = view_height / img_height;
                                    // Uses the smaller scale on both axes so the whole image fits.
                                    // Example: view 1080x1920, image 540x540 gives scales 2 and
                                    // 3.56; min 2 makes it 1080x1080.
                                    matrix.setScale(Math.min(scaleWidth, scaleHeight), Math.min(scaleWidth, scaleHeight));
                                    // Centers the scaled image; in the example the offsets are
                                    // (1080-1080)/2 = 0 and (1920-1080)/2 = 420.
                                    matrix.postTranslate(
                                            (view_width - img_width * Math.min(scaleWidth, scaleHeight)) / 2,
                                            (view_height - img_height * Math.min(scaleWidth, scaleHeight)) / 2);

                                    ivPic.setImageMatrix(matrix);
                                    // The image and the title share the same click behaviour: open
                                    // the campaign URL, report the click with the campaign id,
                                    // then call onClickAD. A null URL or a missing handling
                                    // activity throws, and the report and callback are skipped.
                                    ivPic.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Uri uri = Uri.parse(campaign.getUrl());
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                context.startActivity(intent);

                                                report_2020101802.report(context, campaign.getId());
                                                callback.onClickAD();
                                            } catch (Exception ex) {
                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + ex.getMessage());
                                            }
                                        }
                                    });
                                    rlContainer.addView(ivPic);

                                    // Semi-transparent title bar; padding values are raw pixels,
                                    // not density-scaled.
                                    TextView tvTitle = new TextView(context);
                                    tvTitle.setText(campaign.getTitle());
                                    tvTitle.setBackgroundColor(Color.parseColor("#99000000"));
                                    tvTitle.setTextColor(Color.WHITE);
                                    tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                    tvTitle.setPadding(50, 40, 0, 40);

                                    RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    // Simplifies to (view_height - scaled height) / 2, the empty
                                    // band below the centred image, so the bar sits on the image's
                                    // bottom edge; in the example the margin is 420.
                                    lpTitle.bottomMargin = (int) (view_height - (view_height - img_height * Math.min(scaleWidth, scaleHeight)) / 2 - img_height * Math.min(scaleWidth, scaleHeight));
                                    lpTitle.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    tvTitle.setLayoutParams(lpTitle);
                                    rlContainer.addView(tvTitle);
                                    tvTitle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Uri uri = Uri.parse(campaign.getUrl());
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                context.startActivity(intent);

                                                report_2020101802.report(context, campaign.getId());
                                                callback.onClickAD();
                                            } catch (Exception ex) {
                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + ex.getMessage());
                                            }
                                        }
                                    });


                                    // The badge starts at 31 seconds, with the count kept in the
                                    // view tag so each tick can read and decrement it.
                                    tvClose = new TextView(context);
                                    tvClose.setText("AD " + 31 + " s");
                                    tvClose.setTag(31);
                                    tvClose.setBackgroundColor(Color.parseColor("#99000000"));
                                    tvClose.setTextColor(Color.WHITE);
                                    tvClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    tvClose.setPadding(50, 15, 50, 20);

                                    // Rounded, white-outlined background; it replaces the plain
                                    // colour set just above.
                                    GradientDrawable gdCloseBk = new GradientDrawable();
                                    gdCloseBk.setCornerRadius(40);
                                    gdCloseBk.setStroke(1, Color.parseColor("#FFFFFF"));
                                    gdCloseBk.setColor(Color.parseColor("#99000000"));
                                    tvClose.setBackgroundDrawable(gdCloseBk);

                                    RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    lpClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    lpClose.topMargin = 80;
                                    lpClose.rightMargin = 50;
                                    tvClose.setLayoutParams(lpClose);
                                    rlContainer.addView(tvClose);

                                    // The show is reported and onShowed is called only after all
                                    // views are attached, so a failure while building the overlay
                                    // skips both.
                                    report_2020101801.report(context, campaign.getId());
                                    callback.onShowed(campaign);

                                    // Ticks about once per second for 32 seconds. The tag goes 31
                                    // to 30 on the first tick and reaches 0 around the 31st, so
                                    // the close option appears shortly before onFinish fires.
                                    new CountDownTimer(32000, 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // Unboxes the Integer stored by setTag; the badge
                                                        // must already exist, since the timer is started
                                                        // after it is created.
                                                        int tag = (int) tvClose.getTag();
                                                        tag -= 1;
                                                        // While seconds remain, the badge only shows the
                                                        // count and has no click handler, so the overlay
                                                        // cannot be closed early.
                                                        if (tag > 0) {
                                                            tvClose.setText("AD " + tag + " s");
                                                            tvClose.setTag(tag);
                                                        } else {
                                                            // From here on every tick lands in this branch,
                                                            // because the tag is reset to 0, and it reassigns an
                                                            // equivalent close handler.
                                                            tvClose.setText("close AD");
                                                            tvClose.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    try {
                                                                        // Removes the whole overlay container from the
                                                                        // content view before notifying onClose.
                                                                        frameLayout.removeView(rlContainer);
                                                                        callback.onClose();
                                                                    } catch (Exception ex) {
                                                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + ex.getMessage());
                                                                    }
                                                                }
                                                            });
                                                            tvClose.setTag(0);
                                                        }
                                                    } catch (Exception ex) {
                                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + ex.getMessage());
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFinish() {
                                            try {
                                                // Fires at timer end even if the overlay was already
                                                // closed, because closing does not cancel the timer.
                                                callback.onReward();
                                            } catch (Exception ex) {
                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + ex.getMessage());
                                            }
                                        }
                                    }.start();
                                } catch (Exception ex) {
                                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + ex.getMessage());
                                }
                            }
                        });
                    }
                }
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread end ");
            } catch (Exception ex) {
                // Only exceptions from the background part (download or posting to the UI thread)
                // reach here and are passed to onError; UI-side failures are only logged.
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + ex.getMessage());
                try {
                    callback.onError(ex);
                } catch (Exception e) {
                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                }
            }
        }
    }

    /**
     * Performs the server request and owns the cache write; it decides from isLoaded whether to
     * also show the fetched campaign.
     */
    private static class LoadThread extends Thread {
        public String fun_tag = null;
        public Context context = null;
        public View view = null;
        public OnCallback callback = null;
        /**
         * True when req already showed a cached campaign, so this thread must not show a second
         * overlay.
         */
        public Boolean isLoaded = false;

        public LoadThread(String fun_tag, Context context, View view, OnCallback callback, Boolean isLoaded) {
            this.fun_tag = fun_tag;
            this.context = context;
            this.view = view;
            this.callback = callback;
            this.isLoaded = isLoaded;
        }

        public void run() {
            try {
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread start ");
                // Request body of app and device details; layout_width and layout_height give the
                // content view's current size in pixels, 0 if it has not been laid out yet.
                JSONObject params_jo = new JSONObject();
                params_jo.put("app_package", APPUtils.getAppPackage(context));
                params_jo.put("app_version", APPUtils.getAppVersion(context));
                params_jo.put("phone", OSUtils.getPhone(context));
                params_jo.put("os", OSUtils.getOs(context));
                params_jo.put("language", OSUtils.getLanguage(context));
                params_jo.put("zone", OSUtils.getZone(context));
                params_jo.put("network", OSUtils.getNetwork(context));
                params_jo.put("layout_width", view.getWidth());
                params_jo.put("layout_height", view.getHeight());

                URL url = new URL("http://report.sdk-host.example:30913/openapi/business/ad/campaign/req/2020101904");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setRequestProperty("Accept", "application/json");
                // Connect and read timeouts of 5 seconds each; a timeout throws and reaches the
                // outer catch, which calls onError.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.connect();
                try {
                    OutputStream os = con.getOutputStream();
                    try {
                        // The body is written before the response code is read, because
                        // getResponseCode completes the request.
                        os.write(params_jo.toString().getBytes("utf-8"));
                        // Any status other than 200 reports an error with no message and then
                        // falls through to the finally blocks and the "thread end" log.
                        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            try {
                                callback.onError(new Exception());
                            } catch (Exception e) {
                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                            }
                        } else {
                            InputStream is = con.getInputStream();
                            try {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                try {
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    // Reads the whole response into memory in 1 KB chunks;
                                    // toString then decodes it with the platform default charset.
                                    while ((len = is.read(buffer)) != -1) {
                                        baos.write(buffer, 0, len);
                                    }

                                    JSONObject result = new JSONObject(baos.toString());
                                    // Success requires a non-null code equal to 0 and a non-null
                                    // data object; each failure branch logs and passes the whole
                                    // response text to onError.
                                    if (result.has("code") && result.isNull("code") == false) {
                                        if (result.getInt("code") == 0) {
                                            if (result.has("data") && result.isNull("data") == false) {

                                                // The constructor swallows bad fields, so a partly
                                                // malformed data object still yields a campaign with
                                                // some fields null.
                                                campaign campaign = new campaign(result.getJSONObject("data"));
                                                try {
                                                    // Stores the fetched campaign whether or not it is
                                                    // shown, so the next req call can display it from
                                                    // cache without waiting for the network; commit
                                                    // writes synchronously on this background thread.
                                                    SharedPreferences.Editor editor = context.getSharedPreferences(storage_key, Context.MODE_PRIVATE).edit();
                                                    editor.putString(storage_campaign_key, campaign.toString());
                                                    editor.commit();
                                                } catch (Exception ex) {
                                                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + ex.getMessage());
                                                }

                                                // a failed show skips onFinish
                                                boolean showFailed = false;
                                                // Shows only when no cached campaign was shown in
                                                // this req call and the campaign is inside its time
                                                // window.
                                                if (isLoaded == false && campaign.getIsEffect() == true) {
                                                    try {
                                                        new ShowThread(fun_tag, context, view, callback, campaign).start();
                                                        callback.onLoaded(campaign);
                                                    } catch (Exception ex) {
                                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + ex.getMessage());
                                                        showFailed = true;
                                                    }
                                                }
                                                // When showing threw, onFinish is skipped and
                                                // control falls out through the finally blocks to
                                                // the "thread end" log, with no onError.
                                                if (showFailed == false) {
                                                    try {
                                                        callback.onFinish();
                                                    } catch (Exception ex) {
                                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + ex.getMessage());
                                                    }
                                                    // Returning inside the nested try still runs every
                                                    // finally block, closing the streams and
                                                    // disconnecting.
                                                    return;
                                                }
                                            } else {
                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + result.toString());
                                                try {
                                                    callback.onError(new Exception(result.toString()));
                                                } catch (Exception e) {
                                                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                }
                                                return;
                                            }
                                        } else {
                                            Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + result.toString());
                                            try {
                                                callback.onError(new Exception(result.toString()));
                                            } catch (Exception e) {
                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                            }
                                            return;
                                        }
                                    } else {
                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + result.toString());
                                        try {
                                            callback.onError(new Exception(result.toString()));
                                        } catch (Exception e) {
                                            Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                        }
                                        return;
                                    }
                                } finally {
                                    // Closing order runs inner to outer: buffer, input stream,
                                    // output stream, then disconnect.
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
                // Reached only after a non-200 response or a failed show; every other path returns
                // earlier or throws.
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread end ");
            } catch (Exception ex) {
                // Covers malformed URLs, I/O errors, timeouts and unparsable JSON from anywhere in
                // the request.
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + ex.getMessage());
                try {
                    callback.onError(ex);
                } catch (Exception e) {
                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                }
            }
        }
    }

    /**
     * Plain value holder parsed from server or cached JSON; toString writes the same keys back, so
     * a stored campaign reloads with identical fields.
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
         * Times are Unix seconds, as getIsEffect compares them with currentTimeMillis divided by
         * 1000; null means the window is open on that side.
         */
        private Long start_time = null;
        private Long end_time = null;

        /**
         * Fields are read in declaration order, and each is set only when the key is present and
         * not JSON null.
         */
        public campaign(JSONObject jo) {
            try {
                if (jo.has("id") && jo.isNull("id") == false) {
                    this.id = jo.getString("id");
                }
                if (jo.has("ico_url") && jo.isNull("ico_url") == false) {
                    this.ico_url = jo.getString("ico_url");
                }
                if (jo.has("title") && jo.isNull("title") == false) {
                    this.title = jo.getString("title");
                }
                if (jo.has("desc") && jo.isNull("desc") == false) {
                    this.desc = jo.getString("desc");
                }
                if (jo.has("pic_url") && jo.isNull("pic_url") == false) {
                    this.pic_url = jo.getString("pic_url");
                }
                if (jo.has("vid_url") && jo.isNull("vid_url") == false) {
                    this.vid_url = jo.getString("vid_url");
                }
                if (jo.has("url") && jo.isNull("url") == false) {
                    this.url = jo.getString("url");
                }
                if (jo.has("start_time") && jo.isNull("start_time") == false) {
                    // getLong throws on non-numeric text such as "abc"; the catch below then
                    // leaves this and all later fields null, e.g. end_time stays null after a bad
                    // start_time.
                    this.start_time = jo.getLong("start_time");
                }
                if (jo.has("end_time") && jo.isNull("end_time") == false) {
                    this.end_time = jo.getLong("end_time");
                }
            } catch (Exception ex) {
                // Logs the message and then the whole input object, so a parse problem can be
                // matched to its data.
                Log.d("【lib-ro-bi】", class_tag + " campaign：exception——" + ex.getMessage());
                Log.d("【lib-ro-bi】", jo.toString());
            }
        }

        @Override
        public String toString() {
            try {
                // Null fields are omitted instead of written as JSON null, which the constructor
                // would skip anyway, so the round trip keeps nulls as nulls.
                JSONObject jo = new JSONObject();
                if (id != null) {
                    jo.put("id", id);
                }
                if (ico_url != null) {
                    jo.put("ico_url", ico_url);
                }
                if (title != null) {
                    jo.put("title", title);
                }
                if (desc != null) {
                    jo.put("desc", desc);
                }
                if (pic_url != null) {
                    jo.put("pic_url", pic_url);
                }
                if (vid_url != null) {
                    jo.put("vid_url", vid_url);
                }
                if (url != null) {
                    jo.put("url", url);
                }
                if (start_time != null) {
                    jo.put("start_time", start_time);
                }
                if (end_time != null) {
                    jo.put("end_time", end_time);
                }
                return jo.toString();
            } catch (Exception ex) {
                Log.d("【lib-ro-bi】", class_tag + " campaign：exception——" + ex.getMessage());
                // A null return here is what LoadThread would store under the campaign key.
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

        public String getUrl() {
            return this.url;
        }

        /**
         * Decides whether the campaign may be shown now; any failure leaves the default false.
         */
        public Boolean getIsEffect() {
            Boolean isEffect = false;
            try {
                // Current time in whole seconds to match start_time and end_time.
                long now = System.currentTimeMillis() / 1000L;
                // With no bounds at all the campaign is always in effect.
                if (start_time == null && end_time == null) {
                    isEffect = true;
                } else if (start_time != null && end_time == null) {
                    // Start bound is inclusive: with start_time 100, now 100 is in effect.
                    if (start_time <= now) {
                        isEffect = true;
                    }
                } else if (start_time == null && end_time != null) {
                    // End bound is exclusive: with end_time 200, now 199 is in effect and now 200
                    // is not.
                    if (end_time > now) {
                        isEffect = true;
                    }
                } else {
                    // With both bounds the window is [start, end); start 100 and end 200 accept
                    // 100 through 199, and a start at or after the end accepts nothing.
                    if (start_time <= now && end_time > now) {
                        isEffect = true;
                    }
                }
            } catch (Exception ex) {
                Log.d("【lib-ro-bi】", class_tag + " getIsEffect：exception——" + ex.getMessage());
            }
            return isEffect;
        }

    }
}
