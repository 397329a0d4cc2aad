/*
 * Covers the share text and the context menu actions that set a track as ringtone, notification or
 * alarm sound, through the write-settings screen, the storage permission request and
 * SetRingtoneService. Every test starts from a launched audio screen with external storage mounted
 * and listens for the service's two result broadcasts. contextItem() plays a context menu choice:
 * the group picks the action and the item id the track position, with group 1 ringtone, 2
 * notification, 3 alarm and 4 share as the tests show. Permission grants, write-settings mode and
 * storage state are set on the shadows before each step so the activity takes the path under test.
 */
package com.mivorio.dev872461.app1007508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing a track, and setting one as ringtone, notification or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRingtoneTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final AppHost host = new AppHost();
    private List<Intent> results;
    private Audio567507 activity;

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 3000 ms duration with no preparation delay, so playing a
        // track never waits on real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = host.launchAudio(null).get();
        results = host.listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
    }

    private void setCanWrite(boolean allowed) {
        // The WRITE_SETTINGS app op for this app's uid is set to allowed or errored, which the
        // tests use to switch between having and lacking write-settings access.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String shareMenu() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text travels in EXTRA_TEXT of the ACTION_SEND intent.
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void contextItem(int group, int position) throws Exception {
        // The item id carries the track position and the group id the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private void answer(int button) throws Exception {
        // Clicks a button on the most recent AlertDialog and lets any work it starts settle.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        host.settle();
    }

    @Test
    public void shareTextFollowsWhatIsPlaying() throws Exception {
        // Before anything plays, the share text names only the app.
        assertEquals("Listening to Mivorio Player", shareMenu());
        activity.findViewById(R.id.next).performClick();
        host.settle();
        // Next with nothing playing starts at track 0.
        assertEquals("Listening to Morning tone morning.wav", shareMenu());
        activity.onTrackSelected(2);
        host.settle();
        assertEquals("Listening to Evening tone evening.wav", shareMenu());

        // Group 4 shares the track at position 1 without going through the share menu; position 9
        // is past the end and only shows an error toast.
        contextItem(4, 1);
        assertEquals("Listening to Noon tone noon.wav", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 9);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsScreenThenStoragePermissionThenTheSoundIsSet() throws Exception {
        setCanWrite(false);
        // Notification sound for track 1 without write-settings access first asks in a dialog;
        // accepting opens the system settings screen for a result.
        contextItem(2, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setCanWrite(true);
        // Returning from that screen with access granted moves on to asking for storage
        // permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(host.app).grantPermissions(WRITE);
        // The grant is answered with request code 2, the same number as the notification group.
        activity.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();

        assertEquals(1, results.size());
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0).getAction());
        // The track is copied into the public notifications folder under its own file name and set
        // as the notification sound.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "noon.wav");
        assertTrue(copy.exists());
        assertNotNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void deniedOrCancelledRequestsSetNothing() throws Exception {
        setCanWrite(true);
        contextItem(3, 0);
        // A denied storage request ends the alarm job with no broadcast.
        activity.onRequestPermissionsResult(3, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();

        // With a rationale due, a dialog comes before the request: cancelling it drops the job,
        // accepting it asks with request code 3.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        contextItem(3, 0);
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        contextItem(3, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        setCanWrite(false);
        // Ringtone without write access shows the dialog; after it is cancelled, a result with
        // request code 50 and access now granted still starts nothing.
        contextItem(1, 0);
        ShadowDialog.getLatestDialog().cancel();
        setCanWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();

        // No broadcast and no started service after all of these refusals.
        assertEquals(List.of(), results);
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void refusalsWithTheirToasts() throws Exception {
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(WRITE);
        // With storage removed, the alarm request is refused at once with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(3, 0);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A phone type of NONE removes every ringtone item from the context menu, and forcing the
        // ringtone action anyway gives the toast from unable_to_set_ringtone_on_wifi.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.populateContextMenu(menu, 0);
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getGroupId() != 1);
        }
        contextItem(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        activity.finish();
        // A live stream item replaces the screen list before the relaunch, and setting it as
        // notification sound is refused.
        host.saveScreenList(new AudioItem("Live radio", "", "http://127.0.0.1/live", AudioItem.Source.LIVE));
        activity = host.launchAudio(null).get();
        contextItem(2, 0);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), results);
    }
}
