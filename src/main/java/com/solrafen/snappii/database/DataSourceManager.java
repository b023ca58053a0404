package com.solrafen.snappii.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes the rows of the app's data sources, keeping the last results in memory.
 */
public class DataSourceManager {

    private static final DataSourceManager instance = new DataSourceManager();

    private final Map<String, Object> memoryCache = new ConcurrentHashMap<>();

    public static DataSourceManager getInstance() {
        return instance;
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }
}
