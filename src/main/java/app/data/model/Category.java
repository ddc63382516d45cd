/*
 * Room entity of a drawer category. Ids are assigned by AppDatabase.loadFeeds, not generated.
 */
package app.data.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "category")
public class Category {

    @PrimaryKey
    public int id;

    public String title;
}
