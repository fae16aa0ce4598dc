/*
 * Fetches an image from a URL over a blocking HTTP connection and decodes the body into a Bitmap,
 * so it must be called off the main thread. Any failure, including a malformed URL or a body that
 * cannot be decoded, is logged and yields null rather than an exception.
 */
package com.valvivia.orcas.sdk.bi.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtils {
    final static String class_tag = "ImageUtils";

    public static Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL picUrl = new URL(url);
            // 获取连接
            HttpURLConnection conn = (HttpURLConnection) picUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            // 获取内容
            try {
                InputStream in = conn.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.d("【lib-ro-bi】", "ImageUtils getBitmap：exception——" + e.getMessage());
        }
        return bitmap;
    }
}
