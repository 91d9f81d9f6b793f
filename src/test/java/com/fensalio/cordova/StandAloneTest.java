/*
 * Builds StandAlone through PluginCall.standAlone and checks which page its web view loads, how it
 * reacts to the local "push_notifications" broadcast, that its crash handler hands on to the
 * earlier default handler, and that turning on SplashForm.mDoLog adds a send-logs button. tearDown
 * resets mDoLog because it is static and would otherwise carry into later tests.
 */
package com.fensalio.cordova;

import static com.fensalio.plugins.PluginCall.standAlone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandAloneTest {

    @After
    public void tearDown() {
        SplashForm.mDoLog = false;
    }

    @Test
    public void pageChoiceAndPushNotifications() throws Exception {
        StandAlone activity = standAlone();
        assertEquals("file:///android_asset/www/index.html", AppStart.page(activity));
        // Writes a local index.html so a reload has a local copy to switch to.
        Utils.saveLocal(activity, "index.html", "<p>new</p>".getBytes());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // A plain broadcast is passed to the page as a Cordova document event, without loading a
        // new page.
        broadcasts.sendBroadcast(new Intent("push_notifications"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:cordova.fireDocumentEvent('push_notifications');", AppStart.page(activity));
        // With reload set, the web view loads index.html from the local web root instead of the
        // bundled asset.
        broadcasts.sendBroadcast(new Intent("push_notifications").putExtra("reload", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file://" + new File(Utils.getLocalWebRoot(activity), "index.html"), AppStart.page(activity));
        // The ERROR_TAG extra alone, even empty, makes StandAlone load the error page.
        activity = Robolectric.buildActivity(StandAlone.class,
                new Intent().putExtra(StandAlone.ERROR_TAG, "")).setup().get();
        assertEquals("file:///android_asset/www/error.html", AppStart.page(activity));
    }

    @Test
    public void crashesGoOnToThePreviousHandler() {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] got = new Throwable[1];
        // The capturing handler must be the default before StandAlone is built, since that is the
        // one its crash handler hands on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> got[0] = e);
        standAlone();
        Exception e = new Exception("boom");
        // Calling the handler StandAlone installed must reach the earlier one with the same
        // throwable.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        Thread.setDefaultUncaughtExceptionHandler(old);
        assertSame(e, got[0]);
    }

    @Test
    public void loggingShowsSendLogs() throws Exception {
        SplashForm.mDoLog = true;
        StandAlone activity = standAlone();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The logging bar is the last child of the content view, with the button first inside it.
        Button button = (Button) ((LinearLayout) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        assertEquals("Send logs", button.getText().toString());
        button.performClick();
        // The click starts an ACTION_SEND intent, as sendLogFiles does.
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
