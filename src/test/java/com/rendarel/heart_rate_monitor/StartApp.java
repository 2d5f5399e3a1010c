package com.rendarel.heart_rate_monitor;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app in its host, Robolectric, as a user does (camera allowed), prints the
 * fragments that show and writes a picture of the window to target/start.png. With -Drate=BPM a
 * fingertip pulsing at that rate is held on the camera for one whole measurement, and the rate
 * that the result screen shows is printed. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        HeartRateActivity activity = FingertipCamera.launch();
        printFragments(activity);
        String rate = System.getProperty("rate", "");
        if (!rate.isEmpty()) {
            final double bpm = Double.parseDouble(rate);
            System.out.println("Fingertip on the camera, pulse " + rate + " bpm, measuring "
                    + HeartRateActivity.measureDurationMs / 1000 + " s ...");
            FingertipCamera.surfaceReady();
            FingertipCamera.feed(t -> FingertipCamera.pulse(bpm, t), HeartRateActivity.measureDurationMs + 2000,
                    () -> HeartRateActivity.measurementDone);
            printFragments(activity);
            View rateView = activity.findViewById(R.id.mtvrn);
            System.out.println(rateView != null ? "Result screen shows: " + ((TextView) rateView).getText() + " bpm"
                    : "No result screen: the measurement failed");
        }
        File png = new File("target/start.png");
        writePicture(activity, png);
        System.out.println("Picture of the window: " + png.getAbsolutePath());
    }

    static void printFragments(HeartRateActivity activity) {
        Fragment menu = activity.getFragmentManager().findFragmentById(R.id.menu_container);
        Fragment page = activity.getFragmentManager().findFragmentById(R.id.container);
        System.out.println("Showing: " + name(menu) + " (menu_container), " + name(page) + " (container)");
    }

    static String name(Fragment fragment) {
        return fragment == null ? "nothing" : fragment.getClass().getSimpleName();
    }

    /** The drawing view's own drawing (its surface), with the window's views drawn over it. */
    static void writePicture(HeartRateActivity activity, File png) throws Exception {
        View root = activity.findViewById(android.R.id.content);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawSurface(HeartRateActivity.ballsThread, canvas);
        root.draw(canvas);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** What the drawing view's thread draws on its surface, drawn on the given canvas. */
    static void drawSurface(HeartRateSurfaceView.BallsThread thread, Canvas canvas) throws Exception {
        Method doDraw = thread.getClass().getDeclaredMethod("doDraw", Canvas.class);
        doDraw.setAccessible(true);
        doDraw.invoke(thread, canvas);
    }
}
