/*
 * Activity that holds the toolbar, the category drawer and the EntryListFragment in content_frame.
 * The drawer rows are rebuilt from Room whenever categories change, and categoryIds maps each row
 * to the id the fragment gets. Picking a row or calling reloadEntryList replaces the fragment. The
 * new fragment reads the search state from the preferences, which a fresh start resets.
 */
package feed.reader.app.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ufundikitandani.androidapp.R;

import app.data.model.Category;
import app.ui.entrylist.EntryListFragment;
import app.util.PreferenceUtils;

import feed.reader.app.MyApplication;

import java.util.ArrayList;
import java.util.List;

/** The drawer lists a header, All items, Bookmarks, then the categories. */
public class MainActivity extends AppCompatActivity {

    /**
     * Runs parallel to the drawer adapter: index n holds the category id of drawer row n. With
     * categories 2, 3 and 4, rows 3 to 5 map to them.
     */
    private final List<Integer> categoryIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The entry list listens for changes of this key and jumps to the top.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The value is flipped on each tap because SharedPreferences notifies listeners only when
        // a value changes. Putting the same value twice would be silent.
        toolbar.setOnClickListener(v -> preferences.edit().putBoolean("toolbar_clicked",
                !preferences.getBoolean("toolbar_clicked", false)).apply());

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        ListView drawerList = findViewById(R.id.drawer_list);
        ArrayAdapter<String> drawerItems =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        drawerList.setAdapter(drawerItems);
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            // Row 0 is the header, with id -1, and opens nothing.
            if (position == 0) return;
            // The empty subtitle clears a search query shown by the previous list.
            setToolbarTitle(drawerItems.getItem(position), "");
            showEntryList(position, categoryIds.get(position));
            drawerLayout.closeDrawers();
        });
        ((MyApplication) getApplication()).getRepository().database.categoryDao().getCategories()
                .observe(this, categories -> {
                    // Both lists are cleared and refilled together on every change, so positions
                    // and ids stay aligned.
                    drawerItems.clear();
                    categoryIds.clear();
                    // The order of these three rows fixes the positions: header 0, All items 1 (id
                    // 1), Bookmarks 2 (id 0). EntryViewModel recognises Bookmarks by position 2.
                    addDrawerItem(drawerItems, getString(R.string.app_name), -1);
                    addDrawerItem(drawerItems, getString(R.string.nav_drawer_all_items), 1);
                    addDrawerItem(drawerItems, getString(R.string.nav_drawer_bookmarks), 0);
                    for (Category category : categories) {
                        addDrawerItem(drawerItems, category.title, category.id);
                    }
                });

        // On recreation the fragment manager restores the current fragment with its arguments, so
        // the list is not replaced here.
        if (savedInstanceState == null) {
            // a new start shows All items, not the last search
            PreferenceUtils.setIsSearch(this, false);
            PreferenceUtils.setSearchQuery(this, "");
            setToolbarTitle(getString(R.string.nav_drawer_all_items), "");
            // Position 1 with category 1 is All items.
            showEntryList(1, 1);
        }
    }

    private void addDrawerItem(ArrayAdapter<String> drawerItems, String title, int categoryId) {
        drawerItems.add(title);
        categoryIds.add(categoryId);
    }

    private void showEntryList(int position, int categoryId) {
        // Each choice builds a new fragment, so the list, view model arguments and search state
        // are read afresh.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, EntryListFragment.newInstance(position, categoryId))
                .commit();
    }

    /** The new list reads the search state from the preferences. */
    public void reloadEntryList() {
        // Expects an EntryListFragment already in content_frame. Its position and category are
        // reused for the new list.
        EntryListFragment fragment = (EntryListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        showEntryList(fragment.position, fragment.categoryId);
    }

    public void setToolbarTitle(String title, String subtitle) {
        // getSupportActionBar is non-null because onCreate installed the toolbar first.
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(subtitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
}
