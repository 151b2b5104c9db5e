/*
 * Turns a screen-capture grant into a WebRTC video track and serves it either to one guest peer or
 * to viewer connections found through a directory backed by a Drive store. onStartCommand checks
 * the start intent, builds the capture pipeline (EGL context, peer connection factory, video
 * source and capturer), then wires the quality, directory and connection callbacks, which all run
 * their work on the main-thread handler. The static current, active and description fields expose
 * session state to other classes. The notification text is rebuilt from description and from any
 * pending input request. Teardown goes through finishSharing or onDestroy, and the closing flag
 * makes release run once and turns late callbacks into no-ops.
 */
package app.zerox.connect;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Foreground service that owns the MediaProjection session and its viewer
 * connections.
 */
public final class PhoneShareService extends Service {
  private static final String CHANNEL = "screen-sharing";
  private static final int NOTIFICATION = 2301;
  private static final String STOP_INPUT =
      "app.zerox.connect.STOP_INPUT";
  static final String START =
      "app.zerox.connect.SHARE_SCREEN";
  static final String STOP =
      "app.zerox.connect.STOP_SCREEN";

  /**
   * Assigned only after setup has fully succeeded and cleared first in release, so it is non-null
   * only during a live session.
   */
  static PhoneShareService current;
  static volatile boolean active;
  /**
   * Status text for the notification; setState compares against it to skip redundant notifies, and
   * release overwrites it with the stop reason.
   */
  static volatile String description = UiText.t("尚未分享。", "Screen sharing is off.");

  private final Handler main =
      new Handler(Looper.getMainLooper());
  /**
   * Last visibility reported by the projection callback; fullControlDisplay refuses input while it
   * is false.
   */
  private boolean contentVisible = true;

  private EglBase egl;
  private PeerConnectionFactory factory;
  private VideoSource source;
  private VideoTrack track;
  private SurfaceTextureHelper texture;
  private ScreenCapturerAndroid capture;
  private CastQuality quality;
  /**
   * width, height and fps hold the encoded format last applied through setFormat, while rawWidth
   * and rawHeight hold the captured surface size from resize, which is the input coordinate space.
   */
  private int width;
  private int height;
  private int fps;
  private int rawWidth;
  private int rawHeight;
  /**
   * Stays false until startCapture has run, so setFormat calls made before that only adapt the
   * source and store the format, without calling changeCaptureFormat.
   */
  private boolean capturing;
  private CastDirectory directory;
  private CastConnections peers;
  private GuestCastRoom guest;
  /**
   * Guards unregisterReceiver, which would throw for a receiver that was never registered, such as
   * after an early setup failure.
   */
  private boolean registered;
  /**
   * Set at the start of release and never cleared; callbacks and state updates check it to ignore
   * work that arrives during or after teardown.
   */
  private boolean closing;
  private int geometry;
  /**
   * Set only on direct starts on API 34 or later, and only when PhoneInputService accepts the
   * requested target; while null, controlEnabled is false.
   */
  String controlApp;
  CastInput input;

  /**
   * Returns the captured surface size, not the scaled stream size; both are 0 until resize has
   * run.
   */
  Point controlSize() {
    return new Point(rawWidth, rawHeight);
  }

  /**
   * Input is offered only while the visible capture covers the whole screen.
   */
  boolean fullControlDisplay(int surfaceW, int surfaceH) {
    // Example: with a capture of 1080x2400 and a screen of 1080x2400 the result is true. With a
    // capture of 1080x1800 of the same screen, the raw size check fails and the result is false.
    if (!active || closing || guest != null || !contentVisible
        || surfaceW <= 0 || surfaceH <= 0
        || rawWidth != surfaceW || rawHeight != surfaceH) {
      return false;
    }
    Point screen = screenSize();
    return screen.x == surfaceW && screen.y == surfaceH;
  }

  boolean canAdvertiseInput() {
    // Passes the stored raw size as the surface, so this reduces to whether control is enabled and
    // the capture matches the full screen.
    return controlEnabled() && fullControlDisplay(rawWidth, rawHeight);
  }

  boolean controlEnabled() {
    // The lock state is read live on each call, so locking the phone withdraws control at the next
    // check; guest sessions never enable control.
    return active && !closing && guest == null
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        && controlApp != null
        && PhoneInputService.current != null
        && !getSystemService(KeyguardManager.class).isKeyguardLocked();
  }

  /**
   * Next geometry generation; wraps back to 1 after Integer.MAX_VALUE.
   */
  int nextGeometry() {
    // Starting from 0, the first call returns 1, and a call at Integer.MAX_VALUE returns 1, so
    // returned values stay within 1..MAX_VALUE.
    geometry = geometry < Integer.MAX_VALUE ? geometry + 1 : 1;
    return geometry;
  }

  void offerInput(CastInput pending) {
    // Only one input can be held at a time. A refused offer is ended here, so the caller does not
    // have to end it itself.
    if (!canAdvertiseInput() || input != null) {
      pending.end();
      return;
    }
    input = pending;
    inputChanged();
  }

  /**
   * Does not null the field; input is cleared only when clearInput is called with the same
   * instance.
   */
  void endInput() {
    if (input != null) {
      input.end();
    }
  }

  void refreshInput() {
    if (peers != null) {
      peers.controlChanged();
    }
  }

  void clearInput(CastInput ended) {
    // Compares by identity, so an end reported by an older input cannot clear a newer one.
    if (input == ended) {
      input = null;
      inputChanged();
    }
  }

  void inputChanged() {
    // Notifying after release would post a notification again under the id that stopForeground
    // removed.
    if (!active || closing) {
      return;
    }
    getSystemService(NotificationManager.class)
        .notify(NOTIFICATION, notice());
  }

  String actualQuality() {
    // Returns an empty string before the quality controller exists or after a failed start.
    return quality == null ? "" : quality.actual();
  }

  CastConnections.Request pending() {
    return peers == null ? null : peers.pending();
  }

  boolean canRemember() {
    return peers != null && peers.canRemember();
  }

  void decide(String nonce, boolean allow, boolean remember) {
    if (peers != null) {
      // The remember flag is forwarded unchanged even when allow is forced to false.
      KeyguardManager keyguard = getSystemService(KeyguardManager.class);
      // Re-check at the moment of consent. A lock screen that appears after
      // the request is displayed must not be able to authorize it.
      if (allow && keyguard.isKeyguardLocked()) {
        allow = false;
      }
      peers.decide(nonce, allow, remember);
    }
  }

  void revoke(String device) {
    if (peers != null) {
      peers.revoke(device);
    }
  }

  /**
   * CastConnections calls this when consent state changes. A request pending while the phone is
   * locked is denied without being remembered, and the method returns without updating the text.
   */
  private void consentChanged() {
    if (!active || closing) {
      return;
    }
    CastConnections.Request request = pending();
    if (request != null
        && getSystemService(KeyguardManager.class).isKeyguardLocked()) {
      peers.decide(request.nonce, false, false);
      return;
    }
    // The pending request text takes priority over the watching text, which takes priority over
    // the waiting text.
    setState(request != null ? UiText.t("有新的觀看要求，請點此通知確認。", "New viewing request. Tap to review.") :
        peers.watching() ? UiText.t("其他裝置正在觀看手機螢幕。", "Another device is viewing this phone.") :
        UiText.t("手機正在分享，等待其他裝置連線。", "Sharing. Waiting for another device to connect."));
  }

  @Override
  public int onStartCommand(Intent command, int flags, int startId) {
    // The close-input notification action ends only the input. If no session is active, the
    // service is also stopped so it does not stay alive.
    if (command != null && STOP_INPUT.equals(command.getAction())) {
      endInput();
      if (!active) {
        stopSelf();
      }
      return START_NOT_STICKY;
    }
    // A null intent or any other action, including STOP, ends the whole session.
    if (command == null || !START.equals(command.getAction())) {
      finishSharing(UiText.t("已停止分享。", "Sharing stopped."));
      return START_NOT_STICKY;
    }
    // A repeated START while running or tearing down is ignored instead of building a second
    // pipeline.
    if (active || closing) {
      return START_NOT_STICKY;
    }

    // A guest start never uses the host Google grant, and a direct start
    // never resolves a guest room.
    boolean guestStart = command.hasExtra("guest");
    if (guestStart) {
      guest = GuestCastRoom.claim(command.getStringExtra("guest"));
    }

    DirectGoogleSession.Grant grant = DirectGoogleSession.current();
    Intent result = command.getParcelableExtra("permission");
    // A guest start needs a room that was claimed successfully. A direct start needs a grant whose
    // subject matches the intent's subject and no guest room in progress.
    boolean allowed = guestStart ? guest != null
        : grant != null
            && grant.subject.equals(command.getStringExtra("subject"))
            && GuestCastRoom.current == null;
    if (result == null || !allowed) {
      finishSharing(UiText.t("需要重新登入及選擇畫面。", "Sign in again and choose a screen."));
      return START_NOT_STICKY;
    }
    KeyguardManager keyguard = getSystemService(KeyguardManager.class);
    if (keyguard.isKeyguardLocked()) {
      // Never start from a locked device; require the user to approve it again
      // from an unlocked screen.
      finishSharing(UiText.t("需要重新登入及選擇畫面。", "Sign in again and choose a screen."));
      return START_NOT_STICKY;
    }
    try {
      // A guest start never gets a control target, so guest viewers cannot be offered input.
      String requestedControl = command.getStringExtra("control-app");
      if (!guestStart && Build.VERSION.SDK_INT
          >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
          && PhoneInputService.current != null
          && PhoneInputService.allowedTarget(this, requestedControl)) {
        controlApp = requestedControl;
      }
      NotificationManager manager =
          getSystemService(NotificationManager.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Creating an existing channel is harmless. If the user has disabled it, the thrown
        // exception reaches the RuntimeException catch below, which stops sharing with the
        // permissions message.
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL, UiText.t("手機螢幕分享", "Phone screen sharing"),
            NotificationManager.IMPORTANCE_LOW));
        if (manager.getNotificationChannel(CHANNEL).getImportance()
            == NotificationManager.IMPORTANCE_NONE) {
          throw new IllegalStateException("notification disabled");
        }
      }
      // Set before startForeground so the first notice shows the preparing text.
      description = UiText.t("正在準備螢幕分享…", "Preparing screen sharing…");
      // From Q onward the foreground type must include media projection for capture to be allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION, notice(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      } else {
        startForeground(NOTIFICATION, notice());
      }

      PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
          .builder(getApplicationContext()).createInitializationOptions());
      egl = EglBase.create();
      factory = PeerConnectionFactory.builder()
          .setVideoEncoderFactory(new DefaultVideoEncoderFactory(
              egl.getEglBaseContext(), true, true))
          .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
          .createPeerConnectionFactory();
      // The true argument marks the source as a screencast.
      source = factory.createVideoSource(true);
      texture = SurfaceTextureHelper.create("ZeroX shared screen", egl.getEglBaseContext());
      if (texture == null) {
        throw new IllegalStateException("No capture surface");
      }
      // Each projection callback posts its work to main, so contentVisible, input and the size
      // fields are changed only on the main thread.
      capture = new ScreenCapturerAndroid(result,
          new MediaProjection.Callback() {
            @Override public void onStop() {
              main.post(() -> finishSharing(
                  UiText.t("系統已停止螢幕分享。", "Android stopped screen sharing.")));
            }
            @Override
            public void onCapturedContentResize(int w, int h) {
              // Handle resizes on the main thread.
              main.post(() -> PhoneShareService.this.resize(w, h));
            }
            @Override
            public void onCapturedContentVisibilityChanged(boolean visible) {
              main.post(() -> {
                contentVisible = visible;
                // When captured content becomes hidden, input ends unless it is still opening the
                // selected app; peers are told in both cases so they can re-check control.
                if (!visible && input != null && !input.openingApp()) {
                  endInput();
                }
                if (peers != null) {
                  peers.controlChanged();
                }
              });
            }
          });
      capture.initialize(texture, getApplicationContext(), source.getCapturerObserver());
      quality = new CastQuality(main, factory, new CastQuality.Capture() {
        @Override public void setFormat(ScreenQuality.Format f) {
          // Example: a change from 720x1600@30 to 720x1600@60 skips changeCaptureFormat, because
          // the size is equal, but still adapts the source output to 60 fps.
          if (closing) {
            // Ignore formats that arrive while capture is tearing down.
            return;
          }
          // Change the capture format only when the size actually differs.
          if (capturing && (PhoneShareService.this.width != f.width
              || PhoneShareService.this.height != f.height)) {
            capture.changeCaptureFormat(f.width, f.height, f.fps);
          }
          source.adaptOutputFormat(f.width, f.height, f.fps);
          width = f.width;
          height = f.height;
          fps = f.fps;
        }
        @Override public long capturedFrames() { return capture.getNumCapturedFrames(); }
        @Override public int refreshHz() {
          // Readings outside [1, 1000) fall back to 60; for example 90.0 gives 90 and 0 gives 60.
          float hz = getSystemService(WindowManager.class).getDefaultDisplay().getRefreshRate();
          return hz >= 1 && hz < 1000 ? Math.round(hz) : 60;
        }
      });
      // startCapture reads width, height and fps as setFormat left them. rawWidth and rawHeight
      // stay 0 here, so control cannot be advertised until a resize reaches resize().
      Point screen = screenSize();
      quality.resize(screen.x, screen.y);
      capture.startCapture(width, height, fps);
      capturing = true;
      track = factory.createVideoTrack("phone-screen", source);
      // From TIRAMISU a runtime receiver takes an export flag; not exported limits it to
      // broadcasts sent by the system.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF),
            Context.RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
      }
      // These are set only after every step above has succeeded, so an exception leaves active
      // false and current null.
      registered = true;
      current = this;
      active = true;

      // Guest sessions skip the directory and consent machinery and stream straight to the claimed
      // room's peer.
      if (guest != null) {
        guest.stopService = () -> finishSharing(
            UiText.t("本次邀請已結束。", "This invitation has ended."));
        guest.description = UiText.t("正在連接受邀帳號…", "Connecting to your guest…");
        guest.connection = new GuestCastPeer(guest, quality, () -> {
          // The connected callback can arrive after teardown began, so it checks closing before
          // changing any text.
          if (!closing) {
            guest.description = UiText.t("已連線。", "Connected.");
            setState(UiText.t("受邀帳號正在觀看，點此查看或停止分享。",
                "Your guest is viewing. Tap to see details or stop sharing."));
          }
        });
        guest.connection.start(factory, track);
        setState(guest.description);
        return START_NOT_STICKY;
      }

      // Random ID for this sharing session.
      String id = Base64.encodeToString(randomBytes(18), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
      String account = grant.subject;
      String deviceId = MobileDeviceIdentity.forAccount(this, account);
      // The supplier runs on each token request; a sign-out or an account switch makes it throw
      // 401 instead of handing over another account's token.
      MobileDriveStore store = new MobileDriveStore(() -> {
        // Refuse the token if the signed-in account is no longer the one that
        // started sharing.
        DirectGoogleSession.Grant current =
            DirectGoogleSession.forDrive(getApplicationContext());
        if (current == null || !account.equals(current.subject)) {
          throw new MobileDriveStore.Failure(401);
        }
        return current.accessToken;
      }, id, deviceId, (Build.MODEL == null ? UiText.t("Android 手機", "Android phone") : Build.MODEL.substring(0, Math.min(Build.MODEL.length(), 80))) + " · Android");
      store.useSharingIdentity(
          MobileDeviceIdentity.code(this),
          MobileDeviceIdentity.owner(this, account));

      // Each listener method checks active and closing, because the directory may report while
      // release is in progress.
      directory = new CastDirectory(id, store, main, new CastDirectory.Listener() {
        @Override public void online() {
          if (active && !closing) {
            setState(peers.watching()
                ? UiText.t("其他裝置正在觀看手機螢幕。", "Another device is viewing this phone.")
                : UiText.t("手機正在分享，同帳號的裝置可要求觀看。", "Sharing. Devices on your account can request to view."));
          }
        }
        @Override public void discover(Map<String, String> names,
                                       Set<String> deleted) {
          if (active && !closing) peers.discover(names, deleted);
        }
        @Override public void receive(String actor, String nonce, String nameCode, JSONObject message) {
          if (active && !closing) peers.receive(actor, nonce, nameCode, message);
        }
        @Override public void failed(boolean conflict) {
          if (active && !closing) {
            finishSharing(conflict
                ? UiText.t("裝置 ID 發生衝突，已停止分享。", "Device ID conflict. Screen sharing stopped.")
                : UiText.t("裝置同步已中斷，螢幕分享已停止。", "Device sync was interrupted. Screen sharing stopped."));
          }
        }
      });
      // peers and controlService are set before directory.start, so directory callbacks that use
      // peers find it in place.
      peers = new CastConnections(id, factory, track, quality, main, directory::send,
          watching -> { if (active && !closing) setState(watching
              ? UiText.t("其他裝置正在觀看手機螢幕。", "Another device is viewing this phone.")
              : UiText.t("手機正在分享，等待其他裝置連線。", "Sharing. Waiting for another device to connect.")); },
          new CastTrust(this, account), this::consentChanged);
      peers.controlService = this;
      directory.start();
    } catch (IOException | NoSuchAlgorithmException error) {
      finishSharing(UiText.t("無法載入本機裝置識別資料，請重新開啟分享。", "Could not load this device’s identity. Restart screen sharing."));
    } catch (RuntimeException | LinkageError error) {
      Log.w("ZeroXShare", "Capture initialization failed", error);
      finishSharing(UiText.t("此裝置無法啟動畫面分享，請確認通知與螢幕分享權限。", "Could not start sharing. Check notification and screen sharing permissions."));
    }
    return START_NOT_STICKY;
  }

  private static byte[] randomBytes(int count) {
    byte[] random = new byte[count];
    new SecureRandom().nextBytes(random);
    return random;
  }

  /**
   * Both branches measure the full display, including system bars, so the result can be compared
   * with a full-screen capture size.
   */
  private Point screenSize() {
    WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Rect bounds = manager.getMaximumWindowMetrics().getBounds();
      return new Point(bounds.width(), bounds.height());
    }
    Point point = new Point();
    manager.getDefaultDisplay().getRealSize(point);
    return point;
  }

  private void resize(int surfaceWidth, int surfaceHeight) {
    // Zero or negative sizes are ignored. Example: a rotation from 1080x2400 to 2400x1080 ends
    // input not in app-opening and stores the new raw size.
    if (closing || quality == null || surfaceWidth <= 0 || surfaceHeight <= 0) {
      return;
    }
    if (rawWidth != surfaceWidth || rawHeight != surfaceHeight) {
      // Old input coordinates no longer apply once the captured size changes.
      if (input != null && !input.openingApp()) {
        endInput();
      }
    }
    rawWidth = surfaceWidth;
    rawHeight = surfaceHeight;
    if (peers != null) {
      peers.controlChanged();
    }
    try {
      // Rescaling that throws ends the session, since the stream would no longer match the
      // capture.
      quality.resize(surfaceWidth, surfaceHeight);
    } catch (RuntimeException error) {
      // Stop rather than keep sharing at a size that no longer matches the capture.
      finishSharing(UiText.t("螢幕尺寸已變更，請重新開始分享。", "The screen size changed. Restart screen sharing."));
    }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // From API 34 the projection reports its own resizes.
    if (active && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      Point screen = screenSize();
      resize(screen.x, screen.y);
    }
  }

  /**
   * Registered only while sharing; turning the screen off always ends the session.
   */
  private final BroadcastReceiver screenOff = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // Stop sharing when the screen turns off.
      finishSharing(UiText.t("手機已鎖定或螢幕已關閉，分享已停止。", "Screen sharing stopped because the phone locked or its screen turned off."));
    }
  };

  private Notification notice() {
    // Distinct request codes 1, 2 and 3 keep the open, stop and close-input PendingIntents
    // separate, and the immutable flag is required from S onward.
    PendingIntent open = PendingIntent.getActivity(
        this, 1, new Intent(this,
                guest == null ? PhoneShareActivity.class : GuestCastActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stop = PendingIntent.getService(this, 2,
        new Intent(this, PhoneShareService.class).setAction(STOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    // Shows the notification at once instead of letting the system delay it for a new foreground
    // service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
    String text = description;
    // A pending or active input replaces the status text and adds a second action that ends only
    // the input.
    if (input != null) {
      // A non-null grant means the viewer is controlling; otherwise the viewer is still asking for
      // consent.
      boolean controlling = input.grant != null;
      if (input.openingApp()) {
        text = UiText.t("等待所選 App 開啟。請在手機確認系統提示。", "Waiting for the selected app. Confirm the system prompt on your phone.");
      } else {
        text = UiText.t("「", "“") + input.viewer + UiText.t("」", "”") +
            (controlling ? UiText.t("正在操作所選 App", " is controlling the selected app")
                : UiText.t("要求鍵鼠控制，請點此確認", " requests keyboard and mouse control. Tap to review."));
      }
      PendingIntent closeInput = PendingIntent.getService(this, 3,
          new Intent(this, PhoneShareService.class).setAction(STOP_INPUT),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
          controlling || input.openingApp() ? UiText.t("停止控制", "Stop control") : UiText.t("拒絕控制", "Decline control"),
          closeInput);
    }
    return builder
        .setSmallIcon(android.R.drawable.ic_menu_view)
        .setContentTitle(UiText.t("ZeroX Connect · 正在分享螢幕", "ZeroX Connect · Sharing screen"))
        .setContentText(text)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setContentIntent(open)
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, UiText.t("停止分享", "Stop sharing"), stop)
        .build();
  }

  private void setState(String value) {
    // Skipping equal text avoids reposting the notification for status updates that change
    // nothing.
    if (value.equals(description)) {
      return;
    }
    description = value;
    getSystemService(NotificationManager.class).notify(NOTIFICATION, notice());
  }

  private void finishSharing(String value) {
    // stopSelf runs even when already closing, so a repeated stop request still ends the service.
    if (!closing) {
      release(value);
    }
    stopSelf();
  }

  private void release(String value) {
    // The flags are cleared first so callbacks that fire during teardown see the session as closed
    // and return early.
    closing = true;
    active = false;
    current = null;
    description = value;
    endInput();
    if (quality != null) quality.close();
    if (directory != null) {
      directory.close();
      directory = null;
    }
    if (guest != null) {
      guest.stopService = null;
      guest.end(value);
      guest = null;
    }
    if (registered) {
      unregisterReceiver(screenOff);
      registered = false;
    }
    // Capture stops before peers close, and native objects are disposed in the reverse order of
    // creation, with the factory and EGL context last.
    if (track != null) track.setEnabled(false);
    if (capture != null) {
      try {
        capture.stopCapture();
      } catch (RuntimeException ignored) {
        // Cleanup continues even if stopping the capture fails.
      }
      capture.dispose();
      capture = null;
    }
    if (peers != null) peers.close();
    if (track != null) track.dispose();
    if (source != null) source.dispose();
    if (texture != null) texture.dispose();
    if (factory != null) factory.dispose();
    if (egl != null) egl.release();
    stopForeground(STOP_FOREGROUND_REMOVE);
  }

  @Override
  public void onDestroy() {
    // Covers a destroy that did not come through finishSharing, so native resources and the
    // receiver are still released.
    if (!closing) {
      release(UiText.t("已停止分享。", "Sharing stopped."));
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The service does not allow binding; clients drive it with start intents.
    return null;
  }
}
