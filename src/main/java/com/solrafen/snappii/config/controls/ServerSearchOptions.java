package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.utils.filter.QueryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The filter a control applies to its data source: where clauses and request parameters whose
 * values may name variables (other controls' values) filled in when the query runs.
 */
public class ServerSearchOptions {

    /**
     * Public and mutable, so callers may add parameters directly; values may hold variables.
     */
    public Map<String, String> requestParams = new HashMap<>();
    private List<WhereItem> whereItems = new ArrayList<>();
    /**
     * Empty when the filter uses no other control's value.
     */
    private List<String> variables = new ArrayList<>();

    public List<WhereItem> getWhereItems() {
        return whereItems;
    }

    /** The ids of the controls whose values the filter uses. */
    public List<String> getVariables() {
        return variables;
    }

    /**
     * Whether every variable has a value in the form whose formulas run under the key (null: the
     * form shown last); see QueryUtils.
     */
    public boolean isFilterReady(String key) {
        return QueryUtils.isFilterReady(this, key);
    }

    /** The where clauses and request parameters with the variables filled in; see QueryUtils. */
    public ServerSearchConditions replaceVariables(String key) {
        // Returns new conditions built by QueryUtils.
        return QueryUtils.replaceVariables(this, key);
    }
}
