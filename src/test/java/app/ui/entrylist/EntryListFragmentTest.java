/*
 * Robolectric tests that launch MainActivity and drive the EntryListFragment through its menu,
 * drawer, toolbar, search view and rows. They use the real Room database and a WorkManager
 * installed in setUp. Refresh and search run FeedWorker, which fetches from a local HttpServer
 * that records each request's query string. The helpers step the main looper while background
 * threads keep running, and waitFor polls a condition until a real-time deadline. Between tests,
 * state is reset through the default preferences, the server, and system properties cleared in
 * tearDown.
 */
package app.ui.entrylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.sun.net.httpserver.HttpServer;
import com.ufundikitandani.androidapp.R;

import app.data.AppRepository;
import app.data.model.Entry;

import feed.reader.app.MyApplication;
import feed.reader.app.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the entry list, started from MainActivity. A local HTTP server stands in for the
 * feed sites: it serves stubs/feeds/, and "not a feed" for the path in {@link #badFeed}.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryListFragmentTest {

    /**
     * Holds one entry per served request. The list is written on the server's thread and read by
     * the test thread.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>(); // one a request
    /**
     * Written by the test and read by the server thread, hence volatile.
     */
    private volatile String badFeed = "";
    private HttpServer server;
    private AppRepository repository;
    private SharedPreferences preferences;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration.Builder().build();
        // Installs this instance as the one WorkManager.getInstance returns, so the view model's
        // work runs through the test's configuration.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));

        // Port 0 lets the system pick a free port, which is read back below to build the feed
        // urls.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // A request without a query records the string "null", so a plain refresh adds "null"
            // and a search adds, for example, "s=fish".
            queries.add(String.valueOf(exchange.getRequestURI().getQuery()));
            String path = exchange.getRequestURI().getPath();
            // For example, path /tech.xml reads stubs/feeds/tech.xml under the working directory.
            // The badFeed path gets a body the XML parser rejects, so FeedWorker fails.
            byte[] body = path.equals(badFeed) ? "not a feed".getBytes()
                    : Files.readAllBytes(Paths.get("stubs/feeds" + path));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        repository = ((MyApplication) context).getRepository();
        // The urls loaded from feeds.tsv are rewritten to this server's port before any fetch.
        String host = "http://localhost:" + server.getAddress().getPort();
        // runQuery goes through db(), off the test thread, and inside a transaction.
        db(() -> {
            repository.runQuery(new SimpleSQLiteQuery(
                    "UPDATE feed SET url = replace(url, 'http://localhost:8080', ?)",
                    new Object[] { host }));
            return null;
        });
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so launches in the tests already see startup sync turned
        // off.
        preferences.edit().putBoolean("sync_on_startup", false).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Tests set these as system properties. Clearing them keeps one test's setting out of the
        // next.
        for (String key : Arrays.asList("is_wordpress_json", "is_restore_list_state",
                "show_single_entry_detail_layout")) {
            System.clearProperty(key);
        }
    }

    @Test
    public void categoryListShowsTheChoiceNewestFirst() {
        MainActivity activity = launch();
        // The database has feeds but no entries before the first refresh, so the empty view shows.
        assertEquals(View.VISIBLE, fragment().emptyView.getVisibility());
        // All three feeds together give 8 items.
        refresh(activity, 8);
        assertEquals("Open source editor released", titles().get(0));
        assertEquals(View.GONE, fragment().emptyView.getVisibility());
        // The default layout is one column.
        assertEquals(1, ((GridLayoutManager) fragment().entryList.getLayoutManager()).getSpanCount());

        // Set before picking a category so the new fragment reads the compact setting and uses two
        // columns.
        preferences.edit().putBoolean("is_compact_layout", true).commit();
        // Rows 3, 4 and 5 follow header, All items and Bookmarks, and map to category ids 2, 3 and
        // 4.
        pickInDrawer(activity, 5); // Science
        waitFor(() -> titles().equals(Arrays.asList("Deep sea fish found", "Comet seen at dawn")));
        assertEquals(2, ((GridLayoutManager) fragment().entryList.getLayoutManager()).getSpanCount());

        pickInDrawer(activity, 2); // Bookmarks: none yet
        // No entry has is_bookmarked set, so the list is empty and the empty view shows again.
        waitFor(() -> titles().isEmpty() && fragment().emptyView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void refreshStoresNewItemsUnlessAFeedIsBad() throws Exception {
        // The tech feed now serves an invalid body.
        badFeed = "/tech.xml";
        MainActivity activity = launch();
        // Waiting for 0 titles with the refreshed flag set shows that the flag is set even when
        // the work fails.
        refresh(activity, 0);
        assertEquals(WorkInfo.State.FAILED, WorkManager.getInstance(activity)
                .getWorkInfosByTag("tag_feed_refresh_work1").get().get(0).getState());
        // The worker inserts once after all feeds parse, so the items of the good feeds are
        // missing too.
        assertEquals(0, (int) db(() -> repository.database.entryDao().countAll()));

        badFeed = "";
        // The flag is cleared so the next wait sees this refresh set it again.
        preferences.edit().remove("is_category_refreshed_1").commit();
        fragment().onRefresh(); // pull down
        waitFor(() -> titles().size() == 8 && preferences.getBoolean("is_category_refreshed_1", false));
        scrollTo(5);
        // The second pull comes after scrolling down. The list must return to the top, and the
        // count stays 8 because stored (feed_id, guid) pairs are ignored on insert.
        fragment().onRefresh();
        waitFor(() -> visible(0));
        assertEquals(8, titles().size());
    }

    @Test
    public void startupSyncRunsOnceUnlessTurnedOff() {
        // Removing the key lets the fragment use its default, which syncs on launch.
        preferences.edit().remove("sync_on_startup").commit();
        launch();
        waitFor(() -> titles().size() == 8);
        // One request per feed: three feeds give three requests.
        assertEquals(3, queries.size());
        assertTrue(preferences.getBoolean("is_category_refreshed_1", false));

        // A second launch with category 1 already marked refreshed sends nothing.
        launch();
        // Turning sync off and clearing the flag before a third launch must also send nothing.
        preferences.edit().putBoolean("sync_on_startup", false)
                .putBoolean("is_category_refreshed_1", false).commit();
        launch();
        // Gives any wrongly started work time to reach the server before counting.
        idle(2000);
        assertEquals(3, queries.size());
    }

    @Test
    public void searchNarrowsTheListAndSearchesOnline() {
        MainActivity activity = launch();
        refresh(activity, 8);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView())
                .setQuery("SOLAR", false);
        // Matching ignores case, because the DAO lowers both the title and the query.
        waitFor(() -> titles().equals(Arrays.asList("Solar farm powers town", "Solar farm powers town")));
        assertTrue(preferences.getBoolean("is_search", false));
        assertEquals("SOLAR", preferences.getString("search_query", ""));
        assertEquals("SOLAR", toolbar.getSubtitle());

        // With this property set, the test expects the search to reach the feeds as s=fish
        // requests.
        System.setProperty("is_wordpress_json", "true");
        // Requests from the earlier refresh are dropped so only search requests are counted.
        queries.clear();
        List<Fragment> lists = new ArrayList<>();
        // Counts EntryListFragments created from here on. The false flag leaves child fragments
        // out.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentCreated(FragmentManager manager, Fragment list,
                            Bundle state) {
                        lists.add(list);
                    }
                }, false);
        EntryListFragment typing = fragment();
        for (String query : Arrays.asList("f", "fi", "fis", "fish")) { // typed key by key
            // The four queries go in without idling, as fast typing would, so earlier searches are
            // replaced before they finish.
            EntryListFragment.setSearchQuery(typing, query);
        }
        waitFor(() -> titles().equals(Arrays.asList("Deep sea fish found")));
        idle(1000);
        // a replaced search may have sent requests already; the last one asks each feed once
        assertEquals(3, Collections.frequency(queries, "s=fish"));
        assertEquals(1, lists.size()); // one reload when the search is done
    }

    @Test
    public void markAllAsReadAsksFirstAndSyncsByGuid() {
        MainActivity activity = launch();
        // The menu item is tapped before any refresh.
        shadowOf(activity).clickMenuItem(R.id.action_mark_all_as_read);
        idle(500);
        assertNull(ShadowDialog.getLatestDialog()); // no entries, no dialog

        refresh(activity, 8);
        // Row 3 is the first category, id 2.
        pickInDrawer(activity, 3); // News
        waitFor(() -> titles().size() == 3);
        // Cancelling must leave all 8 entries unread.
        answerMarkAllAsRead(activity, DialogInterface.BUTTON_NEGATIVE);
        idle(500);
        assertEquals(8, unread());

        answerMarkAllAsRead(activity, DialogInterface.BUTTON_POSITIVE);
        // the three of News, and the item of Technology with the guid of one of them
        waitFor(() -> unread() == 4);
    }

    @Test
    public void adAdapterWrapsTheEntryAdapter() {
        // No ad rows are placed here, so the wrapping adapter's count equals the 8 entries.
        refresh(launch(), 8);
        assertTrue(fragment().entryList.getAdapter() instanceof MoPubRecyclerAdapter);
        assertEquals(8, fragment().entryList.getAdapter().getItemCount());
    }

    @Test
    public void backFromAnEntryRestoresTheListPosition() {
        MainActivity activity = launch();
        refresh(activity, 8);
        // The restore-list-state property is turned on before opening an entry.
        System.setProperty("is_restore_list_state", "true");
        openEntryAndComeBack(activity, 4);
        // After returning, the list shows entry 4 again and the stored position is reset to 0.
        assertTrue(visible(4));
        assertEquals(0, preferences.getInt("current_list_position1", -1));

        // With single-entry detail layout on, the test expects no restore: row 6 stays out of view
        // and its position stays stored.
        System.setProperty("show_single_entry_detail_layout", "true");
        openEntryAndComeBack(activity, 6);
        assertFalse(visible(6));
        assertEquals(6, preferences.getInt("current_list_position1", -1));
    }

    @Test
    public void toolbarTapJumpsToTop() {
        MainActivity activity = launch();
        refresh(activity, 8);
        // Two taps because each one flips the stored boolean, and both the false-to-true and the
        // true-to-false change must jump to the top.
        for (int tap = 0; tap < 2; tap++) {
            scrollTo(5);
            activity.findViewById(R.id.toolbar).performClick();
            idle(100);
            assertTrue(visible(0));
        }
    }

    @Test
    public void recreationKeepsPositionCategoryAndQuery() {
        // Row 4 is the second category, id 3.
        pickInDrawer(launch(), 4); // Technology
        // Waits until the new fragment has replaced the All items list.
        waitFor(() -> fragment().categoryId == 3);
        EntryListFragment.setSearchQuery(fragment(), "phone");
        idle(500);
        // Rebuilds the activity from saved state, so the fragment manager restores the fragment
        // instead of MainActivity creating one.
        controller.recreate();
        idle(500);
        assertEquals(4, fragment().position);
        assertEquals(3, fragment().categoryId);
        assertEquals("phone", fragment().searchQuery);

        // A new controller has no saved state, so MainActivity clears the search preferences and
        // shows All items.
        launch(); // a new start shows All items, not the last search
        assertEquals("", fragment().searchQuery);
    }

    // --- helpers ----------------------------------------------------------------------------

    private MainActivity launch() {
        // setup runs create, start, resume and visible. The idle lets LiveData deliver categories
        // and the first page.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        return controller.get();
    }

    private EntryListFragment fragment() {
        // This is read each time because every drawer pick or reload puts a new fragment in
        // content_frame.
        return (EntryListFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The current list is null until the first page arrives.
        if (fragment().adapter.entries.getCurrentList() == null) return titles;
        for (Entry entry : fragment().adapter.entries.getCurrentList()) titles.add(entry.title);
        return titles;
    }

    /** Taps Refresh and waits until the work is done and the list holds that many entries. */
    private void refresh(MainActivity activity, int entries) {
        // The wait watches category 1's flag, so this helper fits the All items list the tests
        // start on.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> preferences.getBoolean("is_category_refreshed_1", false)
                && titles().size() == entries);
    }

    private void pickInDrawer(MainActivity activity, int position) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // performItemClick with a null view still runs MainActivity's item listener with this
        // position and id.
        drawer.performItemClick(null, position, position);
    }

    private void answerMarkAllAsRead(MainActivity activity, int button) {
        // Resetting first means a dialog left from an earlier tap cannot satisfy the wait below.
        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.action_mark_all_as_read);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog names the category currently shown.
        assertEquals("News", ((TextView) dialog.findViewById(R.id.alertTitle)).getText());
        dialog.getButton(button).performClick();
    }

    private void openEntryAndComeBack(MainActivity activity, int position) {
        scrollTo(position);
        // The row must be laid out, hence the scroll. Tapping it runs EntryAdapter's click
        // listener.
        fragment().entryList.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(fragment().getEntry(position).link, started.intent.getDataString());
        // The adapter saved the tapped position before starting the activity.
        assertEquals(position, preferences.getInt("current_list_position1", -1));
        // The list is scrolled away so a later restore can be observed.
        scrollTo(0);
        assertFalse(visible(position));
        // Delivers the result for the request started by the tap, as returning from the browser
        // would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        // Gives the fragment time to restore its position after the result.
        idle(1500);
    }

    private void scrollTo(int position) {
        fragment().entryList.scrollToPosition(position);
        idle(100);
    }

    private boolean visible(int position) {
        GridLayoutManager layoutManager =
                (GridLayoutManager) fragment().entryList.getLayoutManager();
        // Both bounds are inclusive, so a partly shown row counts as visible.
        return layoutManager.findFirstVisibleItemPosition() <= position
                && position <= layoutManager.findLastVisibleItemPosition();
    }

    private int unread() {
        return db(() -> {
            // Counts across all feeds, so one guid stored under two feeds counts twice.
            try (Cursor cursor = repository.database.query(
                    "SELECT COUNT(*) FROM entries WHERE is_unread = 1", null)) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        });
    }

    /** Room refuses the main thread, which is the test's. */
    private static <T> T db(Callable<T> call) {
        try {
            // get blocks until the call finishes, and a thrown exception surfaces wrapped from
            // get.
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (Exception e) {
            // Any failure in the call fails the test.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for that much of its time, letting background threads go on. */
    private static void idle(long millis) {
        // For example, idle(500) runs 10 steps of 50 ms of looper time and sleeps 5 ms of real
        // time after each, about 50 ms in all.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // The deadline is in real time, so slow background work gets up to 20 seconds. Each miss
        // idles another 50 ms of looper time.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle(50);
        }
    }
}
