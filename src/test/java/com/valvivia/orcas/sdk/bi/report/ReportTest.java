/*
 * Tests the report calls end to end against the rule's local backend: a report is called, and the
 * JSON body posted to its path is checked, usually with the shared app and device fields. Posting
 * is asynchronous, so awaitPosted polls until enough bodies have arrived. The page and
 * viewing-session reports keep state in the "lib-ro-bi" shared preferences. seed overwrites that
 * state with records timed relative to now(), so time windows can be crossed without waiting.
 */
package com.valvivia.orcas.sdk.bi.report;

import android.app.Application;
import android.content.Context;

import com.valvivia.orcas.sdk.bi.BackendRule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.valvivia.orcas.sdk.bi.BackendRule.assertAppAndDeviceFields;
import static com.valvivia.orcas.sdk.bi.BackendRule.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private static final String PAGE = "/openapi/business/report/2020092501/report/2020092501";
    private static final String PAGE_RES = "/openapi/business/report/2020092701/report/2020092701";
    private static final String RES_2702 = "/openapi/business/report/2020092702/report/2020092702";
    private static final String RES_2703 = "/openapi/business/report/2020092703/report/2020092703";
    private static final String SHOWN = "/openapi/business/report/2020101801/report/2020101801";
    private static final String CLICKED = "/openapi/business/report/2020101802/report/2020101802";
    private static final String SESSION = "/openapi/business/report/2020101901/report/2020101901";
    private static final String EVENT = "/openapi/business/report/2020103101/report/2020103101";
    private static final String OK = "{\"code\":0,\"data\":{}}";

    @Rule
    public BackendRule backend = new BackendRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void answers() throws Exception {
        // Every path gets the same code 0 answer before each test, so no report fails for lack of
        // an answer.
        for (String path : new String[]{PAGE, PAGE_RES, RES_2702, RES_2703, SHOWN, CLICKED, SESSION, EVENT}) {
            backend.answer(path, OK);
        }
    }

    /**
     * Returns every body posted so far, which can be more than count.
     */
    private List<JSONObject> awaitPosted(String path, int count) throws Exception {
        await(() -> backend.posted(path).size() >= count);
        return backend.posted(path);
    }

    private void seed(String key, JSONObject record) {
        // commit writes synchronously, so the next report call reads the seeded record.
        app.getSharedPreferences("lib-ro-bi", Context.MODE_PRIVATE).edit().putString(key, record.toString()).commit();
    }

    private static long now() {
        // Epoch seconds, the unit of the time fields in the stored records; for example, now() -
        // 31 lies one second past a 30-second window.
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void pageViewPostsTheUrlWithTheAppAndDeviceFields() throws Exception {
        report_2020092501.report(app, "app://home");
        JSONObject body = awaitPosted(PAGE, 1).get(0);
        assertEquals("app://home", body.getString("url"));
        assertAppAndDeviceFields(body);
    }

    @Test
    public void pageAndResourcesPostTheResListAsUrlObjects() throws Exception {
        report_2020092701.report(app, "app://home", new String[]{"app://a.png", "app://b.js"});
        JSONObject body = awaitPosted(PAGE_RES, 1).get(0);
        assertEquals("app://home", body.getString("url"));
        assertEquals(2, body.getJSONArray("res_list").length());
        assertEquals("app://b.js", body.getJSONArray("res_list").getJSONObject(1).getString("url"));
        assertAppAndDeviceFields(body);
    }

    @Test
    public void thePageReportsSkipTheSameUrlWithin30SecondsOnly() throws Exception {
        report_2020092501.report(app, "app://a");
        report_2020092501.report(app, "app://a");
        report_2020092501.report(app, "app://b");
        report_2020092701.report(app, "app://a", new String[0]);
        report_2020092701.report(app, "app://a", new String[0]);
        report_2020092701.report(app, "app://b", new String[0]);
        // Calls with a, a, b give two posts to each path: the repeated a is skipped, while b
        // differs from the stored url.
        assertEquals("[app://a, app://b]", urls(PAGE, 2));
        assertEquals("[app://a, app://b]", urls(PAGE_RES, 2));

        // the same url once its 30 s are over
        seed("report-2020092501", new JSONObject().put("url", "app://b").put("time", now() - 31));
        seed("report-2020092701", new JSONObject().put("url", "app://b").put("time", now() - 31));
        report_2020092501.report(app, "app://b");
        report_2020092701.report(app, "app://b", new String[0]);
        assertEquals("[app://a, app://b, app://b]", urls(PAGE, 3));
        assertEquals("[app://a, app://b, app://b]", urls(PAGE_RES, 3));
    }

    /** The urls posted to path, sorted, once count have come. */
    private String urls(String path, int count) throws Exception {
        List<String> urls = new ArrayList<>();
        for (JSONObject body : awaitPosted(path, count)) {
            urls.add(body.getString("url"));
        }
        // Sorted so the comparison holds whatever order the posts arrive in.
        Collections.sort(urls);
        return urls.toString();
    }

    @Test
    public void pageResourcesGoEachToItsOwnEndpoint() throws Exception {
        // The two resource reports differ only in path; each body carries the page url and its own
        // res_url.
        report_2020092702.report(app, "app://home", "app://a.png");
        report_2020092703.report(app, "app://home", "app://b.js");
        JSONObject first = awaitPosted(RES_2702, 1).get(0);
        JSONObject second = awaitPosted(RES_2703, 1).get(0);
        assertEquals("app://a.png", first.getString("res_url"));
        assertEquals("app://b.js", second.getString("res_url"));
        assertEquals("app://home", second.getString("url"));
        assertAppAndDeviceFields(first);
        assertAppAndDeviceFields(second);
    }

    @Test
    public void adImpressionAndClickPostTheCampaignId() throws Exception {
        report_2020101801.report(app, "c-7");
        report_2020101802.report(app, "c-8");
        assertEquals("c-7", awaitPosted(SHOWN, 1).get(0).getString("campaign_id"));
        assertEquals("c-8", awaitPosted(CLICKED, 1).get(0).getString("campaign_id"));
        assertAppAndDeviceFields(backend.posted(CLICKED).get(0));
    }

    @Test
    public void aViewingSessionSendsOneReportAfterFiveSeconds() throws Exception {
        report_2020101901.report(app, "Movie", 12L);
        // The first call stores the session record. Moving its start_time 6 s back puts the next
        // call past the 5-second mark, so that call posts the latest position, 30, not 12.
        JSONObject started = new JSONObject(app.getSharedPreferences("lib-ro-bi", Context.MODE_PRIVATE)
                .getString("report-2020101901", null));
        started.put("start_time", now() - 6);
        seed("report-2020101901", started);

        report_2020101901.report(app, "Movie", 30L);
        JSONObject body = awaitPosted(SESSION, 1).get(0);
        assertEquals("Movie", body.getString("title"));
        assertEquals(30, body.getLong("position"));
        assertAppAndDeviceFields(body);
    }

    @Test
    public void viewingSessionRules() throws Exception {
        // the first call starts a session; within 5 s the same title sends nothing
        report_2020101901.report(app, "Movie");
        report_2020101901.report(app, "Movie");
        // another title starts over, even past 5 s
        seed("report-2020101901", session("Movie", now() - 60, now() - 1, false));
        report_2020101901.report(app, "Series");
        // over 10 min since the last call starts over
        seed("report-2020101901", session("Movie", now() - 700, now() - 601, false));
        report_2020101901.report(app, "Movie");
        // one report a session: the second call over 5 s sends nothing more
        seed("report-2020101901", session("Movie", now() - 60, now() - 1, false));
        report_2020101901.report(app, "Movie");
        report_2020101901.report(app, "Movie");
        report_2020101901.report(app, "Clip");
        JSONObject body = awaitPosted(SESSION, 1).get(0);
        assertEquals(-1, body.getLong("position"));
        // Waiting for a later page post gives any further session post time to arrive before the
        // count is checked.
        report_2020092501.report(app, "app://last");
        awaitPosted(PAGE, 1);
        assertEquals(1, backend.posted(SESSION).size());
    }

    /**
     * Builds a stored session record: title, position -1 (the value posted when no position was
     * passed), start and last call times in epoch seconds, and whether it has already been
     * reported.
     */
    private static JSONObject session(String title, long start, long last, boolean reported) throws Exception {
        return new JSONObject().put("title", title).put("position", -1).put("start_time", start)
                .put("last_time", last).put("report", reported);
    }

    @Test
    public void anEventIsSentOnEveryCall() throws Exception {
        report_2020103101.report(app, "tap");
        report_2020103101.report(app, "tap");
        // Two identical calls give two posts: unlike the page reports, events are not skipped when
        // repeated.
        List<JSONObject> bodies = awaitPosted(EVENT, 2);
        assertEquals("tap", bodies.get(1).getString("name"));
        assertAppAndDeviceFields(bodies.get(0));
    }
}
