/*
 * Stores string values by key in one SQLite table and reads them back together with the time they
 * were written. Writes and deletes go through small Thread subclasses whose run method is called
 * directly, so they execute on the calling thread. Reads also run on the caller's thread, except
 * getAsync, which reads on an AsyncTask and hands the result to a listener on completion. All
 * operations share one lazily created database helper, and each logged breadcrumb has its failure
 * swallowed so logging cannot stop the cache operation.
 */
package com.dalnomex.android.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalnomex.android.LkEvents;
import com.dalnomex.android.LkLog;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Deque;

public class Cache {
    private final static String TAG = "Caching";
    /**
     * Shared by every operation and created on first use by getDBHelper.
     */
    private static LkDatabaseHelper dbHelper;

    public static void put(Context ctx, String key, String value) {
        (new DBCachePutThread(ctx, key, value, null)).run();
        try {
            LkEvents.log("Cache", "put - " + key, LkEvents.BREADCRUMB);
        } catch (Exception ex) {
        }
    }

    /**
     * Joins the deque into one newline-terminated value; unlike the other overload, this one logs
     * no breadcrumb.
     */
    public static void put(Context ctx, String key, Deque<String> values) {
        (new DBCachePutThread(ctx, key, null, values)).run();
    }

    public static void delete(Context ctx, String key) {
        (new DBCacheDeleteThread(ctx, key)).run();
        try {
            LkEvents.log("Cache", "delete - " + key, LkEvents.BREADCRUMB);
        } catch (Exception ex) {
        }
    }

    public static void deleteAll(Context ctx){
        (new DBCacheDeleteThread(ctx, null)).run();
        try {
            LkEvents.log("Cache", "delete all", LkEvents.BREADCRUMB);
        } catch (Exception ex) {
        }
    }

    public static CacheItem get(Context ctx, String key) {
        return get(ctx, key, true);
    }

    /**
     * Returns null when no row matches or the query fails; a failure is logged, not thrown.
     */
    public static CacheItem get(Context ctx, String key, boolean logCrumb) {
        if (logCrumb)
        {
            try {
                LkEvents.log("Cache", "get - " + key, LkEvents.BREADCRUMB);
            } catch (Exception ex) {
            }
        }

        CacheItem cached = null;
        Cursor c = null;

        try {
            SQLiteDatabase db = getDBHelper(ctx).getReadableDatabase();
            c = db.query(LkDatabaseHelper.CACHETABLE_NAME, new String[] {"key", "value", "timestamp"}, "key = ?", new String[] {key}, null, null, null);

            // key is the table's primary key, so at most one row can match.
            if (c.moveToFirst()) {
                cached = new CacheItem();
                cached.setKey(c.getString(c.getColumnIndex("key")));
                cached.setValue(c.getString(c.getColumnIndex("value")));

                // This can get hit if the timestamp is entered in the sqlite db but not parsable when retrieved
                try {
                    cached.setTimestamp(Timestamp.valueOf(c.getString(c.getColumnIndex("timestamp"))));
                }
                catch (Exception ex)
                {
                    // An unparsable stored timestamp is replaced by the current time, so the entry
                    // looks freshly written.
                    cached.setTimestamp(new Timestamp((new Date()).getTime()));
                }
            }
        } catch (Exception ex) {
            LkLog.e(TAG, "Error reading cache table: " + ex.getMessage(), ex);
        }
        finally
        {
            // Closed in finally so the cursor is released on success and on failure.
            if (c != null)
                c.close();
        }

        return cached;
    }

    public static void getAsync(Context ctx, String key, CacheAsyncListener listener)
    {
        try {
            LkEvents.log("Cache", "getAsync - " + key, LkEvents.BREADCRUMB);
        } catch (Exception ex) {
        }

        CacheAsyncTaskInput input = new CacheAsyncTaskInput(ctx, key, listener);
        new CacheAsyncTask().execute(input);
    }

    /**
     * Synchronized so that concurrent first calls create a single helper; it is given the
     * application context, so the static helper does not keep the passed context.
     */
    private static synchronized LkDatabaseHelper getDBHelper(Context ctx) {
        if (dbHelper == null) {
            dbHelper = new LkDatabaseHelper(ctx.getApplicationContext(), LkDatabaseHelper.DATABASE_NAME, null, LkDatabaseHelper.DATABASE_VERSION);
        }

        return dbHelper;
    }

    public static class CacheItem {
        private String mKey;
        private String mValue;
        private Timestamp mTimestamp;

        public String getKey() {
            return mKey;
        }

        public void setKey(String key) {
            this.mKey = key;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            this.mValue = value;
        }

        public Timestamp getTimestamp() {
            return mTimestamp;
        }

        public void setTimestamp(Timestamp timestamp) {
            this.mTimestamp = timestamp;
        }

    }

    private static class DBCachePutThread extends Thread {
        private Context mCtx;
        private String mKey;
        private String mValue;
        private Deque<String> mValues;

        public DBCachePutThread(Context ctx, String key, String value, Deque<String> values) {
            mCtx = ctx;
            mKey = key;
            mValue = value;
            mValues = values;
        }

        public void run() {
            try {
                ContentValues cv = new ContentValues();
                cv.put("key", mKey);
                // Stored as Timestamp.toString text, the format that Timestamp.valueOf parses back
                // in get.
                cv.put("timestamp", (new Timestamp((new Date()).getTime())).toString());

                // A non-empty deque takes priority over the single value, and each element is
                // followed by a newline, so elements a and b are stored as "a\nb\n". An empty or
                // null deque stores mValue, which is null when the deque overload of put was used.
                if (mValues != null && mValues.size() > 0) {
                    StringBuilder valueBuilder = new StringBuilder();
                    for (String val : mValues) {
                        valueBuilder.append(val).append("\n");
                    }
                    cv.put("value", valueBuilder.toString());
                } else {
                    cv.put("value", mValue);
                }

                SQLiteDatabase db = getDBHelper(mCtx).getWritableDatabase();
                // replace inserts a new row or overwrites the row with the same key, so a put
                // always refreshes both value and timestamp.
                db.replace(LkDatabaseHelper.CACHETABLE_NAME, null, cv);
            } catch (Exception ex) {
                LkLog.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    private static class DBCacheDeleteThread extends Thread {
        private Context mCtx;
        private String mKey;

        public DBCacheDeleteThread(Context ctx, String key) {
            mKey = key;
            mCtx = ctx;
        }

        public void run() {
            try {
                SQLiteDatabase db = getDBHelper(mCtx).getWritableDatabase();
                if (mKey != null) {
                    db.delete(LkDatabaseHelper.CACHETABLE_NAME, "key = ?", new String[]{mKey});
                } else {
                    db.delete(LkDatabaseHelper.CACHETABLE_NAME, null, null);
                }
            } catch (Exception ex) {
                LkLog.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    public static class CacheAsyncTask extends AsyncTask<CacheAsyncTaskInput, Void, CacheItem>
    {
        private CacheAsyncListener mListener;

        @Override
        protected CacheItem doInBackground(CacheAsyncTaskInput... input) {
            CacheItem cacheItem = null;

            // If the input, its context or its key is null, the listener is never stored and so is
            // never called.
            if (input[0] != null && input[0].getCtx() != null && input[0].getKey() != null) {
                mListener = input[0].getListener();
                cacheItem = Cache.get(input[0].getCtx(), input[0].getKey());
            }

            return cacheItem;
        }

        @Override
        protected void onPostExecute(CacheItem cacheItem)
        {
            // Runs on the main thread after doInBackground; a missing row or a failed read arrives
            // here as null.
            if (mListener != null) {
                mListener.onValueReturned(cacheItem);
            }
        }
    }

    public static class CacheAsyncTaskInput
    {
        private Context mCtx;
        private String mKey;
        private CacheAsyncListener mListener;

        public CacheAsyncTaskInput(Context ctx, String key, CacheAsyncListener listener)
        {
            this.mCtx = ctx;
            this.mKey = key;
            this.mListener = listener;
        }

        public Context getCtx() {
            return mCtx;
        }

        public void setCtx(Context ctx) {
            this.mCtx = ctx;
        }

        public String getKey() {
            return mKey;
        }

        public void setKey(String key) {
            this.mKey = key;
        }

        public CacheAsyncListener getListener() {
            return mListener;
        }

        public void setListener(CacheAsyncListener listener) {
            this.mListener = listener;
        }
    }

    public interface CacheAsyncListener {
        void onValueReturned(CacheItem cacheItem);
    }
}
