/*
 * Shows the outcome of a breath test as one of four text categories. On start it adds the stored
 * reading band to two question weights and ranks the total from 0 to 3. It then shows that rank's
 * title and description and copies both onto the transport object it received at creation. The
 * category and description arrays are filled in onAttach, before onStart indexes them. The
 * Navigable host captured there sets the title and handles the finish button and the back button.
 */
package com.elmevia.compactbtle.breathtest;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elmevia.compactbtle.HomeFragment;
import com.elmevia.compactbtle.R;
import com.elmevia.compactbtle.helpers.BundleTransport;
import com.elmevia.compactbtle.interfaces.Navigable;
import com.elmevia.compactbtle.interfaces.Returnable;

import timber.log.Timber;

/**
 * Displays a description of the test results
 */
public class ResultsDescriptionFragment extends Fragment implements Returnable {

    /**
     * Packs the transport object into the arguments under "key", the same key onCreate reads back.
     */
    public static ResultsDescriptionFragment newInstance(BundleTransport bt){
        ResultsDescriptionFragment fragment = new ResultsDescriptionFragment();

        Bundle args = new Bundle();
        args.putParcelable("key", bt);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Read in onStart for Q1, Q2, reading and result; onStart also writes category and description
     * into it.
     */
    private BundleTransport bundleTransport;

    //GUI
    private Button finishButton;
    private TextView resultTitle;
    private TextView resultsText;

    //Result Text
    private String[] category = new String[4];
    /**
     * Four slots, indexed by the rank from getRank and filled from string resources in onAttach.
     */
    private String[] descriptions = new String[4];
    private String storedCat;
    private String storedDes;

    //Reading Data
    private int overallPoints;
    private int reading;
    private int Q1Weight;
    private int Q2Weight;

    private Navigable navigable;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bundleTransport = getArguments().getParcelable("key");
            Timber.d("BundleTransport exists? %b",(bundleTransport != null));
            Timber.d(bundleTransport.toString());
        }
        Timber.d(bundleTransport.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_results_description, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The navigable field is already set here, because onAttach runs before the view is
        // created.
        navigable.setTitle(getString(R.string.results_title));

        //Set GUI
        resultTitle = v.findViewById(R.id.ResultsTextTitle);
        resultsText = v.findViewById(R.id.ResultsText);
        finishButton = v.findViewById(R.id.finish_Button);
        // Finishing goes back to the entry tagged HomeFragment.TAG rather than pushing a new home
        // screen.
        finishButton.setOnClickListener(view -> {
            navigable.backTo(HomeFragment.TAG);
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        //Get result factors
        Q1Weight = bundleTransport.Q1;
        Q2Weight = bundleTransport.Q2;
        reading = bundleTransport.reading;
        overallPoints = bundleTransport.result;
        // The total is the band in result plus both weights; for example, band 3 with Q1 1 and Q2
        // 2 gives 6, which getRank maps to index 2.
        overallPoints = overallPoints + Q1Weight + Q2Weight;

        int index = getRank(overallPoints);
        // The rank is always 0 to 3, so it stays inside the four-slot category and descriptions
        // arrays.
        //Write text to screen
        resultTitle.setText(category[index]);
        resultsText.setText(descriptions[index]);

        storedCat = category[index];
        storedDes = descriptions[index];

        // Keeps the chosen texts with the other result fields on the same transport object.
        bundleTransport.category = storedCat;
        bundleTransport.description = storedDes;

        Timber.d("OverallPoints %s, reading %s",overallPoints, reading);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Navigable) {
            navigable = (Navigable) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement Navigable");
        }

        // Loaded here so the arrays are full before onStart reads them; getString needs an
        // attached fragment.
        category[0] = getString(R.string.ResultNon);
        category[1] = getString(R.string.ResultLight);
        category[2] = getString(R.string.ResultModerate);
        category[3] = getString(R.string.ResultHeavy);

        descriptions[0] = getString(R.string.ResultNon_description);
        descriptions[1] = getString(R.string.ResultLight_description);
        descriptions[2] = getString(R.string.ResultModerate_description);
        descriptions[3] = getString(R.string.ResultHeavy_description);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment holds no reference to the host.
        navigable = null;
    }

    @Override
    public boolean onFragmentBackPressed() {
        navigable.backTo(DeviceConnectFragment.TAG);
        return false; //return true to lock back user
    }

    /**
     * Totals up to 1 give 0, 2 to 3 give 1, 4 to 6 give 2, and 7 or more give 3; negative totals
     * also give 0.
     */
    private int getRank(int overall) {
        if (overall <= 1) {
            //Non Smoker
            return 0;
        } else if (overall <= 3) {
            //Light Smoker
            return 1;
        } else if (overall <= 6) {
            //Smoker
            return 2;
        } else {
            //Heavy Smoker
            return 3;
        }
    }
}
