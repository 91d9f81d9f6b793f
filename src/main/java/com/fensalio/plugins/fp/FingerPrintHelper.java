/*
 * Wraps the platform FingerprintManager: isSupported reports whether a sensor exists and a finger
 * is enrolled, and authenticate starts one scan whose outcome goes to the Cordova callback as
 * success or an error message. authenticate does not check isSupported itself, so callers should
 * do that first.
 */
package com.fensalio.plugins.fp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import java.util.Properties;

import org.apache.cordova.CallbackContext;

/**
 * Fingerprint check through the platform's FingerprintManager, answered on a Cordova callback.
 */
@SuppressLint("MissingPermission")
public class FingerPrintHelper {
    private FingerprintManager mManager;

    public FingerPrintHelper(Activity activity) {
        // Looked up once; every later call goes to this manager.
        mManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public boolean isSupported() {
        return mManager.isHardwareDetected() && mManager.hasEnrolledFingerprints();
    }

    public void authenticate(final CallbackContext callbackContext, final Properties languagePack) {
        // No crypto object is passed, so success shows only that a finger matched. The
        // cancellation signal is not kept, so nothing here cancels the scan, and the null handler
        // has callbacks delivered on the main thread.
        mManager.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Errors from the platform are passed on as its own message text.
                callbackContext.error(String.valueOf(errString));
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that was read but not matched is reported with the language pack's
                // text, or with the system's own not-match string when the pack has none.
                String text = languagePack.getProperty("fpNotRecognized");
                if (text == null) {
                    Resources system = Resources.getSystem();
                    text = system.getString(system.getIdentifier("fingerprint_error_not_match", "string", "android"));
                }
                callbackContext.error(text);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callbackContext.success();
            }
        }, null);
    }
}
