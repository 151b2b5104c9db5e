/*
 * Shows a remote host's screen as JPEG stills polled about every 250 ms, or a generated demo
 * picture when the "demo" extra is set. start checks the code, opens a FrameConnection and asks
 * for the display count on the single worker thread. It then fills the spinner on the main thread
 * and begins loadFrame, which fetches and decodes a frame on the worker, shows it on the main
 * thread and schedules the next fetch. The session field is shared state: each posted callback
 * checks that its connection is still the session, so work from a stopped or replaced connection
 * is dropped. failed turns errors into a message and passes it to stop.
 */
package app.zerox.connect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/** Read-only viewer with explicit stop. */
public final class ViewerActivity extends ProtectedActivity {
    /**
     * With one thread, display and frame requests run one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stays null in demo mode.
     */
    private URI origin;
    private boolean demo;
    /**
     * The active connection, or null when idle; callbacks compare against it by identity.
     */
    private FrameConnection session;
    private EditText code;
    private Spinner monitors;
    private ImageView screen; private TextView status;
    /**
     * 1-based display number; spinner index 0 maps to display 1.
     */
    private int selected = 1;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        demo = getIntent().getBooleanExtra("demo", false);
        // FLAG_SECURE keeps real remote screens out of screenshots and recent-apps previews; the
        // demo is left capturable.
        if (!demo) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.viewer); ConnectActivity.applyInsets(this);
        if (!demo) {
            // If the origin extra can't be parsed, the activity closes before any view is wired
            // up.
            try { origin = ServiceAddress.origin(getIntent().getStringExtra("origin")); }
            catch (RuntimeException ignored) { finish(); return; }
        }
        ((TextView) findViewById(R.id.host)).setText(demo ? UiText.t("離線示範 · 合成 Windows 測試畫面", "Offline demo · Simulated Windows desktop") : origin.toString());
        status = findViewById(R.id.status); code = findViewById(R.id.code);
        monitors = findViewById(R.id.monitor); screen = findViewById(R.id.screen);
        findViewById(R.id.start).setOnClickListener(view -> start());
        code.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            start();
            return true;
        });
        findViewById(R.id.stop).setOnClickListener(view -> {
            if (demo) finish(); else stop(UiText.t("已停止觀看。", "Viewing stopped."));
        });
        monitors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int index, long id) {
                if (demo) { selected = index + 1; renderDemo(); return; }
                // Only records the choice and clears the picture; the next scheduled loadFrame
                // reads selected and fetches that display. Re-picking the current index is
                // ignored.
                if (selected == index + 1 || session == null) return;
                selected = index + 1; screen.setImageDrawable(null); status.setText(UiText.t("正在切換螢幕…", "Switching displays…"));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        if (demo) {
            findViewById(R.id.pair).setVisibility(View.GONE); findViewById(R.id.controls).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.stop)).setText(UiText.t("結束示範", "End demo"));
            monitors.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                    new String[] { UiText.t("螢幕 1", "Display 1"), UiText.t("螢幕 2", "Display 2") }));
            renderDemo();
        }
    }
    private void renderDemo() {
        screen.setImageBitmap(DemoScreen.draw(selected)); screen.setVisibility(View.VISIBLE);
        // For example, selected 2 gives "Demo display 2  720 × 1280".
        status.setText(UiText.t("示範螢幕 ", "Demo display ") + selected + UiText.t("　", "  ") + (selected == 1 ? "1280 × 720" : "720 × 1280"));
    }
    private void start() {
        String value = code.getText().toString().trim();
        // After trimming, accepts 1 to 512 printable ASCII characters from ! to ~, with no spaces;
        // "ab c" is rejected because the inner space falls outside that range.
        if (value.isEmpty() || value.length() > 512 || !value.matches("[!-~]+")) {
            code.setError(UiText.t("請輸入主機上的工作階段代碼。", "Enter the session code shown on the host."));
            return;
        }
        code.setText("");
        code.clearFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(code.getWindowToken(), 0);
        findViewById(R.id.pair).setVisibility(View.GONE);
        monitors.setVisibility(View.INVISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        status.setText(UiText.t("正在連線…", "Connecting…"));
        // Resets to display 1 to match setSelection(0) below.
        selected = 1;
        // session is set before the worker task starts, so its callbacks find a match.
        FrameConnection connection = new FrameConnection(origin, value); session = connection;
        AppPreferences.watching(this, true);
        worker.execute(() -> {
            try {
                JSONObject response = new JSONObject(new String(connection.displays(), StandardCharsets.UTF_8));
                // A count outside 1..128 is thrown as an error and ends in failed, like a
                // malformed JSON reply.
                int count = response.getInt("count"); if (count < 1 || count > 128) throw new IOException();
                String[] labels = new String[count];
                for (int i = 0; i < count; i++) labels[i] = UiText.t("螢幕 ", "Display ") + (i + 1);
                // Drops the result if the viewer was stopped or restarted in the meantime.
                main.post(() -> { if (session != connection) return;
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels);
                    monitors.setAdapter(adapter); monitors.setSelection(0);
                    monitors.setVisibility(View.VISIBLE); loadFrame(connection);
                });
            } catch (Exception e) { failed(connection, e); }
        });
    }

    private void loadFrame(FrameConnection connection) {
        if (session != connection) return;
        // Captured so the code can tell afterward whether the user switched displays during the
        // fetch.
        int requested = selected;
        worker.execute(() -> {
            try {
                byte[] bytes = connection.frame(requested);
                // A bounds-only decode reads the header without allocating pixels. The image must
                // be a JPEG of at most 921,600 pixels: 1280×720 is exactly 921,600 and passes,
                // while 1281×720 fails. The product is computed as a long so it can't overflow
                // int.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || (long) bounds.outWidth * bounds.outHeight > 921_600L
                        || !"image/jpeg".equals(bounds.outMimeType)) throw new IOException();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) throw new IOException();
                // Bitmaps that are never shown are recycled here.
                main.post(() -> { if (session != connection) { bitmap.recycle(); return; }
                    // A frame for a display the user has since left is discarded, but polling goes
                    // on and the next request uses the new selection.
                    if (selected == requested) {
                        screen.setImageBitmap(bitmap); screen.setVisibility(View.VISIBLE);
                        String text = UiText.t("螢幕 ", "Display ") + requested;
                        if (AppPreferences.prefs(this).getBoolean("showStats", true))
                            text += "  " + bitmap.getWidth() + " × " + bitmap.getHeight();
                        // Skips setting identical text on every frame.
                        if (!text.contentEquals(status.getText())) status.setText(text);
                    }
                    else bitmap.recycle();
                    // The next poll runs 250 ms after this frame is handled, not at a fixed rate.
                    // stop cancels this pending post.
                    main.postDelayed(() -> loadFrame(connection), 250);
                });
            } catch (Exception e) { failed(connection, e); }
        });
    }

    private void failed(FrameConnection connection, Exception e) {
        main.post(() -> {
            // Errors from connections that were already replaced are ignored.
            if (session != connection) return;
            // Denied shows the rejected-code message and SSLException the certificate message. Any
            // other failure, including the frame checks above, shows the generic one.
            String reason = e instanceof FrameConnection.Denied
                    ? UiText.t("主機拒絕了這組代碼。請確認後重試。", "The host rejected the code. Check it and try again.")
                    : e instanceof SSLException
                    ? UiText.t("無法驗證主機的 HTTPS 憑證。請確認網址與手機信任的憑證。",
                            "Could not verify the host certificate. Check the URL and the certificates trusted by this phone.")
                    : UiText.t("無法取得畫面。請確認主機已啟動且手機能連到主機。",
                            "Could not receive the screen. Check that the host is running and reachable from your phone.");
            stop(reason);
        });
    }

    private void stop(String message) {
        AppPreferences.watching(this, false);
        // Clearing session first makes any callback already queued or still running a no-op.
        FrameConnection connection = session; session = null;
        // Removes every pending main-thread post, including the scheduled loadFrame.
        main.removeCallbacksAndMessages(null);
        if (connection != null) connection.stop();
        // Views are looked up only after a valid origin, so this skips the UI reset when they were
        // never assigned.
        if (screen == null) return;
        screen.setImageDrawable(null); screen.setVisibility(View.INVISIBLE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.pair).setVisibility(View.VISIBLE);
        code.setText(""); status.setText(message);
    }

    @Override protected void onStop() {
        // Leaving the foreground ends the session, and the code has to be entered again to
        // reconnect.
        if (session != null) stop(UiText.t("觀看已暫停。請重新輸入代碼以連線。",
                "Viewing paused. Enter the code again to connect."));
        else if (code != null) code.setText("");
        super.onStop();
    }
    /**
     * shutdownNow also interrupts a task that is running on the worker.
     */
    @Override protected void onDestroy() { if (session != null) stop(""); worker.shutdownNow(); super.onDestroy(); }
}
