/*
 * Shows photo thumbnails as square image cells in a RecyclerView, loading each Photo through the
 * Glide builder it is given. Enabled and required are flags for the whole adapter, applied to
 * every cell when it is bound and followed by a full rebind only when they change. A click goes
 * from the view holder to this adapter, and from there to OnPhotoClickListener with the adapter
 * position.
 */
package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.imageloader.Photo;

import java.util.ArrayList;
import java.util.List;

class PhotoSetRecyclerAdapter extends RecyclerView.Adapter<PhotoSetRecyclerAdapter.PhotoViewHolder> implements OnViewHolderClickListener {
    private final RequestBuilder<Drawable> glide;
    private final OnPhotoClickListener photoClickListener;
    private List<Photo> photos = new ArrayList<>();
    private boolean isEnabled = true;
    private boolean isRequired = false;

    PhotoSetRecyclerAdapter(OnPhotoClickListener photoClickListener, RequestBuilder<Drawable> glide) {
        this.photoClickListener = photoClickListener;
        this.glide = glide;
    }

    /**
     * A full rebind happens only on a real change, so repeated calls cost nothing.
     */
    public void setEnabled(boolean isEnabled) {
        if (this.isEnabled == isEnabled) {
            return;
        }
        this.isEnabled = isEnabled;
        notifyDataSetChanged();
    }

    public void setRequired(boolean required) {
        if (isRequired == required) {
            return;
        }
        // Rebinds every cell, so the cells on screen show the new state too.
        isRequired = required;
        notifyDataSetChanged();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multiple_photo_cell_view, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        // Holders are reused, so the flags and the listener are set again on every bind.
        initPhotoViewHolder(holder);
        Photo item = getItem(position);
        glide.load(item).into((ImageView) holder.itemView);
    }

    /**
     * The cast requires the cell layout's root to be a SquareImageView.
     */
    void initPhotoViewHolder(PhotoViewHolder holder) {
        holder.itemView.setEnabled(isEnabled);
        ((SquareImageView) holder.itemView).setRequired(isRequired);
        holder.setOnViewHolderClickListener(this);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onViewHolderClick(int position) {
        photoClickListener.onPhotoClick(position);
    }

    /**
     * Keeps the given list itself rather than a copy; null throws a NullPointerException.
     */
    public void setItems(List<Photo> items) {
        checkNotNull(items);
        photos = items;
        notifyDataSetChanged();
    }

    /**
     * Empties the current list in place, so a list passed to setItems is emptied for its caller
     * too.
     */
    public void clear() {
        photos.clear();
        notifyDataSetChanged();
    }

    protected Photo getItem(int position) {
        return photos.get(position);
    }

    private void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    interface OnPhotoClickListener {
        void onPhotoClick(int position);
    }

    protected static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnViewHolderClickListener listener;

        PhotoViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        void setOnViewHolderClickListener(OnViewHolderClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            if (this.listener == null) {
                return;
            }

            int position = this.getAdapterPosition();
            if (RecyclerView.NO_POSITION == position) {
                return;
            }

            listener.onViewHolderClick(position);
        }
    }
}
