/*
 * Static helpers that send HTTP requests through one shared OkHttp client and return the response
 * body or headers. getClient builds that client on first use, with connect, read and write
 * timeouts all taken from timeout. Each request method executes synchronously and accepts only
 * status 200; otherwise it closes the response and throws an IOException whose message is the
 * numeric code. sendRequest is the form POST used by the SimpleHttpResponse wrappers, while the
 * upload methods POST a file either as the raw body or as a multipart form.
 */
package com.fensalio.cordova;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequest {
    static OkHttpClient mClient;
    /**
     * timeout is read only when the client is first built, so changing it afterwards does not
     * affect the existing client.
     */
    public static long timeout = 90000;

    static OkHttpClient getClient() {
        if (mClient == null) {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
            builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeout, TimeUnit.MILLISECONDS);

            mClient = builder.build();
        }

        return mClient;
    }


    /**
     * Synchronous GET returning the whole body; any status other than 200, including other 2xx
     * codes, throws an IOException with the code as its message, for example "404".
     */
    public static byte[] getPage(String url) throws IOException {

        Request request = new Request.Builder().url(url).build();

        Response response = getClient().newCall(request).execute();

        if (response.code() != HttpURLConnection.HTTP_OK) {
            response.close();
            throw new IOException("" + response.code());
        }

        // bytes() reads the entire body into memory and closes it.
        return response.body().bytes();
    }


    /**
     * Same as the four-argument form with a length of -1.
     */
    public static HttpResponseEx sendRequest(String url, String data, String cookie)
            throws IOException {

        return sendRequest(url, data, cookie, -1);
    }

    /**
     * POSTs data as application/x-www-form-urlencoded, adding a Cookie header only when cookie is
     * non-null, and returns both the body and the headers.
     */
    public static HttpResponseEx sendRequest(String url, String data, String cookie, int length)
            throws IOException {

        String contentType = "application/x-www-form-urlencoded";
        RequestBody body = RequestBody.create(MediaType.parse(contentType), data);

        Request.Builder requestBuilder = new Request.Builder()
                .header("Content-Type", contentType)
                .url(url)
                .post(body);

        if (cookie != null) {
            requestBuilder.header("Cookie", cookie);
        }

        Request request = requestBuilder.build();

        Response response = getClient().newCall(request).execute();

        int respCode = response.code();


        if (respCode != HttpURLConnection.HTTP_OK) {

            response.close();
            throw new IOException("" + respCode);
        }

        HttpResponseEx resp = new HttpResponseEx();

        // Header names are stored lowercased so callers can look them up regardless of the
        // server's casing; a name sent more than once ends up as a single map entry.
        Iterator<String> iter = response.headers().names().iterator();
        resp.mHeaders = new HashMap<String, String>();
        String key;
        while (iter.hasNext()) {

            key = iter.next();
            String value = response.header(key);
            resp.mHeaders.put(key.toLowerCase(), value);
        }

        resp.mRespData = response.body().bytes();

        return resp;

    }


    /**
     * This method and sendRequestWithResponseInFile both delegate the HTTP work to sendRequest and
     * differ only in which SimpleHttpResponse factory builds the result.
     */
    public static SimpleHttpResponse sendSimpleRequest(String url, String data, String cookie)
            throws IOException {

        HttpResponseEx respEx = sendRequest(url, data, cookie);

        return SimpleHttpResponse.getResponse(respEx);
    }


    public static SimpleHttpResponse sendRequestWithResponseInFile(Context con,
                                                                   String url, String data, String cookie) throws IOException {

        HttpResponseEx respEx = sendRequest(url, data, cookie);

        return SimpleHttpResponse.getResponse(con, respEx);
    }


    // send and get request without cookie.
    public static SimpleHttpResponse sendSimpleRequest(String url, String data)
            throws IOException {

        // Passing null leaves out the Cookie header; the result comes from the SimpleHttpResponse
        // constructor with false.
        HttpResponseEx respEx = sendRequest(url, data, null);

        return new SimpleHttpResponse(respEx, false);
    }


    /**
     * POSTs the file as the raw body with the given media type; a non-empty request string is sent
     * as a header whose name and value are both that string.
     */
    public static byte[] doPickUpload(String url, String cookie, File file,
                                      String request, String type) throws Exception {

        RequestBody body = RequestBody.create(MediaType.parse(type), file);

        Request.Builder requestBuilder = new Request.Builder().url(url);


        if (cookie != null) {
            requestBuilder.header("Cookie", cookie);
        }


        if (request != null && request.length() > 0) {
            requestBuilder.header(request, request);
        }

        // header() replaces any earlier value under the same name, so the Content-Type sent is
        // always type.
        requestBuilder.header("Content-Type", type);

        requestBuilder.post(body);

        Response response = getClient().newCall(requestBuilder.build()).execute();

        int respCode = response.code();

        if (respCode == HttpURLConnection.HTTP_OK) {
            return response.body().bytes();
        } else {
            response.close();
            throw new IOException("" + respCode);
        }
    }

    /**
     * Like doPickUpload, plus a 'data' header carrying dataFile when it is non-null.
     */
    public static byte[] doRDCFileUpload(String url, String cookie, File file,
                                         String request, String type, String dataFile) throws Exception {

        RequestBody body = RequestBody.create(MediaType.parse(type), file);

        Request.Builder requestBuilder = new Request.Builder().url(url);

        if (cookie != null) {
            requestBuilder.header("Cookie", cookie);
        }


        if (request != null && request.length() > 0) {
            requestBuilder.header(request, request);
        }

        if (dataFile != null) {
            requestBuilder.header("data", dataFile);
        }

        requestBuilder.header("Content-Type", type);

        requestBuilder.post(body);

        Response response = getClient().newCall(requestBuilder.build()).execute();

        int respCode = response.code();

        if (respCode == HttpURLConnection.HTTP_OK) {
            return response.body().bytes();
        } else {
            response.close();
            throw new IOException("" + respCode);
        }
    }

    /**
     * Sends every requestMap entry as a header. Content-Type is set afterwards, so a map entry
     * with that name is overwritten, while a 'Cookie' entry replaces the cookie argument.
     */
    public static byte[] doFileUplodP(String url, String cookie, File file,
                                      String type, HashMap<String, String> requestMap) throws Exception {

        RequestBody body = RequestBody.create(MediaType.parse(type), file);

        Request.Builder requestBuilder = new Request.Builder().url(url);

        if (cookie != null) {
            requestBuilder.header("Cookie", cookie);
        }

        for (String request : requestMap.keySet()) {

            String value = requestMap.get(request);
            requestBuilder.header(request, value);
        }

        requestBuilder.header("Content-Type", type);

        requestBuilder.post(body);

        Response response = getClient().newCall(requestBuilder.build()).execute();

        int respCode = response.code();

        if (respCode == HttpURLConnection.HTTP_OK) {
            return response.body().bytes();
        } else {
            response.close();
            throw new IOException("" + respCode);
        }
    }

    /**
     * Multipart form upload with a 'request' text field holding requestData and a 'file' part
     * carrying the file's name as application/octet-stream; OkHttp sets the multipart Content-Type
     * and its boundary itself.
     */
    public static byte[] doFileUpload(String url, File file, String requestData, String cookie) throws Exception {


        RequestBody document = RequestBody.create(MediaType.parse("application/octet-stream"), file);

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("request", requestData)
                .addFormDataPart("file", file.getName(), document)
                .build();

        Request.Builder request = new Request.Builder().url(url);

        if (cookie!= null) {
            request.header("Cookie", cookie);
        }

        request.post(requestBody);

        Response response = getClient().newCall(request.build()).execute();


        int respCode = response.code();

        if (respCode == HttpURLConnection.HTTP_OK) {
            return response.body().bytes();
        } else {
            response.close();
            throw new IOException("" + respCode);
        }
    }
}
