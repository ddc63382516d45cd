/*
 * RecyclerView adapter that shows paged entries as title rows. Paged lists go to the entries
 * differ, which diffs them and notifies this adapter. A row tap saves the list position in the
 * preferences and starts a VIEW intent for the entry's link through the owning EntryListFragment.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.AsyncPagedListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.ufundikitandani.androidapp.R;

import app.data.model.Entry;
import app.ui.entrylist.EntryListFragment;
import app.util.PreferenceUtils;

public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.ViewHolder> {

    /** Implemented by EntryListFragment. */
    public interface Listener {
        /** The entry at a position of the displayed list, ad rows mapped out. */
        Entry getEntry(int index);
    }

    /**
     * Rows are the same item when ids match. They rebind only when the title or read flag changed,
     * so a change to another column alone does not redraw a row.
     */
    private static final DiffUtil.ItemCallback<Entry> DIFF = new DiffUtil.ItemCallback<Entry>() {
        @Override
        public boolean areItemsTheSame(@NonNull Entry oldEntry, @NonNull Entry newEntry) {
            return oldEntry.id == newEntry.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull Entry oldEntry, @NonNull Entry newEntry) {
            return oldEntry.title.equals(newEntry.title) && oldEntry.isUnread == newEntry.isUnread;
        }
    };

    /**
     * Submitted lists go here. The differ computes changes off the main thread and posts them to
     * this adapter, and getItemCount and onBindViewHolder read through it.
     */
    public final AsyncPagedListDiffer<Entry> entries = new AsyncPagedListDiffer<>(this, DIFF);

    private final LayoutInflater inflater;
    private final int itemLayout;
    private final Listener listener;

    public EntryAdapter(Context context, int itemLayout, Listener listener) {
        this.inflater = LayoutInflater.from(context);
        this.itemLayout = itemLayout;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(itemLayout, parent, false));
    }

    /** A tap opens the entry's link; the fragment restores the list position when it returns. */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Placeholders are disabled by EntryViewModel, so every bound position holds a loaded
        // entry.
        holder.title.setText(entries.getItem(position).title);
        holder.itemView.setOnClickListener(v -> {
            // The listener passed to the constructor must be an EntryListFragment, or this cast
            // throws on the first tap.
            EntryListFragment fragment = (EntryListFragment) listener;
            // The position is read at tap time, not at bind time, because rows may have moved
            // since binding.
            int index = holder.getAdapterPosition();
            fragment.selectedEntry = listener.getEntry(index);
            // When ads are interleaved, the row's position is converted back to its place in the
            // entry list before it is saved under the category.
            PreferenceUtils.setListPosition(fragment.getActivity(), fragment.categoryId,
                    fragment.adRecyclerAdapter == null ? index
                            : fragment.adRecyclerAdapter.getOriginalPosition(index));
            // The fragment gets the result back under request code 101 and restores the position
            // from there.
            fragment.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(fragment.selectedEntry.link)), 101);
        });
    }

    @Override
    public int getItemCount() {
        return entries.getItemCount();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.entry_title);
        }
    }
}
