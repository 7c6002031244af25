/*
 * Binds Singer objects to item_user rows, inflated with the activity's inflater, showing the
 * handle and the picture that Glide loads from getPicUrl. Two optional listeners both receive the
 * row's position at click time: one for a click on the row, one for the remove button. The adapter
 * never changes the list itself, so after the remove listener runs, the rows change only when the
 * caller passes a new list to setUsers, which redraws every row.
 */
package com.fenrevex.savesmuledown.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenrevex.savesmuledown.R;
import com.fenrevex.savesmuledown.model.Singer;

import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Rows of saved singers: round picture, handle and a remove control.
 */
public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

    public interface UserClickListener {
        void onItemClick(int position);
    }

    public interface UserRemoveListener {
        void onRemoveClick(int position);
    }

    private final Activity activity;
    /**
     * Must be non-null, because getItemCount and onBindViewHolder read it directly.
     */
    private List<Singer> users;
    private UserClickListener clickListener;
    private UserRemoveListener removeListener;

    public UserAdapter(Activity activity, List<Singer> users) {
        this.activity = activity;
        this.users = users;
    }

    public void setClickListener(UserClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setRemoveListener(UserRemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void setUsers(List<Singer> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(activity.getLayoutInflater().inflate(R.layout.item_user, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Singer singer = users.get(position);
        holder.handle.setText(singer.getHandle());
        // Glide is tied to the activity, so the load follows that activity's lifecycle.
        Glide.with(activity).load(singer.getPicUrl()).into(holder.picture);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // The remove view handles its own click, so pressing it does not also fire the row
        // listener above.
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (removeListener != null) {
                    // The position is read at click time, so after earlier removals and a setUsers
                    // call it is the row's new index.
                    removeListener.onRemoveClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView picture;
        final TextView handle;
        final ImageView remove;

        ViewHolder(View view) {
            super(view);
            picture = view.findViewById(R.id.profileIMG);
            handle = view.findViewById(R.id.handleTV);
            remove = view.findViewById(R.id.removeBTN);
        }
    }
}
