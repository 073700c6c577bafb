/*
 * Shows the disclaimer text that matches the device locale and enables Continue once the whole
 * text has been seen. onViewCreated picks the visible text blocks and dividers from the
 * configuration locale. It enables the button either when the screen is at least as tall as the
 * content, checked on every draw, or when the scroll reaches the bottom. Continue moves to
 * IntroductionFragment and back returns to HomeFragment, both through the Navigable host set in
 * onAttach and cleared in onDetach.
 */
package com.elmevia.compactbtle.breathtest;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elmevia.compactbtle.HomeFragment;
import com.elmevia.compactbtle.R;
import com.elmevia.compactbtle.interfaces.Navigable;
import com.elmevia.compactbtle.interfaces.Returnable;
import com.elmevia.compactbtle.questions.IntroductionFragment;

import java.util.Locale;

public class DisclaimerFragment extends Fragment implements Returnable {
    private Button continueBtn;
    private Navigable navigable;
    private ScrollView disclaimerScroll;
    private TextView disclaimerTextView;
    private TextView disclaimerTextView1;
    private TextView disclaimerTextView2;
    private TextView disclaimerTextView3;
    private View divider;
    private View divider2;
    private LinearLayout ll;

    public DisclaimerFragment() {
        // Required empty public constructor
    }

    public static DisclaimerFragment newInstance() {
        return new DisclaimerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_disclaimer, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the host set in onAttach, which runs before the view is created.
        navigable.setTitle(getString(R.string.Disclaimer_Title));
        continueBtn = view.findViewById(R.id.next_Button);
        disclaimerScroll = view.findViewById(R.id.disclaimer_scroll);
        disclaimerTextView = view.findViewById(R.id.DisclaimerText);
        disclaimerTextView1 = view.findViewById(R.id.DisclaimerText1);
        disclaimerTextView2 = view.findViewById(R.id.DisclaimerText2);
        disclaimerTextView3 = view.findViewById(R.id.DisclaimerText3);
        divider = view.findViewById(R.id.jaDivider);
        divider2 = view.findViewById(R.id.divider);
        ll = view.findViewById(R.id.linearLayout);
        // Chooses which disclaimer text blocks and dividers are visible from the current locale;
        // Japanese shows blocks 1 and 2, Russian (Russia) also shows block 3 and both dividers,
        // any other locale shows only the default block.
        Configuration config = this.getActivity().getBaseContext().getResources().getConfiguration();
        // Locale.equals compares language and country, so only a locale of exactly Russian/Russia
        // takes the Russian branch; Russian with another country, or no country, gets the default
        // block.
        Locale localeRU = new Locale("ru", "RU");


        // Locale.JAPANESE has no country, so by the same equality only a locale of bare Japanese
        // matches here.
        if (config.locale.equals(Locale.JAPANESE)) {
            disclaimerTextView.setVisibility(View.GONE);
            disclaimerTextView1.setVisibility(View.VISIBLE);
            disclaimerTextView2.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            divider2.setVisibility(View.VISIBLE);
        } else if (config.locale.equals(localeRU)) {
            disclaimerTextView.setVisibility(View.GONE);
            disclaimerTextView1.setVisibility(View.VISIBLE);
            disclaimerTextView2.setVisibility(View.VISIBLE);
            disclaimerTextView3.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
        } else {
            disclaimerTextView.setVisibility(View.VISIBLE);
            disclaimerTextView1.setVisibility(View.GONE);
            disclaimerTextView2.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
        }
        continueBtn.setOnClickListener(v -> navigable.moveTo(IntroductionFragment.newInstance()));

        // Full display height in pixels, not the scroll view's height; a disclaimer whose content
        // is no taller than this enables Continue without scrolling.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        // Runs on every draw; nothing here disables the button again, so once it is enabled it
        // stays enabled.
        disclaimerScroll.getViewTreeObserver().addOnDrawListener(() -> {
            if (height >= disclaimerScroll.getChildAt(0).getHeight()) {
                continueBtn.setEnabled(true);
            }
        });
        disclaimerScroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            View content = disclaimerScroll.getChildAt(0);
            // Space left below the visible area; for example, content bottom 2400, scroll view
            // height 1600 and scrollY 800 give 0 and enable the button, while scrollY 700 leaves
            // 100 and does not.
            int diff = (content.getBottom() - (disclaimerScroll.getHeight() + disclaimerScroll.getScrollY()));
            if (diff <= 0) {
                continueBtn.setEnabled(true);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Navigable) {
            navigable = (Navigable) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement Navigable");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host after it is detached.
        navigable = null;
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Goes back to the home screen through its tag and returns false, whereas
        // DeviceConnectFragment returns true.
        navigable.backTo(HomeFragment.TAG);
        return false;
    }
}
