/*
 * Drives the EncodeDecode plugin of a Robolectric-built StandAlone activity and captures its first
 * final answer. standAlone empties FileProvider's cached roots and then builds the activity, and
 * webView reads the activity's private appView. start hands this object to the plugin's execute as
 * its callback. answer then idles the main looper until sendPluginResult records a result, or
 * until about ten seconds have passed.
 */
package com.fensalio.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.fensalio.cordova.StandAlone;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/** A call of EncodeDecode through the PluginManager of StandAlone's web view; keeps the answer. */
public class PluginCall extends CallbackContext {
    /**
     * Released by the first result whose status is not NO_RESULT. Later results still overwrite
     * mResult, but counting down again has no effect.
     */
    private final CountDownLatch mDone = new CountDownLatch(1);
    public PluginResult mResult;

    PluginCall(CordovaWebView webView) {
        super("test", webView);
    }

    public static StandAlone standAlone() {
        // FileProvider keeps its roots across tests, each of which has a files folder of its own.
        try {
            // sCache is FileProvider's private static map of roots, reached by reflection. A
            // renamed field or refused access fails the test with an AssertionError instead of
            // being ignored.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // setup() takes the activity through its lifecycle up to resumed and visible, so the
        // Cordova web view and its plugins already exist when the activity is returned.
        return Robolectric.buildActivity(StandAlone.class).setup().get();
    }

    public static CordovaWebView webView(StandAlone activity) throws Exception {
        // appView is declared on CordovaActivity, so the field is looked up there and read from
        // the StandAlone instance.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    /** Starts the action without waiting for its answer. */
    public static PluginCall start(StandAlone activity, String action, Object... args) throws Exception {
        CordovaWebView webView = webView(activity);
        PluginCall call = new PluginCall(webView);
        // new JSONArray(args) turns the varargs into the plugin's argument list; for example
        // ("pin", "1234") becomes ["pin","1234"]. The boolean that execute returns is ignored.
        webView.getPluginManager().getPlugin("EncodeDecode").execute(action, new JSONArray(args), call);
        return call;
    }

    /** Runs the action and gives its answer's text. */
    public static String call(StandAlone activity, String action, Object... args) throws Exception {
        return start(activity, action, args).answer();
    }

    public String answer() throws InterruptedException {
        // Waits up to 200 rounds of 50 ms, about 10 seconds, idling the main looper between rounds
        // so callbacks posted to it can run. If nothing arrives, mResult stays null when it is
        // read below.
        for (int i = 0; i < 200 && !mDone.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // String answers come back without JSON quotes; any other type gives getMessage's text, so
        // an array answer reads as "[1,2,3]".
        return mResult.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? mResult.getStrMessage() : mResult.getMessage();
    }

    public boolean ok() {
        // PluginResult stores its status as an ordinal int, so the comparison is made against the
        // enum's ordinal.
        return mResult.getStatus() == PluginResult.Status.OK.ordinal();
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        // NO_RESULT results are skipped so that an action still pending is not taken as answered.
        if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
            mResult = result;
            mDone.countDown();
        }
    }
}
