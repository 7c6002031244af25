/*
 * Binds Performance objects to item_performance rows: the title, the handle from getSinger, and
 * the cover that Glide loads from getCoverUrl. Clicks become PerformanceClickListener calls that
 * carry the row's position at click time. The listener can be set after construction or left null,
 * in which case clicks do nothing. The list must be non-null from the constructor on, because
 * getItemCount and binding read it directly.
 */
package com.fenrevex.savesmuledown.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenrevex.savesmuledown.R;
import com.fenrevex.savesmuledown.model.Performance;

import java.util.List;

/**
 * Rows of recordings: cover, title and singer. A tap reports the row's position.
 */
public class PerformanceAdapter extends RecyclerView.Adapter<PerformanceAdapter.ViewHolder> {

    public interface PerformanceClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    /**
     * setItems replaces this list rather than appending to it, so showing more rows means passing
     * the full list.
     */
    private List<Performance> items;
    private PerformanceClickListener listener;

    public PerformanceAdapter(Context context, List<Performance> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(PerformanceClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<Performance> items) {
        this.items = items;
        // notifyDataSetChanged rebinds every row, including rows whose data did not change.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_performance, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Performance performance = items.get(position);
        holder.title.setText(performance.getTitle());
        // getSinger gives an empty string when the owner is missing, so the row stays blank
        // instead of failing.
        holder.singer.setText(performance.getSinger());
        Glide.with(context).load(performance.getCoverUrl()).into(holder.cover);
        // Each bind sets a fresh click listener that reads the position when the click happens, so
        // a row that has moved since binding still reports its current index.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // This can be NO_POSITION (-1) while the row is being removed, and it is
                    // passed on without a check.
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView singer;

        ViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.coverIMG);
            title = view.findViewById(R.id.titleTV);
            singer = view.findViewById(R.id.singerTV);
        }
    }
}
