/*
 * Robolectric tests drive the five ad request entry points against the local server that
 * BackendRule starts, which serves answer files from a folder and logs each posted body. Each Ad
 * wrapper calls its request class the way an app would and appends every callback to got as a
 * short string, such as "loaded s1". Tests then await those strings and read the posted request
 * and report bodies. They also search the activity's view tree for the title, countdown label and
 * picture, and advance the main looper's clock to step countdowns. Presetting the "campaign-" + id
 * entry in the "lib-ro-bi" preferences covers the stored-campaign rules.
 */
package com.valvivia.orcas.sdk.bi.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.orcas.sdk.bi.BackendRule;
import com.valvivia.orcas.sdk.bi.aggregation.aggregation_2020103001;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static com.valvivia.orcas.sdk.bi.BackendRule.assertAppAndDeviceFields;
import static com.valvivia.orcas.sdk.bi.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * This is a prefix: each ad's id is appended to form its request path, as answer(ad, …) and
     * posted(REQ + id) both do.
     */
    static final String REQ = "/openapi/business/ad/campaign/req/";
    /**
     * Impression and click report paths; assertShown and assertClickOpens count the bodies posted
     * to each.
     */
    static final String SHOWN = "/openapi/business/report/2020101801/report/2020101801";
    static final String CLICKED = "/openapi/business/report/2020101802/report/2020101802";

    @Rule
    public BackendRule backend = new BackendRule();
    /**
     * Callbacks may be added from whatever thread the SDK uses while await polls on the test
     * thread, so a copy-on-write list gives the readers a consistent snapshot.
     */
    final List<String> got = new CopyOnWriteArrayList<>();

    @Before
    public void answers() throws Exception {
        // Every test may show and click an ad, so both report endpoints answer code 0 from the
        // start. The picture is served from stubs/data so pic_url resolves to a real file.
        backend.answer(SHOWN, "{\"code\":0,\"data\":{}}");
        backend.answer(CLICKED, "{\"code\":0,\"data\":{}}");
        backend.answer("/pic/ad.png", Files.readAllBytes(Paths.get("stubs/data/pic/ad.png")));
    }

    static JSONObject campaign(String id) throws Exception {
        return new JSONObject().put("id", id).put("title", "Title " + id)
                .put("pic_url", "http://static.example:30913/pic/ad.png").put("url", "http://landing.example/" + id);
    }

    void answer(String ad, JSONObject campaign) throws Exception {
        // {"code":0,"data":…} is the shape of a good answer; aBadAnswerEndsInOnError removes or
        // changes each part in turn.
        backend.answer(REQ + ad, new JSONObject().put("code", 0).put("data", campaign).toString());
    }

    static Activity activity() {
        // setup() runs create, start and resume, so the activity has a window and a content view
        // before an ad is requested.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The first view under root, depth first, that match accepts. */
    static View find(View view, Predicate<View> match) {
        // The node is tested before its children, so the outermost matching view wins over any
        // nested match.
        if (match.test(view)) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop before any
        // cast is tried.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static TextView text(View view, String prefix) {
        // Matching by prefix lets "AD " find the countdown label while its number changes.
        return (TextView) find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
    }

    static ImageView picture(View view) {
        return (ImageView) find(view, v -> v instanceof ImageView);
    }

    static View content(Activity activity) {
        // android.R.id.content holds whatever setContentView installed; the banner tests take its
        // first child as the layout passed to req.
        return activity.findViewById(android.R.id.content);
    }

    static void idleFor(int seconds) {
        // The main looper is paused under Robolectric; this advances its clock and runs every task
        // due in that span, which steps countdowns without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Showing posts the impression report with the campaign's id. */
    void assertShown(String id) throws Exception {
        // The report is posted off the test thread, so the test waits until exactly one body is
        // logged before reading it.
        await(() -> backend.posted(SHOWN).size() == 1);
        assertEquals(id, backend.posted(SHOWN).get(0).getString("campaign_id"));
    }

    /** A click on the picture opens the campaign's url, posts the click report and calls onClickAD. */
    void assertClickOpens(Activity activity, View root, String id) throws Exception {
        picture(root).performClick();
        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://landing.example/" + id, opened.getDataString());
        await(() -> backend.posted(CLICKED).size() == 1);
        assertEquals(id, backend.posted(CLICKED).get(0).getString("campaign_id"));
        assertTrue(got.contains("click"));
    }

    /** The five requests, each called as an app calls it, recording its callbacks in got. */
    abstract class Ad {
        final String id;

        Ad(String id) {
            this.id = id;
        }

        /**
         * force is passed straight to the SDK; the stored-campaign test shows that true shows the
         * freshly fetched campaign instead of the stored one.
         */
        abstract void req(Activity activity, boolean force);
    }

    final Ad splash = new Ad("2020101701") {
        void req(Activity activity, boolean force) {
            campaign_req_2020101701.req(activity, new campaign_req_2020101701.OnCallback() {
                public void onLoaded(campaign_req_2020101701.campaign c) { got.add("loaded " + c.getId()); }
                public void onShowed(campaign_req_2020101701.campaign c) { got.add("showed " + c.getId()); }
                public void onSkip() { got.add("skip"); }
                public void onClickAD() { got.add("click"); }
                public void onFinish() { got.add("finish"); }
                public void onError(Exception e) { got.add("error"); }
            }, force);
        }
    };

    final Ad bannerWithInterval = new Ad("2020101901") {
        void req(Activity activity, boolean force) {
            // The test creates the host layout and installs it as content, so the banner has a
            // parent the test can later search.
            RelativeLayout layout = new RelativeLayout(activity);
            activity.setContentView(layout);
            campaign_req_2020101901.req(activity, layout, new campaign_req_2020101901.OnCallback() {
                // The interval is read back from the campaign, so an answer with "interval":30
                // records "loaded b1 interval 30".
                public void onLoaded(campaign_req_2020101901.campaign c) { got.add("loaded " + c.getId() + " interval " + c.getInterval()); }
                public void onShowed(campaign_req_2020101901.campaign c) { got.add("showed " + c.getId()); }
                public void onClickAD() { got.add("click"); }
                public void onFinish() { got.add("finish"); }
                public void onError(Exception e) { got.add("error"); }
            }, force);
        }
    };

    final Ad banner = new Ad("2020101902") {
        void req(Activity activity, boolean force) {
            RelativeLayout layout = new RelativeLayout(activity);
            activity.setContentView(layout);
            campaign_req_2020101902.req(activity, layout, new campaign_req_2020101902.OnCallback() {
                public void onLoaded(campaign_req_2020101902.campaign c) { got.add("loaded " + c.getId()); }
                public void onShowed(campaign_req_2020101902.campaign c) { got.add("showed " + c.getId()); }
                public void onClickAD() { got.add("click"); }
                public void onFinish() { got.add("finish"); }
                public void onError(Exception e) { got.add("error"); }
            }, force);
        }
    };

    final Ad interstitial = new Ad("2020101903") {
        void req(Activity activity, boolean force) {
            campaign_req_2020101903.req(activity, new campaign_req_2020101903.OnCallback() {
                public void onLoaded(campaign_req_2020101903.campaign c) { got.add("loaded " + c.getId()); }
                public void onShowed(campaign_req_2020101903.campaign c) { got.add("showed " + c.getId()); }
                public void onClickAD() { got.add("click"); }
                public void onClose() { got.add("close"); }
                public void onFinish() { got.add("finish"); }
                public void onError(Exception e) { got.add("error"); }
            }, force);
        }
    };

    final Ad rewarded = new Ad("2020101904") {
        void req(Activity activity, boolean force) {
            campaign_req_2020101904.req(activity, new campaign_req_2020101904.OnCallback() {
                public void onLoaded(campaign_req_2020101904.campaign c) { got.add("loaded " + c.getId()); }
                public void onShowed(campaign_req_2020101904.campaign c) { got.add("showed " + c.getId()); }
                public void onReward() { got.add("reward"); }
                public void onClickAD() { got.add("click"); }
                public void onClose() { got.add("close"); }
                public void onFinish() { got.add("finish"); }
                public void onError(Exception e) { got.add("error"); }
            }, force);
        }
    };

    /**
     * The loop tests run over these five in this order, and each failure message carries the ad's
     * id.
     */
    final Ad[] ads = {splash, bannerWithInterval, banner, interstitial, rewarded};

    @Test
    public void splashAdShowsTheCampaignCountsDownAndSkips() throws Exception {
        answer(splash.id, campaign("s1"));
        Activity activity = activity();
        splash.req(activity, false);
        await(() -> got.contains("showed s1") && got.contains("finish"));
        // onLoaded must come before any other callback, so it is checked at index 0.
        assertEquals("loaded s1", got.get(0));

        JSONObject body = backend.posted(REQ + splash.id).get(0);
        assertAppAndDeviceFields(body);
        // The request carries the width of the content view, which is read again here after
        // layout.
        assertEquals(content(activity).getWidth(), body.getInt("layout_width"));
        assertShown("s1");
        assertNotNull(text(content(activity), "Title s1"));
        // The label starts as a countdown beginning with "AD ". After 6 s of looper time, the same
        // view must read "skip AD".
        TextView skip = text(content(activity), "AD ");
        idleFor(6);
        assertEquals("skip AD", skip.getText().toString());
        // The picture is clicked while the ad is still shown; skipping afterwards must remove the
        // title from the content view.
        assertClickOpens(activity, content(activity), "s1");
        skip.performClick();
        assertTrue(got.contains("skip"));
        assertNull(text(content(activity), "Title s1"));
    }

    @Test
    public void theSplashDealFinishesTheActivityOnSkip() throws Exception {
        answer(splash.id, campaign("s1"));
        Activity activity = activity();
        // Only the activity is passed in. The test shows this call requests the splash ad, and
        // that pressing skip finishes the activity.
        aggregation_2020103001.deal_2020103001(activity);
        await(() -> backend.posted(SHOWN).size() == 1);
        idleFor(6);
        text(content(activity), "skip AD").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerWithIntervalShowsInTheAppsLayout() throws Exception {
        answer(bannerWithInterval.id, campaign("b1").put("interval", 30));
        Activity activity = activity();
        bannerWithInterval.req(activity, false);
        await(() -> got.contains("showed b1"));
        assertEquals("loaded b1 interval 30", got.get(0));
        assertAppAndDeviceFields(backend.posted(REQ + bannerWithInterval.id).get(0));
        // The banner must be placed inside the RelativeLayout that req received, which sits as the
        // first child of content.
        RelativeLayout layout = (RelativeLayout) ((ViewGroup) content(activity)).getChildAt(0);
        assertNotNull(picture(layout));
        assertEquals("AD", text(layout, "AD").getText().toString());
        assertShown("b1");
        assertClickOpens(activity, layout, "b1");
    }

    @Test
    public void bannerShowsInTheAppsLayout() throws Exception {
        answer(banner.id, campaign("b2"));
        Activity activity = activity();
        banner.req(activity, false);
        await(() -> got.contains("showed b2") && got.contains("finish"));
        assertEquals("loaded b2", got.get(0));
        assertAppAndDeviceFields(backend.posted(REQ + banner.id).get(0));
        RelativeLayout layout = (RelativeLayout) ((ViewGroup) content(activity)).getChildAt(0);
        assertEquals("AD", text(layout, "AD").getText().toString());
        assertShown("b2");
        assertClickOpens(activity, layout, "b2");
    }

    /** An app's interstitial screen. */
    public static class AppInterstitial extends AD2020102701Activity {
        final List<String> hooks = new CopyOnWriteArrayList<>();
        public void onADLoaded(campaign_req_2020101903.campaign ad) { hooks.add("loaded " + ad.getId()); }
        public void onADShowed(campaign_req_2020101903.campaign ad) { hooks.add("showed " + ad.getId()); }
        public void onADError(Exception e) { hooks.add("error"); }
        public void onADClose() { hooks.add("close"); }
        public void onADClickAD() { hooks.add("click"); }
        public void onADFinish() { hooks.add("finish"); }
    }

    /** An app's rewarded screen. */
    public static class AppRewarded extends AD2020102702Activity {
        final List<String> hooks = new CopyOnWriteArrayList<>();
        public void onADShowed(campaign_req_2020101904.campaign ad) { hooks.add("showed " + ad.getId()); }
        public void onADClose() { hooks.add("close"); }
        public void onADReward() { hooks.add("reward"); }
        public void onADFinish() { hooks.add("finish"); }
    }

    @Test
    public void interstitialScreenCountsDownToCloseAndFinishes() throws Exception {
        answer(interstitial.id, campaign("i1"));
        AppInterstitial screen = Robolectric.buildActivity(AppInterstitial.class).setup().get();
        await(() -> screen.hooks.contains("showed i1") && screen.hooks.contains("finish"));
        assertEquals("loaded i1", screen.hooks.get(0));
        assertAppAndDeviceFields(backend.posted(REQ + interstitial.id).get(0));
        assertShown("i1");
        assertNotNull(text(content(screen), "Title i1"));
        TextView close = text(content(screen), "AD ");
        // At 3 s the label still shows a one-digit count, such as "AD 3 s"; by 6 s it reads "close
        // AD".
        idleFor(3);
        assertTrue(close.getText().toString().matches("AD \\d s"));
        idleFor(3);
        assertEquals("close AD", close.getText().toString());
        close.performClick();
        assertTrue(screen.hooks.contains("close"));
        assertTrue(screen.isFinishing());
        assertNull(text(content(screen), "close AD"));
    }

    @Test
    public void interstitialScreenForceSkipsTheStoredCampaign() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the stored campaign is in place before the screen is
        // built.
        app.getSharedPreferences("lib-ro-bi", Context.MODE_PRIVATE).edit()
                .putString("campaign-2020101903", campaign("old").toString()).commit();
        answer(interstitial.id, campaign("new"));
        // With the "force" extra set to true, the stored "old" campaign is passed over, and the
        // first hook sees "new".
        Intent intent = new Intent(app, AppInterstitial.class).putExtra("force", true);
        AppInterstitial screen = Robolectric.buildActivity(AppInterstitial.class, intent).setup().get();
        await(() -> screen.hooks.contains("showed new"));
        assertEquals("loaded new", screen.hooks.get(0));
    }

    @Test
    public void rewardedScreenRewardsAfter32Seconds() throws Exception {
        answer(rewarded.id, campaign("r1"));
        AppRewarded screen = Robolectric.buildActivity(AppRewarded.class).setup().get();
        await(() -> screen.hooks.contains("showed r1") && screen.hooks.contains("finish"));
        assertShown("r1");
        assertAppAndDeviceFields(backend.posted(REQ + rewarded.id).get(0));
        TextView close = text(content(screen), "AD ");
        // At 29 s a count is still shown, and at 31 s the label reads "close AD" with no reward
        // yet. The reward arrives only once 32 s have passed.
        idleFor(29);
        assertTrue(close.getText().toString().matches("AD \\d+ s"));
        idleFor(2);
        assertEquals("close AD", close.getText().toString());
        assertFalse(screen.hooks.contains("reward"));
        idleFor(1);
        assertTrue(screen.hooks.contains("reward"));
        close.performClick();
        assertTrue(screen.hooks.contains("close"));
        assertTrue(screen.isFinishing());
        assertNull(text(content(screen), "close AD"));
    }

    @Test
    public void aStoredCampaignInEffectIsShownAtOnceAndTheFreshOneOnlyStored() throws Exception {
        // For each of the five ads, a stored "old" campaign is preset while the server answers
        // "new". A plain request shows "old", then stores "new", and a forced request on a fresh
        // activity then shows "new".
        for (Ad ad : ads) {
            got.clear();
            Activity activity = activity();
            activity.getSharedPreferences("lib-ro-bi", Context.MODE_PRIVATE).edit()
                    .putString("campaign-" + ad.id, campaign("old").toString()).commit();
            answer(ad.id, campaign("new"));
            ad.req(activity, false);
            // This is read right after req returns, without await, so onLoaded for a stored
            // campaign must run before req returns.
            assertTrue(ad.id, got.get(0).startsWith("loaded old"));
            await(() -> got.contains("showed old") && got.contains("finish"));
            assertEquals(ad.id, "new", new JSONObject(activity.getSharedPreferences("lib-ro-bi", Context.MODE_PRIVATE)
                    .getString("campaign-" + ad.id, null)).getString("id"));

            got.clear();
            ad.req(activity(), true);
            await(() -> got.contains("showed new") && got.contains("finish"));
            assertTrue(ad.id, got.get(0).startsWith("loaded new"));
        }
    }

    @Test
    public void aCampaignOutOfItsTimeIsStoredButNotShown() throws Exception {
        // start_time and end_time are in epoch seconds, so now is divided down from milliseconds.
        long now = System.currentTimeMillis() / 1000;
        for (Ad ad : ads) {
            got.clear();
            Activity activity = activity();
            activity.getSharedPreferences("lib-ro-bi", Context.MODE_PRIVATE).edit()
                    .putString("campaign-" + ad.id, campaign("over").put("end_time", now - 1).toString()).commit();
            answer(ad.id, campaign("later").put("start_time", now + 3600).put("end_time", now + 7200));
            ad.req(activity, false);
            await(() -> got.contains("finish"));
            assertEquals(ad.id, "[finish]", got.toString());
            assertEquals(ad.id, "later", new JSONObject(activity.getSharedPreferences("lib-ro-bi", Context.MODE_PRIVATE)
                    .getString("campaign-" + ad.id, null)).getString("id"));
        }
        // No ad in the loop may post an impression for a campaign outside its time.
        assertTrue(backend.posted(SHOWN).isEmpty());
    }

    @Test
    public void aBadAnswerEndsInOnError() throws Exception {
        for (Ad ad : ads) {
            // The four bad answers are: no code, code 1, no data, and no answer file at all. The
            // missing file is made by deleting the served file. Each must yield error alone, with
            // no finish.
            for (String answer : new String[]{"{\"data\":{}}", "{\"code\":1,\"data\":{}}", "{\"code\":0}", null}) {
                if (answer == null) {
                    new File(backend.dir, REQ + ad.id).delete();
                } else {
                    backend.answer(REQ + ad.id, answer);
                }
                got.clear();
                ad.req(activity(), true);
                await(() -> !got.isEmpty());
                assertEquals(ad.id + " " + answer, "[error]", got.toString());
            }
        }
        // No "AD" label may be left in a fresh activity's content after all the failed requests.
        assertNull(text(content(activity()), "AD"));
    }
}
