/*
 * Runs an Android service that keeps a cache of audio items and offers it two ways: clients bind
 * for direct CacheStore calls, and other code sends action intents. onStartCommand hands
 * downloads, deletions and cache-file saves and loads to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services or to a FileDeleteTask. Their result broadcasts come back to three
 * receivers registered in onCreate. Those receivers update item status in the wrapped cache and
 * re-broadcast the outcome under this service's own actions, while each status change also reaches
 * the bound listener. Saves and loads are tracked by file name, so repeated requests are dropped
 * and a load of a file still being saved waits for the save to finish.
 */
package com.bellevio.sholawatazzahirterbaru;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.bellevio.sholawatazzahirterbaru.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheStore method delegates to the cache field and falls back to a neutral result once
 * onDestroy has set that field to null: an empty item, an empty string, false, NONE, or no action.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Name of the cache file last loaded, which onDestroy saves back to; while it is empty,
     * saveCache's length check skips that save.
     */
    String cacheFileName = "";
    /**
     * Load put off because the same file was being saved; empty when no load is waiting.
     */
    String pendingLoadFileName = "";

    /**
     * Track the save and load in flight, with the empty string meaning none. The names stop the
     * same file from being started twice and let the receivers ignore results for other files.
     */
    private boolean saving, loading;
    private String savingFileName, loadingFileName;

    /**
     * Store that every call goes through; the loader receiver replaces it with the loaded copy,
     * and onDestroy sets it to null.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Listener set by a bound client; the cache listener broadcasts each status change first and
     * then forwards it here.
     */
    private CacheStore.CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a null cache or the shared EMPTY instance with a fresh map, so the listener
        // below is set on a store this service owns.
        if(cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();

        // Every status change is broadcast and passed on to the bound listener
        cache.setListener(new CacheListener() {
            @Override
            public final void onItemStatusChanged(String filename, ItemStatus status) {
                broadcastStatusChange(filename, status);
                if(listener != null) listener.onItemStatusChanged(filename, status);
            }
        });

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and clears the field again.
        if(downloaderReceiver == null) {
            // Covers the progress and outcome broadcasts of downloads started by downloadItem.
            final IntentFilter downloaderReceiverFilter = new IntentFilter("com.bellevio.sholawatazzahirterbaru.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.bellevio.sholawatazzahirterbaru.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction("com.bellevio.sholawatazzahirterbaru.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.bellevio.sholawatazzahirterbaru.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) registerAppReceiver(downloaderReceiver, downloaderReceiverFilter);
        }

        // Covers the outcomes of saves started by saveCache; the save tracking is reset when the
        // receiver is registered.
        if(saverReceiver == null) {
            final IntentFilter saverReceiverFilter = new IntentFilter("com.bellevio.sholawatazzahirterbaru.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.bellevio.sholawatazzahirterbaru.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.bellevio.sholawatazzahirterbaru.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverReceiverFilter);
                saving = false; savingFileName = "";
            }
        }

        // Same for loads started by loadCache, resetting the load tracking.
        if(loaderReceiver == null) {
            final IntentFilter loaderReceiverFilter = new IntentFilter("com.bellevio.sholawatazzahirterbaru.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.bellevio.sholawatazzahirterbaru.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.bellevio.sholawatazzahirterbaru.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderReceiverFilter);
                loading = false; loadingFileName = "";
            }
        }
    }

    /**
     * From Tiramisu on, receivers are registered as not exported, so only broadcasts from within
     * this app reach them; older versions have no such flag and use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched exactly. START and SET_ITEM fall through with nothing done, and any
        // unknown action is ignored as well.
        final String action = intent.getAction();
        if(!action.equals("com.bellevio.sholawatazzahirterbaru.AudioCache.action.START")) {
            if(action.equals("com.bellevio.sholawatazzahirterbaru.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FILENAME");
                // A missing or empty FILENAME extra falls back to the default cache file name, so
                // saves and loads share one file unless told otherwise.
                if(filename == null || filename.length() == 0) filename = "com.bellevio.sholawatazzahirterbaru_cache.dat";
                saveCache(filename);
            }
            else if(action.equals("com.bellevio.sholawatazzahirterbaru.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FILENAME");
                if(filename == null || filename.length() == 0) filename = "com.bellevio.sholawatazzahirterbaru_cache.dat";
                loadCache(filename);
            }
            else if(!action.equals("com.bellevio.sholawatazzahirterbaru.AudioCache.action.SET_ITEM")) {
                if(action.equals("com.bellevio.sholawatazzahirterbaru.AudioCache.action.DOWNLOAD")) {
                    // The FROM_URI extra is the item key; OVERWRITE and AUTOPLAY default to false
                    // when absent.
                    downloadItem(intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FROM_URI"), intent.getBooleanExtra("com.bellevio.sholawatazzahirterbaru.extra.OVERWRITE", false), intent.getBooleanExtra("com.bellevio.sholawatazzahirterbaru.extra.AUTOPLAY", false));
                }
                else if(action.equals("com.bellevio.sholawatazzahirterbaru.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service to redeliver this command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results of work still running are no longer handled by
        // this instance; the save and load tracking is cleared along with them.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false; savingFileName = "";
        }

        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false; loadingFileName = "";
        }

        // Starts a save of the current cache under the file last loaded. The saver receiver is
        // already unregistered, so its result is not seen here; if no load ever completed,
        // cacheFileName is empty and nothing is saved.
        saveCache(cacheFileName);

        if(cache != null) {
            // Detaching the listener stops the old store from broadcasting before the field is
            // cleared; after this, every CacheStore call returns its neutral value.
            cache.setListener(null);
        }

        cache = null;
    }

    @Override
    public final CacheItem getItem(String filename) {
        return cache != null ? cache.getItem(filename) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final boolean hasItem(String filename) {
        return cache != null ? cache.hasItem(filename) : false;
    }

    @Override
    public final boolean isCached(String filename) {
        return cache != null ? cache.isCached(filename) : false;
    }

    @Override
    public final ItemStatus getItemStatus(String filename) {
        return cache != null ? cache.getItemStatus(filename) : ItemStatus.NONE;
    }

    @Override
    public final String getItemFilePath(String filename) {
        return cache != null ? cache.getItemFilePath(filename) : "";
    }

    @Override
    public final String getItemFileName(String filename) {
        return cache != null ? cache.getItemFileName(filename) : "";
    }

    @Override
    public final String createFilePath(String filename) {
        return cache != null ? cache.createFilePath(filename) : "";
    }

    @Override
    public final void setItemProgress(String filename, int bytesDone) {
        if(cache != null) cache.setItemProgress(filename, bytesDone);
    }

    @Override
    public final void setItemStatus(String filename, ItemStatus status) {
        if(cache != null) cache.setItemStatus(filename, status);
    }

    @Override
    public final void setItemStatusProgress(String filename, int bytesDone, ItemStatus status) {
        if(cache != null) cache.setItemStatusProgress(filename, bytesDone, status);
    }

    @Override
    public final void setItemPath(String filename, String filePath) {
        if(cache != null) cache.setItemPath(filename, filePath);
    }

    @Override
    public final void setItemDownloaded(String filename, boolean downloaded) {
        if(cache != null) cache.setItemDownloaded(filename, downloaded);
    }

    /**
     * Returns true when the item was already present or a download was started, and false for a
     * null cache, a null or empty key, or no connectivity. With overwrite false, a cached item
     * whose file still exists is set READY and announced with ALREADY_IN_CACHE, which carries the
     * AUTOPLAY flag. If that file is gone, the method goes on to download the item again.
     */
    public final boolean downloadItem(String filename, boolean overwrite, boolean autoPlayWhenFinished) {
        if(cache != null && filename != null && filename.length() > 0) {
            if(!overwrite && cache.isCached(filename)) {
                final String filePath = cache.getItemFilePath(filename);
                if(new File(filePath).exists()) {
                    cache.setItemStatus(filename, ItemStatus.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.bellevio.sholawatazzahirterbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FROM_URI", filename);
                    intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.TO_PATH", filePath);
                    intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.AUTOPLAY", autoPlayWhenFinished);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // The item is marked QUEUED and given a fresh path from createFilePath before the
            // downloader starts, so the TO_PATH extra matches the cache; mkdirs makes sure the
            // cache directory exists first.
            if(ConnectivityChecker.isAvailable()) {
                cache.setItemStatus(filename, ItemStatus.QUEUED);
                new File(cache.getCacheDirPath()).mkdirs();
                cache.setItemPath(filename, cache.createFilePath(filename));

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FROM_URI", filename);
                intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.TO_PATH", cache.getItemFilePath(filename));
                // The downloader is asked for audio and told to reject text/html responses.
                // OVERWRITE is passed as false here whatever this method received.
                intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.AUTOPLAY", autoPlayWhenFinished);
                intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMIMEs = new ArrayList<>();
                unacceptableMIMEs.add("text/html");
                intent.putStringArrayListExtra("com.bellevio.sholawatazzahirterbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMEs);

                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the item is cached, even if its path is empty and nothing is done.
     * Returns false for a null cache, an empty key, no connectivity, or an item that is not
     * cached. An existing file is removed on a FileDeleteTask and reported from its callback; a
     * file that is already gone is marked not downloaded and READY at once.
     */
    public final boolean deleteItem(String filename) {
        if(cache != null && filename != null && filename.length() > 0 && ConnectivityChecker.isAvailable()) {
            if(cache.isCached(filename)) {
                final String filePath = cache.getItemFilePath(filename);
                if(filePath != null && filePath.length() > 0) {
                    if(new File(filePath).exists()) {
                        // On success, the item stays in the cache as READY but not downloaded, and
                        // DELETED is broadcast with its path. On failure, an ERROR broadcast
                        // carries a message naming the path.
                        final FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public final void onFileDeleted(boolean success) {
                                if(success) {
                                    // The service's own setters do nothing once onDestroy has
                                    // nulled the cache.
                                    setItemDownloaded(filename, false);
                                    setItemStatus(filename, ItemStatus.READY);
                                    final Intent intent = new Intent();
                                    intent.setAction("com.bellevio.sholawatazzahirterbaru.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FROM_URI", filename);
                                    intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.TO_PATH", filePath);
                                    sendBroadcast(intent);
                                }
                                else {
                                    // The message is the unable_to_delete_file resource with the
                                    // file path filled in.
                                    final String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                    final Intent intent = new Intent();
                                    intent.setAction("com.bellevio.sholawatazzahirterbaru.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.ERROR_MESSAGE", errorMessage);
                                    intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FILE", filename);
                                    sendBroadcast(intent);
                                }
                            }
                        });
                        deleteFileTask.execute(filePath);
                    }
                    else {
                        cache.setItemDownloaded(filename, false);
                        cache.setItemStatus(filename, ItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setListener(CacheListener listener) {
        // Only one listener is kept: a later call replaces it, and passing null removes it.
        this.listener = listener;
    }

    /**
     * The status travels as its enum name string in the STATUS extra, next to the item key in
     * FILE.
     */
    final void broadcastStatusChange(String filename, ItemStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.bellevio.sholawatazzahirterbaru.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.STATUS", status.name());
        intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load, naming the cache file in the FILENAME extra.
     */
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.bellevio.sholawatazzahirterbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * ERROR with no message and an empty FILE extra, used when no item or reason is at hand.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.bellevio.sholawatazzahirterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Skips a null or empty name, a null cache, and a name already being saved, so a repeated
     * request while a save runs is dropped. The whole map goes along as a parcelable extra, which
     * the cast requires to be an AudioCacheMap. The saver reports back to AudioCacheSaverReceiver.
     */
    final void saveCache(String filename) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    final void loadCache(String filename) {
        // Drops null or empty names, a null cache, and a repeat of the load already running. For
        // example, a LOAD_CACHE for the default file while that same file is being saved only
        // records it in pendingLoadFileName. The SAVED, CANCELLED or ERROR result for that save
        // then calls loadCache again, and the load starts.
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
            // A load of the file being saved waits; the saver receiver starts it afterwards.
            if(saving && filename.equals(savingFileName)) { pendingLoadFileName = filename; return; }
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(intent);
            // Clears the waiting name once that load has actually been started.
            if(filename.equals(pendingLoadFileName)) pendingLoadFileName = "";
        }
    }

    /**
     * Acts only on items the cache already holds, so broadcasts for unknown keys are ignored. Each
     * accepted event updates the item and, except for cancellation, is re-broadcast under this
     * service's own action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.bellevio.sholawatazzahirterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String filename = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FROM_URI");
                if(filename != null && filename.length() > 0) {
                    if(cache.hasItem(filename)) {
                        final String filePath = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.TO_PATH");
                        cache.setItemStatus(filename, ItemStatus.DOWNLOADING);

                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.bellevio.sholawatazzahirterbaru.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FROM_URI", filename);
                        downloadingIntent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.TO_PATH", filePath);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }

            // A finished download is flagged as downloaded before its status becomes DOWNLOADED,
            // and the AUTOPLAY flag from the original request is passed on.
            if("com.bellevio.sholawatazzahirterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FROM_URI");
                if(filename != null && filename.length() > 0) {
                    if(cache.hasItem(filename)) {
                        final String filePath = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.TO_PATH");
                        cache.setItemDownloaded(filename, true);
                        cache.setItemStatus(filename, ItemStatus.DOWNLOADED);

                        final Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.bellevio.sholawatazzahirterbaru.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FROM_URI", filename);
                        downloadedIntent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.TO_PATH", filePath);
                        downloadedIntent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.AUTOPLAY", intent.getBooleanExtra("com.bellevio.sholawatazzahirterbaru.extra.AUTOPLAY", false));
                        sendBroadcast(downloadedIntent);
                    }
                }
            }
            else if("com.bellevio.sholawatazzahirterbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FROM_URI");
                if(filename != null && filename.length() > 0) {
                    if(cache.hasItem(filename)) {
                        // Cancellation only changes the status and sends no broadcast of its own.
                        cache.setItemStatus(filename, ItemStatus.CANCELLED);
                    }
                }
            }
            else if("com.bellevio.sholawatazzahirterbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FROM_URI");
                if(filename != null && filename.length() > 0) {
                    if(cache.hasItem(filename)) {
                        cache.setItemStatus(filename, ItemStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.ERROR_MESSAGE");

                        // The downloader's message is forwarded when present; otherwise
                        // broadcastError sends the generic ERROR with an empty file name.
                        if(errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.bellevio.sholawatazzahirterbaru.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FILE", filename);
                            sendBroadcast(errorIntent);
                        } else broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Ignores results whose file name is not savingFileName, so a result for another save cannot
     * clear the current one. Every accepted outcome clears the save tracking and then starts any
     * load that was waiting on it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.bellevio.sholawatazzahirterbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.bellevio.sholawatazzahirterbaru.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);
                    // Tracking must be cleared before the waiting load starts, because loadCache
                    // would defer that load again while saving is still set for the same name.
                    saving = false; savingFileName = "";
                    // A load requested during the save runs now
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName); pendingLoadFileName = "";
                    }
                }
            } else if("com.bellevio.sholawatazzahirterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false; savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName); pendingLoadFileName = "";
                    }
                }
            } else if("com.bellevio.sholawatazzahirterbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false; savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName); pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Like the saver receiver, this accepts only results that match loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.bellevio.sholawatazzahirterbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    // Recording the name makes onDestroy later save back to this same file.
                    cacheFileName = fileName;
                    // The loaded map replaces the whole cache, so changes made to the old store
                    // while the load ran are lost from this service's view.
                    cache = intent.getParcelableExtra("com.bellevio.sholawatazzahirterbaru.extra.AUDIO_CACHE");
                    if(fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";

                    // The listener set in onCreate belonged to the replaced object, so the new
                    // store needs the same forwarding, or status changes would stop being
                    // broadcast.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onItemStatusChanged(String filename, ItemStatus status) {
                            broadcastStatusChange(filename, status);
                            if(listener != null) listener.onItemStatusChanged(filename, status);
                        }
                    });

                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.bellevio.sholawatazzahirterbaru.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.bellevio.sholawatazzahirterbaru.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);
                    loading = false; loadingFileName = "";
                }
            }
            else if("com.bellevio.sholawatazzahirterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FILENAME");
                // Cancel and error leave the current cache as it is; they only report the outcome
                // and clear the load tracking.
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false; loadingFileName = "";
                }
            }
            else if("com.bellevio.sholawatazzahirterbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.bellevio.sholawatazzahirterbaru.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false; loadingFileName = "";
                }
            }
        }
    }
}
