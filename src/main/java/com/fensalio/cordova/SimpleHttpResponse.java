package com.fensalio.cordova;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * An answer's body, with its session cookie (the name=value part of set-cookie) when that is
 * taken, and the file the body was written to when asked for.
 */
public class SimpleHttpResponse {
    public byte[] mRespData;
    public String mCookie;
    public File mFile;

    public SimpleHttpResponse(HttpResponseEx resp, boolean takeCookie) {
        mRespData = resp.mRespData;
        String setCookie = resp.mHeaders.get("set-cookie");
        if (takeCookie && setCookie != null) {
            mCookie = Utils.split(setCookie, ';')[0];
        }
    }

    public static SimpleHttpResponse getResponse(HttpResponseEx resp) {
        return new SimpleHttpResponse(resp, true);
    }

    public static SimpleHttpResponse getResponse(Context context, HttpResponseEx resp)
            throws IOException {
        SimpleHttpResponse response = getResponse(resp);
        response.mFile = File.createTempFile("resp", ".dat", Utils.getCacheFolder(context));
        Utils.saveAs(response.mFile, resp.mRespData);
        return response;
    }
}
