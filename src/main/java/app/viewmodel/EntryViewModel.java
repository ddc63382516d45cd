/*
 * ViewModel behind the entry list. init builds a paged LiveData of entries from EntryDao and gets
 * WorkManager, so it must run before any other method. Refreshes and searches are enqueued as
 * unique FeedWorker work per category, and their progress is observed by tag. Setting reload
 * rebuilds the paged list from scratch.
 */
package app.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.data.AppRepository;
import app.data.FeedWorker;
import app.data.model.Entry;

import feed.reader.app.MyApplication;

import java.util.List;

public class EntryViewModel extends ViewModel {

    /**
     * Each value set here makes switchMap build a new paged list. The value is only a trigger.
     */
    private final MutableLiveData<Integer> reload = new MutableLiveData<>();
    private LiveData<PagedList<Entry>> entries;
    private WorkManager workManager;

    /** Position 2 (Bookmarks) lists bookmarked entries; a search lists the titles with the query. */
    public void init(Context context, int position, int categoryId, boolean isSearch, String query) {
        // The repository comes from the application, so the view model shares the database the
        // workers write to.
        AppRepository repository = ((MyApplication) context.getApplicationContext()).getRepository();
        // Stays null until init runs, so refreshCategory, search and getWorkInfos need init first.
        workManager = WorkManager.getInstance(context);
        // Pages of 50 with no placeholders, so the adapter only ever sees loaded entries.
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(50).setEnablePlaceholders(false).build();
        // Bookmarks is chosen by drawer position 2, while its category id 0 makes the query take
        // every feed. Outside a search the query is "", matching every title.
        entries = Transformations.switchMap(reload, id -> new LivePagedListBuilder<>(
                repository.database.entryDao().getEntries(position == 2, categoryId,
                        isSearch ? query : ""), config).build());
        // Sets the first value so the list loads as soon as it is observed.
        reload.setValue(categoryId);
    }

    /**
     * Null until init has run.
     */
    public LiveData<PagedList<Entry>> getEntries() {
        return entries;
    }

    /**
     * Forces a fresh paged list. The argument is only the trigger value; the query keeps the
     * arguments given to init.
     */
    public void reloadEntries(int categoryId) {
        reload.setValue(categoryId);
    }

    /**
     * A null query makes FeedWorker fetch the stored urls unchanged. The tag for category 1 is
     * "tag_feed_refresh_work1".
     */
    public void refreshCategory(int categoryId) {
        enqueue("tag_feed_refresh_work" + categoryId, categoryId, null);
    }

    /**
     * Uses a tag apart from refresh, so a search replaces only an earlier search of the same
     * category.
     */
    public void search(int categoryId, String query) {
        enqueue("tag_feed_search_work" + categoryId, categoryId, query);
    }

    /** One work a tag: a new request replaces the last, so the tag's first WorkInfo is the latest. */
    private void enqueue(String tag, int categoryId, String query) {
        // A null query is stored as absent, which FeedWorker reads back as null.
        Data data = new Data.Builder().putInt(FeedWorker.KEY_CATEGORY_ID, categoryId)
                .putString(FeedWorker.KEY_QUERY, query).build();
        // The unique work name and the tag are the same string, so getWorkInfos with that tag sees
        // this request.
        workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(FeedWorker.class).addTag(tag).setInputData(data)
                        .build());
    }

    /**
     * WorkManager's LiveData emits whenever the state of work with this tag changes.
     */
    public LiveData<List<WorkInfo>> getWorkInfos(String tag) {
        return workManager.getWorkInfosByTagLiveData(tag);
    }
}
