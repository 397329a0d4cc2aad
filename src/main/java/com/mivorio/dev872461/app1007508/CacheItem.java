package com.mivorio.dev872461.app1007508;

/**
 * State of one cached audio file: whether it is kept, its status, its file name in the cache
 * directory and the play position.
 */
final class CacheItem {
    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    boolean keep;
    Status status = Status.NONE;
    String fileName = "";
    int progress;

    /**
     * A fresh item for a uri the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
