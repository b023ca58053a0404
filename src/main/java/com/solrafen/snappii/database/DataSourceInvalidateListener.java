package com.solrafen.snappii.database;

import java.util.List;
import java.util.Map;

/**
 * Told when the rows of a data source change.
 */
public interface DataSourceInvalidateListener {

    /** What changed. */
    enum Reason {
        /**
         * ADDED follows a row added with add; REMOVED follows only a remove that actually removed
         * a row.
         */
        ADDED,
        REMOVED
    }

    /**
     * @param primaryKeyFieldIds the fields that identify the changed row
     * @param filterValuesMap    their values in the changed row
     */
    void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> primaryKeyFieldIds,
                                 Map<String, String> filterValuesMap);
}
