/*
 * Robolectric tests of moving about the main screen. The search button opens the SearchView, back
 * first clears the shown results and then closes the app, and the drawer's first item also clears
 * results. A reset puts a new list fragment into the container, so the tests wait until
 * AppDriver.list returns a different object before checking the placeholder.
 */
package ml.usefulappx.tspro;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.sites.SiteServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Before
    public void setUp() {
        SiteServer.start();
        AppDriver.acceptEula();
    }

    @Test
    public void searchButtonOpensTheSearchField() {
        MainActivity activity = AppDriver.launch().get();
        assertTrue(AppDriver.searchView(activity).isIconified());
        // The floating search button in the list fragment expands the SearchView, which starts out
        // iconified.
        AppDriver.list(activity).getView().findViewById(R.id.fabSearch).performClick();
        assertFalse(AppDriver.searchView(activity).isIconified());
    }

    @Test
    public void backResetsTheSearchThenLeaves() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        AppDriver.search(controller, SearchTest.COMMON_WORD);
        TorrentListFragment results = AppDriver.awaitList(activity);
        assertFalse(results.isListPlaceholderVisible());

        // The first back with results shown replaces them with a new empty list and its
        // placeholder, and the activity stays open.
        activity.onBackPressed();
        AppDriver.await(() -> AppDriver.list(activity) != results);
        assertTrue(AppDriver.list(activity).isListPlaceholderVisible());
        assertTrue(AppDriver.list(activity).getTorrents().isEmpty());
        assertFalse(activity.isFinishing());

        // A second back, with nothing left to reset, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerHomeResetsTheSearch() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        AppDriver.search(controller, SearchTest.COMMON_WORD);
        TorrentListFragment results = AppDriver.awaitList(activity);

        AppDriver.drawer(activity).setSelection(1, true);
        AppDriver.await(() -> AppDriver.list(activity) != results);
        assertNotSame(results, AppDriver.list(activity));
        assertTrue(AppDriver.list(activity).isListPlaceholderVisible());
    }
}
