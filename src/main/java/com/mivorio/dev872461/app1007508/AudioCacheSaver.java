/*
 * Writes the cache map registered with AudioCacheService under the requested name to the
 * app-private file of the same name, on the IntentService worker thread. The result goes back as a
 * local broadcast carrying the name.
 */
package com.mivorio.dev872461.app1007508;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to the app-private file of that name and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev872461.app1007508.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev872461.app1007508.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default: it is sent both when no map is registered under the name and when
        // writing throws.
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(BROADCAST_PREFIX + result).putExtra(EXTRA_FILENAME, fileName);
        // Matching receivers must include CATEGORY_DEFAULT in their filters.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
