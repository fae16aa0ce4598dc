/*
 * Runs the SDK end to end under Robolectric as a host app would, against a local HTTP server that
 * serves answers from stubs/data. It prints what is on screen, the host's callbacks and the SDK's
 * log lines as they happen. HTTP is routed to that server through the JVM proxy properties. An
 * interstitial activity, and then a splash opened by deal_2020103001, are each driven by
 * countDown, which waits for the ad tag, steps the main looper a second at a time until the tag
 * reads its final text, and returns it for clicking.
 */
package com.valvivia.orcas.sdk.bi.example;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valvivia.orcas.sdk.bi.ad.AD2020102701Activity;
import com.valvivia.orcas.sdk.bi.ad.campaign_req_2020101903;
import com.valvivia.orcas.sdk.bi.aggregation.aggregation_2020103001;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example: plays a host app under Robolectric against the backend stand-in on
 * stubs/data. Run with `mvn -B test -Dtest=ReadmeExample`; not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    /**
     * Index of the first SDK log entry not yet printed; it only grows, so each entry is printed
     * once across all printLog calls.
     */
    private int logged = 0;

    /** The app's interstitial screen: it logs the SDK's hooks. */
    public static class AppInterstitial extends AD2020102701Activity {
        /**
         * Each hook prints with an "app:" prefix, so host callbacks appear in order among the
         * "sdk:" lines.
         */
        public void onADLoaded(campaign_req_2020101903.campaign ad) { System.out.println("app: onADLoaded " + ad.getId()); }
        public void onADShowed(campaign_req_2020101903.campaign ad) { System.out.println("app: onADShowed " + ad.getId()); }
        public void onADError(Exception e) { System.out.println("app: onADError " + e.getMessage()); }
        public void onADClose() { System.out.println("app: onADClose"); }
        public void onADClickAD() { System.out.println("app: onADClickAD"); }
        public void onADFinish() { System.out.println("app: onADFinish"); }
    }

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port; the port chosen is read back for the proxy
        // setting.
        HttpServer server = backend.Backend.start(0, new File("stubs/data"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            System.out.println("== interstitial screen");
            AppInterstitial screen = Robolectric.buildActivity(AppInterstitial.class).setup().get();
            TextView close = countDown(screen, "close AD");
            close.performClick();
            System.out.println("screen finishing: " + screen.isFinishing());

            System.out.println("== splash through deal_2020103001");
            // A bare Activity plays the host screen that the splash attaches to.
            Activity app = Robolectric.buildActivity(Activity.class).setup().get();
            aggregation_2020103001.deal_2020103001(app);
            TextView skip = countDown(app, "skip AD");
            skip.performClick();
            printLog();
            System.out.println("activity finishing: " + app.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    /** Waits for the ad to show, then prints its countdown each second until it reads last. */
    private TextView countDown(Activity activity, String last) throws Exception {
        View content = activity.findViewById(android.R.id.content);
        waitFor(() -> find(content, "AD ") != null);
        TextView tag = find(content, "AD ");
        System.out.println("on screen: " + texts(content));
        // The tag is found once by its "AD " prefix and kept by reference, so later texts that no
        // longer start with that prefix, such as the final one, are still read here. Each idleFor
        // advances the main looper's clock one second, running whatever the countdown scheduled
        // for that time.
        while (!tag.getText().toString().equals(last)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("on screen: " + tag.getText());
            printLog();
        }
        return tag;
    }

    /** Lets the SDK's threads and the main looper run until done holds, or for a second. */
    private void waitFor(BooleanSupplier done) throws Exception {
        // Runs at most 50 rounds of 20 ms, about one second, and returns without failing if done
        // never holds. The sleep lets the SDK's background threads progress, and idle then runs
        // what they posted to the main looper.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            printLog();
        }
    }

    private void printLog() {
        // The SDK logs under this tag; ShadowLog keeps every entry, so the list only grows between
        // calls.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("【lib-ro-bi】");
        for (; logged < logs.size(); logged++) {
            System.out.println("sdk: " + logs.get(logged).msg);
        }
    }

    /**
     * Depth-first search in child order: the first TextView, or subclass, whose text starts with
     * prefix is returned, and null comes back when none matches.
     */
    private static TextView find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Collects "[text] " for every TextView in depth-first order; other leaf views add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "] ";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
