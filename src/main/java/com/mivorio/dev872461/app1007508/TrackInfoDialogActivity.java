/*
 * Base activity for two managed track info dialogs: a progress dialog with id 3, and a scrolling
 * text dialog with id 2 filled from the info fields. Cancelling the progress dialog cancels and
 * drops trackInfoTask. Subclasses set the fields, and each showing of dialog 2 rebuilds its text
 * through onPrepareDialog. The views are created with dialog 2 and kept, so updateTrackInfo and
 * resetTrackInfoDialog do nothing until that dialog exists.
 */
package com.mivorio.dev872461.app1007508;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The track info dialogs of Audio567488 and Audio567502: dialog 3 shows progress while a lookup
 * runs, dialog 2 the info fields that their track info callbacks fill.
 */
abstract class TrackInfoDialogActivity extends Activity {
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoDescription;
    String infoUrl;
    /**
     * volatile, so a write from another thread is seen by the thread that reads it.
     */
    volatile String metadataErrorMessage;
    boolean trackInfoLoaded;
    /**
     * Created with the activity on the main thread, so work posted to it runs there.
     */
    final Handler handler = new Handler();
    // The running lookup, if any.
    TrackInfoTask<?> trackInfoTask;
    private TextView infoView;
    private ScrollView infoScroll;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The fields keep these views so later updates can reach the dialog's text and
                // scroll position.
                infoView = new TextView(this);
                infoScroll = new ScrollView(this);
                infoScroll.addView(infoView);
                return new AlertDialog.Builder(this)
                        .setView(infoScroll)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the OK button clears the flag; closing the dialog another
                                // way leaves it set.
                                trackInfoLoaded = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The task checks isCancelled before its callback, so a lookup cancelled
                        // here never delivers its result.
                        releaseTrackInfoLoader();
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs each time dialog 2 is shown, so it shows the current fields rather than those
            // from its creation.
            updateTrackInfo();
        }
    }

    /**
     * Refills the info dialog from the fields.
     */
    void updateTrackInfo() {
        if (infoView != null) {
            List<String> lines = new ArrayList<>();
            // Fields appear in this order, and null or empty ones are skipped: with only title
            // "Intro" and artist "Band" set, the text is "Intro" and "Band" on two lines.
            for (String field : new String[]{infoTitle, infoArtist, infoAlbum, infoYear, infoDescription, infoUrl}) {
                if (!TextUtils.isEmpty(field)) {
                    lines.add(field);
                }
            }
            infoView.setText(TextUtils.join("\n", lines));
        }
    }

    /**
     * Cancels and drops the running lookup.
     */
    void releaseTrackInfoLoader() {
        if (trackInfoTask != null) {
            // cancel(true) may also interrupt the worker thread while it reads.
            trackInfoTask.cancel(true);
            // Cleared so a second call does nothing.
            trackInfoTask = null;
        }
    }

    /**
     * Scrolls the info dialog back to the top.
     */
    void resetTrackInfoDialog() {
        if (infoScroll != null) {
            // Keeps a reused dialog from opening where the previous track's text was scrolled.
            infoScroll.scrollTo(0, 0);
        }
    }
}
