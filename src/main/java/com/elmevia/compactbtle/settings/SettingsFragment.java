/*
 * Builds the settings hub: a titled screen with a version line and five buttons. The buttons open
 * the FAQ, about, help, device-details and language screens through the host's Navigable. onAttach
 * obtains the host, and onViewCreated sets the title, wires the buttons and fills the version
 * text. The menu handed to onCreateOptionsMenu is kept in a field so that onDetach can change the
 * home item's icon when the screen goes away.
 */
package com.elmevia.compactbtle.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elmevia.compactbtle.R;
import com.elmevia.compactbtle.interfaces.Navigable;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment {
    private static final String TAG_DIALOG = "dialog";
    public static final String TAG = SettingsFragment.class.getName();
    private TextView version;
    private Navigable navigable;
    /**
     * onDetach reads this menu, so it must have been built before this fragment detaches.
     */
    private Menu StoredMenu;
    
    public SettingsFragment() {
        // Required empty public constructor
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which hides the home item and stores the
        // menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the home item while settings is shown; item_home must already be in the menu, or
        // findItem returns null.
        menu.findItem(R.id.item_home).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
        StoredMenu = menu;
        // Relabels that hidden item with the alternate settings string.
        StoredMenu.findItem(R.id.item_home).setTitle(R.string.alt_Setting);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // navigable was set in onAttach, which runs before this callback.
        navigable.setTitle(getString(R.string.settings_title));
        // setupButtons reads getView(), which is set once onCreateView has returned, so its
        // buttons are found here.
        setupButtons();
        version = view.findViewById(R.id.Version_Text);
        version.setText(getString(R.string.settings_version, "0.7.24"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        navigable = null;
        // Restores the home icon on the item stored by onCreateOptionsMenu as the fragment leaves.
        StoredMenu.findItem(R.id.item_home).setIcon(R.drawable.ic_home_black_24dp);
    }

    private void setupButtons() {
        // With no view there are no buttons to wire, so this returns early.
        if (getView() == null) return;
        Button faq = getView().findViewById(R.id.faq_button);
        Button about = getView().findViewById(R.id.about_button);
        Button device = getView().findViewById(R.id.device_button);
        Button language = getView().findViewById(R.id.language_button);
        Button help = getView().findViewById(R.id.help_button);

        // Each click builds a fresh destination fragment and hands it to the host, reading
        // navigable at click time.
        faq.setOnClickListener(v -> navigable
                .moveTo(ScrollableTextFragment.newInstance(ScrollableTextFragment.FAQ)));
        about.setOnClickListener(v -> navigable
                .moveTo(ScrollableTextFragment.newInstance(ScrollableTextFragment.ABOUT)));
        device.setOnClickListener(v -> navigable
                .moveTo(DeviceDetailsFragment.newInstance()));
        help.setOnClickListener(v -> navigable
                .moveTo(ScrollableTextFragment.newInstance(ScrollableTextFragment.HELP)));
        language.setOnClickListener(v -> navigable
                .moveTo(LanguageFragment.newInstance()));
    }
}
