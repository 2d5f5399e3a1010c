/*
 * Tests for the settings page, which each test opens by touching the drawing surface once
 * FingertipCamera.launch has reset HeartRateActivity's static settings to their defaults. The
 * first test changes every control, checks that the seven underscore-separated fields of
 * profile.txt follow each change, then relaunches to show the values come back. The second sets
 * age 60 and reads pixels off the zone chart's bitmap. The last two write the CSV export from
 * stored records and check its lines and the share chooser that sends it.
 */
package com.rendarel.heart_rate_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The Settings page: its controls and profile.txt, the heart rate zones and the CSV export. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static HeartRateActivity openSettings() {
        HeartRateSurfaceView.BallsThread thread = HeartRateActivity.ballsThread;
        // The touch lands five sixths of the way across the surface and half a section down, e.g.
        // x = 300 when the width is 360.
        MeasureTest.touch(HeartRateActivity.surfaceView, thread.width * 5 / 6f, thread.sectionHeight / 2f);
        HeartRateActivity activity = HeartRateActivity.getInstance();
        assertTrue(MeasureTest.page(activity) instanceof SettingsFragment);
        return activity;
    }

    static String profile(HeartRateActivity activity) throws Exception {
        return MeasureTest.read(new File(activity.getFilesDir(), "profile.txt"));
    }

    static boolean checked(HeartRateActivity activity, int id) {
        return ((android.widget.CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void everyControlSavesAndTheNextStartShowsIt() throws Exception {
        FingertipCamera.launch();
        HeartRateActivity activity = openSettings();
        // These boxes are the ones checked right after launch sets its defaults, before any click
        // changes them.
        assertTrue(checked(activity, R.id.l203) && checked(activity, R.id.l207) && checked(activity, R.id.l213));
        assertTrue(checked(activity, R.id.l217));
        assertEquals("35", ((EditText) activity.findViewById(R.id.l215)).getText().toString());
        assertEquals("15", ((EditText) activity.findViewById(R.id.l216)).getText().toString());

        activity.findViewById(R.id.l204).performClick();
        // Each click changes one field of profile.txt: this click changes the first, l211 the
        // second, l214 the third.
        assertEquals("2_1_0_35_15_1_0", profile(activity));
        activity.findViewById(R.id.l211).performClick();
        assertEquals("2_5_0_35_15_1_0", profile(activity));
        activity.findViewById(R.id.l214).performClick();
        assertEquals("2_5_1_35_15_1_0", profile(activity));
        // without a torch on the camera the box stays off
        activity.findViewById(R.id.l217).performClick();
        // The first click unchecks the box and the second tries to check it again; the asserts
        // show it ends unchecked, with the sixth field and the threshold both 0.
        activity.findViewById(R.id.l217).performClick();
        assertEquals("2_5_1_35_15_0_0", profile(activity));
        assertFalse(checked(activity, R.id.l217));
        assertEquals(0, HeartRateActivity.torchThreshold);

        EditText age = (EditText) activity.findViewById(R.id.l215);
        // 150 and an empty field leave age at 35, but 0 is taken, so 0 through 149 pass here.
        age.setText("150");
        assertEquals(35, HeartRateActivity.age);
        age.setText("");
        assertEquals(35, HeartRateActivity.age);
        age.setText("0");
        assertEquals(0, HeartRateActivity.age);
        age.setText("149");
        EditText seconds = (EditText) activity.findViewById(R.id.l216);
        // Both 21 and 4 seconds leave the duration at 15000 ms; 5 is accepted and saved as the
        // fifth field.
        seconds.setText("21");
        assertEquals(15000, HeartRateActivity.measureDurationMs);
        seconds.setText("4");
        assertEquals(15000, HeartRateActivity.measureDurationMs);
        seconds.setText("5");
        assertEquals("2_5_1_149_5_0_0", profile(activity));

        FingertipCamera.controller.pause().stop().destroy();
        // launch resets age to 35 before the activity starts, so reading 149 afterwards shows it
        // was loaded from profile.txt.
        FingertipCamera.launch();
        assertEquals(149, HeartRateActivity.age);
        activity = openSettings();
        assertTrue(checked(activity, R.id.l204) && checked(activity, R.id.l211) && checked(activity, R.id.l214));
        assertFalse(checked(activity, R.id.l217));
        assertEquals("149", ((EditText) activity.findViewById(R.id.l215)).getText().toString());
        assertEquals("5", ((EditText) activity.findViewById(R.id.l216)).getText().toString());
        // a camera with a torch lets the box turn it on again
        FingertipCamera.surfaceReady();
        activity.findViewById(R.id.l217).performClick();
        assertTrue(HeartRateActivity.torchOn && checked(activity, R.id.l217));
        assertEquals(170, HeartRateActivity.torchThreshold);
        assertEquals("2_5_1_149_5_1_0", profile(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theZonesShowTheLastRateForTheAge() throws Exception {
        HeartRateActivity activity = FingertipCamera.launch();
        MeasureTest.resultByLiftingTheFinger(activity, 100);
        int rate = HeartRateActivity.resultState;
        // age is set directly, after the measurement, so the chart uses 60 while the rate comes
        // from the measurement.
        HeartRateActivity.age = 60;
        openSettings().findViewById(R.id.l200).performClick();
        FingertipCamera.idle();
        assertTrue(MeasureTest.page(activity) instanceof ZoneChartFragment);

        Bitmap bar = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.mivhrzih)).getDrawable()).getBitmap();
        int width = bar.getWidth();
        int band = bar.getHeight() / 2;
        // age 60: a maximum of 160, so the top zone starts at 160 / 200 of the width
        assertEquals(Color.rgb(250, 0, 50), near(bar.getPixel(width * 160 / 200 - 3, band)));
        // The bar spans 0 to 200 bpm, so 3 pixels either side of 160 / 200 of the width falls on
        // the two colours that meet there; 80 is half of 160.
        assertEquals(Color.rgb(125, 0, 50), near(bar.getPixel(width * 160 / 200 + 3, band)));
        assertEquals(Color.rgb(40, 200, 255), near(bar.getPixel(width * 80 / 200 - 3, band)));
        // the arrow points at the last measured rate
        assertEquals(Color.rgb(175, 0, 0), near(bar.getPixel(width * rate / 200 + 1, 1)));
        // Row 1 holds the arrow; a point 20 bpm to its right reads green.
        assertEquals(Color.rgb(0, 250, 0), near(bar.getPixel(width * (rate + 20) / 200, 1)));

        activity.findViewById(R.id.mbsaihfs).performClick();
        FingertipCamera.idle();
        assertTrue(MeasureTest.page(activity) instanceof DetailFragment);
        assertFalse(HeartRateActivity.measurementDone);
        // Leaving the chart through this button opens the detail page with measurementDone cleared
        // and the camera's flash mode back at torch.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, MeasureTest.flashMode());
    }

    /** The colour a RGB_565 pixel was drawn with, to the nearest of the chart's colours. */
    static int near(int pixel) {
        int[] colours = {Color.rgb(250, 0, 50), Color.rgb(125, 0, 50), Color.rgb(40, 200, 255),
                Color.rgb(175, 0, 0), Color.rgb(125, 0, 0), Color.rgb(0, 250, 0)};
        int best = pixel;
        // A pixel is matched only when its summed RGB distance to a chart colour is under 40;
        // otherwise it comes back unchanged and its assert fails. RGB_565 drops low bits, so a
        // read of (248, 0, 49) is 3 from (250, 0, 50) and maps to it. The nearest colour wins,
        // since each smaller distance tightens the limit.
        int distance = 40;
        for (int colour : colours) {
            int d = Math.abs(Color.red(colour) - Color.red(pixel)) + Math.abs(Color.green(colour) - Color.green(pixel))
                    + Math.abs(Color.blue(colour) - Color.blue(pixel));
            if (d < distance) {
                distance = d;
                best = colour;
            }
        }
        return best;
    }

    @Test
    public void exportWritesEveryRecordAndSharesTheFile() throws Exception {
        HistoryTest.record(new GregorianCalendar(2025, Calendar.NOVEMBER, 3), 7, 5, 60, "");
        HistoryTest.record(new GregorianCalendar(2025, Calendar.DECEMBER, 1), 8, 0, 100, "cold");
        // Records are stored oldest first with an empty comment, a plain one and one holding a
        // comma.
        HistoryTest.record(new GregorianCalendar(2025, Calendar.DECEMBER, 24), 18, 45, 120, "run, then stairs");
        FingertipCamera.launch();
        HeartRateActivity activity = openSettings();
        activity.findViewById(R.id.l218).performClick();

        File csv = new File(activity.getFilesDir(), activity.getString(R.string.app_name) + ".csv");
        // Lines come out newest first, with a 1-based month, two-digit month, day, hour and
        // minute, and three-digit BPM (60 becomes 060). A comma inside a comment is written as is,
        // and an empty comment leaves a trailing comma.
        assertEquals(Arrays.asList("YEAR,MONTH,DAY,HOUR,MINUTE,BPM,COMMENT", "2025,12,24,18,45,120,run, then stairs",
                "2025,12,01,08,00,100,cold", "2025,11,03,07,05,060,"), Files.readAllLines(csv.toPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose stream is a content URI through the app's file
        // provider rather than a file path.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.rendarel.heart_rate_monitor.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(csv.getName()));
    }

    @Test
    public void withNoRecordsTheExportHoldsTheHeaderAlone() throws Exception {
        FingertipCamera.launch();
        HeartRateActivity activity = openSettings();
        activity.findViewById(R.id.l218).performClick();
        File csv = new File(activity.getFilesDir(), activity.getString(R.string.app_name) + ".csv");
        // With no records stored, the export still writes the header line.
        assertEquals(Arrays.asList("YEAR,MONTH,DAY,HOUR,MINUTE,BPM,COMMENT"), Files.readAllLines(csv.toPath()));
    }
}
