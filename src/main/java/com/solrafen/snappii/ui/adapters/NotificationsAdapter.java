/*
 * Backs a RecyclerView of notification rows, each with a message, an optional unread dot and an
 * icon, plus one progress row appended while more items load. The loading flag and the values list
 * together define the item count and the view types: while loading, position values.size() is the
 * extra progress row. addItems and clearItems do nothing while loading, so a caller must call
 * hideProgressView before adding the loaded page. Row clicks go to the ItemListener.
 */
package com.solrafen.snappii.ui.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SDealValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final static int ITEM_VIEW_TYPE = 1;
	private final static int PROGRESS_VIEW_TYPE = 2;

	private final List<SDealValue> values = new ArrayList<>();
	private boolean loading = false;
	/**
	 * When false, every row's unread dot is removed from layout. The setter notifies nothing, so
	 * the change shows only as rows are bound again.
	 */
	private boolean showDot = true;
	private ItemListener itemListener;

	public NotificationsAdapter() {
	}

	public void setShowDot(boolean value) {
		showDot = value;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		RecyclerView.ViewHolder holder;
		// Any view type other than the progress type gets a message row.
		if (viewType != PROGRESS_VIEW_TYPE) {
			View view = inflater.inflate(R.layout.notification_row_layout, parent, false);
			holder = new ItemViewHolder(view);
		} else {
			View view = inflater.inflate(R.layout.notification_progress_layout, parent, false);
			holder = new ProgressViewHolder(view);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
		AppTheme theme = SnappiiApplication.getAppTheme();
		if (ITEM_VIEW_TYPE == getItemViewType(position)) {
			final SDealValue item = values.get(position);
			final ItemViewHolder itemHolder = (ItemViewHolder) holder;

			int textColor = theme.getListHeaderColor();
			Typeface typeFace = StylingUtils.getTypeFaceOneOf(theme.getGlobalFont());
			// The row's context must be a SnappiiContext, or this cast throws. Its scale turns the
			// 60-unit minimum height into pixels; for example, a scale of 2.0 gives 120.
			final double scale = ((SnappiiContext) itemHolder.itemView.getContext()).getSnappiiResources().getScale();

			itemHolder.itemView.setMinimumHeight((int) Math.round(scale * 60));

			itemHolder.messageView.setTextColor(textColor);
			itemHolder.messageView.setTypeface(typeFace);
			itemHolder.messageView.setText(item.getNotificationText());

			int unreadVisibility = View.GONE;
			if (showDot) {
				// While dots are shown, a read item hides its dot as INVISIBLE, so its space is
				// kept and messages line up with unread rows.
				unreadVisibility = !item.isUnread() ? View.INVISIBLE : View.VISIBLE;
			}
			itemHolder.unreadView.setVisibility(unreadVisibility);

			String iconLink = item.getNotificationImage();
			if (StringUtils.isNotBlank(iconLink)) {
				GlideApp.with(itemHolder.imageView)
						.load(iconLink)
						.into(itemHolder.imageView);
			} else {
				Drawable drawable = ContextCompat.getDrawable(itemHolder.itemView.getContext(), R.drawable.ic_photo_black_24dp);
				drawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
				itemHolder.imageView.setImageDrawable(drawable);
			}

			itemHolder.itemView.setOnClickListener(v -> {
				if (itemListener != null) {
					// The position is read at click time rather than captured at bind, because
					// rows can shift after binding. NO_POSITION means the row is being removed or
					// not yet laid out, and the click is dropped.
					int adapterPosition = itemHolder.getAdapterPosition();
					if (RecyclerView.NO_POSITION != adapterPosition) {
						itemListener.onItemClick(v, adapterPosition, item);
					}
				}

			});
		}

		// Runs for both row types, so the progress row also gets the stripe color of its position.
		int color = (position % 2 == 0) ? theme.getListBackgroundColor() : theme.getListAltBackgroundColor();
		holder.itemView.setBackgroundColor(color);
	}

	@Override
	public int getItemViewType(int position) {
		// Positions at or past values.size() exist only while loading, and there the single extra
		// row is the progress row.
		return position >= values.size() ? PROGRESS_VIEW_TYPE : ITEM_VIEW_TYPE;
	}

	@Override
	public int getItemCount() {
		int size = values.size();
		if (loading) {
			size++;
		}
		return size;
	}

	public void showProgressView() {
		if (!loading) {
			loading = true;
			// The progress row is inserted at index values.size(), after the last item. The flag
			// keeps it from being inserted twice.
			notifyItemInserted(values.size());
		}
	}

	public void hideProgressView() {
		if (loading) {
			// Removed from the same index it was inserted at, which holds because addItems and
			// clearItems cannot change values while loading.
			notifyItemRemoved(values.size());
			loading = false;
		}

	}

	public void clearItems() {
		// Does nothing while the progress row is shown. An already empty list notifies nothing.
		if (loading) {
			return;
		}
		if (!values.isEmpty()) {
			values.clear();
			notifyDataSetChanged();
		}
	}

	public void addItems(@NonNull List<SDealValue> list) {
		if (loading) {
			return;
		}
		// Since loading is false here, getItemCount equals values.size(). With 10 items, adding 5
		// notifies inserted positions 10 to 14.
		int startSize = getItemCount();
		values.addAll(list);
		notifyItemRangeInserted(startSize, list.size());
	}

	public void setItemListener(ItemListener itemListener) {
		this.itemListener = itemListener;
	}

	public interface ItemListener {
		void onItemClick(View view, int position, SDealValue item);
	}

	public static class ProgressViewHolder extends RecyclerView.ViewHolder {
		ProgressViewHolder(View itemView) {
			super(itemView);
		}
	}

	private static class ItemViewHolder extends RecyclerView.ViewHolder {
		ImageView imageView;
		TextView messageView;
		View unreadView;

		ItemViewHolder(View view) {
			super(view);
			imageView = view.findViewById(R.id.img_notification_icon);
			messageView = view.findViewById(R.id.notification_item_title);
			unreadView = view.findViewById(R.id.notification_item_dot);
		}
	}
}
