/*
 * Abstracts the per-URI item store: getters read an item's fields, setters change them, and
 * setListener registers a callback for status changes.
 */
package com.bellevio.sholawatazzahirterbaru;

import com.bellevio.sholawatazzahirterbaru.CacheItem.ItemStatus;

/** The cache of audio items, each kept under its URI (called filename here). */
public interface CacheStore {
    interface CacheListener {
        void onItemStatusChanged(String filename, ItemStatus status);
    }

    CacheItem getItem(String filename);
    String getCacheDirPath();
    boolean hasItem(String filename);
    boolean isCached(String filename);
    ItemStatus getItemStatus(String filename);
    String getItemFilePath(String filename);
    String getItemFileName(String filename);
    /**
     * AudioCacheMap derives this path from the URI alone and does not record it on the item;
     * setItemPath does that.
     */
    String createFilePath(String filename);
    void setItemProgress(String filename, int bytesDone);
    void setItemStatus(String filename, ItemStatus status);
    void setItemStatusProgress(String filename, int bytesDone, ItemStatus status);
    void setItemPath(String filename, String filePath);
    void setItemDownloaded(String filename, boolean downloaded);
    void setListener(CacheListener listener);
}
