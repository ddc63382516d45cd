/*
 * Room queries over stored entries: a paged list for the entry list, counts, and read-state sync
 * by guid.
 */
package app.data;

import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.data.model.Entry;

import java.util.List;

@Dao
public interface EntryDao {

    /** Newest first; categoryId 0 or 1 takes every feed, and query "" every title. */
    @Query("SELECT * FROM entries WHERE (NOT :bookmarks OR is_bookmarked = 1)" +
            " AND (:categoryId < 2 OR feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId))" +
            " AND instr(lower(title), lower(:query)) > 0 ORDER BY date DESC")
    DataSource.Factory<Integer, Entry> getEntries(boolean bookmarks, int categoryId, String query);

    /**
     * Counts the entries of every feed whose category_id equals the argument.
     */
    @Query("SELECT COUNT(*) FROM entries" +
            " WHERE feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId)")
    int countByCategory(int categoryId);

    @Query("SELECT COUNT(*) FROM entries")
    int countAll();

    /**
     * DISTINCT because one guid can be stored under several feeds.
     */
    @Query("SELECT DISTINCT guid FROM entries WHERE is_unread = 0")
    List<String> getReadGuids();

    /**
     * Matches by guid alone across all feeds, so an item with the same guid in another feed
     * changes too.
     */
    @Query("UPDATE entries SET is_unread = :isUnread WHERE guid IN (:guids)")
    void syncReadStatus(int isUnread, List<String> guids);

    /** Entries already stored (same feed and guid) are left as they are. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(List<Entry> entries);
}
