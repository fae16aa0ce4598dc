/*
 * Reads the host app's package name, version name and version code, and checks whether another
 * package is installed, each through the Context and its PackageManager. It also hands an APK file
 * to the system installer and relaunches the app from its launch intent. Each method catches any
 * exception and logs it under the same tag followed by class_tag, so a caller never sees a throw
 * and gets the preset default or no action.
 */
package com.valvivia.orcas.sdk.bi.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Every getter returns a default ("" or 0, false) instead of throwing when the lookup fails.
 */
public class APPUtils {
    /**
     * Prefixed to each log message so lines from these methods can be told apart under the shared
     * tag.
     */
    final static String class_tag = "APPUtils";

    public static String getAppPackage(Context context) {
        String appPackage = "";
        try {
            appPackage = context.getPackageName();
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", class_tag + " getAppPackage：exception——" + e.getMessage());
        }
        return appPackage;
    }

    public static String getAppVersion(Context context) {
        String appVersion = "";
        try {
            // If the manifest sets no versionName, the field is null, and that null is returned
            // rather than the "" default.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", class_tag + " getAppVersion：exception——" + e.getMessage());
        }
        return appVersion;
    }

    public static int getAppVersionCode(Context context) {
        int appVersionCode = 0;
        try {
            // This reads the int versionCode field, so a returned 0 can mean either a failed
            // lookup or a manifest code of 0.
            appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", class_tag + " getAppVersionCode：exception——" + e.getMessage());
        }
        return appVersionCode;
    }

    public static boolean isApplicationAvilible(Context context, String packageName) {
        boolean avilible = false;
        try {
            // A package that is not installed, or not visible to this app, makes getPackageInfo
            // throw NameNotFoundException. That lands in the catch and leaves false, so the null
            // test only matters when the lookup succeeds.
            avilible = context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", class_tag + " isApplicationAvilible：exception——" + e.getMessage());
        }
        return avilible;
    }

    /**
     * From Android 7 (N) on a file:// URI is refused, so the APK goes through the FileProvider.
     */
    public static void startInstallN(Context context, File apk) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets startActivity work from a Context that is not an Activity, such as the
            // application.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must be the host package name plus ".fileprovider", matching a
                // provider declared by the host. If apk lies outside that provider's paths,
                // getUriForFile throws IllegalArgumentException, which is caught, and no installer
                // starts.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
                // Without the read grant, the installer could not open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
            // This MIME type is what routes the intent to the package installer.
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", class_tag + " startInstallN：exception——" + e.getMessage());
        }
    }

    public static void restartApplication(Context context) {
        try {
            // getLaunchIntentForPackage returns null when the package has no launchable activity.
            // addFlags then throws NullPointerException, which is caught and logged, so the
            // process is not killed.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // CLEAR_TASK only works together with NEW_TASK, and it drops the current task so the
            // launch activity starts on an empty stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            // This ends the current process right after the start is requested, so no code after
            // this call runs.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", class_tag + " restartApplication：exception——" + e.getMessage());
        }
    }
}
