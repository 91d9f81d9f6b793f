/*
 * Runs the real start-up path through AppStart.launch against a local bank server. A good session
 * leaves a JSESSIONID cookie and opens index.html; an answer without a cookie, or a server that
 * cannot be reached, opens error.html, and the getStartupError plugin call returns the failure
 * message.
 */
package com.fensalio.cordova;

import static com.fensalio.plugins.PluginCall.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Stopped after each test whether or not it was started.
     */
    private final BankServer mServer = new BankServer();

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void launchKeepsTheCookieAndOpensStandAlone() throws Exception {
        mServer.start();
        StandAlone standAlone = AppStart.launch();
        assertTrue(SplashForm.mCookie.startsWith("JSESSIONID="));
        assertEquals("", SplashForm.mLastError);
        assertEquals("file:///android_asset/www/index.html", AppStart.page(standAlone));
    }

    @Test
    public void failedSessionShowsErrorPageWithTheMessage() throws Exception {
        // An empty answer has no set-cookie header, so getSession throws "No session".
        mServer.start().mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        StandAlone standAlone = AppStart.launch();
        assertEquals("file:///android_asset/www/error.html", AppStart.page(standAlone));
        assertEquals("No session", call(standAlone, "getStartupError"));
        // With the server shut down the next launch fails at connection, so the message comes from
        // the network layer.
        mServer.mServer.shutdown();
        standAlone = AppStart.launch();
        assertEquals("file:///android_asset/www/error.html", AppStart.page(standAlone));
        assertTrue(call(standAlone, "getStartupError").startsWith("Failed to connect"));
    }
}
