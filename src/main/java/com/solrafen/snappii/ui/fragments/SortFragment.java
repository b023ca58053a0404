/*
 * Dialog for choosing and reordering sort options for one advanced list control, named by the
 * advancedListId argument. It builds a working list either from copies of the control's client
 * sort options or, when there are none, with one option for each sortable field of the control's
 * data source. SortItemArrayAdapter shows that list, and drag-and-drop reorders it when the list
 * view supports dragging. The sort button writes the adapter's list back to the control, or null
 * if no option is checked, then refreshes the Refreshable and closes the dialog.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.adapters.SortItemArrayAdapter;
import com.solrafen.snappii.ui.view.draganddrop.DragListener;
import com.solrafen.snappii.ui.view.draganddrop.DragNDropListView;
import com.solrafen.snappii.ui.view.draganddrop.DropListener;
import com.solrafen.snappii.ui.view.draganddrop.RemoveListener;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class SortFragment extends DialogFragment {

	/**
	 * Read by the sort button and the drop listener to reach the adapter's current option list.
	 */
	private ListView listView;

	// contains sort options provided by authors
	private List<SortOption> clientSortOptionList = null;
	private AdvancedControl advancedControl;

	/**
	 * Optional; when set, it is refreshed after new sort options are applied.
	 */
	private Refreshable refreshable;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Config config = SnappiiApplication.getConfig();

		// With no config no view is created, so the dialog shows nothing.
		if (config == null) {
			Timber.d("Config is null");
			return null;
		}
		View view = inflater.inflate(R.layout.sort_layout, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		listView = view.findViewById(R.id.list);

		// Needs arguments holding advancedListId whose control is an AdvancedControl; any other
		// control type makes this cast throw.
		advancedControl = (AdvancedControl) config.getControlById(getArguments().getString("advancedListId"));

		// read Datasource
		DataSource dataSource = config.getDataSourceById(advancedControl.getDataSourceId());

		// existing sort option list
		clientSortOptionList = advancedControl.getClientSortOptions();
        List<SortOption> sortOptionList = new ArrayList<>();

		// if no client sort options, create sort options for each sortable data field
		if(clientSortOptionList == null) {
			for(Map.Entry<String, DataField> entry : dataSource.getFields().entrySet()) {
				DataField field = entry.getValue();
				// Fields that are not sortable get no option, and the options follow the iteration
				// order of the field map.
				if (field.isSortable()) {
					SortOption sortOption = new SortOption();
					sortOption.setFieldId(field.getId());

					sortOptionList.add(sortOption);
				}
			}
		} else {
			for(SortOption sortOption : clientSortOptionList) {
				// Each option is rebuilt as a new SortOption from the existing one, so the adapter
				// works on objects separate from the control's list until sort is pressed.
				sortOptionList.add(new SortOption(sortOption));
			}
		}

		// create adapter with data
		SortItemArrayAdapter sortItemArrayAdapter =
				new SortItemArrayAdapter(getActivity(), dataSource, sortOptionList, advancedControl);

		listView.setAdapter(sortItemArrayAdapter);

		SystemButton applySortButton = view.findViewById(R.id.sort_button);
		applySortButton.setText(Utils.getLocalString("sortButton"));
		applySortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clientSortOptionList == null) {
					clientSortOptionList = new ArrayList<>();
				}
				clientSortOptionList.clear();
				// The field now points to the adapter's list, which carries the user's order and
				// checked states.
				clientSortOptionList = ((SortItemArrayAdapter) listView.getAdapter()).getSortOptionList();

				// delete client sort options if there is no checked item
				int checkedItemCount = 0;
				for(SortOption option : clientSortOptionList) {
					if(option.isChecked()) {
						checkedItemCount++;
					}
				}
				// For example, three options with none checked give a count of 0, so the control
				// gets null and its client sort options are removed.
				if (checkedItemCount == 0) {
					clientSortOptionList = null;
				}

				// The control is updated before the refresh so the refreshed list uses the new
				// options.
				advancedControl.setClientSortOptions(clientSortOptionList);

				if (refreshable != null){
					refreshable.refresh();
				}
				dismiss();
			}
		});

		ColorDrawable drawable = new ColorDrawable(SnappiiApplication.getAppTheme().getBackgroundColor());
		ViewUtils.setBackgroundDrawable(view, drawable);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Drag listeners are attached only when the layout provides a DragNDropListView; a plain
		// ListView gets no reordering.
		if(listView instanceof DragNDropListView) {
			((DragNDropListView) listView).setDropListener(mDropListener);
			((DragNDropListView) listView).setRemoveListener(mRemoveListener);
			((DragNDropListView) listView).setDragListener(mDragListener);
		}
	}

	private DropListener mDropListener =
			new DropListener() {
				public void onDrop(int from, int to) {
					ListAdapter adapter = listView.getAdapter();
					// The adapter reorders its list from position from to position to, and
					// invalidateViews redraws the rows to match.
					if (adapter instanceof SortItemArrayAdapter) {
						((SortItemArrayAdapter) adapter).onDrop(from, to);
						listView.invalidateViews();
					}
				}
			};

	// no remove operation
	private RemoveListener mRemoveListener =
			new RemoveListener() {
			};

	private DragListener mDragListener =
			new DragListener() {

				int backgroundColor = 0xe0103010;
				int defaultBackgroundColor;

				public void onDrag(int x, int y, ListView listView) {
					//no action
				}

				public void onStartDrag(View itemView) {
					itemView.setVisibility(View.INVISIBLE);
					// The row's background is saved before recoloring so onStopDrag can restore
					// it; the saved value is shared, so it holds only the row dragged last.
					defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
					itemView.setBackgroundColor(backgroundColor);
				}

				public void onStopDrag(View itemView) {
					// The row is shown again with its saved background once the drag ends.
					itemView.setVisibility(View.VISIBLE);
					itemView.setBackgroundColor(defaultBackgroundColor);
				}

			};

	/**
	 * Set before showing the dialog so that pressing sort can refresh the list that owns the
	 * control.
	 */
	public void setRefreshable(Refreshable refreshable) {
		this.refreshable = refreshable;
	}
}
