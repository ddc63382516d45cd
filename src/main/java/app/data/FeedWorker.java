/*
 * Background work that fetches and parses a category's feeds and stores all their items in one
 * insert.
 */
package app.data;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.data.model.Entry;
import app.data.model.Feed;

import feed.reader.app.MyApplication;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Downloads the RSS 2.0 feeds of a category (every feed for ids 0 and 1) and stores their new
 * items. With a search query the query goes to each feed as its "s" parameter. When one feed cannot
 * be read or parsed, the work fails and nothing is stored.
 */
public class FeedWorker extends Worker {

    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_QUERY = "query";

    public FeedWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The repository comes from the application, so the worker shares the UI's database
        // instance.
        AppRepository repository = ((MyApplication) getApplicationContext()).getRepository();
        // Null when the request carried no query, which is the case for a plain refresh.
        String query = getInputData().getString(KEY_QUERY);
        try {
            List<Entry> entries = new ArrayList<>();
            // Without a category id the worker takes 1, which covers every feed.
            for (Feed feed : repository.database.categoryDao()
                    .getFeeds(getInputData().getInt(KEY_CATEGORY_ID, 1))) {
                // With a query, "s" is appended, for example a url plus s=fish. Without one the
                // stored url is fetched unchanged.
                String url = query == null ? feed.url : Uri.parse(feed.url).buildUpon()
                        .appendQueryParameter("s", query).build().toString();
                entries.addAll(parse(feed.id, url));
            }
            // There is one insert after every feed has parsed, so an exception from any feed skips
            // it entirely.
            repository.database.entryDao().insert(entries);
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
    }

    static List<Entry> parse(int feedId, String url) throws Exception {
        // The DocumentBuilder fetches the url itself. Every item element, at any depth, becomes
        // one entry.
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url)
                .getElementsByTagName("item");
        // Locale.US makes the English day and month names parse on any device. A pubDate in
        // another format throws and fails the whole work.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            Entry entry = new Entry();
            entry.feedId = feedId;
            entry.title = text(item, "title");
            entry.link = text(item, "link");
            String guid = text(item, "guid");
            // An item without a guid falls back to its link, which then becomes the key of the
            // unique (feed_id, guid) index.
            entry.guid = guid.isEmpty() ? entry.link : guid;
            entry.description = text(item, "description");
            String date = text(item, "pubDate");
            // A missing pubDate takes the fetch time, so such items sort as newest.
            entry.date = date.isEmpty() ? System.currentTimeMillis() : rfc822.parse(date).getTime();
            entries.add(entry);
        }
        return entries;
    }

    private static String text(Element item, String tag) {
        // Takes the first descendant with this tag, trimmed. A missing tag gives "", which the
        // callers treat as absent.
        Node node = item.getElementsByTagName(tag).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }
}
