package com.tordavan.angellive.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tordavan.angellive.Logger;
import com.tordavan.angellive.utils.HttpClient;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One REST call: url, method, headers and body params. exec() runs it on the calling thread through
 * HttpClient, which leaves the Response here (null for a status of 400 or more).
 */
public class Request {
    private static final String TAG = Request.class.getSimpleName();

    private String url;
    private String method;
    private Map<String, String> headers = new HashMap<>();
    // Kept in insertion order, so the JSON body lists the keys as the caller set them.
    private Map<String, Object> params = new LinkedHashMap<>();
    // Left out of HttpClient's Gson log of the request.
    private transient File file;
    private transient Bitmap bitmap;
    private Response response;

    public Request(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public Request exec() {
        new HttpClient().exec(this);
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getRequestHeaders() {
        return new Gson().toJson(headers);
    }

    public void setParams(String key, String value) {
        params.put(key, value);
    }

    public void setParams(String key, int value) {
        params.put(key, value);
    }

    public void setParams(String key, long value) {
        params.put(key, value);
    }

    public void setParams(String key, boolean value) {
        params.put(key, value);
    }

    public void setParams(String key, List<String> value) {
        params.put(key, value);
    }

    public void setParams(Map<String, Object> map) {
        params.putAll(map);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The params map as JSON, e.g. {"loginId":"amy","password":"1234"}. A null value is left out.
     */
    public String getRequestBody() {
        return new Gson().toJson(params);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The file names the multipart part. Its picture is decoded only when no bitmap was set, so a
     * bitmap the caller already prepared is the one uploaded.
     */
    public void setImageFile(File file) {
        this.file = file;
        if (bitmap == null) {
            // Read through a stream of our own: BitmapFactory.decodeFile closes its stream in a
            // way that fails on the JVM of Robolectric's native graphics.
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Logger.e(TAG, "setImageFile - " + e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Logger.e(TAG, e.getMessage());
                    }
                }
            }
        }
    }

    public File getFile() {
        return file;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }
}
