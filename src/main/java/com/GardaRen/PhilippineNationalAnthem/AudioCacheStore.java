/*
 * Describes the audio cache as URI-keyed CacheItems. Setters create an item on demand, and getters
 * answer from an empty item for unknown URIs, as AudioCacheMap does.
 */
package com.GardaRen.PhilippineNationalAnthem;

/**
 * The audio cache: one CacheItem for each URI.
 */
public interface AudioCacheStore {
    CacheItem getItem(String uri);

    String getCacheDirPath();

    void setStatusListener(StatusListener statusListener);

    void setProgress(String uri, int progress);

    void setItemStatus(String uri, int progress, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    void setItemPath(String uri, String path);

    void setItemComplete(String uri, boolean complete);

    /**
     * Tells whether an entry exists, unlike isCached, which tells whether the entry's file is
     * complete.
     */
    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    String getFilePath(String uri);

    /**
     * The name a download is written under before it is renamed to the file path.
     */
    String getTempPath(String uri);

    String getTargetPath(String uri);
}
