/*
 * Robolectric tests that drive HeartRateActivity through a measurement. FingertipCamera launches
 * it, makes the preview surface ready and feeds frames for a given span of milliseconds. The
 * frames are a pulse at a given rate or the constant LIT or DARK levels, and feeding can stop
 * early once a condition holds. Each test then reads the activity's static fields, the page in
 * container, the camera's flash mode and files such as profile.txt. The page and touch helpers are
 * also used by HistoryTest.
 */
package com.rendarel.heart_rate_monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** Measuring a pulse, from camera frames to the result, the failure and the rating dialog. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

    static String flashMode() {
        return HeartRateActivity.mCamera.getParameters().getFlashMode();
    }

    /**
     * The page is whatever fragment is in container, not the drawing view held in menu_container.
     */
    static Object page(HeartRateActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    static boolean hasPicture(HeartRateActivity activity, int id) {
        ImageView view = (ImageView) activity.findViewById(id);
        // A picture counts as shown only when the ImageView holds a BitmapDrawable that has a
        // bitmap.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /** Pulses at bpm until start-up has passed, then lifts the finger: the quick way to a result. */
    static HeartRateActivity resultByLiftingTheFinger(HeartRateActivity activity, double bpm) {
        FingertipCamera.surfaceReady();
        // Feeds a pulse for up to 12 seconds, stopping as soon as inStartup turns false.
        FingertipCamera.feed(t -> FingertipCamera.pulse(bpm, t), 12000, () -> !HeartRateActivity.inStartup);
        assertFalse("start-up never ended", HeartRateActivity.inStartup);
        // After start-up, 100 ms of dark frames ends the measurement on its result, as a lifted
        // finger would.
        FingertipCamera.feed(t -> FingertipCamera.DARK, 100);
        return activity;
    }

    @Test
    public void withoutTheCameraPermissionNoClosesTheApp() {
        // launch(false) starts without the camera permission; the dialog holding mivfifirs then
        // shows.
        HeartRateActivity activity = FingertipCamera.launch(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog.findViewById(R.id.mivfifirs));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        FingertipCamera.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yesAsksForTheCameraAndARefusalClosesTheApp() {
        HeartRateActivity activity = FingertipCamera.launch(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FingertipCamera.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 47 is the request code the activity asks with. The denial is delivered by calling
        // onRequestPermissionsResult directly with that same code.
        assertEquals(47, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(47, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSteadyPulseEndsOnItsRate() {
        HeartRateActivity activity = FingertipCamera.launch();
        FingertipCamera.surfaceReady();
        // The torch is on while measuring; later assertions show it off once a result or failure
        // page is shown.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        FingertipCamera.feed(t -> FingertipCamera.pulse(75, t), 5000);
        // the ring follows the time since the first frame
        long elapsed = HeartRateActivity.nowMs - HeartRateActivity.measureStartMs;
        // Elapsed time comes from the frame clock nowMs. After 5000 ms of frames it must lie above
        // 4500 and at most 5100.
        assertTrue(elapsed + " ms", elapsed > 4500 && elapsed <= 5100);
        // Up to 12 more seconds of pulse, stopping at measurementDone.
        FingertipCamera.feed(t -> FingertipCamera.pulse(75, t), 12000, () -> HeartRateActivity.measurementDone);

        assertTrue(page(activity) instanceof MeasureFragment);
        int shown = Integer.parseInt(((TextView) activity.findViewById(R.id.mtvrn)).getText().toString());
        // The shown rate must be within 5 of the pulse fed in, so 70 to 80 passes for 75.
        assertTrue("result " + shown, Math.abs(shown - 75) <= 5);
        assertTrue(hasPicture(activity, R.id.mivhrz));
        assertTrue(hasPicture(activity, R.id.mivgr));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        // later frames are ignored
        double[] samples = HeartRateSurfaceView.samples.clone();
        FingertipCamera.feed(t -> FingertipCamera.DARK, 300);
        assertArrayEquals(samples, HeartRateSurfaceView.samples, 0);
        // resultState still holds the rate shown on the page.
        assertEquals(shown, HeartRateActivity.resultState);
    }

    @Test
    public void theLiveTraceFollowsTheDisplayMode() {
        FingertipCamera.launch();
        FingertipCamera.surfaceReady();
        // Each display mode, 0 to 2, gets a fresh measurement and 3 seconds of a 75 bpm pulse.
        for (int mode = 0; mode < 3; mode++) {
            HeartRateActivity.displayMode = mode;
            HeartRateActivity.resetMeasurement();
            FingertipCamera.feed(t -> FingertipCamera.pulse(75, t), 3000);
            double[] samples = HeartRateSurfaceView.samples;
            double[] trace = HeartRateActivity.denoisedRawValues;
            if (mode == 0) {
                // a wave drawn at the current rate, between -1 and 1
                double[] range = HeartRateActivity.getMinMaxRange(samples);
                // The result of getMinMaxRange is read as minimum, maximum and range, in that
                // order.
                assertTrue(range[0] >= -1 && range[1] <= 1 && range[2] > 0.5);
            } else if (mode == 1) {
                // the newest filtered point scrolls in on the right
                assertEquals(trace[184], samples[61], 0);
                assertEquals(0, samples[0], 0);
            } else {
                // Mode 2 shows the filtered trace passed through downsample.
                assertArrayEquals(HeartRateSurfaceView.downsample(trace), samples, 0);
            }
        }
    }

    @Test
    public void flatFramesFailAndBackMeasuresAgain() throws Exception {
        HeartRateActivity activity = FingertipCamera.launch();
        HeartRateActivity.ratingCount = 5;
        // the careful start-up test (the quick one takes any steady red level for a pulse)
        HeartRateActivity.measureMode = 1;
        // Both values are saved with the failure. measureMode appears as the third profile field,
        // and 10000 ms appears as 10 in the fifth, against the defaults 0 and 15 in LaunchTest.
        HeartRateActivity.measureDurationMs = 10000;
        FingertipCamera.surfaceReady();
        // A constant LIT level carries no pulse, so within 12 seconds the measurement ends on the
        // failure page.
        FingertipCamera.feed(t -> FingertipCamera.LIT, 12000, () -> HeartRateActivity.measurementDone);

        assertTrue(page(activity) instanceof FaceFragment);
        assertTrue(hasPicture(activity, R.id.mivsfih));
        assertTrue(hasPicture(activity, R.id.mivfihahf));
        // a failed measurement starts the count to the rating dialog again
        assertEquals("1_1_1_35_10_1_0", read(new File(activity.getFilesDir(), "profile.txt")));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());

        // mbsaih on the failure page returns to DetailFragment and measuring starts again:
        // firstFrame is true and the torch is back on.
        activity.findViewById(R.id.mbsaih).performClick();
        FingertipCamera.idle();
        assertTrue(page(activity) instanceof DetailFragment);
        assertFalse(HeartRateActivity.measurementDone);
        assertTrue(HeartRateActivity.firstFrame);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
    }

    @Test
    public void liftingTheFingerAfterStartUpEndsOnTheResult() {
        HeartRateActivity activity = FingertipCamera.launch();
        FingertipCamera.surfaceReady();
        // during start-up a dark frame does not end the measurement
        FingertipCamera.feed(t -> t < 2000 ? FingertipCamera.pulse(90, t) : FingertipCamera.DARK, 2100);
        assertFalse(HeartRateActivity.measurementDone);
        // Cleared so the next run begins from a fresh start.
        HeartRateActivity.resetMeasurement();

        resultByLiftingTheFinger(activity, 90);
        assertTrue(HeartRateActivity.measurementDone);
        assertTrue(page(activity) instanceof MeasureFragment);
        int shown = Integer.parseInt(((TextView) activity.findViewById(R.id.mtvrn)).getText().toString());
        assertTrue("result " + shown, Math.abs(shown - 90) <= 5);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void saveWritesTheRecordAndDoneWritesNothing() throws Exception {
        HeartRateActivity activity = FingertipCamera.launch();
        Date now = new Date();
        // The month file's path is built from today's date in the same yyyy/MM/h_MM_yyyy.txt
        // layout the app writes.
        File month = new File(activity.getFilesDir(), new SimpleDateFormat("yyyy/MM/'h_'MM_yyyy'.txt'", Locale.US).format(now));
        // Only day and hour are compared, so a minute changing during the test does not break the
        // match.
        String when = new SimpleDateFormat("dd,HH,", Locale.US).format(now);

        resultByLiftingTheFinger(activity, 75);
        // mbtde returns to DetailFragment, and the month file must still not exist.
        activity.findViewById(R.id.mbtde).performClick();
        FingertipCamera.idle();
        assertFalse(month.exists());
        assertTrue(page(activity) instanceof DetailFragment);
        assertFalse(HeartRateActivity.measurementDone);

        // Two saves, one note with a newline and one empty. Each adds a line ending in the rate
        // padded to three digits, such as 075, and the note with its newline turned into a space.
        for (String note : new String[]{"after\nthe run", ""}) {
            resultByLiftingTheFinger(activity, 75);
            String rate = ((TextView) activity.findViewById(R.id.mtvrn)).getText().toString();
            ((EditText) activity.findViewById(R.id.edittext1)).setText(note);
            activity.findViewById(R.id.mbtsa).performClick();
            FingertipCamera.idle();
            assertTrue(page(activity) instanceof DetailFragment);
            assertFalse(HeartRateActivity.measurementDone);
            List<String> lines = Files.readAllLines(month.toPath());
            String last = lines.get(lines.size() - 1);
            assertTrue(last, last.startsWith(when));
            assertTrue(last, last.endsWith("," + String.format("%03d", Integer.parseInt(rate)) + "," + note.replace("\n", " ")));
        }
        // Only the two saves wrote lines; the earlier mbtde press wrote none.
        assertEquals(2, Files.readAllLines(month.toPath()).size());
    }

    @Test
    public void theTwelfthResultAsksForARating() throws Exception {
        // eleven results have been counted before this start
        File profile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "profile.txt");
        // The last profile field is the result count; 11 here makes the next result the twelfth.
        write(profile, "1_1_0_35_15_1_11");
        HeartRateActivity activity = FingertipCamera.launch();

        resultByLiftingTheFinger(activity, 75);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // mivthis starts a chooser wrapping an ACTION_SEND intent whose subject begins with the
        // app name.
        dialog.findViewById(R.id.mivthis).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(activity.getString(R.string.app_name) + " (3s"));
        // After mivthis the last profile field reads 14.
        assertEquals("1_1_0_35_15_1_14", read(profile));
        dialog.findViewById(R.id.mivfifs).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.rendarel.heart_rate_monitor"));

        // the dialog does not come again
        activity.findViewById(R.id.mbtde).performClick();
        FingertipCamera.idle();
        resultByLiftingTheFinger(activity, 75);
        // The latest dialog is still the same object, so no new dialog was shown for the
        // thirteenth result.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
        assertEquals(14, HeartRateActivity.ratingCount);
    }

    @Test
    public void headerTabsStartAndStopMeasuring() {
        HeartRateActivity activity = FingertipCamera.launch();
        FingertipCamera.surfaceReady();
        HeartRateSurfaceView view = HeartRateActivity.surfaceView;
        int width = HeartRateActivity.screenWidth;
        // The header tabs are at one sixth, one half and five sixths of the width, halfway down
        // sectionHeight.
        float y = HeartRateActivity.ballsThread.sectionHeight / 2f;

        // The middle tab stops measuring, turns the torch off and sets modeWeek.
        touch(view, width / 2f, y);
        assertTrue(HeartRateActivity.measurementDone);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertTrue(HeartRateSurfaceView.modeWeek);

        // The left tab starts measuring again with the torch on, sets modeDay and shows
        // DetailFragment.
        touch(view, width / 6f, y);
        assertFalse(HeartRateActivity.measurementDone);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertTrue(HeartRateSurfaceView.modeDay);
        assertTrue(page(activity) instanceof DetailFragment);

        // The right tab stops measuring and shows SettingsFragment.
        touch(view, width * 5 / 6f, y);
        assertTrue(HeartRateActivity.measurementDone);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertTrue(page(activity) instanceof SettingsFragment);
    }

    @Test
    public void pauseReleasesTheCameraAndResumeMeasuresAgain() throws Exception {
        FingertipCamera.launch();
        FingertipCamera.surfaceReady();
        FingertipCamera.feed(t -> FingertipCamera.pulse(75, t), 500);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // After half a second of frames a wake lock is held; pause must release it.
        assertTrue(wakeLock.isHeld());
        HeartRateSurfaceView.BallsThread thread = HeartRateActivity.ballsThread;

        FingertipCamera.controller.pause();
        assertNull(HeartRateActivity.mCamera);
        assertFalse(wakeLock.isHeld());
        // drawing is private to BallsThread, so reflection reads it; pause must have cleared it.
        java.lang.reflect.Field drawing = thread.getClass().getDeclaredField("drawing");
        drawing.setAccessible(true);
        assertFalse(drawing.getBoolean(thread));
        // the drawing view's surface goes and comes again: its loop runs again until it goes
        HeartRateSurfaceView view = HeartRateActivity.surfaceView;
        // Created, destroyed and created again: the loop has to start anew after a destroy.
        view.surfaceCreated(view.getHolder());
        view.surfaceDestroyed(view.getHolder());
        view.surfaceCreated(view.getHolder());
        // the new thread may not have entered its loop yet
        long deadline = System.currentTimeMillis() + 5000;
        while (!drawingLoopRuns() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(drawingLoopRuns());
        view.surfaceDestroyed(view.getHolder());
        // Checked straight after the call, so surfaceDestroyed must have ended the loop by the
        // time it returns.
        assertFalse(drawingLoopRuns());

        // Set to true so that resume is seen to reset it: afterwards measurementDone is false and
        // firstFrame is true.
        HeartRateActivity.measurementDone = true;
        FingertipCamera.controller.resume();
        FingertipCamera.idle();
        assertNotNull(HeartRateActivity.mCamera);
        assertTrue(wakeLock.isHeld());
        assertFalse(HeartRateActivity.measurementDone);
        assertTrue(HeartRateActivity.firstFrame);
    }

    static boolean drawingLoopRuns() {
        // Looks through every live thread's stack for BallsThread.run, matching the inner class by
        // the $BallsThread ending of its binary name.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("$BallsThread") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    static void touch(HeartRateSurfaceView view, float x, float y) {
        // Sends a single ACTION_DOWN at (x, y), with event times of 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        FingertipCamera.idle();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws Exception {
        // Parent directories are made first, so profile.txt can be written before the activity is
        // launched.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }
}
