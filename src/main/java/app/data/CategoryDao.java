/*
 * Room queries for categories and for the feeds that a list or a refresh covers.
 */
package app.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;

import app.data.model.Category;
import app.data.model.Feed;

import java.util.List;

@Dao
public interface CategoryDao {

    /**
     * Room returns null when no row has this id.
     */
    @Query("SELECT * FROM category WHERE id = :id")
    Category getCategory(int id);

    /**
     * Ordered by id, so categories keep the order in which feeds.tsv first named them.
     */
    @Query("SELECT * FROM category ORDER BY id")
    LiveData<List<Category>> getCategories();

    /** Ids 0 and 1 (All items, Bookmarks) take every feed. */
    @Query("SELECT * FROM feed WHERE :categoryId < 2 OR category_id = :categoryId")
    List<Feed> getFeeds(int categoryId);
}
