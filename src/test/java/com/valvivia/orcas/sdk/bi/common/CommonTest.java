/*
 * Robolectric tests for the SDK's common helpers: the app, device, locale, time-zone and network
 * facts that requests carry, the hand-off of a downloaded APK to the installer, and the app
 * restart. Shadows of the connectivity, telephony and package managers are set up before each
 * helper is read, so each assertion depends on the state arranged just above it. The public
 * registerLauncher is shared with other tests that need the host's launcher activity to resolve.
 */
package com.valvivia.orcas.sdk.bi.common;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    /**
     * The one application Robolectric builds for each test; every system service and shadow below
     * comes from it, so state set through one helper is seen by the others.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Makes a network of the given type the active one, in the given state;
     * ShadowNetworkInfo.newInstance takes detailed state, type, subtype 0, available true, then
     * state, and the detailed state is matched to the coarse one so either reading agrees.
     */
    private void activeNetwork(int type, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
        shadowOf(cm).setActiveNetworkInfo(info);
        // Also registered by type, so a helper that looks up a network by type sees the same info
        // as one that reads the active network.
        shadowOf(cm).setNetworkInfo(type, info);
    }

    @Test
    public void deviceAndAppFactsAsTheRequestsReadThem() {
        // Defaults are process-wide and the language and zone assertions below read them;
        // Asia/Shanghai, for example, gives the short name CST followed by the ID.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperatorName("Operator");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.companion";
        // Installs a second package so the installed-app check has one hit and one miss.
        shadowOf(app.getPackageManager()).installPackage(other);

        // Package, version name and version code come from the test build's own manifest.
        assertEquals("com.valvivia.orcas.sdk.bi", APPUtils.getAppPackage(app));
        assertEquals("1.0", APPUtils.getAppVersion(app));
        assertEquals(1, APPUtils.getAppVersionCode(app));
        assertTrue(APPUtils.isApplicationAvilible(app, "com.example.companion"));
        assertFalse(APPUtils.isApplicationAvilible(app, "com.example.missing"));
        assertEquals(Build.BRAND + " " + Build.MODEL, OSUtils.getPhone(app));
        assertEquals("android " + Build.VERSION.RELEASE, OSUtils.getOs(app));
        assertEquals("zh_CN", OSUtils.getLanguage(app));
        assertEquals("CST Asia/Shanghai", OSUtils.getZone(app));

        activeNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        assertTrue(NetUtils.isNetConnected(app));
        assertFalse(NetUtils.isWifiConnected(app));
        assertEquals("Operator", NetUtils.getOperatorName(app));
        // without READ_PHONE_STATE a cellular network reads as NETWORK_NONE
        assertEquals("0 Operator", OSUtils.getNetwork(app));
        // Granting the permission changes only the cellular branch: the next reading resolves LTE
        // to NETWORK_4G, and the network string becomes "4 Operator".
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(NetUtils.NETWORK_4G, NetUtils.getNetworkState(app));
        assertEquals("4 Operator", OSUtils.getNetwork(app));

        // Wi-Fi reads as plain "wifi" with no operator after it, and a disconnected active network
        // reads as "none".
        activeNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertEquals(NetUtils.NETWORK_WIFI, NetUtils.getNetworkState(app));
        assertEquals("wifi", OSUtils.getNetwork(app));

        activeNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        assertEquals("none", OSUtils.getNetwork(app));
    }

    @Test
    public void startInstallNHandsTheApkToTheInstallerThroughTheFileProvider() throws Exception {
        File apk = new File(app.getFilesDir(), "download.p.apk");
        // Five bytes are written and then read back through the content URI, which shows the
        // provider serves this very file.
        byte[] bytes = {'P', 'K', 3, 4, 42};
        Files.write(apk.toPath(), bytes);

        APPUtils.startInstallN(app, apk);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals("content", started.getData().getScheme());
        assertEquals("com.valvivia.orcas.sdk.bi.fileprovider", started.getData().getAuthority());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(started.getData())) {
            // One byte larger than the file, so a single read that returns exactly bytes.length
            // shows the stream holds the whole file and nothing more.
            byte[] read = new byte[bytes.length + 1];
            assertEquals(bytes.length, in.read(read));
            assertArrayEquals(bytes, java.util.Arrays.copyOf(read, bytes.length));
        }
    }

    /** Plays the host app: its launcher activity, as the app's manifest would declare it. */
    public static ComponentName registerLauncher(Context context) {
        // Other test classes call this with their own context; the MAIN/LAUNCHER filter is what
        // lets a launch-intent lookup for the package resolve to this activity.
        ComponentName launcher = new ComponentName(context, "com.example.host.MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    @Test
    public void restartApplicationStartsTheAppsLaunchActivityOnAClearedTask() {
        ComponentName launcher = registerLauncher(app);

        APPUtils.restartApplication(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        // CLEAR_TASK makes the restart replace the existing task instead of stacking a second
        // launcher activity on top of it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
