package app.zerox.connect;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the one-time guest invitation: its code, the viewer's account for approval, and the
 * invitation's state. The invitation itself lives in GuestCastRoom.current, so it outlives this
 * screen and a recreated screen shows the same one.
 */
public final class GuestCastActivity extends Activity {
  private static final int NOTICE = 31;
  private static final int CAPTURE = 32;
  private final Handler main = new Handler();
  private GuestCastRoom room;
  private String refused = "";
  private String shownViewer = "";
  private TextView code;
  private TextView status;
  private TextView viewer;
  private LinearLayout approval;
  private CheckBox remember;
  private Button stop;
  private Button again;
  /**
   * Reads the room every 500 ms. It runs only between onResume and onPause, because onPause
   * removes it.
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
    // Keeps the code and the approve button out of screenshots and out of the captured screen.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    LinearLayout root = new LinearLayout(this);
    int pad = (int) (24 * getResources().getDisplayMetrics().density);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(pad, pad, pad, pad);
    root.setBackgroundColor(Color.WHITE);
    TextView title = new TextView(this);
    title.setText(UiText.t("邀請他人觀看", "Invite a guest to view"));
    title.setTextSize(26);
    title.setTextColor(0xff172c45);
    root.addView(title);
    TextView copy = new TextView(this);
    copy.setText(UiText.t(
      "把一次性邀請碼交給對方，對方用自己的帳號在共用服務輸入。你確認對方帳號並選擇畫面後，對方才能觀看。未確認的邀請 5 分鐘後到期。",
      "Give the one-time code to your guest to enter on the shared service with their own account. They can view only after you confirm their account and choose a screen. An unconfirmed invitation expires after 5 minutes."));
    copy.setTextSize(16);
    copy.setTextColor(0xff405672);
    copy.setPadding(0, pad, 0, pad);
    root.addView(copy);
    code = new TextView(this);
    code.setTextSize(22);
    code.setTypeface(Typeface.MONOSPACE);
    code.setTextIsSelectable(true);
    code.setTextColor(0xff142e4f);
    root.addView(code);
    status = new TextView(this);
    status.setTextSize(16);
    status.setTextColor(0xff125d62);
    status.setPadding(0, pad, 0, pad);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);
    viewer = new TextView(this);
    viewer.setTextSize(18);
    viewer.setTextColor(0xff142e4f);
    root.addView(viewer);
    approval = new LinearLayout(this);
    approval.setOrientation(LinearLayout.VERTICAL);
    root.addView(approval);
    remember = new CheckBox(this);
    remember.setText(UiText.t("記住這部裝置", "Remember this device"));
    approval.addView(remember);
    Button accept = new Button(this);
    accept.setText(UiText.t("接受觀看", "Approve"));
    // Drops taps made while another window covers this button.
    accept.setFilterTouchesWhenObscured(true);
    accept.setOnClickListener(v -> approve());
    approval.addView(accept);
    Button decline = new Button(this);
    decline.setText(UiText.t("拒絕", "Decline"));
    decline.setOnClickListener(v -> end(UiText.t("你已拒絕觀看，本次邀請已結束。", "You declined the viewer. The invitation has ended.")));
    approval.addView(decline);
    stop = new Button(this);
    stop.setOnClickListener(v -> end(UiText.t("你已停止本次邀請。", "You stopped the invitation.")));
    root.addView(stop);
    again = new Button(this);
    again.setText(UiText.t("建立新的邀請", "Create a new invitation"));
    again.setOnClickListener(v -> open());
    root.addView(again);
    Button back = new Button(this);
    back.setText(UiText.t("返回", "Back"));
    back.setOnClickListener(v -> finish());
    root.addView(back);
    ScrollView scroller = new ScrollView(this);
    scroller.setFillViewport(true);
    scroller.addView(root);
    setContentView(scroller);
    ConnectActivity.applyInsets(this);
    open();
  }

  @Override public void onResume() {
    super.onResume();
    refresh.run();
  }

  @Override public void onPause() {
    main.removeCallbacks(refresh);
    super.onPause();
  }

  /**
   * Joins the running invitation, or creates one. create refuses without a shared service or
   * while phone sharing is on, and the screen says which.
   */
  private void open() {
    room = GuestCastRoom.current != null ? GuestCastRoom.current : GuestCastRoom.create(this);
    refused = room != null ? "" : PhoneShareService.active
      ? UiText.t("手機螢幕正在分享，請先停止分享再建立邀請。", "Phone screen sharing is on. Stop it before creating an invitation.")
      : UiText.t("請先登入共用服務再建立邀請。", "Sign in to a shared service before creating an invitation.");
    shownViewer = "";
    render();
  }

  private boolean running() {
    return room != null && GuestCastRoom.current == room;
  }

  private void end(String reason) {
    if (running()) room.end(reason);
    render();
  }

  /**
   * The account passed on is the one on screen, so approve refuses if the room's viewer is not
   * the one the user saw. Remember counts only while the box is shown.
   */
  private void approve() {
    if (!running() || !room.canApprove()) return;
    room.approve(shownViewer, remember.isChecked() && remember.getVisibility() == View.VISIBLE, this::authorize);
    render();
  }

  private void authorize() {
    // From API 33 notification permission is requested at runtime.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, NOTICE);
      return;
    }
    beginProjection();
  }

  private void beginProjection() {
    NotificationManager notices = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Sharing needs its notification, because that is where it can be stopped from other apps.
    if (!notices.areNotificationsEnabled()) {
      end(UiText.t("請先在 Android 設定允許 ZeroX Connect 顯示分享通知。本次邀請已結束。",
        "Allow sharing notifications for ZeroX Connect in Android settings. The invitation has ended."));
      return;
    }
    try {
      MediaProjectionManager projections = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      startActivityForResult(projections.createScreenCaptureIntent(), CAPTURE);
    } catch (RuntimeException ignored) {
      end(UiText.t("無法開啟 Android 螢幕分享確認。本次邀請已結束。", "Could not open the Android screen sharing prompt. The invitation has ended."));
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
    super.onRequestPermissionsResult(requestCode, permissions, grants);
    if (requestCode != NOTICE || !running()) return;
    if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) beginProjection();
    else end(UiText.t("未允許分享通知，本次邀請已結束。", "Sharing notifications were not allowed. The invitation has ended."));
  }

  @Override protected void onActivityResult(int requestCode, int result, Intent permission) {
    super.onActivityResult(requestCode, result, permission);
    // The invitation may have ended while the capture prompt was open.
    if (requestCode != CAPTURE || !running()) return;
    if (result != RESULT_OK || permission == null) {
      end(UiText.t("已取消螢幕分享，本次邀請已結束。", "Screen sharing canceled. The invitation has ended."));
      return;
    }
    // PhoneShareService claims the room with its handle, which works only once and only after
    // approval.
    Intent service = new Intent(this, PhoneShareService.class)
      .setAction(PhoneShareService.START)
      .putExtra("permission", permission)
      .putExtra("guest", room.handle);
    try {
      startForegroundService(service);
    } catch (RuntimeException ignored) {
      end(UiText.t("無法啟動螢幕分享，本次邀請已結束。", "Could not start screen sharing. The invitation has ended."));
    }
    render();
  }

  private void render() {
    boolean running = running();
    String next = running ? room.description : room == null ? refused : GuestCastRoom.result;
    // The status is a polite live region, so identical text is not set again on each poll.
    if (!next.contentEquals(status.getText())) status.setText(next);
    String shownCode = running ? room.code() : "";
    if (!shownCode.contentEquals(code.getText())) code.setText(shownCode);
    code.setVisibility(shownCode.isEmpty() ? View.GONE : View.VISIBLE);
    String account = running ? room.viewer : "";
    viewer.setVisibility(account.isEmpty() ? View.GONE : View.VISIBLE);
    if (!account.equals(shownViewer)) {
      // A newly shown viewer resets the remember choice to what was stored for its device.
      shownViewer = account;
      viewer.setText(UiText.t("觀看帳號：", "Viewer account: ") + account);
      remember.setChecked(running && room.previouslyTrusted());
    }
    approval.setVisibility(running && room.canApprove() ? View.VISIBLE : View.GONE);
    remember.setVisibility(running && !room.trustKey().isEmpty() ? View.VISIBLE : View.GONE);
    stop.setVisibility(running ? View.VISIBLE : View.GONE);
    // Once the guest's viewing has claimed the room, Stop also ends the screen sharing.
    String stopText = running && room.isSharing() ? UiText.t("停止分享", "Stop sharing") : UiText.t("停止邀請", "Stop invitation");
    if (!stopText.contentEquals(stop.getText())) stop.setText(stopText);
    again.setVisibility(running ? View.GONE : View.VISIBLE);
  }
}
