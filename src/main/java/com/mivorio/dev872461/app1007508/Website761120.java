/*
 * Hosts a WebView screen that loads a bundled asset page named by an intent extra, else restores
 * saved WebView state, else opens a URL from a string resource. UrlWebViewClient decides for each
 * link whether the WebView loads it or it goes to another app through intents, and remembers the
 * last link in currentUrl. GeoWebChromeClient answers page location prompts, holding the pending
 * callback in geoCallback and geoOrigin until onRequestPermissionsResult or a dialog answers it.
 * Page callbacks set pageLoading and swap the toolbar refresh item for a spinner, and a failed
 * load of the last started page shows a retry dialog while the screen is resumed.
 */
package com.mivorio.dev872461.app1007508;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website761120 extends MivorioActivity {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is the only
     * method here that uses it.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 means the value has not been read yet; onCreate fills it from AdConfig.get once.
     */
    int adConfig = -1;
    WebView webView;
    /**
     * Last URL whose load started, excluding about:blank; handleLoadError compares failures
     * against it, and the refresh item and retry button reload it.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; handleLoadError only shows its dialog while this is set.
     */
    private boolean resumed;
    private int openMode = -1;
    /**
     * When true, sms and smsto links skip their own branch in handleUrl and, like other non-web
     * links, are resolved and handed to the browser.
     */
    private boolean useExternalHandler = false;
    MenuItem refreshItem;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load can start the
     * spinner in onCreateOptionsMenu.
     */
    private boolean pageLoading = false;
    /**
     * With this false, every page location prompt is denied at once and the WebView geolocation
     * setting is left untouched.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches to answer
     * the pending location prompt.
     */
    private static String[] LOCATION_PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Pending WebView location callback, kept while the permission request or rationale dialog is
     * open; cleared after the result is delivered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed key "material".
        return parentHelper.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website761120_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Answers storage quota and location prompts for pages; location answers go back through
     * GeolocationPermissions.Callback, either at once or later from the permission result.
     */
    final class GeoWebChromeClient extends WebChromeClient {
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the size the page asks for, e.g. an estimate of 5 MB becomes a 10
                // MB quota.
                quotaUpdater.updateQuota(estimatedSize * 2);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // The callback arguments are origin, allow and retain; retain is always false
                // here, so the WebView asks again on the next request.
                if (!geolocationEnabled) {
                    // deny
                    callback.invoke(origin, false, false);
                    return;
                }

                // Both fine and coarse location must already be granted before the page is allowed
                // without asking.
                if (ContextCompat.checkSelfPermission(Website761120.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website761120.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Permissions already granted
                    callback.invoke(origin, true, false);
                    return;
                }

                // Kept on the activity because the answer arrives later, from
                // onRequestPermissionsResult or from the dialog below.
                geoCallback = callback;
                geoOrigin = origin;

                // If the system needs no rationale for either permission, request straight away;
                // otherwise show an explanation dialog first and request only after OK.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website761120.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website761120.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(Website761120.this, LOCATION_PERMISSIONS, 1);
                } else {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK requests the permissions, whose result then reaches
                            // onRequestPermissionsResult; Cancel denies the page immediately.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // deny
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website761120.this, LOCATION_PERMISSIONS, 1);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog with back or a touch outside also denies, so the page
                    // always gets an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // deny
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website761120.this);
                    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                }
            }

        }

    /**
     * Routes link loads, tracks page progress and handles load errors; currentUrl holds the last
     * link it handled, including links sent to other apps, for the about:blank branch in
     * handleUrl.
     */
    final class UrlWebViewClient extends WebViewClient {
        String currentUrl = "";

        /**
         * Returning true tells the system the app dealt with the crashed renderer; the destroyed
         * view is nulled, which is why later methods check webView for null.
         */
        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        /**
         * Only a failure of the page whose load last started is handled; other failing URLs are
         * ignored. The view is blanked, and because onPageStarted skips about:blank, lastUrl still
         * names the failed page for Retry.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (lastUrl != null && lastUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // No dialog is raised while the screen is paused or finishing; the page just stays
                // blank.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website761120.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reads lastUrl when Retry is tapped, not when the dialog was
                                    // built.
                                    if (lastUrl != null) {
                                        view.loadUrl(lastUrl);
                                    }
                                }
                            }
                    );
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    builder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            // Keeping about:blank out of lastUrl lets refresh and Retry go back to the real page
            // after an error.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }

            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                // Removing the action view brings back the plain refresh icon.
                MenuItemCompat.setActionView(refreshItem, null);
            }

            // Flushes cookies from memory to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // When the blank error page finishes, the whole back history is cleared, so the
                // back key cannot step into the blank page.
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        /**
         * The newer callback also fires for sub-resources, but handleLoadError's comparison with
         * lastUrl ignores those.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            // Handled the same way as the deprecated onReceivedError
            handleLoadError(view, req.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is swallowed: returning true keeps the WebView from loading
            // anything.
            if (urlString == null || urlString.equals("")) {
                currentUrl = urlString;
                return true;
            }

            Uri uri = Uri.parse(urlString);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Same handling as the deprecated method, so it works in all SDK versions
            return handleUrl(view, req.getUrl());
        }

        /**
         * Returns true when the link is consumed here, opened in another app or ignored, and false
         * to let the WebView load it. Branch order matters: app links first, then fixed schemes,
         * then the external-handler mode, then the asset root and about:blank, then a plain load.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                // A failed app-link open only shows a toast; the link is still consumed.
                if (!LinkOpener.openAppLink(Website761120.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and places no call.
                launchIntent(Intent.ACTION_DIAL, UriTransformer.apply(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentFor(UriTransformer.apply(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriTransformer.apply(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriTransformer.apply(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriTransformer.apply(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriTransformer.apply(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                Uri externalUri = null;
                String url = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        currentUrl = uriString;
                        return false;
                    }

                    externalUri = UriTransformer.resolve(uri);
                    url = externalUri.toString();
                    try {
                        LinkOpener.openInBrowser(view.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    currentUrl = url;
                    return true;
                } catch (Exception ex) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                        currentUrl = uriString;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(externalUri)), Toast.LENGTH_SHORT).show();
                        currentUrl = url;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                        currentUrl = uriString;
                    }

                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // Never let the webview load about:blank: retry the last link if it was one
                // handled outside the webview (mivorio/tel/mailto/geo/market/youtube/sms/smsto),
                // otherwise load the last URL again.
                boolean urlHandled = false;
                // Re-runs the last link instead: links that went to other apps are dispatched
                // through handleUrl again, anything else is loaded in the WebView.
                Uri lastUri = Uri.parse(currentUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme)) {
                        urlHandled = true;
                    }
                }

                if (urlHandled) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(currentUrl);
                }

                return true;
            }

            // Default case: remember the link and let the WebView load it.
            currentUrl = uriString;
            return false;
        }

        /**
         * currentUrl is set before the launch, so the about:blank branch can repeat the link even
         * if no app took it. A failedToLaunchId of 0 suppresses the toast.
         */
        private void launchIntent(String action, Uri uri, int failedToLaunchId) {
            currentUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
            } catch (Exception ex) {
                if (failedToLaunchId != 0) {
                    Toast.makeText(getApplicationContext(), failedToLaunchId, Toast.LENGTH_SHORT).show();
                }

                return;
            }
        }

        /**
         * Same as launchIntent, but LinkOpener builds the intent from the URI and its scheme.
         */
        private void launchIntentFor(Uri uri, String scheme) {
            currentUrl = uri.toString();
            try {
                Intent i = LinkOpener.createIntent(uri, scheme);
                startActivity(i);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        // Read once; a value other than -1 is kept as is.
        if (adConfig == -1) {
              adConfig = AdConfig.get(this);
            }

        setToolbarTitle(R.string.Website761120_activity_title);

        // Must run before the page callbacks and onResume and onPause call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        // The chrome client is set before geolocation so location prompts reach
        // GeoWebChromeClient.
        webView.setWebChromeClient(new GeoWebChromeClient());
            if (geolocationEnabled) {
                webView.getSettings().setGeolocationEnabled(true);
            }
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            //noinspection deprecation
            webView.getSettings().setLightTouchEnabled(true);

            webView.getSettings().setDatabaseEnabled(true);
            // Page databases are kept under this app's private data folder, named by package.
            String databasePath = "/data/data/" + getPackageName() + "/databases/";
            webView.getSettings().setDatabasePath(databasePath);
            webView.getSettings().setDomStorageEnabled(true);

            // From Lollipop on, mixed content uses compatibility mode and third-party cookies are
            // accepted for this view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }

            // Plugin state is only set on API levels above ECLAIR_MR1.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                //noinspection deprecation
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when pinch zoom is on.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to an app that views the file's MIME type; if none exists, the URL is
        // handed to the browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    LinkOpener.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Load precedence: an asset page from the intent extra, then saved WebView state, then the
        // configured start URL.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev872461.app1007508.NAVIGATION_PAGE");
        }

        // getStringExtra may return null, so both null and empty mean no asset page.
        if (navigationPage != null && !navigationPage.equals("")) {
            String assetAddress = "file:///android_asset/" + "Website761120" + navigationPage;
            webView.loadUrl(assetAddress);
        } else {
            if (instanceState != null) {
                webView.restoreState(instanceState);
            } else {
                webView.loadUrl(getString(R.string.Website761120_webview_content));
            }
        }

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout, AdSettings.Placement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores WebView history in the same bundle onCreate passes to restoreState.
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the location request made by GeoWebChromeClient.
            case 1: {
                // Without a pending location prompt the result is passed to the superclass.
                if (geoCallback != null && geoOrigin != null) {
                    boolean allGranted = false;
                    // An empty result array counts as denied; {GRANTED, DENIED} also gives false,
                    // since every entry must be granted.
                    if (grantResults.length > 0) {
                        allGranted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    }

                    geoCallback.invoke(geoOrigin, allGranted, false);
                    // Cleared so a later result with no pending prompt goes to the superclass.
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    /**
     * Swaps the refresh item for a progress view; does nothing until onCreateOptionsMenu has found
     * the item.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and only leaves the screen when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Captured here; page callbacks that run before the menu exists find it null and skip the
        // spinner.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }

        if (webView != null) {
            // Loading lastUrl instead of reload means that after an error has blanked the view,
            // refresh returns to the failed page rather than reloading about:blank.
            if (lastUrl != null) {
                webView.loadUrl(lastUrl);
            } else {
                webView.reload();
            }
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView, stops cookie syncing, and clears resumed so load errors raise no
        // dialog while hidden.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        // Destroyed before super.onDestroy; skipped if a renderer crash already destroyed and
        // nulled it.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView, restarts cookie syncing and re-allows error
        // dialogs.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout onCreate uses.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout, AdSettings.Placement.CONTENT);
    }

    // Calls a no-argument WebView method by name, ignoring reflection failures
    private void invokeWebViewMethod(String methodName) {
        // The null check covers the view being destroyed after a renderer crash; reflection errors
        // are ignored, so a missing method does nothing.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
