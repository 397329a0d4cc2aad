/*
 * Handles each request in turn on the IntentService worker thread. The track, its asset folder and
 * the sound type come from the intent. The track's file is written into the public directory for
 * that type and added to the media store with flags for that type. It then becomes the default
 * sound of that type. Success and any IOException or RuntimeException both end in a single local
 * broadcast carrying the sound type, so a listener hears the outcome either way.
 */
package com.mivorio.dev872461.app1007508;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies the asset (or fetches
 * the remote file) into the public folder of that sound type, adds it to the media store and sets
 * it, then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name below starts with this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev872461.app1007508.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item gives a NullPointerException inside the try below, which ends as the
        // error broadcast.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means a ringtone; this one value picks the folder, the media store flags
        // and the default to set.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(folderFor(type));
            // The folder must exist already or be created here; if neither works, the request ends
            // as the error broadcast.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            // The file takes the last path segment of the track's uri as its name, so
            // ".../sounds/bell.mp3" is saved as "bell.mp3".
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            if (item.isAsset()) {
                // Asset paths are relative to the given folder when there is one: folder "sounds"
                // and uri "bell.mp3" open "sounds/bell.mp3".
                String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
                // try-with-resources closes both streams even when the copy throws, and
                // FileOutputStream replaces a file of the same name.
                try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at the end of the stream; only count bytes are written,
                    // since the last read usually fills part of the buffer.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            } else {
                // A remote track is fetched straight into the same target file; this listener
                // takes no notice of the size or progress reports.
                Downloader.download(item.uri, file, "audio/*", null, new Downloader.ProgressListener() {
                    @Override
                    public int getChunkSize() {
                        return Integer.MAX_VALUE;
                    }

                    @Override
                    public void setTotalBytes(long totalBytes) {
                    }

                    @Override
                    public boolean onProgress(long progressBytes) {
                        return false;
                    }
                });
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file by its folder; its path is no longer writable.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderFor(type));
            } else {
                // Before Android 10 the media store is told the file's absolute path instead.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Of the three type flags, only the one matching type is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null uri means the insert failed.
            if (uri == null) {
                throw new IOException("Unable to add " + file + " to the media store");
            }
            // Writing the default sound needs the permission to change system settings; a
            // SecurityException without it is a RuntimeException and so becomes the error
            // broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // Every category of an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get either result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        // A local broadcast reaches only receivers inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Any other type falls back to the ringtones folder, matching the default of
     * EXTRA_RINGTONE_TYPE.
     */
    private static String folderFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
