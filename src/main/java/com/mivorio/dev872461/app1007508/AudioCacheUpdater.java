/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread. The target map is the one
 * registered with AudioCacheService, else one read from the file, else a new map of the default
 * size. The finished file's name, the keep flag and DOWNLOADED status are set for the key, and the
 * map is written back to that file. The answer broadcast copies the request's extras so the sender
 * can tell which download it concerns.
 */
package com.mivorio.dev872461.app1007508;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which need not be the one in use, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev872461.app1007508.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev872461.app1007508.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev872461.app1007508.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev872461.app1007508.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev872461.app1007508.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without an answer broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map loaded or created here is not registered with AudioCacheService; it lives
                // only for this request and ends up on disk.
                map = getFileStreamPath(fileName).exists() ? AudioCacheMap.readFrom(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Only the last path component is kept, e.g. "/x/audio_cache/1a2b_song.mp3" gives
            // "1a2b_song.mp3". AudioCacheMap.getPath joins names with its own directory.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // Status is set last, so a status listener on a registered map already sees the file
            // name and keep flag for the key.
            map.updateStatus(key, CacheItem.Status.DOWNLOADED);
            // Each of the setters above goes through AudioCacheMap.item, which can create the
            // record and evict older ones before this write.
            map.writeTo(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent(BROADCAST_PREFIX + result).putExtras(intent.getExtras());
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
