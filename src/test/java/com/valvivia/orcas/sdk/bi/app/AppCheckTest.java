/*
 * Robolectric tests cover the update check, the companion-app check, the share check and
 * NetUtils.DownloadTask, each against BackendRule's local server. Callbacks are recorded in got.
 * Tests inspect the posted bodies and the AlertDialog a check opens: its title, message, and which
 * buttons are visible with what words. A chosen download must start the installer, and the
 * installer's content URI is read back and compared byte for byte with the served APK. Before each
 * test, external storage reports mounted, a host activity is set up, and the APK is served.
 */
package com.valvivia.orcas.sdk.bi.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.valvivia.orcas.sdk.bi.BackendRule;
import com.valvivia.orcas.sdk.bi.aggregation.aggregation_2020103001;
import com.valvivia.orcas.sdk.bi.common.CommonTest;
import com.valvivia.orcas.sdk.bi.common.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.valvivia.orcas.sdk.bi.BackendRule.assertAppAndDeviceFields;
import static com.valvivia.orcas.sdk.bi.BackendRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppCheckTest {
    /**
     * The companion, update and share paths are answered and read back through BackendRule.
     */
    static final String COMPANION = "/openapi/business/monitor/2020102301/monitor/2020102301";
    static final String UPDATE = "/openapi/business/monitor/2020102401/monitor/2020102401";
    static final String SHARE = "/openapi/business/share/2020122301/share/2020122301";
    /**
     * The proxy properties route this host to the local server, which serves the bytes stored
     * under /download/app.apk.
     */
    static final String APK_URL = "http://static.example:30913/download/app.apk";

    @Rule
    public BackendRule backend = new BackendRule();
    final List<String> got = new CopyOnWriteArrayList<>();
    Activity activity;
    byte[] apk;

    @Before
    public void host() throws Exception {
        // Makes the code under test see external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        apk = Files.readAllBytes(Paths.get("stubs/data/download/app.apk"));
        backend.answer("/download/app.apk", apk);
    }

    check_2020102401.OnCallback update() {
        return new check_2020102401.OnCallback() {
            // In these tests, false comes with an offer dialog, and true means there is nothing to
            // offer.
            public void onChecked(Boolean passed) { got.add("checked " + passed); }
            public void onError(Exception e) { got.add("error"); }
            public void onFinish() { got.add("finish"); }
        };
    }

    check_2020102301.OnCallback companion() {
        return new check_2020102301.OnCallback() {
            public void onChecked(Boolean result) { got.add("checked " + result); }
            public void onError(Exception e) { got.add("error"); }
            public void onFinish() { got.add("finish"); }
        };
    }

    check_2020102501.OnCallback share() {
        return new check_2020102501.OnCallback() {
            public void onChecked(Boolean did_success) { got.add("checked " + did_success); }
            public void onError(Exception e) { got.add("error"); }
            public void onFinish() { got.add("finish"); }
        };
    }

    /**
     * For example, version(2, 0) answers version_code 2 with hint "Version 2". With is_force 1,
     * the tests expect "update" as the only button.
     */
    static JSONObject version(int code, int force) throws Exception {
        return new JSONObject().put("code", 0).put("data", new JSONObject().put("version_code", code)
                .put("hint", "Version " + code).put("apk_url", APK_URL).put("is_force", force));
    }

    static JSONObject row(String app, int force) throws Exception {
        return new JSONObject().put("app_package", app).put("hint", "Get " + app).put("url", APK_URL).put("is_force", force);
    }

    void rows(JSONObject... rows) throws Exception {
        // Companion rows sit at the top level beside code, not under data.
        backend.answer(COMPANION, new JSONObject().put("code", 0).put("rows", new JSONArray(Arrays.asList(rows))).toString());
    }

    static void installed(String app) {
        PackageInfo info = new PackageInfo();
        info.packageName = app;
        // This registers the package with Robolectric's package manager, so a lookup by that name
        // finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    void awaitFinish() throws Exception {
        await(() -> got.contains("finish"));
    }

    /** The attention dialog now open, with its buttons' words. */
    static AlertDialog attention(String hint, String... buttons) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("attention", shadowOf(dialog).getTitle().toString());
        assertEquals(hint, shadowOf(dialog).getMessage().toString());
        // Expected words map by position to positive, negative and neutral. A slot with no word
        // must be hidden: attention(h, "update") expects both the negative and neutral buttons to
        // be hidden.
        int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int i = 0; i < which.length; i++) {
            String word = i < buttons.length ? buttons[i] : "";
            assertEquals(word, dialog.getButton(which[i]).getVisibility() == View.VISIBLE
                    ? dialog.getButton(which[i]).getText().toString() : "");
        }
        return dialog;
    }

    /** The installer started with the downloaded file, read back through the FileProvider. */
    void assertInstallerStartedWith(File file) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Only the suffix is compared, because the content URI path has the FileProvider's own
        // prefix in front of the file path.
        assertTrue(installer.getData().getPath().endsWith(file.getAbsolutePath()));
        try (InputStream in = activity.getContentResolver().openInputStream(installer.getData())) {
            // The buffer is one byte longer than the APK, so a file with extra bytes reads past
            // apk.length and fails the comparison.
            byte[] read = new byte[apk.length + 1];
            int n = 0;
            // The loop stops at end of stream (-1), or when the buffer is full and read is asked
            // for 0 bytes and returns 0.
            for (int r; (r = in.read(read, n, read.length - n)) > 0; ) {
                n += r;
            }
            assertArrayEquals(apk, Arrays.copyOf(read, n));
        }
    }

    /** A person's click on a dialog button; the dialog's own listener runs on the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the looper lets the effects of the click's listener be seen before the test
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUpdateIsOfferedDownloadedAndInstalled() throws Exception {
        backend.answer(UPDATE, version(2, 0).toString());
        check_2020102401.check(activity, update());
        awaitFinish();
        assertEquals("[checked false, finish]", got.toString());
        assertAppAndDeviceFields(backend.posted(UPDATE).get(0));

        AlertDialog dialog = attention("Version 2", "update", "ignore", "dismiss");
        // For a non-forced offer, the positive button closes the dialog and starts the download
        // under a ProgressDialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // With no path given, the file lands as download.p.apk in the app's files directory.
        File file = new File(activity.getFilesDir(), "download.p.apk");
        assertInstallerStartedWith(file);
        await(() -> !progress.isShowing());
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void aForcedUpdateHasNoWayOutAndAsksToRestart() throws Exception {
        // The restart checked below must start com.example.host.MainActivity, which needs a launch
        // intent for the host package.
        CommonTest.registerLauncher(activity);
        backend.answer(UPDATE, version(2, 1).toString());
        File dir = Files.createTempDirectory("path").toFile();
        // The path ends with a separator, and the download is written directly inside it.
        check_2020102401.check(activity, update(), dir.getPath() + File.separator);
        awaitFinish();
        AlertDialog dialog = attention("Version 2", "update");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A forced offer keeps its dialog open after "update", so the app cannot be used without
        // updating.
        assertTrue(dialog.isShowing());
        assertInstallerStartedWith(new File(dir, "download.p.apk"));

        await(() -> "restart after installed app".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("restart", restart.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("com.example.host.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateRules() throws Exception {
        // not above the app's versionCode (1): passed, no dialog
        backend.answer(UPDATE, version(1, 0).toString());
        // Version 1 is not above the app's code of 1, so the check passes. The "" path and debug
        // true still add debug 1 to the posted body.
        check_2020102401.check(activity, update(), "", true);
        awaitFinish();
        assertEquals("[checked true, finish]", got.toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, backend.posted(UPDATE).get(0).getInt("debug"));

        // a dismissed version is not offered again, a higher one is
        backend.answer(UPDATE, version(3, 0).toString());
        got.clear();
        check_2020102401.check(activity, update());
        awaitFinish();
        // Neutral ("dismiss") on version 3 makes the next check with version 3 pass silently,
        // while version 4 is offered again.
        click(attention("Version 3", "update", "ignore", "dismiss"), AlertDialog.BUTTON_NEUTRAL);
        got.clear();
        check_2020102401.check(activity, update());
        awaitFinish();
        assertEquals("[checked true, finish]", got.toString());
        backend.answer(UPDATE, version(4, 0).toString());
        got.clear();
        check_2020102401.check(activity, update());
        awaitFinish();
        assertEquals("[checked false, finish]", got.toString());
    }

    @Test
    public void aMissingCompanionAppIsOfferedDownloadedAndInstalled() throws Exception {
        installed("com.example.installed");
        // The installed package is skipped, and the first missing one is offered by its hint.
        rows(row("com.example.installed", 0), row("com.example.companion", 0));
        File dir = Files.createTempDirectory("path").toFile();
        check_2020102301.check(activity, companion(), dir.getPath() + File.separator);
        awaitFinish();
        assertEquals("[checked false, finish]", got.toString());
        assertAppAndDeviceFields(backend.posted(COMPANION).get(0));

        AlertDialog dialog = attention("Get com.example.companion", "install", "ignore", "dismiss");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertInstallerStartedWith(new File(dir, "download.p.apk"));
    }

    @Test
    public void companionRules() throws Exception {
        // all installed: passed, no dialog
        installed("com.example.installed");
        rows(row("com.example.installed", 0));
        check_2020102301.check(activity, companion());
        awaitFinish();
        assertEquals("[checked true, finish]", got.toString());
        assertNull(ShadowDialog.getLatestDialog());

        // a forced one has install only; a dismissed one is passed over for the next
        rows(row("com.example.first", 0), row("com.example.second", 1));
        got.clear();
        check_2020102301.check(activity, companion());
        awaitFinish();
        click(attention("Get com.example.first", "install", "ignore", "dismiss"), AlertDialog.BUTTON_NEUTRAL);
        got.clear();
        check_2020102301.check(activity, companion(), "", true);
        awaitFinish();
        assertEquals("[checked false, finish]", got.toString());
        attention("Get com.example.second", "install");
        // Index 2 is the third companion request in this test, the one made with debug true.
        assertEquals(1, backend.posted(COMPANION).get(2).getInt("debug"));
    }

    @Test
    public void shareCopiesTheLinkOrOpensItInTheBrowser() throws Exception {
        backend.answer(SHARE, "{\"code\":0,\"data\":{\"content\":\"https://share.example/invite\"}}");
        // The boolean form opens the chooser dialog. true adds debug 1 to the body, while false
        // leaves the debug field out.
        check_2020102501.check(activity, share(), true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Share to Friend", shadowOf(dialog).getTitle().toString());
        assertEquals("[Copy link, Browser]", Arrays.toString(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(0);
        awaitFinish();
        // The toast text really ends with a space, so the comparison includes it.
        await(() -> "copy success ".equals(ShadowToast.getTextOfLatestToast()));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://share.example/invite", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        JSONObject body = backend.posted(SHARE).get(0);
        assertEquals("copylink", body.getString("channel"));
        assertEquals(1, body.getInt("debug"));
        assertEquals("com.valvivia.orcas.sdk.bi", body.getString("app_package"));

        got.clear();
        check_2020102501.check(activity, share(), false);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        awaitFinish();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("https://share.example/invite", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("browser", backend.posted(SHARE).get(1).getString("channel"));
        assertFalse(backend.posted(SHARE).get(1).has("debug"));
        // A completed share reports only finish, with no onChecked call.
        assertEquals("[finish]", got.toString());
    }

    @Test
    public void theBrowserTakesHttpAndHttpsLinksOnly() throws Exception {
        backend.answer(SHARE, "{\"code\":0,\"data\":{\"content\":\"javascript:alert(1)\"}}");
        // The String form picks the channel directly, with no dialog. A javascript: link is
        // refused with a toast, and nothing is started.
        check_2020102501.check(activity, share(), "browser");
        awaitFinish();
        await(() -> "link error".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateThenCompanionAppsWithTheSamePathAndDebug() throws Exception {
        backend.answer(UPDATE, version(1, 0).toString());
        rows(row("com.example.companion", 0));
        File dir = Files.createTempDirectory("path").toFile();
        // The update check passes (version 1), then the companion check runs. Both bodies carry
        // debug 1, and the companion APK is saved in the same folder.
        aggregation_2020103001.deal_2020103002(activity, dir.getPath() + File.separator, true);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(1, backend.posted(UPDATE).get(0).getInt("debug"));
        assertEquals(1, backend.posted(COMPANION).get(0).getInt("debug"));
        attention("Get com.example.companion", "install", "ignore", "dismiss")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstallerStartedWith(new File(dir, "download.p.apk"));
    }

    @Test
    public void checksEndInOnErrorOnABadAnswer() throws Exception {
        // the answer, then what the update, companion and share checks call back
        String[][] cases = {
                {"{\"code\":1}", "[error, finish]", "[error, finish]", "[error, finish]"},
                {"{\"data\":{},\"rows\":[]}", "[error, finish]", "[error, finish]", "[error, finish]"},
                {"{\"code\":0}", "[error, finish]", "[error, finish]", "[error, finish]"},
                {null, "[error, finish]", "[error, finish]", "[error, finish]"}};
        for (String[] c : cases) {
            for (String path : new String[]{UPDATE, COMPANION, SHARE}) {
                if (c[0] == null) {
                    new File(backend.dir, path).delete();
                } else {
                    backend.answer(path, c[0]);
                }
            }
            got.clear();
            check_2020102401.check(activity, update());
            await(() -> got.toString().equals(c[1]));
            got.clear();
            check_2020102301.check(activity, companion());
            await(() -> got.toString().equals(c[2]));
            got.clear();
            check_2020102501.check(activity, share(), "copylink");
            await(() -> got.toString().equals(c[3]));
        }
        // None of the bad answers may open a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadTaskSavesTheUrlIntoTheFolderWithPercentProgress() throws Exception {
        // The "sub" folder does not exist yet, so the file appearing there shows the task creates
        // it.
        File dir = new File(Files.createTempDirectory("path").toFile(), "sub");
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMax(100);
        // The progress max is 100, so the task's progress is expected to end at exactly 100.
        new NetUtils.DownloadTask(dir.getPath() + File.separator, APK_URL, progress, false).execute();
        File file = new File(dir, "download.p.apk");
        // Waits for the whole file and the final progress value together, since either one can
        // land first.
        await(() -> file.length() == apk.length && progress.getProgress() == 100);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // the same download again replaces the file
        new NetUtils.DownloadTask(dir.getPath() + File.separator, APK_URL, progress, false).doInBackground();
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }
}
