/*
 * Robolectric tests that launch MainActivity through the package's launch intent and use it only
 * through its views, key events, dialogs and installed WebViewClient. Results are read back
 * through shadows of the WebView, the dialogs and toasts, and through shared preferences. Every
 * test calls start() first, which fills the controller, activity and web fields that all helpers
 * read. Calling start() again replaces them with a new activity in the same application, so stored
 * preferences carry over. Time-dependent behaviour is checked by advancing the main looper's clock
 * with idleFor, not by waiting.
 */
package com.example.iotpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives MainActivity as Android would: started from the manifest's launcher entry, then used
 * through its gear, dialog, keys and the WebViewClient that it installs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The address the tests expect when nothing has been stored; page and link URLs in the tests
     * are built by appending paths to it.
     */
    private static final String DEFAULT_URL = "http://iot-panel.local/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Captured by start() as the first child of the activity's root layout; the second child is
     * the gear view that the helpers click.
     */
    private WebView web;

    @Test
    public void launcherIntentStartsPanelOnDefaultAddress() {
        start();
        assertEquals(DEFAULT_URL, shadowOf(web).getLastLoadedUrl());
        // The gear is found by position, so this check guards the child order that openWithGear
        // relies on.
        assertEquals("Panel settings", root().getChildAt(1).getContentDescription());
    }

    @Test
    public void gearMenuKeyAndSettingsLinkOpenDialogOnCurrentAddress() {
        start();
        AlertDialog byGear = openWithGear();
        assertTrue(byGear.isShowing());
        assertEquals("Panel address", shadowOf(byGear).getTitle().toString());
        assertEquals(DEFAULT_URL, field(byGear).getText().toString());

        // The menu key must report itself handled and open a new dialog, not bring back the gear's
        // dialog.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        AlertDialog byKey = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(byGear, byKey);

        assertTrue(client().shouldOverrideUrlLoading(web, request("iot://settings", true)));
        AlertDialog byLink = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(byKey, byLink);
        assertTrue(client().shouldOverrideUrlLoading(web, "iot://settings?from=page"));
        assertNotSame(byLink, ShadowAlertDialog.getLatestAlertDialog());

        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // Ordinary panel URLs must pass through both overloads; comparing against the last dialog
        // proves that neither opened another one.
        assertFalse(client().shouldOverrideUrlLoading(web, request(DEFAULT_URL + "lights", true)));
        assertFalse(client().shouldOverrideUrlLoading(web, DEFAULT_URL + "lights"));
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void saveNormalizesStoresClearsCacheReloadsAndSurvivesRestart() {
        start();
        assertEquals("http://panel.lan:8123/", saveThroughDialog("  panel.lan:8123 "));
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertEquals("http://panel.lan:8123/", shadowOf(web).getLastLoadedUrl());
        assertEquals("Saved: http://panel.lan:8123/", ShadowToast.getTextOfLatestToast());

        // A second start() builds a new activity, so the address must come back from shared
        // preferences rather than from the old instance.
        start();
        assertEquals("http://panel.lan:8123/", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://panel.lan:8123/", field(openWithGear()).getText().toString());
    }

    @Test
    public void saveKeepsHttpsAndPathsAndTurnsBlankIntoDefault() {
        start();
        // An existing scheme is kept, a slash is added only when there is no path, and a blank
        // entry stores the default address.
        assertEquals("https://secure.lan/", saveThroughDialog("https://secure.lan"));
        assertEquals("http://panel.lan/ui/index.html", saveThroughDialog("http://panel.lan/ui/index.html"));
        assertEquals(DEFAULT_URL, saveThroughDialog("   "));
    }

    @Test
    public void defaultButtonStoresAndLoadsDefaultAddress() {
        start();
        saveThroughDialog("other.lan");
        AlertDialog dialog = openWithGear();
        field(dialog).setText("typed.lan");
        // The neutral button stores the default and ignores the text typed into the field.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(DEFAULT_URL, stored());
        assertEquals(DEFAULT_URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void cancelSavesNothing() {
        start();
        AlertDialog dialog = openWithGear();
        field(dialog).setText("other.lan");
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // stored() returns null only if "panel_url" was never written, which tells a cancel apart
        // from saving the default.
        assertNull(stored());
        assertFalse(shadowOf(web).wasClearCacheCalled());
        assertEquals(DEFAULT_URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void unfinishedLoadShowsOfflinePageAfterTenSeconds() {
        start();
        // Starting the activity already moves the clock a little, so the check stays clear of 10 s.
        idleFor(9_000);
        assertNull(shownPage());
        // This extra second crosses the ten-second mark, so the timeout's offline page shows up
        // now.
        idleFor(1_000);
        String page = shownPage();
        assertTrue(page, page.contains("Could not reach <code>iot-panel.local</code>."));
        assertTrue(page, page.contains("location.replace('" + DEFAULT_URL + "')\">Retry</button>"));
        assertTrue(page, page.contains("location.href='iot://settings'\">Settings</button>"));
        // The offline page is loaded with the panel address as its base URL.
        assertEquals(DEFAULT_URL, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void finishedPageOrNewLoadCancelsPendingTimeout() {
        start();
        // A finished load reported before the deadline must stop the timeout from ever showing the
        // page.
        client().onPageFinished(web, DEFAULT_URL);
        idleFor(10_000);
        assertNull(shownPage());

        // A fresh activity and WebView, so shownPage() cannot see the page from the first half of
        // this test.
        start();
        idleFor(5_000);
        saveThroughDialog("other.lan");
        // The save restarts the full window instead of leaving the first timeout pending.
        idleFor(5_000);
        assertNull(shownPage());
        // By now 15 s have passed since start but only 10 s since the save, so the page appears
        // and names the newly saved host.
        idleFor(5_000);
        assertTrue(shownPage().contains("<code>other.lan</code>"));
    }

    @Test
    public void onlyMainFrameErrorsShowOfflinePage() {
        start();
        // A failed subresource request must leave the page alone; the error object is null, so the
        // handler must not need it for this case.
        client().onReceivedError(web, request(DEFAULT_URL + "logo.png", false), null);
        // The pre-API-23 overload stays silent on newer systems, so one error shows one page.
        client().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", DEFAULT_URL);
        assertNull(shownPage());
        client().onReceivedError(web, request(DEFAULT_URL, true), null);
        assertTrue(shownPage().contains("<code>iot-panel.local</code>"));
    }

    @Test
    public void mainFrameHttpErrorShowsCodeAndHint() {
        start();
        // The same main-frame-only rule applies to HTTP errors.
        client().onReceivedHttpError(web, request(DEFAULT_URL + "app.js", false), response(500));
        assertNull(shownPage());

        // Each call overwrites the last loaded data, so each page is checked right after its own
        // error: 403 and 500 get their own hints, and other codes get the generic status text.
        assertTrue(httpErrorPage(403).contains("<h1>HTTP 403</h1><p>The panel refused access.</p>"));
        assertTrue(httpErrorPage(500).contains("<p>The panel had a server error. Try again in a moment.</p>"));
        assertTrue(httpErrorPage(404).contains("<p>The panel answered with status 404.</p>"));
        // A null response counts as status 0 and still gets the generic text and a Retry button.
        client().onReceivedHttpError(web, request(DEFAULT_URL, true), null);
        assertTrue(shownPage().contains("<h1>HTTP 0</h1><p>The panel answered with status 0.</p>"));
        assertTrue(shownPage().contains(">Retry</button>"));
    }

    @Test
    public void backKeyStepsBackThroughWebHistory() {
        start();
        // With no history to go back to, back must not call goBack; its return value is not
        // checked here.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        // Two pushed entries give the shadow a page to go back to, so back must report itself
        // handled and step back once.
        shadowOf(web).pushEntryToHistory(DEFAULT_URL);
        shadowOf(web).pushEntryToHistory(DEFAULT_URL + "lights");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void destroyCancelsTimeoutAndDestroysWebView() {
        start();
        // Runs the rest of the lifecycle, so destroy must drop the ten-second timeout that start()
        // posted.
        controller.pause().stop().destroy();
        idleFor(10_000);
        assertNull(shownPage());
        // The WebView is expected to load about:blank and then be destroyed.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    private void start() {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry, as the home screen resolves it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start, resume and visible, so the first load and its timeout are
        // already posted when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        web = (WebView) root().getChildAt(0);
    }

    private ViewGroup root() {
        // The content view is expected to be a single ViewGroup holding the WebView first and the
        // gear second.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private AlertDialog openWithGear() {
        root().getChildAt(1).performClick();
        // getLatestAlertDialog returns the most recently shown dialog, so callers compare
        // instances to tell a new dialog from an earlier one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText field(AlertDialog dialog) {
        // The address field is taken as the second child of the dialog's custom view; a different
        // child order makes this cast fail.
        return (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs whatever the click posted, such as the load and the toast,
        // before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String saveThroughDialog(String text) {
        AlertDialog dialog = openWithGear();
        field(dialog).setText(text);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Returns what was persisted, not what was typed, so callers see the normalized value.
        return stored();
    }

    private String stored() {
        // The file name "iot_home" and the key "panel_url" must match the activity's; null means
        // nothing has been saved.
        return activity.getSharedPreferences("iot_home", Context.MODE_PRIVATE).getString("panel_url", null);
    }

    private String shownPage() {
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(web).getLastLoadDataWithBaseURL();
        // Null when no data page has been loaded, which the tests read as the offline page not
        // being shown.
        return shown == null ? null : shown.data;
    }

    private String httpErrorPage(int code) {
        client().onReceivedHttpError(web, request(DEFAULT_URL, true), response(code));
        return shownPage();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static WebResourceResponse response(int code) {
        // This constructor lets the status code be set; only the code is varied by these tests.
        return new WebResourceResponse("text/html", "UTF-8", code, "Status", Collections.emptyMap(), null);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the other methods return fixed values.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
