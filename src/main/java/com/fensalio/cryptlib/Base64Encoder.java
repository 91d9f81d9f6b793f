/*
 * Encodes bytes as Base64 on one line, since NO_WRAP adds no line breaks.
 */
package com.fensalio.cryptlib;

import android.util.Base64;

public class Base64Encoder {

    public static String encodeToBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
