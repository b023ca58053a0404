/*
 * Pages through a list of photo items in a ViewPager. Each page is inflated from a layout, tagged
 * with its PhotoItem and filled by Glide from the item's URL, and a white-tinted spinner stays
 * until the load ends. All pages share one request setup: no disk cache, original size with
 * optional fit-center, and a white drawable on error. getItemPosition reads each page's tag to
 * find where its item now sits, so after the list changes and notifyDataSetChanged is called,
 * pages of removed items are dropped and the others move to their new index. destroyItem cancels
 * the page's Glide request before taking the page out of the container.
 */
package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.values.SPhotoSetValue;

import java.util.List;

class FullScreenImageGalleryAdapter extends PagerAdapter {
    private RequestManager glide;
    private RequestBuilder<Drawable> requestBuilder;
    private LayoutInflater inflater;
    private List<SPhotoSetValue.PhotoItem> photoItems;

    FullScreenImageGalleryAdapter(LayoutInflater inflater, RequestManager glide, List<SPhotoSetValue.PhotoItem> photoItems) {
        this.inflater = inflater;
        this.photoItems = photoItems;
        this.glide = glide;
        // Built once here and reused for every page; each page only adds its own URL and listener.
        this.requestBuilder = glide.asDrawable()
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).optionalFitCenter().override(Target
                        .SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .error(new ColorDrawable(Color.WHITE)));
    }

    @NonNull
    @Override
    public Object instantiateItem(final @NonNull ViewGroup container, final int position) {
        View view =
                inflater.inflate(R.layout.activity_photos_detail, container, false);
        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        // SRC_IN keeps the spinner's shape but paints every visible pixel white.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        final ImageView imageView = view.findViewById(R.id.photo_item_img_view);

        SPhotoSetValue.PhotoItem photoItem = photoItems.get(position);
        String url = photoItem.getUrl();
        // The tag is what getItemPosition later uses to map this page back to its item.
        view.setTag(photoItem);

        requestBuilder
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Returning false leaves the failure to Glide, which then puts the white
                        // error drawable into the view; only the spinner is handled here.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // The image view is shown only on success; a failed load hides just the
                        // spinner.
                        imageView.setVisibility(View.VISIBLE);
                        // Returning false lets Glide set the drawable on the view itself.
                        return false;
                    }
                })
                .into(imageView);

        // Index 0 is fine because the pager finds pages through isViewFromObject, not by child
        // order.
        container.addView(view, 0);

        return view;
    }


    @Override
    public int getCount() {
        return photoItems.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Objects that are not tagged views keep POSITION_UNCHANGED. If a page's item is now at
        // index 3, the page moves to 3; if indexOf finds nothing, POSITION_NONE makes the pager
        // destroy that page.
        int position = POSITION_UNCHANGED;
        if (object instanceof View) {
            Object tag = ((View) object).getTag();
            if (tag instanceof SPhotoSetValue.PhotoItem) {
                int i = photoItems.indexOf(tag);
                position = i == -1 ? POSITION_NONE : i;
            }

        }
        return position;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (object instanceof View) {
            View view = (View) object;
            View imageView = view.findViewById(R.id.photo_item_img_view);
            if (imageView != null) {
                // Clearing cancels any pending load for this view before it leaves the container.
                glide.clear(imageView);
            }
            container.removeView(view);
        }
    }


    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key, so identity is the whole test.
        return view == object;
    }
}
