// Stand-in for the MoPub ad SDK's recycler adapter (the SDK is not served here): it wraps the given
// adapter and passes every call and data change through. There is no ad server, so it inserts no ad
// rows and positions map one to one.
package com.mopub.nativeads;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MoPubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerView.Adapter originalAdapter;

    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int start, int count, Object payload) {
            notifyItemRangeChanged(start, count, payload);
        }

        @Override
        public void onItemRangeInserted(int start, int count) {
            notifyItemRangeInserted(start, count);
        }

        @Override
        public void onItemRangeRemoved(int start, int count) {
            notifyItemRangeRemoved(start, count);
        }

        @Override
        public void onItemRangeMoved(int from, int to, int count) {
            // A move of several items is passed on as count single moves, each shifted by i.
            for (int i = 0; i < count; i++) notifyItemMoved(from + i, to + i);
        }
    };

    public MoPubRecyclerAdapter(Activity activity, RecyclerView.Adapter originalAdapter,
                                MoPubNativeAdPositioning.MoPubServerPositioning positioning) {
        this.originalAdapter = originalAdapter;
        originalAdapter.registerAdapterDataObserver(observer);
    }

    /** Renderers draw ads; none are loaded here. */
    public void registerAdRenderer(Object renderer) {
    }

    // Does nothing here, whereas MoPub's loadAds requests ads for the unit.
    public void loadAds(String adUnitId) {
    }

    public void loadAds(String adUnitId, RequestParameters requestParameters) {
    }

    public void refreshAds(String adUnitId) {
    }

    public void refreshAds(String adUnitId, RequestParameters requestParameters) {
    }

    public int getAdjustedPosition(int originalPosition) {
        return originalPosition;
    }

    public int getOriginalPosition(int position) {
        return position;
    }

    // Only stops forwarding the wrapped adapter's changes; there are no ads to release.
    public void destroy() {
        originalAdapter.unregisterAdapterDataObserver(observer);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return originalAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        originalAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return originalAdapter.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return originalAdapter.getItemCount();
    }
}
