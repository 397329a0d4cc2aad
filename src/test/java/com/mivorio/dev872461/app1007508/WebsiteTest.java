/*
 * Drives the web screen by calling its WebViewClient, WebChromeClient and download listener
 * through the WebView shadow, the way the WebView would. The tests then check the URL loaded, the
 * intent started, or the toast or dialog shown. launch rebuilds the controller, the activity and
 * the WebView field each time, so a test can launch twice and the helpers act on the newest
 * screen. open asserts that the client claims the URL and returns the next started intent, which
 * is null when nothing could be started. Other tests set permission grants, push history entries
 * and drain the main looper through the shadows.
 */
package com.mivorio.dev872461.app1007508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The web screen, with its WebViewClient and WebChromeClient called as the WebView calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * This is the page loaded when there is neither a navigation extra nor saved state.
     */
    private static final String PAGE = "file:///android_asset/Website761120/index.html";
    private final AppHost host = new AppHost();
    private ActivityController<Website761120> controller;
    private Website761120 activity;
    private WebView web;

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(Website761120.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView1);
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private Intent open(String url) {
        // The assertion makes open usable only for URLs the client takes over; a URL left to the
        // WebView fails here.
        assertTrue(client().shouldOverrideUrlLoading(web, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void navigationPageExtraAndSavedStateChooseThePage() {
        // The extra is a path appended to the screen's asset folder, so "/about.html" loads
        // about.html beside index.html.
        launch(new Intent().putExtra("com.mivorio.dev872461.app1007508.NAVIGATION_PAGE", "/about.html"));
        assertEquals("file:///android_asset/Website761120/about.html", shadowOf(web).getLastLoadedUrl());

        launch(new Intent());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // Two history entries are pushed before saving, and the restored screen loads the latest
        // one rather than the default page.
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory("https://127.0.0.1/other");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller = Robolectric.buildActivity(Website761120.class, new Intent()).setup(state);
        web = controller.get().findViewById(R.id.webView1);
        assertEquals("https://127.0.0.1/other", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheirApps() {
        launch(new Intent());
        // The host of a mivorio: link names the screen, so this link starts the Audio567507
        // activity.
        assertEquals(Audio567507.class.getName(), open("mivorio://Audio567507").getComponent().getClassName());
        // tel: dials and sms: uses ACTION_SENDTO. mailto:, geo:, market: and vnd.youtube: links go
        // out with their URL unchanged as the intent data.
        assertEquals(Intent.ACTION_DIAL, open("tel:+1 555 0100").getAction());
        assertEquals(Intent.ACTION_SENDTO, open("sms:5550100").getAction());
        Intent mail = open("mailto:hello@example.com");
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:hello@example.com", mail.getDataString());
        assertEquals("geo:0,0?q=Lighthouse", open("geo:0,0?q=Lighthouse").getDataString());
        assertEquals("market://details?id=x", open("market://details?id=x").getDataString());
        assertEquals("vnd.youtube:abc", open("vnd.youtube:abc").getDataString());
        // An ordinary https page returns false, so the WebView loads it itself.
        assertFalse(client().shouldOverrideUrlLoading(web, "https://127.0.0.1/page"));

        // about:blank retries the last link handled outside the web view.
        open("tel:5550100");
        assertEquals(Intent.ACTION_DIAL, open("about:blank").getAction());
    }

    @Test
    public void linksWithoutAnAppShowTheirToasts() {
        launch(new Intent());
        // With activity checks on, starting an intent that no activity resolves fails. Each open
        // then returns null and the screen's toast can be read instead.
        shadowOf(host.app).checkActivities(true);

        assertNull(open("mivorio://Nowhere"));
        // The toast names the host of the link that failed.
        assertEquals("Failed to open Nowhere", ShadowToast.getTextOfLatestToast());
        open("tel:5550100");
        assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
        open("mailto:a@b.c");
        assertEquals("No email app is set up", ShadowToast.getTextOfLatestToast());
        open("sms:1");
        // sms: has no message of its own and falls back to the generic one.
        assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadOffersRetryAndRefreshReloads() {
        launch(new Intent());
        String url = "https://127.0.0.1/down";
        // Starting a load puts an action view on the refresh item, and the test expects
        // onPageFinished to remove it.
        client().onPageStarted(web, url, null);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));

        // A load error replaces the page with about:blank and, once that page finishes, offers a
        // retry dialog.
        client().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        client().onPageStarted(web, "about:blank", null);
        client().onPageFinished(web, "about:blank");
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button reloads the failed URL. The looper is drained so the load posted by
        // the click runs before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        web.loadUrl(PAGE);
        // Refresh loads the failed URL again even though PAGE was loaded after it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryAndDownloadsOpenAnApp() {
        launch(new Intent());
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory("https://127.0.0.1/second");
        // With two history entries, Back calls goBack once and is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // Once the renderer is gone, Back no longer steps through its history.
        client().onRenderProcessGone(web, null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // The download is handed to another app as ACTION_VIEW with the reported MIME type.
        shadowOf(web).getDownloadListener().onDownloadStart("https://127.0.0.1/a.mp3", "agent", "", "audio/mpeg", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());
    }

    @Test
    public void locationRequestsFollowTheScreensSettingAndPermissions() throws Exception {
        launch(new Intent());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);

        // As shipped, the screen has geolocation off and refuses every page.
        chrome.onGeolocationPermissionsShowPrompt("https://a", callback);
        assertEquals(List.of("https://a false"), answers);

        // The private flag is switched on by reflection to reach the permission paths.
        Field enabled = Website761120.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.set(activity, true);
        chrome.onGeolocationPermissionsShowPrompt("https://b", callback);
        // Without a grant, the screen requests location with request code 1, and the denial that
        // follows answers the page false.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        // When a rationale is due, a dialog is shown first, and its negative button answers false.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        chrome.onGeolocationPermissionsShowPrompt("https://c", callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With both location permissions granted, the origin is allowed with no prompt.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://d", callback);
        assertEquals(List.of("https://a false", "https://b false", "https://c false", "https://d true"), answers);
    }

    @Test
    public void upArrowLeadsToTheAudioScreen() throws Exception {
        launch(new Intent());
        ActionBar bar = activity.getSupportActionBar();
        // The web screen shows the up arrow; choosing home starts the audio screen and finishes
        // this one.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio567507.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        Audio567507 audio = host.launchAudio(null).get();
        // The audio screen itself shows no up arrow.
        assertEquals(0, audio.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
