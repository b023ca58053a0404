/*
 * Shows community questions as striped rows with the author's name, the text, the date and a
 * localized response count. Items live in the adapter's own list rather than in ArrayAdapter's
 * storage, so getCount and getItem are overridden to read it. addQuestions and setQuestions are
 * the only ways the shown code changes that list.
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
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class QuestionArrayAdapter extends ArrayAdapter<CommunityQuestion> {

	private final List<CommunityQuestion> values = new ArrayList<>();
	private final Context context;
	private Config config;

	public QuestionArrayAdapter(Context context) {
		// No item list is passed to the superclass; rows come only from values.
		super(context, R.layout.question_item_layout);
		this.context = context;
		config = SnappiiApplication.getConfig();
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppTheme theme = SnappiiApplication.getAppTheme();
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.question_item_layout, parent, false);
		}
		// Without parity view types, a recycled view may come from a row of the other parity, so
		// the stripe color is set on every bind.
		if (position % 2 == 0) {
			ViewUtils.setBackgroundDrawable(convertView,
					new ColorDrawable(theme.getListBackgroundColor()));
		} else {
			ViewUtils.setBackgroundDrawable(convertView,
					new ColorDrawable(theme.getListAltBackgroundColor()));
		}

		// Any exception is logged. The row is then returned with only the fields set before the
		// failure; a question with no user shows an empty name.
		try {
			Typeface typeFace = StylingUtils.getAppTypeFace();
			CommunityQuestion question = values.get(position);

			TextView txtUser = convertView.findViewById(R.id.txt_question_item_user);
			txtUser.setText(question.getUser() != null ? question.getUser().getName() : "");
			txtUser.setTextColor(theme.getListHeaderColor());
			txtUser.setTypeface(typeFace);

			TextView txtText = convertView.findViewById(R.id.txt_question_item_text);
			txtText.setText(question.getText());
			int textColor = theme.getListTextColor();
			txtText.setTextColor(textColor);
			txtText.setTypeface(typeFace);

			TextView txtDate = convertView.findViewById(R.id.txt_question_item_date);
			txtDate.setText(question.getDate());
			txtDate.setTextColor(textColor);
			txtDate.setTypeface(typeFace);

			TextView txtResponses = convertView
					.findViewById(R.id.txt_question_item_responses);
			// The text is the localized header, a colon and the total; with a total of 4 it ends
			// in ": 4".
			txtResponses.setText(Utils.getLocalString("discussionResponsesHeader") + ": " + question.getResponseTotal());
			txtResponses.setTextColor(textColor);
			txtResponses.setTypeface(typeFace);
		} catch (Exception e) {
			Timber.e(e, "Error on questions getView");
		}
		return convertView;
	}

	@Override
	public CommunityQuestion getItem(int position) {
		return values.get(position);
	}

	public void addQuestions(List<CommunityQuestion> list) {
		// Appends to the end and notifies observers of a change. addAll copies the references, so
		// later changes to list itself are not seen.
		values.addAll(list);
		notifyDataSetChanged();
	}

	public void setQuestions(List<CommunityQuestion> list) {
		// Replaces the whole content. notifyDataSetInvalidated tells the list view that the old
		// data is no longer valid, rather than merely changed.
		values.clear();
		values.addAll(list);
		notifyDataSetInvalidated();
	}
}
