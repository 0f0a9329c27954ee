/*
 * Puts failing network requests through the app's search and details screens and checks which
 * error the user sees. A search on an unresolvable host must give the connectivity dialog. One
 * whose connection fails must give the exception dialog, whose positive button starts a report
 * email. In both cases the details screen must show the matching message. awaitDialog and
 * detailsError return the string resource id of what they found, or 0, so a mismatch shows up as
 * differing ids. The last test holds the search's background task back until after the activity
 * has been recreated.
 */
package ml.usefulappx.tspro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ml.usefulappx.tspro.search.Torrent;
import ml.usefulappx.tspro.search.TorrentSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The error paths. Runs in its own surefire execution, with no site stand-in and a hosts file
 * that knows only 1337x.to, where nothing listens: the other sites' names don't resolve.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreachableTest {

    /**
     * Robolectric resets preferences between tests, so this has to run before each one.
     */
    @Before
    public void acceptEula() {
        AppDriver.acceptEula();
    }

    @Test
    public void unknownHostGivesTheConnectivityDialogAndTheNoNetworkText() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        // The site is picked before searching so that the request goes to a host name the test's
        // hosts file cannot resolve.
        AppDriver.drawer(controller.get()).setSelection(102, true); // EZTV
        AppDriver.search(controller, "the");
        assertEquals(R.string.dialog_connectivity_title, awaitDialog());
        // After the failure the list is expected to show its placeholder instead of rows.
        assertTrue(AppDriver.list(controller.get()).isListPlaceholderVisible());

        // The same host failure on the details screen must give the no-network text.
        assertEquals(R.string.msg_no_net_exception, detailsError(TorrentSite.SiteId.EZTV, "/ep/1001/the-quiet-harbor/"));
    }

    @Test
    public void failedConnectionGivesTheExceptionDialogWhoseButtonWritesAReport() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        // No site is picked here, so the search goes to the app's default site. The exception
        // dialog, not the connectivity one, is what a name that resolves but refuses the
        // connection is expected to give.
        AppDriver.search(controller, "the");
        assertEquals(R.string.dialog_exception_title, awaitDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click queued on the main thread, so the report email has been
        // started before it is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent email = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // Only the mailto scheme is checked; the report address itself is not pinned.
        assertTrue(email.getDataString().startsWith("mailto:"));
        assertEquals(controller.get().getString(R.string.report_email_subject),
                email.getStringExtra(Intent.EXTRA_SUBJECT));

        assertEquals(R.string.msg_exception, detailsError(TorrentSite.SiteId.LEET, "1001/the-quiet-harbor"));
    }

    @Test
    public void aSearchFailingAfterRotationLeavesTheNewScreenAsItIs() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        // From here on, background tasks are collected in this list instead of run, which puts
        // their timing in the test's hands.
        java.util.List<Runnable> background = AppDriver.holdBackgroundTasks();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "the"));
        // Recreating before the held search runs means its failure arrives after the original
        // activity is gone.
        controller.recreate();
        // Exactly one task is expected: the search delivered by newIntent.
        assertEquals(1, background.size());
        // The task runs on the test thread, and the idle that follows delivers anything it queued
        // for the main thread. The new activity must then still show its placeholder.
        background.get(0).run();
        ShadowLooper.idleMainLooper();
        assertTrue(AppDriver.list(controller.get()).isListPlaceholderVisible());
    }

    /** Opens the details of that site's torrent as a tapped row does, and gives the text shown. */
    private static int detailsError(TorrentSite.SiteId site, String torrentId) {
        Torrent torrent = new Torrent(TorrentSite.createSite(site,
                TorrentSite.SortField.SEEDERS, TorrentSite.SortOrder.DESC, "the"));
        // The torrent id has to match the path form that site's details page expects.
        torrent.setTorrentId(torrentId);
        ((ThisApplication) RuntimeEnvironment.getApplication()).setSelectedTorrent(torrent);
        // The selected torrent is set on ThisApplication first because TorrentInfoActivity is
        // created after it and is expected to read it.
        TorrentInfoActivity info = Robolectric.setupActivity(TorrentInfoActivity.class);
        // AppDriver.awaitDetails is given the details view before the error view is checked.
        AppDriver.awaitDetails(AppDriver.details(info));
        TextView error = info.findViewById(R.id.tvException);
        assertEquals(android.view.View.VISIBLE, error.getVisibility());
        String text = error.getText().toString();
        // Maps the shown text back to a resource id; any other text gives 0, which fails the
        // caller's assertEquals with a visible difference.
        return text.equals(info.getString(R.string.msg_no_net_exception)) ? R.string.msg_no_net_exception
                : text.equals(info.getString(R.string.msg_exception)) ? R.string.msg_exception : 0;
    }

    private static int awaitDialog() {
        // AppDriver.await is given the condition that some AlertDialog has been shown.
        AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(dialog).getTitle().toString();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Titles are compared as text resolved through the application context, and the match is
        // returned as a resource id; 0 stands for any other title.
        return title.equals(context.getString(R.string.dialog_connectivity_title)) ? R.string.dialog_connectivity_title
                : title.equals(context.getString(R.string.dialog_exception_title)) ? R.string.dialog_exception_title : 0;
    }
}
