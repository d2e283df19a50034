package com.ixtator.fadu.helpers;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/******************************************************************************
 * This class sends the requests to the server
 * Every request is enqueued on the same client, so the callbacks run on OkHttp's threads
 * and the running calls can be counted through client.dispatcher()
 *****************************************************************************/
public class HttpHelper {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static OkHttpClient client = new OkHttpClient();

    // This function sends a GET request
    // @String url             -> the url to request
    // @Object tag             -> travels with the request, read back with response.request().tag()
    // @Callback callback      -> gets the response
    public static void get(String url, Object tag, Callback callback) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .tag(tag)
                .build();

        client.newCall(request).enqueue(callback);
    }

    // This function sends a POST request with a json body
    // @String url             -> the url to request
    // @String json            -> the body
    // @Object tag             -> travels with the request, read back with response.request().tag()
    // @Callback callback      -> gets the response
    public static void post(String url, String json, Object tag, Callback callback) throws IOException {
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .tag(tag)
                .build();

        client.newCall(request).enqueue(callback);
    }
}
