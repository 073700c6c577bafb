/*
 * Shows a breath reading as a position on a read-only vertical slider and a highlighted button
 * among seven PPM bands. onViewCreated takes the reading from the transport object and maps it to
 * a band from 1 to 7 with findResult. animateSlider stores the reading and band back on the
 * transport and animates the slider to that band. After a delay that grows with the band, every
 * button but the band's own is greyed and Next is enabled. Next disconnects through the host and
 * opens ResultsDescriptionFragment with the same transport object. onStart sends the user to
 * DeviceConnectFragment when the host reports no connection.
 */
package com.elmevia.compactbtle.breathtest;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.elmevia.compactbtle.R;
import com.elmevia.compactbtle.helpers.BundleTransport;
import com.elmevia.compactbtle.helpers.ProgressBarAnimation;
import com.elmevia.compactbtle.interfaces.BluetoothCommand;
import com.elmevia.compactbtle.interfaces.Navigable;
import com.elmevia.compactbtle.interfaces.Returnable;

import io.reactivex.disposables.Disposable;

import timber.log.Timber;

/**
 * Displays the result from the test
 */
public class ResultsFragment extends Fragment implements Returnable {

    /**
     * Packs the transport object under "key", the key onCreate reads.
     */
    public static ResultsFragment newInstance(BundleTransport bt){
        ResultsFragment fragment = new ResultsFragment();

         Bundle args = new Bundle();
         args.putParcelable("key", bt);
         fragment.setArguments(args);

        return fragment;
    }

    //Navigation
    private Navigable navigable;
    /**
     * The same host object as navigable, cast to BluetoothCommand; onAttach casts without checking
     * this second interface.
     */
    private BluetoothCommand bleCmd;
    private BundleTransport bundleTransport;

    //GUI
    private VerticalSeekBar slider;
    /**
     * Index i holds the button for band i+1, from the 0 PPM button at index 0 to the top band at
     * index 6.
     */
    private Button[] btns = new Button[7];
    private TextView ppmResultText;
    private Button ResultNextBtn;

    //Reading
    private Disposable ppmSubscription;
    private int result;
    private int reading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            bundleTransport = getArguments().getParcelable("key");
            Timber.d("BundleTransport exists? %b",(bundleTransport != null));
        }
        Timber.d(bundleTransport.toString());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.item_home).setVisible(true);
    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_results, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navigable.setTitle(getString(R.string.Reading_InitialTitle));

        slider = view.findViewById(R.id.Result_Slider);
        // The slider is disabled so it only shows the animated position; bringToFront draws it
        // above the views it overlaps.
        slider.setEnabled(false);
        slider.bringToFront();

        //Button Styles
        btns[6] = view.findViewById(R.id.ThirtyPPM);
        btns[5] = view.findViewById(R.id.TwentySizePPM);
        btns[4] = view.findViewById(R.id.TwentyOnePPM);
        btns[3] = view.findViewById(R.id.SixteenPPM);
        btns[2] = view.findViewById(R.id.ElevenPPM);
        btns[1] = view.findViewById(R.id.SevenPPM);
        btns[0] = view.findViewById(R.id.ZeroPPM);

        ResultNextBtn = view.findViewById(R.id.Next_Btn);
        ppmResultText = view.findViewById(R.id.PPMNReading);

        //Grey out Button until results are present and clicked
        ResultNextBtn.setEnabled(false);
        ResultNextBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.Turquoise));

        ResultNextBtn.setOnClickListener(v -> {
            // The connection is closed before leaving, so the description screen starts without
            // one.
            bleCmd.disconnect();
            navigable.moveTo(ResultsDescriptionFragment.newInstance(bundleTransport));
        });

        //Get the Reading Value
        reading = bundleTransport.reading;

        //Display the reading results
        navigable.setTitle(getString(R.string.Reading_FinalTitle));
        // TextUtils.concat keeps the bold span from Html.fromHtml, so only "N PPM" is bold after
        // the plain label.
        ppmResultText.setText(TextUtils.concat(getString(R.string.Reading_PPMReading2), Html.fromHtml("<b>" + reading + " PPM</b>")));

        //Animate the slider
        animateSlider(reading);

        // The delay is 1200 + 200 × band ms, and the bar animation takes 1000 + 200 × (band − 1)
        // ms. So the delay always ends 400 ms after the bar stops: reading 12 gives band 3, a 1800
        // ms delay and a 1400 ms animation.
        view.postDelayed(() -> {
            // The user may have left the screen before this runs.
            if (!isAdded()) return;
            GreyOutButtons();
            ResultNextBtn.setEnabled(true);
            ResultNextBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.HeadlineSlate));
        }, 1200 + (findResult(reading) * 200));

    }

    /**
     * Besides animating, this writes the reading and band into the transport object that Next
     * later passes on.
     */
    public void animateSlider(int reading) {
        this.reading = reading;
        result = findResult(reading);
        bundleTransport.reading = reading;
        bundleTransport.result = result;

        // Each band is 100 progress units apart: band 1 gives 0 and band 7 gives 600.
        int progress = (result - 1) * 100;

        // Only for band 1 is the first button set fully opaque; other bands change no alpha here.
        if ((result - 1) == 0) {
            btns[result - 1].setAlpha(1);
        }

        // Animate bar.
        ProgressBarAnimation anim = new ProgressBarAnimation(slider, slider.getProgress(), progress);
        // Duration grows 200 ms per band, from 1000 ms for band 1 to 2200 ms for band 7.
        anim.setDuration(1000 + (200 * (result - 1)));
        // The listener's callbacks are all empty, so progress changes have no side effects.
        slider.setOnSeekBarChangeListener(setSeekListener());
        slider.startAnimation(anim);
    }

    /**
     * The button at result − 1 keeps its style and each other one gets the disabled colour and
     * background. With result 0, from a negative reading, no index matches and all seven are
     * greyed.
     */
    public void GreyOutButtons() {
        for (int i = 0; i < btns.length; i++) {
            if (i != (result - 1)) {
                btns[i].setTextColor(ContextCompat.getColor(getContext(), R.color.HeadlineSlate));
                btns[i].setBackground(ContextCompat.getDrawable(getContext(), R.drawable.result_bg_disabled));
            }
        }
    }

    public SeekBar.OnSeekBarChangeListener setSeekListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

            // Checked on every start, so returning to this screen without a connection moves on to
            // DeviceConnectFragment.
            if(!bleCmd.isConnected()) {
                navigable.moveTo(DeviceConnectFragment.newInstance(bundleTransport));
            }
   }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Navigable) {
            navigable = (Navigable) context;
            bleCmd = (BluetoothCommand)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement Navigable");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigable = null;
        if (ppmSubscription != null) {
            ppmSubscription.dispose();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (ppmSubscription != null) ppmSubscription.dispose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ppmSubscription = null;
    }

    @Override
    public boolean onFragmentBackPressed() {
        navigable.backTo(DeviceConnectFragment.TAG);
        return false; //return true to lock back user
    }

    /**
     * Maps PPM to bands: 0–6 → 1, 7–10 → 2, 11–15 → 3, 16–20 → 4, 21–25 → 5, 26–30 → 6, above 30 →
     * 7. Negative readings fall through to 0; for example, 18 gives 4.
     */
    public int findResult(int reading) {
        int result = 0;
        if (reading >= 0 && reading <= 6) {
            result = 1;
        } else if (reading >= 7 && reading <= 10) {
            result = 2;
        } else if (reading >= 11 && reading <= 15) {
            result = 3;
        } else if (reading >= 16 && reading <= 20) {
            result = 4;
        } else if (reading >= 21 && reading <= 25) {
            result = 5;
        } else if (reading >= 26 && reading <= 30) {
            result = 6;
        } else if (reading > 30) {
            result = 7;
        }
        return result;
    }
}
