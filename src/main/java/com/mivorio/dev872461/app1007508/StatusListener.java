package com.mivorio.dev872461.app1007508;

/**
 * Told each time a cache item's status changes.
 */
interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.Status status);
}
