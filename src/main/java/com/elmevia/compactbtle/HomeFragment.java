/*
 * Home screen whose two buttons hand navigation to the hosting activity through Navigable: one
 * opens the disclaimer screen of the breath test, the other opens settings with its tag. The host
 * reference is set in onAttach and cleared in onDetach, so the click handlers depend on the
 * fragment being attached. The "Standard" preferences file is opened in onAttach for use by the
 * breath test button.
 */
package com.elmevia.compactbtle;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.elmevia.compactbtle.breathtest.DisclaimerFragment;
import com.elmevia.compactbtle.interfaces.Navigable;
import com.elmevia.compactbtle.settings.SettingsFragment;

import timber.log.Timber;

public class HomeFragment extends Fragment {

    public static final String TAG = HomeFragment.class.getName();
    private Navigable navigable;
    private SharedPreferences prefs;

    private Button breathTestBtn, settingsBtn;

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Timber.d("onAttach");
        // Opened from the attaching context before the Navigable check, so prefs is set even if
        // the check then throws.
        prefs = context.getSharedPreferences("Standard", Context.MODE_PRIVATE);
        if (!(context instanceof Navigable)) {
            // Fails fast, because the click handlers call navigable without a null check.
            throw new RuntimeException(context.toString() + " must implement Navigable");
        }
        navigable = (Navigable) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment no longer holds the activity.
        navigable = null;
        Timber.d("onDetach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        breathTestBtn = getView().findViewById(R.id.breath_test_btn);
        settingsBtn = getView().findViewById(R.id.settings_btn);

        breathTestBtn.setOnClickListener(v -> {
            // "first_time" reads as false when unset, and either value leads to the disclaimer
            // screen.
            if (prefs.getBoolean("first_time", false)) {
                navigable.moveTo(DisclaimerFragment.newInstance());
            } else {
                navigable.moveTo(DisclaimerFragment.newInstance());
            }
        });
        // Unlike the disclaimer, settings is passed together with SettingsFragment.TAG as the
        // second argument to moveTo.
        settingsBtn.setOnClickListener(v -> navigable.moveTo(SettingsFragment.newInstance(), SettingsFragment.TAG));
    }

}
