/*
 * Loads the app's web page into a Cordova view and relays local "push_notifications" broadcasts to
 * it. Both onCreate and reload choose error.html when the launching intent carries an ERROR_TAG
 * extra and index.html otherwise, and prefer a copy under Utils' local web root over the bundled
 * asset. The broadcast receiver is registered in onCreate and unregistered in onDestroy. When
 * SplashForm.mDoLog is set, crashes are also logged and a button for sending log files is laid
 * over the page.
 */
package com.fensalio.cordova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import org.apache.cordova.CordovaActivity;

public class StandAlone extends CordovaActivity {
    public static final String ERROR_TAG = "ERROR_TAG";

    /**
     * A "reload" extra of true reloads the page; a missing or false extra instead fires the
     * push_notifications document event on the page that is already loaded.
     */
    private BroadcastReceiver appEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needReload = intent.getBooleanExtra("reload", false);
            if (needReload) {
                reload();
            } else {
                sendMessageToUi();
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured before replacing it so the new handler can pass each crash on afterwards,
        // keeping the platform's normal crash handling.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                if (SplashForm.mDoLog) {
                    Log.d("CORDOVA_TAG", "", e);
                    BuiltInLogger2.addErr(StandAlone.this, e);
                }
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });

        init();
        String pageToLoad = "index.html";
        // Only the extra's presence matters; any non-null value, even an empty one, selects
        // error.html.
        if (getIntent().getStringExtra(ERROR_TAG) != null) {
            pageToLoad = "error.html";
        }
        // Getting null means no local copy exists, so the bundled asset is loaded instead.
        File local = Utils.getLocal(this, pageToLoad);
        if (local != null) {
            loadUrl("file://" + local.getAbsolutePath());
        } else {
            loadUrl("file:///android_asset/www/" + pageToLoad);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(
                appEventsReceiver, new IntentFilter("push_notifications"));
        if (SplashForm.mDoLog) {
            LinearLayout mainLayout = new LinearLayout(this);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            // Fixed pixel size and margins, not scaled for screen density.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(400, 200);
            layoutParams.setMargins(250, 20, 30, 20);


            Button btn = new Button(this);
            btn.setText("Send logs");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BuiltInLogger2.sendLogFiles(StandAlone.this, "Logs", true,false);
                }
            });
            mainLayout.addView(btn, layoutParams);
            ((ViewGroup) findViewById(android.R.id.content)).addView(mainLayout);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no broadcast reaches an activity that has
        // been destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appEventsReceiver);
    }

    private void reload() {
        String pageToLoad = "index.html";
        if (getIntent().getStringExtra(ERROR_TAG) != null) {
            pageToLoad = "error.html";
        }
        File local = Utils.getLocal(this, pageToLoad);
        if (local != null) {
            loadUrl("file://" + local.getAbsolutePath());
        } else {
            loadUrl("file:///android_asset/www/" + pageToLoad);
        }
    }

    private void sendMessageToUi() {
        appView.loadUrl("javascript:cordova.fireDocumentEvent('push_notifications');");
    }
}
