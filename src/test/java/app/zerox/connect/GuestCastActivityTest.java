/*
 * Tests GuestCastActivity's invitation flow against the SharedService routes. The owner signs in
 * and opens the screen, which shows a 24-character hex code. The test then acts as the guest by
 * posting JSON to /viewer/join, /viewer/offer and /viewer/answer. Approval opens Android's capture
 * prompt. Accepting it starts PhoneShareService, after which the guest answers the phone's offer
 * with a real PeerConnection; canceling it ends the invitation. The screen texts are checked in
 * Chinese.
 */
package app.zerox.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * The invitation screen against the shared-service stand-in: the phone's owner is signed in, and
 * the test takes the invited person's side through the stand-in's plain routes.
 */
@RunWith(RobolectricTestRunner.class)
public final class GuestCastActivityTest {
  /**
   * The address the guest joins with; the approval prompt shows it.
   */
  private static final String GUEST = "guest@example.net";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by approved() and sent with every guest request.
   */
  private String code;

  @After public void tearDown() {
    // Rooms and the sharing flag are static and would outlive this test's application.
    if (GuestCastRoom.current != null) GuestCastRoom.current.end("");
    PhoneShareService.active = false;
  }

  @Test public void guestViewsAfterApprovalUntilStopped() throws Exception {
    Activity screen = approved();
    ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
    // An OK result with an empty Intent accepts the capture, which should start PhoneShareService.
    shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent());
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(PhoneShareService.START, start.getAction());
    // Robolectric only records started services, so the test builds and runs the service from the
    // recorded Intent.
    Robolectric.buildService(PhoneShareService.class, start).create().startCommand(0, 1);
    assertTrue(PhoneShareService.active);

    // The guest answers the offer the phone left on the service.
    TestSupport.await(() -> !offer().isNull("sdp"));
    PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    // The guest's side needs none of the observer's calls.
    PeerConnection viewer = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()),
        (PeerConnection.Observer) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { PeerConnection.Observer.class }, (proxy, method, arguments) -> null));
    // Sets the remote offer, then creates the answer once that succeeds, then sets the answer as
    // the local description, which starts ICE gathering.
    viewer.setRemoteDescription(new Sdp(() -> viewer.createAnswer(new Sdp(description ->
        viewer.setLocalDescription(new Sdp(() -> {}), description)), new MediaConstraints())),
        new SessionDescription(SessionDescription.Type.OFFER, offer().getString("sdp")));
    // Waits for gathering to finish, so the posted answer carries every candidate.
    TestSupport.await(() -> viewer.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE);
    post("/viewer/answer", guest().put("sdp", viewer.getLocalDescription().description));

    NotificationManager notices = app.getSystemService(NotificationManager.class);
    TestSupport.await(() -> shadowOf(notices).getAllNotifications().stream().anyMatch(notice -> "受邀帳號正在觀看，點此查看或停止分享。"
        .equals(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    TestSupport.await(() -> AppStart.screen(screen).contains("已連線。"));

    click(screen, "停止分享");
    String shown = AppStart.screen(screen);
    assertTrue(shown, shown.contains("你已停止本次邀請。\n(建立新的邀請)"));
    // Stopping clears both the sharing flag and the room.
    assertTrue(!PhoneShareService.active && GuestCastRoom.current == null);
  }

  @Test public void canceledCaptureEndsTheInvitation() throws Exception {
    Activity screen = approved();
    ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
    shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
    assertTrue(AppStart.screen(screen).contains("已取消螢幕分享，本次邀請已結束。\n(建立新的邀請)"));
    // After a canceled capture no service is started and the room is gone.
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(GuestCastRoom.current);
  }

  @Test public void createIsRefusedWithoutServiceOrWhileSharing() throws Exception {
    TestSupport.host();
    Activity screen = Robolectric.buildActivity(GuestCastActivity.class).setup().get();
    // Without a SharedService sign-in the screen offers only the create button and the sign-in
    // notice.
    assertTrue(AppStart.screen(screen).contains("請先登入共用服務再建立邀請。\n(建立新的邀請)"));
    SharedService.signIn(app, "owner@example.com");
    // With the sharing flag set, creating an invitation is refused and no room is made.
    PhoneShareService.active = true;
    click(screen, "建立新的邀請");
    assertTrue(AppStart.screen(screen).contains("手機螢幕正在分享，請先停止分享再建立邀請。\n(建立新的邀請)"));
    assertNull(GuestCastRoom.current);
  }

  /**
   * Signs in, opens the screen from the sign-in screen's guest share button, lets the guest join
   * and approves them; returns with Android's capture prompt open.
   */
  private Activity approved() throws Exception {
    TestSupport.host();
    SharedService.signIn(app, "owner@example.com");
    // Granted so that the service's notification is posted and can be checked.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Activity connect = AppStart.launch();
    View share = connect.findViewById(R.id.guest_share);
    // The guest share button is shown only after a wait, so the test waits for it before tapping.
    TestSupport.await(() -> share.getVisibility() == View.VISIBLE);
    share.performClick();
    Intent open = shadowOf(connect).getNextStartedActivity();
    // Robolectric lists that start among the starts for a result too; only the capture prompt may
    // be left there.
    shadowOf(connect).clearNextStartedActivities();
    Activity screen = Robolectric.buildActivity(GuestCastActivity.class, open).setup().get();
    // The code is a whole line of exactly 24 lowercase hex digits; (?m) lets ^ and $ match at each
    // line of the screen text.
    Pattern shownCode = Pattern.compile("(?m)^[0-9a-f]{24}$");
    TestSupport.await(() -> shownCode.matcher(AppStart.screen(screen)).find());
    Matcher found = shownCode.matcher(AppStart.screen(screen));
    found.find();
    code = found.group();
    post("/viewer/join", guest());
    TestSupport.await(() -> AppStart.screen(screen).contains("觀看帳號：" + GUEST + "\n(接受觀看)\n(拒絕)"));
    click(screen, "接受觀看");
    // Accepting the guest opens the capture prompt as a start for a result.
    TestSupport.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
    return screen;
  }

  private JSONObject offer() {
    // Wraps every failure as an AssertionError, so offer() can be used inside an await lambda.
    try { return new JSONObject(post("/viewer/offer", guest())); }
    catch (Exception error) { throw new AssertionError(error); }
  }

  private JSONObject guest() throws Exception {
    return new JSONObject().put("code", code).put("email", GUEST);
  }

  private static String post(String path, JSONObject body) throws IOException {
    // The path is resolved against SharedService.ORIGIN, and the cast requires that origin to be
    // https.
    HttpsURLConnection connection = (HttpsURLConnection) SharedService.ORIGIN.resolve(path).toURL().openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
    // Any status of 300 or more throws with the path and the status, for example "/viewer/join
    // 404".
    if (connection.getResponseCode() >= 300) throw new IOException(path + " " + connection.getResponseCode());
    return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void click(Activity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case.
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    // Clicks the first match; if nothing matched, get(0) throws.
    found.get(0).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Each instance has either a create callback or a set callback and the other is null, so one
   * instance serves one kind of call. Any create or set failure throws an AssertionError.
   */
  private static final class Sdp implements SdpObserver {
    interface Created { void accept(SessionDescription description); }
    private final Created created;
    private final Runnable set;
    Sdp(Created created) { this.created = created; this.set = null; }
    Sdp(Runnable set) { this.created = null; this.set = set; }
    @Override public void onCreateSuccess(SessionDescription description) { created.accept(description); }
    @Override public void onSetSuccess() { set.run(); }
    @Override public void onCreateFailure(String error) { throw new AssertionError(error); }
    @Override public void onSetFailure(String error) { throw new AssertionError(error); }
  }
}
