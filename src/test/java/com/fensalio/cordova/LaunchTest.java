package com.fensalio.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchKeepsTheCookieAndOpensStandAlone() throws Exception {
        BankServer server = new BankServer().start();
        StandAlone standAlone = AppStart.launch();
        server.stop();
        assertTrue(SplashForm.mCookie.startsWith("JSESSIONID="));
        assertEquals("", SplashForm.mLastError);
        assertEquals("file:///android_asset/www/index.html", AppStart.page(standAlone));
    }
}
