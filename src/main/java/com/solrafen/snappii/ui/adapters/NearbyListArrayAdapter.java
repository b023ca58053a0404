/*
 * Renders businesses as striped list rows, each showing a name with an optional distance suffix,
 * the first address and a logo. Every call to getView reads the shared app theme and the app's
 * distance-unit setting. Logos load through Glide into the row's image view.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.List;

import timber.log.Timber;

public class NearbyListArrayAdapter extends ArrayAdapter<Business> {
	private final Context context;
	private final List<Business> values;
	private Config config;

	public NearbyListArrayAdapter(Context context, List<Business> values) {
		super(context, R.layout.nearby_row_layout, values);
		this.context = context;
		this.values = values;
		config = SnappiiApplication.getConfig();
	}

	@Override
	public int getItemViewType(int position) {
		// Even rows get view type 0 and odd rows type 1. With getViewTypeCount returning 2, the
		// list never hands an even row's recycled view to an odd position.
		return position % 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppTheme theme = SnappiiApplication.getAppTheme();

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.nearby_row_layout, parent, false);

			// The stripe color is set only at inflation, not on each bind. The parity view types
			// keep that color correct for every later reuse of the view.
			if (position % 2 == 0) {
				ViewUtils.setBackgroundDrawable(convertView,
						new ColorDrawable(theme.getListBackgroundColor()));
			} else {
				ViewUtils.setBackgroundDrawable(convertView,
						new ColorDrawable(theme.getListAltBackgroundColor()));
			}
		}

		Typeface typeFace = StylingUtils.getAppTypeFace();

		TextView txtTitle = convertView.findViewById(R.id.nearby_item_title);
		txtTitle.setTextColor(theme.getListHeaderColor());
		txtTitle.setTypeface(typeFace);

		TextView txtSubtitle = convertView.findViewById(R.id.nearby_item_address);
		txtSubtitle.setTextColor(theme.getListTextColor());
		txtSubtitle.setTypeface(typeFace);

		String title = values.get(position).getName();
		// Any exception in this block is logged and the title stays the bare name, because the
		// suffix is appended only at the end. A null address list throws at size() and takes that
		// path.
		try {
			if (values.get(position).getAddresses().size() > 0) {
				double distance = values.get(position).getDistance(); // in km
				// A zero or negative distance adds no suffix. Any unit setting other than
				// "Kilometers", null included, falls to the miles and yards branch.
				if (distance > 0) {
					String distText;
					if ("Kilometers".equals(SnappiiApplication.getInstance().getDistanceUnits())) {
						// if distance is less than 1km - formatting as meters
						if (distance < 1) {
							// Below 1 km the converted value is shown in whole meters; otherwise
							// the km value is rounded, so 2.6 shows as "3 km". The non-breaking
							// space keeps number and unit together when the title wraps.
							double m = DistanceUtils.km2m(distance);
							distText = Math.round(m) + "\u00A0" + "m";
						} else {
							distText = Math.round(distance) + "\u00A0" + "km";
						}
					} else {
						distance = DistanceUtils.km2mi(distance);
						// Same split in imperial units: under one mile the text is rounded yards,
						// otherwise rounded miles.
						if (distance < 1) {
							double yd = DistanceUtils.mi2yd(distance);
							distText = Math.round(yd) + "\u00A0" + "yd";
						} else {
							distText = Math.round(distance) + "\u00A0" + "mi";
						}
					}
					// For example, a name "Depot" at 2.6 km becomes "Depot (3 km)".
					title += String.format(" (%s)", distText);
				}
			}
		} catch (Exception e) {Timber.e(e, "On get business distance");}
		txtTitle.setText(title);

		// The subtitle is the first address's toString(), or empty when the list is null or empty,
		// so a reused row never keeps an earlier address.
		txtSubtitle.setText(values.get(position).getAddresses() != null && !values.get(position).getAddresses().isEmpty() ? values.get(position).getAddresses()
				.get(0).toString() : "");

		String logo = values.get(position).getLogo();
		ImageView imageView = convertView.findViewById(R.id.img_business_logo);
		// The logo must be non-null. An empty string selects the built-in icon, and a recycled
		// row's logo or its load is cleared.
		if (logo.length() > 0) {
			GlideApp.with(context)
					.load(logo)
					.into(imageView);
		} else {
			GlideApp.with(context).clear(imageView);
			imageView.setImageDrawable(null);
			imageView.setBackgroundResource(R.drawable.search_result_icon);
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
