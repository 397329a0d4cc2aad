/*
 * Launches every activity that the package manager resolves for the MAIN/LAUNCHER intent in this
 * package, under Robolectric, and prints a text summary of each. The shared AppHost creates and
 * binds the audio and cache services before any screen starts. After each screen is set up, settle
 * drains the main looper and runs the queued service starts before describe reads the views.
 * describe prints the toolbar title for every screen, then the playlist rows and status for the
 * audio screen, or the last loaded page for the website screen.
 */
package com.mivorio.dev872461.app1007508;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does: each launcher screen of the manifest through its launcher
 * intent, with the services run by AppHost, then prints what the screen shows.
 * Run with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        // service() registers the binders that bindService hands back, so it has to run before any
        // screen is set up and binds.
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo info : launchers) {
            // Keeps main's action and category and adds the resolved component.
            Intent launch = new Intent(main).setClassName(host.app, info.activityInfo.name);
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            // Settling before describe lets playlist loading and started services finish first.
            host.settle();
            System.out.println(describe(activity));
        }
    }

    static String describe(Activity activity) {
        // Every launcher screen must have a Toolbar with id toolbar, or this cast or call throws.
        StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + ": "
                + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + "\n");
        if (activity instanceof Audio567507) {
            RecyclerView list = activity.findViewById(R.id.recycler);
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Rows count from 1, so the item at index 0 prints as "  1. title - description".
                text.append("  ").append(i + 1).append(". ").append(adapter.getItem(i).title)
                        .append(" - ").append(adapter.getItem(i).description).append("\n");
            }
            text.append("  status: ").append(((TextView) activity.findViewById(R.id.track_title)).getText()).append("\n");
        } else if (activity instanceof Website761120) {
            WebView web = activity.findViewById(R.id.webView1);
            text.append("  page: ").append(shadowOf(web).getLastLoadedUrl()).append("\n");
        }
        return text.toString();
    }
}
