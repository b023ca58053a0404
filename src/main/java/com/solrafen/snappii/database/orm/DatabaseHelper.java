/*
 * Opens the app's SQLite database through ORMLite and holds one helper for the application
 * context. onCreate creates the tables for data-source rows, the offline submit queue and form
 * drafts. onUpgrade drops all three tables and recreates them.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's local SQLite database: data-source rows kept on the device and the offline submit
 * queue.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "snappii.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which deletes every stored
     * row, queued submission and draft.
     */
    private static final int DATABASE_VERSION = 3;

    private static DatabaseHelper instance;

    private final Context context;

    /** The helper of the application the context belongs to. */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // A new helper is made when none exists yet or when the given context belongs to a
        // different application context. The method is synchronized so two threads do not both
        // create one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // The null argument leaves the cursor factory at SQLite's default.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, DataSourceRecord.class);
            TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);
            TableUtils.createTable(connectionSource, FormDraftRecord.class);
        } catch (SQLException e) {
            // The SQLException is rethrown unchecked because onCreate cannot declare it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Passing true for ignoreErrors lets a drop of a missing table go on. The same path
            // runs whatever the old and new versions are.
            TableUtils.dropTable(connectionSource, DataSourceRecord.class, true);
            TableUtils.dropTable(connectionSource, FormSubmitTaskRecord.class, true);
            TableUtils.dropTable(connectionSource, FormDraftRecord.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // The tables are recreated empty, with the current schema.
        onCreate(database, connectionSource);
    }
}
