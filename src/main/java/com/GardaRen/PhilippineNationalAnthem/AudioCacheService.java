/*
 * Runs as an Android service that keeps a map of audio cache items keyed by URI and answers the
 * AudioCacheStore calls by delegating to that map. Background work is handed to the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services through intents. Their results
 * come back as broadcasts to the three receivers registered in onCreate, which update the map and
 * re-broadcast AudioCache actions for the rest of the app. The saving/loading flags and file names
 * track at most one save and one load in flight, and results for any other file name are ignored.
 * onDestroy unregisters the receivers, saves the map under the last loaded name and drops the map,
 * which is why every delegating method checks cache for null.
 */
package com.GardaRen.PhilippineNationalAnthem;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Name of the file the current map was last loaded from, or empty. onDestroy saves back to
     * this name, so nothing is saved on destroy until a load has succeeded.
     */
    String loadedFileName;
    /**
     * Name of a load to start once the current save finishes, fails or is cancelled; empty means
     * none is waiting.
     */
    String pendingLoadFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    private boolean loading;
    /**
     * Name of the file a save is in flight for, or empty. Saver results carrying any other name
     * are dropped, and saveCache refuses a second save of this same name while it is set.
     */
    private String savingFileName;
    /**
     * Name of the file a load is in flight for, or empty. The loader receiver matches results
     * against it in the same way the saver receiver uses savingFileName.
     */
    private String loadingFileName;
    /**
     * Listener supplied from outside through setStatusListener. The listener attached to the map
     * forwards every status change to it after broadcasting the change.
     */
    private StatusListener statusListener;
    /**
     * Delegate for every AudioCacheStore call. A successful load replaces it with a new object,
     * and onDestroy sets it to null.
     */
    AudioCacheStore cache;
    private final Handler handler = new Handler();

    /**
     * Turns FileDownloader broadcasts into cache updates and AudioCache broadcasts. URIs that are
     * null, empty or not already in the map are ignored, so a download only affects items the map
     * knows about.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This branch has no return; control falls through the later action checks, none of
            // which match DOWNLOADING.
            if ("com.GardaRen.PhilippineNationalAnthem.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.TO_PATH", toPath);
                    sendBroadcast(broadcast);
                }
            }

            if ("com.GardaRen.PhilippineNationalAnthem.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.TO_PATH");
                    // The item is marked complete as well as DOWNLOADED, so isCached-based checks
                    // in startDownload and deleteCachedFile can see the file on later calls.
                    cache.setItemComplete(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // The autoplay flag set in startDownload travels through the downloader and
                    // back, so listeners of the DOWNLOADED broadcast can decide whether to play.
                    boolean autoplay = intent.getBooleanExtra("com.GardaRen.PhilippineNationalAnthem.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.TO_PATH", toPath);
                    broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
                return;
            }

            if ("com.GardaRen.PhilippineNationalAnthem.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // A cancelled download only changes the status; no AudioCache broadcast is
                    // sent from here.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
                return;
            }

            if ("com.GardaRen.PhilippineNationalAnthem.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded in the FILE extra. Otherwise
                    // sendErrorBroadcast sends the same action with an empty FILE.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILE", message);
                        sendBroadcast(broadcast);
                    } else {
                        sendErrorBroadcast();
                    }
                }
            }
        }
    }

    /**
     * Ends the in-flight save when AudioCacheSaver reports SAVED, CANCELLED or ERROR for the file
     * in savingFileName. In each case it then starts any waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GardaRen.PhilippineNationalAnthem.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // The save is cleared before loadCache runs, so the waiting load never
                    // overlaps the save that held it back.
                    saving = false;
                    savingFileName = "";
                    // A load requested while saving starts once the save is over
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        // This runs after loadCache, which has already cleared a matching pending
                        // name; assigning it again here leaves the field empty in either case.
                        pendingLoadFileName = "";
                    }
                }
                return;
            }

            if ("com.GardaRen.PhilippineNationalAnthem.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendCancelledBroadcast(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }

            if ("com.GardaRen.PhilippineNationalAnthem.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendErrorBroadcast();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Ends the in-flight load when AudioCacheLoader reports a result for loadingFileName. Only
     * LOADED changes the map; CANCELLED and ERROR keep the previous map and only broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GardaRen.PhilippineNationalAnthem.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The whole map is replaced by the parcelable sent by the loader and cast to
                    // AudioCacheMap. Items added or changed before the load are therefore lost.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.GardaRen.PhilippineNationalAnthem.extra.AUDIO_CACHE");
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // The new map object carries no listener, so the same forwarding listener that
                    // onCreate installs is attached again. Without it, status changes would no
                    // longer be broadcast or passed to statusListener.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public final void setStatus(String uri, final CacheItem.Status status) {
                            sendStatusBroadcast(uri, status);
                            if (statusListener != null) {
                                statusListener.setStatus(uri, status);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFileName = "";
                }
                return;
            }

            if ("com.GardaRen.PhilippineNationalAnthem.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    sendCancelledBroadcast(filename);
                    loading = false;
                    loadingFileName = "";
                }
                return;
            }

            if ("com.GardaRen.PhilippineNationalAnthem.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * The map is created eagerly. onCreate keeps it unless it is null or the shared
     * AudioCacheMap.EMPTY object.
     */
    public AudioCacheService() {
        this.loadedFileName = "";
        this.pendingLoadFileName = "";
        this.cache = new AudioCacheMap();
    }

    @Override
    public final CacheItem getItem(String uri) {
        // Like the other delegating methods, this falls back to a default value once onDestroy has
        // set cache to null.
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        if (this.cache != null) {
            return this.cache.getCacheDirPath();
        }
        return "";
    }

    @Override
    public final void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setItemStatus(String uri, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setItemStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if (this.cache != null) {
            this.cache.setItemPath(uri, path);
        }
    }

    @Override
    public final void setItemComplete(String uri, boolean complete) {
        if (this.cache != null) {
            this.cache.setItemComplete(uri, complete);
        }
    }

    /**
     * Returns true when a download was started or the file is already on disk. It returns false
     * for a null or empty URI, a missing map, or no network, and in those cases no broadcast is
     * sent. For example, overwrite=false with a cached item whose file exists sets READY and
     * broadcasts ALREADY_IN_CACHE; if that file is missing, the code falls through and queues a
     * fresh download with OVERWRITE false.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay) {
        if (this.cache == null || from == null || from.length() <= 0) {
            return false;
        }
        // overwrite bypasses the isCached check and lets the downloader replace the file.
        if (overwrite || !this.cache.isCached(from)) {
            // The status is set to QUEUED only after the network check, so an offline call leaves
            // the item's status as it was.
            if (NetworkChecker.isAvailable()) {
                setStatus(from, CacheItem.Status.QUEUED);
                // Creates the cache directory before the downloader starts, so the download has
                // somewhere to write.
                new File(this.cache.getCacheDirPath()).mkdirs();
                String targetPath = this.cache.getTargetPath(from);
                // The item path comes from getTargetPath, but the TO_PATH given to the downloader
                // comes from getFilePath; the two calls are separate and may not return the same
                // value.
                setItemPath(from, targetPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI", from);
                intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.TO_PATH", this.cache.getFilePath(from));
                intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.GardaRen.PhilippineNationalAnthem.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
            return false;
        }
        String filePath = this.cache.getFilePath(from);
        File file = new File(filePath);
        if (file.exists()) {
            // The status is set on the map directly, but the map's listener still broadcasts
            // STATUS_CHANGE for it.
            this.cache.setStatus(from, CacheItem.Status.READY);
            Intent broadcast = new Intent();
            broadcast.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI", from);
            broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.TO_PATH", filePath);
            broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.AUTOPLAY", autoplay);
            sendBroadcast(broadcast);
            return true;
        }
        // Cached entry whose file is gone: download it again
        if (NetworkChecker.isAvailable()) {
            setStatus(from, CacheItem.Status.QUEUED);
            new File(this.cache.getCacheDirPath()).mkdirs();
            String targetPath = this.cache.getTargetPath(from);
            setItemPath(from, targetPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI", from);
            intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.TO_PATH", this.cache.getFilePath(from));
            intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.GardaRen.PhilippineNationalAnthem.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * Sends the generic error with an empty FILE extra, so receivers cannot tell which item or
     * file failed.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void sendStatusBroadcast(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so receivers have to convert the string
        // back into a CacheItem.Status.
        intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.STATUS", status.name());
        intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String uri) {
        if (this.cache != null) {
            return this.cache.contains(uri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String uri) {
        if (this.cache != null) {
            return this.cache.isCached(uri);
        }
        return false;
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        if (this.cache != null) {
            return this.cache.getStatus(uri);
        } else {
            return CacheItem.Status.NONE;
        }
    }

    @Override
    public final String getFilePath(String uri) {
        if (this.cache != null) {
            return this.cache.getFilePath(uri);
        }
        return "";
    }

    @Override
    public final String getTempPath(String uri) {
        if (this.cache != null) {
            return this.cache.getTempPath(uri);
        }
        return "";
    }

    @Override
    public final String getTargetPath(String uri) {
        if (this.cache != null) {
            return this.cache.getTargetPath(uri);
        }
        return "";
    }

    /**
     * Starts AudioCacheSaver with the current map as a parcelable extra. An empty name, a missing
     * map, or a save of the same name already in flight does nothing. A save of a different name
     * replaces savingFileName: after saveCache("a") and then saveCache("b"), the SAVED result for
     * "a" no longer matches and is ignored.
     */
    final void saveCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (this.cache == null || filename.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
        intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME", filename);
        this.saving = true;
        this.savingFileName = filename;
        startService(intent);
    }

    /**
     * Starts AudioCacheLoader for the named file and records it in loadingFileName. The map is
     * replaced only later, when the loader receiver gets LOADED. A repeat request for the name
     * already loading does nothing.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (this.cache == null || filename.equals(this.loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME", filename);
        this.loading = true;
        this.loadingFileName = filename;
        startService(intent);
        // A request that starts right away cancels the pending request for the same name, so the
        // saver receiver does not load that file a second time.
        if (filename.equals(this.pendingLoadFileName)) {
            this.pendingLoadFileName = "";
        }
    }

    /**
     * Returns true when the map reports the URI as cached, even if the file path is empty or the
     * file is already gone. It returns false when the URI is not cached, the input is empty, the
     * map is missing, or no network is available. Deletion of an existing file happens
     * asynchronously, so its outcome arrives as a DELETED or ERROR broadcast rather than in the
     * return value.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean cached = true;
        if (this.cache != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable()) {
            if (this.cache.isCached(uri)) {
                final String filePath = this.cache.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean deleted) {
                                Intent intent;
                                if (deleted) {
                                    // After deletion the item stays in the cache as not complete
                                    // with status READY, as it does when the file was already
                                    // gone. The service's own setters are used, as onDestroy
                                    // may have cleared cache before the deletion finished.
                                    setItemComplete(uri, false);
                                    setStatus(uri, CacheItem.Status.READY);
                                    intent = new Intent();
                                    intent.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI", uri);
                                    intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.TO_PATH", filePath);
                                } else {
                                    intent = new Intent();
                                    intent.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.ERROR_MESSAGE",
                                            getString(R.string.unable_to_delete_file, filePath));
                                    intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILE", uri);
                                }
                                sendBroadcast(intent);
                            }
                        }).execute(filePath);
                    } else {
                        // When the file is already gone, the item is reset without running
                        // FileDeleter and without sending a DELETED broadcast.
                        this.cache.setItemComplete(uri, false);
                        this.cache.setStatus(uri, CacheItem.Status.READY);
                    }
                }
            } else {
                cached = false;
            }
            return cached;
        }
        return false;
    }

    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.GardaRen.PhilippineNationalAnthem.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A null or EMPTY map is replaced, so setStatusListener below is never called on the
        // shared empty object.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setStatusListener(new StatusListener() {
            @Override
            public final void setStatus(String uri, final CacheItem.Status status) {
                sendStatusBroadcast(uri, status);
                if (statusListener != null) {
                    statusListener.setStatus(uri, status);
                }
            }
        });
        // Each receiver is created and registered only when its field is null, so a receiver is
        // never registered twice. onDestroy unregisters each receiver and sets the field back to
        // null.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.GardaRen.PhilippineNationalAnthem.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.GardaRen.PhilippineNationalAnthem.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.GardaRen.PhilippineNationalAnthem.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.GardaRen.PhilippineNationalAnthem.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.GardaRen.PhilippineNationalAnthem.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.GardaRen.PhilippineNationalAnthem.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.GardaRen.PhilippineNationalAnthem.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, saverFilter);
                // The save and load tracking are reset when the receivers are registered, so
                // results from before registration cannot be matched.
                this.saving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.GardaRen.PhilippineNationalAnthem.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.GardaRen.PhilippineNationalAnthem.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.GardaRen.PhilippineNationalAnthem.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, loaderFilter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13, RECEIVER_NOT_EXPORTED is passed so that broadcasts from other apps are not
     * delivered to these receivers; older versions use the plain two-argument registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so results arriving after this point are not
        // handled.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // The save runs after savingFileName has been reset to empty, so the duplicate-name check
        // in saveCache cannot block it. If no load has ever succeeded, loadedFileName is empty and
        // nothing is saved.
        saveCache(this.loadedFileName);
        if (this.cache != null) {
            // The listener is cleared before the map is dropped, so later changes to that map
            // object do not call back into this service.
            this.cache.setStatusListener(null);
        }
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action, including a null intent, is not handled before getAction
        // and equals are called here.
        String action = intent.getAction();
        // START only brings the service up; the service returns START_NOT_STICKY, so the system
        // does not recreate it after killing it.
        if (action.equals("com.GardaRen.PhilippineNationalAnthem.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.GardaRen.PhilippineNationalAnthem.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME");
            // A SAVE_CACHE or LOAD_CACHE intent without a file name falls back to the same default
            // cache file name, so a save and a later load meet at one file.
            saveCache(filename == null || filename.length() == 0 ? "com.GardaRen.PhilippineNationalAnthem_cache.dat" : filename);
        } else if (action.equals("com.GardaRen.PhilippineNationalAnthem.AudioCache.action.LOAD_CACHE")) {
            String filenameLoad = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FILENAME");
            loadCache(filenameLoad == null || filenameLoad.length() == 0 ? "com.GardaRen.PhilippineNationalAnthem_cache.dat" : filenameLoad);
        } else if (!action.equals("com.GardaRen.PhilippineNationalAnthem.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.GardaRen.PhilippineNationalAnthem.AudioCache.action.DOWNLOAD")) {
                // The results of startDownload and deleteCachedFile are discarded here; callers
                // see what happened through the AudioCache broadcasts.
                startDownload(intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI"),
                        intent.getBooleanExtra("com.GardaRen.PhilippineNationalAnthem.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.GardaRen.PhilippineNationalAnthem.extra.AUTOPLAY", false));
            } else if (action.equals("com.GardaRen.PhilippineNationalAnthem.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, instead of onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }
}
