package com.GardaRen.PhilippineNationalAnthem;

/**
 * Told of every status that the cache sets for a URI.
 */
public interface StatusListener {
    void setStatus(String uri, CacheItem.Status status);
}
