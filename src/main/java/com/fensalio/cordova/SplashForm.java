package com.fensalio.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * The launcher: opens a session with the bank, then hands on to StandAlone, with ERROR_TAG when
 * the session could not be had.
 */
public class SplashForm extends Activity {
    static final String SERVER_URL = "https://mobile.bank.example/bank/mobileAction.do?bankId=220";

    public static boolean mDoLog = false;
    public static String mCookie;
    public static String mLastError = "";

    /**
     * Posts the app's version without a cookie and keeps the session cookie of the answer.
     */
    public static void getSession(String ver) throws IOException {
        SimpleHttpResponse response = HttpRequest.sendSimpleRequest(SERVER_URL,
                "version=" + URLEncoder.encode(ver), null);
        if (response.mCookie == null) {
            throw new IOException("No session");
        }
        mCookie = response.mCookie;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(SplashForm.this, StandAlone.class);
                try {
                    getSession(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    mLastError = "";
                } catch (Exception e) {
                    mLastError = e.getMessage();
                    intent.putExtra(StandAlone.ERROR_TAG, "");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }).start();
    }
}
