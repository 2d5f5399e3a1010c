/*
 * Checks what a first start sets up: the drawing view's fragment in menu_container, DetailFragment
 * in container, a drawing thread and a camera in HeartRateActivity's static fields. It also checks
 * that profile.txt is written with default values. MeasureTest shows that the third, fifth and
 * last fields change with measureMode, duration and rating count.
 */
package com.rendarel.heart_rate_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstStartShowsTheDrawingViewAndTheDetailPage() throws Exception {
        HeartRateActivity activity = FingertipCamera.launch();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.menu_container) instanceof MenuFragment);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof DetailFragment);
        assertNotNull(HeartRateActivity.ballsThread);
        assertNotNull(HeartRateActivity.mCamera);
        File profile = new File(activity.getFilesDir(), "profile.txt");
        assertEquals("1_1_0_35_15_1_0", new String(Files.readAllBytes(profile.toPath()), "UTF-8"));
    }
}
