/*
 * Asks a remote HTTP service for a share link for the host app, then either copies it to the
 * clipboard or opens it in a browser. The dialog-based check lets the user pick the channel, while
 * the other overloads take it directly, and all of them end in MyThread. MyThread posts the app
 * package, version and channel as JSON, parses the reply and reports through OnCallback.
 * OnCallback methods are called on that worker thread, while clipboard, toast and browser work is
 * posted to the Activity's UI thread. Outcome paths end by calling onFinish, preceded by onChecked
 * or onError except when a link is handed over.
 */
package com.valvivia.orcas.sdk.bi.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.valvivia.orcas.sdk.bi.common.APPUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class check_2020102501
{
    static final String class_tag = "check_2020102501";
    static final String storage_key = "lib-ro-bi";

    static final String storage_check_key = class_tag;


    /**
     * Must run on the UI thread with a Context that can host a dialog, since it builds and shows
     * an AlertDialog directly. The row index picks the channel: tapping row 0 sends "copylink",
     * row 1 sends "browser", and any other index does nothing. Dismissing the dialog without a
     * choice starts no request and calls no callback.
     */
    public static void check(final Context context, final OnCallback callback, final boolean debug)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("Share to Friend");
        builder.setItems(new CharSequence[]{"Copy link", "Browser"}, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    default:
                        break;

                    case 0:
                        check(context, callback, "copylink", debug);
                        break;

                    case 1:
                        check(context, callback, "browser", debug);
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * Uses debug off, so the request body carries no debug field.
     */
    public static void check(final Context context, final OnCallback callback, final String channel)
    {
        try
        {
            check(context, callback, channel, false);

        } catch (Exception e)
        {
            Log.d("【lib-ro-bi】", class_tag + " check：exception——" + e.getMessage());
        }
    }

    /**
     * Returns at once. The network request and every callback call happen on a new MyThread, so no
     * result exists when this returns. The try only catches failures in creating or starting that
     * thread.
     */
    public static void check(final Context context, final OnCallback callback, final String channel, final boolean debug)
    {
        try
        {
            new MyThread("check", context, callback, channel, debug).start();

        } catch (Exception e)
        {
            Log.d("【lib-ro-bi】", class_tag + " check：exception——" + e.getMessage());
        }
    }


    /**
     * Each method has an empty body, so a subclass overrides only the events it needs. onChecked
     * receives true for a successful reply that hands over no link. onError receives either the
     * thrown exception or one whose message is the server's JSON reply.
     */
    public static abstract class OnCallback
    {
        public void onChecked(Boolean did_success)
        {
        }

        public void onError(Exception e)
        {
        }

        public void onFinish()
        {
        }
    }

    /**
     * Carries the request arguments into the background thread; fun_tag only labels the log lines.
     */
    private static class MyThread extends Thread
    {
        public String fun_tag;
        public Context context;
        public OnCallback callback;
        public String channel = "";
        public boolean debug = false;

        public MyThread(String fun_tag, Context context, OnCallback callback, String channel, boolean debug)
        {
            this.fun_tag = fun_tag;
            this.context = context;
            this.callback = callback;
            this.channel = channel;
            this.debug = debug;
        }

        @Override
        public void run()
        {
            try
            {
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread start ");

                // Example body for channel "copylink" with debug on:
                // {"app_package":…,"app_version":…,"channel":"copylink","debug":1}. With debug
                // off, the debug key is left out rather than sent as 0.
                JSONObject params = new JSONObject();
                params.put("app_package", APPUtils.getAppPackage(context));
                params.put("app_version", APPUtils.getAppVersion(context));
                params.put("channel", channel);
                if (debug)
                {
                    params.put("debug", 1);
                }

                URL url = new URL("http://stats-host.example:30913/openapi/business/share/2020122301/share/2020122301");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                // Both connecting and reading give up after 5000 ms. A timeout throws, which lands
                // in the outer catch and becomes onError followed by onFinish.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();

                try
                {
                    // 写入参数
                    OutputStream outputStream = conn.getOutputStream();
                    try
                    {
                        // The body is encoded as UTF-8 to match the charset declared in the
                        // Content-Type header.
                        outputStream.write(params.toString().getBytes("utf-8"));

                        // 读取响应
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {
                            // Only a 200 reply reaches here. It is read in 1024-byte chunks until
                            // read returns -1, so a body of any length is buffered whole before
                            // being parsed as JSON.
                            InputStream inputStream = conn.getInputStream();
                            try
                            {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                try
                                {
                                    byte[] buffer = new byte[1024];
                                    int length = 0;
                                    while ((length = inputStream.read(buffer)) != -1)
                                    {
                                        byteArrayOutputStream.write(buffer, 0, length);
                                    }

                                    JSONObject jo = new JSONObject(byteArrayOutputStream.toString());
                                    // A reply counts as a success only with a non-null numeric
                                    // code equal to 0. A missing or null code goes to the last
                                    // else, and a non-zero code goes to the middle else. Both
                                    // report the whole JSON text as the error, so {"code":1} gives
                                    // onError with message {"code":1}, then onFinish.
                                    if (jo.has("code") && !jo.isNull("code"))
                                    {
                                        if (jo.getInt("code") == 0)
                                        {
                                            Boolean did_success = true;
                                            boolean did_share = false;
                                            // With code 0, data must be a JSON object. If it is
                                            // missing or of another type, getJSONObject throws,
                                            // and the outer catch reports onError and onFinish
                                            // instead.
                                            JSONObject data_json = jo.getJSONObject("data");
                                            if (data_json.has("content"))
                                            {
                                                try
                                                {
                                                    // Made final so the posted Runnable can read it. The
                                                    // cast to Activity on the next line must succeed; if
                                                    // it throws, the catch below leaves did_share false.
                                                    final String content = data_json.getString("content");
                                                    ((Activity) context).runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            // This Runnable runs later on the UI thread, which
                                                            // toasts and starting activities need. A channel
                                                            // other than "copylink" or "browser" does nothing
                                                            // here, yet it still counts as shared.
                                                            if (channel.equals("copylink"))
                                                            {
                                                                try
                                                                {
                                                                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                                                    cm.setPrimaryClip(ClipData.newPlainText("Label", content));
                                                                    Toast.makeText(context, "copy success ", Toast.LENGTH_LONG).show();

                                                                } catch (Exception e)
                                                                {
                                                                    Toast.makeText(context, "copy error", Toast.LENGTH_LONG).show();
                                                                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                                }

                                                            } else if (channel.equals("browser"))
                                                            {
                                                                try
                                                                {
                                                                    Uri uri = Uri.parse(content);
                                                                    String scheme = uri.getScheme();
                                                                    if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
                                                                    {
                                                                        throw new IllegalArgumentException("unsupported link scheme: " + scheme);
                                                                    }
                                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                                    // The BROWSABLE category limits the intent to
                                                                    // activities that declare they can be opened from a
                                                                    // link.
                                                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                                                    context.startActivity(intent);

                                                                } catch (Exception e)
                                                                {
                                                                    Toast.makeText(context, "link error", Toast.LENGTH_LONG).show();
                                                                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                                }
                                                            }
                                                        }
                                                    });

                                                    try
                                                    {
                                                        // Called on the worker thread right after the
                                                        // Runnable is posted, so it can fire before the copy
                                                        // or the browser launch has happened on the UI
                                                        // thread.
                                                        callback.onFinish();

                                                    } catch (Exception e)
                                                    {
                                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                    }
                                                    // Set only after posting and onFinish. If getString
                                                    // or the cast threw earlier, did_share stays false
                                                    // and the reply is reported through onChecked
                                                    // instead.
                                                    did_share = true;

                                                } catch (Exception e)
                                                {
                                                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                }
                                            }

                                            // a handed-over share link is not reported through onChecked
                                            if (!did_share)
                                            {
                                                // Each callback call has its own try, so a throwing
                                                // callback is only logged and cannot stop onFinish
                                                // from being called or trigger the outer catch.
                                                try
                                                {
                                                    // Reached when data has no content or handing it
                                                    // over failed. did_success is true on this path, so
                                                    // this class passes true to onChecked.
                                                    callback.onChecked(did_success);

                                                } catch (Exception e)
                                                {
                                                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                }

                                                try
                                                {
                                                    callback.onFinish();

                                                } catch (Exception e)
                                                {
                                                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                                }
                                                // Returning skips the "thread end" log, but the
                                                // enclosing finally blocks still close the streams
                                                // and disconnect.
                                                return;
                                            }

                                        } else
                                        {
                                            Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + jo.toString());
                                            try
                                            {
                                                callback.onError(new Exception(jo.toString()));

                                            } catch (Exception e)
                                            {
                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                            }

                                            try
                                            {
                                                callback.onFinish();

                                            } catch (Exception e)
                                            {
                                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                            }
                                            return;
                                        }

                                    } else
                                    {
                                        Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + jo.toString());
                                        try
                                        {
                                            callback.onError(new Exception(jo.toString()));

                                        } catch (Exception e)
                                        {
                                            Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                        }

                                        try
                                        {
                                            callback.onFinish();

                                        } catch (Exception e)
                                        {
                                            Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                                        }
                                        return;
                                    }

                                } finally
                                {
                                    byteArrayOutputStream.close();
                                }

                            } finally
                            {
                                inputStream.close();
                            }
                        }
                        else
                        {
                            // Any non-200 status ends here. The Exception carries no message, so
                            // the caller sees a null getMessage, and onFinish follows.
                            try
                            {
                                callback.onError(new Exception());

                            } catch (Exception e)
                            {
                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                            }

                            try
                            {
                                callback.onFinish();

                            } catch (Exception e)
                            {
                                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e.getMessage());
                            }
                        }

                    } finally
                    {
                        outputStream.close();
                    }

                } finally
                {
                    // Runs on every path that got this far, including the early returns above.
                    conn.disconnect();
                }

                // Logged only on paths that do not return early: a handed-over link or a non-200
                // status.
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread end ");

            } catch (Exception e)
            {
                // Catches failures anywhere in the request, such as a timeout, an unparsable reply
                // or a failed Activity cast. It still reports onError and then onFinish, so the
                // caller receives a closing event.
                Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：thread exception——" + e.getMessage());
                try
                {
                    callback.onError(e);

                } catch (Exception e1)
                {
                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e1.getMessage());
                }

                try
                {
                    callback.onFinish();

                } catch (Exception e1)
                {
                    Log.d("【lib-ro-bi】", class_tag + " " + fun_tag + "：exception——" + e1.getMessage());
                }
            }
        }
    }

}
