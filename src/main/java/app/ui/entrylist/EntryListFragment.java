/*
 * Shows the paged entries of one navigation-drawer category in a grid, optionally mixed with MoPub
 * native ads, and drives refresh, search and mark-all-as-read for that category. newInstance
 * stores the drawer position and category id as arguments, onCreateView reads them and builds the
 * list, wrapping the entry adapter in a MoPubRecyclerAdapter when ads are enabled, and
 * onActivityCreated obtains the EntryViewModel and later observes its paged entries and the
 * WorkManager work tagged with the category id. Search text goes from SearchQueryListener into
 * setSearchQuery, which stores the query and either starts an online search whose work is observed
 * or asks MainActivity to reload. Because ads take list slots, getEntry and onActivityResult
 * convert between list positions and entry positions through the ad adapter.
 */
package app.ui.entrylist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.ufundikitandani.androidapp.R;

import app.data.AppRepository;
import app.data.model.Category;
import app.data.model.Entry;
import app.ui.adapter.EntryAdapter;
import app.util.PreferenceUtils;
import app.util.ThemeUtils;
import app.viewmodel.EntryViewModel;
import app.AppConfig;
import app.ui.decoration.GridSpacingDecoration;

import feed.reader.app.MyApplication;
import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.views.RecyclerEmptyErrorView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A simple {@link Fragment} subclass.
 */
public class EntryListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, EntryAdapter.Listener {

    /**
     * Obtained in onActivityCreated, so it is null during onCreateView; refreshFeed and
     * setSearchQuery check it before use.
     */
    public EntryViewModel viewModel;

    /**
     * Looked up in onCreateView and checked for null everywhere, so a layout without it only loses
     * the refresh indicator.
     */
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerEmptyErrorView entryList;
    /**
     * Its entries paged list receives each PagedList from the view model; with ads enabled it is
     * wrapped, so indexes in entryList differ from indexes in entries.
     */
    public EntryAdapter adapter;

    /**
     * Non-null only when MoPub is enabled and construction in onCreateView got that far; every
     * position conversion and ad call checks it.
     */
    public MoPubRecyclerAdapter adRecyclerAdapter;
    /**
     * Built once in onCreateView; loadAds falls back to the overloads that take only the ad unit
     * id when it is null.
     */
    public RequestParameters adRequestParameters;

    public View emptyView;

    public int position; // category position in the navigation drawer
    /**
     * Values above 1 are treated as a real category in mark-all-as-read; the id is also appended
     * to work tags and preference keys.
     */
    public int categoryId;

    /**
     * setSearchQuery acts only when the new query differs from this value, so with the initial
     * empty string an empty query does nothing.
     */
    public String searchQuery = "";
    /**
     * Kept so the observer of the previous search can be removed before a new search's work is
     * observed.
     */
    public LiveData<List<WorkInfo>> searchWorkInfos;
    public Entry selectedEntry = null;

    /**
     * The framework recreates fragments through this no-argument constructor, which is why state
     * is passed through arguments instead.
     */
    public EntryListFragment() {
        // Required empty public constructor
    }

    /**
     * The keys written here must match those read in onCreateView; the same keys are reused for
     * the saved instance state.
     */
    public static EntryListFragment newInstance(int navDrawerPosition, int categoryId) {
        EntryListFragment fragment = new EntryListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", navDrawerPosition);
        bundle.putInt("id", categoryId);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Ad resources are released only when MoPub is enabled; any exception is printed and swallowed
     * so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        // release the resources of MoPub ads
        if (AppConfig.isMoPubEnabled()) {
            try {
                if (adRecyclerAdapter != null) adRecyclerAdapter.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    /**
     * Registered in onAttach; it reacts only to keys listed in prefKeys, and for now a change to
     * toolbar_clicked jumps the list to the top.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            (s, key) -> {
                String[] prefKeys = {
                        "toolbar_clicked"
                };

                // The listener can fire whenever the preference changes, so it bails out unless
                // the fragment is attached and not being removed.
                if (!isAdded() || isDetached() || isRemoving()) return;
                // indexOf returns -1 when the changed key is not in the list, which filters out
                // every unrelated preference.
                if (Arrays.asList(prefKeys).indexOf(key) == -1) return;

                if ("toolbar_clicked".equals(key)) {
                    // A plain jump instead of a smooth scroll, so the list reaches the top
                    // immediately even when far down.
                    scrollTo(0, false);
                }
            };

    @Override
    public void onStop() {
        super.onStop();

        // Hides the swipe indicator when the fragment stops, after the 250 ms delay used by
        // stopRefreshing.
        stopRefreshing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment would not receive onPrepareOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        PreferenceUtils.registerOnChangeListener(getActivity(), preferenceChangeListener);
    }

    @Override
    public void onRefresh() {
        // A swipe is a manual refresh: the false flag refreshes ads and always asks the view model
        // to refresh this category.
        refreshFeed(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Saved state takes priority over arguments so a recreated fragment keeps its search
        // query; with neither, position and categoryId stay 0.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
            categoryId = savedInstanceState.getInt("id");
            searchQuery = savedInstanceState.getString("search_query");
        } else if (getArguments() != null) {
            position = getArguments().getInt("position");
            categoryId = getArguments().getInt("id");
        }
        
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_entry_list, container, false);

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        entryList = rootView.findViewById(R.id.entry_list);
        emptyView = rootView.findViewById(R.id.empty_view);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(
                    ThemeUtils.getSwipeRefreshColor(getActivity(), true));
            swipeRefreshLayout.setProgressBackgroundColorSchemeResource(
                    ThemeUtils.getSwipeRefreshColor(getActivity(), false));
            swipeRefreshLayout.setOnRefreshListener(this);
        }

        // The compact preference selects both this item layout and, in setupRecyclerView, the
        // column count, so the two choices stay in step.
        int itemLayout = PreferenceUtils.isCompactLayout(getActivity()) ?
                R.layout.list_item_entry_compact : R.layout.list_item_entry_large;
        adapter = new EntryAdapter(getActivity(), itemLayout, this);
        
        if (AppConfig.isMoPubEnabled()) {
            try {
                EnumSet<RequestParameters.NativeAdAsset> desiredAssets =
                        EnumSet.of(
                                RequestParameters.NativeAdAsset.TITLE,
                                RequestParameters.NativeAdAsset.TEXT,
                                RequestParameters.NativeAdAsset.ICON_IMAGE,
                                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);
                // Requests ads with no location, empty keywords and only the five listed assets.
                adRequestParameters = new RequestParameters.Builder()
                        .location(null)
                        .keywords("")
                        .desiredAssets(desiredAssets)
                        .build();

                // Server positioning means ad slots come from the ad server's configuration; from
                // here on entryList indexes include those slots.
                adRecyclerAdapter = new MoPubRecyclerAdapter(getActivity(), adapter,
                        new MoPubNativeAdPositioning.MoPubServerPositioning());
                
                // Define a view binding for Facebook audience ads
                FacebookAdRenderer.FacebookViewBinder facebookBinder =
                        new FacebookAdRenderer.FacebookViewBinder
                                .Builder(R.layout.native_ad_list_item_facebook)
                                .textId(R.id.native_ad_body)
                                .mediaViewId(R.id.native_ad_media)
                                .adIconViewId(R.id.native_ad_icon)
                                .adChoicesRelativeLayoutId(R.id.ad_choices_container)
                                .advertiserNameId(R.id.native_ad_title)
                                .callToActionId(R.id.native_ad_call_to_action)
                                .build();

                FacebookAdRenderer facebookRenderer =
                        new FacebookAdRenderer(facebookBinder);
                // The FacebookAdRenderer is registered regardless of the remote flag below.
                adRecyclerAdapter.registerAdRenderer(facebookRenderer);

                // Defaults to true, so if Remote Config throws, the MoPub video and static
                // renderers are still registered.
                boolean showMopubAds = true;
                try {
                    showMopubAds = FirebaseRemoteConfig.getInstance()
                            .getBoolean("show_mopub_native_ads_entry_list");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The remote flag show_mopub_native_ads_entry_list decides whether MoPub's own
                // video and static renderers are added next to the Facebook one.
                if (showMopubAds) {
                    // Define a view binding for native ads video
                    MediaViewBinder binder = new MediaViewBinder.Builder(R.layout.native_ad_video_list_mopub)
                            .titleId(R.id.native_title)
                            .textId(R.id.native_text)
                            .mediaLayoutId(R.id.native_media_layout)
                            .iconImageId(R.id.native_icon_image)
                            .callToActionId(R.id.native_cta)
                            .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                            .build();

                    // Create an ad renderer for handling native ads video
                    MoPubVideoNativeAdRenderer moPubRenderer = new MoPubVideoNativeAdRenderer(binder);

                    // Define a view binding for native ads static images
                    ViewBinder staticBinder = new ViewBinder.Builder(R.layout.native_ad_static_list_mopub)
                            .titleId(R.id.native_title)
                            .textId(R.id.native_text)
                            .mainImageId(R.id.native_main_image)
                            .iconImageId(R.id.native_icon_image)
                            .callToActionId(R.id.native_cta)
                            .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                            .build();

                    // Create an ad renderer for handling native ads static images
                    MoPubStaticNativeAdRenderer staticRenderer =
                            new MoPubStaticNativeAdRenderer(staticBinder);

                    // Bind both MoPub renderers to the adapter
                    adRecyclerAdapter.registerAdRenderer(moPubRenderer);
                    adRecyclerAdapter.registerAdRenderer(staticRenderer);
                }

                // The list is given the wrapping adapter, which inserts ads between entries.
                setupRecyclerView(adRecyclerAdapter);

                // load native ads
                loadAds(true);
            } catch (Exception e) {
                // Any failure while building the ad adapter falls back to the plain entry adapter,
                // so entries still display.
                setupRecyclerView(adapter);
            }
        } else {
            // With MoPub disabled the list uses the entry adapter directly and positions need no
            // conversion.
            setupRecyclerView(adapter);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same keys as the arguments, so onCreateView reads both sources the same way.
        outState.putInt("position", position);
        outState.putInt("id", categoryId);
        outState.putString("search_query", searchQuery);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying request code 101 are handled; every other result is ignored.
        if (requestCode == 101) {
            boolean showSingleEntryDetail = false;
            try {
                showSingleEntryDetail = FirebaseRemoteConfig.getInstance()
                        .getBoolean("show_single_entry_detail_layout");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // don't restore the list position for this layout type
            if (showSingleEntryDetail) {
                return;
            }

            // The restore runs one second after the result arrives, on the main thread through the
            // Handler.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                boolean isRestoreListState = false;
                try {
                    isRestoreListState = FirebaseRemoteConfig.getInstance()
                            .getBoolean("is_restore_list_state");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isRestoreListState) {
                    int entryPosition;
                    try {
                        // The key joins the prefix and the category id, e.g. category 3 reads
                        // current_list_position3; a missing value or a failed read gives 0.
                        entryPosition = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getInt("current_list_position" + categoryId, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        entryPosition = 0;
                    }

                    try {
                        if (adRecyclerAdapter != null) {
                            // The saved value is an entry index, so it is shifted past any ad
                            // slots before it; e.g. with one ad above it, entry 5 becomes list
                            // position 6.
                            entryPosition =
                                    adRecyclerAdapter.getAdjustedPosition(entryPosition);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (entryList != null) {
                        entryList.scrollToPosition(entryPosition);
                    }

                    // The stored position is set back to 0 once it has been used.
                    PreferenceUtils.setListPosition(getActivity(), categoryId, 0);
                }
            }, TimeUnit.SECONDS.toMillis(1));
        }
    }

    /**
     * Two modes: true is the startup path, which may refresh only the all-items entry and only
     * once; false is a manual refresh that also refreshes ads and always refreshes the category.
     */
    public final void refreshFeed(boolean startRefreshing) {
        if (!startRefreshing) {
            // load or refresh native ads
            loadAds(false);
        }

        if (viewModel != null) {
            if (startRefreshing) {
                // Only drawer position 1 with category id 1 syncs on startup; e.g. position 1, id
                // 1, no sync_on_startup stored (true) and no is_category_refreshed_1 stored
                // (false) leads to refreshCategory(1).
                if (1 == position && categoryId == 1) {
                    boolean syncOnStartup = true;
                    try {
                        SharedPreferences pref =
                                PreferenceManager.getDefaultSharedPreferences(getActivity());
                        syncOnStartup = pref
                                .getBoolean("sync_on_startup", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (syncOnStartup) {
                        // Starts at true, so if reading preferences throws no refresh happens; a
                        // successful read defaults to false, so a never-refreshed category does
                        // refresh.
                        boolean isCategoryRefreshed = true;
                        try {
                            SharedPreferences pref =
                                    PreferenceManager.getDefaultSharedPreferences(getActivity());
                            isCategoryRefreshed = pref.getBoolean(
                                    "is_category_refreshed_" + categoryId, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The flag is set by the work observer in onActivityCreated once the
                        // refresh work finishes, which stops later startups from refreshing again.
                        if (!isCategoryRefreshed) {
                            viewModel.refreshCategory(categoryId);
                        }
                    }
                }
            } else {
                viewModel.refreshCategory(categoryId);
            }
        }
    }

    /**
     * The first call loads ads and later calls refresh them, each with the request parameters when
     * present; nothing happens when MoPub is disabled or the wrapper is null, and exceptions are
     * swallowed.
     */
    public final void loadAds(boolean loadAdsFirstTime) {
        try {
            if (AppConfig.isMoPubEnabled()) {
                if (adRecyclerAdapter != null) {
                    if (loadAdsFirstTime) {
                        if (adRequestParameters != null) {
                            adRecyclerAdapter.loadAds(AppConfig.getMoPubNativeAdUnitId(),
                                    adRequestParameters);
                        } else {
                            adRecyclerAdapter.loadAds(AppConfig.getMoPubNativeAdUnitId());
                        }
                    } else {
                        if (adRequestParameters != null) {
                            adRecyclerAdapter.refreshAds(AppConfig.getMoPubNativeAdUnitId(),
                                    adRequestParameters);
                        } else {
                            adRecyclerAdapter.refreshAds(AppConfig.getMoPubNativeAdUnitId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted with a 250 ms delay; the field is checked again when the runnable runs.
     */
    public final void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.postOnAnimationDelayed(
                    () -> {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }, 250);
        }
    }

    /**
     * Skips posting when the indicator is already showing; with 150 ms here and 250 ms in
     * stopRefreshing, a start and a stop posted together end with the indicator hidden.
     */
    public final void startRefreshing() {
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.postOnAnimationDelayed(
                    () -> {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(true);
                        }
                    }, 150);
        }
    }

    /**
     * Converts a list index to an entry index through the ad adapter, then reads the paged list;
     * returns null if the lookup throws, for example for an index outside the list.
     */
    public final Entry getEntry(int index) {
        Entry entry = null;

        try {
            int entryPosition = index;

            try {
                if (adRecyclerAdapter != null) {
                    entryPosition = adRecyclerAdapter.getOriginalPosition(index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The converted index is used even if the conversion itself failed, in which case the
            // raw list index is read.
            entry = adapter.entries.getItem(entryPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return entry;
    }

    /**
     * Accepts either the ad wrapper or the plain entry adapter; the column count and the spacing
     * decoration read the same integer resource, so gaps match the grid.
     */
    public final void setupRecyclerView(RecyclerView.Adapter adapter) {
        // e.g. compact mode reads num_entry_columns_compact, otherwise num_entry_columns_large.
        int numberOfColumnsId = PreferenceUtils.isCompactLayout(getActivity()) ?
                R.integer.num_entry_columns_compact : R.integer.num_entry_columns_large;
        GridLayoutManager layoutManager =
                new GridLayoutManager(getActivity(), getResources().getInteger(numberOfColumnsId));
        
        int numberOfColumns = getResources().getInteger(numberOfColumnsId);
        int innerMargin =
                getResources().getDimensionPixelSize(R.dimen.entry_card_side_padding);
        int topBottomPadding =
                getResources().getDimensionPixelSize(R.dimen.entry_card_top_bottom_padding);
        GridSpacingDecoration itemDecoration =
                new GridSpacingDecoration(numberOfColumns, innerMargin, topBottomPadding, true);

        entryList.setLayoutManager(layoutManager);
        entryList.addItemDecoration(itemDecoration);
        entryList.setItemAnimator(new DefaultItemAnimator());
        entryList.setAdapter(adapter);
        // The custom list is given emptyView as its empty view.
        entryList.setEmptyView(emptyView);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A fresh SearchQueryListener is attached each time the menu is prepared, replacing any
        // earlier one on the same SearchView.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                SearchQueryListener queryListener = new SearchQueryListener(this);
                searchView.setOnQueryTextListener(queryListener);
            }
        }
    }

    /**
     * Static and given the fragment explicitly so the listener can call it through its weak
     * reference; typing "ab" fires "a" and "ab", and a later submit of "ab" equals the stored
     * query and does nothing.
     */
    public static void setSearchQuery(EntryListFragment fragment, String query) {
        if (!fragment.searchQuery.equals(query)) {
            // keep last search query
            fragment.searchQuery = query;

            // save the search state and the search query
            PreferenceUtils.setIsSearch(fragment.getActivity(), true);
            PreferenceUtils.setSearchQuery(fragment.getActivity(), fragment.searchQuery);
            // The query itself becomes the toolbar title while searching.
            fragment.updateToolbarTitle(fragment.searchQuery);

            // filter/search entries of the selected category which contain the search query -------
            if (fragment.viewModel != null) {
                boolean isWordpressJson = false;
                try {
                    isWordpressJson =
                            FirebaseRemoteConfig.getInstance().getBoolean("is_wordpress_json");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Online search runs when the remote is_wordpress_json flag or the app config
                // enables it; otherwise MainActivity only reloads the list.
                if (isWordpressJson || AppConfig.isOnlineSearchEnabled()) {
                    Observer<List<WorkInfo>> feedSearchObserver = workInfos -> {
                        // Work lists that are null or empty are ignored, and only the first
                        // WorkInfo is inspected.
                        if (workInfos == null || workInfos.isEmpty()) return;

                        WorkInfo workInfo = workInfos.get(0);

                        // filter the entries when the feed search work is finished
                        if (!workInfo.getState().isFinished()) {
                            // Running or enqueued work shows the refresh indicator.
                            fragment.startRefreshing();
                        } else {
                            // Any finished state, including failed or cancelled work, hides the
                            // indicator and reloads the list.
                            fragment.stopRefreshing();

                            if (fragment.getActivity() != null) {
                                ((MainActivity)fragment.getActivity()).reloadEntryList();
                            }
                        }
                    };

                    // One work tag per category, e.g. category 4 gives tag_feed_search_work4.
                    String workNameTag = "tag_feed_search_work" + fragment.categoryId;
                    // Only the latest query's observer stays, so a finished search reloads once.
                    if (fragment.searchWorkInfos != null) {
                        fragment.searchWorkInfos.removeObservers(fragment);
                    }
                    fragment.searchWorkInfos = fragment.viewModel.getWorkInfos(workNameTag);
                    fragment.searchWorkInfos.observe(fragment, feedSearchObserver);

                    // The search starts after the observer is attached, so every state change of
                    // its work is seen.
                    fragment.viewModel.search(fragment.categoryId, fragment.searchQuery);
                } else {
                    if (fragment.getActivity() != null) {
                        ((MainActivity)fragment.getActivity()).reloadEntryList();
                    }
                }
            }
            // ---------------------------------------------------------------------------------
        }
    }

    /**
     * The first argument passed to setToolbarTitle is always empty; only the second carries the
     * title.
     */
    public final void updateToolbarTitle(String categoryTitle) {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).setToolbarTitle("", categoryTitle);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The view model is scoped to this fragment, so it survives configuration changes together
        // with it.
        viewModel = ViewModelProviders.of(this).get(EntryViewModel.class);

        boolean isSearch = false;
        try {
            isSearch = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean("is_search", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String lastSearchQuery;
        try {
            lastSearchQuery = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("search_query", "");
        } catch (Exception e) {
            e.printStackTrace();
            lastSearchQuery = "";
        }

        // The view model is set up before any observers use it; the observers are only attached
        // 150 ms later.
        viewModel.init(getActivity(), position, categoryId, isSearch, lastSearchQuery);

        // load the last search query text from the preferences
        String savedSearchQuery = "";
        try {
            savedSearchQuery = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("search_query", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stored query replaces any value restored from saved state in onCreateView, so the
        // preference is the one source used from here.
        searchQuery = savedSearchQuery;

        Handler handler = new Handler();
        // Observers are attached 150 ms later on the main thread, while refreshFeed(true) below
        // runs at once.
        handler.postDelayed(() -> {
            // submit the entries of the selected category to the adapter
            Observer<PagedList<Entry>> entriesObserver = entries -> {
                if (entries == null) return;
                
                if (adapter != null) {
                    // Each new PagedList is handed to the adapter's entries list, which updates
                    // the rows.
                    adapter.entries.submitList(entries);
                }
            };

            viewModel.getEntries().observe(EntryListFragment.this, entriesObserver);

            // observe the feed refresh work of this category ----------------------------------
            String categoryWorkNameTag = "tag_feed_refresh_work" + categoryId;
            Observer<List<WorkInfo>> categoryObserver = workInfos -> {
                if (workInfos == null || workInfos.isEmpty()) {
                    return;
                }

                // Only the first WorkInfo for the tag decides between showing the indicator and
                // reloading.
                WorkInfo workInfo = workInfos.get(0);

                // reload the category entries when the feed refresh work is finished
                if (!workInfo.getState().isFinished()) {
                    startRefreshing();
                } else {
                    // Finished refresh work reloads this category's entries from the view model.
                    viewModel.reloadEntries(categoryId);

                    // Marks the category as refreshed so the startup path in refreshFeed does not
                    // refresh it again.
                    PreferenceUtils.setCategoryRefreshed(getActivity(), categoryId, true);

                    Handler h = new Handler();
                    // One second after the reload the list scrolls smoothly to the top and the
                    // indicator is hidden.
                    h.postDelayed(() -> {
                        scrollTo(0, true);
                        stopRefreshing();
                    }, TimeUnit.SECONDS.toMillis(1));
                }
            };

            viewModel.getWorkInfos(categoryWorkNameTag).observe(EntryListFragment.this,
                    categoryObserver);
            // ---------------------------------------------------------------------------------
        }, 150);

        // sync the all items category on startup if it hasn't been refreshed yet
        refreshFeed(true);
    }
    
    /**
     * The position is a list index, which counts ad slots when ads are enabled.
     */
    public final void scrollTo(int position, boolean smooth) {
        if (entryList != null) {
            if (smooth) {
                entryList.smoothScrollToPosition(position);
            } else {
                entryList.scrollToPosition(position);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.action_mark_all_as_read:
                // Database reads and writes run on a separate thread, off the main thread.
                Thread markAllAsReadThread = new Thread(() -> {
                    try {
                        if (getActivity() == null) return;
                        
                        AppRepository appRepository = ((MyApplication) getActivity()
                                .getApplicationContext()).getRepository();

                        String title = AppConfig.getDefaultTitle();
                        SimpleSQLiteQuery query;
                        // Ids of 0 or 1 are not treated as a category, so they count and mark
                        // every entry.
                        boolean isCategory = categoryId > 1;

                        int count;
                        if (isCategory) {
                            Category category = appRepository.database.categoryDao()
                                    .getCategory(categoryId);
                            // The dialog title is the category's title.
                            title = category.title;

                            count = appRepository.database.entryDao()
                                    .countByCategory(categoryId);
                        } else {
                            // Drawer position 1 titles the dialog as all items and 2 as bookmarks;
                            // any other position keeps the default title.
                            if (1 == position) {
                                title = getString(R.string.nav_drawer_all_items);
                            } else if (2 == position) {
                                title = getString(R.string.nav_drawer_bookmarks);
                            }

                            count = appRepository.database.entryDao().countAll();
                        }

                        if (isCategory) {
                            // The category id is bound as a parameter and restricts the update to
                            // entries whose feed belongs to that category.
                            query = new SimpleSQLiteQuery("UPDATE entries SET is_unread = 0" +
                                    " WHERE feed_id IN (SELECT id FROM feed WHERE category_id = ?)",
                                    new Object[] { categoryId });
                        } else {
                            // Without a category the update clears the unread flag on every entry.
                            query = new SimpleSQLiteQuery("UPDATE entries SET is_unread = 0");
                        }

                        // The dialog appears only when there is at least one entry to mark and the
                        // fragment still has an activity.
                        if (count > 0 && getActivity() != null) {
                            final String categoryTitle = title;
                            final SimpleSQLiteQuery categoryQuery = query;

                            // The dialog must be built and shown on the UI thread, so it is posted
                            // there from the worker thread.
                            getActivity().runOnUiThread(() -> {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity());
                                builder.setTitle(categoryTitle);
                                String message = getString(R.string.message_mark_all_as_read_question,
                                        getString(R.string.action_mark_all_as_read));
                                builder.setMessage(message);
                                builder.setPositiveButton(R.string.ok,
                                        (dialogInterface, i) -> {
                                    // The update runs on yet another thread only after the user
                                    // confirms, since the click handler runs on the UI thread.
                                    Thread markAllAsReadInnerThread = new Thread(() -> {
                                        try {
                                            appRepository.runQuery(categoryQuery);

                                            // After the update, any guids returned by getReadGuids
                                            // are passed to syncReadStatus with 0; an empty list
                                            // skips the call.
                                            List<String> guids = appRepository.getReadGuids();
                                            if (!guids.isEmpty()) {
                                                appRepository.syncReadStatus(0, guids);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                    markAllAsReadInnerThread.start();
                                });

                                builder.setNegativeButton(R.string.cancel, null);
                                builder.show();
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // The handler returns true at once; the count, the dialog and the update all
                // happen asynchronously.
                markAllAsReadThread.start();
                return true;
            case R.id.menu_refresh:
                // Same path as a swipe: ads refresh and the category refresh is requested.
                refreshFeed(false);
                return true;
        }

        // Unhandled items return false so other handlers can process them.
        return false;
    }

    /**
     * Holds the fragment through a WeakReference, so the SearchView listener does not keep the
     * fragment from being collected.
     */
    private static class SearchQueryListener implements SearchView.OnQueryTextListener {

        private final WeakReference<EntryListFragment> fragment;

        SearchQueryListener(EntryListFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            setFragmentSearchQuery(query);
            // Returning false leaves the SearchView's default submit behaviour in place.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Every keystroke is forwarded, so a search can start for each changed prefix.
            setFragmentSearchQuery(query);
            return false;
        }

        private void setFragmentSearchQuery(String query) {
            // Does nothing once the fragment has been collected.
            if (fragment != null && fragment.get() != null) {
                EntryListFragment f = fragment.get();
                setSearchQuery(f, query);
            }
        }
    }
}
