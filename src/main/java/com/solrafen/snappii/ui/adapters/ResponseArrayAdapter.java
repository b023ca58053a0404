/*
 * Builds one striped row per community response, showing the author's name, the text and the date
 * in the app theme's colors and font.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.List;

public class ResponseArrayAdapter extends ArrayAdapter<CommunityResponse> {

	private final Context context;
	private final List<CommunityResponse> values;
	private Config config;

	public ResponseArrayAdapter(Context context, List<CommunityResponse> values) {
		super(context, R.layout.response_item_layout, values);
		this.context = context;
		this.values = values;
		config = SnappiiApplication.getConfig();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused, so the stripe and
		// every text are set fresh each time.
		View rowView = inflater.inflate(R.layout.response_item_layout, parent, false);

		AppTheme theme = SnappiiApplication.getAppTheme();
		if (position % 2 == 0) {
			ViewUtils
					.setBackgroundDrawable(
							rowView, new ColorDrawable(theme.getListBackgroundColor()));
		} else {
			ViewUtils
					.setBackgroundDrawable(
							rowView, new ColorDrawable(theme.getListAltBackgroundColor()));
		}

		// values is the list handed to the superclass, so getView reads the same items that
		// ArrayAdapter counts.
		CommunityResponse response = values.get(position);
		Typeface typeFace = StylingUtils.getAppTypeFace();

		TextView txtUser = rowView.findViewById(R.id.txt_response_item_user);
		// Each response must carry a user: unlike the question rows, getName() is called here
		// without a null check, so a missing user throws out of getView.
		txtUser.setText(response.getUser().getName());
		txtUser.setTextColor(theme.getListHeaderColor());
		txtUser.setTypeface(typeFace);

		TextView txtText = rowView.findViewById(R.id.txt_response_item_text);
		txtText.setText(response.getText());
		txtText.setTextColor(theme.getListTextColor());
		txtText.setTypeface(typeFace);

		TextView txtDate = rowView.findViewById(R.id.txt_response_item_date);
		txtDate.setText(response.getDate());
		txtDate.setTextColor(theme.getListTextColor());
		txtDate.setTypeface(typeFace);

		return rowView;
	}

}
