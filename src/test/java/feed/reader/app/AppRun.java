/*
 * Launches MainActivity under Robolectric and drives the main looper until the preference
 * is_category_refreshed_1 turns true or 30 real seconds pass. It then idles two more seconds and
 * prints the toolbar title, each drawer item and each entry title. It asserts nothing.
 */
package feed.reader.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.ufundikitandani.androidapp.R;

import app.ui.entrylist.EntryListFragment;

import feed.reader.app.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start command (README): launches MainActivity, waits for the startup sync of All items and
 * prints what the screen shows. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 30_000;
        // Each pass runs main-looper tasks due within 100 ms of Robolectric time, then sleeps 20
        // real milliseconds for other threads. A flag that stays false just ends the loop at the
        // deadline.
        while (!PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("is_category_refreshed_1", false)
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("Drawer: " + drawer.getItemAtPosition(i));
        }
        // The cast assumes the content frame holds an EntryListFragment. Any other fragment throws
        // ClassCastException; no fragment leaves list null, which fails below.
        EntryListFragment list = (EntryListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        for (int i = 0; i < list.entryList.getAdapter().getItemCount(); i++) {
            System.out.println("Row " + i + ": " + list.getEntry(i).title);
        }
    }
}
