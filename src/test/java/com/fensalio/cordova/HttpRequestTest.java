/*
 * Exercises HttpRequest against a local BankServer started before and stopped after each test. The
 * tests check that getPage sends a GET, that a posted body comes back decoded one pair per line,
 * which call keeps the session cookie, that a body saved to file lands in the cache folder, and
 * that a refused request throws an IOException whose message is the status code.
 */
package com.fensalio.cordova;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    static final String URL = "https://mobile.bank.example/bank/mobileAction.do?bankId=220";
    BankServer server;

    @Before
    public void start() throws Exception {
        server = new BankServer().start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void getPage() throws Exception {
        assertTrue(new String(HttpRequest.getPage(URL)).startsWith("type=null\n"));
        // getPage must send a GET.
        assertEquals("GET", server.mServer.takeRequest().getMethod());
    }

    @Test
    public void sendRequest() throws Exception {
        HttpResponseEx r = HttpRequest.sendRequest(URL, "a=1&b=x%20y", null);
        // Each decoded pair comes back on its own line, so "x%20y" returns as "x y".
        assertEquals("a=1\nb=x y\n", new String(r.mRespData));
        assertTrue(r.mHeaders.get("set-cookie").startsWith("JSESSIONID="));
    }

    @Test
    public void onlyTheThreeArgumentSimpleRequestTakesTheCookie() throws Exception {
        // Only the three-argument form keeps the cookie, cut to its name=value part before the
        // first ';'; the two-argument form leaves mCookie null.
        assertTrue(HttpRequest.sendSimpleRequest(URL, "a=1", null).mCookie.matches("JSESSIONID=[^;]+"));
        assertNull(HttpRequest.sendSimpleRequest(URL, "a=1").mCookie);
    }

    @Test
    public void sendRequestWithResponseInFile() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SimpleHttpResponse r = HttpRequest.sendRequestWithResponseInFile(c, URL, "a=1", null);
        // The temporary file is created in Utils' cache folder and holds the raw body.
        assertEquals(Utils.getCacheFolder(c), r.mFile.getParentFile());
        assertEquals("a=1\n", new String(Files.readAllBytes(r.mFile.toPath())));
    }

    @Test
    public void refusalsThrowTheCode() throws Exception {
        // An unknown session cookie is refused with 403, and the exception message is just the
        // code.
        assertEquals("403", assertThrows(IOException.class,
                () -> HttpRequest.sendRequest(URL, "a=1", "JSESSIONID=x")).getMessage());
        // getPage takes no cookie, so an interceptor on the shared static client adds one; the
        // client is replaced here and not restored.
        HttpRequest.mClient = HttpRequest.mClient.newBuilder().addInterceptor(ch -> ch.proceed(
                ch.request().newBuilder().header("Cookie", "JSESSIONID=x").build())).build();
        assertEquals("403", assertThrows(IOException.class, () -> HttpRequest.getPage(URL)).getMessage());
    }
}
