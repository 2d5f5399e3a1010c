/*
 * Measures pulse from the camera preview. Each frame's average red level is timestamped into two
 * buffer pairs: one is redrawn as a trace every 66 ms, and the other is analysed every 330 ms on a
 * new worker thread. The analysis resamples the last 6105 ms onto a 33 ms grid and keeps only the
 * middle wavelet levels. It turns the autocorrelation peak lag, counted in 5 ms steps, into beats
 * per minute as 12000 / lag. A startup phase must see consistent estimates before resultState
 * shows a rate; after that, a new rate needs nine agreeing candidates or the run check at window
 * 26 to replace it. All measurement state is static and shared by the activity, the camera
 * callback and the worker threads, and the rest of the file draws the rating dialog, keeps the
 * profile file and exports records as CSV.
 */
package com.rendarel.heart_rate_monitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * getInstance returns the most recently constructed activity, and the static helpers use it as
 * their context, so they need an activity to have been created first.
 */
public class HeartRateActivity extends Activity {

	private static final String TAG = "hm";

	/**
	 * Request code passed to requestPermissions. onRequestPermissionsResult only reacts to results
	 * carrying it, and a denied or empty result finishes the activity.
	 */
	int cameraRequestCode = 47;

	/**
	 * Usable size in pixels from onCreate. screenHeight can be raised to the real display height
	 * minus the status bar.
	 */
	static int screenHeight;
	static int screenWidth;

	/**
	 * Dots per inch from getScreenDpi. The dialog bitmaps are sized as units times dpi over 160,
	 * so 130 units become 260 px at 320 dpi.
	 */
	static double screenDpiX;
	static double screenDpiY;

	static int statusBarHeight;

	/**
	 * onPause calls doPause on it without a null check, so it has to be set before the activity is
	 * first paused.
	 */
	static HeartRateSurfaceView.BallsThread ballsThread;

	static Fragment currentFragment;
	static FragmentTransaction fragmentTransaction;

	static FrameLayout container;
	static FrameLayout menuContainer;

	/**
	 * Shared by the surface callback and the frame callback. mCamera is null between onPause and
	 * the next openCamera; the callbacks and resetMeasurement check for that, and isTorchSupported
	 * catches the failure instead.
	 */
	public static SurfaceView mPreviewView;
	public static SurfaceHolder mPreviewHolder;
	public static Camera mCamera;

	/**
	 * Acquired in onResume and released in onPause, so the two calls must stay paired.
	 */
	private static PowerManager.WakeLock mWakeLock;

	/**
	 * Time of the first frame after a reset. The measurement ends once a frame arrives more than
	 * measureDurationMs after it.
	 */
	public static long measureStartMs;

	static HeartRateSurfaceView surfaceView;

	/**
	 * Set by onResume and resetMeasurement; the next frame records both start times and vibrates
	 * once.
	 */
	static boolean firstFrame = true;

	private static HeartRateActivity instance;

	/**
	 * Each sample is stored twice. rawValues/rawTimes feed the 66 ms display and are trimmed to
	 * 7000 ms on the frame thread. values/times feed the 330 ms analysis and are trimmed by the
	 * worker threads, down to 2310 ms during startup. Index i of a value list pairs with index i
	 * of its time list, so every add, trim and clear must touch both lists.
	 */
	public static List<Double> rawValues = Collections.synchronizedList(new ArrayList<Double>());
	public static List<Double> values = Collections.synchronizedList(new ArrayList<Double>());
	public static List<Double> rawTimes = Collections.synchronizedList(new ArrayList<Double>());
	public static List<Double> times = Collections.synchronizedList(new ArrayList<Double>());

	/**
	 * bpm is the latest full-buffer estimate; its start value of 68 only drives the simulated
	 * trace until the first window runs. currentBpm and heartbeatCandidateBpm come from the run
	 * analysis at window 26.
	 */
	public static int bpm = 68;
	public static int currentBpm = 0;
	public static int heartbeatCandidateBpm = 0;

	/**
	 * The rate the UI reads: 0 during startup, otherwise lastStableBpm, or heartbeatCandidateBpm
	 * when the window-26 check overrides it. At the deadline, 0 selects FaceFragment instead of
	 * MeasureFragment.
	 */
	public static int resultState = 0;

	/**
	 * Rate from only the last 2310 ms of each window (estimateRateWithStrength); it is stored into
	 * bpmWindow.
	 */
	public static int lastBpm = 60;

	/**
	 * Number of finished analysis windows. Each worker thread increments it as its last step, and
	 * the startup and run logic key on its exact values from 2 to 26.
	 */
	public static int sampleCount = 0;

	/**
	 * Shift registers of 30 slots. Each window shifts them left by one and writes slot 29, so slot
	 * 29 is the newest; at window 26, slot k holds window k − 3.
	 */
	public static int[] bpmHistory = new int[30];
	public static int[] flagHistory = new int[30];
	/**
	 * qualityHistory holds the range (max − min) of the denoised points each full-buffer rate came
	 * from. isSpreadTooWide and checkStartupPatternLong compare it against 0.2.
	 */
	public static double[] qualityHistory = new double[30];
	public static double[] minLevelHistory = new double[30];
	public static boolean inStartup = true;
	/**
	 * Indexed directly by window number 0 to 26 rather than shifted. They hold the rate, flag and
	 * signal range from the last 2310 ms of each window, and are only written while sampleCount is
	 * below 27.
	 */
	public static double[] bpmWindow = new double[27];
	public static double[] flagWindow = new double[27];
	public static double[] strengthWindow = new double[27];
	/**
	 * Copies of the raw lists taken once at window 26, so the run analysis resamples a fixed
	 * snapshot while the frame thread keeps appending to rawTimes.
	 */
	public static double[] firstWindowTimes = null;
	public static double[] firstWindowValues = null;
	public static boolean hasFirstWindow = false;
	/**
	 * Frame timestamp at which each window started. That frame's time was also appended to
	 * rawTimes, which lets resampleRange find it by exact equality.
	 */
	public static double[] windowTimes = new double[27];

	/**
	 * Set when the window-26 run analysis accepts a pattern. Only then can heartbeatCandidateBpm
	 * become the result.
	 */
	public static boolean peakDetected = false;

	/**
	 * Once true, every later frame returns at once, until onResume or resetMeasurement clears it.
	 */
	public static boolean measurementDone = false;

	/**
	 * Work buffers sized for the 186-point 33 ms grid and the 1201-point 5 ms grid. Most are
	 * replaced by freshly returned arrays rather than filled in place.
	 */
	public static double[] autocorrelationBuffer = new double[1201];
	public static double[] resampledValues = new double[186];
	public static double[] resampledRawValues = new double[186];
	public static double[] denoisedValues = new double[186];
	public static double[] denoisedRawValues = new double[186];
	public static double[] interpolatedValues = new double[1201];

	/**
	 * State of the simulated trace in displayMode 0. timeScale is the last frequency in beats per
	 * second and timeOffset counts the drawn points. phase accumulates phaseDelta, so the sine
	 * stays continuous when bpm changes.
	 */
	static double timeScale = 1;
	static double timeOffset = 1;
	static double phase = 0;
	static double phaseDelta = 0;

	/**
	 * Millisecond clock from System.nanoTime, so these values only mean something as differences.
	 */
	public static long nowMs = System.nanoTime() / 1000 / 1000;
	/**
	 * nextResampleMs advances in 66 ms display steps. nextWindowMs is set to each window's start,
	 * and the next window begins 330 ms later.
	 */
	public static long nextResampleMs = nowMs;
	public static long nextWindowMs = nowMs;
	/**
	 * baseStartMs marks the first analysed sample, and the first window waits until 2310 ms have
	 * passed since then. startMs is the first frame's time; samples are only kept from 1500 ms
	 * after it.
	 */
	public static long baseStartMs = nowMs;
	public static long startMs = nowMs;

	/**
	 * Cleared when the first sample is stored and when 2310 ms of samples exist, respectively;
	 * until then the display and window schedules stay idle.
	 */
	public static boolean firstResample = true;
	public static boolean firstWindow = true;

	/**
	 * Accepted rate after startup. It is 0 until a startup check or the window-26 override sets
	 * it.
	 */
	public static int lastStableBpm = 0;

	/**
	 * Up to nine consecutive windows whose rate differs by 11% or more from lastStableBpm while
	 * agreeing with each other. The ninth makes the latest value stable, and any mismatch clears
	 * the list through resetCandidates.
	 */
	public static int candidateCount = 0;
	public static int lastCandidateBpm = 0;
	public static int[] candidateBpms = new int[9];
	public static int[] candidateRates = new int[9];
	public static int[] candidateFlags = new int[9];
	public static int[] candidateWindowFlags = new int[9];
	public static double[] candidateQuality = new double[9];
	public static double[] candidateStrength = new double[9];

	public static boolean rawTrimmed = false;
	public static int rawTrimmedAtSample = 0;

	/**
	 * Profile settings loaded by loadProfile. With the torch off, torchThreshold is 0, so the
	 * early stop and the minimum-level checks compare against 0 instead of 170.
	 */
	public static boolean torchOn = true;
	public static int torchThreshold = 170;
	public static int measureMode = 0;
	/**
	 * Stored in the profile as whole seconds, so a loaded value is always a multiple of 1000 ms.
	 */
	public static int measureDurationMs = 15 * 1000;
	public static int age = 35;
	public static int displayMode = 1;
	public static int colorScheme = 1;
	public static int ratingCount = 0;

	/**
	 * Reads the platform status bar dimension. If the resource is missing, it estimates 24 dp from
	 * API 23 and 25 dp before, rounded up; e.g. 24 × 2.625 = 63 px.
	 */
	public static int getStatusBarHeight(Context context) {
		Resources resources = context.getResources();
		int statusBarHeight = 0;
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = resources.getDimensionPixelSize(resourceId);
		} else {
			int defaultHeight = Build.VERSION.SDK_INT >= 23 ? 24 : 25;
			statusBarHeight = (int) Math.ceil(resources.getDisplayMetrics().density * defaultHeight);
		}
		return statusBarHeight;
	}

	// Uses the reported x/y dpi only when they fit the density bucket, otherwise the density itself
	public static double[] getScreenDpi(DisplayMetrics dm) {
		double screenDensity = dm.densityDpi;
		double screenXdpi = dm.xdpi;
		double screenYdpi = dm.ydpi;
		double[] dpi = {screenXdpi, screenYdpi};
		// Example: densityDpi 320 with xdpi 294 and ydpi 296 returns the reported pair, while xdpi
		// 450 lies outside 280 to 400 and returns {320, 320}.
		if (screenDensity == 160) {
			if ((screenXdpi < 200) && (screenYdpi < 200) && (screenXdpi > 140) && (screenYdpi > 140)) {
				return dpi;
			}
		} else if (screenDensity == 240) {
			if ((screenXdpi < 280) && (screenYdpi < 280) && (screenXdpi > 200) && (screenYdpi > 200)) {
				return dpi;
			}
		} else if (screenDensity == 320) {
			if ((screenXdpi < 400) && (screenYdpi < 400) && (screenXdpi > 280) && (screenYdpi > 280)) {
				return dpi;
			}
		} else if (screenDensity == 480) {
			if ((screenXdpi < 560) && (screenYdpi < 560) && (screenXdpi > 400) && (screenYdpi > 400)) {
				return dpi;
			}
		} else if (screenDensity == 640) {
			if ((screenXdpi < 720) && (screenYdpi < 720) && (screenXdpi > 560) && (screenYdpi > 560)) {
				return dpi;
			}
		} else if (screenDensity == 120) {
			if ((screenXdpi < 140) && (screenYdpi < 140) && (screenXdpi > 100) && (screenYdpi > 100)) {
				return dpi;
			}
		} else if (screenDensity == 140) {
			if ((screenXdpi < 160) && (screenYdpi < 160) && (screenXdpi > 120) && (screenYdpi > 120)) {
				return dpi;
			}
		} else if ((screenDensity > 160) && (screenDensity < 240)) {
			if ((screenXdpi < 240) && (screenYdpi < 240) && (screenXdpi > 160) && (screenYdpi > 160)) {
				return dpi;
			}
		} else if ((screenDensity > 240) && (screenDensity < 320)) {
			if ((screenXdpi < 320) && (screenYdpi < 320) && (screenXdpi > 240) && (screenYdpi > 240)) {
				return dpi;
			}
		} else if ((screenDensity > 320) && (screenDensity < 480)) {
			if ((screenXdpi < 480) && (screenYdpi < 480) && (screenXdpi > 320) && (screenYdpi > 320)) {
				return dpi;
			}
		} else if ((screenDensity > 480) && (screenDensity < 640)) {
			if ((screenXdpi < 640) && (screenYdpi < 640) && (screenXdpi > 480) && (screenYdpi > 480)) {
				return dpi;
			}
		}
		dpi = new double[]{screenDensity, screenDensity};
		return dpi;
	}

	/**
	 * Wires the camera to the preview surface. surfaceCreated attaches the display and the frame
	 * callback, and surfaceChanged configures the torch and preview size, then starts the preview.
	 * Destruction needs no step here, since onPause stops and releases the camera.
	 */
	private static SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				if (mCamera != null) {
					mCamera.setPreviewDisplay(mPreviewHolder);
					mCamera.setPreviewCallback(previewCallback);
				}
			} catch (Throwable t) {
				Log.e(TAG, "Exception in surfaceCallback()", t);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			try {
				if (mCamera != null) {
					Camera.Parameters parameters = mCamera.getParameters();
					// Without torch support the torchOn setting is switched off as well, so a
					// later saveProfile stores it as 0.
					if (!HeartRateActivity.isTorchSupported() || !torchOn) {
						torchOn = false;
						torchThreshold = 0;
					}
					if (torchOn) {
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						torchThreshold = 170;
					}
					// Asks for the smallest preview within 950 × 950. If no size fits, null comes
					// back and the camera's current size stays.
					Camera.Size previewSize = chooseBestPreviewSize(950, 950, parameters);
					if (previewSize != null) {
						parameters.setPreviewSize(previewSize.width, previewSize.height);
					}
					mCamera.setParameters(parameters);
					mCamera.startPreview();
				}
			} catch (Throwable t) {
				Log.e(TAG, "Exception in surfaceCallback()", t);
			}
		}
	};

	/**
	 * Each construction replaces the static instance, and nothing shown clears it, so getInstance
	 * returns the last activity created.
	 */
	public HeartRateActivity() {
		instance = this;
	}

	public static HeartRateActivity getInstance() {
		return instance;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a refusal or an empty result acts on this request code, and it finishes the
		// activity.
		if (requestCode == cameraRequestCode) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			} else {
				finish();
			}
		}
	}

	/**
	 * True only when the open camera lists the torch flash mode. A null list, a null camera or any
	 * exception gives false.
	 */
	public static boolean isTorchSupported() {
		try {
			List<String> flashModes = mCamera.getParameters().getSupportedFlashModes();
			if (flashModes == null) {
				return false;
			}
			for (String flashMode : flashModes) {
				if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Records screen size, dpi and status bar height for the static drawing code, loads the
	 * profile and prepares the wake lock. The camera and layout are left to onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before any content is set; onResume sets the content on every resume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		double[] dpi = getScreenDpi(dm);
		screenDpiX = dpi[0];
		screenDpiY = dpi[1];
		HeartRateActivity.statusBarHeight = getStatusBarHeight(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindowManager().getDefaultDisplay().getRealMetrics(dm);
			// Switches to the real height only when it exceeds the usable height by more than 1.5
			// status bars and the status bar is taller than 37.5 dp. Example at density 2: usable
			// 1800, real 2000 and status bar 100 px give 2000 > 1950 and 100 > 75, so screenHeight
			// becomes 1900.
			if (dm.heightPixels > (screenHeight + HeartRateActivity.statusBarHeight * 1.5)) {
				if (HeartRateActivity.statusBarHeight > (37.5 * getResources().getDisplayMetrics().density)) {
					screenHeight = (dm.heightPixels - HeartRateActivity.statusBarHeight);
				}
			}
		}
		// Loads settings before the first onResume and before the surface callback reads torchOn.
		loadProfile();
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen fully on; it is only acquired in onResume.
		mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "tag:DoNotDimScreen");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Gives one 50 ms pulse, using VibrationEffect from API 26 and the plain millisecond call
	 * before that. A null context is ignored.
	 */
	public static void vibrate(Context context) {
		if (context != null) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
			} else {
				vibrator.vibrate(50);
			}
		}
	}

	/**
	 * Opens a mail chooser with a fixed recipient. The subject is the app name followed by the
	 * code with "s", the SDK level and the default locale, e.g. "<app name> (3s, sdk30, en_US)".
	 */
	public static void sendEmail(Context context, int code) {
		String message = String.valueOf(code);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " (" + message + "s, sdk" + Build.VERSION.SDK_INT + ", " + Locale.getDefault() + ")");
		emailIntent.setType("message/rfc822");
		context.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
	}

	/**
	 * Builds a dialog of five tappable images drawn at run time. The first shows the star with a
	 * downturned face above it, the second to fourth show the star alone, and the fifth shows the
	 * star with an upturned face. Bitmap sizes follow dpi over 160, so 130 × 260 units become 260
	 * × 520 px at 320 dpi.
	 */
	public static void showRatingDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(HeartRateActivity.getInstance()).create();
		LayoutInflater inflater = (LayoutInflater) getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.mxf11, null, false);
		ImageView imageView = (ImageView) layout.findViewById(R.id.mivfirs);
		int bitmapWidth = (int) Math.round(screenDpiX * 130 / 160);
		int bitmapHeight = (int) Math.round(screenDpiY * 260 / 160);
		float fivePoint = Math.round(screenDpiX * 57 / 160);
		float fivePointInside = Math.round(screenDpiX * 26.5 / 160);
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(255, 255, 255));
		canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, paint);
		// The star is centred three quarters of the way down the bitmap and the face a quarter of
		// the way down, both centred horizontally.
		float x = Math.round(bitmapWidth / 2.0);
		float y = Math.round(bitmapHeight * 3 / 4.0);
		// Star: outer points on the fivePoint radius, inner points on the fivePointInside radius
		float starTopY = y - fivePoint;
		float outerRightX = (float) (x + fivePoint * 0.95105651);
		float outerLeftX = (float) (x - fivePoint * 0.95105651);
		float outerUpperY = (float) (y - fivePoint * 0.30901699);
		float outerLowerRightX = (float) (x + fivePoint * 0.58778525);
		float outerLowerLeftX = (float) (x - fivePoint * 0.58778525);
		float outerLowerY = (float) (y + fivePoint * 0.80901699);
		float innerBottomY = y + fivePointInside;
		float innerUpperRightX = (float) (x + fivePointInside * 0.58778525);
		float innerUpperLeftX = (float) (x - fivePointInside * 0.58778525);
		float innerUpperY = (float) (y - fivePointInside * 0.80901699);
		float innerLowerRightX = (float) (x + fivePointInside * 0.95105651);
		float innerLowerLeftX = (float) (x - fivePointInside * 0.95105651);
		float innerLowerY = (float) (y + fivePointInside * 0.30901699);
		paint.setColor(Color.rgb(0, 250, 0));
		// The path visits outer and inner points alternately from the top, so the fill forms a
		// five-pointed star. The same path is reused for the other bitmaps.
		Path path = new Path();
		path.moveTo(x, starTopY);
		path.lineTo(innerUpperRightX, innerUpperY);
		path.lineTo(outerRightX, outerUpperY);
		path.lineTo(innerLowerRightX, innerLowerY);
		path.lineTo(outerLowerRightX, outerLowerY);
		path.lineTo(x, innerBottomY);
		path.lineTo(outerLowerLeftX, outerLowerY);
		path.lineTo(innerLowerLeftX, innerLowerY);
		path.lineTo(outerLeftX, outerUpperY);
		path.lineTo(innerUpperLeftX, innerUpperY);
		path.close();
		canvas.drawPath(path, paint);
		int x1 = (int) x;
		int y1 = (int) Math.round(bitmapHeight * 1 / 4.0);
		// The face radius equals the outer star radius; radius1, two thirds of it, sets the mouth
		// width.
		int radius = Math.round(fivePoint);
		int radius1 = (int) Math.round(fivePoint / 1.5);
		float eyeOffset = (float) (0.32424 * fivePoint);
		float eyeRadius = (float) (0.081 * fivePoint);
		paint.setColor(Color.rgb(249, 219, 43));
		canvas.drawCircle(x1, y1, radius, paint);
		paint.setColor(Color.rgb(51, 51, 51));
		paint.setStyle(Paint.Style.STROKE);
		// lineUnit is the star radius over 30, rounded, and is then scaled by 0.75 × dpi / 160. At
		// 160 dpi, fivePoint is 57, lineUnit rounds 1.9 to 2, and the stroke width rounds 1.5 to 2
		// px.
		int lineUnit = (int) Math.round(fivePoint / 30.0);
		double strokeWidth = lineUnit * 0.75 * screenDpiY / 160;
		paint.setStrokeWidth((int) Math.round(strokeWidth));
		canvas.drawCircle(x1, y1, radius, paint);
		// Brows are short diagonal strokes rising one eyeOffset from eye height, placed 1.85
		// eyeOffsets either side of the centre.
		float browLeftX = (int) Math.round(x1 - eyeOffset * 1.85);
		float eyeY = y1 - eyeOffset;
		float browY = eyeY - eyeOffset;
		canvas.drawLine(browLeftX, eyeY, browLeftX + eyeOffset, browY, paint);
		float browRightX = (int) Math.round(x1 + eyeOffset * 1.85);
		canvas.drawLine(browRightX - eyeOffset, browY, browRightX, eyeY, paint);
		float mouthLeft = x1 - radius1;
		float mouthRight = x1 + radius1;
		RectF rectf = new RectF(mouthLeft, (float) (y1 + 0.5 * radius1), mouthRight, (float) (y1 + radius1 * 2.5));
		// 230° to 310° sweeps the top of an oval that lies below the eyes, so the mouth curves
		// downward.
		canvas.drawArc(rectf, 230, 80, false, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x1 - eyeOffset, eyeY, eyeRadius, paint);
		canvas.drawCircle(x1 + eyeOffset, eyeY, eyeRadius, paint);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Each image stores ratingCount 14 and saves the profile before acting. Images
					// 1 to 4 send their number.
					ratingCount = 14;
					saveProfile();
					sendEmail(HeartRateActivity.getInstance(), 1);
					dialog.dismiss();
				} catch (Exception e) {
				}
			}
		});
		// Paint is still in FILL style from the eyes, which the background and star need.
		imageView = (ImageView) layout.findViewById(R.id.mivsecs);
		bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
		canvas = new Canvas(bitmap);
		paint.setColor(Color.rgb(255, 255, 255));
		canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, paint);
		paint.setColor(Color.rgb(0, 250, 0));
		canvas.drawPath(path, paint);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ratingCount = 14;
					saveProfile();
					sendEmail(HeartRateActivity.getInstance(), 2);
					dialog.dismiss();
				} catch (Exception e) {
				}
			}
		});
		// Images three and four reuse the second bitmap object.
		imageView = (ImageView) layout.findViewById(R.id.mivthis);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ratingCount = 14;
					saveProfile();
					sendEmail(HeartRateActivity.getInstance(), 3);
					dialog.dismiss();
				} catch (Exception e) {
				}
			}
		});
		imageView = (ImageView) layout.findViewById(R.id.mivfous);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ratingCount = 14;
					saveProfile();
					sendEmail(HeartRateActivity.getInstance(), 4);
					dialog.dismiss();
				} catch (Exception e) {
				}
			}
		});
		imageView = (ImageView) layout.findViewById(R.id.mivfifs);
		bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
		canvas = new Canvas(bitmap);
		paint.setColor(Color.rgb(255, 255, 255));
		canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, paint);
		paint.setColor(Color.rgb(0, 250, 0));
		canvas.drawPath(path, paint);
		paint.setColor(Color.rgb(249, 219, 43));
		canvas.drawCircle(x1, y1, radius, paint);
		paint.setColor(Color.rgb(51, 51, 51));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth((int) Math.round(strokeWidth));
		canvas.drawCircle(x1, y1, radius, paint);
		// This oval is centred on the face, and 20° to 160° sweeps its lower half, so this mouth
		// curves upward.
		rectf = new RectF(mouthLeft, (float) (y1 - radius1), mouthRight, (float) (y1 + radius1));
		canvas.drawArc(rectf, 20, 140, false, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x1 - eyeOffset, eyeY, eyeRadius, paint);
		canvas.drawCircle(x1 + eyeOffset, eyeY, eyeRadius, paint);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ratingCount = 14;
					saveProfile();
					// The fifth image opens the app's store listing instead of sending mail.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
							"https://play.google.com/store/apps/details?id=com.rendarel.heart_rate_monitor"));
					getInstance().startActivity(browserIntent);
					dialog.dismiss();
				} catch (Exception e) {
				}
			}
		});
		// The click handlers dismiss this dialog through the captured final reference.
		dialog.setView(layout);
		dialog.show();
	}

	/**
	 * Restores every measurement field to its start value, asks for the camera permission if
	 * needed, rebuilds the layout and fragments, then takes the wake lock and opens the camera.
	 * The resets match resetMeasurement except for the torch, which surfaceChanged sets when the
	 * new surface appears.
	 */
	@Override
	public void onResume() {
		super.onResume();
		firstResample = true;
		firstWindow = true;
		rawValues.clear();
		values.clear();
		rawTimes.clear();
		times.clear();
		bpm = 68;
		currentBpm = 0;
		heartbeatCandidateBpm = 0;
		resultState = 0;
		lastBpm = 60;
		sampleCount = 0;
		inStartup = true;
		bpmHistory = new int[30];
		flagHistory = new int[30];
		qualityHistory = new double[30];
		minLevelHistory = new double[30];
		candidateCount = 0;
		lastCandidateBpm = 0;
		candidateBpms = new int[9];
		candidateRates = new int[9];
		candidateFlags = new int[9];
		candidateWindowFlags = new int[9];
		candidateQuality = new double[9];
		candidateStrength = new double[9];
		bpmWindow = new double[27];
		flagWindow = new double[27];
		strengthWindow = new double[27];
		firstWindowTimes = null;
		firstWindowValues = null;
		hasFirstWindow = false;
		windowTimes = new double[27];
		peakDetected = false;
		timeScale = 1;
		timeOffset = 1;
		phase = 0;
		phaseDelta = 0;
		rawTrimmed = false;
		rawTrimmedAtSample = 0;
		// A fresh array of pointCount zeros, so the trace starts flat.
		HeartRateSurfaceView.samples = new double[HeartRateSurfaceView.pointCount];
		// One timestamp anchors both schedules and baseStartMs; the first stored sample re-anchors
		// them through firstResample and firstWindow.
		long now = System.nanoTime() / 1000 / 1000;
		nextResampleMs = now;
		nextWindowMs = now;
		baseStartMs = now;
		measurementDone = false;
		// The permission prompt appears only from API 23. Answering yes requests the camera with
		// cameraRequestCode, which onRequestPermissionsResult checks.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			if (Build.VERSION.SDK_INT >= 23) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.mxf12, null, false);
				Bitmap bitmap = null;
				ImageView imageView = (ImageView) layout.findViewById(R.id.mivfifirs);
				// 230 × 116 units scaled by dpi over 160. The asset image is stretched to that
				// size whatever its own aspect ratio.
				int bitmapWidth = (int) (screenDpiX * 230 / 160);
				int bitmapHeight = (int) (screenDpiY * 116 / 160);
				AssetManager assetManager = getResources().getAssets();
				try {
					InputStream inputStream = new BufferedInputStream(assetManager.open("mhpng.png"));
					bitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
				imageView.setImageBitmap(bitmap);
				new AlertDialog.Builder(this)
						.setView(layout)
						.setPositiveButton(getInstance().getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										requestPermissions(new String[]{
												Manifest.permission.CAMERA,
										}, cameraRequestCode);
									}
								})
						.setNegativeButton(getInstance().getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Declining closes the activity.
										finish();
									}
								}).create().show();
			}
		}
		// The layout and both fragments are made anew on every resume; the new fragments replace
		// those of the last resume.
		setContentView(R.layout.mxf00);
		firstFrame = true;
		mPreviewView = (SurfaceView) findViewById(R.id.preview);
		mPreviewHolder = mPreviewView.getHolder();
		// The callback is added to the SurfaceView of the layout just set, so each resume wires up
		// the new surface.
		mPreviewHolder.addCallback(surfaceCallback);
		// The type setting applies to camera previews on old API levels; newer levels set it
		// automatically.
		mPreviewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		getFragmentManager().beginTransaction().replace(R.id.menu_container, new MenuFragment()).commit();
		getFragmentManager().beginTransaction().replace(R.id.container, new DetailFragment()).commit();
		menuContainer = (FrameLayout) findViewById(R.id.menu_container);
		container = (FrameLayout) findViewById(R.id.container);
		// The menu stays above the measurement container until a result fragment brings the
		// container to the front.
		menuContainer.bringToFront();
		// Before KitKat, bringToFront does not relayout the parent by itself, so layout and redraw
		// are requested explicitly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			((View) container.getParent()).requestLayout();
			((View) container.getParent()).invalidate();
		}
		mWakeLock.acquire();
		// If the open fails, for example without permission, mCamera stays null and the surface
		// callback skips all camera setup.
		openCamera();
		HeartRateSurfaceView.modeDay = true;
		HeartRateSurfaceView.modeWeek = false;
		HeartRateSurfaceView.modeMonth = false;
	}

	public static Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		// Runs for each preview frame. It averages the red level, stores it in both buffer pairs,
		// redraws the trace every 66 ms and starts an analysis thread every 330 ms. It ends the
		// measurement at the deadline or, after startup, when the red level drops to
		// torchThreshold.
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (measurementDone) {
				return;
			}
			// The preview size is read on every frame, because the frame buffer's layout depends
			// on it.
			Camera.Size size = camera.getParameters().getPreviewSize();
			try {
				if (data == null) {
					throw new NullPointerException();
				}
				if (size == null) {
					throw new NullPointerException();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// On the first frame after a reset, both start times are set and the phone vibrates
			// once.
			if (firstFrame) {
				measureStartMs = System.nanoTime() / 1000 / 1000;
				firstFrame = false;
				startMs = System.nanoTime() / 1000 / 1000;
				vibrate(HeartRateActivity.getInstance());
			}
			int width = size.width;
			int height = size.height;
			// YuvHelper reads a copy of the frame buffer, given the preview height and width.
			byte[] cloneData = data.clone();
			double redAverage = YuvHelper.averageRedValue(cloneData, height, width);
			// After startup, a frame no brighter than torchThreshold (170 with the torch) ends the
			// measurement at once: it shows MeasureFragment, turns the torch off and vibrates.
			// During startup such frames are stored like any other.
			if (!inStartup && redAverage <= torchThreshold) {
				try {
					getInstance().getFragmentManager().beginTransaction().replace(R.id.container, new MeasureFragment()).commit();
					container.bringToFront();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						((View) container.getParent()).requestLayout();
						((View) container.getParent()).invalidate();
					}
					if (torchOn && mCamera != null) {
						try {
							Camera.Parameters parameters = mCamera.getParameters();
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							mCamera.setParameters(parameters);
						} catch (Exception e) {
						}
					}
					vibrate(HeartRateActivity.getInstance());
					measurementDone = true;
				} catch (Exception e) {
				}
				return;
			}
			// Stays 0 unless a display step falls due on this frame.
			int numPixels = 0;
			nowMs = System.nanoTime() / 1000 / 1000;
			// Frames from the first 1500 ms go into neither buffer pair, but they still count
			// toward the measurement time.
			if (nowMs - startMs > 1500) {
				rawValues.add(redAverage);
				rawTimes.add((double) nowMs);
				// Trims the raw buffer to 7000 ms on every 60th tick. rawTrimmed stops the trim
				// repeating on the many frames that arrive before the window thread increments
				// sampleCount.
				if (sampleCount > 0 && (sampleCount % 60) == 0 && !rawTrimmed) {
					try {
						trimRawValuesBuffer(7000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					rawTrimmed = true;
					rawTrimmedAtSample = sampleCount;
				} else if (rawTrimmed && rawTrimmedAtSample < sampleCount) {
					rawTrimmed = false;
				}
				// Locks times and then values, the same order as every other nested block, so the
				// frame thread and the worker threads never wait on each other in opposite orders.
				synchronized (times) {
					synchronized (values) {
						values.add(redAverage);
						times.add((double) nowMs);
					}
				}
				// Anchors the display schedule 67 ms in the past, so the check below passes at
				// once with one point. It also starts the 2310 ms wait for the first window.
				if (firstResample) {
					nextResampleMs = nowMs - 67;
					firstResample = false;
					baseStartMs = nowMs;
				}
				// After 2310 ms of samples, the window schedule is set 331 ms back, so the first
				// window starts on this same frame.
				if (firstWindow && (nowMs - baseStartMs) >= 2310) {
					nextWindowMs = nowMs - 331;
					firstWindow = false;
				}
			}
			// One display point per 66 ms elapsed, capped at pointCount. E.g. 140 ms since
			// nextResampleMs gives two points; nextResampleMs advances 132 ms and the 8 ms
			// remainder carries over.
			if (!firstResample && (nowMs - nextResampleMs) >= 66) {
				double timeDiff = nowMs - nextResampleMs;
				numPixels = (int) (Math.floor(timeDiff / 66.0));
				if (numPixels > HeartRateSurfaceView.pointCount) {
					numPixels = HeartRateSurfaceView.pointCount;
				}
				nextResampleMs += numPixels * 66;
				// The whole raw series is resampled and denoised on each display step, on the
				// frame thread.
				resampledRawValues = resampleSeries(rawTimes, rawValues);
				denoisedRawValues = waveletDenoise(resampledRawValues);
				// durationMs is the buffered span. rawTimes is non-empty here, because
				// firstResample only clears after a sample is added.
				double minTimeMs = rawTimes.get(0);
				double maxTimeMs = rawTimes.get(rawTimes.size() - 1);
				double durationMs = maxTimeMs - minTimeMs;
				int startIndex = 0;
				// While less than 6105 ms (185 steps of 33 ms) are buffered, the leading grid
				// points lie before the first sample, and startIndex counts them. E.g. 3300 ms of
				// data gives 184 − 100 = 84.
				if (durationMs < (2310 + 3645 + 150)) {
					startIndex = 184 - (int) Math.floor(durationMs / 33);
					if (startIndex < 0) {
						startIndex = 0;
					}
					if (startIndex > 184) {
						startIndex = 184;
					}
				}
				// Those leading points are set to the value at startIndex + 1, so the trace stays
				// flat where the grid reaches back past the data.
				if ((startIndex > 0) && (startIndex <= 184)) {
					double firstValue = denoisedRawValues[startIndex + 1];
					for (int idx = 0; idx <= startIndex; idx++) {
						denoisedRawValues[idx] = firstValue;
					}
				}
				// displayMode 0 draws a sine at the current bpm instead of the signal. The phase,
				// offset and frequency updates keep consecutive draws joined.
				if (displayMode == 0) {
					System.arraycopy(HeartRateSurfaceView.samples, numPixels, HeartRateSurfaceView.samples, 0, HeartRateSurfaceView.pointCount - numPixels);
					for (int p = 0; p < numPixels; p++) {
						HeartRateSurfaceView.samples[HeartRateSurfaceView.pointCount - 1 - p] = HeartRateActivity.simulateSignal(HeartRateActivity.bpm / 60.0, numPixels)[HeartRateSurfaceView.pointCount - 1 - p];
					}
					HeartRateActivity.phase += HeartRateActivity.phaseDelta;
					HeartRateActivity.timeOffset += numPixels;
					HeartRateActivity.timeScale = HeartRateActivity.bpm / 60.0;
				} else if (displayMode == 1) {
					System.arraycopy(HeartRateSurfaceView.samples, numPixels, HeartRateSurfaceView.samples, 0, HeartRateSurfaceView.pointCount - numPixels);
					for (int p = 0; p < numPixels; p++) {
						HeartRateSurfaceView.samples[HeartRateSurfaceView.pointCount - 1 - p] = denoisedRawValues[184 - p * 2];
					}
				} else if (displayMode == 2) {
					HeartRateSurfaceView.samples = HeartRateSurfaceView.downsample(denoisedRawValues);
				}
			}
			// The window's timing is set here on the frame thread, but sampleCount only advances
			// at the end of its worker thread.
			if (!firstWindow && (nowMs - nextWindowMs) >= 330) {
				nextWindowMs = nowMs;
				// At the 27th window the raw lists are copied once; the run analysis at the end of
				// this window's thread reads the copies.
				if (sampleCount == 26) {
					if (!hasFirstWindow) {
						firstWindowTimes = HeartRateActivity.toDoubleArray(rawTimes);
						firstWindowValues = HeartRateActivity.toDoubleArray(rawValues);
						hasFirstWindow = true;
					}
				}
				if ((sampleCount < 27) && (sampleCount >= 0)) {
					windowTimes[sampleCount] = nowMs;
				}
				// Each window runs on its own new thread that reads and writes the shared static
				// state. Nothing waits for a previous thread, so one that takes longer than 330 ms
				// overlaps the next.
				new Thread(new Runnable() {
					@Override
					public void run() {
						double firstTimeMs = 0;
						double lastTimeMs = 0;
						// The analysis lists are resampled under both locks, so a concurrent
						// append or trim cannot change them mid-read. A failure keeps the previous
						// resampledValues and leaves both times at 0.
						synchronized (times) {
							synchronized (values) {
								try {
									resampledValues = resampleSeries(times, values);
									firstTimeMs = times.get(0);
									lastTimeMs = times.get(times.size() - 1);
								} catch (Exception e) {
								}
							}
						}
						denoisedValues = waveletDenoise(resampledValues);
						double durationMs = lastTimeMs - firstTimeMs;
						int startIndex = 0;
						// The same count of leading grid points as the display step, here taken
						// from the analysis buffer's span.
						if (durationMs < (2310 + 3645 + 150)) {
							startIndex = 184 - (int) Math.floor(durationMs / 33);
							if (startIndex < 0) {
								startIndex = 0;
							}
							if (startIndex > 184) {
								startIndex = 184;
							}
						}
						// With more than two leading points, only the real part of the grid is
						// analysed: segmentMs is its length, temp2 holds its points, and temp only
						// supplies the length of a 5 ms grid over it. E.g. startIndex 84 gives
						// 3300 ms, a multiple of 5, so 101 points are copied from index 85 onto a
						// 661-point grid.
						if ((startIndex > 2) && (startIndex <= 184)) {
							int segmentMs = (184 - startIndex) * 33;
							boolean partial = (segmentMs % 5) != 0;
							int idx = (184 - startIndex) + 1;
							// When segmentMs is not a multiple of 5, the 5 ms grid reaches back
							// past the segment, so one earlier point is taken and then overwritten
							// with its neighbour. E.g. startIndex 83 gives 3333 ms, 103 points
							// from index 83 and a 668-point grid.
							if (partial) {
								idx += 1;
							}
							double[] temp2 = new double[idx];
							double[] temp = new double[(int) Math.ceil(segmentMs / 5.0) + 1];
							System.arraycopy(denoisedValues, partial ? startIndex : startIndex + 1, temp2, 0, idx);
							if (partial && (idx > 1)) {
								temp2[0] = temp2[1];
							}
							int[] lagResult = HeartRateActivity.estimateRate(HeartRateActivity.interpolateTo(temp2, temp.length));
							// Lags count 5 ms steps, so 60000 / (5 × lag) = 12000 / lag; lag 100
							// (500 ms) gives 120 bpm.
							HeartRateActivity.bpm = (int) Math.round(12000 / (double) lagResult[0]);
							// Shifts the three histories left by one and puts this window's rate,
							// flag and signal range in slot 29.
							System.arraycopy(bpmHistory, 1, bpmHistory, 0, 29);
							System.arraycopy(flagHistory, 1, flagHistory, 0, 29);
							System.arraycopy(qualityHistory, 1, qualityHistory, 0, 29);
							bpmHistory[29] = HeartRateActivity.bpm;
							flagHistory[29] = lagResult[1];
							qualityHistory[29] = getMinMaxRange(temp2)[2];
						} else {
							// A full or nearly full buffer is read as its last 6000 ms at 5 ms
							// spacing.
							interpolatedValues = interpolateTo1201(denoisedValues);
							int[] lagResult = estimateRate(interpolatedValues);
							HeartRateActivity.bpm = (int) Math.round(12000 / (double) lagResult[0]);
							System.arraycopy(bpmHistory, 1, bpmHistory, 0, 29);
							System.arraycopy(flagHistory, 1, flagHistory, 0, 29);
							System.arraycopy(qualityHistory, 1, qualityHistory, 0, 29);
							bpmHistory[29] = HeartRateActivity.bpm;
							flagHistory[29] = lagResult[1];
							qualityHistory[29] = getMinMaxRange(denoisedValues)[2];
						}

						// minLevelHistory stores the minimum of the resampled red level.
						System.arraycopy(minLevelHistory, 1, minLevelHistory, 0, 29);
						double[] minMaxValues = getMinMaxRange(resampledValues);
						minLevelHistory[29] = minMaxValues[0];

						// Rate, flag and range from only the last 2310 ms, kept by window index
						// for the run analysis.
						double[] lagDetail = HeartRateActivity.estimateRateWithStrength(denoisedValues);
						HeartRateActivity.lastBpm = (int) Math.round(12000 / lagDetail[0]);
						if ((sampleCount < 27) && (sampleCount >= 0)) {
							bpmWindow[sampleCount] = HeartRateActivity.lastBpm;
							flagWindow[sampleCount] = lagDetail[1];
							strengthWindow[sampleCount] = lagDetail[2];
						}
						// Every 60th window cuts the analysis buffer back to 7000 ms.
						if (sampleCount > 0 && (sampleCount % 60) == 0) {
							synchronized (times) {
								synchronized (values) {
									try {
										trimValuesBuffer(7000);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						// measureMode 0 runs the three-window startup check every third window
						// from window 2. At windows 5, 11, 17 and 23, a check that does not end
						// startup also cuts the buffer to 2310 ms, so later estimates see only
						// recent samples.
						if (measureMode == 0) {
							if (inStartup) {
								if (sampleCount == 2) {
									checkStartupPatternShort();
								}
								if (sampleCount == 5) {
									checkStartupPatternShort();
									if (inStartup) {
										synchronized (times) {
											synchronized (values) {
												try {
													trimValuesBuffer(2310);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
								if (sampleCount == 8) {
									checkStartupPatternShort();
								}
								if (sampleCount == 11) {
									checkStartupPatternShort();
									if (inStartup) {
										synchronized (times) {
											synchronized (values) {
												try {
													trimValuesBuffer(2310);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
								if (sampleCount == 14) {
									checkStartupPatternShort();
								}
								if (sampleCount == 17) {
									checkStartupPatternShort();
									if (inStartup) {
										synchronized (times) {
											synchronized (values) {
												try {
													trimValuesBuffer(2310);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
								if (sampleCount == 20) {
									checkStartupPatternShort();
								}
								if (sampleCount == 23) {
									checkStartupPatternShort();
									if (inStartup) {
										synchronized (times) {
											synchronized (values) {
												try {
													trimValuesBuffer(2310);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
								if (sampleCount == 26) {
									checkStartupPatternShort();
								}
							} else {
								if (relativeDifference(bpmHistory[29], lastStableBpm) < 0.11 && bpmHistory[29] > 39 && bpmHistory[29] < 191) {
									lastStableBpm = bpmHistory[29];
									resetCandidates();
								} else {
									// Otherwise the rate becomes a candidate only if there is
									// room, it is in range with flag 0, it agrees within 11% with
									// the previous candidate, and both isSpreadTooWide and
									// isCandidateRejected let it through. Any failure clears the
									// list.
									if (candidateCount >= 0 && candidateCount < 9 && relativeDifference(bpmHistory[29], lastStableBpm) >= 0.11 && bpmHistory[29] > 39 && bpmHistory[29] < 191) {
										if ((candidateCount == 0 || relativeDifference(bpmHistory[29], lastCandidateBpm) < 0.11) && flagHistory[29] == 0) {
											if (isSpreadTooWide()) {
												resetCandidates();
											} else {
												double[] candidateInfo = HeartRateActivity.estimateRateWithStrength(denoisedValues);
												if (isCandidateRejected(candidateInfo)) {
													resetCandidates();
												} else {
													// Each candidate keeps its full-buffer rate,
													// short-window rate, both flags, range and strength
													// at its position.
													lastCandidateBpm = bpmHistory[29];
													candidateBpms[candidateCount] = bpmHistory[29];
													candidateRates[candidateCount] = (int) Math.round(12000 / candidateInfo[0]);
													candidateFlags[candidateCount] = flagHistory[29];
													candidateWindowFlags[candidateCount] = (int) candidateInfo[1];
													candidateQuality[candidateCount] = qualityHistory[29];
													candidateStrength[candidateCount] = candidateInfo[2];
													candidateCount++;
													// The ninth accepted candidate in a row makes the
													// latest rate the stable one.
													if (candidateCount == 9) {
														lastStableBpm = bpmHistory[29];
														resetCandidates();
													}
												}
											}
										} else {
											resetCandidates();
										}
									} else {
										resetCandidates();
									}
								}
							}
						} else if (measureMode == 1) {
							// measureMode 1 trims at window 5 without a check. From window 8 it
							// runs the nine-window check every third window, trimming again at 11,
							// 17 and 23 while startup lasts. After startup it behaves the same as
							// mode 0.
							if (inStartup) {
								if (sampleCount == 5) {
									synchronized (times) {
										synchronized (values) {
											try {
												trimValuesBuffer(2310);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
								if (sampleCount == 8) {
									checkStartupPatternLong();
								}
								if (sampleCount == 11) {
									checkStartupPatternLong();
									if (inStartup) {
										synchronized (times) {
											synchronized (values) {
												try {
													trimValuesBuffer(2310);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
								if (sampleCount == 14) {
									checkStartupPatternLong();
								}
								if (sampleCount == 17) {
									checkStartupPatternLong();
									if (inStartup) {
										synchronized (times) {
											synchronized (values) {
												try {
													trimValuesBuffer(2310);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
								if (sampleCount == 20) {
									checkStartupPatternLong();
								}
								if (sampleCount == 23) {
									checkStartupPatternLong();
									if (inStartup) {
										synchronized (times) {
											synchronized (values) {
												try {
													trimValuesBuffer(2310);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
								if (sampleCount == 26) {
									checkStartupPatternLong();
								}
							} else {
								if (relativeDifference(bpmHistory[29], lastStableBpm) < 0.11 && bpmHistory[29] > 39 && bpmHistory[29] < 191) {
									lastStableBpm = bpmHistory[29];
									resetCandidates();
								} else {
									if (candidateCount >= 0 && candidateCount < 9 && relativeDifference(bpmHistory[29], lastStableBpm) >= 0.11 && bpmHistory[29] > 39 && bpmHistory[29] < 191) {
										if ((candidateCount == 0 || relativeDifference(bpmHistory[29], lastCandidateBpm) < 0.11) && flagHistory[29] == 0) {
											if (isSpreadTooWide()) {
												resetCandidates();
											} else {
												double[] candidateInfo = HeartRateActivity.estimateRateWithStrength(denoisedValues);
												if (isCandidateRejected(candidateInfo)) {
													resetCandidates();
												} else {
													lastCandidateBpm = bpmHistory[29];
													candidateBpms[candidateCount] = bpmHistory[29];
													candidateRates[candidateCount] = (int) Math.round(12000 / candidateInfo[0]);
													candidateFlags[candidateCount] = flagHistory[29];
													candidateWindowFlags[candidateCount] = (int) candidateInfo[1];
													candidateQuality[candidateCount] = qualityHistory[29];
													candidateStrength[candidateCount] = candidateInfo[2];
													candidateCount++;
													if (candidateCount == 9) {
														lastStableBpm = bpmHistory[29];
														resetCandidates();
													}
												}
											}
										} else {
											resetCandidates();
										}
									} else {
										resetCandidates();
									}
								}
							}
						}
						// At the 27th window, the per-window rates are searched for the longest
						// run of consistent or harmonically related rates. That run decides
						// whether heartbeatCandidateBpm may override the result.
						if (sampleCount == 26) {
							try {
								// For each window, count how long the run of consistent (or harmonic) rates behind it is
								int[] peakValues = new int[27];
								double[] lagCandidates = new double[27];
								// For each end index from 26 down to 1, the loop walks back while
								// rates stay in range and isNearHarmonic holds. peakValues gets
								// the run length, and lagCandidates gets the higher rate of the
								// first pair that differs by 11% or more. A later jump more than
								// 20% away from that one ends the run.
								for (int idx = 26; idx > 0; idx--) {
									double peakLag = -1.0;
									if (bpmWindow[idx] > 39 && bpmWindow[idx] < 191) {
										int groupCount = 1;
										for (int j = idx - 1; j >= 0 && bpmWindow[j] > 39 && bpmWindow[j] < 191; j--) {
											if (!isNearHarmonic(j, j + 1)) {
												break;
											}
											if (relativeDifference(bpmWindow[j], bpmWindow[j + 1]) >= 0.11) {
												double peakCandidate = Math.max(bpmWindow[j], bpmWindow[j + 1]);
												if (peakLag == -1.0) {
													lagCandidates[idx] = peakCandidate;
													peakLag = peakCandidate;
												} else if (relativeDifference(peakCandidate, peakLag) > 0.2) {
													break;
												}
											}
											groupCount++;
											peakValues[idx] = groupCount;
										}
									}
									// A run without such a jump uses its own end rate as its
									// candidate.
									if (lagCandidates[idx] == 0) {
										lagCandidates[idx] = bpmWindow[idx];
									}
								}
								// The position found in the reversed counts is mapped back to a
								// window index as 26 minus it. maxGroup is that window's run
								// length and primaryLag its candidate rate.
								int lastIndex = 26 - ArrayTools.indexOfMax(reverseArray(peakValues), 0, 27);
								int maxGroup = peakValues[lastIndex];
								double primaryLag = lagCandidates[lastIndex];

								// Only runs of at least 12 windows are examined, so lastIndex is
								// 11 or more. segmentStart is lastIndex − 5 because history slot k
								// holds window k − 3, so the nine copied slots cover windows
								// lastIndex − 8 to lastIndex.
								if (maxGroup > 11) {
									int[] peakBuffer = new int[9];
									int segmentStart = lastIndex + 3 - 8;
									System.arraycopy(bpmHistory, segmentStart, peakBuffer, 0, 9);
									int peakMin = peakBuffer[0];
									int peakMax = peakMin;
									for (int k = 1; k < 9; k++) {
										if (peakBuffer[k] < peakMin) {
											peakMin = peakBuffer[k];
										} else if (peakBuffer[k] > peakMax) {
											peakMax = peakBuffer[k];
										}
									}
									// Rates within 30% of each other count as one level, shown by
									// setting peakMin equal to peakMax, which the case selection
									// tests.
									if (relativeDifference(peakMin, peakMax) < 0.3) {
										peakMin = peakMax;
									}
									// peakHarmonic is the latest rate among the run's last 12
									// windows whose double lies within 22% of primaryLag, or
									// primaryLag itself if there is none.
									double peakHarmonic = primaryLag;
									for (int m = lastIndex; m > lastIndex - 12; m--) {
										if (relativeDifference(bpmWindow[m] * 2.0, primaryLag) < 0.22) {
											peakHarmonic = bpmWindow[m];
											break;
										}
									}
									// caseCode classifies the pattern: one level or two among the
									// nine history rates, and whether a half-rate window exists,
									// with the two compared by a factor of 1 or 2 within 30%. −1
									// means no pattern and leaves peakDetected false. In the
									// one-level case, a level about twice peakHarmonic overrides
									// case 0 or 1 with 2.
									int caseCode;
									if (peakMin == peakMax) {
										if (peakHarmonic == primaryLag) {
											if (relativeDifference(peakMin, peakHarmonic) < 0.3) {
												caseCode = 0;
											} else {
												caseCode = relativeDifference(peakMin * 2, peakHarmonic) < 0.3 ? 1 : -1;
											}
											if (relativeDifference(peakMin, peakHarmonic * 2.0) < 0.3) {
												caseCode = 2;
											}
										} else {
											if (relativeDifference(peakMin, peakHarmonic) < 0.3) {
												caseCode = 3;
											} else if (relativeDifference(peakMin, peakHarmonic * 2.0) < 0.3) {
												caseCode = 4;
											} else {
												caseCode = -1;
											}
										}
									} else if (peakHarmonic == primaryLag) {
										if (relativeDifference(peakMin, peakHarmonic) < 0.3) {
											caseCode = 5;
										} else if (relativeDifference(peakMin * 2, peakHarmonic) < 0.3) {
											caseCode = 6;
										} else {
											caseCode = -1;
										}
									} else if (relativeDifference(peakMin, peakHarmonic) < 0.3) {
										caseCode = 7;
									} else {
										caseCode = -1;
									}

									// Strengths from up to the last 12 windows of the run must
									// stay within a 2.75 ratio, above 0.2 and below 25; e.g. 0.5
									// to 1.3 passes and 0.5 to 1.5 fails.
									double[] partWindow = ArrayTools.copyRange(strengthWindow, lastIndex - Math.min(12, maxGroup) + 1, lastIndex + 1);
									double[] minMax = getMinMaxRange(partWindow);
									double minValue = minMax[0];
									double maxValue = minMax[1];
									boolean condition1 = maxValue < 2.75 * minValue && minValue > 0.2 && maxValue < 25.0;
									if (condition1) {
										// Each case counts flags in the nine history slots by
										// thirds and in the last 12 window slots by halves, then
										// compares the counts with its limits. Case 0 needs more
										// than four flagged history slots with at least one in
										// each third, and more than three flagged windows with at
										// least one in each half.
										int[] flagSegment = new int[9];
										System.arraycopy(flagHistory, segmentStart, flagSegment, 0, 9);
										if (caseCode == 0) {
											int trueCount = 0;
											int firstThirdCount = 0;
											int middleThirdCount = 0;
											int lastThirdCount = 0;
											for (int k = 0; k < 9; k++) {
												if (flagSegment[k] == 1) {
													trueCount++;
													if (k < 3) {
														firstThirdCount++;
													} else if (k < 6) {
														middleThirdCount++;
													} else if (k < 9) {
														lastThirdCount++;
													}
												}
											}
											int totalTrueCount = 0;
											int totalFirstHalfCount = 0;
											int totalLastHalfCount = 0;
											// lastIndex − 11 is at least 0, because a run of 12 or
											// more windows ends at index 11 or later.
											for (int m = lastIndex - 11; m <= lastIndex; m++) {
												if (flagWindow[m] == 1.0) {
													totalTrueCount++;
													if (m < lastIndex - 5) {
														totalFirstHalfCount++;
													} else if (m <= lastIndex) {
														totalLastHalfCount++;
													}
												}
											}
											if (trueCount > 4 && firstThirdCount > 0 && middleThirdCount > 0 && lastThirdCount > 0 && totalTrueCount > 3 && totalFirstHalfCount > 0 && totalLastHalfCount > 0) {
												peakDetected = true;
											}
										} else if (caseCode == 1) {
											// Case 1 needs no flag in the history slots but flags
											// spread over both halves of the window slots.
											int s = 0;
											for (int k = 0; k < 9; k++) {
												if (flagSegment[k] == 1) {
													s++;
												}
											}
											int totalTrueCount = 0;
											int totalFirstHalfCount = 0;
											int totalLastHalfCount = 0;
											for (int m = lastIndex - 11; m <= lastIndex; m++) {
												if (flagWindow[m] == 1.0) {
													totalTrueCount++;
													if (m < lastIndex - 5) {
														totalFirstHalfCount++;
													} else if (m <= lastIndex) {
														totalLastHalfCount++;
													}
												}
											}
											if (s == 0 && totalTrueCount > 3 && totalFirstHalfCount > 0 && totalLastHalfCount > 0) {
												peakDetected = true;
											}
										} else if (caseCode == 2) {
											// Case 2 is the reverse: flags spread over all three
											// thirds of the history slots and none in the window
											// slots.
											int trueCount = 0;
											int firstThirdCount = 0;
											int middleThirdCount = 0;
											int lastThirdCount = 0;
											for (int k = 0; k < 9; k++) {
												if (flagSegment[k] == 1) {
													trueCount++;
													if (k < 3) {
														firstThirdCount++;
													} else if (k < 6) {
														middleThirdCount++;
													} else if (k < 9) {
														lastThirdCount++;
													}
												}
											}
											int s = 0;
											for (int m = lastIndex - 11; m <= lastIndex; m++) {
												if (flagWindow[m] == 1.0) {
													s++;
												}
											}
											if (trueCount > 4 && firstThirdCount > 0 && middleThirdCount > 0 && lastThirdCount > 0 && s == 0) {
												peakDetected = true;
											}
										} else if (caseCode == 3) {
											// Case 3 needs no history flag. In the window slots, a
											// flag-1 window counts when its rate is within 25% of
											// primaryLag, and a flag-0 window when it is within
											// 25% of peakHarmonic.
											int s = 0;
											for (int k = 0; k < 9; k++) {
												if (flagSegment[k] == 1) {
													s++;
												}
											}
											int totalTrueCount = 0;
											int totalFirstHalfCount = 0;
											int totalLastHalfCount = 0;
											for (int m = lastIndex - 11; m <= lastIndex; m++) {
												if (flagWindow[m] == 1.0 && relativeDifference(bpmWindow[m], primaryLag) < 0.25 || flagWindow[m] == 0.0 && relativeDifference(bpmWindow[m], peakHarmonic) < 0.25) {
													totalTrueCount++;
													if (m < lastIndex - 5) {
														totalFirstHalfCount++;
													} else if (m <= lastIndex) {
														totalLastHalfCount++;
													}
												}
											}
											if (s == 0 && totalTrueCount > 3 && totalFirstHalfCount > 0 && totalLastHalfCount > 0) {
												peakDetected = true;
											}
										} else if (caseCode == 4) {
											// Case 4 needs the spread history flags together with
											// the spread rate-matched window counts of case 3.
											int trueCount = 0;
											int firstThirdCount = 0;
											int middleThirdCount = 0;
											int lastThirdCount = 0;
											for (int k = 0; k < 9; k++) {
												if (flagSegment[k] == 1) {
													trueCount++;
													if (k < 3) {
														firstThirdCount++;
													} else if (k < 6) {
														middleThirdCount++;
													} else if (k < 9) {
														lastThirdCount++;
													}
												}
											}
											int totalTrueCount = 0;
											int totalFirstHalfCount = 0;
											int totalLastHalfCount = 0;
											for (int m = lastIndex - 11; m <= lastIndex; m++) {
												if (flagWindow[m] == 1.0 && relativeDifference(bpmWindow[m], primaryLag) < 0.25 || flagWindow[m] == 0.0 && relativeDifference(bpmWindow[m], peakHarmonic) < 0.25) {
													totalTrueCount++;
													if (m < lastIndex - 5) {
														totalFirstHalfCount++;
													} else if (m <= lastIndex) {
														totalLastHalfCount++;
													}
												}
											}
											if (trueCount > 4 && firstThirdCount > 0 && middleThirdCount > 0 && lastThirdCount > 0 && totalTrueCount > 3 && totalFirstHalfCount > 0 && totalLastHalfCount > 0) {
												peakDetected = true;
											}
										} else if (caseCode == 5) {
											// From case 5 on, a history slot counts when a flag-1
											// rate lies near peakMax or a flag-0 rate near
											// peakMin. Case 5 also needs no flag in the window
											// slots.
											int trueCount = 0;
											int firstThirdCount = 0;
											int middleThirdCount = 0;
											int lastThirdCount = 0;
											for (int k = 0; k < 9; k++) {
												if (flagSegment[k] == 1 && relativeDifference(peakBuffer[k], peakMax) < 0.25 || flagSegment[k] == 0 && relativeDifference(peakBuffer[k], peakMin) < 0.25) {
													trueCount++;
													if (k < 3) {
														firstThirdCount++;
													} else if (k < 6) {
														middleThirdCount++;
													} else if (k < 9) {
														lastThirdCount++;
													}
												}
											}
											int s = 0;
											for (int m = lastIndex - 11; m <= lastIndex; m++) {
												if (flagWindow[m] == 1.0) {
													s++;
												}
											}
											if (trueCount > 4 && firstThirdCount > 0 && middleThirdCount > 0 && lastThirdCount > 0 && s == 0) {
												peakDetected = true;
											}
										} else if (caseCode == 6) {
											// Case 6 pairs the matched history counts with plain
											// flag counts in the window slots.
											int trueCount = 0;
											int firstThirdCount = 0;
											int middleThirdCount = 0;
											int lastThirdCount = 0;
											for (int k = 0; k < 9; k++) {
												if (flagSegment[k] == 1 && relativeDifference(peakBuffer[k], peakMax) < 0.25 || flagSegment[k] == 0 && relativeDifference(peakBuffer[k], peakMin) < 0.25) {
													trueCount++;
													if (k < 3) {
														firstThirdCount++;
													} else if (k < 6) {
														middleThirdCount++;
													} else if (k < 9) {
														lastThirdCount++;
													}
												}
											}
											int totalTrueCount = 0;
											int totalFirstHalfCount = 0;
											int totalLastHalfCount = 0;
											for (int m = lastIndex - 11; m <= lastIndex; m++) {
												if (flagWindow[m] == 1.0) {
													totalTrueCount++;
													if (m < lastIndex - 5) {
														totalFirstHalfCount++;
													} else if (m <= lastIndex) {
														totalLastHalfCount++;
													}
												}
											}
											if (trueCount > 4 && firstThirdCount > 0 && middleThirdCount > 0 && lastThirdCount > 0 && totalTrueCount > 3 && totalFirstHalfCount > 0 && totalLastHalfCount > 0) {
												peakDetected = true;
											}
										} else if (caseCode == 7) {
											// Case 7 uses rate matching in both parts.
											int trueCount = 0;
											int firstThirdCount = 0;
											int middleThirdCount = 0;
											int lastThirdCount = 0;
											for (int k = 0; k < 9; k++) {
												if (flagSegment[k] == 1 && relativeDifference(peakBuffer[k], peakMax) < 0.25 || flagSegment[k] == 0 && relativeDifference(peakBuffer[k], peakMin) < 0.25) {
													trueCount++;
													if (k < 3) {
														firstThirdCount++;
													} else if (k < 6) {
														middleThirdCount++;
													} else if (k < 9) {
														lastThirdCount++;
													}
												}
											}
											int totalTrueCount = 0;
											int totalFirstHalfCount = 0;
											int totalLastHalfCount = 0;
											for (int m = lastIndex - 11; m <= lastIndex; m++) {
												if (flagWindow[m] == 1.0 && relativeDifference(bpmWindow[m], primaryLag) < 0.25 || flagWindow[m] == 0.0 && relativeDifference(bpmWindow[m], peakHarmonic) < 0.25) {
													totalTrueCount++;
													if (m < lastIndex - 5) {
														totalFirstHalfCount++;
													} else if (m <= lastIndex) {
														totalLastHalfCount++;
													}
												}
											}
											if (trueCount > 4 && firstThirdCount > 0 && middleThirdCount > 0 && lastThirdCount > 0 && totalTrueCount > 3 && totalFirstHalfCount > 0 && totalLastHalfCount > 0) {
												peakDetected = true;
											}
										}

										// The run's time span runs from 2310 ms before its second
										// window began to the start of the window before
										// lastIndex. resampleRange finds endWindowMs by exact
										// match among the copied raw times.
										double endWindowMs = windowTimes[lastIndex - 1];
										double startWindowMs = windowTimes[lastIndex - maxGroup + 1 + 1] - 2310.0;
										if (hasFirstWindow) {
											double[] resampledBuffer = resampleRange(firstWindowTimes, firstWindowValues, startWindowMs, endWindowMs);
											// The span is analysed again only if its lowest red
											// level stays above torchThreshold.
											if (getMinMaxRange(resampledBuffer)[0] > torchThreshold) {
												double[] denoisedBuffer = waveletDenoise(resampledBuffer);
												double windowDurationMs = endWindowMs - startWindowMs;
												int windowStartIndex = 0;
												if (windowDurationMs < (2310 + 3645 + 150)) {
													windowStartIndex = 184 - (int) Math.floor(windowDurationMs / 33);
													if (windowStartIndex < 0) {
														windowStartIndex = 0;
													}
													if (windowStartIndex > 184) {
														windowStartIndex = 184;
													}
												}
												int lagEstimate;
												int peakCount;
												// The span gets the same full or partial grid choice
												// as a window. lagEstimate is the number of beats
												// the span would hold at currentBpm, minus one; e.g.
												// 3300 ms at 120 bpm (500 ms beats) gives 6.6,
												// truncated to 6, then 5.
												if (windowStartIndex <= 2 || windowStartIndex > 184) {
													int liveLag = HeartRateActivity.estimateRate(HeartRateActivity.interpolateTo1201(denoisedBuffer))[0];
													HeartRateActivity.currentBpm = (int) Math.round(12000 / (double) liveLag);
													lagEstimate = (int) ((double) ((denoisedBuffer.length - 1) * 33) / (1000 / ((double) HeartRateActivity.currentBpm / 60))) - 1;
													peakCount = HeartRateActivity.countPeaks(denoisedBuffer);
												} else {
													int segmentMs = (184 - windowStartIndex) * 33;
													boolean partial = (segmentMs % 5) != 0;
													int idx = (184 - windowStartIndex) + 1;
													if (partial) {
														idx += 1;
													}
													double[] temp2 = new double[idx];
													double[] temp = new double[(int) Math.ceil(segmentMs / 5.0) + 1];
													System.arraycopy(denoisedBuffer, partial ? windowStartIndex : windowStartIndex + 1, temp2, 0, idx);
													if (partial && (idx > 1)) {
														temp2[0] = temp2[1];
													}
													int liveLag = HeartRateActivity.estimateRate(HeartRateActivity.interpolateTo(temp2, temp.length))[0];
													HeartRateActivity.currentBpm = (int) Math.round(12000 / (double) liveLag);
													lagEstimate = (int) ((double) ((idx - 1) * 33) / (1000 / ((double) HeartRateActivity.currentBpm / 60))) - 1;
													peakCount = HeartRateActivity.countPeaks(temp2);
												}
												// If the span's rate matches primaryLag but
												// countPeaks finds fewer peaks than expected (still
												// at least half), the candidate is half of
												// currentBpm. If double the rate matches and the
												// count lies between one and two times the estimate,
												// currentBpm itself is the candidate. E.g.
												// currentBpm 120 with 3 peaks against lagEstimate 5
												// gives 60.
												if (relativeDifference(HeartRateActivity.currentBpm, primaryLag) < 0.25) {
													if (peakCount < lagEstimate && peakCount >= lagEstimate / 2.0) {
														HeartRateActivity.heartbeatCandidateBpm = (int) Math.round(HeartRateActivity.currentBpm / 2.0);
													}
												} else if (relativeDifference(2 * HeartRateActivity.currentBpm, primaryLag) < 0.25
														&& peakCount >= lagEstimate && peakCount < 2.0 * lagEstimate) {
													HeartRateActivity.heartbeatCandidateBpm = Math.round(HeartRateActivity.currentBpm);
												}
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The published result is recomputed at the end of every window.
						if (inStartup) {
							resultState = 0;
						} else {
							resultState = lastStableBpm;
						}
						// A pattern detected at window 26 either ends startup with
						// heartbeatCandidateBpm, or after startup replaces a stable rate that
						// differs from it by more than 20%.
						if (sampleCount == 26 && peakDetected) {
							if (inStartup && (heartbeatCandidateBpm > 39) && (heartbeatCandidateBpm < 191)) {
								resultState = heartbeatCandidateBpm;
								inStartup = false;
								lastStableBpm = heartbeatCandidateBpm;
								resetCandidates();
							} else if (!inStartup && (heartbeatCandidateBpm > 39) && (heartbeatCandidateBpm < 191)
									&& (relativeDifference(lastStableBpm, heartbeatCandidateBpm) > 0.2)) {
								resultState = heartbeatCandidateBpm;
								lastStableBpm = heartbeatCandidateBpm;
								resetCandidates();
							}
						}
						sampleCount++;
					}
				}).start();
			}
			// Once the deadline passes, the result is shown as MeasureFragment when a rate was
			// published, otherwise as FaceFragment. The torch is turned off and the phone
			// vibrates, and measurementDone keeps later frames from repeating this.
			if ((nowMs - measureStartMs) > measureDurationMs) {
				try {
					if (resultState != 0) {
						getInstance().getFragmentManager().beginTransaction().replace(R.id.container, new MeasureFragment()).commit();
					} else {
						getInstance().getFragmentManager().beginTransaction().replace(R.id.container, new FaceFragment()).commit();
					}
					container.bringToFront();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						((View) container.getParent()).requestLayout();
						((View) container.getParent()).invalidate();
					}
					if (torchOn && mCamera != null) {
						Camera.Parameters parameters = mCamera.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(parameters);
					}
					vibrate(HeartRateActivity.getInstance());
					measurementDone = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Returns all measurement state to its start values for a new run on the same activity. It
	 * sets firstFrame so the next frame restarts the clock, and turns the torch back on when
	 * enabled, since the end of a measurement turns it off.
	 */
	public static void resetMeasurement() {
		firstResample = true;
		firstWindow = true;
		rawValues.clear();
		values.clear();
		rawTimes.clear();
		times.clear();
		bpm = 68;
		currentBpm = 0;
		heartbeatCandidateBpm = 0;
		resultState = 0;
		lastBpm = 60;
		sampleCount = 0;
		inStartup = true;
		bpmHistory = new int[30];
		flagHistory = new int[30];
		qualityHistory = new double[30];
		minLevelHistory = new double[30];
		candidateCount = 0;
		lastCandidateBpm = 0;
		candidateBpms = new int[9];
		candidateRates = new int[9];
		candidateFlags = new int[9];
		candidateWindowFlags = new int[9];
		candidateQuality = new double[9];
		candidateStrength = new double[9];
		bpmWindow = new double[27];
		flagWindow = new double[27];
		strengthWindow = new double[27];
		firstWindowTimes = null;
		firstWindowValues = null;
		hasFirstWindow = false;
		windowTimes = new double[27];
		peakDetected = false;
		timeScale = 1;
		timeOffset = 1;
		phase = 0;
		phaseDelta = 0;
		rawTrimmed = false;
		rawTrimmedAtSample = 0;
		HeartRateSurfaceView.samples = new double[HeartRateSurfaceView.pointCount];
		long now = System.nanoTime() / 1000 / 1000;
		nextResampleMs = now;
		nextWindowMs = now;
		baseStartMs = now;
		measurementDone = false;
		firstFrame = true;
		if (mCamera != null && torchOn) {
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(parameters);
			} catch (Exception e) {
			}
		}
		HeartRateSurfaceView.modeDay = true;
		HeartRateSurfaceView.modeWeek = false;
		HeartRateSurfaceView.modeMonth = false;
	}

	// Picks the smallest supported preview size that fits into the given bounds
	private static Camera.Size chooseBestPreviewSize(int desiredWidth, int desiredHeight, Camera.Parameters parameters) {
		Camera.Size bestSize = null;
		for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
			if (s.width <= desiredWidth && s.height <= desiredHeight) {
				// Compares areas, so among fitting sizes the one with the fewest pixels wins, and
				// a tie keeps the first listed.
				if (bestSize == null || ((s.width * s.height) < (bestSize.width * bestSize.height))) {
					bestSize = s;
				}
			}
		}
		return bestSize;
	}

	/**
	 * Opens the first back-facing camera only when none is held; a failure leaves mCamera null.
	 */
	public static void openCamera() {
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Releases the wake lock, pauses ballsThread, then detaches the frame callback, stops the
	 * preview and releases the camera. Setting mCamera to null lets openCamera open it again on
	 * the next resume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mWakeLock.release();
		ballsThread.doPause();
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	// Counts falls larger than a sixth of the signal range
	public static int countPeaks(double[] signal) {
		// The first pass finds the minimum and maximum, and the threshold is a sixth of the range,
		// e.g. 3.33 for a range of 20.
		double currentMax = signal[0];
		double currentMin = currentMax;
		for (int i = 1; i < signal.length; i++) {
			if (signal[i] < currentMin) {
				currentMin = signal[i];
			} else if (signal[i] > currentMax) {
				currentMax = signal[i];
			}
		}
		double threshold = (currentMax - currentMin) / 6;
		double peakValue = signal[0];
		double troughValue = peakValue;
		double lastFallValue = troughValue;
		int peakCount = 0;
		boolean flagRising = false;
		boolean lock = false;
		// A fall more than threshold below the tracked peak counts one peak, provided the peak
		// also stood more than threshold above the trough. lock stops further falls in the same
		// descent from counting, and a rise releases it. Example 0, 10, 20, 5, 15, 0 counts the
		// falls to 5 and to 0, giving 2.
		for (int i = 1; i < signal.length; i++) {
			if (signal[i] < signal[i - 1]) {
				lastFallValue = signal[i];
				if (peakValue - lastFallValue > threshold) {
					if (peakValue - troughValue > threshold) {
						if (!lock) {
							peakCount++;
							flagRising = false;
							lock = true;
						}
						troughValue = signal[i];
					} else {
						// The drop was large enough but the peak never rose enough above the
						// trough, so flagRising lets the next rise restart the peak even from a
						// lower level.
						flagRising = true;
					}
				}
			} else if (signal[i] > signal[i - 1]) {
				if (signal[i] > peakValue || flagRising || lock) {
					peakValue = signal[i];
					if (flagRising) {
						flagRising = false;
					}
				}
				if (troughValue > lastFallValue) {
					troughValue = lastFallValue;
				}
				lock = false;
			}
		}
		return peakCount;
	}

	/**
	 * True when the rates of windows i and j lie within 11% of each other, or of twice the other;
	 * e.g. 60 and 118 compare 120 with 118, about 0.017. An i outside 0 to 26 gives false.
	 */
	public static boolean isNearHarmonic(int i, int j) {
		if ((i >= 0) && (i <= 26)) {
			if (!(relativeDifference(bpmWindow[i], bpmWindow[j]) < 0.11)
					&& !(relativeDifference(2 * bpmWindow[i], bpmWindow[j]) < 0.11)
					&& !(relativeDifference(bpmWindow[i], 2 * bpmWindow[j]) < 0.11)) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Always returns 27 elements, reading the first 27 entries of source backwards, so source
	 * needs at least 27 entries.
	 */
	public static int[] reverseArray(int[] source) {
		int[] dest = new int[27];
		for (int i = 0; i < dest.length; i++) {
			dest[i] = source[dest.length - 1 - i];
		}
		return dest;
	}

	// Resamples the series onto 186 points 33 ms apart, ending at the last timestamp
	public static double[] resampleSeries(List<Double> times, List<Double> values) {
		double[] yt = HeartRateActivity.toDoubleArray(times);
		double[] yv = HeartRateActivity.toDoubleArray(values);
		int n = yt.length;
		int m = yv.length;
		final int windowMs = 33;
		// A span under 6110 ms gets an extra first sample 6138 ms before the last one, carrying
		// the first value. This way every grid point back to 6105 ms has samples on both sides to
		// interpolate between.
		double lastTimeMs = yt[n - 1];
		if ((lastTimeMs - yt[0]) < 6110) {
			double[] yt1 = new double[n];
			double[] yv1 = new double[m];
			System.arraycopy(yt, 0, yt1, 0, n);
			System.arraycopy(yv, 0, yv1, 0, m);
			n = n + 1;
			m = m + 1;
			double vsVal = yv[0];
			yt = new double[n];
			yv = new double[m];
			yt[0] = lastTimeMs - 6138;
			yv[0] = vsVal;
			System.arraycopy(yt1, 0, yt, 1, n - 1);
			System.arraycopy(yv1, 0, yv, 1, m - 1);
		}
		int windowCount = 186;
		final double[] ys = new double[windowCount];
		// Grid point io lies io × 33 ms before the last sample. t0 walks back until yt[t0 − 1] is
		// at or before that point, then the value is interpolated between t0 − 1 and t0 and stored
		// from the end, so ys[185] equals the last value.
		for (int io = 0; io < windowCount; io++) {
			double dt0 = lastTimeMs - io * windowMs;
			int t0 = n - 1;
			while (yt[t0 - 1] > dt0) {
				t0 -= 1;
			}
			double dt1 = yt[t0];
			double dt2 = yt[t0 - 1];
			ys[(windowCount - 1) - io] = yv[t0 - 1] + (yv[t0] - yv[t0 - 1]) * ((dt0 - dt2) / (dt1 - dt2));
		}
		return ys;
	}

	// Same resampling as resampleSeries, restricted to the samples between startMs and endMs
	public static double[] resampleRange(double[] times, double[] values, double startMs, double endMs) {
		int sf = 0;
		int ef = 0;
		boolean startFound = false;
		boolean endfound = false;
		// sf is the sample just before the first one later than startMs, or 0. ef is the sample
		// whose time equals endMs exactly, so endMs must be one of the stored timestamps.
		for (int i = 0; i < times.length; i++) {
			if (!startFound && startMs < times[i]) {
				sf = Math.max(0, i - 1);
				startFound = true;
			}
			if (!endfound && endMs == times[i]) {
				ef = i;
				endfound = true;
			}
		}
		int n = (ef - sf) + 1;
		double[] sliceTimes = new double[n];
		double[] sliceValues = new double[n];
		System.arraycopy(times, sf, sliceTimes, 0, n);
		System.arraycopy(values, sf, sliceValues, 0, n);
		double maxTimeMs = sliceTimes[n - 1];
		// The same 6138 ms extra first sample as in resampleSeries, used when the slice spans
		// under 6110 ms.
		if ((maxTimeMs - sliceTimes[0]) < 6110) {
			double[] yt1 = new double[n];
			double[] yv1 = new double[n];
			System.arraycopy(sliceTimes, 0, yt1, 0, n);
			System.arraycopy(sliceValues, 0, yv1, 0, n);
			n = n + 1;
			double vsVal = sliceValues[0];
			sliceTimes = new double[n];
			sliceValues = new double[n];
			sliceTimes[0] = maxTimeMs - 6138;
			sliceValues[0] = vsVal;
			System.arraycopy(yt1, 0, sliceTimes, 1, n - 1);
			System.arraycopy(yv1, 0, sliceValues, 1, n - 1);
		}
		final int windowMs = 33;
		final int windowCount = 186;
		final double[] ys = new double[windowCount];
		for (int io = 0; io < windowCount; io++) {
			double dt0 = maxTimeMs - io * windowMs;
			int t0 = n - 1;
			while (sliceTimes[t0 - 1] > dt0) {
				t0 -= 1;
			}
			double dt1 = sliceTimes[t0];
			double dt2 = sliceTimes[t0 - 1];
			ys[(windowCount - 1) - io] = sliceValues[t0 - 1] + (sliceValues[t0] - sliceValues[t0 - 1]) * ((dt0 - dt2) / (dt1 - dt2));
		}
		return ys;
	}

	/**
	 * Places the points on a 33 ms axis and reads back the last 6000 ms at 5 ms steps, filling
	 * from the end. 186 points span 6105 ms, so the first 105 ms are left out.
	 */
	public static double[] interpolateTo1201(double[] values) {
		double vVal;
		double ddVal;
		final double[] tms = new double[values.length];
		// The update clause stores 33 × i into tms[i] and then increments i, since Java picks the
		// array index before evaluating the right-hand side.
		for (int i = 0; i < tms.length; tms[i] = 33 * i++) {
		}
		double msMax = tms[tms.length - 1];
		double[] ys = new double[1201];
		for (int io = 0; io < ys.length; io++) {
			ddVal = msMax;
			ddVal -= io * 5;
			int t0 = tms.length - 1;
			while (tms[t0 - 1] > ddVal) {
				t0 -= 1;
			}
			double dt1 = tms[t0];
			double dt2 = tms[t0 - 1];
			vVal = (dt1 - dt2);
			double vs1 = values[t0];
			double vs2 = values[t0 - 1];
			double ddVal1 = ddVal - dt2;
			ddVal1 /= vVal;
			ddVal1 *= (vs1 - vs2);
			ddVal1 += vs2;
			ys[(ys.length - 1) - io] = ddVal1;
		}
		return ys;
	}

	/**
	 * Works like interpolateTo1201 for any output size. size − 1 must be at most (values.length −
	 * 1) × 33 / 5 so the grid stays inside the input; e.g. 101 points allow up to 661.
	 */
	public static double[] interpolateTo(double[] values, int size) {
		double vVal;
		double ddVal;
		final double[] tms = new double[values.length];
		for (int i = 0; i < tms.length; tms[i] = 33 * i++) {
		}
		double msMax = tms[tms.length - 1];
		double[] ys = new double[size];
		for (int io = 0; io < ys.length; io++) {
			ddVal = msMax;
			ddVal -= io * 5;
			int t0 = tms.length - 1;
			while (tms[t0 - 1] > ddVal) {
				t0 -= 1;
			}
			double dt1 = tms[t0];
			double dt2 = tms[t0 - 1];
			vVal = (dt1 - dt2);
			double vs1 = values[t0];
			double vs2 = values[t0 - 1];
			double ddVal1 = ddVal - dt2;
			ddVal1 /= vVal;
			ddVal1 *= (vs1 - vs2);
			ddVal1 += vs2;
			ys[(ys.length - 1) - io] = ddVal1;
		}
		return ys;
	}

	/**
	 * Reads element by element through get, which on the synchronized lists locks each call
	 * separately rather than the whole copy.
	 */
	public static double[] toDoubleArray(List<Double> list) {
		double[] doubleArray = new double[list.size()];
		for (int i = 0; i < doubleArray.length; i++) {
			doubleArray[i] = list.get(i);
		}
		return doubleArray;
	}

	/**
	 * Removes the mean, autocorrelates and keeps the result in autocorrelationBuffer. It then
	 * searches lags 45 to 399, i.e. 225 to 1995 ms, about 267 down to 30 bpm at 5 ms per lag, and
	 * returns {lag, flag}.
	 */
	public static int[] estimateRate(double[] values) {
		int size = values.length;
		double meanValue = mean(values);
		double[] signal = new double[size];
		System.arraycopy(values, 0, signal, 0, size);
		for (int i = 0; i < size; i++) {
			signal[i] -= meanValue;
		}
		double[] corr1 = autocorrelate(signal);

		autocorrelationBuffer = corr1;

		int[] arrPeakLags = findPeakLagRefined(corr1, 45, 400);
		return arrPeakLags;
	}

	/**
	 * An empty array yields 1 instead of dividing by zero.
	 */
	public static double mean(double[] values) {
		int n = values.length;
		if (n == 0) {
			return 1;
		}
		double sum = 0;
		for (int i = 0; i < n; i++) {
			sum += values[i];
		}
		return sum / n;
	}

	/**
	 * Each lag sums the overlapping products and multiplies them by the overlap count n − lag. The
	 * work grows with n², about 720,000 products for 1201 points.
	 */
	public static double[] autocorrelate(double[] values) {
		int n = values.length;
		double[] corr = new double[n];
		for (int lag = 0; lag < n; lag++) {
			double sum = 0;
			for (int i = 0; i < n - lag; i++) {
				sum += values[i] * values[i + lag];
			}
			corr[lag] = (n - lag) * sum;
		}
		return corr;
	}

	/**
	 * Moves start to maxLag − 2 when the range would hold fewer than two lags, then returns the
	 * absolute lag of the first maximum.
	 */
	public static int findPeakLagInRange(double[] values, int minLag, int maxLag) {
		int bestLag = 0;
		int start = minLag;
		if (start >= maxLag - 1) {
			start = maxLag - 2;
		}
		int relativeLag = argMaxOffset(values, start, maxLag);
		bestLag = start + relativeLag;
		return bestLag;
	}

	// Returns {lag, flag}: the autocorrelation peak lag, corrected for harmonics
	public static int[] findPeakLagRefined(double[] values, int minLag, int maxLag) {
		int start = minLag;
		// A maximum on the first searched lag moves the start up by 10, up to twice. If the
		// maximum still sits on the start, minLag is returned as the lag, and the shifted start is
		// kept for the harmonic search.
		int peakLag = start + argMaxOffset(values, start, maxLag);
		if (peakLag == minLag) {
			start = minLag + 10;
			peakLag = start + argMaxOffset(values, start, maxLag);
			if (peakLag == start) {
				start = start + 10;
				peakLag = start + argMaxOffset(values, start, maxLag);
			}
			if (peakLag == start) {
				peakLag = minLag;
			}
		}
		// Lags above 130 (650 ms, under about 92 bpm) are checked for an earlier maximum below
		// 0.73865 × peak. The bound widens to 0.8227 × peak when the peak lies beyond 268 and the
		// first search ended on its edge.
		if (peakLag > 130) {
			double peak = peakLag;
			int endHarmonic = (int) Math.round(peak * 0.73865);
			int harmonicLag = start + argMaxOffset(values, start, endHarmonic);
			if (harmonicLag == endHarmonic - 1 && peakLag > 268) {
				endHarmonic = (int) Math.round(peak * 0.8227);
				harmonicLag = start + argMaxOffset(values, start, endHarmonic);
			}
			// If that earlier maximum sits on the start lag, the start steps up by 10 for long
			// enough peaks (over 140, 160 and 200). It drops back when the maximum still sits on
			// the start.
			if (harmonicLag == start && start == minLag && peakLag > 140) {
				start = start + 10;
				harmonicLag = start + argMaxOffset(values, start, endHarmonic);
				if (harmonicLag == start && peakLag > 160) {
					start = start + 10;
					harmonicLag = start + argMaxOffset(values, start, endHarmonic);
					if (harmonicLag == start && peakLag > 200) {
						start = start + 10;
						harmonicLag = start + argMaxOffset(values, start, endHarmonic);
					}
				}
				if (harmonicLag == start) {
					start = minLag;
					harmonicLag = start;
				}
			}
			if (harmonicLag == start && start == minLag + 10 && peakLag > 160) {
				start = start + 10;
				harmonicLag = start + argMaxOffset(values, start, endHarmonic);
				if (harmonicLag == start && peakLag > 200) {
					start = start + 10;
					harmonicLag = start + argMaxOffset(values, start, endHarmonic);
				}
				if (harmonicLag == start) {
					start = minLag + 10;
					harmonicLag = start;
				}
			}
			// A harmonic strictly inside the searched range is tried as a fraction of the peak:
			// half first, then thirds, quarters and fifths, each needing more than 67 lags (335
			// ms, about 179 bpm). E.g. peak 300 with harmonic 152 compares 304 with 300, within
			// 11%, and returns lag 150 (80 bpm).
			if (harmonicLag > start && harmonicLag < endHarmonic - 1) {
				double doubleHarmonic = harmonicLag * 2;
				double harmonic = harmonicLag;
				if (relativeDifference(doubleHarmonic, peak) < 0.11) {
					// For long lags, a further maximum below 0.8 × harmonic that fits half the
					// harmonic and a quarter of the peak returns peak / 4 instead.
					if (harmonicLag > 130 && peakLag > 260) {
						int endSubHarmonic = (int) Math.round(0.8 * harmonic);
						int subLag = start + argMaxOffset(values, start, endSubHarmonic);
						if (subLag == start && start == 45 && harmonicLag > 140 && peakLag > 280) {
							start = start + 10;
							subLag = start + argMaxOffset(values, start, endSubHarmonic);
						}
						if (subLag == start && start == 55 && harmonicLag > 160 && peakLag > 320) {
							start = start + 10;
							subLag = start + argMaxOffset(values, start, endSubHarmonic);
						}
						if (subLag > start && subLag < endSubHarmonic - 1
								&& relativeDifference(subLag * 2, harmonic) < 0.1
								&& relativeDifference(subLag * 4, peak) < 0.11) {
							return new int[]{(int) Math.round(peak * 0.25), 0};
						}
					}
					int halfLag = (int) Math.round(peak * 0.5);
					// The flag is 1 when the correlation at the half lag is negative.
					return new int[]{halfLag, (values[halfLag] < 0 ? 1 : 0)};
				}
				// A harmonic near two thirds of the peak returns a third of the peak, or a quarter
				// when three quarters fits the harmonic better.
				double twoThirds = 0.6666666666666666 * peak;
				if (relativeDifference(twoThirds, harmonic) < 0.11) {
					double thirdLag = peak * 0.3333333333333333;
					if (thirdLag > 67) {
						double threeQuarters = peak * 0.75;
						if (relativeDifference(threeQuarters, harmonic) < 0.1
								&& relativeDifference(threeQuarters, harmonic) < relativeDifference(twoThirds, harmonic)) {
							double quarterLag = peak * 0.25;
							if (quarterLag > 67) {
								return new int[]{(int) Math.round(quarterLag), 0};
							}
						}
						return new int[]{(int) Math.round(thirdLag), 0};
					}
				}
				double oneThird = peak * 0.3333333333333333;
				if (relativeDifference(oneThird, harmonic) < 0.11 && oneThird > 67) {
					return new int[]{(int) Math.round(oneThird), 0};
				}
				double quarter = peak * 0.25;
				if (relativeDifference(quarter, harmonic) < 0.1 && quarter > 67) {
					return new int[]{(int) Math.round(quarter), 0};
				}
				if (relativeDifference(peak * 0.75, harmonic) < 0.1 && quarter > 67) {
					return new int[]{(int) Math.round(quarter), 0};
				}
				double fifth = 0.2 * peak;
				if (relativeDifference(fifth, harmonic) < 0.1 && fifth > 67) {
					// A fifth is only accepted when the correlation between about 1.27 and 2.73
					// harmonics also peaks within 8% of twice the harmonic.
					int harm1 = (int) Math.round(0.27 * harmonic);
					int harm2 = harmonicLag + harm1;
					int harm3 = harmonicLag * 3 - harm1;
					int newPeak = harm2 + argMaxOffset(values, harm2, harm3);
					if (newPeak > harm2 && newPeak < harm3 - 1 && relativeDifference(newPeak, doubleHarmonic) < 0.08) {
						return new int[]{(int) Math.round(fifth), 0};
					}
				}
				// When the peak sits on the last searched lag, the harmonic itself is returned, or
				// half of it when a further maximum fits that half within 8%.
				if (peakLag == maxLag - 1 && harmonicLag > 67) {
					double searchStart = start + 0.1 * harmonic;
					if (harmonic / 2.0 > searchStart && searchStart < 0.75 * harmonic) {
						int harmEnd = (int) Math.round(0.8 * harmonic);
						int newPeak = start + argMaxOffset(values, start, harmEnd);
						if (newPeak > start && newPeak < harmEnd - 1 && relativeDifference(newPeak * 2, harmonic) < 0.08) {
							return new int[]{(int) Math.round(harmonic * 0.5), 0};
						}
					}
					return new int[]{harmonicLag, 0};
				}
			}
		}
		return new int[]{peakLag, 0};
	}

	/**
	 * Returns the offset from start of the first largest value in start to end − 1. It is 0 when
	 * values[start] is the largest or the range is empty.
	 */
	public static int argMaxOffset(double[] values, int start, int end) {
		int idx = 0;
		double maximum = values[start];
		for (int i = start + 1; i < end; i++) {
			if (maximum < values[i]) {
				maximum = values[i];
				idx = i - start;
			}
		}
		return idx;
	}

	// Zeroes the approximation and the coarsest and finest detail levels, then reconstructs
	public static double[] waveletDenoise(double[] values) {
		int dirac = 2;
		int threshold = 6;
		double[][] sig = waveletDecompose(values);
		double[][] x = new double[sig.length][];
		for (int i = 0; i < x.length; i++) {
			// For a 186-point series, indices 0 and 1 hold the 7 approximation and 7 coarsest
			// detail values, and index 6 holds the 95 finest. Only indices 2 to 5 (10, 16, 27 and
			// 50 values) are kept; the others become zero arrays of the same length.
			if ((i > dirac - 1) && (i < threshold)) {
				x[i] = sig[i];
			} else {
				x[i] = new double[sig[i].length];
			}
		}
		// Reconstruction yields 186 points again, so callers index the result like the input.
		double[] y = waveletReconstruct(x);
		return y;
	}

	/**
	 * Starts from the approximation and merges one detail level per step, coarsest first. For 186
	 * points the lengths go 7, 10, 16, 28, 50, 96, 186; each step is sized by its detail level, so
	 * the extra point of 28 and 96 is never read.
	 */
	public static double[] waveletReconstruct(double[][] decomposition) {
		int maxIndex = decomposition.length - 1;
		double[] lowpassSum = decomposition[0];
		for (int index = 1; index <= maxIndex; index++) {
			lowpassSum = reconstructLevel(lowpassSum, decomposition[index]);
		}
		return lowpassSum;
	}

	/**
	 * The output length is 2 × detail length − 4. The approximation is filtered into a zeroed
	 * buffer, then the detail is added onto that same buffer.
	 */
	public static double[] reconstructLevel(double[] lowpass, double[] highpass) {
		int length = highpass.length;
		double[] temp = new double[2 * length - 4];
		lowpass = applyWaveletFilter('a', lowpass, length, temp);
		highpass = applyWaveletFilter('d', highpass, length, lowpass);
		return highpass;
	}

	// Upsampling synthesis step: adds the filtered input onto output
	public static double[] applyWaveletFilter(char name, double[] input, int length, double[] output) {
		double[] lo = new double[3];
		double[] hi = new double[3];

		// The 'a' taps filter the approximation and the 'd' taps the detail. Within each, lo feeds
		// the even output samples and hi the odd ones, and any other name leaves both all zero.
		if (name != 'a') {
			if (name == 'd') {
				lo[0] = 0.035226291882100656;
				lo[1] = -0.13501102001039084;
				lo[2] = 0.8068915093133388;
				hi[0] = 0.08544127388224149;
				hi[1] = -0.4598775021193313;
				hi[2] = -0.3326705529509569;
			}
		} else {
			lo[0] = 0.3326705529509569;
			lo[1] = 0.4598775021193313;
			lo[2] = -0.08544127388224149;
			hi[0] = 0.8068915093133388;
			hi[1] = -0.13501102001039084;
			hi[2] = 0.035226291882100656;
		}

		// An input shorter than three is returned as it is instead of filtered.
		if (length < lo.length) {
			output = input;
			return output;
		}

		int i = 0;
		int t = 0;

		// Each input index from 2 to length − 1 combines itself and its two predecessors into two
		// output samples. The three loops handle four, two and one index per pass with identical
		// results.
		for (; i < length - 10; i += 4) {
			final int index = i + 2;
			double out0 = lo[0] * input[index];
			double out1 = lo[0] * input[index + 1];
			double out2 = lo[0] * input[index + 2];
			double out3 = lo[0] * input[index + 3];
			double det0 = hi[0] * input[index];
			double det1 = hi[0] * input[index + 1];
			double det2 = hi[0] * input[index + 2];
			double det3 = hi[0] * input[index + 3];
			for (int j = 1; j < 3; j++) {
				out0 += lo[j] * input[index - j];
				out1 += lo[j] * input[index + 1 - j];
				out2 += lo[j] * input[index + 2 - j];
				out3 += lo[j] * input[index + 3 - j];
				det0 += hi[j] * input[index - j];
				det1 += hi[j] * input[index + 1 - j];
				det2 += hi[j] * input[index + 2 - j];
				det3 += hi[j] * input[index + 3 - j];
			}
			output[t] += out0;
			output[t + 1] += det0;
			output[t + 2] += out1;
			output[t + 3] += det1;
			output[t + 4] += out2;
			output[t + 5] += det2;
			output[t + 6] += out3;
			output[t + 7] += det3;
			t += 8;
		}

		for (; i < length - 4; i += 2) {
			final int index = i + 2;
			double out0 = lo[0] * input[index];
			double out1 = lo[0] * input[index + 1];
			double det0 = hi[0] * input[index];
			double det1 = hi[0] * input[index + 1];
			for (int j = 1; j < 3; j++) {
				out0 += lo[j] * input[index - j];
				out1 += lo[j] * input[index + 1 - j];
				det0 += hi[j] * input[index - j];
				det1 += hi[j] * input[index + 1 - j];
			}
			output[t] += out0;
			output[t + 1] += det0;
			output[t + 2] += out1;
			output[t + 3] += det1;
			t += 4;
		}

		for (; i < length - 2; i++) {
			final int index = i + 2;
			double outputAt = lo[0] * input[index];
			double temp = hi[0] * input[index];
			for (int j = 1; j < 3; j++) {
				double scalar = input[index - j];
				outputAt += lo[j] * scalar;
				temp += hi[j] * scalar;
			}
			output[t] += outputAt;
			output[t + 1] += temp;
			t += 2;
		}

		return output;
	}

	/**
	 * Six analysis steps each split the current approximation into a half-length approximation and
	 * detail. Details are stored from index 6 downward and the final approximation at index 0; 186
	 * points give lengths 95, 50, 27, 16, 10 and 7.
	 */
	public static double[][] waveletDecompose(double[] values) {
		int depth = 6;
		double[][] coeffs = new double[depth + 1][];
		for (int i = 0; i < depth; ++i) {
			double[][] dec = waveletAnalyze(values);
			values = dec[0];
			coeffs[depth - i] = dec[1];
		}
		coeffs[0] = values;
		return coeffs;
	}

	public static double[][] waveletAnalyze(double[] values) {
		return new double[][]{dwtFilter('a', values), dwtFilter('d', values),};
	}

	// Filters with the 6-tap decomposition filter and keeps every second sample
	public static double[] dwtFilter(char name, double[] values) {
		double[] filter_ = new double[6];
		// 'a' selects the approximation taps and 'd' the detail taps; another name leaves the
		// filter all zero.
		if (name != 'a') {
			if (name == 'd') {
				filter_[0] = -0.3326705529509569;
				filter_[1] = 0.8068915093133388;
				filter_[2] = -0.4598775021193313;
				filter_[3] = -0.13501102001039084;
				filter_[4] = 0.08544127388224149;
				filter_[5] = 0.035226291882100656;
			}
		} else {
			filter_[0] = 0.035226291882100656;
			filter_[1] = -0.08544127388224149;
			filter_[2] = -0.13501102001039084;
			filter_[3] = 0.4598775021193313;
			filter_[4] = 0.8068915093133388;
			filter_[5] = 0.3326705529509569;
		}

		// The output holds floor((n + 5) / 2) values, e.g. 95 for 186: the full convolution of n +
		// 5 points taken at odd positions.
		int n = values.length;
		int lo_filter_length = 6;
		int input_length = n + lo_filter_length - 1;
		int output_length = (int) Math.floor(input_length / 2.0);
		double[] output = new double[output_length];

		// Signals shorter than the filter go to convolveFull.
		if (lo_filter_length > n) {
			output = convolveFull(values, filter_);
			return output;
		}

		// The first loop advances output_pos after each write. The later loops leave it on the
		// last slot written, and flag_first tells the next pass to step past it first.
		boolean flag_first = true;
		int output_pos = 0;
		int input_pos = 1;
		// The first three outputs reach before the start; the missing samples are mirrored, with
		// index −1 reading values[0] and −2 reading values[1].
		while (input_pos < lo_filter_length) {
			double sum = 0.0;
			for (int j = 0; j <= input_pos; ++j) {
				sum += filter_[j] * values[input_pos - j];
			}
			for (int j = input_pos + 1; j < lo_filter_length; ++j) {
				sum += filter_[j] * values[j - (input_pos + 1)];
			}
			output[output_pos] = sum;
			output_pos++;
			input_pos += 2;
			flag_first = false;
		}

		// half_length selects the unrolled loops: four outputs per pass read up to input_pos + 6
		// while below n − 6, and two per pass read up to input_pos + 2 while below n − 2.
		int half_length = (n - lo_filter_length) / 2;
		if (half_length > 4) {
			while (input_pos < n - lo_filter_length) {
				double sum0 = values[input_pos] * filter_[0];
				double sum1 = values[input_pos + 2] * filter_[0];
				double sum2 = values[input_pos + 4] * filter_[0];
				double sum3 = values[input_pos + 6] * filter_[0];
				for (int j = 1; j < lo_filter_length; j++) {
					sum0 += values[input_pos - j] * filter_[j];
					sum1 += values[(input_pos + 2) - j] * filter_[j];
					sum2 += values[(input_pos + 4) - j] * filter_[j];
					sum3 += values[(input_pos + 6) - j] * filter_[j];
				}
				if (flag_first) {
					++output_pos;
				}
				output[output_pos] = sum0;
				output[++output_pos] = sum1;
				output[++output_pos] = sum2;
				output[++output_pos] = sum3;
				input_pos += 8;
				flag_first = true;
			}
		}

		if (half_length > 2) {
			while (input_pos < n - 2) {
				double sum0 = values[input_pos] * filter_[0];
				double sum1 = values[input_pos + 2] * filter_[0];
				for (int j = 1; j < lo_filter_length; ++j) {
					sum0 += values[input_pos - j] * filter_[j];
					sum1 += values[input_pos + 2 - j] * filter_[j];
				}
				if (flag_first) {
					++output_pos;
				}
				output[output_pos] = sum0;
				output[++output_pos] = sum1;
				input_pos += 4;
				flag_first = true;
			}
		}

		while (input_pos < n) {
			double sum0 = values[input_pos] * filter_[0];
			for (int j = 1; j < lo_filter_length; ++j) {
				sum0 += values[input_pos - j] * filter_[j];
			}
			if (flag_first) {
				++output_pos;
			}
			output[output_pos] = sum0;
			input_pos += 2;
			flag_first = true;
		}

		// The last outputs reach past the end; overhang positions beyond n − 1 are mirrored back,
		// with n reading values[n − 1].
		while (input_pos < input_length) {
			int overhang = input_pos - n + 1;
			double sum0 = 0;
			for (int j = overhang; j < lo_filter_length; ++j) {
				sum0 += filter_[j] * values[input_pos - j];
			}
			for (int j = 0; j < overhang; ++j) {
				sum0 += filter_[j] * values[n - overhang + j];
			}
			if (flag_first) {
				++output_pos;
			}
			output[output_pos] = sum0;
			input_pos += 2;
			flag_first = true;
		}

		return output;
	}

	// Filters a signal shorter than the kernel after mirroring it on both sides
	public static double[] convolveFull(double[] vector, double[] kernel) {
		int input_length = vector.length;
		int kernel_length = kernel.length;
		// The output length matches dwtFilter's floor((n + k − 1) / 2). The signal sits between k
		// − 1 padding slots on each side, and callers pass fewer samples than kernel taps.
		double[] output_array = new double[(int) Math.floor((input_length + kernel_length - 1) / 2)];
		int pos_extra = kernel_length - 1;
		int input_pos = pos_extra + 1;
		int size = pos_extra * 2 + input_length;
		int tail_start = input_length + pos_extra;
		double[] zero_padded = new double[size];
		for (int k = 0; k < input_length; k++) {
			zero_padded[k + pos_extra] = vector[k];
		}
		int mirrored;
		// First mirrors the samples on each side: the head reversed from values[0] and the tail
		// reversed from the last value. Any padding still empty when n < k − 1 is then copied from
		// slots already filled.
		for (mirrored = 0; mirrored < input_length; mirrored++) {
			int source = mirrored % input_length;
			zero_padded[pos_extra - 1 - mirrored] = vector[source];
			zero_padded[tail_start + mirrored] = vector[input_length - 1 - source];
		}
		for (int k = mirrored; k < pos_extra; k++) {
			zero_padded[pos_extra - 1 - k] = zero_padded[tail_start - 1 + mirrored - k];
			zero_padded[tail_start + k] = zero_padded[pos_extra + k - mirrored];
		}
		int output_pos = 0;
		// Starts at k and keeps every second convolution sum.
		for (; input_pos < size; input_pos += 2) {
			double sum = 0;
			for (int j = 0; j < kernel_length; j++) {
				sum += zero_padded[input_pos - j] * kernel[j];
			}
			output_array[output_pos] = sum;
			output_pos++;
		}
		return output_array;
	}

	/**
	 * Returns pointCount samples of sin(phaseDelta + phase + frequency × 0.42 × (i + timeOffset +
	 * x)). When the frequency differs from timeScale, phaseDelta is set so the last point (with x
	 * at 0) matches what the old frequency gave there. The static phaseDelta is a side effect that
	 * the caller adds to phase.
	 */
	public static double[] simulateSignal(double frequency, int x) {
		final double t = 0.42;
		double[] buffer = new double[HeartRateSurfaceView.pointCount];
		phaseDelta = 0;
		if (frequency != timeScale) {
			double ph1 = timeScale * t * (HeartRateSurfaceView.pointCount - 1 + timeOffset);
			double ph2 = frequency * t * (HeartRateSurfaceView.pointCount - 1 + timeOffset);
			phaseDelta = ph1 - ph2;
		}
		for (int i = 0; i < HeartRateSurfaceView.pointCount; i++) {
			buffer[i] = Math.sin(phaseDelta + phase + frequency * t * (i + timeOffset + x)) * 1.0;
		}
		return buffer;
	}

	/**
	 * Stretches values onto size evenly spaced positions by linear interpolation, and the final
	 * slots take the last value. E.g. 71 lags onto 463 points makes each step 70/462 of a 33 ms
	 * lag, exactly 5 ms.
	 */
	public static double[] resampleLinear(double[] values, int size) {
		final double[] ns = new double[size];
		int last = values.length - 1;
		double step = (double) last / (double) (size - 1);
		int i = 0;
		while (i < size) {
			double pos = i * step;
			int x0 = (int) pos;
			if (x0 < last) {
				ns[i] = values[x0] + (values[x0 + 1] - values[x0]) * (pos - x0);
				i++;
				continue;
			}
			for (; i < size; i++) {
				ns[i] = values[last];
			}
			break;
		}
		return ns;
	}

	/**
	 * Returns {min, max, max − min}; the array must hold at least one value.
	 */
	public static double[] getMinMaxRange(double[] values2) {
		double max;
		double a;
		int i;
		double min = max = values2[0];
		for (i = 1; i < values2.length; i++) {
			a = values2[i];
			if (a < min) {
				min = a;
			} else if (a > max) {
				max = a;
			}
		}
		return new double[]{min, max, max - min};
	}

	/**
	 * Uses only the last 71 grid points (indices 115 to 185, 70 × 33 = 2310 ms). It autocorrelates
	 * them and stretches the 71 lags to 463 at 5 ms each, so its lags use the same units as
	 * estimateRate.
	 */
	public static int[] estimateRateFromWindow(double[] values) {
		final double[] signal = new double[71];
		System.arraycopy(values, 115, signal, 0, 71);
		double meanValue = mean(signal);
		for (int i = 0; i < 71; i++) {
			signal[i] -= meanValue;
		}
		double[] corr1 = autocorrelate(signal);
		double[] corr2 = resampleLinear(corr1, 463);
		return findPeakLagRefined(corr2, 45, 400);
	}

	/**
	 * The same estimate as estimateRateFromWindow, returned as doubles with a third entry: the
	 * range of the mean-removed 2310 ms segment, used as its strength.
	 */
	public static double[] estimateRateWithStrength(double[] values) {
		final double[] signal = new double[71];
		System.arraycopy(values, 115, signal, 0, 71);
		double meanValue = HeartRateActivity.mean(signal);
		for (int i = 0; i < 71; i++) {
			signal[i] -= meanValue;
		}
		double[] corr1 = autocorrelate(signal);
		double[] corr2 = resampleLinear(corr1, 463);
		int[] arrPeakLags = findPeakLagRefined(corr2, 45, 400);
		double[] range = getMinMaxRange(signal);
		return new double[]{arrPeakLags[0], arrPeakLags[1], range[2]};
	}

	/**
	 * Leaves startup when the last three full-buffer rates are all 40 to 190 with flag 0, within
	 * 11% step to step and 15% end to end, and the lowest resampled red level is above
	 * torchThreshold. The 2310 ms window estimate must also have flag 0, lie in range and agree
	 * within 11%; e.g. 72, 75, 74 pass.
	 */
	public static void checkStartupPatternShort() {
		boolean flagsOk = (flagHistory[29] + flagHistory[28] + flagHistory[27]) == 0;
		boolean stableLagsInRange = bpmHistory[29] > 39 && bpmHistory[29] < 191
				&& bpmHistory[28] > 39 && bpmHistory[28] < 191
				&& bpmHistory[27] > 39 && bpmHistory[27] < 191;
		boolean stableLagsConsistent = relativeDifference(bpmHistory[29], bpmHistory[28]) < 0.11
				&& relativeDifference(bpmHistory[28], bpmHistory[27]) < 0.11;
		boolean newValueMatchesRecent = relativeDifference(bpmHistory[29], bpmHistory[27]) < 0.15;
		boolean signalStrongEnough = minLevelHistory[29] > torchThreshold;
		if (flagsOk && stableLagsInRange && stableLagsConsistent && newValueMatchesRecent && signalStrongEnough) {
			int[] recentSignal = estimateRateFromWindow(denoisedValues);
			if (recentSignal[1] == 0) {
				int candidateBpm = (int) Math.round(12000 / (double) recentSignal[0]);
				boolean lagUsedMatches = relativeDifference(bpmHistory[29], candidateBpm) < 0.11;
				boolean lagWithinRange = candidateBpm > 39 && candidateBpm < 191;
				if (lagUsedMatches && lagWithinRange) {
					inStartup = false;
					lastStableBpm = bpmHistory[29];
				}
			}
		}
	}

	/**
	 * The longer check needs nine rates in range with flag 0, every neighbouring pair within 11%,
	 * and each group of three (29–27, 26–24, 23–21) within 15% end to end. It also needs a newest
	 * range of at least 0.2 and a window estimate with flag 0, strength above 0.2 and agreement
	 * within 11%.
	 */
	public static void checkStartupPatternLong() {
		boolean ok = (flagHistory[29] + flagHistory[28] + flagHistory[27] + flagHistory[26] + flagHistory[25]
				+ flagHistory[24] + flagHistory[23] + flagHistory[22] + flagHistory[21]) == 0;
		boolean ok2 = bpmHistory[29] > 39 && bpmHistory[29] < 191
				&& bpmHistory[28] > 39 && bpmHistory[28] < 191
				&& bpmHistory[27] > 39 && bpmHistory[27] < 191
				&& bpmHistory[26] > 39 && bpmHistory[26] < 191
				&& bpmHistory[25] > 39 && bpmHistory[25] < 191
				&& bpmHistory[24] > 39 && bpmHistory[24] < 191
				&& bpmHistory[23] > 39 && bpmHistory[23] < 191
				&& bpmHistory[22] > 39 && bpmHistory[22] < 191
				&& bpmHistory[21] > 39 && bpmHistory[21] < 191;
		boolean ok3 = relativeDifference(bpmHistory[29], bpmHistory[28]) < 0.11
				&& relativeDifference(bpmHistory[28], bpmHistory[27]) < 0.11;
		boolean ok4 = relativeDifference(bpmHistory[29], bpmHistory[27]) < 0.15;
		boolean ok5 = relativeDifference(bpmHistory[27], bpmHistory[26]) < 0.11;
		boolean ok6 = relativeDifference(bpmHistory[26], bpmHistory[25]) < 0.11;
		boolean ok7 = relativeDifference(bpmHistory[25], bpmHistory[24]) < 0.11;
		boolean ok8 = relativeDifference(bpmHistory[26], bpmHistory[24]) < 0.15;
		boolean ok9 = relativeDifference(bpmHistory[24], bpmHistory[23]) < 0.11;
		boolean ok10 = relativeDifference(bpmHistory[23], bpmHistory[22]) < 0.11;
		boolean ok11 = relativeDifference(bpmHistory[22], bpmHistory[21]) < 0.11;
		boolean ok12 = relativeDifference(bpmHistory[23], bpmHistory[21]) < 0.15;
		boolean ok13 = minLevelHistory[29] > torchThreshold;
		boolean ok14 = qualityHistory[29] >= 0.2;
		if (ok && ok2 && ok3 && ok4 && ok5 && ok6 && ok7 && ok8
				&& ok9 && ok10 && ok11 && ok12 && ok13 && ok14) {
			double[] windowEstimate = estimateRateWithStrength(denoisedValues);
			double strength = windowEstimate[2];
			int windowBpm = (int) Math.round(12000 / windowEstimate[0]);
			boolean ok15 = windowEstimate[1] == 0.0;
			boolean ok16 = strength > 0.2;
			boolean ok17 = relativeDifference(bpmHistory[29], windowBpm) < 0.11;
			boolean ok18 = windowBpm > 39 && windowBpm < 191;
			if (ok15 && ok16 && ok17 && ok18) {
				inStartup = false;
				lastStableBpm = bpmHistory[29];
			}
		}
	}

	/**
	 * The arrays are replaced with new zeroed ones rather than cleared in place.
	 */
	public static void resetCandidates() {
		candidateCount = 0;
		lastCandidateBpm = 0;
		candidateBpms = new int[9];
		candidateRates = new int[9];
		candidateFlags = new int[9];
		candidateWindowFlags = new int[9];
		candidateQuality = new double[9];
		candidateStrength = new double[9];
	}

	/**
	 * True when the newest range is below 0.2, or when, with candidates held, the largest of their
	 * ranges and the newest exceeds 2.75 times the smallest. E.g. 0.4 and 1.2 give 1.2 > 1.1, too
	 * wide.
	 */
	public static boolean isSpreadTooWide() {
		if (qualityHistory[29] < 0.2) {
			return true;
		}
		if (candidateCount > 0) {
			final double[] set = new double[candidateCount + 1];
			for (int i = 0; i < candidateCount; i++) {
				set[i] = candidateQuality[i];
			}
			set[candidateCount] = qualityHistory[29];
			double[] validSet = getMinMaxRange(set);
			return validSet[1] > 2.75 * validSet[0];
		}
		return false;
	}

	/**
	 * arr holds {lag, flag, strength}. A candidate is rejected for a nonzero flag, a rate outside
	 * 40 to 190, or a rate differing by 11% or more from bpmHistory[29] or from the last
	 * candidate; those branches reach the final return. It is also rejected for strength under 0.2
	 * or a strength spread above 2.75 among held candidates, and passes otherwise.
	 */
	public static boolean isCandidateRejected(double[] arr) {
		if (arr[1] != 0) {
			return true;
		}
		int candidateBpm = (int) Math.round(12000 / arr[0]);
		if (candidateBpm < 40 || candidateBpm > 190) {
			return true;
		} else if (relativeDifference(candidateBpm, bpmHistory[29]) >= 0.11) {
		} else if (candidateCount > 0 && relativeDifference(candidateBpm, lastCandidateBpm) >= 0.11) {
		} else if (arr[2] < 0.2) {
			return true;
		} else if (candidateCount > 0) {
			double[] set = new double[candidateCount + 1];
			for (int i = 0; i < candidateCount; i++) {
				set[i] = candidateStrength[i];
			}
			set[candidateCount] = arr[2];
			double[] validSet = getMinMaxRange(set);
			return validSet[1] > 2.75 * validSet[0];
		} else {
			return false;
		}
		return true;
	}

	// Drops samples older than windowMs, interpolating a new first sample exactly at the cut
	public static void trimValuesBuffer(int windowMs) {
		// Worker-thread callers hold times and then values, so the index pairs cannot shift during
		// the cut. Example: last time 10000 with window 7000 puts the cut at 3000; samples at 2980
		// and 3013 bracket it, so 2980 becomes (3000, its value plus 20/33 of the step) and
		// everything older is removed.
		int timesSize = times.size();
		int valuesSize = values.size();
		if (timesSize > 1 && valuesSize > 1) {
			double maxTimeMs = times.get(times.size() - 1);
			double minTimeMs = times.get(0);
			if (maxTimeMs - minTimeMs > windowMs) {
				int n = java.lang.Math.min(timesSize, valuesSize);
				for (int i = 1; i < n; i++) {
					if (maxTimeMs - times.get(i) <= windowMs) {
						if (maxTimeMs - times.get(i) == windowMs) {
							times.subList(0, i).clear();
							values.subList(0, i).clear();
							break;
						}
						double prevTimeMs = times.get(i - 1);
						double timeVal = times.get(i);
						double timeDiff = timeVal - prevTimeMs;
						double triggerTimeMs = maxTimeMs - windowMs;
						double timeDiffTrigger = triggerTimeMs - prevTimeMs;
						double prevValue = values.get(i - 1);
						double value = values.get(i);
						double valDiff = value - prevValue;
						double trigValue = prevValue + valDiff * (timeDiffTrigger / timeDiff);
						times.set(i - 1, triggerTimeMs);
						values.set(i - 1, trigValue);
						times.subList(0, i - 1).clear();
						values.subList(0, i - 1).clear();
						break;
					}
				}
			}
		}
	}

	/**
	 * The same cut on rawTimes and rawValues, called from the frame thread without holding the
	 * list locks.
	 */
	public static void trimRawValuesBuffer(int windowMs) {
		int timesSize = rawTimes.size();
		int valuesSize = rawValues.size();
		if (timesSize > 1 && valuesSize > 1) {
			double maxTimeMs = rawTimes.get(rawTimes.size() - 1);
			double minTimeMs = rawTimes.get(0);
			if (maxTimeMs - minTimeMs > windowMs) {
				int n = java.lang.Math.min(timesSize, valuesSize);
				for (int i = 1; i < n; i++) {
					if (maxTimeMs - rawTimes.get(i) <= windowMs) {
						if (maxTimeMs - rawTimes.get(i) == windowMs) {
							rawTimes.subList(0, i).clear();
							rawValues.subList(0, i).clear();
							break;
						}
						double prevTimeMs = rawTimes.get(i - 1);
						double timeVal = rawTimes.get(i);
						double timeDiff = timeVal - prevTimeMs;
						double triggerTimeMs = maxTimeMs - windowMs;
						double timeDiffTrigger = triggerTimeMs - prevTimeMs;
						double prevValue = rawValues.get(i - 1);
						double value = rawValues.get(i);
						double valDiff = value - prevValue;
						double trigValue = prevValue + valDiff * (timeDiffTrigger / timeDiff);
						rawTimes.set(i - 1, triggerTimeMs);
						rawValues.set(i - 1, trigValue);
						rawTimes.subList(0, i - 1).clear();
						rawValues.subList(0, i - 1).clear();
						break;
					}
				}
			}
		}
	}

	/**
	 * Needs getInstance to be set. A missing file is created with the default line, whose values
	 * equal the fields' initial values, so the in-memory settings stay as they are. An empty file
	 * leaves every field unchanged.
	 */
	public static void loadProfile() {
		try {
			File folder = HeartRateActivity.getInstance().getFilesDir();
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File file = new File(folder, "profile.txt");
			if (file.exists()) {
				BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
				String line = "";
				String[] s = new String[7];
				// Only the last line counts. It holds seven fields split on "_": displayMode,
				// colorScheme, measureMode, age, duration in seconds, torch as 1 or 0, and
				// ratingCount. A short or non-numeric line stops parsing at that field, and the
				// remaining fields keep their values.
				while ((line = bufferedReader.readLine()) != null) {
					// Each line replaces the previous split, so only the final line reaches the
					// parsing below.
					s = line.split("_");
				}
				displayMode = Integer.parseInt(s[0]);
				colorScheme = Integer.parseInt(s[1]);
				measureMode = Integer.parseInt(s[2]);
				age = Integer.parseInt(s[3]);
				measureDurationMs = 1000 * Integer.parseInt(s[4]);
				torchOn = (Integer.parseInt(s[5]) == 1);
				ratingCount = Integer.parseInt(s[6]);
				// torchThreshold follows the loaded torch setting: 170 with the torch and 0
				// without.
				if (!torchOn) {
					torchThreshold = 0;
				}
				if (torchOn) {
					torchThreshold = 170;
				}
				bufferedReader.close();
			} else {
				FileWriter fw = new FileWriter(file, true);
				fw.write("1_1_0_35_15_1_0");
				fw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the file from scratch in the same seven-field order that loadProfile reads. The
	 * duration is written in whole seconds, so 15500 ms would be stored as 15.
	 */
	public static void saveProfile() {
		try {
			File folder = HeartRateActivity.getInstance().getFilesDir();
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File file = new File(folder, "profile.txt");
			if (file.exists()) {
				file.delete();
			}
			FileWriter fw = new FileWriter(file, true);
			fw.write(displayMode + "_" + colorScheme + "_" + measureMode + "_" + age + "_" + (measureDurationMs / 1000) + "_" + ((!torchOn) ? 0 : 1) + "_" + ratingCount);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a CSV with a fixed header and one row per line of each record file, then offers it in
	 * a share chooser as a FileProvider content URI. The authority is the package name plus
	 * ".fileprovider".
	 */
	public static void exportCsv(Context context) {
		try {
			File csvFile = new File(context.getFilesDir(), context.getString(R.string.app_name) + ".csv");
			if (csvFile.exists()) {
				csvFile.delete();
			}
			csvFile.createNewFile();
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(csvFile));
			String lineSeparator = System.getProperty("line.separator");
			bufferedWriter.write("YEAR,MONTH,DAY,HOUR,MINUTE,BPM,COMMENT" + lineSeparator);
			List<File> listFiles = HeartRateActivity.listRecordFiles(context);
			List<String> list = new ArrayList<>();
			for (int i = 0; i < listFiles.size(); i++) {
				final String[] s = new String[2];
				// Each row starts with two fields cut from the file's path: the four characters
				// after its last underscore fill the YEAR column and the two before it fill MONTH.
				// E.g. a path ending "ab_cdef.txt" gives "cdef" and "ab".
				int index = String.valueOf(listFiles.get(i)).lastIndexOf("_");
				s[0] = String.valueOf(listFiles.get(i)).substring(index + 1, index + 5);
				s[1] = String.valueOf(listFiles.get(i)).substring(index - 2, index);
				BufferedReader bufferedReader = new BufferedReader(new FileReader(listFiles.get(i)));
				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					list.add(line);
				}
				bufferedReader.close();
				// Each file's lines are written in reverse order. The list is then replaced, so
				// lines from one file never mix with the next.
				Collections.reverse(list);
				for (String item : list) {
					bufferedWriter.write(s[0] + "," + s[1] + "," + item + lineSeparator);
				}
				list = new ArrayList<>();
			}
			bufferedWriter.close();
			Uri uriVal = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", csvFile);
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " - Export Data (csv)");
			emailIntent.putExtra(Intent.EXTRA_STREAM, uriVal);
			context.startActivity(Intent.createChooser(emailIntent, "Export Data (csv)"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects paths containing ".txt" exactly two directory levels below the files directory, so
	 * profile.txt at the top level is never included. The list is sorted by path and reversed,
	 * giving descending path order.
	 */
	public static List<File> listRecordFiles(Context context) {
		File[] topFiles = new File(String.valueOf(context.getFilesDir())).listFiles();
		List<File> monthFolders;
		List<File> monthFiles;
		List<File> recordFiles = new ArrayList<>();
		for (File f : topFiles) {
			if (f.isDirectory()) {
				monthFolders = Arrays.asList(new File(String.valueOf(f)).listFiles());
				for (File f2 : monthFolders) {
					if (f2.isDirectory()) {
						monthFiles = Arrays.asList(new File(String.valueOf(f2)).listFiles());
						for (File f3 : monthFiles) {
							if (String.valueOf(f3).contains(".txt")) {
								recordFiles.add(f3);
							}
						}
					}
				}
			}
		}
		Collections.sort(recordFiles);
		Collections.reverse(recordFiles);
		return recordFiles;
	}

	/**
	 * Divides the difference by the larger value, so the result is symmetric and lies in 0 to 1
	 * for positive inputs; 60 and 66 give 6/66 ≈ 0.091, under the 0.11 used throughout. Two zeros
	 * give 0, and a larger value of 0 with a negative one gives 1.
	 */
	public static double relativeDifference(double arg1, double arg2) {
		double max = arg1 <= arg2 ? arg2 : arg1;
		double min = arg1 <= arg2 ? arg1 : arg2;
		if (max != 0) {
			return (max - min) / max;
		} else {
			return (min == 0) ? 0 : 1;
		}
	}
}
