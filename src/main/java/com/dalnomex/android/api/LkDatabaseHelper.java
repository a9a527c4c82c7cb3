/*
 * Creates and versions the SQLite file that holds the simple cache table and a table of hidden
 * notification tags. Any version change drops the tables and recreates them, so stored rows are
 * discarded, not migrated.
 */
package com.dalnomex.android.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalnomex.android.LkLog;

public class LkDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade run on devices that hold an older file.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "spire.db";
    public static final String CACHETABLE_NAME = "SimpleCache";
    public static final String CRUMBTABLE_NAME = "Crumb";
    public static final String HIDDEN_NOTIFICATIONS_TABLE_NAME = "HiddenNotifications";
    private static final String LOGTAG = "SpireDB";

    public LkDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, which lets Cache use replace as an insert-or-update; timestamp
        // holds the text that Cache writes.
        String createCacheTableSql = String.format("CREATE TABLE %s (key TEXT NOT NULL Primary Key, value TEXT, timestamp DATETIME)", CACHETABLE_NAME);
        String createHiddenNotificationsTableSql = String.format("CREATE TABLE %s (notificationTag TEXT NOT NULL Primary Key)", HIDDEN_NOTIFICATIONS_TABLE_NAME);

        try {
            db.execSQL(createCacheTableSql);
            db.execSQL(createHiddenNotificationsTableSql);
        } catch (Exception ex) {
            // A failed create is logged and swallowed, so the helper still opens without the
            // missing table.
            LkLog.e(LOGTAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOGTAG, "The DalnoMex database is being upgraded.");
        // Also drops the crumb table, which onCreate does not recreate.
        db.execSQL("DROP TABLE IF EXISTS " + CACHETABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CRUMBTABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + HIDDEN_NOTIFICATIONS_TABLE_NAME);
        onCreate(db);
    }
}
