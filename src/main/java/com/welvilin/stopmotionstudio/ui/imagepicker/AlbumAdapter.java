/*
 * Binds a list of Album objects to grid rows, showing each album's name, its item count and a
 * Glide-loaded thumbnail. AlbumView builds the list and passes it in with the video flag. Each
 * click goes from an AlbumViewHolder to the ItemClickListener with the row's adapter position,
 * which AlbumView uses to index its own album list.
 */
package com.welvilin.stopmotionstudio.ui.imagepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.Locale;

public class AlbumAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<Album> albums;
    /**
     * Copied into each holder in onCreateViewHolder, so holders created before
     * setOnItemClickListener is called keep a null listener and ignore clicks.
     */
    private ItemClickListener listener;
    /**
     * Boxed, and unboxed in bindViewHolder, so it must not be null.
     */
    private Boolean videoMode;

    @Override
    public int getItemCount() {
        return albums.size();
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public AlbumAdapter(Context context, ArrayList<Album> albums,Boolean videoMode) {
        this.albums = albums;
        this.context = context;
        this.videoMode = videoMode;
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView description;
        public ImageView thumbnail;
        public ImageView placeholder;
        ItemClickListener listener;

        public AlbumViewHolder(View v, ItemClickListener listener) {
            super(v);
            this.listener = listener;
            title = (TextView) v.findViewById(R.id.img_album_label);
            description = (TextView) v.findViewById(R.id.img_album_description);
            placeholder = (ImageView) v.findViewById(R.id.img_album_placeholder);
            thumbnail = (ImageView) v.findViewById(R.id.img_album);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition is the holder's current position in the adapter, which can
                // differ from the position it was last bound at.
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with no parent means the row root's XML layout params are not applied, so the
        // grid layout manager's defaults are used.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.imagechooser_row_gallery_albums, null);
        return new AlbumViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        bindViewHolder((AlbumViewHolder)viewHolder,i);
    }

    public void bindViewHolder(AlbumViewHolder viewHolder, final int i) {
        int count = albums.get(i).uris.size();
        String name = albums.get(i).getName();
        viewHolder.title.setText(name);
        // Locale.US keeps the count in ASCII digits whatever the device locale is.
        viewHolder.description.setText(String.format(Locale.US, "%d", count));

        // TreeSet.last returns the greatest Uri in the set's order and throws on an empty set, so
        // every album needs at least one Uri; buildAlbums in AlbumView adds one with each album it
        // creates.
        Uri uri = albums.get(i).uris.last();

        // Only video mode replaces the placeholder; in photo mode it keeps the drawable from the
        // layout.
        if (videoMode) {
            Drawable placeholderImage = context.getResources().getDrawable(R.drawable.ic_video,null);
            viewHolder.placeholder.setImageDrawable(placeholderImage);
        }

        RequestOptions requestOptions = new RequestOptions();
        // Glide loads asynchronously into the holder's ImageView and cross-fades the thumbnail in;
        // with(context) ties the request to that context's lifecycle.
        Glide.with(this.context)
                .load(uri)
                .apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(viewHolder.thumbnail);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

}
