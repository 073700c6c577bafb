/*
 * Second question of the questionnaire. newInstance puts the BundleTransport from the first
 * question into the arguments under "key", and onCreate reads it back. Each of the five buttons
 * stores a Q2 weight in it and moves on to DeviceConnectFragment under its tag, passing the
 * transport with both answers. The Navigable host is attached in onAttach and cleared in onDetach,
 * and the home menu item is shown.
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

import timber.log.Timber;

public class QuestionTwoFragment extends Fragment {
    private Button btn1,btn2,btn3, btn4, btn5;
    private Navigable navigable;
    private int Q2Weight;
    private BundleTransport bundleTransport;

    public QuestionTwoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory rather than the empty constructor: without the arguments bundleTransport
     * stays null, and onStart and every button would throw NullPointerException.
     */
    public static QuestionTwoFragment newInstance(BundleTransport bundleTransport) {
        QuestionTwoFragment fragment = new QuestionTwoFragment();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate.
        args.putParcelable("key",bundleTransport);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            bundleTransport = getArguments().getParcelable("key");
            // Logs whether a transport was found in the arguments.
            Timber.d("BundleTransport exists? %b", (bundleTransport != null));
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.item_home).setVisible(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_question_two, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navigable.setTitle(getString(R.string.Q2_title));

        btn1 = view.findViewById(R.id.Q2_Btn1);
        btn2 = view.findViewById(R.id.Q2_Btn2);
        btn3 = view.findViewById(R.id.Q2_Btn3);
        btn4=view.findViewById(R.id.Q2_Btn4);
        btn5=view.findViewById(R.id.Q2_Btn5);

        // Buttons one to five give weights 1, 2, 3, 3 and 1, so button four counts the same as
        // three and button five the same as one.
        btn1.setOnClickListener((View v) -> {
            Q2Weight=1;
            bundleTransport.Q2 = Q2Weight;
            // At this point the transport holds both Q1 and Q2, and it goes to the device
            // connection step under that fragment's tag.
            navigable.moveTo(DeviceConnectFragment.newInstance(bundleTransport),DeviceConnectFragment.TAG);
            });

        btn2.setOnClickListener((View v) -> {
            Q2Weight=2;
            bundleTransport.Q2 = Q2Weight;
            navigable.moveTo(DeviceConnectFragment.newInstance(bundleTransport),DeviceConnectFragment.TAG);
                });

        btn3.setOnClickListener((View v) -> {
            Q2Weight=3;
            bundleTransport.Q2 = Q2Weight;
            navigable.moveTo(DeviceConnectFragment.newInstance(bundleTransport),DeviceConnectFragment.TAG);
                });

        btn4.setOnClickListener((View v) -> {
            // Same weight as btn3.
            Q2Weight=3;
            bundleTransport.Q2 = Q2Weight;
            navigable.moveTo(DeviceConnectFragment.newInstance(bundleTransport),DeviceConnectFragment.TAG);
        });

        btn5.setOnClickListener((View v) -> {
            // Same weight as btn1.
            Q2Weight=1;
            bundleTransport.Q2 = Q2Weight;
            navigable.moveTo(DeviceConnectFragment.newInstance(bundleTransport),DeviceConnectFragment.TAG);
        });
        }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so it needs the transport restored in onCreate; a fragment built
        // without arguments fails here first.
        Timber.d("bundle: %s", bundleTransport.Q1);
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
