/*
 * Hosts a full-screen ad. On first start it reads the "force" intent extra, adds a full-size
 * RelativeLayout to the content frame, turns on immersive system UI flags and asks
 * campaign_req_2020101903.req for an ad. Each callback from that request is forwarded to one of
 * the overridable onAD* hooks, and an exception thrown by a hook is logged rather than passed up.
 * The close callback runs onADClose and then finishes the activity.
 */
package com.valvivia.orcas.sdk.bi.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Full-screen ad host; subclasses override the onAD* hooks.
 */

public class AD2020102701Activity extends Activity {
    /**
     * Prefix for debug log lines, so each message names this class.
     */
    static final String class_tag = "AD2020102701Activity";
    /**
     * Holds the content frame and also acts as a once-only flag: after it is set, later onStart
     * calls skip the setup and the ad request. It is public so subclasses can add views to it.
     */
    public View ADView = null;

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // This is false when the launching intent has no "force" extra, and it is passed to
            // req unchanged.
            Boolean force = getIntent().getBooleanExtra("force", false);
            if (ADView == null) {
                // The next lines cast this view to FrameLayout, so a failed cast would be caught
                // and logged by the outer handler.
                ADView = getWindow().getDecorView().findViewById(android.R.id.content);
                RelativeLayout layout = new RelativeLayout(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout.setLayoutParams(layoutParams);
                ((FrameLayout) ADView).addView(layout);
                // The sticky immersive flags hide the status and navigation bars, and a swipe
                // shows them only for a moment.
                ADView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                campaign_req_2020101903.req(this, new campaign_req_2020101903.OnCallback() {
                    @Override
                    public void onLoaded(campaign_req_2020101903.campaign ad) {
                        try {
                            onADLoaded(ad);
                        } catch (Exception e) {
                            Log.d("【lib-ro-bi】", class_tag + " onLoaded：exception——" + e.getMessage());
                        }
                    }

                    @Override
                    public void onShowed(campaign_req_2020101903.campaign ad) {
                        try {
                            onADShowed(ad);
                        } catch (Exception e) {
                            Log.d("【lib-ro-bi】", class_tag + " onShowed：exception——" + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        try {
                            onADError(e);
                        } catch (Exception exception) {
                            Log.d("【lib-ro-bi】", class_tag + " onError：exception——" + exception.getMessage());
                        }
                    }

                    @Override
                    public void onClose() {
                        try {
                            onADClose();
                            // finish runs only if onADClose returns normally; an exception from
                            // the hook skips finish and leaves the activity open.
                            finish();
                        } catch (Exception e) {
                            Log.d("【lib-ro-bi】", class_tag + " onClose：exception——" + e.getMessage());
                        }
                    }

                    @Override
                    public void onClickAD() {
                        try {
                            onADClickAD();
                        } catch (Exception e) {
                            Log.d("【lib-ro-bi】", class_tag + " onClickAD：exception——" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFinish() {
                        try {
                            onADFinish();
                        } catch (Exception e) {
                            Log.d("【lib-ro-bi】", class_tag + " onFinish：exception——" + e.getMessage());
                        }
                    }
                }, force);
            }
        } catch (Exception e) {
            // ADView may already be set when a step fails, so a later onStart will not retry the
            // setup.
            Log.d("【lib-ro-bi】", class_tag + " onStart：exception——" + e.getMessage());
        }
    }

    /**
     * Back is ignored, leaving the ad's close callback to finish the activity.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * No-op hooks that subclasses override; each one runs inside the matching callback's try
     * block.
     */
    public void onADLoaded(campaign_req_2020101903.campaign ad) {

    }

    public void onADShowed(campaign_req_2020101903.campaign ad) {

    }

    public void onADError(Exception e) {

    }

    /**
     * Runs before finish() in the close path.
     */
    public void onADClose() {

    }

    public void onADClickAD() {

    }

    public void onADFinish() {

    }
}
