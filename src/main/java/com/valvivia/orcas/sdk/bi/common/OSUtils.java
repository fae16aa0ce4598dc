/*
 * Builds short descriptive strings about the device for reporting: brand and model, Android
 * release, locale, time zone and network. Each getter catches any exception, logs it and then
 * returns an empty string.
 */
package com.valvivia.orcas.sdk.bi.common;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Locale;
import java.util.TimeZone;

public class OSUtils {
    final static String class_tag = "OSUtils";

    public static String getPhone(Context context) {
        String phone = "";
        try {
            phone = Build.BRAND + " " + Build.MODEL;
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", "OSUtils getPhone：exception——" + e.getMessage());
        }
        return phone;
    }

    public static String getOs(Context context) {
        String os = "";
        try {
            os = "android " + Build.VERSION.RELEASE;
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", "OSUtils getOs：exception——" + e.getMessage());
        }
        return os;
    }

    public static String getLanguage(Context context) {
        String language = "";
        try {
            // Joins the language and country codes, so en and US give en_US; a locale without a
            // country gives a trailing underscore, such as en_.
            language = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", "OSUtils getLanguage：exception——" + e.getMessage());
        }
        return language;
    }

    public static String getZone(Context context) {
        String zone = "";
        try {
            TimeZone timeZone = TimeZone.getDefault();
            // Gives the standard-time short name followed by the zone ID, for example CET
            // Europe/Berlin.
            zone = timeZone.getDisplayName(false, TimeZone.SHORT) + " " + timeZone.getID();
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", "OSUtils getZone：exception——" + e.getMessage());
        }
        return zone;
    }

    public static String getNetwork(Context context) {
        String network = "";
        try {
            // Wi-Fi or Ethernet is checked first. Otherwise a connected network gives the numeric
            // NETWORK_ code and the operator name, such as 4 followed by the SIM operator name on
            // LTE. No connection gives none.
            if (NetUtils.isWifiConnected(context)) {
                network = "wifi";
            } else if (NetUtils.isNetConnected(context)) {
                network = NetUtils.getNetworkState(context) + " " + NetUtils.getOperatorName(context);
            } else {
                network = "none";
            }
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", "OSUtils getNetwork：exception——" + e.getMessage());
        }
        return network;
    }
}
