/*
 * Asks a remote service which companion apps this host app should have and prompts the user to
 * download and install the first one that is missing. A public check call starts a worker thread
 * that posts device and app details as JSON and reads back a list of rows. For each row it skips
 * packages the user dismissed earlier, which are kept as a JSON array in shared preferences. It
 * stops at the first package that is not installed and posts an install dialog to the UI thread.
 * The dialog can download the file on another thread and hand it to the installer. Callers learn
 * the outcome through OnCallback, and every callback runs on the worker thread, not the UI thread.
 */
package com.valvivia.orcas.sdk.bi.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import com.valvivia.orcas.sdk.bi.common.APPUtils;
import com.valvivia.orcas.sdk.bi.common.NetUtils;
import com.valvivia.orcas.sdk.bi.common.OSUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class check_2020102301 {

    /**
     * Prefix for every log line written by this class, so its output can be filtered from other
     * log sources.
     */
    static final String class_tag = "check_2020102301";

    /**
     * Name of the private shared-preferences file that holds the dismissed-app list.
     */
    static final String storage_key = "lib-ro-bi";

    /**
     * Preference key whose value is a JSON array of objects, each holding one dismissed
     * "app_package". The check loop reads it to skip rows, and the dismiss button appends to it.
     */
    static final String storage_check_key = "check-2020102301";

    /**
     * All three hooks have empty bodies, so a caller overrides only the ones it needs. They are
     * called from the worker thread, so any UI work inside them must be posted to the main thread.
     */
    public static abstract class OnCallback {
        // false when a listed app is missing and the install prompt is shown
        public void onChecked(Boolean result) {
        }

        /**
         * Called after onChecked or onError at the end of each handled outcome, so it suits
         * cleanup that must run on both success and failure.
         */
        public void onFinish() {
        }

        /**
         * For a server reply that is rejected, the message is the reply's JSON text. For a non-200
         * status, the exception has no message. Otherwise it is the exception thrown during the
         * request or parsing.
         */
        public void onError(Exception e) {
        }
    }

    /**
     * Same as the four-argument form, with an empty path, which selects the app's internal files
     * directory for downloads, and with debug off.
     */
    public static void check(Context context, OnCallback callback) {
        try {
            check(context, callback, "", false);
        } catch (Exception e) {
            android.util.Log.d("【lib-ro-bi】", class_tag + " check：exception——" + e.getMessage());
        }
    }

    /**
     * A non-empty path is joined directly to the file name, so it must end with a separator.
     */
    public static void check(Context context, OnCallback callback, String path) {
        try {
            check(context, callback, path, false);
        } catch (Exception e) {
            android.util.Log.d("【lib-ro-bi】", class_tag + " check：exception——" + e.getMessage());
        }
    }

    /**
     * Returns at once. The try only covers creating and starting the thread; network and parsing
     * failures happen later and reach the caller through onError.
     */
    public static void check(Context context, OnCallback callback, String path, boolean debug) {
        try {
            new MyThread("check", context, callback, path, debug).start();
        } catch (Exception e) {
            android.util.Log.d("【lib-ro-bi】", class_tag + " check：exception——" + e.getMessage());
        }
    }


    /**
     * One-shot worker that does the request, parsing and dialog posting for a single check. Its
     * fields are set once in the constructor and are also read by the dialog listeners it creates.
     */
    private static class MyThread extends Thread {
        /**
         * Label used only in log messages; the public entry points always pass "check".
         */
        public String fun_tag;
        /**
         * Used for preferences, package lookups and dialogs, and cast to Activity to reach the UI
         * thread. A context that is not an Activity makes that cast throw, and the catch at the
         * end of run reports it through onError.
         */
        public Context context;
        public OnCallback callback;
        public String path = "";
        public boolean debug = false;

        public MyThread(String fun_tag, Context context, OnCallback callback, String path, boolean debug) {
            super();
            this.fun_tag = fun_tag;
            this.context = context;
            this.callback = callback;
            this.path = path;
            this.debug = debug;
        }

        /**
         * Each branch ends by reporting through the callback. The streams and the connection are
         * closed in nested finally blocks in reverse order of opening, so they are released even
         * on the early returns.
         */
        @Override
        public void run() {
            try {
                android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread start ");
                // Request body. Each value comes from a helper, and "debug" is only present when
                // the caller asked for it.
                JSONObject parameter = new JSONObject();
                parameter.put("app_package", APPUtils.getAppPackage(context));
                parameter.put("app_version", APPUtils.getAppVersion(context));
                parameter.put("phone", OSUtils.getPhone(context));
                parameter.put("os", OSUtils.getOs(context));
                parameter.put("language", OSUtils.getLanguage(context));
                parameter.put("zone", OSUtils.getZone(context));
                parameter.put("network", OSUtils.getNetwork(context));
                if (this.debug) {
                    parameter.put("debug", 1);
                }

                // Fixed endpoint. Both timeouts below are 5000 ms, so a server that never answers
                // or stalls mid-reply fails after about five seconds in that phase and ends in the
                // outer catch.
                URL url = new URL("http://report.analytics.example:30913/openapi/business/monitor/2020102301/monitor/2020102301");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // The body is written after connecting, and the request is completed by
                // getResponseCode below. The reply cannot be read before the body is written.
                connection.connect();
                try {
                    OutputStream outputStream = connection.getOutputStream();
                    try {
                        // Encoded as UTF-8 to match the charset declared in the Content-Type
                        // header.
                        outputStream.write(parameter.toString().getBytes("utf-8"));
                        // Any status other than 200 skips parsing and goes to the bare onError
                        // branch further down.
                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream responseIs = connection.getInputStream();
                            try {
                                ByteArrayOutputStream responseBaos = new ByteArrayOutputStream();
                                try {
                                    // Reads the whole reply in chunks of up to 1024 bytes until
                                    // read returns -1. For example, a 2500-byte body could arrive
                                    // as 1024 + 1024 + 452 bytes.
                                    byte[] buffer = new byte[1024];
                                    int length = 0;
                                    while ((length = responseIs.read(buffer)) != -1) {
                                        responseBaos.write(buffer, 0, length);
                                    }
                                    // Decoded with the platform default charset, which on Android
                                    // is UTF-8. A body that is not a JSON object throws here and
                                    // ends in the outer catch.
                                    JSONObject json = new JSONObject(responseBaos.toString());
                                    // Checking has and isNull first means a missing or null "code"
                                    // goes to the rejection branch instead of making getInt throw.
                                    if (json.has("code") && !json.isNull("code")) {
                                        if (json.getInt("code") == 0) {
                                            // Without "rows" the reply counts as rejected even
                                            // when the code is 0.
                                            if (json.has("rows")) {
                                                JSONArray jsonRows = json.getJSONArray("rows");
                                                // Starts true and only turns false when a missing,
                                                // not-dismissed app is found. An empty rows array
                                                // therefore reports true.
                                                Boolean allInstalled = true;
                                                // The label lets the inner loop over dismissed
                                                // entries skip straight to the next server row.
                                                rows:
                                                for (int i = 0; i < jsonRows.length(); i++) {
                                                    JSONObject jo = jsonRows.getJSONObject(i);

                                                    // Rows without "app_package" are passed over and do
                                                    // not affect the result.
                                                    if (jo.has("app_package")) {
                                                        // The stored list is read again for each row. If
                                                        // nothing was ever dismissed, the value is null and
                                                        // the row is checked directly.
                                                        SharedPreferences sp_ro = context.getSharedPreferences(storage_key, Context.MODE_PRIVATE);
                                                        String json_str = sp_ro.getString(storage_check_key, null);
                                                        if (json_str != null) {
                                                            // A stored value that is not a valid JSON array
                                                            // throws here, outside the per-entry try, and ends
                                                            // the whole check in the outer catch.
                                                            JSONArray ja = new JSONArray(json_str);
                                                            for (int j = 0; j < ja.length(); j++) {

                                                                // Entries that are not JSON objects make the cast
                                                                // fail. They are logged and skipped, and the
                                                                // remaining entries are still compared.
                                                                try {
                                                                    JSONObject j_object = (JSONObject) ja.get(j);
                                                                    if (j_object.has("app_package") && j_object.getString("app_package").equals(jo.getString("app_package"))) {
                                                                        // this app was dismissed earlier: go on to the next one
                                                                        continue rows;
                                                                    }
                                                                } catch (Exception e) {
                                                                    android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                                }
                                                            }
                                                        }

                                                        // Only here does a row change the outcome. The
                                                        // helper's verdict decides whether the package
                                                        // counts as present.
                                                        if (!APPUtils.isApplicationAvilible(context, jo.getString("app_package"))) {
                                                            // The dialog is built inside a Runnable posted to
                                                            // the UI thread because dialogs must be created
                                                            // there. The jo captured by the Runnable is the
                                                            // current row.
                                                            allInstalled = false;
                                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        // 提示框
                                                                        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                                                                        // A null listener only creates the button. Its real
                                                                        // click handler is attached after show, further
                                                                        // down.
                                                                        builder.setPositiveButton("install", null);
                                                                        // A row is optional when "is_force" is absent or 0;
                                                                        // any other value makes it forced. Forced rows get
                                                                        // no ignore or dismiss button. A non-numeric
                                                                        // "is_force" makes getInt throw, and the catch at
                                                                        // the end of this Runnable logs it with no dialog
                                                                        // shown.
                                                                        if (!jo.has("is_force") || jo.getInt("is_force") == 0) {
                                                                            // Ignore saves nothing, so the same app will be
                                                                            // offered again on the next check.
                                                                            builder.setNegativeButton("ignore", new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                }
                                                                            });
                                                                            // Dismiss stores the package so that later checks
                                                                            // skip this row through the labeled continue.
                                                                            builder.setNeutralButton("dismiss", new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    try {
                                                                                        // Read-modify-write of the stored array. A missing
                                                                                        // value starts a new array, then the new entry is
                                                                                        // appended and the whole array is written back.
                                                                                        JSONObject jo_dismissed = new JSONObject();
                                                                                        jo_dismissed.put("app_package", jo.getString("app_package"));
                                                                                        SharedPreferences sp_ro = context.getSharedPreferences(storage_key, Context.MODE_PRIVATE);
                                                                                        String json_str = sp_ro.getString(storage_check_key, null);

                                                                                        JSONArray ja = new JSONArray();
                                                                                        if (json_str != null) {
                                                                                            ja = new JSONArray(json_str);
                                                                                        }
                                                                                        ja.put(jo_dismissed);

                                                                                        SharedPreferences.Editor editor = sp_ro.edit();
                                                                                        editor.putString(storage_check_key, ja.toString());
                                                                                        // commit writes synchronously on the UI thread; its
                                                                                        // boolean result is not checked.
                                                                                        editor.commit();
                                                                                    } catch (Exception e) {
                                                                                        android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                        builder.setTitle("attention");
                                                                        // Without a "hint" the dialog shows only the title
                                                                        // and buttons.
                                                                        if (jo.has("hint")) {
                                                                            builder.setMessage(jo.getString("hint"));
                                                                        }
                                                                        final AlertDialog dialog = builder.create();
                                                                        // Buttons exist only after show, so getButton is
                                                                        // called after this line.
                                                                        dialog.show();
                                                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                                                                        // Uses the same condition as the button creation,
                                                                        // because the negative and neutral buttons do not
                                                                        // exist on a forced dialog and getButton would
                                                                        // return null for them.
                                                                        if (!jo.has("is_force") || jo.getInt("is_force") == 0) {
                                                                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                                                                            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
                                                                        }
                                                                        // With outside touches ignored and the back key
                                                                        // consumed below, the dialog can only be closed
                                                                        // through its buttons.
                                                                        dialog.setCanceledOnTouchOutside(false);
                                                                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {//keyCode = KeyEvent.KEYCODE_BACK
                                                                            @Override
                                                                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                                                if (keyCode == KeyEvent.KEYCODE_BACK) {//这里由于BACK按键的code == 4，所以直接return ture屏蔽了back建
                                                                                    return true;
                                                                                }
                                                                                return false;
                                                                            }
                                                                        });
                                                                        // Attaching the listener to the Button view instead
                                                                        // of through the builder skips the dialog's
                                                                        // automatic close on click. That lets a forced
                                                                        // dialog stay open after install is pressed.
                                                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                try {
                                                                                    String savePath;
                                                                                    // Comparing against the literal avoids calling a
                                                                                    // method on path. An empty path falls back to the
                                                                                    // app's internal files directory, with a trailing
                                                                                    // separator so the name can be appended.
                                                                                    if ("".equals(path)) {
                                                                                        savePath = context.getFilesDir() + File.separator;
                                                                                    }else{
                                                                                        savePath = path;
                                                                                    }
                                                                                    String uri = jo.getString("url");
                                                                                    // Keeps one character before the last dot plus the
                                                                                    // extension. For example, ".../app.apk" has its last
                                                                                    // dot after "app", so the substring starts at "p"
                                                                                    // and gives "download.p.apk". A url with no dot
                                                                                    // gives index -2, which throws, and the outer catch
                                                                                    // in this listener logs it.
                                                                                    String filename = "download." + uri.substring(uri.lastIndexOf(".") - 1, uri.length());
                                                                                    File file = new File(savePath + filename);
                                                                                    // Removing an earlier file makes the exists check
                                                                                    // after the download reflect only this attempt.
                                                                                    if(file.exists()){
                                                                                        file.delete();
                                                                                    }
                                                                                    // Progress bar from 0 to 100, handed to the download
                                                                                    // task. It is not cancelable, so the user waits
                                                                                    // until the worker dismisses it.
                                                                                    final ProgressDialog progressDialog = new ProgressDialog(context);
                                                                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                                                    progressDialog.setTitle("loading");
                                                                                    progressDialog.setMessage("please waiting ...");
                                                                                    progressDialog.setProgress(0);
                                                                                    progressDialog.setMax(100);
                                                                                    progressDialog.show();
                                                                                    progressDialog.setCancelable(false);
                                                                                    try {
                                                                                        // The download runs off the UI thread so the
                                                                                        // progress dialog can keep drawing while the file
                                                                                        // arrives.
                                                                                        Thread thread = new Thread() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                NetUtils.DownloadTask task = null;
                                                                                                try {
                                                                                                    task = new NetUtils.DownloadTask(savePath, uri, progressDialog, false);
                                                                                                    // Called directly on this thread, so the lines after
                                                                                                    // it run only once the task returns.
                                                                                                    task.doInBackground();
                                                                                                    // Builds the same name as the click handler did, so
                                                                                                    // the exists check looks at the location that was
                                                                                                    // cleared before the download.
                                                                                                    String filename = "download." + uri.substring(uri.lastIndexOf(".") - 1, uri.length());
                                                                                                    File file = new File(savePath + filename);
                                                                                                    if (file.exists()) {
                                                                                                        android.util.Log.d("【lib-ro-bi】", "length:" + file.length());
                                                                                                        // Reached only when a file is present after the task
                                                                                                        // returns. Otherwise nothing is installed and the
                                                                                                        // code goes straight to the finally.
                                                                                                        APPUtils.startInstallN(context, file);
                                                                                                    }
                                                                                                } catch (Exception e) {
                                                                                                    android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                                                                } finally {
                                                                                                    try {
                                                                                                        progressDialog.dismiss();
                                                                                                        // For forced rows only, a second dialog posted to
                                                                                                        // the UI thread asks for a restart. It appears even
                                                                                                        // if the download failed.
                                                                                                        if (jo.has("is_force") && jo.getInt("is_force") != 0) {
                                                                                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                                                                                public void run() {
                                                                                                                    try {
                                                                                                                        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                                                                                                                        builder.setPositiveButton("restart", null);
                                                                                                                        builder.setTitle("attention");
                                                                                                                        builder.setMessage("restart after installed app");
                                                                                                                        final AlertDialog dialog = builder.create();
                                                                                                                        dialog.show();
                                                                                                                        // Back is not blocked here, unlike the install
                                                                                                                        // dialog, but outside touches are ignored.
                                                                                                                        dialog.setCanceledOnTouchOutside(false);
                                                                                                                        // Set after show for the same reason as the install
                                                                                                                        // button, so a click restarts the app without first
                                                                                                                        // closing this dialog.
                                                                                                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                                                                                                            @Override
                                                                                                                            public void onClick(View v) {
                                                                                                                                try {
                                                                                                                                    APPUtils.restartApplication(context);
                                                                                                                                } catch (Exception e) {
                                                                                                                                    android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                                                                                                }
                                                                                                                            }
                                                                                                                        });
                                                                                                                    } catch (Exception e) {
                                                                                                                        android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                                                                                    }
                                                                                                                }
                                                                                                            });
                                                                                                        }
                                                                                                    } catch (Exception e) {
                                                                                                        android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                                                                    }
                                                                                                }
                                                                                            }

                                                                                        };
                                                                                        // Returns at once. Any download error is handled
                                                                                        // inside the thread, and this catch only covers
                                                                                        // starting it.
                                                                                        thread.start();
                                                                                    } catch (Exception e) {
                                                                                        android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                                                    }
                                                                                    // Optional dialogs close once the download starts.
                                                                                    // Forced ones stay showing, and the restart prompt
                                                                                    // appears above them when the download ends.
                                                                                    if (!jo.has("is_force") || jo.getInt("is_force") == 0) {
                                                                                        dialog.dismiss();
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                                                }
                                                                            }
                                                                        });
                                                                    } catch (Exception e) {
                                                                        android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                                    }
                                                                }
                                                            });
                                                            // Stops at the first missing app, so at most one
                                                            // install dialog appears per check. For rows A
                                                            // installed, B missing and C missing, only B is
                                                            // offered, C is never looked at, and the result is
                                                            // false.
                                                            break;
                                                        }
                                                    }
                                                }

                                                // Runs right after the dialog is posted, without
                                                // waiting for the user's choice. A false result only
                                                // means a prompt was shown.
                                                try {
                                                    // Each callback call has its own try, so a throwing
                                                    // handler is only logged and the remaining steps
                                                    // still run.
                                                    callback.onChecked(allInstalled);
                                                } catch (Exception e) {
                                                    android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                } finally {
                                                    try {
                                                        callback.onFinish();
                                                    } catch (Exception e) {
                                                        android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                    }
                                                }
                                            } else {
                                                // Code 0 but no "rows": the full reply text is both
                                                // logged and passed to onError.
                                                android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + json.toString());
                                                try {
                                                    callback.onError(new Exception(json.toString()));
                                                } catch (Exception e) {
                                                    android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                } finally {
                                                    try {
                                                        callback.onFinish();
                                                    } catch (Exception e) {
                                                        android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                    }
                                                }
                                                // The return still passes through the finally blocks
                                                // below, which close both streams and disconnect.
                                                // Only the final "thread end" log line is skipped.
                                                return;
                                            }
                                        } else {
                                            // Non-zero code: reported with the full reply text,
                                            // like the missing-rows case.
                                            android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + json.toString());
                                            try {
                                                callback.onError(new Exception(json.toString()));
                                            } catch (Exception e) {
                                                android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                            } finally {
                                                try {
                                                    callback.onFinish();
                                                } catch (Exception e) {
                                                    android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                }
                                            }
                                            return;
                                        }
                                    } else {
                                        // Missing or null "code" is handled the same way as a
                                        // non-zero one.
                                        android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + json.toString());
                                        try {
                                            callback.onError(new Exception(json.toString()));
                                        } catch (Exception e) {
                                            android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                        } finally {
                                            try {
                                                callback.onFinish();
                                            } catch (Exception e) {
                                                android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                            }
                                        }
                                        return;
                                    }
                                } finally {
                                    // Closed first because it was opened last; the input stream
                                    // and output stream follow, then the connection.
                                    responseBaos.close();
                                }
                            } finally {
                                responseIs.close();
                            }
                        } else {
                            try {
                                // Non-200 status: the exception carries no message and the reply
                                // body is not read.
                                callback.onError(new Exception());
                            } catch (Exception e) {
                                android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                            } finally {
                                try {
                                    callback.onFinish();
                                } catch (Exception e) {
                                    android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                }
                            }
                        }
                    } finally {
                        outputStream.close();
                    }
                } finally {
                    // Runs on every path out of the request, including exceptions, before the
                    // outer catch reports them.
                    connection.disconnect();
                }
                // Logged after success or a non-200 status. The early returns for rejected replies
                // skip this line.
                android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread end ");
            } catch (Exception e) {
                // Catches anything not handled above, such as a timeout, unreadable JSON, a stored
                // list that fails to parse or a non-Activity context, and reports it as onError
                // followed by onFinish.
                android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                try {
                    callback.onError(e);
                } catch (Exception e2) {
                    android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e2.getMessage());
                } finally {
                    try {
                        callback.onFinish();
                    } catch (Exception e2) {
                        android.util.Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e2.getMessage());
                    }
                }
            }
        }
    }
}
