/*
 * Shows one of three text pages (FAQ, about, help) as one styled block in a single TextView. The
 * page number passed to newInstance travels in the argument bundle and is read in onCreate. In
 * onViewCreated it picks which pair of header and body string arrays to load and which title to
 * set through the host. styleText interleaves the header and body entries, enlarging and bolding
 * each header. The host activity must implement Navigable, checked in onAttach, because
 * onViewCreated calls it to set the title for the three known pages.
 */
package com.elmevia.compactbtle.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.elmevia.compactbtle.R;
import com.elmevia.compactbtle.interfaces.Navigable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import timber.log.Timber;

public class ScrollableTextFragment extends Fragment {

    /**
     * These values select the page; they are stored in the arguments and matched by the switch in
     * onViewCreated.
     */
    public static final int FAQ = 0;
    public static final int ABOUT = 1;
    public static final int HELP = 2;

    /**
     * Lint-time marker listing the allowed page values; with SOURCE retention it leaves nothing
     * behind at run time.
     */
    @IntDef(value = {
            ABOUT,
            FAQ,
            HELP
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface PageText {
    }


    /**
     * Bundle key written by newInstance and read back by onCreate.
     */
    private static final String ARG_SCREEN = "screen";
    private Navigable navigable;
    private TextView resultsText;
    /**
     * Page selector: 0 (FAQ) by default when there are no arguments, or -1 when the arguments lack
     * the key.
     */
    private int whichText;

    public ScrollableTextFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param screen Number of page to display.
     * @return A new instance of fragment ScrollableTextFragment.
     */
    public static ScrollableTextFragment newInstance(int screen) {
        ScrollableTextFragment fragment = new ScrollableTextFragment();
        Bundle args = new Bundle();
        // Keeping the page in the arguments rather than a field lets it survive when the framework
        // recreates the fragment through the empty constructor.
        args.putInt(ARG_SCREEN, screen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key gives -1, which reaches the default case and shows empty text; with
            // null arguments whichText keeps its int default 0, which matches FAQ.
            whichText = getArguments().getInt(ARG_SCREEN, -1);
            Timber.i("Text argument: %d", whichText);
        } else {
            Timber.w("Empty argument.");
        }
        // Without this call onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already in the menu, so this page shows no menu actions.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_scrollable_text, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resultsText = view.findViewById(R.id.ResultsText);

        // Empty arrays let the default case render empty text with no null checks.
        String[] header = {}, bodies = {};
        switch (whichText) {
            case FAQ:
                // navigable was set in onAttach, which runs before onViewCreated.
                navigable.setTitle(getString(R.string.faq_title));
                header = getActivity().getResources().getStringArray(R.array.FAQ_Headers);
                bodies = getActivity().getResources().getStringArray(R.array.FAQ_Body);
                resultsText.setText(styleText(header, bodies));
                break;
            case ABOUT:
                navigable.setTitle(getString(R.string.about_title));
                header = getActivity().getResources().getStringArray(R.array.About_Headers);
                bodies = getActivity().getResources().getStringArray(R.array.About_Body);
                resultsText.setText(styleText(header, bodies));
                break;
            case HELP:
                navigable.setTitle(getString(R.string.help_title));
                header = getActivity().getResources().getStringArray(R.array.Help_Headers);
                bodies = getActivity().getResources().getStringArray(R.array.Help_Body);
                resultsText.setText(styleText(header, bodies));
                break;
            // Any other page value, such as -1 from a missing argument, yields an empty Spannable.
            default:
                resultsText.setText(styleText(header, bodies));
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing on attach surfaces a host that cannot take setTitle before any view is built.
        if (context instanceof Navigable) {
            navigable = (Navigable) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement Navigable");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the reference so the fragment stops pointing at the activity once detached.
        navigable = null;
    }

    /**
     * Pairs headers and bodies by index and tolerates unequal lengths: 3 headers and 2 bodies give
     * H0, B0, H1, B1, H2, each followed by a blank line.
     */
    private Spannable styleText(@NonNull String[] titles, @NonNull String[] text) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        // The loop runs to the longer length, and each array is bounds-checked inside it.
        int max = ((titles.length >= text.length) ? titles.length : text.length);
        for (int ind = 0; ind < max; ind++) {
            if (titles.length > ind) {
                result.append(spannableHeader(titles[ind]));
                result.append("\n\n");
            }
            if (text.length > ind) {
                result.append(text[ind]);
                result.append("\n\n");
            }
        }
        return result;
    }

    private SpannableString spannableHeader(String header) {
        SpannableString spanTitle = new SpannableString(header);
        // Both spans cover the whole header; EXCLUSIVE_EXCLUSIVE keeps text appended right after
        // it from taking on the larger size or bold style.
        spanTitle.setSpan(new RelativeSizeSpan(1.50f), 0, spanTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTitle.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanTitle;
    }

    private Spannable getAboutText() {
        Spannable result = new SpannableStringBuilder();

        return result;
    }

    private Spannable getHelpText() {
        Spannable result = new SpannableStringBuilder();

        return result;
    }

}
