/*
 * Runs the phone's sign-in screen in one of two modes. In direct mode it picks a Google account on
 * the device and confirms it through DirectGoogleSession. In hub mode it pairs with a configured
 * HTTPS service using a code the user confirms in a browser, then opens device connections through
 * that service. All network and account work goes through request(), which runs one job at a time
 * on a background thread, marks the screen busy and delivers results on the main thread only if no
 * newer generation has started. Mode, session, pending-login and verification fields are shared
 * state that render() reads to rebuild every control, so each state change ends in a render call.
 */
package app.zerox.connect;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class ConnectActivity extends Activity {
  /**
   * Request codes that tell the account chooser result apart from the consent resolution result in
   * onActivityResult.
   */
  private static final int CHOOSE_GOOGLE = 47;
  private static final int AUTHORIZE_GOOGLE = 48;
  /**
   * Single thread, so request bodies never overlap; it is shut down in onDestroy.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private AccountVault vault;
  private EditText deviceId;
  private URI origin;
  /**
   * Stored hub login holding "email" and "token"; non-null means a token exists, not that it has
   * been confirmed yet.
   */
  private JSONObject session;
  /**
   * In-progress hub login holding requestId, verifier, userCode, browserPath and an absolute
   * deadline in epoch milliseconds; non-null means the code screen is shown.
   */
  private JSONObject pending;
  private boolean hubMode;
  /**
   * True while a request() job is outstanding; request() drops new work while it is set, and
   * render disables most buttons.
   */
  private boolean busy;
  private String message = "";
  /**
   * Generation counter; incrementing it makes any in-flight request discard its result, as
   * clearPending and onDestroy do.
   */
  private int sequence;
  private LaunchSplash startup;
  /**
   * True while an external chooser or consent screen is open, so onResume does not run restore
   * over the state that the result expects.
   */
  private boolean choosing;
  private String consentAccount;
  private boolean foreground;
  /**
   * Only ever set from foreground and cleared in onStop, so each return to the screen confirms the
   * account again.
   */
  private boolean verified;
  /**
   * Opens the device list once after a direct sign-in; cleared as it opens and saved across
   * recreation.
   */
  private boolean openDirectoryOnLogin = true;
  private String directEmail = "";

  /**
   * Held as one Runnable instance so removeCallbacks cancels exactly the scheduled poll.
   */
  private final Runnable poll = this::finishLogin;

  @Override
  protected void attachBaseContext(Context base) {
    // Wraps the base context so resources load in the app's chosen language.
    super.attachBaseContext(AppPreferences.localized(base));
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    setContentView(R.layout.account);
    applyInsets(this);
    vault = new AccountVault(this);
    deviceId = findViewById(R.id.device_id);
    AppPreferences.addIdentity(this, findViewById(R.id.local_identity));
    // The splash appears only on a fresh launch; after recreation, the chooser, consent and
    // auto-open state come back from the bundle.
    if (saved == null) {
      startup = new LaunchSplash(this);
    } else {
      consentAccount = saved.getString("consent");
      choosing = saved.getBoolean("choosing");
      openDirectoryOnLogin = saved.getBoolean("openDirectory", true);
    }
    findViewById(R.id.settings)
        .setOnClickListener(view -> AppPreferences.show(this, this::recreate, this::settings));
    findViewById(R.id.sign_in)
        .setOnClickListener(view -> {
          // Priority order: direct mode always opens the account chooser; hub mode configures when
          // no origin is set, reopens the browser for a pending code, re-verifies an existing
          // session, or otherwise starts a new login.
          if (!hubMode) {
            chooseGoogle();
          } else if (origin == null) {
            configure();
          } else if (pending != null) {
            approve();
          } else if (session != null) {
            verify();
          } else {
            begin();
          }
        });
    findViewById(R.id.cancel_login)
        .setOnClickListener(view -> clearPending(
            UiText.t("已取消登入。", "Sign-in canceled.")));
    findViewById(R.id.connect_id).setOnClickListener(view -> connect(true));
    deviceId.setOnEditorActionListener((view, action, event) -> {
      // Only the GO key submits; returning false for other actions leaves default IME handling in
      // place.
      if (action != EditorInfo.IME_ACTION_GO) {
        return false;
      }
      connect(true);
      return true;
    });
    // An empty ID with exact=false opens the device list instead of one device.
    findViewById(R.id.directory).setOnClickListener(view -> connect(false));
    findViewById(R.id.guest_share)
        .setOnClickListener(view -> {
          // Same condition render uses to show this button, so a hidden state cannot trigger it.
          if (hubMode && verified && !busy) {
            startActivity(new Intent(this, GuestCastActivity.class));
          }
        });
    findViewById(R.id.tools)
        .setOnClickListener(view -> {
          if (verified && !busy) {
            startActivity(new Intent(this, ToolsActivity.class));
          }
        });
    findViewById(R.id.policy)
        .setOnClickListener(view -> new AlertDialog.Builder(this)
            .setTitle(UiText.t("隱私權", "Privacy"))
            .setMessage(UiText.t(
                "Google 同步由手機的 Google 帳號服務處理授權。ZeroX Connect 會向 Google 確認帳號，並使用 Google Drive 的應用程式專用空間同步同帳號裝置及短效連線訊息。畫面經 WebRTC 傳送。手機在本機加密保存帳號識別資訊，短效存取憑證保留在使用中的記憶體。\n\n自行架設共用服務時，登入改由該服務和系統瀏覽器完成。在「設定」可登出此手機。你也可在 Google 帳戶管理已授予的存取權。",
                "Android’s Google account service authorizes device sync. ZeroX Connect verifies your account and uses its private Google Drive app folder for your device list and short-lived connection messages. Screen video uses WebRTC. Account identity is encrypted on this phone. Access tokens are kept in memory during use.\n\nIf you choose a shared service, it handles sign-in in your system browser. Sign out under Settings or review granted access in your Google Account."))
            .setPositiveButton(
                UiText.t("關閉", "Close"), null).show());
  }

  /**
   * Pads the content root by system bar, cutout and keyboard insets on API 35 (VANILLA_ICE_CREAM)
   * and later only; it is static so other activities can call it. The insets are returned
   * unconsumed so child views still receive them.
   */
  static void applyInsets(Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      return;
    }
    View root = activity.findViewById(android.R.id.content);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets safe = insets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
              | WindowInsets.Type.ime());
      view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
      return insets;
    });
    // Dispatches insets now rather than waiting for the next inset change.
    root.requestApplyInsets();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // If the chosen language differs from the first configured locale, recreate so
    // attachBaseContext applies it; returning skips restore on an activity that is about to be
    // replaced.
    if (!Locale.forLanguageTag(UiText.language())
        .equals(getResources().getConfiguration().getLocales().get(0))) {
      recreate();
      return;
    }
    foreground = true;
    // A running request or open chooser owns the pending result; restoring now would reset the
    // fields it depends on.
    if (!busy && !choosing) {
      restore();
    }
  }

  @Override
  protected void onStop() {
    // Leaving the screen drops verification and stops polling; onResume's restore confirms and
    // polls again.
    foreground = false;
    verified = false;
    main.removeCallbacks(poll);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    if (startup != null) startup.dispose();
    // Bumping sequence makes result posts that are already queued return early,
    // removeCallbacksAndMessages(null) clears the poll and those posts, and shutdownNow interrupts
    // a running job.
    sequence++;
    main.removeCallbacksAndMessages(null);
    worker.shutdownNow();
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle saved) {
    super.onSaveInstanceState(saved);
    saved.putBoolean("choosing", choosing);
    saved.putString("consent", consentAccount);
    saved.putBoolean("openDirectory", openDirectoryOnLogin);
  }

  /**
   * Reloads state from storage and chooses the next step: confirm or verify a stored login, resume
   * polling a pending one, or just render.
   */
  private void restore() {
    try {
      hubMode = vault.usesHub();
      // Direct mode keeps no hub state, so session, pending and verified are cleared before a
      // remembered account is reconfirmed.
      if (!hubMode) {
        session = null;
        pending = null;
        verified = false;
        if (DirectGoogleSession.remembered(this) != null) {
          confirmDirect(null);
        } else {
          render();
        }
        return;
      }
      origin = vault.origin();
      session = origin == null ? null : vault.read(origin, "session");
      pending = origin == null ? null : vault.read(origin, "pending");
    } catch (Exception ignored) {
      if (hubMode) {
        vault.clear("session");
        vault.clear("pending");
      } else {
        DirectGoogleSession.clear(this);
      }
      session = null;
      pending = null;
      message = UiText.t(
          "無法讀取這支手機的登入資料，請重新登入。",
          "Could not read your sign-in information. Sign in again.");
    }
    // An existing session takes priority over a pending login; a pending login is polled at once
    // with zero delay.
    if (session != null) {
      verify();
    } else if (pending != null) {
      render();
      schedulePoll(0);
    } else {
      render();
    }
  }

  private void visible(int id, boolean value) {
    findViewById(id).setVisibility(value ? View.VISIBLE : View.GONE);
  }

  private void label(int id, String value) {
    ((TextView) findViewById(id)).setText(value);
  }

  /**
   * Derives every control from the fields alone, so repeated calls with unchanged state produce
   * the same screen.
   */
  private void render() {
    boolean waiting = pending != null;
    // Keep the sign-in code out of screenshots and recents while it is shown.
    if (waiting) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    visible(R.id.local_identity, !hubMode);
    visible(R.id.sign_in_card, !verified);
    visible(R.id.device_card, verified);
    visible(R.id.tools, verified);
    label(R.id.headline,
        verified ? UiText.t("遠端支援", "Remote support")
            : UiText.t("遠端存取", "Remote access"));
    String title;
    if (waiting) {
      title = UiText.t("在瀏覽器確認登入", "Confirm sign-in in your browser");
    } else {
      title = session == null ? UiText.t("登入 Google 帳號", "Sign in with Google")
          : UiText.t("確認帳號", "Verify account");
    }
    label(R.id.login_title, title);
    String help;
    if (!hubMode) {
      help = UiText.t("使用與另一台裝置相同的 Google 帳號，可在清單點選裝置，或輸入九位數 ID。",
          "Use the same Google Account on both devices. Choose a device from the list or enter its nine-digit ID.");
    } else if (waiting) {
      help = UiText.t("在服務的 Google 登入確認頁輸入以下八位數代碼，完成後返回 ZeroX Connect。",
          "Enter the eight-digit code on the sign-in page, then return to ZeroX Connect.");
    } else if (origin == null) {
      help = UiText.t("首次使用請設定與 Windows 相同的共用服務，再登入你的 Google 帳號。",
          "First set up the service used on your computer, then sign in with Google.");
    } else {
      help = UiText.t(
          session != null ? "正在向共用服務確認這支手機的登入狀態。" : "使用與 Windows 相同的 Google 帳號登入。",
          session != null ? "Checking your sign-in with the shared service."
              : "Sign in with the Google Account used on your computer.");
    }
    label(R.id.signin_help, help);
    String action;
    if (hubMode) {
      if (waiting) {
        action = UiText.t("前往瀏覽器", "Open browser");
      } else if (origin == null) {
        action = UiText.t("設定共用服務", "Set up shared service");
      } else if (session == null) {
        action = UiText.t("使用 Google 帳號登入", "Sign in with Google");
      } else {
        action = UiText.t("重新確認帳號", "Verify account again");
      }
    } else {
      action = UiText.t("使用 Google 帳號登入", "Sign in with Google");
    }
    label(R.id.sign_in, action);
    visible(R.id.code_display, waiting);
    visible(R.id.cancel_login, waiting);
    // pending is non-null whenever waiting is true, so the code text comes from the stored login.
    label(R.id.code_display, waiting ? pending.optString("userCode") : "");
    // A message takes priority; otherwise a verified screen shows the account email from the
    // session in hub mode or directEmail in direct mode.
    label(R.id.account_status,
        !message.isEmpty() ? message
            : verified ? (hubMode ? session.optString("email") : directEmail) : "");
    // While a code is shown, sign-in stays enabled even during a poll so the browser can be
    // reopened, and settings stay enabled so the login can be abandoned.
    findViewById(R.id.sign_in).setEnabled(waiting || !busy);
    findViewById(R.id.connect_id).setEnabled(!busy);
    findViewById(R.id.directory).setEnabled(!busy);
    visible(R.id.guest_share, hubMode && verified && !busy);
    findViewById(R.id.tools).setEnabled(!busy);
    findViewById(R.id.settings).setEnabled(!busy || waiting);
    // The splash is dismissed by the first render that is not busy.
    if (startup != null && !busy) startup.ready();
  }

  private void chooseGoogle() {
    // Guards against a second chooser launch; a successful pick will then open the device list
    // once.
    if (busy || choosing) {
      return;
    }
    try {
      choosing = true;
      openDirectoryOnLogin = true;
      message = "";
      startActivityForResult(DirectGoogleSession.chooser(), CHOOSE_GOOGLE);
    } catch (RuntimeException ignored) {
      choosing = false;
      message = UiText.t(
          "無法開啟帳號選擇器，請確認手機可使用 Google 服務。",
          "Could not open the account chooser. Check that Google services are available.");
      render();
    }
  }

  @Override
  protected void onActivityResult(int requested, int result, Intent data) {
    super.onActivityResult(requested, result, data);
    if (requested == AUTHORIZE_GOOGLE) {
      // The email is read and cleared before the result is checked, so it never carries over to a
      // later result.
      String email = consentAccount;
      consentAccount = null;
      choosing = false;
      if (result == RESULT_OK && data != null && email != null) {
        // The grant is completed on the worker and feeds directReady like a first sign-in; the
        // email is passed on so a further consent request can be raised.
        request(
            () -> new JSONObject().put(
                "email", DirectGoogleSession.finish(this, email, data).email),
            this::directReady,
            error -> directFailure(error, email));
      } else {
        message = UiText.t("已取消 Google 授權。", "Google authorization canceled.");
        render();
      }
      return;
    }
    if (requested != CHOOSE_GOOGLE) {
      return;
    }
    choosing = false;
    if (result != RESULT_OK || data == null) {
      message = UiText.t("已取消登入。", "Sign-in canceled.");
      render();
      return;
    }
    // Standard AccountManager result keys; only an account of type "com.google" with a non-empty
    // name is accepted.
    String type = data.getStringExtra("accountType");
    String email = data.getStringExtra("authAccount");
    if (!"com.google".equals(type) || email == null || email.isEmpty()) {
      message = UiText.t(
          "請選擇手機上的 Google 帳號。",
          "Choose a Google Account on this phone.");
      render();
      return;
    }
    confirmDirect(email);
  }

  /**
   * With a null email the remembered account is reused through forDrive; otherwise the chosen
   * email is signed in. The email is wrapped in JSON to fit request's callbacks.
   */
  private void confirmDirect(String email) {
    verified = false;
    message = UiText.t("正在向 Google 確認帳號…", "Verifying your Google Account…");
    request(
        () -> {
          DirectGoogleSession.Grant grant = email == null
              ? DirectGoogleSession.forDrive(this)
              : DirectGoogleSession.signIn(this, email, null);
          return new JSONObject().put("email", grant.email);
        },
        this::directReady,
        error -> directFailure(error, email));
  }

  private void directReady(JSONObject account) throws Exception {
    directEmail = account.getString("email");
    // If the activity stopped while the request ran, verified stays false and the next resume
    // confirms again.
    verified = foreground;
    message = "";
    render();
    if (verified && openDirectoryOnLogin) {
      Runnable open = () -> {
        // Conditions are checked again when the runnable runs, because the splash may delay it;
        // the flag is cleared before the launch so the list opens once.
        if (foreground && verified && !busy && openDirectoryOnLogin
            && !isFinishing() && !isDestroyed()) {
          openDirectoryOnLogin = false;
          startActivity(new Intent(this, MobileDriveActivity.class)
              .putExtra("deviceId", ""));
        }
      };
      if (startup != null) {
        startup.whenGone(open);
      } else {
        open.run();
      }
    }
  }

  private void directFailure(Exception error, String email) {
    verified = false;
    // A consent error with a known email on a visible screen launches Google's resolution; its
    // result returns under AUTHORIZE_GOOGLE, and choosing keeps onResume from restoring meanwhile.
    // If the launch fails, the flags are reset and a failure message is shown instead.
    if (error instanceof DirectGoogleSession.Consent && email != null && foreground) {
      try {
        consentAccount = email;
        choosing = true;
        startIntentSenderForResult(
            ((DirectGoogleSession.Consent) error).resolution.getIntentSender(),
            AUTHORIZE_GOOGLE, null, 0, 0, 0);
        return;
      } catch (IntentSender.SendIntentException ignored) {
        choosing = false;
        consentAccount = null;
      }
    }
    // Cancellation, a needed interaction and any other error each map to their own message.
    if (error instanceof OperationCanceledException) {
      message = UiText.t("已取消 Google 登入。", "Google sign-in canceled.");
    } else if (error instanceof DirectGoogleSession.Interaction) {
      message = UiText.t(
          "請選擇與另一台裝置相同的帳號，並允許同步應用程式資料。",
          "Choose the account used on your other device and allow app data sync.");
    } else {
      message = UiText.t(
          "未能向 Google 確認帳號。請檢查網路、Google Play 服務和授權後再試一次。",
          "Could not verify your Google Account. Check your connection, Google Play services and account permissions.");
    }
    render();
  }

  /**
   * Work run on the worker thread; it may throw, and the exception is routed to Failed on the main
   * thread.
   */
  private interface Request {
    JSONObject run() throws Exception;
  }

  /**
   * Runs on the main thread with the result; an exception it throws is passed to Failed.
   */
  private interface Success {
    void accept(JSONObject value) throws Exception;
  }

  private interface Failed {
    void accept(Exception error);
  }

  /**
   * The dialog is prefilled with the current origin or the "hub" preference. The Save listener is
   * installed in onShow to replace the default one, so the dialog stays open when the URL is
   * rejected.
   */
  private void configure() {
    EditText serviceUrl = new EditText(this);
    serviceUrl.setSingleLine();
    serviceUrl.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_URI);
    serviceUrl.setHint("https://");
    serviceUrl.setText(origin != null ? origin.toString()
        : getSharedPreferences("connections", MODE_PRIVATE).getString("hub", ""));
    LinearLayout content = new LinearLayout(this);
    // Converts 20dp to pixels; for example, density 2.75 gives round(55.0) = 55px.
    int margin = Math.round(20 * getResources().getDisplayMetrics().density);
    content.setPadding(margin, 0, margin, 0);
    content.addView(serviceUrl, LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    final AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(UiText.t("共用服務設定", "Shared service settings"))
        .setMessage(UiText.t(
            "輸入管理者提供的 HTTPS 網址。Windows 也要使用同一個共用服務。",
            "Enter the HTTPS URL from your administrator. Use the same service on your computer."))
        .setView(content)
        .setPositiveButton(UiText.t("儲存", "Save"), null)
        .setNegativeButton(UiText.t("取消", "Cancel"), null)
        .create();
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(button -> {
          try {
            // ServiceAddress.origin throws IllegalArgumentException for input it does not accept,
            // which is shown on the field below.
            URI next = ServiceAddress.origin(serviceUrl.getText().toString());
            // Only a new origin ends the guest room and drops session and pending, since those
            // belong to the old service; saving the same origin keeps them.
            boolean changed = !next.equals(vault.origin());
            if (changed) {
              if (GuestCastRoom.current != null) {
                GuestCastRoom.current.end(UiText.t(
                    "共用服務已變更。", "The shared service has changed."));
              }
              vault.configure(next);
              pending = null;
              session = null;
            }
            if (PhoneShareService.active && GuestCastRoom.current == null) {
              stopService(new Intent(this, PhoneShareService.class));
            }
            origin = next;
            // Switches to hub mode; restore then reloads session and pending for the origin.
            vault.useHub(true);
            hubMode = true;
            verified = false;
            message = "";
            dialog.dismiss();
            restore();
          } catch (IllegalArgumentException ignoredError) {
            serviceUrl.setError(UiText.t(
                "請輸入完整的 HTTPS 服務網址。", "Enter the full HTTPS service URL."));
          } catch (Exception ignoredError) {
            serviceUrl.setError(UiText.t(
                "無法儲存服務設定。", "Could not save the service settings."));
          }
        }));
    dialog.show();
  }

  private void settings() {
    // In direct mode the account counts as remembered if a grant is in memory or stored; a storage
    // read error counts as not remembered, and sign-out is offered only when remembered.
    if (!hubMode) {
      boolean remembered = DirectGoogleSession.current() != null;
      if (!remembered) {
        try {
          remembered = DirectGoogleSession.remembered(this) != null;
        } catch (Exception ignored) {
        }
      }
      AlertDialog.Builder direct = new AlertDialog.Builder(this)
          .setTitle(UiText.t("連線設定", "Connection settings"))
          .setMessage(verified ? (UiText.t("Google 帳號\n", "Google Account\n") + directEmail)
              : UiText.t("Google 同帳號同步", "Sync with Google"))
          .setNegativeButton(UiText.t("關閉", "Close"), null)
          .setNeutralButton(UiText.t("自訂共用服務", "Custom shared service"),
              (ignored, button) -> configure());
      if (remembered) {
        direct.setPositiveButton(UiText.t("登出此手機", "Sign out on this phone"),
            (ignored, button) -> {
              DirectGoogleSession.clear(this);
              verified = false;
              directEmail = "";
              deviceId.setText("");
              message = UiText.t("已登出。", "Signed out.");
              render();
            });
      }
      direct.show();
      return;
    }
    boolean loggedIn = session != null;
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(UiText.t("連線設定", "Connection settings"))
        .setMessage((loggedIn ? (UiText.t("Google 帳號\n", "Google Account\n")
            + session.optString("email") + "\n\n") : "")
            + UiText.t("共用服務\n", "Shared service\n")
            + (origin == null ? UiText.t("尚未設定", "Not configured")
                : origin.toString()))
        .setNegativeButton(UiText.t("關閉", "Close"), null)
        .setNeutralButton(UiText.t("使用 Google 同步", "Use Google sync"),
            (ignored, button) -> {
              // Switching to Google sync ends any guest room and cancels a pending code before the
              // mode changes, and restore then starts the direct flow.
              if (GuestCastRoom.current != null) {
                GuestCastRoom.current.end(UiText.t(
                    "已切換連線方式。", "Connection method changed."));
              }
              if (pending != null) {
                clearPending("");
              }
              vault.useHub(false);
              hubMode = false;
              verified = false;
              session = null;
              message = "";
              deviceId.setText("");
              restore();
            });
    if (loggedIn) {
      builder.setPositiveButton(UiText.t("登出此手機", "Sign out on this phone"),
          (ignored, button) -> logout());
    } else {
      builder.setPositiveButton(UiText.t("設定服務網址", "Set service URL"),
          (ignored, button) -> {
            // A pending code belongs to the current service, so it is cancelled before a new URL
            // is set.
            if (pending != null) {
              clearPending("");
            }
            configure();
          });
    }
    builder.show();
  }

  /**
   * Drops the call while busy instead of queuing it. The generation is captured up front: if
   * clearPending raises sequence from 5 to 6 while job 5 runs, job 5's result is discarded and
   * busy stays as clearPending left it. Exceptions from success are passed to failure.
   */
  private void request(Request work, Success success, Failed failure) {
    if (busy) {
      return;
    }
    busy = true;
    int generation = ++sequence;
    render();
    worker.execute(() -> {
      try {
        JSONObject result = work.run();
        main.post(() -> {
          // Results of superseded requests are dropped.
          if (generation != sequence || isDestroyed()) {
            return;
          }
          busy = false;
          try {
            success.accept(result);
          } catch (Exception error) {
            failure.accept(error);
          }
        });
      } catch (Exception error) {
        main.post(() -> {
          if (generation != sequence || isDestroyed()) {
            return;
          }
          busy = false;
          failure.accept(error);
        });
      }
    });
  }

  /**
   * True only for a HubClient.Failure carrying exactly this HTTP status.
   */
  private static boolean status(Exception error, int code) {
    return error instanceof HubClient.Failure
        && ((HubClient.Failure) error).status == code;
  }

  /**
   * Certificate errors are checked first, then 429, 404 and 403; anything else gets the generic
   * connection message.
   */
  private static String error(Exception error) {
    if (error instanceof SSLException) {
      return UiText.t("無法驗證服務的 HTTPS 憑證。",
          "Could not verify the HTTPS certificate for this service.");
    }
    if (status(error, 429)) {
      return UiText.t("操作太頻繁，請稍後再試。", "Too many attempts. Try again shortly.");
    }
    if (status(error, 404)) {
      return UiText.t("找不到裝置或服務，請確認裝置及共用服務設定。",
          "Device or service not found. Check your device and service settings.");
    }
    if (status(error, 403)) {
      return UiText.t("服務未允許這次請求。", "The service declined this request.");
    }
    return UiText.t("無法連到共用服務，請檢查網路和服務設定後再試。",
        "Could not reach the shared service. Check your connection and service settings.");
  }

  private void failed(Exception error) {
    message = error(error);
    render();
  }

  /**
   * Session and origin are captured so the worker uses the values from call time. If the service
   * reports a different email, the stored session is updated; a 401 removes only the session,
   * leaving any pending login.
   */
  private void verify() {
    verified = false;
    message = "";
    JSONObject current = session;
    URI owner = origin;
    request(
        () -> HubClient.call(owner, "/android/session",
            HubClient.opaque(current, "token"), null),
        account -> {
          String email = HubClient.email(account);
          if (!email.equals(current.optString("email"))) {
            current.put("email", email);
            vault.write(owner, "session", current);
          }
          verified = foreground;
          message = "";
          render();
        },
        error -> {
          if (status(error, 401)) {
            vault.clear("session");
            session = null;
            message = UiText.t("登入已到期，請重新登入。",
                "Your sign-in expired. Sign in again.");
            render();
          } else {
            failed(error);
          }
        });
  }

  /**
   * The verifier stays on the phone; only the challenge derived from it is sent now, and the
   * verifier goes with requestId when the login finishes.
   */
  private void begin() {
    URI owner = origin;
    String verifierText = HubClient.verifier();
    message = "";
    request(
        () -> HubClient.call(owner, "/android/login/start", null,
            new JSONObject().put("challenge", HubClient.challenge(verifierText))),
        response -> {
          String id = HubClient.opaque(response, "requestId");
          String code = response.getString("userCode");
          String path = response.getString("browserPath");
          // Rejects a browser path that does not belong to the service.
          HubClient.browserPath(owner, path, true);
          // The code must be exactly eight digits and the lifetime 1 to 600 seconds; violations
          // throw IOException, which request sends to failed.
          if (!code.matches("[0-9]{8}")) {
            throw new IOException();
          }
          long seconds = response.getLong("expiresIn");
          if (seconds < 1 || seconds > 600) {
            throw new IOException();
          }
          // For example, expiresIn 300 returned at time T stores a deadline of T + 300000 ms.
          JSONObject state = new JSONObject()
              .put("requestId", id)
              .put("verifier", verifierText)
              .put("userCode", code)
              .put("browserPath", path)
              .put("deadline", System.currentTimeMillis() + seconds * 1000L);
          // Stored before it is held in memory, so a restore after recreation resumes polling; the
          // first poll comes after 2.5 s.
          vault.write(owner, "pending", state);
          pending = state;
          render();
          schedulePoll(2500);
        },
        this::failed);
  }

  /**
   * CATEGORY_BROWSABLE together with the browser selector limits resolution to a browser app.
   */
  private void browse(URI url) {
    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
    browser.addCategory(Intent.CATEGORY_BROWSABLE);
    browser.setSelector(new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_APP_BROWSER));
    try {
      startActivity(browser);
    } catch (ActivityNotFoundException ignored) {
      message = UiText.t("找不到可用的系統瀏覽器。", "No system browser is available.");
      render();
    }
  }

  /**
   * The stored path is checked against the origin again; any failure abandons the pending login.
   */
  private void approve() {
    try {
      browse(HubClient.browserPath(
          origin, pending.getString("browserPath"), true));
    } catch (Exception ignored) {
      clearPending(UiText.t("請重新開始登入。", "Start sign-in again."));
    }
  }

  private void schedulePoll(long milliseconds) {
    // Cancelling first keeps at most one poll queued; a new one is posted only while the screen is
    // visible and a login is pending.
    main.removeCallbacks(poll);
    if (foreground && pending != null) {
      main.postDelayed(poll, milliseconds);
    }
  }

  private void clearPending(String notice) {
    // Raising sequence discards an in-flight finish call; clearing busy allows the next action at
    // once.
    sequence++;
    busy = false;
    main.removeCallbacks(poll);
    vault.clear("pending");
    pending = null;
    message = notice;
    render();
  }

  private void finishLogin() {
    // Returns without rescheduling when busy, hidden or no longer pending.
    if (pending == null || busy || !foreground) {
      return;
    }
    // optLong yields 0 for a missing deadline, so such a login counts as expired at once.
    if (System.currentTimeMillis() >= pending.optLong("deadline")) {
      clearPending(UiText.t(
          "登入代碼已到期，請重新登入。", "Your sign-in code expired. Sign in again."));
      return;
    }
    URI owner = origin;
    JSONObject current = pending;
    request(
        () -> HubClient.call(owner, "/android/login/finish", null,
            new JSONObject()
                .put("requestId", current.getString("requestId"))
                .put("verifier", current.getString("verifier"))),
        token -> {
          // A null response is treated as not yet approved, and polling repeats after 2.5 s.
          if (token == null) {
            message = "";
            render();
            schedulePoll(2500);
            return;
          }
          JSONObject account = new JSONObject()
              .put("email", HubClient.email(token))
              .put("token", HubClient.opaque(token, "token"));
          vault.write(owner, "session", account);
          pending = null;
          session = account;
          verified = foreground;
          message = "";
          render();
        },
        error -> {
          // 403, 404 and 410 end the login; other errors show a message and retry after 8 s for
          // 429 or 5 s otherwise.
          if (status(error, 403) || status(error, 404) || status(error, 410)) {
            clearPending(UiText.t(
                "登入要求已取消或到期，請重新登入。",
                "Your sign-in request was canceled or expired. Sign in again."));
          } else {
            failed(error);
            schedulePoll(status(error, 429) ? 8000 : 5000);
          }
        });
  }

  private void connect(boolean exact) {
    if (!verified || busy) {
      return;
    }
    String id = exact ? deviceId.getText().toString() : "";
    // Hub mode accepts any nine digits; direct mode requires a non-zero first digit, so
    // "012345678" passes only in hub mode.
    if (exact && !id.matches(hubMode ? "[0-9]{9}" : "[1-9][0-9]{8}")) {
      deviceId.setError(UiText.t(
          "請輸入電腦顯示的九位數裝置 ID。", "Enter the nine-digit ID shown on the other device."));
      return;
    }
    // Direct mode hands the ID to MobileDriveActivity without a network call.
    if (!hubMode) {
      startActivity(new Intent(this, MobileDriveActivity.class)
          .putExtra("deviceId", id));
      return;
    }
    JSONObject current = session;
    if (current == null) {
      return;
    }
    message = "";
    URI owner = origin;
    request(
        () -> HubClient.call(owner, "/android/open",
            HubClient.opaque(current, "token"),
            new JSONObject().put("deviceId", id)),
        connection -> {
          // The returned path is checked against the origin before use; the browser opens only if
          // the screen is still visible.
          URI browser = HubClient.browserPath(
              owner, connection.getString("browserPath"), false);
          render();
          if (foreground) {
            browse(browser);
          }
        },
        error -> {
          // An expired token drops the stored session and returns the screen to sign-in.
          if (status(error, 401)) {
            vault.clear("session");
            session = null;
            verified = false;
            message = UiText.t("登入已到期，請重新登入。",
                "Your sign-in expired. Sign in again.");
            render();
          } else {
            failed(error);
          }
        });
  }

  /**
   * Local state is cleared before the network call, so the phone is signed out even if revocation
   * fails; a 401 is read as already revoked.
   */
  private void logout() {
    if (session == null || busy) {
      return;
    }
    if (GuestCastRoom.current != null) {
      GuestCastRoom.current.end(UiText.t(
          "已登出，分享已停止。", "Signed out. Screen sharing stopped."));
    }
    URI owner = origin;
    JSONObject current = session;
    verified = false;
    session = null;
    pending = null;
    deviceId.setText("");
    vault.clear("session");
    vault.clear("pending");
    message = "";
    request(
        () -> HubClient.call(owner, "/android/logout",
            HubClient.opaque(current, "token"), new JSONObject()),
        response -> {
          message = UiText.t("已登出。", "Signed out.");
          render();
        },
        error -> {
          message = status(error, 401)
              ? UiText.t("已登出。", "Signed out.")
              : UiText.t(
                  "已清除此手機登入。共用服務尚未確認撤銷，請向管理者確認。",
                  "Signed out on this phone. The service has not confirmed revocation. Check with your administrator.");
          render();
        });
  }
}
