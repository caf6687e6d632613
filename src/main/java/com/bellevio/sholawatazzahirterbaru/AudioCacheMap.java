/*
 * Keeps each item's status, progress, file path and downloaded flag in a LinkedHashMap keyed by
 * URI, so iteration, and with it the parcel order, follows first insertion. Reads never insert: an
 * absent URI yields a fresh default item each time. Writes go through item(), which inserts on
 * demand, and only setItemStatus calls the listener. CREATOR reads the fields back in the same
 * order that writeToParcel writes them, and AudioCacheSaver and AudioCacheLoader store exactly
 * those bytes in a file.
 */
package com.bellevio.sholawatazzahirterbaru;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellevio.sholawatazzahirterbaru.CacheItem.ItemStatus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheStore kept in memory, item by URI. A setter creates an item that is absent. The
 * parcel carries every item but not the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * A single shared instance that starts with no items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    /**
     * Get-or-create: a second call for the same URI returns the same stored item.
     */
    private CacheItem item(String filename) {
        CacheItem item = items.get(filename);
        if(item == null) {
            item = new CacheItem();
            items.put(filename, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String filename) {
        final CacheItem item = items.get(filename);
        // The default item is not stored, so hasItem stays false and any change made to the
        // returned object is lost.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's own folder on external storage, where the audio files are kept. */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.bellevio.sholawatazzahirterbaru/files/audio").getPath();
    }

    @Override
    public boolean hasItem(String filename) {
        return items.containsKey(filename);
    }

    @Override
    public boolean isCached(String filename) {
        return getItem(filename).downloaded;
    }

    @Override
    public ItemStatus getItemStatus(String filename) {
        return getItem(filename).status;
    }

    @Override
    public String getItemFilePath(String filename) {
        return getItem(filename).filePath;
    }

    @Override
    public String getItemFileName(String filename) {
        return new File(getItemFilePath(filename)).getName();
    }

    @Override
    public String createFilePath(String filename) {
        return new File(getCacheDirPath(), Uri.parse(filename).getLastPathSegment()).getPath();
    }

    @Override
    public void setItemProgress(String filename, int bytesDone) {
        item(filename).bytesDone = bytesDone;
    }

    @Override
    public void setItemStatus(String filename, ItemStatus status) {
        item(filename).status = status;
        // The listener hears the change only after the item is updated, so it can read the new
        // status back from the store.
        if(listener != null) listener.onItemStatusChanged(filename, status);
    }

    @Override
    public void setItemStatusProgress(String filename, int bytesDone, ItemStatus status) {
        // Progress is stored first, so a listener called from setItemStatus already sees the new
        // byte count.
        setItemProgress(filename, bytesDone);
        setItemStatus(filename, status);
    }

    @Override
    public void setItemPath(String filename, String filePath) {
        item(filename).filePath = filePath;
    }

    @Override
    public void setItemDownloaded(String filename, boolean downloaded) {
        item(filename).downloaded = downloaded;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            // Status is stored by enum name, so saved data holding a name that no constant has any
            // more fails in valueOf when it is read back.
            out.writeString(item.status.name());
            out.writeInt(item.bytesDone);
            out.writeString(item.filePath);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // Reads the count and then each entry's fields in exactly the order writeToParcel
            // wrote them.
            for(int i = in.readInt(); i > 0; i--) {
                final CacheItem item = map.item(in.readString());
                item.status = ItemStatus.valueOf(in.readString());
                item.bytesDone = in.readInt();
                item.filePath = in.readString();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
