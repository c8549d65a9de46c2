package de.zaltevel.fuplanner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.zaltevel.fuplanner.R;

/**
 * The page shown while the stored login is restored. It only shows the app name and a progress
 * indicator; MainActivity replaces it once the restore has answered.
 */
public class StartupFragment extends Fragment {

    public StartupFragment() {
    }

    public static Fragment newInstance() {
        return new StartupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_startup, container, false);
    }
}
