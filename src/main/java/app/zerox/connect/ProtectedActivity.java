/*
 * Hides each subclass's content whenever it starts, then checks the account on a single background
 * thread before showing it. In direct mode a Drive-capable Google session is enough; in hub mode
 * the stored session token must pass the hub's session endpoint. On failure the screen shows a
 * toast and finishes. A generation counter drops results that arrive after a later stop or
 * restart.
 */
package app.zerox.connect;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

abstract class ProtectedActivity extends Activity {
  private final ExecutorService authorization = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private int generation;

  @Override protected void attachBaseContext(Context base) {
    super.attachBaseContext(AppPreferences.localized(base));
  }

  @Override protected void onStart() {
    super.onStart();
    // Ties the posted result to this start; onStop increments generation so a late result is
    // dropped.
    int started = ++generation;
    View content = findViewById(android.R.id.content);
    content.setVisibility(View.INVISIBLE);
    AccountVault vault = new AccountVault(this);
    authorization.execute(() -> {
      boolean approved = false;
      String message = UiText.t("請先登入 Google 帳號。", "Sign in with Google first.");
      try {
        URI origin = vault.origin();
        JSONObject identity = origin == null || !vault.usesHub() ? null : vault.read(origin, "session");
        if (!vault.usesHub()) {
          approved = DirectGoogleSession.forDrive(this) != null;
        } else if (identity != null) {
          HubClient.email(HubClient.call(origin, "/android/session", HubClient.opaque(identity, "token"), null));
          approved = true;
        }
      } catch (Exception error) {
        // A 401 from the hub keeps the sign-in message; any other error shows the connection
        // message.
        if (!(error instanceof HubClient.Failure)
          || ((HubClient.Failure) error).status != java.net.HttpURLConnection.HTTP_UNAUTHORIZED) {
          message = UiText.t(
            "無法確認帳號，請檢查連線後重試。",
            "Could not verify your account. Check your connection and try again.");
        }
      }
      boolean result = approved;
      String denialMessage = message;
      main.post(() -> {
        if (started != generation || isFinishing() || isDestroyed()) return;
        if (result) content.setVisibility(View.VISIBLE);
        else {
          Toast.makeText(this, denialMessage, Toast.LENGTH_LONG).show();
          finish();
        }
      });
    });
  }

  @Override protected void onStop() {
    generation++;
    findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
    super.onStop();
  }

  @Override protected void onDestroy() {
    // shutdownNow interrupts a check still running when the activity is destroyed.
    authorization.shutdownNow();
    super.onDestroy();
  }
}
