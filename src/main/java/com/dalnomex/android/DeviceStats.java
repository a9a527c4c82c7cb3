/*
 * Formats device and display facts as readable strings for the developer screen, plus a combined
 * multi-line summary. Each getter reads its values fresh on every call from Build, the display
 * helper, the configuration or the file system. getStatsOverview joins most of them and returns
 * null if any one of them throws.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

public class DeviceStats {

    private Context mContext;

    public DeviceStats(Context ctx) {
        mContext = ctx;
    }

    /**
     * Screen size is not part of the summary. Any exception is logged and null is returned instead
     * of a partial string.
     */
    public String getStatsOverview() {
        String overview = null;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Android Version: ").append(getAndroidVersion()).append("\n");
            sb.append("Device Model: ").append(getDeviceModel()).append("\n");
            sb.append("Screen Width: ").append(getScreenWidth()).append("\n");
            sb.append("Screen Height: ").append(getScreenHeight()).append("\n");
            sb.append("Screen Density: ").append(getScreenDensity()).append("\n");
            sb.append("File Cache Size: ").append(getFileCacheSize()).append("\n");
            overview = sb.toString();
        }
        catch (Exception ex) {
            LkLog.e("DeviceStats", ex.getMessage(), ex);
        }

        return overview;
    }

    public String getAndroidVersion() { return Build.VERSION.RELEASE; }

    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String result;

        // The check is case-sensitive. Example: manufacturer "maker" with model "maker One" gives
        // the capitalized model; with model "One" it gives the capitalized manufacturer, a space
        // and the model.
        if (model.startsWith(manufacturer))
            result = Utils.capitalize(model);
        else
            result = Utils.capitalize(manufacturer) + " " + model;

        // The brand is appended in parentheses only when it is non-empty.
        if (brand != null && !brand.equals(""))
            result += " (Brand: " + Utils.capitalize(brand) + ")";

        return result;
    }

    public String getScreenWidth() {
        int dpWidth = DimHelper.get().getScreenWidthDP();
        int pxWidth = DimHelper.get().getScreenWidthPixels();
        // Example: 1080 px over 360 dp gives "360dp (1080px, or 3.00px/dp)". A dp value of 0 gives
        // an infinite or NaN ratio rather than an exception, because the division is in float.
        float pxPerDP = (float)pxWidth / (float)dpWidth;
        return dpWidth + "dp (" +pxWidth + "px, or " + String.format("%.2f", pxPerDP) + "px/dp)";
    }

    public String getScreenHeight() {
        int dpHeight = DimHelper.get().getScreenHeightDP();
        int pxHeight = DimHelper.get().getScreenHeightPixels();
        float pxPerDP = (float)pxHeight / (float)dpHeight;
        return dpHeight + "dp (" + pxHeight + "px, or " + String.format("%.2f", pxPerDP) + "px/dp)";
    }

    public String getScreenSize() {
        // The mask keeps only the size bits of screenLayout; values outside the four listed ones,
        // including undefined, give "unknown".
        int screenSize = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        String r;

        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                r = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                r = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                r = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                r = "xlarge";
                break;
            default:
                r = "unknown";
        }
        return r;
    }

    public String getScreenDensity() {
        int densityDpi = mContext.getResources().getDisplayMetrics().densityDpi;
        String r;

        // Only exact matches are named, so any other density value reports "unknown".
        switch(densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                r = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                r = "mdpi";
                break;
            case DisplayMetrics.DENSITY_TV:
                r = "tvdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                r = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                r = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                r = "xxhdpi";
                break;
            default:
                r = "unknown";
        }
        return r;
    }

    public String getFileCacheSize() {
        long totalSize = 0;
        File fileCacheDir;

        // "mounted" is the external-storage-ready state; otherwise the app's internal cache
        // directory is measured.
        if (Environment.getExternalStorageState().equals("mounted"))
            fileCacheDir = new File(Environment.getExternalStorageDirectory(), "Spire");
        else
            fileCacheDir = mContext.getCacheDir();

        if(fileCacheDir != null && fileCacheDir.exists()) {
            File[] files = fileCacheDir.listFiles();

            // Only files directly in the directory are summed; subdirectories are skipped, not
            // searched. A null listing adds nothing.
            for(int i=0;files != null && i<files.length;i++)
                if(!files[i].isDirectory())
                    totalSize += files[i].length();
        }

        // Decimal megabytes: 2,500,000 bytes gives "2.500MB". String.format uses the default
        // locale, so the decimal separator can differ.
        float totalSizeF = (float)totalSize / 1000000f;
        return String.format("%.3f", totalSizeF) + "MB";
    }

}
