/*
 * Robolectric tests of the result list: paging by scrolling, rows reused by the RecyclerView
 * showing their own torrent's uploader, and the text shown when nothing matches. A page holds five
 * torrents, and while more pages remain a null entry follows them to mark where the next load
 * goes.
 */
package ml.usefulappx.tspro;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ml.usefulappx.tspro.search.Torrent;
import ml.usefulappx.tspro.search.TorrentList;
import stubs.sites.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    @Before
    public void setUp() {
        SiteServer.start();
        AppDriver.acceptEula();
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        AppDriver.search(controller, SearchTest.COMMON_WORD);
        TorrentList rows = AppDriver.awaitList(activity).getTorrents();
        // COMMON_WORD matches twelve names, so the first page gives five rows plus the null
        // marker, six entries in all.
        assertEquals(6, rows.size());
        assertNull(rows.get(5));

        RecyclerView list = AppDriver.layOut(activity);
        assertNotNull(list.findViewHolderForAdapterPosition(0));
        // Scrolling past the end reaches the marker and loads page two: ten rows plus the marker
        // make eleven.
        list.scrollBy(0, 10000);
        AppDriver.await(() -> rows.size() == 11);
        assertNull(rows.get(10));

        AppDriver.layOut(activity).scrollBy(0, 10000);
        // Page three holds the last two names, giving twelve rows and no marker, since nothing
        // more remains.
        AppDriver.await(() -> rows.size() == 12);
        for (int i = 0; i < 12; i++) {
            assertNotNull(rows.get(i));
            assertTrue(rows.get(i).getName().toLowerCase().contains(SearchTest.COMMON_WORD));
        }
    }

    @Test
    public void aReusedRowShowsTheUploaderOfItsOwnTorrent() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        // Site 107's results mix named and anonymous uploaders.
        AppDriver.drawer(activity).setSelection(107, true); // BT-Scene: one anonymous upload among named ones
        AppDriver.search(controller, SearchTest.COMMON_WORD);
        TorrentList rows = AppDriver.awaitList(activity).getTorrents();
        RecyclerView list = AppDriver.layOut(activity);
        list.scrollBy(0, 10000);
        AppDriver.await(() -> rows.size() == 11);
        // Once page two is loaded, the list goes back to the top and is walked down 40 pixels at a
        // time for 30 steps, so views leave the screen and are rebound to other rows.
        AppDriver.layOut(activity).scrollToPosition(0);

        boolean anonymous = false;
        for (int step = 0; step < 30; step++) {
            AppDriver.layOut(activity);
            for (int i = 0; i < list.getChildCount(); i++) {
                Torrent torrent = rows.get(list.getChildAdapterPosition(list.getChildAt(i)));
                if (torrent != null) {
                    anonymous |= !torrent.hasUploader();
                    // A row's uploader view is visible only when its own torrent has an uploader,
                    // so a recycled view must not keep the previous torrent's state.
                    assertEquals(torrent.getName(), torrent.hasUploader() ? View.VISIBLE : View.GONE,
                            list.getChildAt(i).findViewById(R.id.tvUser).getVisibility());
                }
            }
            list.scrollBy(0, 40);
        }
        // At least one anonymous row must have been seen, or the GONE case was never checked.
        assertTrue(anonymous);
    }

    @Test
    public void aQueryWithNoMatchShowsTheNoResultsText() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        // No catalogue name contains zzqx.
        AppDriver.search(controller, "zzqx");
        TorrentListFragment list = AppDriver.awaitList(controller.get());
        assertEquals(View.VISIBLE, list.getNoResultsView().getVisibility());
        assertTrue(list.getTorrents().isEmpty());
    }
}
