package com.fensalio.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: SplashForm, the launcher, against the bank's stand-in, then the
 * StandAlone that it opens. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Launches SplashForm and starts what it opens; the host's part, nothing more. */
    public static StandAlone launch() throws InterruptedException {
        Robolectric.buildActivity(SplashForm.class).setup();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(StandAlone.class, next).setup().get();
    }

    /** The page that a Cordova activity's web view loaded last. */
    public static String page(Activity activity) {
        return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
    }

    @Test
    public void start() throws Exception {
        BankServer server = new BankServer().start();
        StandAlone standAlone = launch();
        System.out.println("Session cookie: " + SplashForm.mCookie);
        System.out.println("Start-up error: " + SplashForm.mLastError);
        System.out.println("StandAlone's page: " + page(standAlone));
        server.stop();
    }
}
