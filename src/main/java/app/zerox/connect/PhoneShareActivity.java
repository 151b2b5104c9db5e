/*
 * Lets the signed-in user share this phone's screen with their other devices and approve who
 * watches or controls it. The action button runs authorize, then beginProjection, then the system
 * capture prompt; onActivityResult passes the granted projection intent and account subject to
 * PhoneShareService as a foreground service. While the activity is resumed, render polls the
 * service's static state every 500 ms to show pending view requests, input-control prompts and
 * status, and answer, allowInput and manageTrust call back into that service. The prompting flag
 * blocks new requests while a system prompt is open and survives recreation through the saved
 * instance state.
 */
package app.zerox.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public final class PhoneShareActivity extends Activity {
  /**
   * Request codes that onRequestPermissionsResult and onActivityResult use to tell their own
   * results apart.
   */
  private static final int NOTICE = 21;
  private static final int CAPTURE = 22;
  private final Handler main = new Handler();
  private TextView status;
  private CastTrust trust;
  private LinearLayout approval;
  private TextView requestName;
  private Button accept;
  private Button reject;
  private Button action;
  private Button configure;
  private CheckBox remember;
  private TextView inputStatus;
  private Button grantInput;
  private Button stopInput;
  /**
   * Snapshots taken by render of the service's input session and its pending request; allowInput
   * and onStop act only when the live session still matches what the user was shown.
   */
  private CastInput shownInput;
  private Object shownInputRequest;
  private String selectedApp;
  /**
   * True while a notification-permission or screen-capture prompt is open; it disables the action
   * and configure buttons.
   */
  private boolean prompting;
  /**
   * Nonce of the view request currently on screen, or empty when none; answer sends it to the
   * service so a decision applies only to that request.
   */
  private String shownNonce = "";
  private String message = "";
  /**
   * Self-reposting poll started in onResume and removed in onPause, so the screen refreshes only
   * while it is in the foreground.
   */
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      render();
      main.postDelayed(this, 500);
    }
  };

  @Override protected void attachBaseContext(Context base) {
    super.attachBaseContext(AppPreferences.localized(base));
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // With no signed-in grant the activity finishes before any views exist; render's null check on
    // status covers the onResume that still follows.
    DirectGoogleSession.Grant grant = DirectGoogleSession.current();
    if (grant == null) {
      finish();
      return;
    }
    // Trusted devices are stored per account subject.
    trust = new CastTrust(this, grant.subject);
    // FLAG_SECURE keeps this window out of screenshots and non-secure displays, so the approval
    // screen is not part of the shared image.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // Restoring prompting after recreation keeps the buttons disabled while the system prompt from
    // before is still open.
    prompting = state != null && state.getBoolean("prompting");
    if (state != null) selectedApp = state.getString("control-app");
    LinearLayout root = new LinearLayout(this);
    // Converts 24 dp to pixels; at density 2.0 the padding is 48 px.
    int pad = (int) (24 * getResources().getDisplayMetrics().density);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(pad, pad, pad, pad);
    root.setBackgroundColor(Color.WHITE);
    TextView title = new TextView(this);
    title.setText(UiText.t("分享手機螢幕", "Share phone screen"));
    title.setTextSize(26);
    title.setTextColor(0xff172c45);
    root.addView(title);
    TextView copy = new TextView(this);
    AppPreferences.addIdentity(this, root);
    copy.setText(UiText.t(
      "選擇畫面後，同帳號的電腦、手機或平板可以要求觀看。你可以接受、拒絕，或隨時從通知停止分享。",
      "After you choose a screen, computers, phones and tablets signed in to your account can request to view it. Accept, decline, or stop sharing from the notification."));
    copy.setTextSize(16);
    copy.setTextColor(0xff405672);
    copy.setPadding(0, pad, 0, pad);
    root.addView(copy);
    status = new TextView(this);
    status.setTextSize(16);
    status.setTextColor(0xff125d62);
    status.setPadding(0, 0, 0, pad);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);
    approval = new LinearLayout(this);
    approval.setOrientation(LinearLayout.VERTICAL);
    root.addView(approval);
    requestName = new TextView(this);
    requestName.setTextSize(18);
    requestName.setTextColor(0xff142e4f);
    approval.addView(requestName);
    remember = new CheckBox(this);
    remember.setText(UiText.t("加入信任裝置", "Add to trusted devices"));
    approval.addView(remember);
    accept = new Button(this);
    accept.setText(UiText.t("接受觀看", "Allow viewing"));
    accept.setOnClickListener(v -> answer(true));
    approval.addView(accept);
    reject = new Button(this);
    reject.setText(UiText.t("拒絕", "Decline"));
    reject.setOnClickListener(v -> answer(false));
    approval.addView(reject);
    // Hidden until render finds a pending view request.
    approval.setVisibility(View.GONE);
    configure = new Button(this);
    configure.setOnClickListener(v -> selectInputApp());
    root.addView(configure);
    inputStatus = new TextView(this);
    inputStatus.setTextSize(16);
    root.addView(inputStatus);
    grantInput = new Button(this);
    grantInput.setText(UiText.t("允許本次控制", "Allow control this session"));
    // Touches are discarded while another window covers this button, so an overlay cannot pass a
    // tap through to grant control.
    grantInput.setFilterTouchesWhenObscured(true);
    grantInput.setOnClickListener(v -> allowInput());
    root.addView(grantInput);
    stopInput = new Button(this);
    // Ends the input session whether it is still a pending request (decline) or already active
    // (stop).
    stopInput.setOnClickListener(v -> {
      if (shownInput != null) shownInput.end();
      render();
    });
    root.addView(stopInput);
    action = new Button(this);
    action.setTextColor(Color.WHITE);
    action.setOnClickListener(v -> {
      if (PhoneShareService.active) {
        stopService(new Intent(this, PhoneShareService.class));
        message = UiText.t("已停止分享。", "Sharing stopped.");
        // After sharing stops the control target is cleared, so the next share starts with screen
        // only unless an app is chosen again.
        selectedApp = null;
      } else {
        authorize();
      }
      render();
    });
    root.addView(action);
    Button devices = new Button(this);
    devices.setText(UiText.t("管理信任裝置", "Manage trusted devices"));
    devices.setOnClickListener(v -> manageTrust());
    root.addView(devices);
    Button cancel = new Button(this);
    cancel.setText(UiText.t("返回", "Back"));
    cancel.setOnClickListener(v -> finish());
    root.addView(cancel);
    ScrollView scroller = new ScrollView(this);
    scroller.setFillViewport(true);
    scroller.addView(root);
    setContentView(scroller);
    ConnectActivity.applyInsets(this);
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putBoolean("prompting", prompting);
    state.putString("control-app", selectedApp);
  }

  @Override public void onResume() {
    super.onResume();
    refresh.run();
  }

  @Override public void onPause() {
    main.removeCallbacks(refresh);
    super.onPause();
  }

  @Override public void onStop() {
    // Leaving the screen for real, not rotating, declines a request still on display so it does
    // not stay pending with no visible prompt.
    if (!isChangingConfigurations() && !shownNonce.isEmpty()) answer(false);
    // Ends the input session only if its pending request is the exact object this screen showed; a
    // request already allowed has had shownInputRequest cleared and is left running.
    if (!isChangingConfigurations() && shownInput != null && shownInputRequest != null && shownInput.request == shownInputRequest) shownInput.end();
    super.onStop();
  }

  private void answer(boolean accepted) {
    PhoneShareService service = PhoneShareService.current;
    if (service != null) {
      // The trust checkbox counts only while render shows it, which it does only when
      // service.canRemember() is true.
      service.decide(shownNonce, accepted, remember.isChecked() && remember.getVisibility() == View.VISIBLE);
    }
    render();
  }

  private String appLabel(String packageName) {
    // Null gives an empty label; an uninstalled package falls back to its package name.
    if (packageName == null) return "";
    try {
      return getPackageManager().getApplicationInfo(packageName, 0).loadLabel(getPackageManager()).toString();
    } catch (PackageManager.NameNotFoundException ignored) {
      return packageName;
    }
  }

  private void selectInputApp() {
    // Control setup needs Android 14 or later and is refused while sharing or prompting, matching
    // when render shows the configure button.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || PhoneShareService.active || prompting) return;
    // Without the accessibility input service running, the user gets an explanation and a link to
    // system settings instead of the app list.
    if (PhoneInputService.current == null) {
      new AlertDialog.Builder(this)
        .setTitle(UiText.t("允許遠端操作指定 App", "Allow remote input for a selected app"))
        .setMessage(UiText.t(
          "鍵鼠控制會使用 Android 無障礙服務。你同意每次連線後，服務會檢查所選 App 的視窗、欄位類型與畫面保護狀態，在一般欄位輸入文字或執行手勢。檢查用畫格會立即釋放。螢幕影像會分享給你接受的裝置。你可以從通知停止控制，也能隨時在系統設定關閉這項服務。",
          "Keyboard and mouse control uses Android Accessibility. After you approve a session, the service checks the selected app’s window, field type and screen protection before typing or performing gestures. Frames used for these checks are released immediately. Your screen is shared with the device you approve. Stop control from the notification, or turn off the service in system settings."))
        .setNegativeButton(UiText.t("取消", "Cancel"), null)
        .setPositiveButton(UiText.t("前往系統設定", "Open system settings"), (dialog, which) ->
          startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)))
        .show();
      return;
    }
    // Keying by "label · package" sorts the list by display text and merges packages that have
    // several launcher activities into one entry.
    TreeMap<String, String> labels = new TreeMap<>();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    for (ResolveInfo item : getPackageManager().queryIntentActivities(launcher, 0)) {
      String packageName = item.activityInfo.packageName;
      if (PhoneInputService.allowedTarget(this, packageName)) labels.put(appLabel(packageName) + " · " + packageName, packageName);
    }
    ArrayList<String> choices = new ArrayList<>(labels.keySet());
    // Index 0 means screen only and maps to null; any other index looks up its package by the
    // chosen text.
    choices.add(0, UiText.t("只分享畫面", "Share screen only"));
    new AlertDialog.Builder(this)
      .setTitle(UiText.t("選擇本次可操作的 App", "Choose the app to control this session"))
      .setItems(choices.toArray(new String[0]), (dialog, which) -> {
        selectedApp = which == 0 ? null : labels.get(choices.get(which));
        message = "";
        render();
      })
      .setNegativeButton(UiText.t("取消", "Cancel"), null)
      .show();
  }

  private void allowInput() {
    PhoneShareService service = PhoneShareService.current;
    // Acts only if the shown input is still the service's current one, a request is pending, and
    // this window has focus.
    if (service == null || shownInput == null || shownInput != service.input || shownInputRequest == null || !hasWindowFocus()) return;
    Intent launch = getPackageManager().getLaunchIntentForPackage(service.controlApp);
    // A target with no launch intent, or a request that allow() rejects, ends the session instead.
    if (launch == null || !shownInput.allow(shownInputRequest)) {
      service.endInput();
    } else {
      // Clearing the request before launching the target means the onStop caused by switching apps
      // no longer matches and will not end the session just allowed.
      shownInputRequest = null;
      try {
        startActivity(launch);
      } catch (RuntimeException ignored) {
        service.endInput();
      }
    }
    render();
  }

  private void manageTrust() {
    Map<String, String> approved = trust.approved();
    if (approved.isEmpty()) {
      new AlertDialog.Builder(this)
        .setTitle(UiText.t("信任裝置", "Trusted devices"))
        .setMessage(UiText.t("目前沒有信任的裝置。", "No trusted devices yet."))
        .setPositiveButton(UiText.t("關閉", "Close"), null)
        .show();
      return;
    }
    // subjects and labels are parallel arrays; each label is the stored name plus the first eight
    // characters of the subject.
    String[] subjects = approved.keySet().toArray(new String[0]);
    String[] labels = new String[subjects.length];
    for (int i = 0; i < subjects.length; i++) labels[i] = approved.get(subjects[i]) + " · " + subjects[i].substring(0, 8);
    new AlertDialog.Builder(this)
      .setTitle(UiText.t("選擇要移除的信任裝置", "Choose a trusted device to remove"))
      .setItems(labels, (dialog, choice) -> {
        new AlertDialog.Builder(this)
          .setMessage(UiText.t("移除「", "Remove “") + labels[choice] + UiText.t("」的信任並結束它目前的觀看？", "” from trusted devices and end its current viewing session?"))
          .setNegativeButton(UiText.t("取消", "Cancel"), null)
          .setPositiveButton(UiText.t("移除", "Remove"), (confirm, ignored) -> {
            // With the service running, revocation goes through it so an ongoing session is
            // handled too; otherwise only the stored trust entry is removed.
            PhoneShareService service = PhoneShareService.current;
            if (service != null) service.revoke(subjects[choice]);
            else trust.forget(subjects[choice]);
          })
          .show();
      })
      .setNegativeButton(UiText.t("關閉", "Close"), null)
      .show();
  }

  private void render() {
    // status is null when onCreate finished early for lack of a grant.
    if (status == null) return;
    boolean sharing = PhoneShareService.active;
    PhoneShareService service = PhoneShareService.current;
    configure.setVisibility(sharing || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? View.GONE : View.VISIBLE);
    configure.setEnabled(!prompting);
    configure.setText(selectedApp == null
      ? UiText.t("設定鍵盤與滑鼠控制", "Set up mouse and keyboard control")
      : UiText.t("控制範圍 · ", "Control target · ") + appLabel(selectedApp));
    // Snapshots are retaken on every tick, so the buttons below always act on the session shown in
    // this frame.
    shownInput = service == null ? null : service.input;
    shownInputRequest = shownInput == null ? null : shownInput.request;
    // A pending request means the viewer is asking for control; no request with a live session
    // means control is already running.
    boolean promptingInput = shownInputRequest != null;
    inputStatus.setVisibility(shownInput == null ? View.GONE : View.VISIBLE);
    grantInput.setVisibility(promptingInput ? View.VISIBLE : View.GONE);
    stopInput.setVisibility(shownInput == null ? View.GONE : View.VISIBLE);
    if (shownInput != null) {
      inputStatus.setText(UiText.t("「", "“") + shownInput.viewer + UiText.t("」", "”") + UiText.t(promptingInput ? "要求操作" : "正在操作", promptingInput ? " wants to control " : " is controlling ") + UiText.t("「", "“") + appLabel(service.controlApp) + UiText.t("」", "”"));
      stopInput.setText(UiText.t(promptingInput ? "拒絕控制" : "停止控制", promptingInput ? "Decline control" : "Stop control"));
    }
    CastConnections.Request request = service == null ? null : service.pending();
    if (request != null) {
      // A new nonce resets the checkbox so a trust choice never carries over to a different
      // request.
      if (!request.nonce.equals(shownNonce)) {
        shownNonce = request.nonce;
        remember.setChecked(false);
      }
      approval.setVisibility(View.VISIBLE);
      remember.setVisibility(service.canRemember() ? View.VISIBLE : View.GONE);
      String text = UiText.t("「", "“") + request.name + UiText.t("」想觀看你的螢幕", "” would like to view your screen")
        + (request.fingerprint == null
          ? UiText.t("。正在驗證裝置，請雙方使用最新版。", ". Verifying the device. Both devices should have the latest version.")
          : " · " + request.fingerprint.substring(0, 8));
      // Text is set only when it changes, so the 500 ms poll does not reset identical text each
      // tick.
      if (!text.contentEquals(requestName.getText())) requestName.setText(text);
      accept.setEnabled(request.ready);
    } else {
      shownNonce = "";
      approval.setVisibility(View.GONE);
      remember.setChecked(false);
    }
    // While sharing, the service description always wins; otherwise a local message, if any,
    // replaces it.
    String next = sharing || message.isEmpty() ? PhoneShareService.description : message;
    if (sharing && service != null && !service.actualQuality().isEmpty()) next += "\n" + service.actualQuality();
    if (!next.contentEquals(status.getText())) status.setText(next);
    String buttonText = UiText.t(sharing ? "停止分享" : "選擇要分享的畫面", sharing ? "Stop sharing" : "Choose screen to share");
    // The text changes only when the sharing state flips, so the tint is updated only then: red
    // for stop, teal for start.
    if (!buttonText.contentEquals(action.getText())) {
      action.setText(buttonText);
      action.setBackgroundTintList(ColorStateList.valueOf(sharing ? 0xff983735 : 0xff137572));
    }
    action.setEnabled(!prompting);
  }

  private void authorize() {
    // Ignored while a prompt is open or after sign-out.
    if (prompting || DirectGoogleSession.current() == null) return;
    // Android 13 and later need the runtime notification permission; the flow continues in
    // onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      prompting = true;
      requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, NOTICE);
      return;
    }
    beginProjection();
  }

  private void beginProjection() {
    NotificationManager notices = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Sharing is refused when notifications are blocked, since the notification is where sharing
    // is stopped from other apps.
    if (!notices.areNotificationsEnabled()) {
      prompting = false;
      message = UiText.t(
        "請先在 Android 設定允許 ZeroX Connect 顯示分享通知。",
        "Allow sharing notifications for ZeroX Connect in Android settings.");
      render();
      return;
    }
    try {
      prompting = true;
      message = "";
      MediaProjectionManager projections = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      // With a control target on Android 14 and later and the input service running, the prompt is
      // limited to the whole default display rather than a single app.
      Intent intent = selectedApp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && PhoneInputService.current != null
        ? projections.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        : projections.createScreenCaptureIntent();
      startActivityForResult(intent, CAPTURE);
    } catch (RuntimeException ignored) {
      prompting = false;
      message = UiText.t("無法開啟 Android 螢幕分享確認。", "Could not open the Android screen sharing prompt.");
      render();
    }
  }

  @Override public void onRequestPermissionsResult(
    int requestCode,
    String[] permissions,
    int[] grants
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grants);
    // prompting is cleared here and set again by beginProjection if the permission was granted.
    if (requestCode != NOTICE) return;
    prompting = false;
    if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
      beginProjection();
    } else {
      message = UiText.t(
        "允許分享通知後，即可在其他 App 中查看狀態並停止分享。",
        "Allow sharing notifications to see the status and stop sharing while using other apps.");
      render();
    }
  }

  @Override protected void onActivityResult(int requestCode, int result, Intent permission) {
    super.onActivityResult(requestCode, result, permission);
    if (requestCode != CAPTURE) return;
    prompting = false;
    DirectGoogleSession.Grant grant = DirectGoogleSession.current();
    // The grant is checked again because the account may have signed out while the prompt was
    // open.
    if (result != RESULT_OK || permission == null || grant == null) {
      message = UiText.t("已取消，手機沒有分享畫面。", "Canceled. Your screen is not being shared.");
      render();
      return;
    }
    Intent service = new Intent(this, PhoneShareService.class)
      .setAction(PhoneShareService.START)
      .putExtra("permission", permission)
      .putExtra("subject", grant.subject);
    if (selectedApp != null) service.putExtra("control-app", selectedApp);
    try {
      // Android 8 and later require startForegroundService for a service started from here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
      else startService(service);
      message = "";
    } catch (RuntimeException ignored) {
      message = UiText.t(
        "無法啟動螢幕分享，請返回 App 後再試。",
        "Could not start screen sharing. Return to the app and try again.");
    }
    render();
  }
}
