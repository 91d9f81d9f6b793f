/*
 * Runs EncodeDecode actions one at a time against a new StandAlone activity, with Robolectric
 * shadows for fingerprint, location, contacts, permissions and started activities. Each test sends
 * an action through PluginCall, then checks the answer text, the ok status, the intent the
 * activity started or the files left behind. Actions that wait for an outside event are begun with
 * start; the test then makes the shadow deliver the event, and answer collects the result.
 */
package com.fensalio.plugins;

import static com.fensalio.plugins.PluginCall.call;
import static com.fensalio.plugins.PluginCall.standAlone;
import static com.fensalio.plugins.PluginCall.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Base64;

import com.fensalio.cordova.BuiltInLogger2;
import com.fensalio.cordova.SplashForm;
import com.fensalio.cordova.StandAlone;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and an emptied
     * FileProvider cache.
     */
    private final StandAlone mActivity = standAlone();

    @After
    public void tearDown() {
        // mDoLog is static, so a value set by the setlogging test would otherwise carry into later
        // tests.
        SplashForm.mDoLog = false;
    }

    private Intent started() {
        // Each call removes the next queued intent from the shadow, so successive calls return
        // successive launches, and null once the queue is empty.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void getServerAddress() throws Exception {
        assertEquals("https://mobile.bank.example/bank/mobileAction.do?bankId=220", call(mActivity, "getServerAddress"));
    }

    @Test
    public void unReadMessagesAnswersOnceThenResets() throws Exception {
        // The stored count is expected to be reported once and then read back as "0".
        EncodeDecode.saveParameter(mActivity, EncodeDecode.UNREAD_MESSAGE_KEY, "1");
        assertEquals("1", call(mActivity, "unReadMessages"));
        assertEquals("0", call(mActivity, "unReadMessages"));
    }

    @Test
    public void registrationID() throws Exception {
        EncodeDecode.saveParameter(mActivity, "registration_id", "reg-42");
        assertEquals("reg-42", call(mActivity, "registrationID"));
    }

    @Test
    public void appVersion() throws Exception {
        assertEquals("1.0.0", call(mActivity, "appVersion"));
    }

    @Test
    public void saveAndGetParameter() throws Exception {
        call(mActivity, "saveParameter", "pin", "1234");
        assertEquals("1234", call(mActivity, "getParameter", "pin"));
        // A key that was never saved answers an empty string, not null.
        assertEquals("", call(mActivity, "getParameter", "unknown"));
    }

    @Test
    public void fingerprintUsesTheLanguagePack() throws Exception {
        ShadowFingerprintManager fp = Shadow.extract(mActivity.getSystemService(FingerprintManager.class));
        // fpSupported answers "0" until the shadow reports hardware and one enrolled fingerprint.
        assertEquals("0", call(mActivity, "fpSupported"));
        fp.setIsHardwareDetected(true);
        fp.setDefaultFingerprints(1);
        assertEquals("1", call(mActivity, "fpSupported"));
        // The language pack is key=value pairs joined by '#'. Its fpNotRecognized text replaces
        // the failure message, and setting an empty pack brings back the default text.
        call(mActivity, "setupLanguagePack", "fpNotRecognized=Try again#other=x");
        // Authentication answers only after the shadow reports an outcome, so it is started
        // without waiting.
        PluginCall auth = start(mActivity, "fpAuthenticate");
        fp.authenticationFails();
        assertEquals("Try again", auth.answer());
        call(mActivity, "setupLanguagePack", "");
        auth = start(mActivity, "fpAuthenticate");
        fp.authenticationFails();
        assertEquals("Fingerprint not recognized", auth.answer());
        auth = start(mActivity, "fpAuthenticate");
        fp.authenticationSucceeds();
        auth.answer();
        assertTrue(auth.ok());
    }

    /**
     * Contacts provider for the test: a URI whose path contains "phones" or "emails" gives one
     * data1 row, and any other query gives contact 7 with has_phone_number set to 1.
     */
    public static class Contacts extends ContentProvider {
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor;
            if (uri.getPath().contains("phones") || uri.getPath().contains("emails")) {
                cursor = new MatrixCursor(new String[]{"data1"});
                cursor.addRow(new Object[]{uri.getPath().contains("phones") ? "+1 (555) 123-4567" : "ann@example.com"});
            } else {
                cursor = new MatrixCursor(new String[]{"_id", "has_phone_number"});
                cursor.addRow(new Object[]{"7", "1"});
            }
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickContactAnswersPhoneAndEmail() throws Exception {
        // Registering under ContactsContract.AUTHORITY sends the plugin's content-resolver queries
        // to this provider.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        PluginCall pick = start(mActivity, "pickContact");
        Intent intent = started();
        assertEquals(Intent.ACTION_PICK, intent.getAction());
        shadowOf(mActivity).receiveResult(intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The expected answer is phone and email joined by '#', with "+1 (555) 123-4567" read back
        // as 5551234567.
        assertEquals("5551234567#ann@example.com", pick.answer());
        pick = start(mActivity, "pickContact");
        // A cancelled pick must end with a result that is not OK.
        shadowOf(mActivity).receiveResult(started(), Activity.RESULT_CANCELED, null);
        pick.answer();
        assertFalse(pick.ok());
    }

    @Test
    public void opencalendar() throws Exception {
        // Only the launched intent is checked, so the answer is never awaited.
        start(mActivity, "opencalendar", "Pay rent");
        Intent intent = started();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("vnd.android.cursor.item/event", intent.getType());
        assertEquals("Pay rent", intent.getStringExtra("title"));
    }

    /**
     * Grants both location permissions and gives the network provider a fix at time 1000 and GPS a
     * fix at time 2000. The GPS fix, at 1.5, 2.5 with accuracy 3, is therefore the newest.
     */
    private LocationManager location() {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = mActivity.getSystemService(LocationManager.class);
        Location old = new Location(LocationManager.NETWORK_PROVIDER);
        old.setTime(1000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(2.5);
        fix.setAccuracy(3);
        fix.setTime(2000);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, old);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return manager;
    }

    @Test
    public void getGPSLocationGivesTheNewestFix() throws Exception {
        // Before location() runs there are no permissions and no known fixes, and the answer is
        // empty.
        assertEquals("", call(mActivity, "getGPSLocation", ""));
        location();
        assertEquals("1.5,2.5", call(mActivity, "getGPSLocation", ""));
        // With "details" the answer is "lat,lon#accuracy#time#provider", and the float accuracy 3
        // prints as 3.0.
        assertEquals("1.5,2.5#3.0#2000#gps", call(mActivity, "getGPSLocation", "details"));
    }

    @Test
    public void decode() throws Exception {
        assertEquals("abc=1", call(mActivity, "decode", "abc=1"));
    }

    @Test
    public void checkLocationProviders() throws Exception {
        LocationManager manager = location();
        assertEquals("OK", call(mActivity, "checkLocationProviders"));
        // With every provider disabled, the same action must answer "ERROR" with a status that is
        // not OK.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        PluginCall check = start(mActivity, "checkLocationProviders");
        assertEquals("ERROR", check.answer());
        assertFalse(check.ok());
    }

    @Test
    public void setlogging() throws Exception {
        call(mActivity, "setlogging", "y");
        assertTrue(SplashForm.mDoLog);
        call(mActivity, "setlogging", "n");
        assertFalse(SplashForm.mDoLog);
    }

    @Test
    public void openPdfAddsTheScheme() throws Exception {
        call(mActivity, "open_pdf", "bank.example/s.pdf");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://bank.example/s.pdf", intent.getDataString());
    }

    @Test
    public void clearLogsAndSendLogFiles() throws Exception {
        File log = new File(mActivity.getFilesDir(), "log.txt");
        File err = new File(mActivity.getFilesDir(), "err.txt");
        BuiltInLogger2.addLog(mActivity, "hello");
        BuiltInLogger2.addErr(mActivity, new Exception("boom"));
        // clearLogs is expected to delete log.txt but keep err.txt.
        call(mActivity, "clearLogs");
        assertFalse(log.exists());
        assertTrue(err.exists());
        BuiltInLogger2.addLog(mActivity, "hello");
        // With both flags true, log.txt and err.txt are expected to be zipped into logs.zip in the
        // files folder and then deleted, and an ACTION_SEND intent started with the given subject.
        call(mActivity, "sendLogFiles", "Logs", true, true);
        Intent intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Logs", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        ZipFile zip = new ZipFile(new File(mActivity.getFilesDir(), "logs.zip"));
        assertTrue(zip.getEntry("log.txt") != null && zip.getEntry("err.txt") != null);
        assertFalse(log.exists() || err.exists());
    }

    @Test
    public void restartOpensSplashForm() throws Exception {
        call(mActivity, "restart");
        assertEquals(SplashForm.class.getName(), started().getComponent().getClassName());
        // The action both starts SplashForm and finishes the current activity.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void saveFileAndLoadFile() throws Exception {
        call(mActivity, "saveFile", "page.html", "<p>hi</p>");
        assertEquals("<p>hi</p>", call(mActivity, "loadFile", "page.html"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void getFileAsBase64ScalesTheImage() throws Exception {
        File png = new File(mActivity.getFilesDir(), "a.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The source is a 40x20 PNG. With 20 and 0 passed, the JPEG is expected to come back
        // 20x10, keeping the 2:1 shape. Base64 flag 0 is DEFAULT.
        byte[] jpeg = Base64.decode(call(mActivity, "getFileAsBase64", "file://" + png, 20, 0, 80), 0);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(20, bitmap.getWidth());
        assertEquals(10, bitmap.getHeight());
    }

    @Test
    public void screenshotsAreSavedAndMailed() throws Exception {
        assertTrue(new File(call(mActivity, "saveScreenshot")).length() > 0);
        // mailScreenshot answers the path of the file it attaches. The attachment is a content URI
        // whose size must equal that file's size.
        String path = call(mActivity, "mailScreenshot", "Receipt", "Paid", "ann@example.com", "Amount=10");
        Intent intent = started();
        assertEquals("ann@example.com", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body is the message, a blank line, then one "name<TAB>value" line for each
        // parameter.
        assertEquals("Paid\n\nAmount\t10\n", intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(new File(path).length(), mActivity.getContentResolver().openFileDescriptor(uri, "r").getStatSize());
    }

    @Test
    public void mailReceiptListsTheParameters() throws Exception {
        // Parameters are separated by '&' and URL-decoded, so "10%20USD" becomes "10 USD". The
        // recipient argument here is empty.
        call(mActivity, "mailReceipt", "Receipt", "Paid", "", "Amount=10%20USD&To=Ann");
        Intent intent = started();
        assertEquals("message/rfc822", intent.getType());
        assertEquals("Receipt", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Paid\n\nAmount\t10 USD\nTo\tAnn\n", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void getDeviceInfoParams() throws Exception {
        String params = call(mActivity, "getDeviceInfoParams");
        assertTrue(params.startsWith("platformType="));
        assertTrue(params.endsWith("&osVersion=" + Build.VERSION.RELEASE));
    }

    @Test
    public void getExtraParams() throws Exception {
        location();
        // Expected as the device ID followed by the latitude and longitude of the newest fix from
        // location().
        assertEquals(EncodeDecode.getDeviceID(mActivity) + ",1.5,2.5", call(mActivity, "getExtraParams"));
    }

    @Test
    public void checkPermissionsResultCodes() throws Exception {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        // Codes are expected per permission in order: 1 for the granted CAMERA, 2 for location,
        // which is neither granted nor flagged, and 3 for READ_CONTACTS, whose rationale flag is
        // set.
        assertEquals("[1,2,3]", call(mActivity, "checkPermissions", Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS));
    }

    @Test
    public void requestPermissionsAnswersTheUsersChoice() throws Exception {
        PluginCall request = start(mActivity, "requestPermissions", Manifest.permission.CAMERA);
        // The request code is read back from the shadow, so the delivered result reaches the
        // plugin's pending request.
        int code = shadowOf(mActivity).getLastRequestedPermission().requestCode;
        mActivity.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        request.answer();
        assertFalse(request.ok());
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once CAMERA is granted, the answer arrives without any call to
        // onRequestPermissionsResult.
        request = start(mActivity, "requestPermissions", Manifest.permission.CAMERA);
        request.answer();
        assertTrue(request.ok());
    }
}
