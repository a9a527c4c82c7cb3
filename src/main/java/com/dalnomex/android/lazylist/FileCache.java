package com.dalnomex.android.lazylist;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Disk cache of downloaded images: the "Spire" folder on external storage when it is mounted,
 * else the app's cache dir (the same place DeviceStats measures). One file per URL, named from
 * the URL's hash code.
 */
public class FileCache {

    private File mCacheDir;

    public FileCache(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            mCacheDir = new File(Environment.getExternalStorageDirectory(), "Spire");
        else
            mCacheDir = context.getCacheDir();
        if (!mCacheDir.exists())
            mCacheDir.mkdirs();
    }

    public File getFile(String url) {
        String filename = String.valueOf(url.hashCode());
        return new File(mCacheDir, filename);
    }

    /**
     * Deletes every file in the cache folder; subfolders are left alone.
     */
    public void clear() {
        File[] files = mCacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (!f.isDirectory())
                f.delete();
        }
    }
}
