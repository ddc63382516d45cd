/*
 * Room database of categories, feeds and entries. On first creation it fills the category and feed
 * tables from a bundled tab-separated resource. AppRepository calls create once and hands out the
 * DAOs from the result. Entries start empty and are filled later by FeedWorker.
 */
package app.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.ufundikitandani.androidapp.R;

import app.data.model.Category;
import app.data.model.Entry;
import app.data.model.Feed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

@Database(entities = {Category.class, Feed.class, Entry.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract CategoryDao categoryDao();

    public abstract EntryDao entryDao();

    static AppDatabase create(Context context) {
        return Room.databaseBuilder(context, AppDatabase.class, "feed_reader.db")
                .addCallback(new Callback() {
                    @Override
                    public void onCreate(@NonNull SupportSQLiteDatabase db) {
                        // Room runs onCreate only when the database file is first made, so the
                        // feed list is loaded once and never again on later opens.
                        loadFeeds(context, db);
                    }
                })
                .build();
    }

    /**
     * res/raw/feeds.tsv holds one feed a line, "category title TAB feed url"; categories are
     * numbered from 2 in the order they first appear.
     */
    static void loadFeeds(Context context, SupportSQLiteDatabase db) {
        // Maps a category title to its assigned id, for this load only, so every feed of a title
        // shares one category row.
        Map<String, Integer> categoryIds = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.feeds), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                // A blank line or a line without a tab splits into one field and is skipped.
                if (fields.length < 2) continue;
                Integer categoryId = categoryIds.get(fields[0]);
                if (categoryId == null) {
                    // The id follows from how many titles were seen before. The first new title
                    // gets 0 + 2 = 2 and the third gets 2 + 2 = 4, so ids 0 and 1 stay free for
                    // All items and Bookmarks.
                    categoryId = categoryIds.size() + 2;
                    categoryIds.put(fields[0], categoryId);
                    // The category row is written before its first feed row, so every feed's
                    // category_id already exists.
                    db.execSQL("INSERT INTO category (id, title) VALUES (?, ?)",
                            new Object[] { categoryId, fields[0] });
                }
                // The feed id is left to autoGenerate, so feeds are numbered in file order.
                db.execSQL("INSERT INTO feed (category_id, url) VALUES (?, ?)",
                        new Object[] { categoryId, fields[1] });
            }
        } catch (IOException e) {
            // A resource that cannot be read fails the database creation instead of leaving an
            // empty feed list.
            throw new IllegalStateException(e);
        }
    }
}
