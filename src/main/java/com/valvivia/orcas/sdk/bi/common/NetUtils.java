/*
 * Reports the device's connectivity and carrier details, and downloads a file to storage in the
 * background. getNetworkState turns the current connection into one of the NETWORK_ codes,
 * checking Wi-Fi before the cellular type. isNetConnected and isWifiConnected give yes/no answers
 * from the active network only. OSUtils combines these checks into its network string.
 * DownloadTask streams a URL to a file on the AsyncTask worker thread and feeds percentage
 * progress to a ProgressDialog on the UI thread.
 */
package com.valvivia.orcas.sdk.bi.common;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {
    final static String class_tag = "NetUtils";

    /**
     * Codes returned by getNetworkState; OSUtils prints the bare number, so changing a value
     * changes the reported string.
     */
    public final static int NETWORK_NONE = 0;
    public final static int NETWORK_WIFI = 1;
    public final static int NETWORK_2G = 2;
    public final static int NETWORK_3G = 3;
    public final static int NETWORK_4G = 4;
    public final static int NETWORK_MOBILE = 5;

    /**
     * Returns the SIM provider's name as reported by TelephonyManager; OSUtils appends it after
     * the network code.
     */
    public static String getOperatorName(Context context) {
        //运营商
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        //运营商名称
        return telephonyManager.getSimOperatorName();
    }

    /**
     * Checks run in a fixed order. No manager, or no available active network, gives NETWORK_NONE.
     * A Wi-Fi network that is connected or still connecting then gives NETWORK_WIFI, even if
     * another network is the active one. Only after that is the cellular type read.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return NETWORK_NONE;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable()) {
            return NETWORK_NONE;
        }
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null) {
            NetworkInfo.State wifiState = wifiNetworkInfo.getState();
            if (wifiState != null) {
                //判断WIFI是否已连接
                if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
                    return NETWORK_WIFI;
                }
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE the cellular type is never read, so a working mobile connection
        // is reported as NETWORK_NONE.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return NETWORK_NONE;
        }
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS://2G
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS://3G
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE://4G
                return NETWORK_4G;
            // Any type not listed above, including an unknown type, falls back to the generic
            // NETWORK_MOBILE.
            default:
                return NETWORK_MOBILE;
        }
    }

    /**
     * True only when the active network reports isConnected and its state is CONNECTED; a network
     * that is still connecting counts as not connected.
     */
    public static boolean isNetConnected(Context context) {
        boolean flag = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo network = cm.getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                if (network.getState() == NetworkInfo.State.CONNECTED) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Ethernet counts as Wi-Fi here. Unlike getNetworkState, only the active network is examined
     * and a CONNECTING state is not enough, so the two methods can disagree. The method is
     * synchronized on the NetUtils class.
     */
    public synchronized static boolean isWifiConnected(Context context) {
        boolean flag = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                int netType = info.getType();
                if (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_ETHERNET) {
                    flag = info.isConnected();
                }
            }
        }
        return flag;
    }

    /**
     * Streams a URL to a file and reports progress through publishProgress. The result is always
     * null and exceptions only print a stack trace, so the caller gets no success or failure
     * signal.
     */
    public static class DownloadTask extends AsyncTask<Object, Integer, Void> {
        private String uri;
        private String savePath;
        private ProgressDialog dialog;
        private boolean interceptFlag;

        public DownloadTask(String savePath, String uri, ProgressDialog dialog, boolean interceptFlag) {
            this.savePath = savePath;
            this.uri = uri;
            this.dialog = dialog;
            this.interceptFlag = interceptFlag;
        }

        @Override
        public Void doInBackground(Object... params) {
            // The name keeps one character before the last dot plus the extension: for
            // .../pic0.jpg the substring starts at the 0, so fileName becomes download.0.jpg.
            String fileName = "download." + uri.substring(uri.lastIndexOf(".") - 1, uri.length()); //0.jpg
            try {
                URL url = new URL(uri);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                try {
                    int length = connection.getContentLength(); //获取文件大小
                    InputStream is = connection.getInputStream();
                    try {
                        // When storage is mounted, the name is prefixed with savePath by plain
                        // concatenation, so savePath needs a trailing separator; otherwise the
                        // bare relative name is used.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//如果目录不存在，创建目录
                            File saveDir = new File(savePath);
                            if (!saveDir.exists()) {
                                saveDir.mkdirs();
                            }
                            fileName = savePath + fileName;
                        }
                        // 更新文件
                        File file = new File(fileName);
                        file.deleteOnExit();
                        // A file already there is replaced, not added to.
                        FileOutputStream fos = new FileOutputStream(file, false);
                        try {
                            int read;
                            byte[] byteData = new byte[1024];
                            int readLength = 0;
                            // interceptFlag stops the download after the first written chunk
                            do {
                                // read returns -1 at end of stream, so the break fires before an
                                // empty write or a progress update.
                                read = is.read(byteData);
                                if (read <= 0) {
                                    break;
                                }
                                readLength += read;
                                // The percentage comes from the bytes read so far over the
                                // Content-Length. For example, 512 of 2048 bytes gives 25. With no
                                // Content-Length no progress is published.
                                if (length > 0) {
                                    publishProgress((int) ((float) readLength / length * 100.0f));
                                }
                                fos.write(byteData, 0, read);
                            } while (!interceptFlag);
                            fos.flush();
                        } catch (Exception e) {
                            // a download broken off leaves no partial file for the caller to install
                            file.delete();
                            // Rethrown after the partial file is removed. The finally blocks still
                            // close the file, then the stream, then the connection, and the outer
                            // catch only prints the exception.
                            throw e;
                        } finally {
                            fos.close();
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread with the value passed to publishProgress; if dialog is null the
         * resulting exception is logged and dropped.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                dialog.setProgress(values[0]);
            } catch (Exception e) {
                Log.d("【lib-ro-bi】", "NetUtils：exception——" + e.getMessage());
            }
        }
    }
}
