package com.solrafen.snappii.database;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.orm.DataSourceRecord;
import com.solrafen.snappii.database.orm.DatabaseHelper;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.DataPreloadManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Reads and writes the rows of the app's data sources, keeping the last results in memory.
 * Rows of local data sources live in the device's database (data source -1 holds the reports the
 * app saved); the others live on the API processor, and the device's database caches them, which
 * queries read while offline data is on.
 */
public class DataSourceManager {

    /**
     * One manager for the whole app, so every caller shares the same memory cache and listeners.
     */
    private static final DataSourceManager instance = new DataSourceManager();
    /**
     * Rows are read back into a LinkedHashMap so fields keep the order they had in the saved JSON.
     */
    private static final Type ROW_TYPE = new TypeToken<LinkedHashMap<String, String>>() {}.getType();

    /**
     * Maps a query's cache key to its result. Keys start with the data source id and "|", which
     * invalidate relies on. A concurrent map lets invalidate remove keys while iterating.
     */
    private final Map<String, Object> memoryCache = new ConcurrentHashMap<>();
    /**
     * Each listener maps to the data source ids it asked for; registering the same listener again
     * replaces its set.
     */
    private final Map<DataSourceInvalidateListener, Set<Integer>> listeners = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    public static DataSourceManager getInstance() {
        return instance;
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }

    private Dao<DataSourceRecord, Long> getDao() throws Exception {
        return DatabaseHelper.getInstance(SnappiiApplication.getContext()).getDao(DataSourceRecord.class);
    }

    /**
     * Runs a query on the calling thread: the rows of its data source that meet its where clauses
     * (and belong to its parent row, if any), sorted by its checked sort options, one page.
     */
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws Exception {
        String cacheKey = query.getCacheKey();
        if (query.isAllowSelectFromCache()) {
            Object cached = memoryCache.get(cacheKey);
            if (cached != null) {
                return (DataSourceSelectResult) cached;
            }
        }
        // Server rows are fetched again unless the app is offline and the query may use the cache.
        // Offline, the device's copy from the last fetch is read instead.
        if (isOnServer(query.getDataSourceId())
                && (!DataPreloadManager.getInstance().isOffline() || !query.isAllowSelectFromCache())) {
            List<DataSourceRecord> serverRecords = onIoThread(
                    () -> NewSnappiiRequestor.getSharedInstance().selectRecords(query.getDataSourceId()));
            // The fetch runs first, so a failed request leaves the old local copy in place. The
            // copy is then replaced wholesale, so rows gone from the processor vanish here too.
            deleteLocal(query.getDataSourceId(), null);
            getDao().create(serverRecords);
        }
        // Ordered by insert id so unsorted results keep a steady order. The stable sorts below
        // keep that order among equal values.
        List<DataSourceRecord> records = getDao().queryBuilder().orderBy("id", true).where()
                .eq(DataSourceRecord.DATA_SOURCE_ID, new SelectArg(query.getDataSourceId())).query();

        DatasourceItem parent = query.getParentDataSourceItem();
        Relationship relationship = parent != null
                ? RelationshipUtils.getCommonRelationship(query.getDataSourceId(), parent.getDataSourceId())
                : null;
        List<DatasourceItem> items = new ArrayList<>();
        for (DataSourceRecord record : records) {
            DatasourceItem item = toItem(record);
            // A row whose child id field differs from the parent's parent id field belongs to
            // another parent. A parent without that field compares as the text "null".
            if (relationship != null && !String.valueOf(parent.getRawValues().get(relationship.getParentIdField()))
                    .equals(item.getRawValues().get(relationship.getChildIdField()))) {
                continue;
            }
            if (query.matches(item.getRawValues())) {
                item.setParentItem(parent);
                items.add(item);
            }
        }
        // Sorting by the last checked option first and the first one last, with a stable sort,
        // makes the first option the main order and later ones tie-breakers.
        for (int i = query.getSortOptions().size() - 1; i >= 0; i--) {
            SortOption option = query.getSortOptions().get(i);
            if (option.isChecked()) {
                Comparator<DatasourceItem> comparator = (a, b) -> WhereItem.compare(
                        a.getRawValues().get(option.getFieldId()), b.getRawValues().get(option.getFieldId()));
                Collections.sort(items, option.isAscending() ? comparator : comparator.reversed());
            }
        }
        // Long math keeps page times size from overflowing int. For example, page 2 of size 20 is
        // rows 40 to 59; a page past the end is empty.
        long from = (long) query.getPageNumber() * query.getPageSize();
        long to = Math.min(items.size(), from + query.getPageSize());
        List<DatasourceItem> page = from < items.size()
                ? new ArrayList<>(items.subList((int) from, (int) to)) : new ArrayList<>();
        DataSourceSelectResult result = new DataSourceSelectResult(page);
        // Stored even when the cache was not allowed, so later cached queries see the fresh rows.
        memoryCache.put(cacheKey, result);
        return result;
    }

    /**
     * Adds a row (field id to text) to a data source; the row's "primaryKey" value, or a new one,
     * identifies it. The row is owned by the logged-in user.
     */
    public DatasourceItem add(int dataSourceId, Map<String, String> row) throws Exception {
        // A row that brings its own primaryKey keeps it; otherwise a random UUID is used.
        String primaryKey = row.get(DatasourceItem.PRIMARY_KEY_FIELD);
        if (primaryKey == null) {
            primaryKey = UUID.randomUUID().toString();
        }
        UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
        // With no user logged in, the row gets no owner.
        String ownerId = user != UserLoginInfo.EMPTY_USER ? String.valueOf(user.getID()) : null;
        DataSourceRecord record = new DataSourceRecord(dataSourceId, primaryKey, ownerId, gson.toJson(row));
        if (isOnServer(dataSourceId)) {
            String key = primaryKey;
            // For server sources the record the processor returns, not the one built above, is
            // what gets saved locally.
            record = onIoThread(() -> NewSnappiiRequestor.getSharedInstance().addRecord(dataSourceId, key, gson.toJson(row)));
        }
        getDao().create(record);
        DatasourceItem item = toItem(record);
        // Invalidated after the local write, so listeners that query again see the new row.
        invalidate(dataSourceId, DataSourceInvalidateListener.Reason.ADDED, primaryKey);
        return item;
    }

    /** Removes the row with this primary key; true when there was one. */
    public Object remove(int dataSourceId, String primaryKey) throws Exception {
        // The local copy goes first. For server sources the processor's answer then decides the
        // result and whether listeners are told.
        boolean removed = deleteLocal(dataSourceId, primaryKey);
        if (isOnServer(dataSourceId)) {
            removed = onIoThread(() -> NewSnappiiRequestor.getSharedInstance().removeRecord(dataSourceId, primaryKey));
        }
        if (removed) {
            invalidate(dataSourceId, DataSourceInvalidateListener.Reason.REMOVED, primaryKey);
        }
        return removed;
    }

    /** Deletes the local rows of a data source: the one with the primary key, or all for null. */
    private boolean deleteLocal(int dataSourceId, String primaryKey) throws Exception {
        DeleteBuilder<DataSourceRecord, Long> delete = getDao().deleteBuilder();
        Where<DataSourceRecord, Long> where = delete.where().eq(DataSourceRecord.DATA_SOURCE_ID, new SelectArg(dataSourceId));
        if (primaryKey != null) {
            where.and().eq(DataSourceRecord.PRIMARY_KEY, new SelectArg(primaryKey));
        }
        return delete.delete() > 0;
    }

    /** Rows of a data source the config puts anywhere but on the device live on the processor. */
    private static boolean isOnServer(int dataSourceId) {
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config != null ? config.getDataSourceById(dataSourceId) : null;
        // Without a config or a known data source, rows are treated as local.
        return dataSource != null && dataSource.getType() != DataSource.Type.LOCAL;
    }

    /** Runs a processor request off the calling thread, which may be the main one, and waits. */
    private static <T> T onIoThread(Callable<T> request) {
        // blockingGet waits on the calling thread and throws the request's failure there.
        return quietly(request).subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * The request as a Single that ends quietly once it is disposed: the failure of a request
     * nobody waits for any more (e.g. its interrupted wait for the processor) goes nowhere.
     */
    public static <T> Single<T> quietly(Callable<T> request) {
        return Single.create(emitter -> {
            try {
                emitter.onSuccess(request.call());
            } catch (Exception e) {
                // tryOnError, not onError, so a failure after disposal does not reach RxJava's
                // global error handler.
                emitter.tryOnError(e);
            }
        });
    }

    /** Tells the listener when any of these data sources changes. */
    public void registerInvalidateListener(DataSourceInvalidateListener listener, Integer... dataSourceIds) {
        listeners.put(listener, new HashSet<>(Arrays.asList(dataSourceIds)));
    }

    public void unregisterInvalidateListener(DataSourceInvalidateListener listener) {
        listeners.remove(listener);
    }

    private void invalidate(int dataSourceId, DataSourceInvalidateListener.Reason reason, String primaryKey) {
        String prefix = dataSourceId + "|";
        // Every cached query of the changed source is dropped, whatever its page or clauses. The
        // "|" keeps source 1 from dropping the keys of source 12.
        for (String key : memoryCache.keySet()) {
            if (key.startsWith(prefix)) {
                memoryCache.remove(key);
            }
        }
        // Listeners learn only the primary key of the changed row, never its other values.
        List<String> keyFields = Collections.singletonList(DatasourceItem.PRIMARY_KEY_FIELD);
        Map<String, String> keyValues = Collections.singletonMap(DatasourceItem.PRIMARY_KEY_FIELD, primaryKey);
        for (Map.Entry<DataSourceInvalidateListener, Set<Integer>> entry : listeners.entrySet()) {
            if (entry.getValue().contains(dataSourceId)) {
                entry.getKey().onDataSourceInvalidated(dataSourceId, reason, keyFields, keyValues);
            }
        }
    }

    private DatasourceItem toItem(DataSourceRecord record) {
        // The JSON holds only field values; the key and owner come from the record's own columns.
        Map<String, String> row = gson.fromJson(record.getValuesJson(), ROW_TYPE);
        DatasourceItem item = new DatasourceItem(record.getDataSourceId(), record.getPrimaryKey(), row);
        item.setSnappiiUserId(record.getSnappiiUserId());
        return item;
    }
}
