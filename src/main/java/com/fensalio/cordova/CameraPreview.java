/*
 * Full-screen activity that shows a live camera preview and captures one JPEG into the path given
 * by the launching intent, returning RESULT_OK once the file is written. A single Handler drives
 * the flow. Message 0 arrives once after the first resume's delay. MSG_TAKE_IMAGE runs
 * cameraAction, which reschedules itself every second until the accelerometer reports a steady
 * device and safeToTakePicture is true. MSG_START_CAMERA rebuilds the preview and reopens the
 * camera after a later resume or a flash toggle. The JPEG goes to a temporary file beside the
 * destination and is then copied over it, after which a tick animation plays and the activity
 * finishes.
 */
package com.fensalio.cordova;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensalio.cob2.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Handles clicks on its buttons and listens to the accelerometer, whose readings gate automatic
 * capture through deviceSteady.
 */
public class CameraPreview extends Activity implements View.OnClickListener, SensorEventListener {


    /**
     * Intent extra keys a caller uses to configure this activity; String_matchMode packs the match
     * type and zoom into one int, and String_DATA holds the destination file path.
     */
    public static final String String_matchMode = "String_MatchMode";
    public static final String String_CHOICE_MESSAGE = "String_CHOICE_MESSAGE";
    public static final String String_CHOICE_TITLE = "String_CHOICE_TITLE";
    public static final String String_LINK_TYPE = "String_LINK_TYPE";
    public static final String String_MESSAGES = "string_messages";
    public static final String String_DATA = "String_DATA";
    public static final String FRONT_CHECK = "string_front_check";


    /**
     * Handler message codes; code 0, used for the first delayed start, falls to the handler's
     * default branch.
     */
    private static final int MSG_START_CAMERA = 100;
    private static final int MSG_TAKE_IMAGE = 101;
    /**
     * Limit compared against the scaled speed computed in onSensorChanged; INITIAL_DELAY is the
     * wait in milliseconds before the first automatic capture attempt.
     */
    private static final int SHAKE_THRESHOLD = 8;
    private static final long INITIAL_DELAY = 5000;

    private Preview mPreview;

    /**
     * Display strings parsed from the String_MESSAGES extra and looked up by getTextById.
     */
    private Properties props = new Properties();
    private String fileName = "";

    boolean flash = true;

    ProgressDialog mDialog = null;

    /**
     * False until the first onResume, so only that first resume opens the camera directly; later
     * ones go through MSG_START_CAMERA.
     */
    private boolean started = false;

    boolean autoFocus = false;

    private boolean autoEnabled = false;
    private boolean frontCheck = false;
    private int mMatchType;
    private int mZoomValue;

    private SensorManager senSensorManager;
    private Sensor senAccelerometer;

    private long lastUpdate = 0;
    private float last_x;
    private float last_y;
    private float last_z;
    /**
     * Starts false, so no picture is taken until a reading below SHAKE_THRESHOLD arrives or no
     * accelerometer turns out to be available.
     */
    private boolean deviceSteady = false;

    int numberOfCameras;
    int cameraCurrentlyLocked;

    // The last rear facing camera found
    int defaultCameraId;

    Camera mCamera;

    /**
     * Gate checked by cameraAction and takePicture; cleared right after a capture starts and set
     * again when a capture fails, so another attempt can run.
     */
    boolean safeToTakePicture = false;

    /**
     * Name of the temporary JPEG written beside the destination before processImage copies it
     * over.
     */
    private String mTempFileName = "";

    /**
     * Every delayed step runs here on the main thread; onPause removes all three message codes so
     * none fires after the camera is released.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_CAMERA:
                    // Rebuild the preview and reopen the camera
                    FrameLayout preview = findViewById(R.id.mySurfaceView);
                    preview.removeAllViews();
                    // Recreated with the match type and zoom decoded in onCreate, because the old
                    // view was removed from the frame just above.
                    mPreview = new Preview(CameraPreview.this, mMatchType, mZoomValue);
                    preview.addView(mPreview);
                    // A fresh camera is needed because onPause and hideFlash release the previous
                    // one and null the field.
                    mCamera = Camera.open();

                    cameraCurrentlyLocked = defaultCameraId;

                    mPreview.setCamera(mCamera);

                    findViewById(R.id.btn_flash).setVisibility(View.VISIBLE);

                    // Closes the progress dialog that hideFlash opened while the camera was
                    // released.
                    ViewUtils.dismissProgressDialog(mDialog);
                    mDialog = null;
                    autoCaptureImage();

                    updateFlashIcon();

                    break;
                case MSG_TAKE_IMAGE:
                    cameraAction();
                    break;
                // Code 0, sent once from the first onResume after INITIAL_DELAY, reveals the
                // centre message and starts the capture retry loop.
                default:
                    if (findViewById(R.id.TextCenterMsg) != null) {
                        findViewById(R.id.TextCenterMsg).setVisibility(
                                View.VISIBLE);
                        autoCaptureImage();
                    }
                    break;
            }
        }
    };

    /**
     * Keeps the flash button's icon in step with the flash toggle.
     */
    private void updateFlashIcon() {
        ((ImageView) findViewById(R.id.btn_flash))
                .setImageResource(flash ? R.drawable.flashlight_icon_on
                        : R.drawable.flashlight_icon_off);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Window features must be requested before setContentView, which is why these two calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.view_camera_preview);

        FrameLayout preview = findViewById(R.id.mySurfaceView);

        Intent in = getIntent();
        int matchMode = in.getIntExtra(String_matchMode, 0);

        // Low byte is the match type, the rest is the zoom value
        mMatchType = matchMode & 0x00FF;
        // Example: matchMode 0x0305 gives match type 5 and zoom 3; the shift is signed, so a
        // negative extra gives a negative zoom.
        mZoomValue = matchMode >> 8;

        // The preview is built before any camera is opened; onResume attaches the camera to it.
        mPreview = new Preview(this, mMatchType, mZoomValue);
        preview.addView(mPreview);

        findViewById(R.id.btn_cross).setOnClickListener(this);
        findViewById(R.id.btn_flash).setOnClickListener(this);
        findViewById(R.id.myImageView).setOnClickListener(this);
        findViewById(R.id.myImageViewFinal).setOnClickListener(this);

        // Devices without a flash never see the flash toggle.
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH))
            findViewById(R.id.btn_flash).setVisibility(View.INVISIBLE);

        fileName = getIntent().getStringExtra(String_DATA);
        String targetText = getIntent().getStringExtra(String_CHOICE_MESSAGE);
        String title = getIntent().getStringExtra(String_CHOICE_TITLE);
        // Must run before updateCenterMessage below, which reads its text from props.
        populateProps(getIntent().getStringExtra(String_MESSAGES));
        String linkType = getIntent().getStringExtra(String_LINK_TYPE);

        autoEnabled = false;
        frontCheck = getIntent().getBooleanExtra(FRONT_CHECK, false);

        // The back view layout is shown only when the caller did not request a front check.
        if (!frontCheck)
            findViewById(R.id.backViewLayout).setVisibility(View.VISIBLE);

        if (autoEnabled) {
            findViewById(R.id.myImageViewFinal).setVisibility(View.INVISIBLE);
        } else {
            // With autoEnabled false, the delayed capture button is hidden and only the immediate
            // capture button is left.
            findViewById(R.id.myImageView).setVisibility(View.INVISIBLE);
        }

        TextView tv = findViewById(R.id.TextTitle);
        tv.setText(title);

        tv = findViewById(R.id.TextCenterMsg);
        tv.setText(linkType);

        tv = findViewById(R.id.messageText);
        tv.setText(targetText);

        // Find the number of cameras available
        numberOfCameras = Camera.getNumberOfCameras();

        // Find the ID of the default camera
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Each back-facing camera overwrites the field, so with several the highest index wins;
        // with none, defaultCameraId stays 0.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                defaultCameraId = i;
            }
        }


        updateCenterMessage(true);

        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // With no accelerometer the steadiness gate stays open, so capture is not blocked waiting
        // for readings.
        if (senAccelerometer == null)
            deviceSteady = true;

        // Computed once, so every capture attempt in this activity writes to the same temporary
        // file.
        mTempFileName = System.currentTimeMillis() + ".jpg";
    }

    /**
     * Parses key=value entries separated by '#' into props. An entry that splits into fewer than
     * two pieces is skipped, and pieces after the second are ignored. For example, 'Title=Scan'
     * stores the key Title with the value Scan.
     */
    private void populateProps(String messages) {
        String[] messageData = Utils.split(messages, "#");

        String[] data;
        for (int i = 0; i < messageData.length; i++) {
            data = Utils.split(messageData[i], '=');
            if (data.length < 2)
                continue;

            props.put(data[0], data[1]);

        }
    }

    /**
     * true shows the 'CheckMessageTitle' prompt; false shows 'CheckMessageTitle2' and reveals the
     * immediate capture button so the user can retry after an error.
     */
    private void updateCenterMessage(boolean state) {
        TextView tv = findViewById(R.id.TextCenterMsg);
        tv.setText(getTextById(this, state ? "CheckMessageTitle"
                : "CheckMessageTitle2"));
        if (!state)
            findViewById(R.id.myImageViewFinal).setVisibility(View.VISIBLE);
    }

    /**
     * A missing key gives an empty string rather than null, so setText and Toast callers always
     * receive text.
     */
    private String getTextById(Context con, String id) {
        if (props.containsKey(id))
            return props.getProperty(id);
        else
            return "";
    }

    /**
     * Called after the flash toggle. It does nothing when no camera is open; otherwise it releases
     * the camera behind a progress dialog and schedules MSG_START_CAMERA one second later to
     * reopen it.
     */
    private void hideFlash() {

        if (mCamera == null) {
            return;
        }

        mDialog = ViewUtils.getTaskProgressDialog(this);

        findViewById(R.id.btn_flash).setVisibility(View.INVISIBLE);

        if (mCamera != null) {
            // The camera is detached from the preview before release, in the same order onPause
            // uses.
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }

        handler.sendEmptyMessageDelayed(MSG_START_CAMERA, 1000);
    }

    /**
     * The first resume opens the camera at once and schedules message 0 after INITIAL_DELAY (5000
     * ms); later resumes rebuild preview and camera through MSG_START_CAMERA after one second.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (started) {
            handler.sendEmptyMessageDelayed(MSG_START_CAMERA, 1000);
        } else {
            mCamera = Camera.open();

            cameraCurrentlyLocked = defaultCameraId;

            mPreview.setCamera(mCamera);

            handler.sendEmptyMessageDelayed(0, INITIAL_DELAY);
            updateFlashIcon();
        }


        started = true;

        // registerListener returns false for a null or unsupported sensor, and steadiness is then
        // assumed.
        boolean haveSensor = senSensorManager.registerListener(this,
                senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        if (!haveSensor)
            deviceSteady = true;
    }

    /**
     * Releases the camera and clears every pending handler message, so no delayed step touches a
     * released camera while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;

        }
        handler.removeMessages(0);
        handler.removeMessages(MSG_START_CAMERA);
        handler.removeMessages(MSG_TAKE_IMAGE);

        senSensorManager.unregisterListener(this);
    }

    /**
     * myImageViewFinal captures immediately and myImageView after three seconds; both hide
     * themselves, so a second tap on the same view cannot queue another capture.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cross:
                finish();
                break;
            case R.id.btn_flash:
                flash = !flash;
                hideFlash();
                break;
            case R.id.myImageViewFinal:
                cameraAction();
                v.setVisibility(View.INVISIBLE);
                break;
            case R.id.myImageView:
                handler.sendEmptyMessageDelayed(MSG_TAKE_IMAGE, 3000);
                v.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Schedules one attempt a second from now, first removing any pending one so repeated calls
     * never stack several attempts.
     */
    private void autoCaptureImage() {
        handler.removeMessages(MSG_TAKE_IMAGE);
        handler.sendEmptyMessageDelayed(MSG_TAKE_IMAGE, 1000);
        updateCenterMessage(true);
    }

    /**
     * While the device is moving or capture is gated, this reschedules itself, so it acts as a
     * polling loop at one-second intervals. Otherwise it focuses first unless autoFocus is set,
     * then takes the picture in the focus callback whether or not focus succeeded.
     */
    private void cameraAction() {
        if (!deviceSteady || !safeToTakePicture) {
            autoCaptureImage();
            return;
        }

        if (autoFocus) {
            takePicture();
        } else {
            if (mCamera != null) {
                try {
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {

                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            takePicture();
                        }
                    });
                } catch (Exception e) {
                    // An exception from autoFocus only schedules another attempt.
                    autoCaptureImage();
                }
            }
        }
    }

    /**
     * Starts one JPEG capture; the callback saves it and either finishes through processImage or
     * restarts the preview for another try.
     */
    private void takePicture() {

        if (!safeToTakePicture)
            return;

        // Cancels pending retries so the polling loop does not fire during the capture.
        handler.removeMessages(MSG_TAKE_IMAGE);

        if (mCamera != null) {
            Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera camera) {
                    try {
                        BuiltInLogger2.addLog(CameraPreview.this,
                                "Captured image size::" + data.length);

                        File dest = new File(fileName);
                        // The temporary file sits in the destination's directory; deleting and
                        // recreating it starts each attempt from an empty file.
                        File tempDest = new File(dest.getParent(),
                                mTempFileName);

                        tempDest.delete();

                        tempDest.createNewFile();

                        ByteArrayInputStream is = new ByteArrayInputStream(data);
                        Utils.saveAs(tempDest, is);

                        boolean result = processImage(tempDest);

                        // Restart the preview so another picture can be taken
                        if (!result) {
                            // The preview stops after takePicture, so it is restarted here before
                            // another capture is allowed.
                            camera.startPreview();
                            safeToTakePicture = true;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(CameraPreview.this, getTextById(CameraPreview.this, "ErrorOccurred"),
                                Toast.LENGTH_SHORT).show();
                        updateCenterMessage(false);
                        camera.startPreview();
                        safeToTakePicture = true;
                    }
                }

            };

            mCamera.takePicture(null, null, jpegCallback);

            // Cleared straight after the call, so a second takePicture cannot start before the
            // callback runs.
            safeToTakePicture = false;
        }

    }

    /**
     * Pulses the view to 1.5x and back. Both axes grow together and then shrink together once the
     * grow finishes. Each phase lasts 200 ms, so about 400 ms pass before the listener's end
     * callback.
     */
    private static void applyZoomAnimation(View image,
                                           Animator.AnimatorListener listener) {
        ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(image, "scaleX", 1.0f,
                1.5f);
        ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(image, "scaleY", 1.0f,
                1.5f);

        ObjectAnimator scaleXDown = ObjectAnimator.ofFloat(image, "scaleX",
                1.5f, 1.0f);
        ObjectAnimator scaleYDown = ObjectAnimator.ofFloat(image, "scaleY",
                1.5f, 1.0f);

        AnimatorSet growAnimation = new AnimatorSet();
        growAnimation.play(scaleXUp).with(scaleYUp).before(scaleXDown);
        // Chains the shrink after the grow's Y animator and pairs the two shrink axes.
        growAnimation.play(scaleXDown).after(scaleYUp).with(scaleYDown);
        growAnimation.setDuration(200);
        growAnimation.setInterpolator(new AccelerateInterpolator());

        growAnimation.addListener(listener);

        growAnimation.start();
    }

    /**
     * Copies the temporary JPEG to the destination and starts the tick animation, whose end sets
     * RESULT_OK and finishes; returns true once the animation starts, or false after showing the
     * error toast and the retry button.
     */
    private boolean processImage(File tempDest) {
        try {
            File dest = new File(fileName);
            // The destination is deleted and recreated, so an existing file is replaced rather
            // than appended to.
            dest.delete();
            dest.createNewFile();

            InputStream is = new FileInputStream(tempDest);
            Utils.saveAs(dest, is);

            View imageView = findViewById(R.id.tickImage);
            imageView.setVisibility(View.VISIBLE);
            applyZoomAnimation(imageView, new Animator.AnimatorListener() {

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setResult(RESULT_OK);
                    finish();

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationStart(Animator animation) {

                }
            });

            return true;

        } catch (Exception e) {
            Toast.makeText(this, getTextById(this, "ErrorOccurred"),
                    Toast.LENGTH_SHORT).show();
            updateCenterMessage(false);
        }

        return false;

    }

    /**
     * Samples at most every 100 ms and compares the sum of the three axes with the previous
     * sample. Speed is |change in x+y+z| / elapsed ms × 10000. A change of 0.2 over 200 ms gives
     * 10, above the threshold of 8, so the device counts as moving; a change of 0.1 over 200 ms
     * gives 5, so it counts as steady. The first sample divides by a huge elapsed time since
     * lastUpdate is 0, giving a near-zero speed.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        Sensor mySensor = event.sensor;

        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            long curTime = System.currentTimeMillis();
            // only allow one update every 100ms.
            if ((curTime - lastUpdate) > 100) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;

                float speed = Math
                        .abs(x + y + z - last_x - last_y - last_z)
                        / diffTime * 10000;

                Log.e("CameraPreview", "SPEED:" + speed);
                if (speed > SHAKE_THRESHOLD) {
                    deviceSteady = false;
                } else
                    deviceSteady = true;

                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
