/*
 * Shows the introduction screen and starts the questionnaire. The host activity is captured as a
 * Navigable in onAttach and cleared in onDetach, and everything that navigates depends on it.
 * Tapping continue moves to the first question. A back press returns to the home screen's tag.
 */
package com.elmevia.compactbtle.questions;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elmevia.compactbtle.HomeFragment;
import com.elmevia.compactbtle.R;
import com.elmevia.compactbtle.interfaces.Navigable;
import com.elmevia.compactbtle.interfaces.Returnable;

public class IntroductionFragment extends Fragment implements Returnable{

    private Button continueBtn;
    private Button noButton;
    private Navigable navigable;

    public IntroductionFragment() {
        // Required empty public constructor
    }

    public static IntroductionFragment newInstance() {
        return new IntroductionFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_introduction, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // navigable is set in onAttach, which runs before onViewCreated, so it is non-null here.
        navigable.setTitle(getString(R.string.Intro_Title));
        // getView() returns the view just inflated in onCreateView, the same one passed in as
        // view.
        continueBtn = getView().findViewById(R.id.continue_btn);
        continueBtn.setOnClickListener((View v) -> {
                    navigable.moveTo(QuestionOneFragment.newInstance());
                }
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Navigable; any other context fails at attach with a
        // RuntimeException rather than later at a click.
        if(context instanceof Navigable){
            navigable = (Navigable) context;
        } else{
            throw new RuntimeException(context.toString() + " must implement Navigable");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding a detached activity; a click
        // handler that ran after this point would hit a null navigable.
        navigable = null;
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Jumps back to the home fragment's tag and returns false to whoever dispatched the back
        // press.
        navigable.backTo(HomeFragment.TAG);
        return false;
    }
}
