/*
 * Builds the settings screen from an XML preference resource and handles its actions: clearing
 * recent search suggestions, opening an email draft, and choosing a font style. The font choice is
 * stored through FontSizePrefs rather than by the preference framework, then a snackbar offers to
 * restart the app so the new style takes effect. The version entry shows the installed package's
 * version name as its summary.
 */
package ml.usefulappx.tspro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.Snackbar;
import android.view.View;

import ml.usefulappx.tspro.utils.EmailUtils;
import ml.usefulappx.tspro.utils.FontSizePrefs;
import ml.usefulappx.tspro.utils.Logger;

public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private ListPreference fontSizePreference;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        //Load the xml
        addPreferencesFromResource(R.xml.preferences);

        //Set onPreferenceClick Listener
        findPreference(getString(R.string.pref_suggestions_clear_history_key)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.prefs_about_email_key)).setOnPreferenceClickListener(this);

        //fontSizePreference settings
        fontSizePreference = (ListPreference) findPreference(getString(R.string.pref_font_size_key));
        // Entry values are the FontStyle names, which lets onPreferenceChange turn a selected
        // value back into an enum constant with valueOf.
        fontSizePreference.setEntryValues(FontSizePrefs.FontStyle.getNames());
        FontSizePrefs fontSizePrefs = new FontSizePrefs(getActivity());
        // The index passed is the enum ordinal, so it lines up with the entry values only while
        // getNames lists the styles in declaration order.
        fontSizePreference.setValueIndex(fontSizePrefs.getFontStyle().ordinal());
        fontSizePreference.setOnPreferenceChangeListener(this);


        //preference prefs_about_version_key Settings
        Preference versionPreference = findPreference(getString(R.string.prefs_about_version_key));
        String currentVersionName = "";
        // If the package lookup fails, the summary is left as it is and the exception is logged
        // and recorded instead of crashing the screen.
        try {
            currentVersionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionPreference.setSummary(currentVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e.getMessage());
            Logger.recordException(e);
        }

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        //noinspection SimplifiableIfStatement
        if (preference.getKey().equals(getString(R.string.pref_suggestions_clear_history_key))) {
            // The authority and mode must match those the suggestion provider was registered with,
            // or this would target a different suggestions store.
            SearchRecentSuggestions searchRecentSuggestions = new SearchRecentSuggestions(
                    getActivity(),
                    "ml.usefulappx.tspro.SuggestionProvider",
                    SuggestionProvider.DATABASE_MODE_QUERIES);
            searchRecentSuggestions.clearHistory();
            // Disabled after clearing, so the history cannot be cleared again from this screen
            // until it is rebuilt.
            preference.setEnabled(false);

            Logger.debug(TAG, "onPreferenceClick(): pref_suggestions_clear_history_key");

        } else if (preference.getKey().equals(getString(R.string.prefs_about_email_key))) {
            //Send Email
            EmailUtils.sendEmail(getString(R.string.prefs_about_email_subject), "", getActivity());
            Logger.debug(TAG, "onPreferenceClick(): prefs_about_email_key");

            return false;
        }
        return false;
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals(getString(R.string.pref_font_size_key))) {
            //Save the selected fontsize
            FontSizePrefs.FontStyle fontStyle = FontSizePrefs.FontStyle.valueOf(((String) newValue));
            FontSizePrefs fontSizePrefs = new FontSizePrefs(getActivity());
            fontSizePrefs.setFontStyle(fontStyle);

            //Show a Snackbar with an action button to change the fontsize
            showRestartSnackbar();
            Logger.debug(TAG, "onPreferenceChange(): pref_font_size_key");
        }


        // Returning false tells the framework not to store the new value itself, so the saved font
        // style lives only in FontSizePrefs.
        return false;
    }


    //call this method on the corresponding change in the Pref
    //On Restart, force change in fontsize takes place
    private void showRestartSnackbar() {
        // Anchored to the fragment's root view, so this must run only after the view has been
        // created.
        Snackbar.make(getView(), R.string.msg_snackbar_fontsize_restart, Snackbar.LENGTH_LONG)
                .setAction(R.string.restart, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts a fresh task at the app's launch activity, then ends the process
                        // so the next start reads the newly saved font style.
                        final Intent intent = Intent.makeRestartActivityTask(getActivity()
                                .getPackageManager()
                                .getLaunchIntentForPackage(getActivity().getPackageName())
                                .getComponent());
                        getActivity().startActivity(intent);
                        System.exit(0);
                    }
                })
                .show();
    }
}
