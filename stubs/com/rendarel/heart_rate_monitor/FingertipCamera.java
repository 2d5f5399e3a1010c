/*
 * Stand-in for the phone's camera sensor with a fingertip on the lens (a device, not rebuilt).
 * It offers the torch on Robolectric's shadow camera, fires the preview surface's callbacks as
 * the platform does when the surface appears, and delivers NV21 preview frames about 33 ms apart
 * in real time whose red level pulses at a given rate, stays flat, or drops to dark as a lifted
 * finger does. Every frame is computed from those inputs; the app does the rest.
 */
package com.rendarel.heart_rate_monitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

public class FingertipCamera {

    public static final long FRAME_MS = 33;
    /** Red level of a fingertip lit by the torch, well above torchThreshold (170). */
    public static final double LIT = 205;
    public static final double DARK = 20;

    public static ActivityController<HeartRateActivity> controller;

    /** Starts the app from its launcher activity as a fresh install opens it, camera allowed. */
    public static HeartRateActivity launch() {
        return launch(true);
    }

    public static HeartRateActivity launch(boolean cameraAllowed) {
        HeartRateActivity.mCamera = null;
        HeartRateActivity.displayMode = 1;
        HeartRateActivity.colorScheme = 1;
        HeartRateActivity.measureMode = 0;
        HeartRateActivity.age = 35;
        HeartRateActivity.measureDurationMs = 15 * 1000;
        HeartRateActivity.torchOn = true;
        HeartRateActivity.torchThreshold = 170;
        HeartRateActivity.ratingCount = 0;
        HeartRateActivity.lastStableBpm = 0;
        Application app = RuntimeEnvironment.getApplication();
        if (cameraAllowed) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(HeartRateActivity.class).setup();
        idle();
        return controller.get();
    }

    /** The preview surface appears: the phone's camera offers its torch, then the callbacks fire. */
    public static void surfaceReady() {
        Camera camera = HeartRateActivity.mCamera;
        ShadowCamera.ShadowParameters parameters = Shadow.extract(camera.getParameters());
        parameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO,
                Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_TORCH);
        SurfaceHolder holder = HeartRateActivity.mPreviewHolder;
        for (SurfaceHolder.Callback callback : shadowOf(HeartRateActivity.mPreviewView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, camera.getParameters().getPreviewFormat(), 640, 480);
        }
    }

    /** Red level of a fingertip at time tMs with a pulse of bpm: each beat dims the light. */
    public static double pulse(double bpm, double tMs) {
        double phase = 2 * Math.PI * bpm / 60000.0 * tMs;
        return LIT - 6 * (Math.sin(phase) + 0.35 * Math.sin(2 * phase + 0.8));
    }

    /** An NV21 frame of the preview size whose mean red level (BT.601) is red. */
    public static byte[] frame(double red) {
        Camera.Size size = HeartRateActivity.mCamera.getParameters().getPreviewSize();
        int pixels = size.width * size.height;
        byte[] data = new byte[pixels * 3 / 2];
        // Neutral chroma: red is 1.164 (Y - 16); a share of pixels one level up gives the fraction.
        double y = 16 + red * 1024 / 1192;
        int base = (int) Math.floor(y);
        int up = (int) Math.round((y - base) * pixels);
        Arrays.fill(data, 0, up, (byte) (base + 1));
        Arrays.fill(data, up, pixels, (byte) base);
        Arrays.fill(data, pixels, data.length, (byte) 128);
        return data;
    }

    /**
     * Delivers a frame every 33 ms for durationMs of real time, its red level redAt(ms since the
     * first frame), as long as the camera is open; returns early once stop says so.
     */
    public static void feed(DoubleUnaryOperator redAt, long durationMs, java.util.function.BooleanSupplier stop) {
        long start = System.nanoTime();
        for (int n = 0; ; n++) {
            long due = start + n * FRAME_MS * 1000000L;
            long now;
            while ((now = System.nanoTime()) < due) {
                try {
                    Thread.sleep(Math.max(1, (due - now) / 1000000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
            double t = (now - start) / 1e6;
            if (t > durationMs || HeartRateActivity.mCamera == null || stop.getAsBoolean()) {
                return;
            }
            shadowOf(HeartRateActivity.mCamera).invokePreviewCallback(frame(redAt.applyAsDouble(t)));
            idle();
        }
    }

    public static void feed(DoubleUnaryOperator redAt, long durationMs) {
        feed(redAt, durationMs, () -> false);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
