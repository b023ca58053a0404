/*
 * Holds the settings of one data-source query that DataSourceManager.selectSync reads: the data
 * source, an optional parent row, where clauses, sort rules and the page. matches applies the
 * where clauses to a row, getCacheKey names the result in the memory cache, and formatWhereClauses
 * writes the clauses as JSON. The list and map setters turn null into an empty collection, so the
 * loops here need no null checks.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SortOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query of one data source: its where clauses, sort rules and the page wanted.
 */
public class SelectDataQuery {

    private int dataSourceId;
    /**
     * selectSync keeps only the rows whose child id field equals this row's parent id field under
     * the relationship the config defines.
     */
    private DatasourceItem parentDataSourceItem;
    private List<WhereItem> whereItems = new ArrayList<>();
    private Map<String, String> requestParams = new HashMap<>();
    private List<SortOption> sortOptions = new ArrayList<>();
    /**
     * selectSync returns rows from pageNumber times pageSize up to pageSize rows after it; with
     * page 2 and size 20 that is rows 40 to 59.
     */
    private int pageSize = 20;
    private int pageNumber;
    /**
     * When false, selectSync skips the memory cache and, for a data source kept on the API
     * processor, fetches from it even while offline data is on.
     */
    private boolean allowSelectFromCache = true;

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public DatasourceItem getParentDataSourceItem() {
        return parentDataSourceItem;
    }

    /** Limits the rows to those related to this row of another data source. */
    public void setParentDataSourceItem(DatasourceItem parentDataSourceItem) {
        this.parentDataSourceItem = parentDataSourceItem;
    }

    public List<WhereItem> getWhereItems() {
        return whereItems;
    }

    public void setWhereItems(List<WhereItem> whereItems) {
        this.whereItems = whereItems != null ? whereItems : new ArrayList<>();
    }

    /** Parameters passed to a web-service data source. */
    public Map<String, String> getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(Map<String, String> requestParams) {
        this.requestParams = requestParams != null ? requestParams : new HashMap<>();
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions != null ? sortOptions : new ArrayList<>();
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** The page wanted, from 0. */
    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public boolean isAllowSelectFromCache() {
        return allowSelectFromCache;
    }

    public void setAllowSelectFromCache(boolean allowSelectFromCache) {
        this.allowSelectFromCache = allowSelectFromCache;
    }

    /** The where clauses as a JSON array of {fieldId, condition, value, join}. */
    public JSONArray formatWhereClauses() throws JSONException {
        JSONArray array = new JSONArray();
        for (WhereItem item : whereItems) {
            JSONObject clause = new JSONObject();
            clause.put("fieldId", item.getFieldId());
            clause.put("condition", item.getCondition() != null ? item.getCondition().name() : null);
            clause.put("value", item.getValue());
            clause.put("join", item.getJoin());
            array.put(clause);
        }
        return array;
    }

    /** Whether a row meets the where clauses, brackets grouping the clauses between them. */
    public boolean matches(Map<String, String> row) {
        // The one-element array is a position shared with nested calls, so a bracketed group's
        // clauses are consumed only once.
        return matchGroup(row, new int[]{0});
    }

    /**
     * Clauses are combined strictly from left to right, each with its own join and with no
     * precedence between AND and OR. For A true, then OR B false, then AND C true, the result is
     * (true or false) and true, which is true.
     */
    private boolean matchGroup(Map<String, String> row, int[] position) {
        Boolean result = null;
        while (position[0] < whereItems.size()) {
            WhereItem item = whereItems.get(position[0]++);
            // The right bracket has been consumed, so the enclosing group resumes after it.
            if (item.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
                break;
            }
            // The nested call advances the position past its own right bracket. Its result then
            // joins this group with the left bracket's join.
            boolean matched = item.getCondition() == AdvancedSearchCondition.LEFT_BRACKET
                    ? matchGroup(row, position)
                    : item.matches(row);
            // The first clause of a group sets the result, so its join is ignored.
            if (result == null) {
                result = matched;
            } else if ("OR".equalsIgnoreCase(item.getJoin())) {
                result = result || matched;
            } else {
                result = result && matched;
            }
        }
        // A group with no clauses, or no where clauses at all, matches every row.
        return result == null || result;
    }

    /** A key that tells this query's results apart from another query's. */
    public String getCacheKey() {
        // The key starts with the data source id and '|'; DataSourceManager.invalidate drops every
        // cached result with that prefix.
        StringBuilder key = new StringBuilder().append(dataSourceId).append('|');
        for (WhereItem item : whereItems) {
            key.append(item.getFieldId()).append(item.getCondition()).append(item.getValue())
                    .append(item.getJoin()).append(';');
        }
        key.append('|');
        for (SortOption option : sortOptions) {
            key.append(option.getFieldId()).append(option.isAscending()).append(option.isChecked()).append(';');
        }
        // The parent row counts through its hashCode, which depends on its data source id, primary
        // key and raw values.
        key.append('|').append(parentDataSourceItem != null ? parentDataSourceItem.hashCode() : 0)
                .append('|').append(pageSize).append('|').append(pageNumber);
        return key.toString();
    }
}
