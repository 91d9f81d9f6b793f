/*
 * Runs EncodeDecode's network actions against a local BankServer that echoes each request back, so
 * answers show what the plugin sent. setUp starts the server, whose interceptor sends
 * HttpRequest's calls for the bank host to loopback, and then calls SplashForm.getSession.
 * tearDown clears the redirected client and shuts the server down. Tests check echoed form fields,
 * multipart parts, headers and byte counts, and refusal under an unknown session.
 */
package com.fensalio.plugins;

import static com.fensalio.plugins.PluginCall.call;
import static com.fensalio.plugins.PluginCall.standAlone;
import static com.fensalio.plugins.PluginCall.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.fensalio.cordova.BankServer;
import com.fensalio.cordova.SplashForm;
import com.fensalio.cordova.StandAlone;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private final StandAlone mActivity = standAlone();
    /**
     * Holds the server from setUp so that tearDown can stop it and tests can read its request
     * count.
     */
    private BankServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new BankServer().start();
        SplashForm.getSession("1.0.0");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /**
     * Writes a file of size zero bytes, enough to check byte counts and part names.
     */
    private File file(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    @Test
    public void encodePostsTheFormWithDeviceFields() throws Exception {
        // Form posts are echoed one decoded field per line; the plugin is expected to add
        // encrypted, deviceId and appType after the fields it was given.
        String answer = call(mActivity, "encode", "op=balance&srcPos=1,2");
        assertTrue(answer, answer.startsWith("op=balance\nsrcPos=1,2\nencrypted=true\ndeviceId="));
        assertTrue(answer.endsWith("\nappType=android\n"));
        // Passing a file path as a second argument turns the post into a multipart form with a
        // "request" part and a "file" part.
        String upload = call(mActivity, "encode", "op=check", file(mActivity.getFilesDir(), "c.jpg", 300).getPath());
        assertTrue(upload, upload.startsWith("type=multipart/form-data"));
        assertTrue(upload.contains("\nform-data; name=\"request\"\nform-data; name=\"file\"; filename=\"c.jpg\"\n"));
        // An unknown session gets a 403 from the server, and the plugin is expected to answer its
        // generic network message with a status that is not OK.
        SplashForm.mCookie = "JSESSIONID=unknown";
        PluginCall refused = start(mActivity, "encode", "op=balance");
        assertEquals("Problem occurred, please check your network connection or contact support", refused.answer());
        assertFalse(refused.ok());
    }

    @Test
    public void newSessionOpensAnotherSession() throws Exception {
        String old = SplashForm.mCookie;
        // newSession answers an empty string and replaces SplashForm.mCookie with a new session
        // cookie.
        assertEquals("", call(mActivity, "newSession"));
        assertNotEquals(old, SplashForm.mCookie);
        assertTrue(SplashForm.mCookie.startsWith("JSESSIONID="));
    }

    @Test
    public void getsess() throws Exception {
        assertEquals(SplashForm.mCookie, call(mActivity, "getsess"));
    }

    @Test
    public void getFileSavesTheStatementAndNotifies() throws Exception {
        String path = call(mActivity, "getFile", "op=statement", "csv");
        // The type "csv" names the saved file statements.csv in the files folder.
        assertEquals(new File(mActivity.getFilesDir(), "statements.csv").getAbsolutePath(), path);
        assertTrue(new String(Files.readAllBytes(new File(path).toPath())).startsWith("op=statement\n"));
        ShadowNotificationManager notifications = shadowOf(mActivity.getSystemService(NotificationManager.class));
        // The notification is posted from elsewhere, so this polls up to 100 times 50 ms, about 5
        // seconds, before checking.
        for (int i = 0; i < 100 && notifications.size() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("Download Complete", notifications.getNotification(1).extras.getString("android.text"));
        // A type containing path parts is refused with a message naming it.
        PluginCall outside = start(mActivity, "getFile", "op=statement", "/../../x");
        assertEquals("Invalid file type: /../../x", outside.answer());
    }

    @Test
    public void doNewUploadSendsBothImages() throws Exception {
        File front = file(mActivity.getFilesDir(), "front.jpg", 2000);
        File back = file(mActivity.getFilesDir(), "back.jpg", 200);
        // front is 2000 bytes and back 200. The answer echoes the last request, the 200-byte back
        // image, and front must keep its size on disk.
        String answer = call(mActivity, "doNewUpload", "file://" + front, "file://" + back, 1);
        assertEquals(2000, front.length());
        assertTrue(answer, answer.startsWith("type=application/img-jpg\n"));
        assertTrue(answer.endsWith("bytes=200\n"));
        // One request was already made during setUp, so subtracting it leaves the two uploads.
        assertEquals(2, mServer.mServer.getRequestCount() - 1);
    }

    @Test
    public void doUpload4SendsTheZipWithItsId() throws Exception {
        File dir = mActivity.getExternalCacheDir();
        // Four files of 50 bytes are placed in the external cache folder for doUpload4 to pack
        // into my.zip.
        for (String name : new String[]{"front.jpg", "back.jpg", "front_white.tiff", "back_white.tiff"}) {
            file(dir, name, 50);
        }
        String answer = call(mActivity, "doUpload4", "", "", "", "uuid-7");
        assertTrue(answer, answer.startsWith("type=img-remoteCheckStep4\n"));
        // The ID is echoed as a "data" header, and my.zip must be gone afterwards.
        assertTrue(answer.contains("\ndata: uuid-7\n"));
        assertFalse(new File(dir, "my.zip").exists());
    }

    @Test
    public void doFileUplodPSendsTheFieldsAsHeaders() throws Exception {
        File image = file(mActivity.getFilesDir(), "i.jpg", 64);
        // Each form field is expected to travel as a URL-decoded header, and the 64-byte image as
        // the raw body.
        String answer = call(mActivity, "doFileUplodP", "acct=12&memo=rent%20due", "file://" + image, 1000);
        assertTrue(answer, answer.startsWith("type=image/jpeg\n"));
        assertTrue(answer.contains("\nacct: 12\n") && answer.contains("\nmemo: rent due\n"));
        assertTrue(answer.endsWith("bytes=64\n"));
    }
}
