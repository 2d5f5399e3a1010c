package com.rendarel.heart_rate_monitor;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the drawing view (mxf04) in menu_container and hands it and its thread on to the
 * activity.
 */
public class MenuFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflate,
                             ViewGroup currentContainer,
                             Bundle savedInstanceState)
    {
        View mfv = inflate.inflate(R.layout.mxf04, currentContainer, false);
        HeartRateActivity.surfaceView = (HeartRateSurfaceView) mfv.findViewById(R.id.surface_view);
        HeartRateActivity.ballsThread = HeartRateActivity.surfaceView.getThread();
        HeartRateActivity.ballsThread.setApp(HeartRateActivity.getInstance());
        // drawing starts once surfaceCreated starts the thread
        HeartRateActivity.ballsThread.doStart();
        return mfv;
    }
}
