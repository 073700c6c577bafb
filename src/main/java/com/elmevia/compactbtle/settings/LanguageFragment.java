/*
 * Language picker with three flag buttons. Each tap shows one shared confirmation dialog.
 * Confirming sets the JVM default locale, rewrites the base context's resource configuration and
 * saves the chosen language's display name under "language" in the private "Standard" preferences.
 * Declining closes the dialog and moves to SettingsFragment. The title is changed here only when
 * the current locale is ru-RU.
 */
package com.elmevia.compactbtle.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elmevia.compactbtle.R;
import com.elmevia.compactbtle.interfaces.Navigable;

import java.util.Locale;
import java.util.Objects;

import timber.log.Timber;

public class LanguageFragment extends Fragment {
    private Navigable navigable;
    private ImageButton enGb, ru, ja;

    public LanguageFragment() {
    }

    public static LanguageFragment newInstance() {
        return new LanguageFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_language, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        enGb = view.findViewById(R.id.lang1);
        ru = view.findViewById(R.id.lang2);
        ja = view.findViewById(R.id.lang3);

        // Reads the locale currently in force, before any choice is made on this screen.
        Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
        Locale locale = new Locale("ru", "RU");
        // Only an exact ru-RU match sets this fixed Russian title; any other locale leaves the
        // title as it was.
        if (config.locale.equals(locale)) {
            navigable.setTitle("ЯЗЫК");
        }

        // requireNonNull throws if the fragment has no context at this point.
        SharedPreferences prefs = Objects.requireNonNull(getContext()).getSharedPreferences("Standard", Context.MODE_PRIVATE);
        // One editor is shared by all three confirm handlers.
        SharedPreferences.Editor prefsEdit = prefs.edit();

        // One builder serves all three buttons: the negative button is set once here, and each
        // flag tap replaces the positive button before showing the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.language_title));
        builder.setMessage(getString(R.string.language_confirmation_text));
        builder.setCancelable(false);
        // Declining moves forward to a new SettingsFragment instead of going back.
        builder.setNegativeButton(getString(R.string.negative_confirmation), (DialogInterface dialog, int which) -> {
            dialog.dismiss();
            navigable.moveTo(SettingsFragment.newInstance());
        });

        enGb.setOnClickListener((View v) -> {
            // Because the positive button on the shared builder is replaced on each tap, the
            // confirm action always matches the flag tapped last.
            builder.setPositiveButton(getString(R.string.positive_confirmation), (DialogInterface dialog, int which) -> {
                // The stored value is the language's display name, resolved under the locale still
                // in force, since it is read before the configuration changes. With Russian
                // active, for example, the Russian text of settings_english is saved.
                String selectedLanguage = getString(R.string.settings_english);
                // set the selected language
                Locale selectedLocale = Locale.UK;
                // Locale.setDefault changes the default for the whole process, so date and number
                // formatting elsewhere follow the choice.
                Locale.setDefault(selectedLocale);
                Configuration newConfig = getActivity().getBaseContext().getResources().getConfiguration();
                newConfig.locale = selectedLocale;

                // No recreation or navigation follows, so text already on screen stays in the old
                // language until views are rebuilt.
                getActivity().getBaseContext().getResources().updateConfiguration(newConfig,
                        getActivity().getBaseContext().getResources().getDisplayMetrics());

                // apply() queues the write in the background rather than waiting for it to finish.
                prefsEdit.putString("language", selectedLanguage).apply();
                Timber.d("Locale set to en");
            });
            builder.show();
        });

        ru.setOnClickListener((View v) -> {
            builder.setPositiveButton(getString(R.string.positive_confirmation), (DialogInterface dialog, int which) -> {
                // language
                String selectedLanguage = getString(R.string.Settings_russian);
                // set the selected language
                Locale selectedLocale = new Locale("ru", "RU");
                Locale.setDefault(selectedLocale);
                Configuration newConfig = getActivity().getBaseContext().getResources().getConfiguration();
                newConfig.locale = selectedLocale;

                getActivity().getBaseContext().getResources().updateConfiguration(newConfig,
                        getActivity().getBaseContext().getResources().getDisplayMetrics());

                prefsEdit.putString("language", selectedLanguage).apply();
                Timber.d("Locale set to ru");
            });
            builder.show();
        });

        ja.setOnClickListener((View v) -> {
            builder.setPositiveButton(getString(R.string.positive_confirmation), (DialogInterface dialog, int which) -> {
                // language
                String selectedLanguage = getString(R.string.Settings_japanese);
                // set the selected language
                Locale selectedLocale = Locale.JAPANESE;
                Locale.setDefault(selectedLocale);
                Configuration newConfig = getActivity().getBaseContext().getResources().getConfiguration();
                newConfig.locale = selectedLocale;

                getActivity().getBaseContext().getResources().updateConfiguration(newConfig,
                        getActivity().getBaseContext().getResources().getDisplayMetrics());

                prefsEdit.putString("language", selectedLanguage).apply();
                Timber.d("Locale set to ja");
            });
            builder.show();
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
    public void onDetach() {
        super.onDetach();
        navigable = null;
    }
}
