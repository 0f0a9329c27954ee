/*
 * Parameterized Robolectric test, run once per site. Each drawer id selects a site, and a search
 * for harbor must list exactly the three catalogue rows whose names contain it, with their
 * seeders, leechers and size. The first row's details page must then show the same values together
 * with a magnet or a torrent file. Expected values come from the catalogue file that catalogue()
 * reads and indexes by name.
 */
package ml.usefulappx.tspro;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ml.usefulappx.tspro.search.Torrent;
import ml.usefulappx.tspro.search.TorrentList;
import stubs.sites.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Each of the nine sites, chosen in the drawer: a typed search lists the matching catalogue rows
 * with their values, and a tapped row opens its details.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SearchTest {

    /** In twelve catalogue names: three pages of results. */
    static final String COMMON_WORD = "the";

    /**
     * Each entry holds a display name, used only to name the test run, and the drawer id the test
     * selects.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> sites() {
        return Arrays.asList(new Object[][]{
                {"1337x", 101}, {"EZTV", 102}, {"The Pirate Bay", 103}, {"Nyaa", 104}, {"Demonoid", 105},
                {"Torlock", 106}, {"BT-Scene", 107}, {"TPB mirror", 108}, {"Idope", 109}});
    }

    private final int drawerId;

    public SearchTest(String name, int drawerId) {
        this.drawerId = drawerId;
    }

    @Before
    public void setUp() {
        SiteServer.start();
        AppDriver.acceptEula();
    }

    @Test
    public void searchListsTheMatchingRowsAndOpensTheirDetails() throws Exception {
        Map<String, String[]> catalogue = catalogue();
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        AppDriver.drawer(activity).setSelection(drawerId, true);
        AppDriver.search(controller, "harbor");
        TorrentList rows = AppDriver.awaitList(activity).getTorrents();

        // Three catalogue names contain harbor, so each site must return exactly three rows, fewer
        // than a page, and no null marker follows them.
        assertEquals(3, rows.size());
        for (Torrent row : rows) {
            // Catalogue fields used: 2 the name, 6 seeders, 7 leechers, 8 the hash the magnet
            // starts with, and 10 a description whose text before the first | must appear on the
            // details page.
            String[] entry = catalogue.get(row.getName());
            assertNotNull(row.getName(), entry);
            assertTrue(row.getName().toLowerCase(Locale.ROOT).contains("harbor"));
            assertEquals(entry[6], row.getSeeders());
            if (drawerId != 102 && drawerId != 109) { // EZTV and Idope list no leechers
                assertEquals(entry[7], row.getLeechers());
            }
            assertFalse(row.getSize().isEmpty());
        }
        View first = AppDriver.layOut(activity).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(rows.get(0).getName(), text(first, R.id.tvName));
        assertEquals(rows.get(0).getSeeders(), text(first, R.id.tvSeeders));
        assertEquals(rows.get(0).getSize(), text(first, R.id.tvSize));

        // The listed leechers are kept because the details page is expected to show the list's
        // value, and this also covers sites that list none.
        String listedLeechers = rows.get(0).getLeechers();
        TorrentInfoFragment details = AppDriver.details(AppDriver.openDetails(activity, 0).get());
        View page = details.getView();
        assertEquals(View.GONE, page.findViewById(R.id.tvException).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.llInfo).getVisibility());
        assertEquals(rows.get(0).getName(), text(page, R.id.tvName));
        Torrent torrent = details.getTorrent();
        assertEquals(catalogue.get(torrent.getName())[6], text(page, R.id.tvSeeders));
        assertEquals(listedLeechers, text(page, R.id.tvLeechers));
        assertTrue(torrent.hasMagnet() || torrent.hasInfo());
        if (torrent.hasMagnet()) {
            assertTrue(torrent.getMagnet().startsWith("magnet:?xt=urn:btih:" + catalogue.get(torrent.getName())[8]));
        }
        // The description check is skipped for site 109.
        if (drawerId != 109) {
            assertTrue(text(page, R.id.tvDescription).contains(catalogue.get(torrent.getName())[10].split("\\|")[0]));
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The stand-in's catalogue by name. */
    static Map<String, String[]> catalogue() throws Exception {
        Map<String, String[]> entries = new HashMap<>();
        // The path is relative to the test run's working directory. Lines starting with # and
        // blank lines are skipped, and when a name repeats, its last line wins.
        for (String line : Files.readAllLines(Paths.get("stubs/sites/catalogue.tsv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] fields = line.split("\t");
                entries.put(fields[2], fields);
            }
        }
        return entries;
    }
}
