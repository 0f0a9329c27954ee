/*
 * Checks the search history that feeds suggestions: what a search saves while the enabled
 * preference is on, clearing it from the settings screen, submitting a chosen suggestion, and the
 * keyboard-suggestion flag of the search field. savedQueries reads the history straight from
 * SuggestionProvider's suggestions path. setPreference writes booleans into the default shared
 * preferences the app reads, so no settings screen is needed to toggle them. The SearchView gets
 * its SearchableInfo from searchable(), which is read by reflection from the activity's manifest
 * meta-data.
 */
package ml.usefulappx.tspro;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.widget.AutoCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubs.sites.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

    /**
     * Runs before each test because Robolectric resets the application and its preferences between
     * tests.
     */
    @Before
    public void setUp() {
        SiteServer.start();
        AppDriver.acceptEula();
    }

    @Test
    public void searchesAreSavedWhileEnabledAndClearedFromSettings() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        AppDriver.search(controller, "ubuntu");
        // The preference is turned off after launch, so the second search only stays out of the
        // history if the preference is read at search time rather than once at start.
        setPreference(R.string.pref_suggestions_enable_key, false);
        AppDriver.search(controller, "debian");
        // Exactly one row, "ubuntu", shows that the first search was saved and the second was not.
        List<String> saved = savedQueries(controller.get());
        assertEquals(1, saved.size());
        assertEquals("ubuntu", saved.get(0));

        PrefsActivity prefs = Robolectric.setupActivity(PrefsActivity.class);
        Preference clear = SettingsTest.settings(prefs).findPreference(prefs.getString(R.string.pref_suggestions_clear_history_key));
        // The clear listener is called directly. The history is then read through the settings
        // activity's context, which reaches the same provider.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertTrue(savedQueries(prefs).isEmpty());
    }

    @Test
    public void chosenSuggestionIsSubmittedAsTheQuery() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        AppDriver.search(controller, "ubuntu");
        MainActivity activity = controller.get();
        SearchView searchView = AppDriver.searchView(activity);
        // SearchView builds its suggestions adapter from the searchable's suggestion authority in
        // setSearchableInfo; without this call getSuggestionsAdapter() below would have nothing to
        // return.
        searchView.setSearchableInfo(searchable(activity)); // what SearchManager gives on a phone
        searchView.setIconified(false);
        // The query field, an AutoCompleteTextView, carries the listener that acts on a picked
        // suggestion.
        final AutoCompleteTextView field = searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // the suggestions SearchView shows for "ubu", straight from the provider
        searchView.getSuggestionsAdapter().changeCursor(activity.getContentResolver().query(
                Uri.parse("content://ml.usefulappx.tspro.SuggestionProvider/search_suggest_query"),
                null, " ?", new String[]{"ubu"}, null));
        // Position 0 picks the first suggestion row. A null parent and view and a 0 id are passed
        // because SearchView's listener acts on the position alone.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Picking a suggestion starts an ACTION_SEARCH intent carrying that row's query, which the
        // shadow records instead of delivering.
        Intent submitted = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, submitted.getAction());
        assertEquals("ubuntu", submitted.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void withTextCorrectionOffTheFieldGetsNoKeyboardSuggestions() {
        // Set before launch, so the search view is built with correction already off.
        setPreference(R.string.pref_suggestions_text_correction_key, false);
        SearchView searchView = AppDriver.searchView(AppDriver.launch().get());
        // Masks out the no-suggestions flag, so other input type bits do not affect the check.
        assertTrue((searchView.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);
    }

    /** The activity's searchable meta-data, which Robolectric's SearchManager doesn't read. */
    private static SearchableInfo searchable(MainActivity activity) {
        try {
            // getActivityMetaData is a hidden static of SearchableInfo that takes a Context, the
            // ActivityInfo and a user id, so it can only be reached through reflection.
            Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData",
                    android.content.Context.class, ActivityInfo.class, int.class);
            // GET_META_DATA is needed so info carries the manifest meta-data that names the
            // searchable XML.
            ActivityInfo info = activity.getPackageManager().getActivityInfo(
                    activity.getComponentName(), PackageManager.GET_META_DATA);
            // The method is static, so the receiver is null; user id 0 is the primary user.
            return (SearchableInfo) read.invoke(null, activity, info, 0);
        } catch (Exception e) {
            // Any reflection or lookup failure fails the test with its cause attached, without a
            // throws clause on the tests.
            throw new AssertionError(e);
        }
    }

    private static void setPreference(int key, boolean value) {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is in place before the next launch or search.
        // The application context lets this run before any activity exists.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(key), value).commit();
    }

    /**
     * Collects the history rows in the order the provider returns them; the list is empty when
     * nothing is saved.
     */
    private static List<String> savedQueries(android.content.Context context) {
        List<String> queries = new ArrayList<>();
        // try-with-resources closes the cursor. A null cursor from the resolver would throw
        // NullPointerException at moveToNext.
        try (Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://ml.usefulappx.tspro.SuggestionProvider/suggestions"),
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                queries.add(cursor.getString(cursor.getColumnIndex("query")));
            }
        }
        return queries;
    }
}
