/*
 * Hosts a WebView page, served from a fixed set of bundled assets under BASE, that talks to native
 * code through the ZeroXAndroid bridge. Each bridge call either runs a UI action on the main
 * thread or is queued to a single worker thread. The worker drives MobileDriveStore and replies
 * through respond(), which evaluates window.ZeroXReply on the page. The store only gets access
 * tokens for the account signed in when the screen was created, and a 401 invalidates that
 * account's current token. The screen finishes when it stops, except across configuration changes.
 * On destroy it drops queued work, tears down the WebView and closes the store on the worker.
 */
package app.zerox.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileDriveActivity extends Activity {
    private static final String BASE =
            "https://appassets.androidplatform.net/drive/";
    /**
     * One thread runs store calls in order; at most 16 more can wait, and a full queue makes
     * execute throw, which call() answers with 429.
     */
    private final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(16));
    private WebView web;
    private String subject;
    private String email;
    /**
     * A random per-screen peer id; 18 bytes encode to exactly 24 URL-safe Base64 characters with
     * no padding.
     */
    private String peer;
    /**
     * The device id passed in by the caller, or an empty string when it is absent or not a valid
     * nine-digit id.
     */
    private String initialId;
    private MobileDriveStore store;
    /**
     * Volatile because the worker and bridge threads read it while the main thread clears it in
     * onDestroy.
     */
    private volatile boolean active;
    /**
     * The page's latest viewing state, reapplied after the settings dialog closes.
     */
    private boolean viewing;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppPreferences.localized(base));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        DirectGoogleSession.Grant grant = DirectGoogleSession.current();
        // Without a signed-in grant there is no account to act for, so the screen closes at once.
        if (grant == null) {
            finish();
            return;
        }
        subject = grant.subject;
        email = grant.email;
        initialId = getIntent().getStringExtra("deviceId");
        // Accepts only the form MobileDeviceIdentity.code produces: nine digits with a nonzero
        // first digit.
        if (initialId == null || !initialId.matches("[1-9][0-9]{8}")) {
            initialId = "";
        }
        byte[] id = new byte[18];
        new SecureRandom().nextBytes(id);
        peer = Base64.encodeToString(id, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        final String deviceKey;
        // Any failure to derive the per-account device key, such as a seed that could not be
        // saved, closes the screen.
        try {
            deviceKey = MobileDeviceIdentity.forAccount(this, subject);
        } catch (Exception failure) {
            finish();
            return;
        }
        store = new MobileDriveStore(
                () -> {
                    // Runs each time the store needs a token, fetching a fresh grant instead of
                    // reusing the one read at creation.
                    DirectGoogleSession.Grant current =
                            DirectGoogleSession.forDrive(getApplicationContext());
                    // Only hand out tokens for the account this screen was opened with.
                    if (current == null || !subject.equals(current.subject)) {
                        throw new MobileDriveStore.Failure(401);
                    }
                    return current.accessToken;
                },
                peer, deviceKey,
                Build.MODEL == null ? UiText.t("Android \u624b\u6a5f", "Android phone")
                : Build.MODEL.substring(0, Math.min(Build.MODEL.length(), 90)) + " \u00b7 Android");

        // Marks the window secure, so the system blocks screenshots and screen recording of it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setLongClickable(false);
        web.setOnLongClickListener(view -> true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // A URL outside BASE gets an empty relative path, matches no name and falls
                // through to the 404.
                String url = request.getUrl().toString();
                String relative = url.startsWith(BASE)
                        ? url.substring(BASE.length()) : "";
                // Only GET requests for these eight exact file names are served; an asset that
                // fails to open also ends in the 404.
                if ("GET".equals(request.getMethod())
                        && ("index.html".equals(relative)
                        || "drive-viewer.js".equals(relative)
                        || "mobile-catalog.js".equals(relative)
                        || "mobile-language.js".equals(relative)
                        || "drive-directory.js".equals(relative)
                        || "peer-reachability.js".equals(relative)
                        || "viewer-trust.js".equals(relative)
                        || "receiver-load.js".equals(relative))) {
                    try {
                        InputStream body = getAssets().open("drive/" + relative);
                        java.util.Map<String, String> headers =
                                Collections.singletonMap("Cache-Control", "no-store");
                        return new WebResourceResponse(
                                relative.endsWith(".js")
                                        ? "application/javascript" : "text/html",
                                "UTF-8", 200, "OK", headers, body);
                    } catch (IOException ignored) {
                    }
                }
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation the page starts, so the WebView stays on
                // index.html.
                return true;
            }
        });
        web.addJavascriptInterface(new LocalBridge(), "ZeroXAndroid");
        setContentView(web);
        ConnectActivity.applyInsets(this);
        // Set before the page loads, so bridge calls made during load are not dropped.
        active = true;
        web.loadUrl(BASE + "index.html");
    }

    /**
     * Called from the worker thread; the reply is posted to the main thread because the WebView
     * may only be used there. The body is turned into a quoted JavaScript string, so the page
     * receives JSON text.
     */
    private void respond(int id, int status, JSONObject body) {
        // Escape line and paragraph separators so the literal stays valid script source.
        String literal = JSONObject.quote(body.toString())
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        runOnUiThread(() -> {
            // Drops the reply if the screen is being destroyed or the WebView is no longer on the
            // bundled page.
            if (active && (BASE + "index.html").equals(web.getUrl())) {
                web.evaluateJavascript(
                        "window.ZeroXReply(" + id + "," + status + "," + literal + ")", null);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the screen whenever it leaves the foreground, but keeps it across rotation and
        // other configuration changes.
        if (!isChangingConfigurations()) finish();
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so queued tasks, pending replies and bridge calls all return early from
        // here on.
        active = false;
        // Drops requests that have not started; only a task already running can still finish.
        worker.getQueue().clear();
        if (web != null) {
            web.removeJavascriptInterface("ZeroXAndroid");
            web.stopLoading();
            web.destroy();
            web = null;
        }
        if (store != null) {
            // Closing on the worker makes it wait for any running store call, since the single
            // thread runs tasks in order.
            worker.execute(() -> {
                try { store.close(); } catch (Exception ignored) { }
            });
        }
        // Lets the close task finish but refuses new work; later execute calls throw, and their
        // 429 replies are dropped because active is false.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Methods the page reaches as ZeroXAndroid; WebView calls them on its own background thread,
     * not the main thread.
     */
    public final class LocalBridge {
        @JavascriptInterface
        public String language() {
            return UiText.language();
        }

        @JavascriptInterface
        public boolean showStats() {
            // Defaults to true when the preference has never been set.
            return AppPreferences.prefs(MobileDriveActivity.this)
                    .getBoolean("showStats", true);
        }

        @JavascriptInterface
        public void viewing(boolean on) {
            runOnUiThread(() -> {
                // Ignored unless the screen is live and still on the bundled page.
                if (!active || !(BASE + "index.html").equals(web.getUrl())) return;
                viewing = on;
                AppPreferences.watching(MobileDriveActivity.this, viewing);
            });
        }

        @JavascriptInterface
        public void call(int id, String op, String payload) {
            // Calls with a missing op or payload, a non-positive id, or a payload over 245,760
            // characters are dropped without any reply.
            if (!active || id <= 0 || op == null || payload == null || payload.length() > 245_760) return;
            if ("exit".equals(op)) {
                runOnUiThread(MobileDriveActivity.this::finish);
                return;
            }
            // These actions need window focus, so they are ignored while a dialog or another
            // window is in front.
            if ("mobile-settings".equals(op) || "copy-own-id".equals(op)) {
                runOnUiThread(() -> {
                    if (active && hasWindowFocus()
                            && (BASE + "index.html").equals(web.getUrl())) {
                        if ("copy-own-id".equals(op)) {
                            AppPreferences.copyId(MobileDriveActivity.this);
                            return;
                        }
                        AppPreferences.show(MobileDriveActivity.this,
                                () -> {
                                    if (!active) return;
                                    AppPreferences.watching(
                                            MobileDriveActivity.this, viewing);
                                    web.evaluateJavascript(
                                            "window.ZeroXMobileText.refresh()", null);
                                }, null);
                    }
                });
                return;
            }
            if ("phone-share".equals(op)) {
                runOnUiThread(() -> {
                    if (active && hasWindowFocus()
                            && (BASE + "index.html").equals(web.getUrl())) {
                        startActivity(new Intent(MobileDriveActivity.this,
                                PhoneShareActivity.class));
                    }
                });
                return;
            }
            try {
                worker.execute(() -> {
                    if (!active) return;
                    try {
                        JSONObject request = new JSONObject(payload);
                        final JSONObject body;
                        switch (op) {
                            // Publishes an empty message list at sequence 0, then returns the
                            // identifiers and store time the page needs to start.
                            case "start":
                                store.publish(0, new JSONArray());
                                body = new JSONObject().put("peer", peer).put("deviceKey", store.deviceKey)
                                        .put("email", email).put("deviceId", initialId)
                                        .put("ownCode", MobileDeviceIdentity.code(MobileDriveActivity.this))
                                        .put("now", store.now());
                                break;
                            case "list":
                                body = store.devices();
                                break;
                            case "read":
                                body = store.read(request.getString("peer"));
                                break;
                            case "claims":
                                body = store.claims(request.getString("code"));
                                break;
                            case "write":
                                store.publish(request.getLong("sequence"),
                                        request.getJSONArray("messages"));
                                body = new JSONObject();
                                break;
                            default:
                                // An unknown op becomes a 400 reply through the catch below.
                                throw new MobileDriveStore.Failure(400);
                        }
                        respond(id, 200, body);
                    } catch (Exception failure) {
                        // Store failures keep their own status, sign-in interaction becomes 401,
                        // and any other exception becomes 503. For example, a read payload with no
                        // peer key throws a JSONException and gets 503.
                        int status = failure instanceof MobileDriveStore.Failure
                                ? ((MobileDriveStore.Failure) failure).status
                                : failure instanceof DirectGoogleSession.Interaction
                                ? 401 : 503;
                        if (status == 401) {
                            DirectGoogleSession.Grant grant = DirectGoogleSession.current();
                            // Only invalidates the token if the current grant still belongs to
                            // this screen's account, so another account's token is left alone.
                            if (grant != null && subject.equals(grant.subject)) {
                                DirectGoogleSession.invalidate(getApplicationContext(),
                                        grant.accessToken);
                            }
                        }
                        respond(id, status, new JSONObject());
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // The worker queue is full or shut down, so the page gets 429.
                respond(id, 429, new JSONObject());
            }
        }
    }
}
