/*
 * Supplies the detail screen that the back buttons of the face and zone chart screens swap into
 * R.id.container; its view is inflated from layout mxf09 unattached, because the fragment
 * transaction attaches it.
 */
package com.rendarel.heart_rate_monitor;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DetailFragment extends Fragment
{
    // Переопределяем метод onCreateView
    @Override
    public View onCreateView(LayoutInflater inflate,
                             ViewGroup currentContainer,
                             Bundle savedInstanceState)
    {
        // создаём представление из макета R.layout.mxf09
        return inflate.inflate(R.layout.mxf09, currentContainer,false);
    }
    // конец класса
}
