/*
 * Drives CameraPreview under Robolectric with one back-facing shadow camera and a flash reported
 * as present. Each test builds the screen from an intent with the output path, a '#'-separated
 * message list and two titles, and surfaceUp fires a surface change so Preview starts the camera.
 * The tests cover a full capture that writes the file and returns RESULT_OK, pause leaving no task
 * scheduled on the main looper, and the flash button releasing the camera and reopening it with
 * flash off.
 */
package com.fensalio.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensalio.cob2.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    /**
     * The capture must write this file; capturesAndReturnsOk checks that it exists.
     */
    private final File file = new File(getApplication().getFilesDir(), "front.jpg");

    private CameraPreview start() {
        // A default CameraInfo has facing 0, the back camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // faces back
        shadowOf(getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The messages extra holds key=value pairs split on '#'; the CheckMessageTitle value is
        // the centre text checked in capturesAndReturnsOk.
        Intent intent = new Intent(getApplication(), CameraPreview.class)
                .putExtra(CameraPreview.String_DATA, file.getPath())
                .putExtra(CameraPreview.String_MESSAGES, "CheckMessageTitle=Hold steady#ErrorOccurred=Oops")
                .putExtra(CameraPreview.String_CHOICE_TITLE, "Front")
                .putExtra(CameraPreview.String_CHOICE_MESSAGE, "Fit the check")
                .putExtra(CameraPreview.String_LINK_TYPE, "deposit");
        return Robolectric.buildActivity(CameraPreview.class, intent).setup().get();
    }

    private static Preview surfaceUp(CameraPreview a) {
        // The Preview is the first child of the layout's surface container.
        Preview p = (Preview) ((ViewGroup) a.findViewById(R.id.mySurfaceView)).getChildAt(0);
        // A 480x640 surface change calls Preview.surfaceChanged, which starts the preview and
        // allows captures.
        shadowOf(p).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
        return p;
    }

    private static String text(CameraPreview a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void capturesAndReturnsOk() {
        CameraPreview a = start();
        assertEquals("Front", text(a, R.id.TextTitle));
        assertEquals("Fit the check", text(a, R.id.messageText));
        assertEquals("Hold steady", text(a, R.id.TextCenterMsg));
        surfaceUp(a);
        a.findViewById(R.id.myImageViewFinal).performClick();
        // Completing auto-focus with success is what lets the capture go on here; the saved file
        // and the tick image are checked right after.
        shadowOf(a.mCamera).invokeAutoFocusCallback(true, a.mCamera);
        assertTrue(file.exists());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tickImage).getVisibility());
        // The screen closes after a delay; one second of looper time is enough for it to finish
        // with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void pauseStopsTheCaptureRetries() {
        CameraPreview a = start();
        // Seven seconds of looper time leaves tasks pending when onPause runs; a zero next-task
        // time afterwards means none are left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        a.onPause();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void flashButtonRestartsCameraWithFlashOff() {
        CameraPreview a = start();
        Preview preview = surfaceUp(a);
        Camera camera = a.mCamera;
        a.findViewById(R.id.btn_flash).performClick();
        // Flash starts on, so one press turns it off and releases the current camera at once.
        assertFalse(a.flash);
        assertTrue(shadowOf(camera).isReleased());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second a new Preview and a new camera replace the old ones, and the new camera's
        // parameters carry the off flash mode.
        assertNotSame(preview, surfaceUp(a));
        assertNotSame(camera, a.mCamera);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, a.mCamera.getParameters().getFlashMode());
    }
}
