/*
 * Room entity of one stored feed item, with its read and bookmark flags kept as 0/1 integers.
 */
package app.data.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/** An item of a feed; a feed stores each guid once. */
@Entity(tableName = "entries", indices = @Index(value = {"feed_id", "guid"}, unique = true))
public class Entry {

    // Room assigns the id on insert. EntryAdapter's diff uses it as the item identity.
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo(name = "feed_id")
    public int feedId;

    public String title;
    public String link;
    public String guid;
    public String description;

    /** Publication time in milliseconds. */
    public long date;

    // New entries start unread. syncReadStatus sets it to 0 or 1 by guid.
    @ColumnInfo(name = "is_unread")
    public int isUnread = 1;

    // Defaults to 0. The Bookmarks list shows only rows where it is 1.
    @ColumnInfo(name = "is_bookmarked")
    public int isBookmarked;
}
