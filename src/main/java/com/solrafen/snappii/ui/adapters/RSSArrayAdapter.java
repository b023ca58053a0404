/*
 * Renders RSS items as striped rows with a title, a date, an HTML description whose inline images
 * load asynchronously, and a media icon. Each row's views are cached in an ItemViewHolder stored
 * under a keyed tag. For the description, each bind creates an RssImageGetter that gives
 * Html.fromHtml one placeholder LayerDrawable per <img> and starts a Glide load into a
 * WrapperTarget. That target swaps the loaded image into the placeholder's layer, and the getter
 * then sets the text again so the TextView lays it out anew. Each bind and the public clear(View)
 * cancel the previous getter's loads through the content view's default tag.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.imageloader.GlideRequests;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RSSArrayAdapter extends ArrayAdapter<RssItem> {

	// key under which the row's view holder is stored as a view tag
	private static final int VIEW_HOLDER_TAG_KEY = -17;

	private final GlideRequests requests;
	private LayoutInflater inflater;
	/**
	 * Template for every inline image; RssImageGetter builds a new drawable from it for each
	 * <img>.
	 */
	private LayerDrawable imgPlaceholder;
	/**
	 * Text size in pixels for all three text views, applied once at inflation.
	 */
	private float initTextSize;

	public RSSArrayAdapter(@NonNull Context context, float initTextSize, @NonNull GlideRequests requests) {
		super(context, R.layout.rss_row_layout);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.requests = requests;
		this.imgPlaceholder = (LayerDrawable) context.getResources().getDrawable(R.drawable.img_rss_placeholder);
		this.initTextSize = initTextSize;
	}

	@Override
	public int getItemViewType(int position) {
		return position % 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppTheme theme = SnappiiApplication.getAppTheme();
		ItemViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.rss_row_layout, parent, false);
			holder = new ItemViewHolder(convertView);

			// Font, size and colors are applied only when a row is inflated. A reused row keeps
			// them, so binding sets only text and images.
			Typeface typeFace = StylingUtils.getAppTypeFace();

			holder.txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
			holder.txtTitle.setTypeface(typeFace);
			holder.txtTitle.setTextColor(theme.getListHeaderColor());

			holder.txtDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
			holder.txtDate.setTypeface(typeFace);
			holder.txtDate.setTextColor(theme.getListHeaderColor());

			holder.txtContent.setTypeface(typeFace);
			holder.txtContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
			holder.txtContent.setTextColor(theme.getListTextColor());

			// The keyed tag keeps the holder apart from the default tag, which holds the row's
			// RssImageGetter.
			convertView.setTag(VIEW_HOLDER_TAG_KEY, holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag(VIEW_HOLDER_TAG_KEY);
		}

		if (position % 2 == 0) {
			ViewUtils.setBackgroundDrawable(convertView,
					new ColorDrawable(theme.getListBackgroundColor()));
		} else {
			ViewUtils.setBackgroundDrawable(convertView,
					new ColorDrawable(theme.getListAltBackgroundColor()));
		}

		RssItem rowData = getItem(position);
		holder.txtTitle.setText(rowData.getTitle());
		holder.txtDate.setText(rowData.getPubDate());

		String content = rowData.getDescription();
		// The images of the row's previous bind are cancelled.
		holder.clear();
		if (StringUtils.isNotBlank(content)) {
			// A new image getter per bind starts one Glide request for each <img> in the
			// description. It is kept as the text view's default tag, so the next bind or clear
			// cancels it.
			RssImageGetter imageGetter = new RssImageGetter(imgPlaceholder, requests, holder.txtContent);
			holder.txtContent.setTag(imageGetter);
			// Html.fromHtml calls the getter once per <img> while parsing, so every image load of
			// the description starts here.
			Spanned htmlContent = Html.fromHtml(content, imageGetter, null);
			holder.txtContent.setText(htmlContent);
		} else {
			holder.txtContent.setText("");
		}

		String mediaContent = rowData.getMediaContent();
		// A blank media link shows the built-in RSS icon; otherwise Glide loads the link fitted
		// inside the icon view.
		if (StringUtils.isBlank(mediaContent)) {
			holder.imageView.setImageResource(R.drawable.rss_icon);
		} else {
			requests.asDrawable()
					.fitCenter()
					.load(mediaContent)
					.into(holder.imageView);
		}

		return convertView;
	}

	/**
	 * Cancels the description image loads of a given row. A view with no holder under the key is
	 * left alone.
	 */
	public void clear(View convertView) {
		Object tag = convertView.getTag(VIEW_HOLDER_TAG_KEY);
		if (tag instanceof ItemViewHolder) {
			ItemViewHolder holder = (ItemViewHolder) tag;
			holder.clear();
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	private class ItemViewHolder {

		final ImageView imageView;
		final TextView txtContent;
		final TextView txtDate;
		final TextView txtTitle;
		final View itemView;

		ItemViewHolder(View convertView) {
			this.itemView = convertView;
			txtTitle = convertView.findViewById(R.id.row_rss_title);
			txtDate = convertView.findViewById(R.id.row_rss_date);
			txtContent = convertView.findViewById(R.id.row_rss_content);
			imageView = convertView.findViewById(R.id.row_rss_icon);
		}

		void clear() {
			RssImageGetter.clear(txtContent);
		}

	}

	public static final class RssImageGetter implements Html.ImageGetter, Drawable.Callback {

		private LayerDrawable drawable;

		private final TextView targetView;
		private GlideRequests requests;
		/**
		 * One target per image in the description, kept so clear() can cancel each of them.
		 */
		private final List<WrapperTarget> targets = new ArrayList<>();

		public RssImageGetter(LayerDrawable drawable, GlideRequests requests, TextView target) {
			this.drawable = drawable;
			this.requests = requests;
			this.targetView = target;

		}

		@Override
		public Drawable getDrawable(String source) {
			// Returning null gives Html no drawable for that <img>, and no load starts.
			if (drawable == null || StringUtils.isBlank(source)) {
				return null;
			}
			// A separate drawable is built from the placeholder's constant state for each image.
			// Its callback is this getter, so its invalidations reach invalidateDrawable.
			LayerDrawable clonedDrawable = (LayerDrawable) drawable.getConstantState().newDrawable();
			// The placeholder takes its own size, so the text is laid out around it.
			clonedDrawable.setBounds(0, 0, clonedDrawable.getIntrinsicWidth(), clonedDrawable.getIntrinsicHeight());
			clonedDrawable.setCallback(this);

			// Every target is kept, so clear() cancels each image request of the description.
			WrapperTarget target = new WrapperTarget(clonedDrawable);
			targets.add(target);
			requests.asDrawable().fitCenter()
					.load(source)
					.into(target);
			return clonedDrawable;
		}

		public void clear() {
			for (WrapperTarget target : targets) {
				requests.clear(target);
			}
		}

		public static void clear(TextView textView) {
			// The text is dropped first, together with the spans that hold the image drawables,
			// and only then are the loads cancelled.
			textView.setText(null);
			Object tag = textView.getTag();
			if (tag instanceof RssImageGetter) {
				((RssImageGetter) tag).clear();
				// Removing the tag keeps a later clear from cancelling the same getter again.
				textView.setTag(null);
			}
		}

		@Override
		public void invalidateDrawable(@NonNull Drawable who) {
			// Any change in the layer sets the text again, so the TextView lays it out anew at the
			// image's bounds and redraws.
			targetView.setText(targetView.getText());
		}

		@Override
		public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {

		}

		@Override
		public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {

		}
	}

	/**
	 * Glide target for one inline image. Every load callback that supplies a non-null drawable
	 * puts it into the image_rss_layer layer, resizes the whole LayerDrawable to it and
	 * invalidates the layer, so the owning text view sets its text again.
	 */
	private static class WrapperTarget extends SimpleTarget<Drawable> {
		private final LayerDrawable layerDrawable;

		WrapperTarget(LayerDrawable layerDrawable) {
			this.layerDrawable = layerDrawable;
		}

		@Override
		public void onLoadStarted(@Nullable Drawable placeholder) {
			setDrawable(placeholder);
		}

		@Override
		public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
			setDrawable(resource);
		}

		@Override
		public void onLoadFailed(@Nullable Drawable errorDrawable) {
			setDrawable(errorDrawable);
		}

		@Override
		public void onLoadCleared(@Nullable Drawable placeholder) {
			setDrawable(placeholder);
		}

		private void setDrawable(Drawable resource) {
			if (resource == null) {
				return;
			}
			// Bounds come from the drawable's intrinsic size; a 300x200 image gives (0, 0, 300,
			// 200). The layer gets the same bounds, so the text makes room for the full image.
			Rect bounds = calcBounds(resource);
			resource.setBounds(bounds);

			layerDrawable.setDrawableByLayerId(R.id.image_rss_layer, resource);
			layerDrawable.setBounds(bounds);
			layerDrawable.invalidateSelf();
		}

		private Rect calcBounds(Drawable drawable) {
			Rect dstBounds = new Rect();
			dstBounds.left = 0;
			dstBounds.top = 0;
			dstBounds.right = drawable.getIntrinsicWidth();
			dstBounds.bottom = drawable.getIntrinsicHeight();

			return dstBounds;
		}
	}
}
