/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time. The map read
 * from the named file is registered with AudioCacheService under that name. A local broadcast
 * whose action is the prefix plus LOADED, FILE_NOT_FOUND or ERROR then carries the name and the
 * MERGE_AND_DELETE flag back.
 */
package com.mivorio.dev872461.app1007508;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map registered under that name and answers LOADED,
 * FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev872461.app1007508.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev872461.app1007508.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev872461.app1007508.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.readFrom(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST_PREFIX + result)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        // Receivers' filters must list CATEGORY_DEFAULT, because every category of an intent has
        // to appear in a filter for the intent to match.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
