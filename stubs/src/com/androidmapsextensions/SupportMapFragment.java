/*
 * Stand-in for android-maps-extensions' SupportMapFragment, which no registry serves as a jar: a
 * support-library Fragment whose view is a blank FrameLayout, and whose map, the stand-in
 * GoogleMap, exists from the start, before the fragment is attached.
 */
package com.androidmapsextensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public GoogleMap getExtendedMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        getExtendedMap().setView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        getExtendedMap().setView(null);
        super.onDestroyView();
    }
}
