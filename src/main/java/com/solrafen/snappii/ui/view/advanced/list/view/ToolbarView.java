package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.utils.Utils;

/**
 * Toolbar of an advanced list: refresh, simple search, advanced search, sort, share and an edit
 * mode toggle, each shown by the control's flags and the list's state.
 */
public class ToolbarView implements View.OnClickListener {

    /** The list's state the toolbar follows. */
    public interface StateCallback {
        boolean hasItems();
    }

    /** The list's actions behind the toolbar buttons. */
    public interface ActionListener {
        void onRefresh();

        void onSearch(String query);

        void onAdvancedSearch();

        void onSort();

        void onShare();

        void onEditModeChanged(boolean editMode);
    }

    private final StateCallback stateCallback;
    private final ActionListener actionListener;
    private final boolean showRefresh;
    private final boolean showSimpleSearch;
    private final boolean showAdvancedSearch;
    private final boolean showSort;
    private final String controlId;
    private final Button refreshButton;
    private final Button searchButton;
    private final Button advancedSearchButton;
    private final Button sortButton;
    private final Button shareButton;
    private final Button editButton;
    private final EditText searchText;
    private boolean editMode;

    public ToolbarView(View toolbar, StateCallback stateCallback, ActionListener actionListener,
                       boolean showRefresh, boolean showSimpleSearch, boolean showAdvancedSearch,
                       boolean showSort, String shareTitle, String controlId) {
        this.stateCallback = stateCallback;
        this.actionListener = actionListener;
        this.showRefresh = showRefresh;
        this.showSimpleSearch = showSimpleSearch;
        this.showAdvancedSearch = showAdvancedSearch;
        this.showSort = showSort;
        this.controlId = controlId;
        refreshButton = button(toolbar, R.id.refreshToolbarButton, Utils.getLocalString("refreshButton", "Refresh"));
        searchButton = button(toolbar, R.id.searchToolbarButton, Utils.getLocalString("searchButton", "Search"));
        advancedSearchButton = button(toolbar, R.id.advancedSearchToolbarButton,
                Utils.getLocalString("advSearchButton", "Advanced search"));
        sortButton = button(toolbar, R.id.sortToolbarButton, Utils.getLocalString("sortButton", "Sort"));
        shareButton = button(toolbar, R.id.shareToolbarButton,
                shareTitle != null ? shareTitle : Utils.getLocalString("shareButton", "Share"));
        editButton = button(toolbar, R.id.editToolbarButton, Utils.getLocalString("editButton", "Edit"));
        searchText = toolbar.findViewById(R.id.searchToolbarText);
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                actionListener.onSearch(searchText.getText().toString());
                return true;
            }
            return false;
        });
    }

    private Button button(View toolbar, int id, String title) {
        Button button = toolbar.findViewById(id);
        button.setText(title);
        button.setOnClickListener(this);
        return button;
    }

    public String getControlId() {
        return controlId;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void showSearchField() {
        searchText.setVisibility(View.VISIBLE);
        searchText.requestFocus();
    }

    /** Shows the buttons of the list's current mode. */
    public void updateMode() {
        if (!stateCallback.hasItems()) {
            editMode = false;
            applyNoItemsMode();
        } else if (editMode) {
            applyEditMode();
        } else {
            applyNormalMode();
        }
    }

    protected void applyNormalMode() {
        show(refreshButton, showRefresh);
        show(searchButton, showSimpleSearch);
        show(advancedSearchButton, showAdvancedSearch);
        show(sortButton, showSort);
        show(shareButton, true);
        show(editButton, true);
        editButton.setText(Utils.getLocalString("editButton", "Edit"));
    }

    protected void applyEditMode() {
        show(refreshButton, false);
        show(searchButton, false);
        show(advancedSearchButton, false);
        show(sortButton, false);
        show(shareButton, false);
        show(editButton, true);
        searchText.setVisibility(View.GONE);
        editButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
    }

    protected void applyNoItemsMode() {
        show(refreshButton, showRefresh);
        show(searchButton, showSimpleSearch);
        show(advancedSearchButton, showAdvancedSearch);
        show(sortButton, false);
        show(shareButton, false);
        show(editButton, false);
    }

    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.refreshToolbarButton) {
            actionListener.onRefresh();
        } else if (id == R.id.searchToolbarButton) {
            if (searchText.getVisibility() != View.VISIBLE) {
                showSearchField();
            } else {
                searchText.setVisibility(View.GONE);
                searchText.setText("");
                actionListener.onSearch("");
            }
        } else if (id == R.id.advancedSearchToolbarButton) {
            actionListener.onAdvancedSearch();
        } else if (id == R.id.sortToolbarButton) {
            actionListener.onSort();
        } else if (id == R.id.shareToolbarButton) {
            actionListener.onShare();
        } else if (id == R.id.editToolbarButton) {
            editMode = !editMode;
            actionListener.onEditModeChanged(editMode);
            updateMode();
        }
    }
}
