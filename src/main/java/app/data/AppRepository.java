/*
 * Owns the single AppDatabase and adds write helpers on top of the DAOs.
 */
package app.data;

import android.content.Context;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

public class AppRepository {

    public final AppDatabase database;

    public AppRepository(Context context) {
        database = AppDatabase.create(context);
    }

    /** Runs an UPDATE in a transaction, so that the lists that observe the tables reload. */
    public void runQuery(SimpleSQLiteQuery query) {
        // The update runs inside runInTransaction instead of through a DAO, so Room's invalidation
        // tracker still sees the change.
        database.runInTransaction(() -> {
            SupportSQLiteStatement statement = database.compileStatement(query.getSql());
            query.bindTo(statement);
            statement.executeUpdateDelete();
        });
    }

    public List<String> getReadGuids() {
        return database.entryDao().getReadGuids();
    }

    /** Sets is_unread on every entry with one of these guids, in chunks under SQLite's 999 arguments. */
    public void syncReadStatus(int isUnread, List<String> guids) {
        // The guids go in slices of at most 500. For example, 1200 guids make three calls covering
        // 0–500, 500–1000 and 1000–1200, each binding at most 501 arguments with isUnread.
        for (int i = 0; i < guids.size(); i += 500) {
            database.entryDao().syncReadStatus(isUnread,
                    guids.subList(i, Math.min(guids.size(), i + 500)));
        }
    }
}
