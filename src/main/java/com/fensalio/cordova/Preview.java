/*
 * A SurfaceView that hands its surface to a Camera and configures the camera whenever both are
 * present. setCamera and the surface callbacks all lead into startPreview, which returns early
 * until both the camera and the holder are set, so it does not matter whether the camera or the
 * surface arrives first. The owning CameraPreview screen is shared state: its flash flag is read,
 * and its safeToTakePicture and autoFocus fields are written as the preview stops and starts.
 */
package com.fensalio.cordova;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * The camera's preview surface in CameraPreview: applies zoom, flash and preview size, starts the
 * preview and tells the screen when a picture may be taken.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    private CameraPreview mScreen;
    private int mMatchType;
    private int mZoom;
    private Camera mCamera;
    private SurfaceHolder mHolder;

    public Preview(Context context, int matchType, int zoom) {
        super(context);
        // The context must be a CameraPreview, or this cast throws ClassCastException.
        mScreen = (CameraPreview) context;
        mMatchType = matchType;
        mZoom = zoom;
        // mHolder stays null until surfaceCreated or surfaceChanged runs.
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        // Stops the old camera's preview and blocks captures before switching; the old camera is
        // not released here.
        if (mCamera != null) {
            mCamera.stopPreview();
            mScreen.safeToTakePicture = false;
        }
        mCamera = camera;
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || mHolder == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (params.isZoomSupported()) {
            // Clamps the requested zoom to the camera's maximum, e.g. a request of 40 on a camera
            // whose maximum is 30 sets 30.
            params.setZoom(Math.min(mZoom, params.getMaxZoom()));
        }
        String flashMode = mScreen.flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> flashModes = params.getSupportedFlashModes();
        // The flash mode is set only when the camera lists it; otherwise the current mode stays.
        if (flashModes != null && flashModes.contains(flashMode)) {
            params.setFlashMode(flashMode);
        }
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // A match type of 0, or a view not yet laid out, keeps the camera's default preview size.
        if (mMatchType != 0 && sizes != null && getWidth() > 0 && getHeight() > 0) {
            // Long side over short side gives the same ratio in portrait and landscape, e.g. a
            // 480x640 view gives 1.333.
            double ratio = (double) Math.max(getWidth(), getHeight()) / Math.min(getWidth(), getHeight());
            Camera.Size best = sizes.get(0);
            for (Camera.Size size : sizes) {
                // Keeps the size whose width over height is closest to the view's ratio, with ties
                // keeping the earlier size; for 1.333, 640x480 beats 1280x720 at 1.778.
                if (Math.abs((double) size.width / size.height - ratio)
                        < Math.abs((double) best.width / best.height - ratio)) {
                    best = size;
                }
            }
            params.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        mScreen.autoFocus = focusModes == null || !focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        // All changes reach the camera in one call, before the preview starts.
        mCamera.setParameters(params);
        mCamera.startPreview();
        // Captures are allowed only once the preview has started; a failed setPreviewDisplay
        // returns earlier and leaves the flag as it was.
        mScreen.safeToTakePicture = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size change restarts the preview so the preview size is chosen again for the new
        // dimensions.
        mHolder = holder;
        if (mCamera != null) {
            mCamera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // With the holder cleared, startPreview does nothing until a new surface arrives.
        mHolder = null;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
