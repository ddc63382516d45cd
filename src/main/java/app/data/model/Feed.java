/*
 * Room entity of one feed url and the category it belongs to.
 */
package app.data.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "feed")
public class Feed {

    @PrimaryKey(autoGenerate = true)
    public int id;

    /**
     * Always 2 or more, as set by loadFeeds.
     */
    @ColumnInfo(name = "category_id")
    public int categoryId;

    public String url;
}
