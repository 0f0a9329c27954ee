/*
 * Robolectric tests of the drawer's choices of site, sort field and sort order. Selecting an item
 * stores its id as an int preference, and the next launch searches with those choices. The sort
 * items are enabled, disabled or reset to suit the chosen site. The tests use ids 101 to 109 for
 * sites, 200 to 204 for sort fields and 300 to 302 for sort orders.
 */
package ml.usefulappx.tspro;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mikepenz.materialdrawer.Drawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ml.usefulappx.tspro.search.IdopeSite;
import ml.usefulappx.tspro.search.NyaaSite;
import ml.usefulappx.tspro.search.ThePirateBaySearch;
import ml.usefulappx.tspro.search.Torrent;
import ml.usefulappx.tspro.search.TorrentList;
import stubs.sites.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() {
        SiteServer.start();
        AppDriver.acceptEula();
    }

    @Test
    public void choiceIsStoredAndUsedOnTheNextStart() {
        // setSelection with true fires the listener as a user tap does, and that is what stores
        // the id.
        MainActivity activity = AppDriver.launch().get();
        Drawer drawer = AppDriver.drawer(activity);
        drawer.setSelection(104, true); // Nyaa
        drawer.setSelection(202, true); // leechers
        drawer.setSelection(301, true); // ascending
        assertEquals(104, saved(activity, R.string.pref_site_drawer_id));
        assertEquals(202, saved(activity, R.string.pref_sort_field_drawer_id));
        assertEquals(301, saved(activity, R.string.pref_sort_order_drawer_id));

        // A second launch reads the stored ids, so its search runs on site 104 with leechers
        // ascending.
        ActivityController<MainActivity> next = AppDriver.launch();
        AppDriver.search(next, SearchTest.COMMON_WORD);
        TorrentListFragment list = AppDriver.awaitList(next.get());
        assertTrue(list.getPage() instanceof NyaaSite);
        TorrentList rows = list.getTorrents();
        // Rows are compared in pairs; the null entry at the end of a page is skipped, and because
        // it comes last, the earlier row of a pair is never null.
        for (int i = 1; i < rows.size(); i++) {
            Torrent before = rows.get(i - 1), row = rows.get(i);
            if (row != null) {
                assertTrue(Integer.parseInt(before.getLeechers()) <= Integer.parseInt(row.getLeechers()));
            }
        }
    }

    @Test
    public void perSiteRulesHold() {
        MainActivity activity = AppDriver.launch().get();
        Drawer drawer = AppDriver.drawer(activity);
        drawer.setSelection(202, true); // leechers
        drawer.setSelection(301, true); // ascending

        // For 102 every sort item is disabled and 302 is shown selected, yet the stored field and
        // order keep 202 and 301.
        drawer.setSelection(102, true); // EZTV: no sorting, the stored choice stays
        for (long id : new long[]{200, 201, 202, 203, 204, 300, 301, 302}) {
            assertFalse(drawer.getDrawerItem(id).isEnabled());
        }
        assertTrue(drawer.getDrawerItem(302).isSelected());
        assertEquals(202, saved(activity, R.string.pref_sort_field_drawer_id));
        assertEquals(301, saved(activity, R.string.pref_sort_order_drawer_id));

        // For 106 the leechers item stays enabled but 301 is disabled, and the stored order
        // becomes 302.
        drawer.setSelection(106, true); // Torlock: descending only
        assertTrue(drawer.getDrawerItem(202).isEnabled());
        assertFalse(drawer.getDrawerItem(301).isEnabled());
        assertEquals(302, saved(activity, R.string.pref_sort_order_drawer_id));

        // For 109 item 202 is disabled, the stored field falls back to 201, and 301 is enabled
        // again.
        drawer.setSelection(109, true); // Idope: no leechers, seeders instead
        assertFalse(drawer.getDrawerItem(202).isEnabled());
        assertTrue(drawer.getDrawerItem(301).isEnabled());
        assertEquals(201, saved(activity, R.string.pref_sort_field_drawer_id));
    }

    @Test
    public void choiceRunsTheShownQueryAgain() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        AppDriver.search(controller, SearchTest.COMMON_WORD);
        AppDriver.awaitList(controller.get());

        // Choosing a site while results are shown reruns the same query there, and the list
        // fragment's page becomes the new site.
        AppDriver.drawer(controller.get()).setSelection(103, true); // The Pirate Bay
        TorrentListFragment list = AppDriver.awaitList(controller.get());
        assertTrue(list.getPage() instanceof ThePirateBaySearch);
        assertFalse(list.getTorrents().isEmpty());

        AppDriver.drawer(controller.get()).setSelection(109, true); // Idope
        // Only the page type is checked here, without waiting for the new search to finish.
        assertTrue(AppDriver.list(controller.get()).getPage() instanceof IdopeSite);
    }

    /**
     * Returns 0 when no id has been stored under the key.
     */
    private static int saved(MainActivity activity, int key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getInt(activity.getString(key), 0);
    }
}
