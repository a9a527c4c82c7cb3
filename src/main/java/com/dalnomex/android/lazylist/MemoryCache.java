package com.dalnomex.android.lazylist;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.dalnomex.android.LkLog;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * LRU bitmap cache keyed by URL plus an optional cache set. The tracked byte size is kept under
 * limit, and free heap is kept above REMAINING_MEMORY_BUFFER. Sets allow bulk clearing and shield
 * their entries from eviction.
 */
public class MemoryCache {

    private static final String TAG = "MEMORY CACHE";

    /* we use a minimum buffer size of 2MB to free up because a large image memory
     * could simply use up all of the remaining memory leading to a crash or cannot
     * allocate exception
     */
    private static final long REMAINING_MEMORY_BUFFER = 2 * 1024 * 1024;
    /**
     * Access order: get moves an entry to the end, so iteration starts with the least recently
     * used entry. checkSize depends on this.
     */
    private Map<BitmapKey, Bitmap> mCache = Collections.synchronizedMap(new LinkedHashMap<BitmapKey, Bitmap>(10,1.5f,true));//Last argument true for LRU ordering
    /**
     * A null set name is a valid key here.
     */
    private Map<String, Set<BitmapKey>> mCacheSets = new HashMap<String, Set<BitmapKey>>();
    private Set<String> mProtectedSets = new HashSet<String>();
    private long size = 0;//current allocated size
    private long limit = 10000000;//max memory in bytes
    private long maxMemory = Runtime.getRuntime().maxMemory();//max available memory for heap on VM (in bytes)

    /**
     * Replaces the 10,000,000 default with a quarter of the heap, e.g. a 64 MB heap gives 16 MB.
     */
    public MemoryCache(){
        //use up to 25% of the maximum VM heap RAM available for cache
        setLimit(maxMemory / 4);
    }

    public void setLimit(long new_limit){
        limit = new_limit;
        Log.i(TAG, "MemoryCache will use up to " + (limit / 1024. / 1024.) + "MB");
    }

    public boolean contains(Object id) {
        boolean found = false;
        try {
            if (mCache != null && mCache.containsKey(id)) {
                found = true;
            }
        } catch (NullPointerException e) {}
        return found;
    }

    public Bitmap get(String id, String cacheSet) {
        Bitmap bitmap = null;
        try {
            if (id == null) {
                bitmap = null;
            } else {
                BitmapKey bk = new BitmapKey(id, cacheSet);
                if (!mCache.containsKey(bk)) {
                    bitmap = null;
                } else {
                    bitmap = mCache.get(bk);
                }
            }

            return bitmap;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void put(String id, Bitmap bitmap) {
        put(id, null, bitmap);
    }
    public void put(String id, String cacheSet, Bitmap bitmap){
        if (id != null) {
            try {
                BitmapKey bk = new BitmapKey(id, cacheSet);
                // The old bitmap's size is removed before replacing it, so size counts each key
                // once.
                if (mCache.containsKey(bk))
                    size -= getSizeInBytes(mCache.get(bk));
                mCache.put(bk, bitmap);
                long bitmapSize = getSizeInBytes(bitmap);
                size += bitmapSize;
                // The new entry is the most recent, so older entries are evicted before it.
                checkSize(bitmapSize);

                // append this to the cache set if applicable
                if (cacheSet != null && mCacheSets.containsKey(cacheSet)) {
                    mCacheSets.get(cacheSet).add(bk);
                } else {
                    Set<BitmapKey> newSet = new HashSet<BitmapKey>();
                    newSet.add(bk);
                    mCacheSets.put(cacheSet, newSet);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    public void clear() {
        clear(null);

    }
    /**Removes the items of the given cache set, or all items when the set is null**/
    public void clear(String cacheSet){
        try
        {
            // get the items to remove
            if (cacheSet != null) {
                // For a set name that was never used, this loop throws NullPointerException. The
                // catch below handles it and nothing is removed.
                for (BitmapKey id : mCacheSets.get(cacheSet)) {
                    size -= getSizeInBytes(mCache.get(id));
                    // On API 10 and lower, bitmaps are recycled as they are removed. After that
                    // they can no longer be drawn anywhere.
                    if (Build.VERSION.SDK_INT <= 10) { // < honeycomb
                        Bitmap b = mCache.get(id);
                        if (b != null) {
                            b.recycle();
                        }
                        mCache.remove(id);
                    } else {
                        mCache.remove(id);
                    }
                }

                // empty the set
                mCacheSets.remove(cacheSet);
            } else {
                // NOTE: pre honeycomb doesnt clear bitmap bank automatically so we recycle to clear it
                if (Build.VERSION.SDK_INT <= 10) { // < honeycomb
                    Object[] keys = mCache.keySet().toArray();
                    for (Object key : keys) {
                        Bitmap b = mCache.get(key);
                        b.recycle();
                    }
                }
                // Clearing everything ignores protected sets; only eviction honors them.
                mCache.clear();
                mCacheSets.clear();
                size=0;
            }
        }
        catch (NullPointerException ex){
            ex.printStackTrace();
        }
    }

    public String getMemoryOverview() {
        StringBuilder overview = new StringBuilder();
        try {
            long remainingMemoryForHeap = Runtime.getRuntime().freeMemory();
            if (Build.VERSION.SDK_INT <= 10) {
                remainingMemoryForHeap -= size;
            }
            overview
                    .append("Max Memory: ")
                    .append(getMbString(limit))
                    .append("\n")
                    .append("Protective Buffer Size: ")
                    .append(getMbString(REMAINING_MEMORY_BUFFER))
                    .append("\n")
                    .append("Remaining Dynamic Memory: ")
                    .append(getMbString(remainingMemoryForHeap))
                    .append("\n")
                    .append("Current Cache Size: ")
                    .append(getMbString(size))
                    .append("\n")
                    .append("Max Memory - Current Size: ")
                    .append(getMbString(limit - size))
                    .append("\n")
                    .append("Remaining Free - Buffer: ")
                    .append(getMbString(remainingMemoryForHeap - REMAINING_MEMORY_BUFFER))
                    .append("\n");

            return overview.toString();
        } catch (Exception e) {
            LkLog.e(TAG, "Error while getting memory overview: " + e.getMessage(), e);
            return "";
        }
    }

    public void addProtectedCacheSet(String cacheSet) {
        mProtectedSets.add(cacheSet);
    }

    private String getMbString(long bytes) {
        // Here MB means 1,000,000 bytes, while setLimit logs with 1024*1024.
        return String.format("%.3f", bytes / 1000000.f) + "MB";
    }

    private void checkSize(long bitmapSize) {
        // check and remove if there is any memory issue:
        long remainingMemoryForHeap = Runtime.getRuntime().freeMemory();

        // if not android 3.0 or later, free memory doesnt account for allocated cache so we must account for it manually
        if (Build.VERSION.SDK_INT <= 10) {
            // Per the comment above, on API 10 and lower free heap does not include cached
            // bitmaps, so their size is subtracted here.
            remainingMemoryForHeap -= size;
        }

        // Entries are evicted oldest first until both limits hold. Entries of protected sets are
        // skipped, so the cache can still be over its limits when the loop ends.
        if (size > limit || remainingMemoryForHeap < REMAINING_MEMORY_BUFFER) {
            Iterator<Map.Entry<BitmapKey, Bitmap>> iter=mCache.entrySet().iterator();//least recently accessed item will be the first one iterated
            // Another thread changing the map during iteration ends eviction early instead of
            // failing the put.
            try
            {
                while(iter.hasNext()){
                    Map.Entry<BitmapKey, Bitmap> entry = iter.next();

                    // do not remove this bitmap if the bitmap has a protected set id
                    if (entry.getKey().hasCacheSet()) {

                        // get the set from the cache sets using the bitmap key
                        Set<BitmapKey> cacheSet = mCacheSets.get(entry.getKey().getCacheSetId());

                        // A key whose set is no longer registered is evicted without set
                        // bookkeeping.
                        if (cacheSet != null) {
                            if (mProtectedSets.contains(entry.getKey().getCacheSetId())) {
                                continue;
                            } else {
                                // we are removing the bitmap, remove the key from the cache set
                                cacheSet.remove(entry.getKey());
                            }
                        }
                    }

                    iter.remove();
                    long fileSize = getSizeInBytes(entry.getValue());
                    size -= fileSize;
                    // The freed bytes are counted as regained heap. This is an estimate, since the
                    // real free memory is not read again.
                    remainingMemoryForHeap += fileSize;

                    // break if no longer needed
                    if (size <= limit && remainingMemoryForHeap >= REMAINING_MEMORY_BUFFER) {
                        break;
                    }
                }
            } catch (ConcurrentModificationException e) {}
        }
    }

    private long getSizeInBytes(Bitmap bitmap) {
        if(bitmap==null)
            return 0;
        // Pixel memory, e.g. 100x100 ARGB_8888: 400 row bytes × 100 = 40,000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static class BitmapKey {
        private final String mUrl;
        private final String mCacheSetId;

        public BitmapKey(String url, String cacheSetId) {
            mUrl = url;
            mCacheSetId = cacheSetId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BitmapKey bitmapKey = (BitmapKey) o;

            // A null set id matches only null, so the same URL with and without a set gives two
            // separate entries.
            if (mCacheSetId != null ? !mCacheSetId.equals(bitmapKey.mCacheSetId) : bitmapKey.mCacheSetId != null) return false;
            if (!mUrl.equals(bitmapKey.mUrl)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = mUrl.hashCode();
            result = 31 * result + (mCacheSetId != null ? mCacheSetId.hashCode() : 0);
            return result;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getCacheSetId() {
            return mCacheSetId;
        }

        public boolean hasCacheSet() {
            return mCacheSetId != null;
        }
    }
}
