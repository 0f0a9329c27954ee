/*
 * Robolectric tests of the details screen opened from a search result. They cover images stored
 * and shown according to the image setting, the torrent file and magnet handed to a BitTorrent app
 * or a dialog when none exists, sharing, the two-pane landscape layout and state kept across
 * recreation. Most tests go through openFirst, which launches the app, searches COMMON_WORD and
 * opens row 0. Dialogs are read through ShadowAlertDialog, which assertDialog resets after each
 * check.
 */
package ml.usefulappx.tspro;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;

import ml.usefulappx.tspro.search.Torrent;
import stubs.sites.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /**
     * Both controllers are kept so a test can reach the list activity and later destroy the
     * details activity; openFirst overwrites them on every call.
     */
    private ActivityController<MainActivity> controller;
    private ActivityController<TorrentInfoActivity> info;

    @Before
    public void setUp() {
        SiteServer.start();
        AppDriver.acceptEula();
        // FileProvider keeps the files folder of the first test that used it; each test has its own
        try {
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Searches 1337x, the first start's site, and opens the first row's details. */
    private TorrentInfoFragment openFirst() {
        controller = AppDriver.launch();
        AppDriver.search(controller, SearchTest.COMMON_WORD);
        AppDriver.awaitList(controller.get());
        info = AppDriver.openDetails(controller.get(), 0);
        return AppDriver.details(info.get());
    }

    private static void setImages(String value) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_images_download_key), value).commit();
    }

    private static LinearLayout images(TorrentInfoFragment details) {
        // Images load in the background after the details page, so the count of image views is
        // final only once their progress bar hides.
        AppDriver.await(() -> details.getView().findViewById(R.id.progress_bar_imgs).getVisibility() != View.VISIBLE);
        return details.getView().findViewById(R.id.llInfoImages);
    }

    @Test
    public void imagesAreStoredShownAndOpenedInAViewer() {
        // The value "0" is the one under which this test expects images without any Wi-Fi setup.
        setImages("0");
        TorrentInfoFragment details = openFirst();
        LinearLayout images = images(details);
        // One image view is expected per entry of the torrent's file list, and image 0 is stored
        // twice in the app's files folder, as img_0.jpg and timg_0.jpg.
        int count = details.getTorrent().getFiles().size();
        assertTrue(count > 0);
        assertEquals(count, images.getChildCount());
        File files = details.getActivity().getFilesDir();
        assertTrue(new File(files, "img_0.jpg").exists());
        assertTrue(new File(files, "timg_0.jpg").exists());

        images.getChildAt(0).performClick();
        // A tap opens the full image through the FileProvider authority with read permission
        // granted, so an outside viewer can read a file kept in private storage.
        Intent view = shadowOf(details.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://ml.usefulappx.tspro.provider/files/img_0.jpg"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With checkActivities on, starting an intent that nothing resolves throws, so the second
        // tap takes the no-viewer path and must show the dialog titled dialog_img_title.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        images.getChildAt(0).performClick();
        assertDialog(R.string.dialog_img_title);

        // Destroying the details screen deletes every stored image, leaving the files folder
        // empty.
        info.pause().stop().destroy();
        assertEquals(0, files.listFiles().length);
    }

    @Test
    public void imagesFollowTheSetting() {
        // Under "2" no images are loaded at all.
        setImages("2");
        assertEquals(0, images(openFirst()).getChildCount());

        // Under "1" images depend on Wi-Fi: network id -1, which WifiInfo reports when not
        // associated with a network, gives none, and id 3 on the same info object gives some. The
        // local info hides the field of the same name.
        setImages("1");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(-1);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals(0, images(openFirst()).getChildCount());

        shadowOf(info).setNetworkId(3);
        assertTrue(images(openFirst()).getChildCount() > 0);
    }

    @Test
    public void downloadOpensTheTorrentFileInABitTorrentApp() throws Exception {
        TorrentInfoFragment details = openFirst();
        shadowOf(details.getActivity()).clickMenuItem(R.id.action_download);
        // With no activity registered for application/x-bittorrent, the download shows the dialog
        // titled dialog_bt_title.
        assertDialog(R.string.dialog_bt_title);

        // An invented component with a VIEW filter for the torrent MIME type lets the second tap
        // resolve.
        ComponentName app = new ComponentName("org.example.bittorrent", "org.example.bittorrent.Open");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/x-bittorrent");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        shadowOf(details.getActivity()).clickMenuItem(R.id.action_download);
        // The file downloads in the background, so the test waits for the started intent on the
        // application shadow before reading it.
        AppDriver.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/x-bittorrent", open.getType());
        String name = open.getData().getLastPathSegment();
        File file = new File(details.getActivity().getFilesDir(), name);
        assertEquals("content://ml.usefulappx.tspro.provider/files/" + name, open.getDataString());
        // ISO-8859-1 maps each byte to one character, so the bencoded key 4:info, the
        // length-prefixed string info, can be searched for in binary content.
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("4:info"));
    }

    @Test
    public void leavingDuringATorrentFileDownloadCancelsIt() {
        TorrentInfoFragment details = openFirst();
        // From here on background tasks are held, so the download the tap starts is queued but not
        // run.
        java.util.List<Runnable> background = AppDriver.holdBackgroundTasks();
        shadowOf(details.getActivity()).clickMenuItem(R.id.action_download);
        info.pause().stop().destroy();
        // Exactly one task was queued; running it after the screen is destroyed and idling the
        // looper must produce no dialog.
        assertEquals(1, background.size());
        background.get(0).run();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPageWithoutTheMirrorLinkOffersOnlyTheMagnet() throws Exception {
        Torrent torrent = openFirst().getTorrent();
        // The regex removes every whole line that mentions itorrents.org, newline included, so the
        // parser sees the page without the torrent file link.
        String page = ml.usefulappx.tspro.utils.CustomOkHttpClient.getInstance()
                .getHtml(torrent.getSite().getTorrentUrl(torrent)).replaceAll(".*itorrents\\.org.*\n", "");
        Torrent parsed = new ml.usefulappx.tspro.search.Parser1337x().parseDetails(page, new Torrent(torrent.getSite()));
        // Without that link the parsed torrent has no info, yet it keeps the same magnet.
        assertFalse(parsed.hasInfo());
        assertEquals(torrent.getMagnet(), parsed.getMagnet());
    }

    @Test
    public void magnetOpensInABitTorrentAppOrOffersOne() {
        TorrentInfoFragment details = openFirst();
        Torrent torrent = details.getTorrent();
        // This page offers both the download action and the magnet action on the toolbar menu.
        Menu menu = ((Toolbar) details.getActivity().findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_download));
        assertNotNull(menu.findItem(R.id.action_magnet));

        // With no resolver for the magnet URI, the tap shows the BitTorrent dialog.
        shadowOf(details.getActivity()).clickMenuItem(R.id.action_magnet);
        assertDialog(R.string.dialog_bt_title);

        Intent magnet = new Intent(Intent.ACTION_VIEW, Uri.parse(torrent.getMagnet()));
        // Registering a ResolveInfo for exactly this magnet intent makes it resolvable, so the
        // next tap starts the activity instead of showing the dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(magnet, new android.content.pm.ResolveInfo());
        shadowOf(details.getActivity()).clickMenuItem(R.id.action_magnet);
        Intent started = shadowOf(details.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getDataString().startsWith("magnet:?xt=urn:btih:"));
    }

    @Test
    public void shareSendsThePageLink() {
        TorrentInfoFragment details = openFirst();
        Torrent torrent = details.getTorrent();
        shadowOf(details.getActivity()).clickMenuItem(R.id.action_share);
        // The share action wraps an ACTION_SEND in a chooser; its text is the page link built from
        // the torrent id and its subject is the torrent name.
        Intent chooser = shadowOf(details.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://1337x.to/torrent/" + torrent.getTorrentId() + "/", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(torrent.getName(), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    @Config(qualifiers = "land")
    public void twoPaneShowsDetailsBesideTheList() {
        controller = AppDriver.launch();
        MainActivity activity = controller.get();
        View placeholder = activity.findViewById(R.id.llInfoPlaceholder);
        AppDriver.search(controller, SearchTest.COMMON_WORD);
        AppDriver.awaitList(activity);

        AppDriver.clickRow(activity, 0);
        // No activity starts; the details fragment appears in the pane and the placeholder hides.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TorrentInfoFragment first = detailPane(activity);
        AppDriver.awaitDetails(first);
        assertEquals(View.GONE, placeholder.getVisibility());
        // Tapping another row puts a new fragment, holding that row's torrent, into the pane.
        AppDriver.clickRow(activity, 1);
        TorrentInfoFragment second = detailPane(activity);
        assertNotSame(first, second);
        assertEquals(AppDriver.list(activity).getTorrents().get(1), second.getTorrent());

        // A new search empties the pane and shows the placeholder again.
        AppDriver.search(controller, SearchTest.COMMON_WORD);
        assertNull(detailPane(activity));
        assertEquals(View.VISIBLE, placeholder.getVisibility());

        AppDriver.awaitList(activity);
        AppDriver.clickRow(activity, 0);
        // Drawer item 1 resets to the start: the pane is emptied and the before-search text is
        // shown.
        AppDriver.drawer(activity).setSelection(1, true);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(detailPane(activity));
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvBeforeSearch).getVisibility());
    }

    @Test
    public void recreationKeepsTheQueryAndTheResults() {
        controller = AppDriver.launch();
        AppDriver.search(controller, SearchTest.COMMON_WORD);
        // The rows are copied because after recreate the list fragment may hold a different list
        // object; equals then compares the torrents.
        java.util.List<Torrent> rows = new java.util.ArrayList<>(AppDriver.awaitList(controller.get()).getTorrents());

        // After recreation the same rows are shown without the placeholder, and the SearchView
        // shows the query again.
        controller.recreate();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        assertEquals(rows, AppDriver.list(activity).getTorrents());
        assertFalse(AppDriver.list(activity).isListPlaceholderVisible());
        assertEquals(SearchTest.COMMON_WORD, AppDriver.searchView(activity).getQuery().toString());

        // A lifecycle pass runs between the two searches, then the activity is recreated after a
        // query with no match, and the list must come back empty rather than with the earlier
        // results.
        controller.pause().stop().saveInstanceState(new android.os.Bundle()).restart().resume();
        AppDriver.search(controller, "zzqx");
        AppDriver.awaitList(activity);
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(AppDriver.list(controller.get()).getTorrents().isEmpty());
    }

    private static TorrentInfoFragment detailPane(MainActivity activity) {
        // Idling first applies the fragment transactions posted by the last tap or search before
        // the pane is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return (TorrentInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_detail_container);
    }

    private static void assertDialog(int title) {
        // Dialogs may appear only after background work, so the wait comes first; reset clears the
        // latest dialog so that a later check sees only a new one.
        AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(title),
                shadowOf(dialog).getTitle().toString());
        ShadowAlertDialog.reset();
    }
}
