/*
 * Binds LinkParcel entries to grid cells, treating each entry's getUrl() as a local file path: the
 * cell shows the file's name, and Glide loads the file itself as the thumbnail. Each ViewHolder
 * registers itself as the context-menu creator of its cell. GalleryTouchListener is attached to
 * the RecyclerView on its own: it feeds a GestureDetector from onInterceptTouchEvent and turns
 * taps and long presses into GalleryClickListener calls, passing the touched cell and its adapter
 * position. The adapter keeps the caller's list reference, so the caller must notify the adapter
 * after changing that list.
 */
package com.fenrevex.savesmuledown.ui;

import android.content.Context;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenrevex.savesmuledown.R;
import com.fenrevex.savesmuledown.model2.LinkParcel;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid cells of the saved files. A long press opens the context menu with Share and Delete.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    /**
     * Both calls receive the cell view and the position from getChildAdapterPosition, which is
     * NO_POSITION (-1) for a cell that is being removed.
     */
    public interface GalleryClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final Context context;
    /**
     * The caller's list itself; getItemCount reports 0 when it is null.
     */
    private final ArrayList<LinkParcel> files;

    public GalleryAdapter(Context context, ArrayList<LinkParcel> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A File keeps the path exactly as given, so getName returns the part after the last
        // separator; for example, a/b/123.mp3 gives 123.mp3.
        File file = new File(files.get(position).getUrl());
        holder.name.setText(file.getName());
        // The audio-track drawable is shown while Glide is still loading from the file.
        Glide.with(context).load(file).placeholder(R.drawable.ic_audiotrack).into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final ImageView thumbnail;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbIMG);
            name = view.findViewById(R.id.fileNameTV);
            // Registering a creator makes the cell long-clickable, so a long press opens the menu
            // that onCreateContextMenu builds.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // menu.add(title) gives both items id 0, so they can be told apart only by their title
            // text.
            menu.add(context.getResources().getString(R.string.share));
            menu.add(context.getResources().getString(R.string.delete));
        }
    }

    /**
     * Turns taps and long presses on a cell into the listener's calls with the cell's position.
     */
    public static class GalleryTouchListener implements RecyclerView.OnItemTouchListener {
        /**
         * Sees only the events that reach onInterceptTouchEvent over a cell.
         */
        private final GestureDetector gestureDetector;
        private final GalleryClickListener clickListener;

        public GalleryTouchListener(Context context, final RecyclerView recyclerView, final GalleryClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent return true on the up event
                    // of a tap, which is what triggers onItemClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses come from the detector's own timer, not from an intercept call,
                    // so the cell is looked up again from the event's coordinates.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    // A press over empty space between cells finds no child and is ignored.
                    if (child != null) {
                        clickListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Because of the short-circuit, events over empty space never reach the detector, so
            // no tap or long press can start there.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // Never claiming the gesture keeps scrolling working and lets the cell's own views,
            // and its context menu, still receive the touches.
            return false;
        }

        /**
         * Left empty because RecyclerView calls this only after onInterceptTouchEvent returns
         * true, which never happens here.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
