package com.bellevio.sholawatazzahirterbaru;

/**
 * One cached item: its status, the bytes downloaded so far, the path of its file and whether
 * that file has been downloaded.
 */
public class CacheItem {
    public enum ItemStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public ItemStatus status = ItemStatus.NONE;
    public int bytesDone;
    public String filePath = "";
    public boolean downloaded;

    /** An item with status NONE, no path, not downloaded. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
