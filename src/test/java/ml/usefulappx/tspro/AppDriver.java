/*
 * Test helper shared by the Robolectric UI tests. It stores the EULA preference, starts
 * MainActivity through the launcher intent, sends search intents, taps rows and opens the details
 * screen. Android work is advanced by idling the main looper after each step, and waits for
 * background searches poll a condition between idles. Fragments and private fields of the activity
 * are reached through the fragment manager and reflection, so the tests check the same objects the
 * screen uses. acceptEula must run before launch, and the list, layOut and await helpers need a
 * launched activity.
 */
package ml.usefulappx.tspro;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.mikepenz.materialdrawer.Drawer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * Drives the app as a user does: the launcher intent, the search intent the SearchView sends, and
 * waiting for the background tasks.
 */
final class AppDriver {

    /**
     * Writes 1 under the EULA key with commit, which writes synchronously, so the value is stored
     * before MainActivity is created.
     */
    static void acceptEula() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.pref_eula_key), 1).commit();
    }

    /**
     * Builds the same explicit launcher intent the home screen sends, and setup drives the
     * activity through create, start and resume; idling the main looper afterwards runs whatever
     * those callbacks posted.
     */
    static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("ml.usefulappx.tspro", MainActivity.class.getName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The intent the SearchView sends for a typed query; singleTop hands it to onNewIntent. */
    static void search(ActivityController<MainActivity> controller, String query) {
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        ShadowLooper.idleMainLooper();
    }

    static TorrentListFragment list(MainActivity activity) {
        return (TorrentListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    /** Waits for the list's search task: its progress bar gone. */
    static TorrentListFragment awaitList(MainActivity activity) {
        // The fragment is looked up again after the wait, because a search or a reset may put a
        // new TorrentListFragment into the container.
        await(() -> list(activity).getProgressBarView().getVisibility() != View.VISIBLE);
        return list(activity);
    }

    /** Lays the list out on a small screen and taps the row at that position. */
    static void clickRow(MainActivity activity, int position) {
        // Only rows that fit in the 480 by 200 pixel layout get a view holder; for a position
        // outside them findViewHolderForAdapterPosition returns null and the click throws.
        RecyclerView recyclerView = layOut(activity);
        recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    static RecyclerView layOut(MainActivity activity) {
        RecyclerView recyclerView = list(activity).getRecyclerView();
        // Robolectric does not lay views out by itself, so the RecyclerView is measured and laid
        // out with exact sizes before any row views exist; ResultsTest calls this again after
        // scrolls to refresh the children.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 200);
        return recyclerView;
    }

    /** Opens the details screen the list started for the tapped row. */
    static ActivityController<TorrentInfoActivity> openDetails(MainActivity activity, int position) {
        clickRow(activity, position);
        // The intent the tap started is taken off the queue and replayed into a real
        // TorrentInfoActivity; each started intent can be read this way only once.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        ActivityController<TorrentInfoActivity> info =
                Robolectric.buildActivity(TorrentInfoActivity.class, started).setup();
        awaitDetails(details(info.get()));
        return info;
    }

    static TorrentInfoFragment details(TorrentInfoActivity activity) {
        return (TorrentInfoFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    static void awaitDetails(TorrentInfoFragment details) {
        await(() -> details.getView().findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
    }

    /**
     * Polls up to 400 times, idling the main looper before each check and sleeping 25 ms after a
     * failed one, so a condition gets about ten seconds of real time for background tasks to
     * finish.
     */
    static void await(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 400; i++) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(25);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** From now on tasks started in the background wait in the list returned until the test runs them. */
    static java.util.List<Runnable> holdBackgroundTasks() {
        java.util.List<Runnable> held = new java.util.ArrayList<>();
        // The executor only adds each task to the list, so nothing started later runs until the
        // test calls run on an entry.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    static SearchView searchView(MainActivity activity) {
        return field(activity, "searchView");
    }

    static Drawer drawer(MainActivity activity) {
        return field(activity, "drawer");
    }

    /**
     * getDeclaredField looks only in the owner's runtime class and not in its superclasses, so the
     * field must be declared there; a missing field becomes an AssertionError.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
