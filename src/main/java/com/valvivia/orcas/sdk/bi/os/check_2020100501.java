package com.valvivia.orcas.sdk.bi.os;

import android.content.Context;
import android.util.Log;

import com.valvivia.orcas.sdk.bi.common.APPUtils;
import com.valvivia.orcas.sdk.bi.common.OSUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class check_2020100501 {
    static final String class_tag="check_2020100501";
    public static void check(Context context,OnCallback callback) {
        try{
            Boolean result=true;
            String zone=OSUtils.getZone(context).toLowerCase();
            if (zone.indexOf("shanghai")>=0){
                result=false;
            }else if (zone.indexOf("beijing")>=0){
                result=false;
            }
            if (result){
                callback.onChecked(result);
            }else{
                new MyThread("check",context,callback).start();
            }
        }catch (Exception e){
            Log.d("【lib-ro-bi】",class_tag+" check："+"exception——"+e.getMessage());
        }
    }

    private static class MyThread extends Thread{
        public Context context;
        public String fun_tag;
        public OnCallback callback;
        public MyThread(String tag,Context pContext,OnCallback pCallback){
            this.fun_tag=tag;
            this.context=pContext;
            this.callback=pCallback;
        }
        public void run(){
            try{
                Log.d("【lib-ro-bi】",class_tag+" "+this.fun_tag+"："+"thread start ");
                JSONObject req=new JSONObject();
                req.put("app_package",APPUtils.getAppPackage(context));
                req.put("app_version",APPUtils.getAppVersion(context));
                req.put("phone",OSUtils.getPhone(context));
                req.put("os",OSUtils.getOs(context));
                req.put("language",OSUtils.getLanguage(context));
                req.put("zone",OSUtils.getZone(context));
                req.put("network",OSUtils.getNetwork(context));
                URL url = new URL("http://report.example:30913/openapi/business/report/2020100501/report/2020100501");   //接口地址
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                try{
                    OutputStream os = connection.getOutputStream();
                    try{
                        os.write(req.toString().getBytes("utf-8"));
                        if (connection.getResponseCode()!=HttpURLConnection.HTTP_OK){
                            try{
                                this.callback.onError(new Exception());
                            }catch (Exception e){
                                Log.d("【lib-ro-bi】",class_tag+" "+this.fun_tag+"："+"exception——"+e.getMessage());
                            }
                        }else{
                            InputStream is = connection.getInputStream();
                            try{
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                try{
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    while ((len = is.read(buffer)) != -1) {
                                        baos.write(buffer, 0, len);
                                    }
                                    JSONObject obj=new JSONObject(baos.toString());
                                    if (obj.has("code") && obj.isNull("code")==false){
                                        if (obj.getInt("code")==0){
                                            Boolean result=true;
                                            String zone=OSUtils.getZone(context).toLowerCase();
                                            if (zone.indexOf("shanghai")>=0){
                                                result=false;
                                            }else if (zone.indexOf("beijing")>=0){
                                                result=false;
                                            }
                                            this.callback.onChecked(result);
                                        } else{
                                            Log.d("【lib-ro-bi】",class_tag+" "+this.fun_tag+"："+"thread exception——"+obj.toString());
                                            try{
                                                this.callback.onError(new Exception(obj.toString()));
                                            }catch (Exception e){
                                                Log.d("【lib-ro-bi】",class_tag+" "+this.fun_tag+"："+"exception——"+e.getMessage());
                                            }
                                            // streams are still closed, but no "thread end" log
                                            return;
                                        }
                                    } else{
                                        Log.d("【lib-ro-bi】",class_tag+" "+this.fun_tag+"："+"thread exception——"+obj.toString());
                                        try{
                                            this.callback.onError(new Exception(obj.toString()));
                                        }catch (Exception e){
                                            Log.d("【lib-ro-bi】",class_tag+" "+this.fun_tag+"："+"exception——"+e.getMessage());
                                        }
                                        return;
                                    }
                                }finally {
                                    baos.close();
                                }
                            }finally {
                                is.close();
                            }
                        }
                    }finally {
                        os.close();
                    }
                }finally {
                    connection.disconnect();
                }
                Log.d("【lib-ro-bi】",class_tag+" "+this.fun_tag+"："+"thread end ");
            }catch (Exception ex){
                Log.d("【lib-ro-bi】",class_tag+" "+this.fun_tag+"："+"thread exception——"+ex.getMessage());
                try{
                    this.callback.onError(ex);
                }catch (Exception e){
                    Log.d("【lib-ro-bi】",class_tag+" "+this.fun_tag+"："+"exception——"+e.getMessage());
                }
            }
        }
    }
    public static abstract class OnCallback {
        public void onChecked(Boolean result)
        {
        }

        public void onError(Exception error)
        {
        }

        public void onFinish()
        {
        }

    }
}
