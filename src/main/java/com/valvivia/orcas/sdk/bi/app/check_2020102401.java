/*
 * Asks a remote endpoint whether a newer build of the host app exists and, if so, offers it in a
 * dialog that downloads and installs the package. Each check call starts a MyThread, which posts
 * app and device details as JSON, checks the reply's code and data fields, and compares
 * data.version_code with the installed version code and with a version the user dismissed earlier,
 * kept in SharedPreferences. Dialogs are built on the UI thread through the Activity that the
 * context must be, and the download runs on a further thread before the installer starts. Results
 * reach the caller through OnCallback on the worker thread, and each outcome ends with onFinish.
 */
package com.valvivia.orcas.sdk.bi.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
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

import org.json.JSONObject;

//each call starts its own check thread, so concurrent calls can show the update dialog more than once
public class check_2020102401 {

    /**
     * Prefix for every log line written by this class, followed by the tag of the running
     * function.
     */
    static final String class_tag = "check_2020102401";
    /**
     * Name of the private SharedPreferences file that holds the dismissed update version.
     */
    static final String storage_key = "lib-ro-bi";
    /**
     * Key for the version_code the user chose to dismiss; when absent it reads as -1, so any
     * server version above the installed one is offered.
     */
    static final String storage_check_key = "check-2020102401";

    /**
     * Hooks with empty bodies, so callers override only the ones they need; all of them are called
     * on the check thread, not the UI thread, so UI work inside them has to be posted to the main
     * thread. Every call is wrapped in its own try/catch, so a hook that throws is logged and
     * never stops onFinish from running.
     */
    public static abstract class OnCallback {
        public void onChecked(Boolean passed) {}
        public void onError(Exception e) {}
        public void onFinish() {}
    }
    /**
     * Uses an empty path, which makes the download go to the app's files directory, and turns
     * debug off.
     */
    public static void check(Context context, OnCallback callback) {
        try {
            check(context, callback, "", false);
        }catch (Exception e) {
            Log.d("【lib-ro-bi】",(class_tag + " check"+"：exception——"+ e.getMessage()));
        }
    }
    /**
     * A non-empty path is used as a download directory by plain string joining, so it must end
     * with a file separator.
     */
    public static void check(Context context, OnCallback callback, String path) {
        try {
            check(context, callback, path, false);
        }catch (Exception e) {
            Log.d("【lib-ro-bi】",(class_tag + " check"+"：exception——"+ e.getMessage()));
        }
    }
    /**
     * Returns as soon as the thread is started; the result arrives only through the callback.
     */
    public static void check(Context context, OnCallback callback, String path, boolean debug) {
        try {
            new MyThread("check", context, callback, path, debug).start();
        }catch (Exception e) {
            Log.d("【lib-ro-bi】",(class_tag + " check"+"：exception——"+ e.getMessage()));
        }
    }
    /**
     * Holds the call arguments so that the network request, response parsing and dialog setup all
     * run off the caller's thread.
     */
    private static class MyThread extends Thread {
        /**
         * Only used to label log lines.
         */
        public String fun_tag;
        public Context context;
        public OnCallback callback;
        public String path = "";
        public boolean debug = false;
        public MyThread(String fun_tag, Context context, OnCallback callback, String path, boolean debug) {
            this.fun_tag = fun_tag;
            this.context = context;
            this.callback = callback;
            this.path = path;
            this.debug = debug;
        }
        /**
         * On any exception that escapes the request or the parsing, including a context that is
         * not an Activity when an update is offered, the outer catch calls onError and then
         * onFinish. A null callback makes each hook call throw, and that exception is caught and
         * logged.
         */
        @Override
        public void run() {
            try {
                Log.d("【lib-ro-bi】",(class_tag + " " + fun_tag + "：thread start "));
                // Request body of app and device details, collected through APPUtils and OSUtils.
                JSONObject params = new JSONObject();
                params.put("app_package", APPUtils.getAppPackage(context));
                params.put("app_version", APPUtils.getAppVersion(context));
                params.put("phone", OSUtils.getPhone(context));
                params.put("os", OSUtils.getOs(context));
                params.put("language", OSUtils.getLanguage(context));
                params.put("zone", OSUtils.getZone(context));
                params.put("network", OSUtils.getNetwork(context));
                // The debug field is sent only when it is true; otherwise it is left out rather
                // than sent as 0.
                if(debug)params.put("debug", 1);
                //request
                URL url = new URL("http://report.monitor.example:30913/openapi/business/monitor/2020102401/monitor/2020102401");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                // Both the connect and the read time out after 5000 ms; a timeout throws and ends
                // in the outer catch with onError and onFinish.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                try {
                    OutputStream outputStream = connection.getOutputStream();
                    try {
                        // The body is written before getResponseCode(), which sends the request
                        // and waits for the reply.
                        outputStream.write(params.toString().getBytes("utf-8"));
                        // Any status other than 200 is reported as an error without a message and
                        // never read as JSON.
                        if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                            try {
                                callback.onError(new Exception());
                            }catch (Exception ee) {
                                Log.d("【lib-ro-bi】",(class_tag + " " + fun_tag + "：exception——"+ ee.getMessage()));
                            }
                            try {
                                callback.onFinish();
                            }catch (Exception ee) {
                                Log.d("【lib-ro-bi】",(class_tag + " " + fun_tag + "：exception——"+ ee.getMessage()));
                            }
                        }else{
                            // The nested finally blocks close the input, the buffer, the output
                            // and the connection in that order, including on the early returns
                            // below.
                            InputStream inputStream = connection.getInputStream();
                            try {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                try {
                                    //read the response body
                                    byte[] buf = new byte[1024];
                                    int bytesRead = 0;
                                    // Reads in 1024-byte chunks until read() returns -1 at the end
                                    // of the stream.
                                    while ((bytesRead = inputStream.read(buf)) != -1) {
                                        bos.write(buf, 0, bytesRead);
                                    }
                                    // toString() decodes with the platform's default charset; a
                                    // body that is not a JSON object throws and ends in the outer
                                    // catch.
                                    JSONObject result = new JSONObject(bos.toString());
                                    // A reply is accepted only if it has a non-null code equal to
                                    // 0 and a data field; each failed test reports the whole reply
                                    // as the error message.
                                    if (!result.has("code") || result.isNull("code")) {
                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + result.toString());
                                        try {
                                            callback.onError(new Exception(result.toString()));
                                        } catch (Exception ee) {
                                            Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：exception——" + ee.getMessage()));
                                        }
                                        try {
                                            callback.onFinish();
                                        } catch (Exception ee) {
                                            Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：exception——" + ee.getMessage()));
                                        }
                                        // Returning here skips the "thread end" log, but the
                                        // finally blocks still run.
                                        return;
                                    }
                                    // getInt throws if code is not numeric, which ends in the
                                    // outer catch instead of this branch.
                                    if (result.getInt("code") != 0) {
                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + result.toString());
                                        try {
                                            callback.onError(new Exception(result.toString()));
                                        } catch (Exception ee) {
                                            Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：exception——" + ee.getMessage()));
                                        }
                                        try {
                                            callback.onFinish();
                                        } catch (Exception ee) {
                                            Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：exception——" + ee.getMessage()));
                                        }
                                        return;
                                    }
                                    if (!result.has("data")) {
                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + result.toString());
                                        try {
                                            callback.onError(new Exception(result.toString()));
                                        } catch (Exception ee) {
                                            Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：exception——" + ee.getMessage()));
                                        }
                                        try {
                                            callback.onFinish();
                                        } catch (Exception ee) {
                                            Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：exception——" + ee.getMessage()));
                                        }
                                        return;
                                    }
                                    // Stays true unless an update dialog is scheduled, so a reply
                                    // without version_code counts as passed.
                                    Boolean passed = true;
                                    JSONObject data = result.getJSONObject("data");
                                    if(data.has("version_code")) {
                                        //a version the user chose to dismiss is not offered again
                                        Integer dismissedVersion = context.getSharedPreferences(storage_key, Context.MODE_PRIVATE).getInt(storage_check_key, -1);
                                        // The offer needs a version above both the dismissed one
                                        // and the installed one; for example, server 12, dismissed
                                        // 12 and installed 10 gives no dialog, while server 13
                                        // gives one.
                                        if(data.getInt("version_code") > dismissedVersion && data.getInt("version_code") > APPUtils.getAppVersionCode(context)) {
                                            passed = false;
                                            ((Activity) context).runOnUiThread(new Runnable() {public void run() {
                                                try {
                                                    // The dialog is built on the UI thread because
                                                    // AlertDialog has to be created and shown there.
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                                                    // A null listener here only creates the button; its
                                                    // real click handler is set after show() so that
                                                    // clicking it does not close the dialog.
                                                    builder.setPositiveButton("update", null);
                                                    // An is_force that is missing or 0 makes the update
                                                    // optional and adds the ignore and dismiss buttons;
                                                    // any other value offers the update button alone.
                                                    if (!data.has("is_force") || data.getInt("is_force") == 0) {
                                                        builder.setNegativeButton("ignore", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) { }
                                                        });
                                                        // Ignore only closes the dialog, so the same version
                                                        // is offered again on the next check; dismiss also
                                                        // stores the version so it is offered only once a
                                                        // higher one appears.
                                                        builder.setNeutralButton("dismiss", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                try {
                                                                    SharedPreferences.Editor editor = context.getSharedPreferences(storage_key, Context.MODE_PRIVATE).edit();
                                                                    editor.putInt(storage_check_key, data.getInt("version_code"));
                                                                    // commit() writes synchronously and its boolean
                                                                    // result is not checked.
                                                                    editor.commit();
                                                                } catch (Exception e) {
                                                                    Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：thread exception——" + e.getMessage()));
                                                                }
                                                            }
                                                        });
                                                    }
                                                    builder.setTitle("attention");
                                                    // Without a hint the dialog shows only its title.
                                                    if (data.has("hint")) {
                                                        builder.setMessage(data.getString("hint"));
                                                    }
                                                    AlertDialog alertDialog = builder.create();
                                                    alertDialog.show();
                                                    // getButton returns the buttons only after show(),
                                                    // so the text colours are set here rather than on
                                                    // the builder.
                                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                                                    if (!data.has("is_force") || data.getInt("is_force") == 0) {
                                                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                                                        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
                                                    }
                                                    // With outside touches off and back swallowed, the
                                                    // dialog closes only through its buttons.
                                                    alertDialog.setCanceledOnTouchOutside(false);
                                                    //swallow the back key so the dialog stays open
                                                    alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                                return true;
                                                            } else {
                                                                return false;
                                                            }
                                                        }
                                                    });
                                                    // Replacing the button's View listener after show()
                                                    // removes AlertDialog's automatic dismiss, so the
                                                    // forced dialog stays open until the code below
                                                    // decides to close it.
                                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                // An empty path falls back to the app's files
                                                                // directory with a trailing separator.
                                                                String savePath = !"".equals(path) ? path : context.getFilesDir() + File.separator;
                                                                String url = data.getString("apk_url");
                                                                // The same derivation is repeated after the download
                                                                // so that both places point to one file; a URL with
                                                                // no dot, or with its last dot at index 0, makes
                                                                // substring throw, which is logged by the catch
                                                                // below.
                                                                String filename = "download." + url.substring(url.lastIndexOf(".") - 1, url.length());
                                                                File file = new File(savePath + filename);
                                                                // Deleting any earlier file first keeps a stale
                                                                // download from passing the exists() check that
                                                                // gates the install.
                                                                if (file.exists()) {
                                                                    file.delete();
                                                                }
                                                                // The bar is set to run from 0 to 100 and is handed
                                                                // to the download task.
                                                                final ProgressDialog progressDialog = new ProgressDialog(context);
                                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                                progressDialog.setTitle("loading");
                                                                progressDialog.setMessage("please waiting ...");
                                                                progressDialog.setProgress(0);
                                                                progressDialog.setMax(100);
                                                                progressDialog.show();
                                                                // Not cancelable, so the user cannot back out while
                                                                // the download runs.
                                                                progressDialog.setCancelable(false);
                                                                try {
                                                                    // The download runs on its own thread because
                                                                    // doInBackground is called directly and blocks until
                                                                    // it returns.
                                                                    new Thread() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                new NetUtils.DownloadTask(savePath, url, progressDialog, false).doInBackground();
                                                                                String filename = "download." + url.substring(url.lastIndexOf(".") - 1, url.length());
                                                                                File file = new File(savePath + filename);
                                                                                // The installer is started only if a file with the
                                                                                // derived name exists once the download returns.
                                                                                if (file.exists()) {
                                                                                    APPUtils.startInstallN(context, file);
                                                                                }
                                                                            } catch (Exception e) {
                                                                                Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：exception——" + e.getMessage()));
                                                                            } finally {
                                                                                try {
                                                                                    // Runs whether the download succeeded or threw, so
                                                                                    // the progress dialog never stays on screen.
                                                                                    progressDialog.dismiss();
                                                                                    //forced updates ask for a restart once the install was started
                                                                                    if (data.has("is_force") && data.getInt("is_force") != 0) {
                                                                                        ((Activity)context).runOnUiThread(new Runnable() {
                                                                                            public void run() {
                                                                                                try {
                                                                                                    // Offered only for forced updates, after the install
                                                                                                    // attempt, and built on the UI thread because this
                                                                                                    // code runs on the download thread.
                                                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                                                                                                    builder.setPositiveButton("restart", null);
                                                                                                    builder.setTitle("attention");
                                                                                                    builder.setMessage("restart after installed app");
                                                                                                    AlertDialog alertDialog = builder.create();
                                                                                                    alertDialog.show();

                                                                                                    // Like the update dialog, outside touches and back
                                                                                                    // are ignored, so the restart button is the only way
                                                                                                    // on.
                                                                                                    alertDialog.setCanceledOnTouchOutside(false);
                                                                                                    alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                                                                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                                                                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                                                                                return true;
                                                                                                            } else {
                                                                                                                return false;
                                                                                                            }
                                                                                                        }
                                                                                                    });

                                                                                                    // Set after show() so that clicking restart does not
                                                                                                    // close the dialog before restartApplication runs.
                                                                                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                                                                                        @Override
                                                                                                        public void onClick(View v) {
                                                                                                            try {
                                                                                                                APPUtils.restartApplication(context);
                                                                                                            } catch (Exception e) {
                                                                                                                Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：exception——" + e.getMessage()));
                                                                                                            }
                                                                                                        }
                                                                                                    });
                                                                                                } catch (Exception e) {
                                                                                                    Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：exception——" + e.getMessage()));
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：exception——" + e.getMessage()));
                                                                                }
                                                                            }
                                                                        }
                                                                    }.start();
                                                                } catch (Exception e) {
                                                                    Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：exception——" + e.getMessage()));
                                                                }
                                                                // Optional updates close the offer at once; a forced
                                                                // offer stays open behind the progress and restart
                                                                // dialogs.
                                                                if (!data.has("is_force") || data.getInt("is_force") == 0) {
                                                                    alertDialog.dismiss();
                                                                }
                                                            } catch (Exception e) {
                                                                Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：exception——" + e.getMessage()));
                                                            }
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    Log.d("【lib-ro-bi】", (class_tag + " " + fun_tag + "：exception——" + e.getMessage()));
                                                }
                                            }});
                                        }
                                    }
                                    // Called right after the dialog is scheduled, not after the
                                    // user answers; passed is false whenever an update was
                                    // offered.
                                    try {
                                        callback.onChecked(passed);
                                    }catch (Exception e) {
                                        Log.d("【lib-ro-bi】",(class_tag + " " + fun_tag + "：exception——"+ e.getMessage()));
                                    }
                                    // Success ends with onFinish just as the error paths do.
                                    try {
                                        callback.onFinish();
                                    }catch (Exception e) {
                                        Log.d("【lib-ro-bi】",(class_tag + " " + fun_tag + "：exception——"+ e.getMessage()));
                                    }
                                } finally {
                                    // Closing a ByteArrayOutputStream has no effect; the block
                                    // only pairs each stream with a close.
                                    bos.close();
                                }
                            } finally {
                                inputStream.close();
                            }
                        }
                    } finally {
                        outputStream.close();
                    }
                } finally {
                    // Disconnect runs even after an early return or an exception, so the
                    // connection is always released.
                    connection.disconnect();
                }
                Log.d("【lib-ro-bi】",(class_tag + " " + fun_tag + "：thread end "));
            } catch (Exception e) {
                // A failure in a close after the callbacks already ran also lands here, so onError
                // and onFinish can then follow an earlier onFinish.
                Log.d("【lib-ro-bi】",(class_tag + " " + fun_tag + "：thread exception——"+ e.getMessage()));
                try {
                    callback.onError(e);
                }catch (Exception ee) {
                    Log.d("【lib-ro-bi】",(class_tag + " " + fun_tag + "：exception——"+ ee.getMessage()));
                }
                try {
                    callback.onFinish();
                }catch (Exception ee) {
                    Log.d("【lib-ro-bi】",(class_tag + " " + fun_tag + "：exception——"+ ee.getMessage()));
                }
            }
        }
    }
}
