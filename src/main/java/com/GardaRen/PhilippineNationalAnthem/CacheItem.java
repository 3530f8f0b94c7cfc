package com.GardaRen.PhilippineNationalAnthem;

/**
 * One URI's entry in the cache: its file path, whether that file is complete, its status and its
 * progress.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    String path;
    boolean complete;
    Status status;
    int progress;

    CacheItem(String path, boolean complete, Status status, int progress) {
        this.path = path;
        this.complete = complete;
        this.status = status;
        this.progress = progress;
    }

    public static CacheItem empty() {
        return new CacheItem("", false, Status.NONE, 0);
    }

    public String getPath() {
        return path;
    }

    public boolean isComplete() {
        return complete;
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
