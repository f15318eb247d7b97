/*
 * Shows one full-screen web panel whose address is kept in private preferences. A faint corner
 * button, the menu key or an in-page link opens a dialog to change that address. onCreate builds
 * the WebView and overlay, then load() starts navigation and arms a delayed timeout on a
 * main-thread handler. The client's page-finished callback cancels that timeout, while main-frame
 * errors, HTTP errors or the timeout itself swap in a generated page with retry and settings
 * buttons. Saving normalizes the address, persists it, clears the cache and loads again. Small
 * static helpers hold the activity and forward clicks, timeouts and web events to it.
 */
package com.example.iotpanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    private static final String PREFS = "iot_home";
    /**
     * Preference key written by saveUrl; while it is absent, onCreate falls back to the bundled
     * panel_url string.
     */
    private static final String KEY_URL = "panel_url";
    // How long to wait for the panel before falling back to the offline page.
    private static final long LOAD_TIMEOUT_MS = 10_000;

    /**
     * Set to null in onDestroy; load() and saveUrl check for that before touching it.
     */
    private WebView web;
    /**
     * Replaced each time openSettings builds a dialog, so SaveClick always reads the most recently
     * created field.
     */
    private EditText urlInput;
    private String panelUrl;

    private Handler ui;
    /**
     * Cleared by load() and set by onPageReady; the timeout shows the offline page only while it
     * is still false.
     */
    private boolean pageLoaded;
    /**
     * One shared instance, so removeCallbacks cancels exactly the pending timeout.
     */
    private Runnable loadTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        panelUrl = prefs().getString(KEY_URL, getString(R.string.panel_url));
        // Bound to the main looper so the timeout runs on the UI thread, where the WebView may be
        // used.
        ui = new Handler(Looper.getMainLooper());
        loadTimeout = new LoadTimeout(this);

        Window w = getWindow();
        w.setStatusBarColor(Color.parseColor("#0a0e12"));
        w.setNavigationBarColor(Color.parseColor("#0a0e12"));
        // Resizes the window when the keyboard opens, so inputs in the panel stay visible.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0a0e12"));
        web.setWebViewClient(new PanelClient(this));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setMediaPlaybackRequiresUserGesture(false);

        // Discreet settings button — tap to change panel URL.
        TextView gear = new TextView(this);
        gear.setText("\u2699");
        gear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        gear.setTextColor(Color.parseColor("#b9c6d4"));
        gear.setGravity(Gravity.CENTER);
        gear.setAlpha(0.42f);
        gear.setContentDescription(getString(R.string.settings_hint));
        gear.setOnClickListener(new SettingsClick(this));

        FrameLayout root = new FrameLayout(this);
        // Added first so the gear, added after it, draws on top of the page.
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                dp(40), dp(40), Gravity.BOTTOM | Gravity.END);
        lp.bottomMargin = dp(10);
        lp.rightMargin = dp(10);
        root.addView(gear, lp);

        setContentView(root);
        load();
    }

    SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    int dp(int v) {
        // Converts dp to pixels, rounding to nearest: at density 2.75, dp(40) = round(110.0) = 110
        // px.
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    void load() {
        if (web == null) {
            return;
        }

        pageLoaded = false;
        // Removing before posting means repeated loads, such as one from saveUrl, never leave two
        // timeouts pending, and each call restarts the full window.
        ui.removeCallbacks(loadTimeout);
        ui.postDelayed(loadTimeout, LOAD_TIMEOUT_MS);
        web.loadUrl(panelUrl);
    }

    /**
     * Called from every onPageFinished, so any page that finishes loading cancels the timeout.
     */
    void onPageReady() {
        pageLoaded = true;
        ui.removeCallbacks(loadTimeout);
    }

    void onLoadTimeout() {
        // Checked again because the runnable may already have been dequeued when the page
        // finished.
        if (!pageLoaded) {
            showOffline();
        }
    }

    void openSettings() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);

        TextView hint = new TextView(this);
        hint.setText(R.string.settings_text);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hint.setTextColor(Color.parseColor("#8b949e"));
        box.addView(hint);

        urlInput = new EditText(this);
        urlInput.setText(panelUrl);
        urlInput.setSingleLine(true);
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Puts the cursor after the current address so the user can edit its end at once.
        urlInput.setSelection(urlInput.getText().length());
        box.addView(urlInput);

        // Cancel has no listener, so it only dismisses the dialog without saving; the neutral
        // button restores the default.
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_title)
                .setView(box)
                .setPositiveButton(R.string.settings_save, new SaveClick(this))
                .setNeutralButton(R.string.settings_default, new DefaultClick(this))
                .setNegativeButton(R.string.settings_cancel, null)
                .show();
    }

    void saveUrl(String raw) {
        // Null or blank input falls back to the bundled default address.
        String url = raw == null ? "" : raw.trim();
        if (url.isEmpty()) {
            url = getString(R.string.panel_url);
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        // Guarantee a trailing slash after the host.
        if (url.indexOf('/', url.indexOf("://") + 3) < 0) {
            url += "/";
        }
        // apply() writes in the background; panelUrl is set right away so the load() below already
        // uses the new address.
        prefs().edit().putString(KEY_URL, url).apply();
        panelUrl = url;
        Toast.makeText(this, getString(R.string.settings_saved) + " " + url, Toast.LENGTH_SHORT).show();
        if (web != null) {
            // Passing true also deletes the cache files on disk, so stale content from the old
            // address is not reused.
            web.clearCache(true);
        }
        load();
    }

    void showOffline() {
        String host = panelUrl.replaceAll("^https?://", "").replaceAll("/.*$", "");
        String html = page("<h1>" + getString(R.string.err_title) + "</h1>"
                + "<p>" + getString(R.string.err_text_before) + " <code>" + host + "</code>."
                + "<br>" + getString(R.string.err_text_after) + "</p>"
                + buttons());
        // Using panelUrl as the base URL gives the generated page the panel's address, from which
        // the retry button reloads it.
        web.loadDataWithBaseURL(panelUrl, html, "text/html", "UTF-8", null);
    }

    /**
     * Code 0 arrives when the client gets no response object and falls to the generic branch; 404
     * gives err_code followed by " 404.".
     */
    void showHttpError(int code) {
        String hint;
        if (code == 403) {
            hint = getString(R.string.err_403);
        } else if (code >= 500) {
            hint = getString(R.string.err_5xx);
        } else {
            hint = getString(R.string.err_code) + " " + code + ".";
        }
        String html = page("<h1>HTTP " + code + "</h1><p>" + hint + "</p>" + buttons());
        web.loadDataWithBaseURL(panelUrl, html, "text/html", "UTF-8", null);
    }

    private String buttons() {
        return "<div style='display:flex;gap:12px;flex-wrap:wrap;justify-content:center'>"
                + "<button onclick=\"location.replace('" + panelUrl + "')\">"
                + getString(R.string.btn_retry) + "</button>"
                + "<button style='background:#2d3748' onclick=\"location.href='iot://settings'\">"
                + getString(R.string.btn_settings) + "</button></div>";
    }

    /**
     * Wraps a body fragment in a complete dark-styled document centered on screen.
     */
    private String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>"
                + "body{margin:0;min-height:100vh;display:flex;flex-direction:column;align-items:center;"
                + "justify-content:center;background:#0a0e12;color:#e6edf3;"
                + "font-family:-apple-system,Roboto,sans-serif;text-align:center;padding:24px;box-sizing:border-box}"
                + "h1{font-size:1.3rem;font-weight:600;margin:0 0 10px}"
                + "p{color:#8b949e;font-size:.95rem;line-height:1.5;margin:0 0 22px;max-width:320px}"
                + "code{color:#58a6ff}"
                + "button{background:#1f6feb;color:#fff;border:0;border-radius:12px;"
                + "padding:14px 24px;font-size:.95rem;font-weight:600}"
                + "button:active{opacity:.8}"
                + "</style></head><body>" + body + "</body></html>";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openSettings();
            return true;
        }
        // Back steps through the panel's web history first and only then falls through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (ui != null) {
            // Cancels a pending timeout so it cannot run once the WebView is gone.
            ui.removeCallbacks(loadTimeout);
        }
        if (web != null) {
            // Loading a blank page first stops the panel's activity before the WebView is
            // destroyed.
            web.loadUrl("about:blank");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    static class LoadTimeout implements Runnable {
        private final MainActivity owner;

        LoadTimeout(MainActivity owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.onLoadTimeout();
        }
    }

    static class PanelClient extends WebViewClient {
        private final MainActivity owner;

        PanelClient(MainActivity owner) {
            this.owner = owner;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            // Both overloads go through handle, so the settings link works whichever one the
            // platform calls.
            return handle(v, r != null ? r.getUrl().toString() : null);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url) {
            return handle(v, url);
        }

        private boolean handle(WebView v, String url) {
            // A prefix match, so the link is still recognized when extra text follows it.
            if (url != null && url.startsWith("iot://settings")) {
                owner.openSettings();
                return true;
            }
            // Stay inside the panel for all other navigations.
            return false;
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            owner.onPageReady();
        }

        @Override
        public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            // Only main-frame failures replace the panel; a failed image or script request leaves
            // the page in place.
            if (r != null && r.isForMainFrame()) {
                owner.showOffline();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView v, int code, String desc, String url) {
            // Acts only below API 23, which the request-based overload above does not cover, so
            // one error never shows the offline page twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                owner.showOffline();
            }
        }

        @Override
        public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) {
            if (r != null && r.isForMainFrame()) {
                // A missing response is reported as code 0.
                owner.showHttpError(e != null ? e.getStatusCode() : 0);
            }
        }
    }

    static class SettingsClick implements View.OnClickListener {
        private final MainActivity owner;

        SettingsClick(MainActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            owner.openSettings();
        }
    }

    static class SaveClick implements DialogInterface.OnClickListener {
        private final MainActivity owner;

        SaveClick(MainActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            // A null field passes null, which saveUrl turns into the default address.
            owner.saveUrl(owner.urlInput != null ? owner.urlInput.getText().toString() : null);
        }
    }

    static class DefaultClick implements DialogInterface.OnClickListener {
        private final MainActivity owner;

        DefaultClick(MainActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            // Routed through saveUrl so the default is normalized, stored and loaded like a typed
            // address.
            owner.saveUrl(owner.getString(R.string.panel_url));
        }
    }
}
