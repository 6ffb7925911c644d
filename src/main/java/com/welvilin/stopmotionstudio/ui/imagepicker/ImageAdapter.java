/*
 * Binds a list of picture URIs to grid cells, loads each one through Glide, and records selected
 * cells as a set of adapter positions. Taps and long presses go to the supplied listener, which
 * decides whether to call toggle. toggle flips a position in the set and rebinds only that cell,
 * so its selection mark shows or hides.
 */
package com.welvilin.stopmotionstudio.ui.imagepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The grid of an album's pictures; a tap or long press toggles a picture's selection.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        public interface SelectionListener {
            void onItemClick(int position);

            boolean onItemLongClick(int position);
        }

        final ImageView image;
        final View selectedMark;

        ImageViewHolder(View itemView, final SelectionListener listener) {
            super(itemView);
            image = itemView.findViewById(R.id.imagechooser_image);
            selectedMark = itemView.findViewById(R.id.imagechooser_image_selected);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be NO_POSITION (-1) while an adapter change is
                    // pending. The listener receives that value unchanged.
                    listener.onItemClick(getAdapterPosition());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The returned boolean tells the view whether the long press was consumed.
                    // Returning false lets the release still count as a click.
                    return listener.onItemLongClick(getAdapterPosition());
                }
            });
        }
    }

    private final Context context;
    private final ArrayList<UriHolder> items;
    private final ImageViewHolder.SelectionListener listener;
    /**
     * Selection is keyed by position, not by item. It stays correct only while items are not
     * inserted, removed or reordered.
     */
    private final Set<Integer> selected = new HashSet<>();

    public ImageAdapter(Context context, ArrayList<UriHolder> items, ImageViewHolder.SelectionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.imagechooser_image_item, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        // Loading into a recycled ImageView makes Glide cancel that view's earlier request, so a
        // reused cell does not end up with the previous picture.
        Glide.with(context).load(items.get(position).getUri()).into(holder.image);
        holder.selectedMark.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void toggle(int position) {
        // Set.remove returns false when the position was absent, so one call removes a present
        // position or adds an absent one. For example, toggling position 3 twice leaves the set as
        // it was.
        if (!selected.remove(position))
            selected.add(position);
        // Only the changed cell is rebound, which updates its mark without reloading the other
        // pictures.
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    /**
     * Returns the same list the adapter binds from, as a raw List, not a copy.
     */
    public List getItems() {
        return items;
    }
}
