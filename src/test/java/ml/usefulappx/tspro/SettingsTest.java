/*
 * Drives the settings screen under Robolectric. PrefsActivity must open from both the options menu
 * and the drawer of MainActivity. A new font size must be stored, announced in a snackbar, and
 * show up in the theme of the next MainActivity. The about section must show the package version
 * and build a feedback email. Preference listeners are called directly instead of through clicks,
 * and settings() finds the SettingsFragment that PrefsActivity hosts; SuggestionsTest reuses that
 * helper.
 */
package ml.usefulappx.tspro;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ml.usefulappx.tspro.utils.FontSizePrefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Robolectric gives each test a fresh application with empty preferences, so this has to run
     * before every test, not once per class.
     */
    @Before
    public void acceptEula() {
        AppDriver.acceptEula();
    }

    @Test
    public void settingsOpenFromTheMenuAndTheDrawer() {
        MainActivity activity = AppDriver.launch().get();
        // The click goes through the activity's options-item handling. getNextStartedActivity
        // returns and removes the oldest recorded start, so each assertion checks exactly one
        // start.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(PrefsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The menu's intent was already taken off the list, so this check sees only what selecting
        // drawer entry 2 started.
        AppDriver.drawer(activity).setSelection(2, true);
        assertEquals(PrefsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fontSizeIsStoredWithSnackbarAndAppliedOnNextStart() {
        PrefsActivity prefs = Robolectric.setupActivity(PrefsActivity.class);
        // The key comes from resources so it matches the preference XML. findPreference gives null
        // for an unknown key, which would fail at the next line.
        ListPreference fontSize = (ListPreference) settings(prefs).findPreference(prefs.getString(R.string.pref_font_size_key));
        // With empty preferences the list holds its default, which is expected to be Medium.
        assertEquals("Medium", fontSize.getValue());

        // ListPreference saves a choice only after its change listener returns true, and calling
        // the listener directly skips that save. So the Large read back below can only have been
        // stored by the listener itself.
        fontSize.getOnPreferenceChangeListener().onPreferenceChange(fontSize, "Large");
        // Snackbar shows through work queued on the main looper; idling the looper runs it, so the
        // snackbar text view exists for findViewById.
        ShadowLooper.idleMainLooper();
        assertEquals(FontSizePrefs.FontStyle.Large, new FontSizePrefs(prefs).getFontStyle());
        TextView snackbar = prefs.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(prefs.getString(R.string.msg_snackbar_fontsize_restart), snackbar.getText().toString());

        // The stored size is checked through the theme of a newly launched MainActivity; 20 is the
        // body size expected for Large.
        MainActivity activity = AppDriver.launch().get();
        TypedValue size = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.fontSizeBody, size, true);
        // complexToFloat drops the dimension's unit, so 20 matches whether fontSizeBody is given
        // in sp or dp; the zero delta asks for an exact value.
        assertEquals(20f, TypedValue.complexToFloat(size.data), 0f);
    }

    @Test
    public void versionComesFromThePackageAndFeedbackWritesAnEmail() {
        PrefsActivity prefs = Robolectric.setupActivity(PrefsActivity.class);
        SettingsFragment settings = settings(prefs);
        // The summary is compared with "1.0", the version name the package carries under test.
        assertEquals("1.0", settings.findPreference(prefs.getString(R.string.prefs_about_version_key)).getSummary());

        Preference feedback = settings.findPreference(prefs.getString(R.string.prefs_about_email_key));
        // Calling the click listener directly skips the preference's own click handling; the email
        // intent is only recorded by the shadow, not opened.
        feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);
        Intent email = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:" + prefs.getString(R.string.feedback_email), email.getDataString());
        assertEquals(prefs.getString(R.string.prefs_about_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * PrefsActivity shows SettingsFragment as its content through the framework FragmentManager.
     * The cast fails if another fragment sits there, and null comes back if none does.
     */
    static SettingsFragment settings(PrefsActivity activity) {
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }
}
