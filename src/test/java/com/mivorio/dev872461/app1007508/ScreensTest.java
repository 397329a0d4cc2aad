/*
 * Launches the audio and web screens the way the system would and checks what each one shows
 * first.
 */
package com.mivorio.dev872461.app1007508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void audioScreenShowsItsTracksWithTheM3uExpanded() throws Exception {
        // After launch the list has five tracks, nothing is playing yet, and the manager's stored
        // status is already SAVED.
        Audio567507 activity = new AppHost().launchAudio(null).get();

        assertEquals("Tones", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(5, adapter.getItemCount());
        assertEquals("Morning tone", adapter.getItem(0).title);
        assertEquals("Night tone one", adapter.getItem(3).title);
        assertEquals("night_2.wav", adapter.getItem(4).uri);
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio567507_PlaylistManager.getStatus(activity));
    }

    @Test
    public void webScreenLoadsItsBundledPage() {
        // A launcher intent, as the home screen sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Website761120 activity = Robolectric.buildActivity(Website761120.class, launch).setup().get();

        assertEquals("Web page", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        WebView web = activity.findViewById(R.id.webView1);
        // The page comes from the app's bundled assets rather than the network.
        assertEquals("file:///android_asset/Website761120/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(activity.getSupportActionBar());
    }
}
