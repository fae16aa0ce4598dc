/*
 * Tests the two region checks, one driven by the default locale and one by the default time zone.
 * For some defaults the check answers true at once, with no request. For others it posts the
 * device's language or zone with the app and device fields, and answers false once the server
 * replies with code 0. A bad or missing answer must end in onError for both checks.
 */
package com.valvivia.orcas.sdk.bi.os;

import android.app.Application;

import com.valvivia.orcas.sdk.bi.BackendRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.valvivia.orcas.sdk.bi.BackendRule.assertAppAndDeviceFields;
import static com.valvivia.orcas.sdk.bi.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OsCheckTest {
    private static final String LANGUAGE = "/openapi/business/report/2020100401/report/2020100401";
    private static final String ZONE = "/openapi/business/report/2020100501/report/2020100501";

    @Rule
    public BackendRule backend = new BackendRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because callbacks can arrive on the SDK's threads while the test reads the
     * list.
     */
    private final List<String> got = new CopyOnWriteArrayList<>();

    private check_2020100401.OnCallback languageCallback() {
        return new check_2020100401.OnCallback() {
            public void onChecked(Boolean b) { got.add("checked " + b); }
            public void onError(Exception error) { got.add("error"); }
        };
    }

    private check_2020100501.OnCallback zoneCallback() {
        return new check_2020100501.OnCallback() {
            public void onChecked(Boolean result) { got.add("checked " + result); }
            public void onError(Exception error) { got.add("error"); }
        };
    }

    @Test
    public void regionByLanguage() throws Exception {
        Locale.setDefault(Locale.US);
        check_2020100401.check(app, languageCallback());
        // Asserted without await: for en_US the callback has already run by the time check
        // returns.
        assertEquals("[checked true]", got.toString());

        // The code 0 answer is set before the zh_CN check, whose request is answered
        // asynchronously, hence the await.
        backend.answer(LANGUAGE, "{\"code\":0,\"data\":{}}");
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        check_2020100401.check(app, languageCallback());
        await(() -> got.size() == 2);
        assertEquals("checked false", got.get(1));
        JSONObject body = backend.posted(LANGUAGE).get(0);
        assertEquals("zh_CN", body.getString("language"));
        assertAppAndDeviceFields(body);
    }

    @Test
    public void regionByTimeZone() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        check_2020100501.check(app, zoneCallback());
        assertEquals("[checked true]", got.toString());

        backend.answer(ZONE, "{\"code\":0,\"data\":{}}");
        // A zone fixed at UTC+8 (8 × 3,600,000 ms) under its own ID is covered as well as the
        // named Asia/Shanghai; each round awaits the list growing past its size before the call.
        for (TimeZone zone : new TimeZone[]{TimeZone.getTimeZone("Asia/Shanghai"), new SimpleTimeZone(8 * 3600000, "Asia/Beijing")}) {
            TimeZone.setDefault(zone);
            int before = got.size();
            check_2020100501.check(app, zoneCallback());
            await(() -> got.size() > before);
        }
        assertEquals("[checked true, checked false, checked false]", got.toString());
        // Only the first post is inspected; its zone text includes the zone ID.
        assertTrue(backend.posted(ZONE).get(0).getString("zone").contains("Asia/"));
        assertAppAndDeviceFields(backend.posted(ZONE).get(0));
    }

    @Test
    public void regionChecksEndInOnErrorOnABadAnswer() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // Three bad answers: a nonzero code, a body without a code, and, for null, no answer at
        // all, made by deleting the files at both paths under backend.dir. The answer is passed as
        // the assertion message so that a failure names its case.
        for (String answer : new String[]{"{\"code\":1}", "{\"data\":{}}", null}) {
            if (answer != null) {
                backend.answer(LANGUAGE, answer);
                backend.answer(ZONE, answer);
            } else {
                new java.io.File(backend.dir, LANGUAGE).delete();
                new java.io.File(backend.dir, ZONE).delete();
            }
            // Cleared each round so the two awaited answers belong to this round only.
            got.clear();
            check_2020100401.check(app, languageCallback());
            check_2020100501.check(app, zoneCallback());
            await(() -> got.size() == 2);
            assertEquals(answer, "[error, error]", got.toString());
        }
    }
}
