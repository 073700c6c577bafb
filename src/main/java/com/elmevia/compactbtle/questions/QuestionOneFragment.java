/*
 * First question of the questionnaire. The constructor creates one BundleTransport, and each
 * answer button writes a weight into it, clears the skipped flag and moves on to
 * QuestionTwoFragment, passing the same transport. The IQOS button instead sets skipped and goes
 * straight to DeviceConnectFragment under its tag, without recording Q1. The Navigable host is
 * attached in onAttach and cleared in onDetach, and the home menu item is made visible while this
 * screen is shown.
 */
package com.elmevia.compactbtle.questions;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elmevia.compactbtle.R;
import com.elmevia.compactbtle.breathtest.DeviceConnectFragment;
import com.elmevia.compactbtle.helpers.BundleTransport;
import com.elmevia.compactbtle.interfaces.Navigable;

public class QuestionOneFragment extends Fragment {
    private Button PreferNotToSayBtn;
    private Navigable navigable;
    private BundleTransport bundleTransport;
    private Button IQOSButton;
    private Button NineButton, TenButton, TwentyButton;
    private int Q1Weight;

    /**
     * The transport lives as long as this fragment instance, so a user who comes back to this
     * screen writes into the same object again.
     */
    public QuestionOneFragment() {
        bundleTransport = new BundleTransport();
    }

    public static QuestionOneFragment newInstance() {
        return new QuestionOneFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opting into the options menu is what makes onPrepareOptionsMenu run for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Relies on the host menu containing item_home; findItem returns null otherwise and this
        // line would throw.
        menu.findItem(R.id.item_home).setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_question_one, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navigable.setTitle(getString(R.string.Q1_title));
        PreferNotToSayBtn = view.findViewById(R.id.NoAnswer);
        IQOSButton = view.findViewById(R.id.IQOS_Button);
        NineButton = view.findViewById(R.id.Nine_Button);
        TenButton = view.findViewById(R.id.Ten_Button);
        TwentyButton = view.findViewById(R.id.Twenty_Button);

        IQOSButton.setOnClickListener((View v) -> {
            // Only the skipped flag is written on this path; Q1 keeps whatever value the transport
            // already holds.
            bundleTransport.skipped = true;
            navigable.moveTo(DeviceConnectFragment.newInstance(bundleTransport), DeviceConnectFragment.TAG);
        });

        PreferNotToSayBtn.setOnClickListener((View v) -> {
            // The answers map to weights 0 to 3: prefer not to say 0, nine 1, ten 2, twenty 3, so
            // tapping Ten stores Q1 = 2.
            Q1Weight = 0;
            bundleTransport.Q1 = Q1Weight;
            // Because the transport is reused, skipped is reset here in case the IQOS path set it
            // earlier.
            bundleTransport.skipped = false;
            navigable.moveTo(QuestionTwoFragment.newInstance(bundleTransport));
        });
        NineButton.setOnClickListener((View v) -> {
            Q1Weight = 1;
            bundleTransport.Q1 = Q1Weight;
            bundleTransport.skipped = false;
            navigable.moveTo(QuestionTwoFragment.newInstance(bundleTransport));
        });

        TenButton.setOnClickListener((View v) -> {
            Q1Weight = 2;
            bundleTransport.Q1 = Q1Weight;
            bundleTransport.skipped = false;
            navigable.moveTo(QuestionTwoFragment.newInstance(bundleTransport));
        });

        TwentyButton.setOnClickListener((View v) -> {
            Q1Weight = 3;
            bundleTransport.Q1 = Q1Weight;
            bundleTransport.skipped = false;
            navigable.moveTo(QuestionTwoFragment.newInstance(bundleTransport));
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof Navigable){
            navigable = (Navigable) context;
        } else{
            throw new RuntimeException(context.toString() + " must implement Navigable");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigable = null;
    }
}
