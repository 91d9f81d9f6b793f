package com.fensalio.cordova;

import java.util.HashMap;

/**
 * What HttpRequest.sendRequest reads off an answer: its header fields, names lower-cased, and its
 * body.
 */
public class HttpResponseEx {
    public HashMap<String, String> mHeaders;
    public byte[] mRespData;
}
