/*
 * Splits a form-encoded string into name and value pairs, either as a list that keeps order and
 * repeats or as a map.
 */
package com.fensalio.cordova;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A name and value of a URL-encoded "name=value&amp;name=value" string.
 */
public class FensaLioNameValuePair {
    public String mName;
    public String mValue;

    public static ArrayList<FensaLioNameValuePair> parse(String source) {
        ArrayList<FensaLioNameValuePair> pairs = new ArrayList<>();
        for (String item : Utils.split(source, '&')) {
            // The true flag makes Utils.split decode each part, as UtilsTest shows with "a+b"
            // becoming "a b".
            String[] nameValue = Utils.split(item, '=', true);
            FensaLioNameValuePair pair = new FensaLioNameValuePair();
            pair.mName = nameValue[0];
            // An item with no '=' splits into a single part and gets a null value.
            pair.mValue = nameValue.length > 1 ? nameValue[1] : null;
            pairs.add(pair);
        }
        return pairs;
    }

    public static HashMap<String, String> parseMap(String source) {
        HashMap<String, String> map = new HashMap<>();
        for (FensaLioNameValuePair pair : parse(source)) {
            // When a name repeats, the later value replaces the earlier one.
            map.put(pair.mName, pair.mValue);
        }
        return map;
    }
}
