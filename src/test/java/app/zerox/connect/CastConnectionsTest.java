/*
 * Tests how a sharing phone admits a viewer on the same account, with the test playing the viewer.
 * share() signs in to a new account, starts PhoneShareService and opens PhoneShareActivity. Viewer
 * then talks to the phone through numbered messages in the account's Drive app folder, using
 * MobileDriveStore. Viewer.next polls the phone's outbox for the reply to the current session ID,
 * and Viewer.answer answers the phone's WebRTC offer with a real PeerConnection.
 * PhoneShareService.description and current are static, so the tests wait on them, and the @After
 * hook destroys the service.
 */
package app.zerox.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * A phone shares its screen; another phone on the same account asks to view through the drive
 * stand-in and answers with a stand-in PeerConnection.
 */
@RunWith(RobolectricTestRunner.class)
public final class CastConnectionsTest {
  /**
   * Status text that PhoneShareService.description holds once a viewer's session is live; both
   * tests wait for it.
   */
  private static final String VIEWING = "Another device is viewing this phone.";
  private ServiceController<PhoneShareService> service;

  @After
  public void stopSharing() {
    // service is still null if share() failed before building the service.
    if (service != null) service.destroy();
  }

  @Test
  public void acceptedViewerSeesTheScreen() throws Exception {
    PhoneShareActivity screen = share();
    Viewer viewer = new Viewer();
    viewer.request(viewer.device);
    // The wait needs an exact match, curly quotes and middle dot included, ending in the first
    // eight characters of CastTrust's fingerprint of the viewer's public key.
    String shown = "“Tablet” would like to view your screen · "
        + CastTrust.fingerprint(viewer.device.getPublic()).substring(0, 8);
    TestSupport.await(() -> AppStart.screen(screen).contains(shown));
    find(screen, "Allow viewing").performClick();
    // The offer is sent only after Allow viewing; answering with the key that signed the request
    // lets the session go through.
    viewer.answer(viewer.next("offer").getString("sdp"), viewer.device);
    // channel is set from onDataChannel on a WebRTC thread, so the test waits for it rather than
    // reading it once.
    TestSupport.await(() -> VIEWING.equals(PhoneShareService.description) && viewer.channel != null);
    assertEquals("input", viewer.channel.label());
  }

  @Test
  public void onlyVerifiedApprovedOrTrustedViewersGetIn() throws Exception {
    PhoneShareActivity screen = share();
    Viewer viewer = new Viewer();
    // Signed by another key: the request stays unverified, Accept does nothing, Decline refuses.
    viewer.request(viewer.other);
    TestSupport.await(() -> AppStart.screen(screen).contains("Verifying the device."));
    View accept = find(screen, "Allow viewing");
    // While the request is unverified the button is disabled, so the click that follows must have
    // no effect.
    assertFalse(accept.isEnabled());
    accept.performClick();
    find(screen, "Decline").performClick();
    assertEquals("declined", viewer.next("end").getString("reason"));

    // Accepted and remembered, but the answer is signed by another key: the session fails.
    viewer.request(viewer.device);
    TestSupport.await(() -> AppStart.screen(screen).contains("Add to trusted devices"));
    find(screen, "Add to trusted devices").performClick();
    find(screen, "Allow viewing").performClick();
    viewer.answer(viewer.next("offer").getString("sdp"), viewer.other);
    assertEquals("failed", viewer.next("end").getString("reason"));

    // Now trusted, the device gets its offer without asking; removing its trust ends the viewing.
    viewer.request(viewer.device);
    String offer = viewer.next("offer").getString("sdp");
    // pending() is null because the trusted device got its offer without waiting for approval.
    assertNull(PhoneShareService.current.pending());
    viewer.answer(offer, viewer.device);
    TestSupport.await(() -> VIEWING.equals(PhoneShareService.description));
    find(screen, "Manage trusted devices").performClick();
    // Ticks the first entry in the trusted-device dialog; the positive button then confirms the
    // removal.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("ended", viewer.next("end").getString("reason"));
    // After the trust is removed the service goes back to waiting for a viewer instead of
    // stopping.
    TestSupport.await(() -> "Sharing. Waiting for another device to connect.".equals(PhoneShareService.description));
  }

  /** Signs in to a fresh account, starts sharing as PhoneShareActivity does and opens that screen. */
  private PhoneShareActivity share() throws Exception {
    TestSupport.host();
    Context context = RuntimeEnvironment.getApplication();
    // Selects English, so the button and status texts searched for below are the English ones.
    UiText.select(context, "en");
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    DirectGoogleSession.Grant grant = DirectGoogleSession.signIn(host, "cast" + hex(4) + "@example.com", null);
    // An empty Intent is passed as the permission extra, and the subject ties the service to the
    // signed-in account.
    Intent start = new Intent(context, PhoneShareService.class).setAction(PhoneShareService.START)
        .putExtra("permission", new Intent()).putExtra("subject", grant.subject);
    service = Robolectric.buildService(PhoneShareService.class, start).create().startCommand(0, 1);
    // The Viewer constructor reads the phone's peer from the Drive device list, so callers create
    // it only after this wait.
    TestSupport.await(() -> PhoneShareService.description.startsWith("Sharing. Devices on your account"));
    return Robolectric.buildActivity(PhoneShareActivity.class).setup().get();
  }

  /**
   * Depth-first search that returns the first TextView whose text equals the given string exactly,
   * or null. contentEquals compares contents, so it also works when getText returns a styled
   * CharSequence.
   */
  private static View find(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
    // The instanceof test in the loop condition skips leaf views, which have no children.
    for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
      View found = find(((ViewGroup) view).getChildAt(index), text);
      if (found != null) return found;
    }
    return null;
  }

  private static View find(Activity activity, String text) {
    return find(activity.getWindow().getDecorView(), text);
  }

  private static byte[] random(int count) {
    byte[] bytes = new byte[count];
    new SecureRandom().nextBytes(bytes);
    return bytes;
  }

  private static String hex(int count) {
    StringBuilder text = new StringBuilder();
    // The & 0xff keeps a negative byte in 0..255, so -1 prints as "ff"; hex(n) returns 2n
    // characters.
    for (byte value : random(count)) text.append(String.format("%02x", value & 0xff));
    return text.toString();
  }

  private static String encode(byte[] bytes) {
    // URL-safe Base64 without padding; 18 bytes encode to exactly 24 characters.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /** Another phone on the account: its own presence and outbox on the drive, and a P-256 key. */
  private static final class Viewer implements PeerConnection.Observer {
    /**
     * 18 random bytes give a 24-character peer ID.
     */
    final String peer = encode(random(18));
    /**
     * The token supplier reads the current session on each call, so it uses whatever token share()
     * signed in with.
     */
    final MobileDriveStore drive = new MobileDriveStore(() -> DirectGoogleSession.current().accessToken,
        peer, hex(16), "Tablet");
    /**
     * device is the key the viewer presents in every request; other signs messages that must then
     * fail verification.
     */
    final KeyPair device = keys(), other = keys();
    /**
     * phone is the sharing phone's peer, sid is new for each attempt and nonce for each request.
     */
    String phone, sid, nonce;
    /**
     * sequence counts this viewer's messages, read is the highest phone message number consumed so
     * far, and published is the nanoTime of the last publish.
     */
    long sequence, read, published;
    /**
     * Holds only the latest message; each send replaces the outbox.
     */
    JSONArray outbox;
    PeerConnection pc;
    volatile DataChannel channel;

    Viewer() throws Exception {
      JSONArray files = drive.devices().getJSONArray("files");
      for (int index = 0; index < files.length(); index++) {
        JSONObject props = files.getJSONObject(index).getJSONObject("appProperties");
        // Takes the zxPeer of a device whose appProperties mark zxSharing as "1". If several do,
        // the last one wins; if none does, phone stays null.
        if ("1".equals(props.optString("zxSharing"))) phone = props.getString("zxPeer");
      }
    }

    private static KeyPair keys() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
      } catch (Exception failure) {
        throw new IllegalStateException(failure);
      }
    }

    String sign(KeyPair signer, String statement) throws Exception {
      // The P1363 format gives the raw r and s values instead of DER. The signed bytes are a JSON
      // array of a fixed tag, sid, both peers, nonce and the statement, so any differing field
      // breaks verification.
      Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
      signature.initSign(signer.getPrivate());
      signature.update(new JSONArray().put("zerox-view-v1").put(sid).put(peer).put(phone).put(nonce)
          .put(statement).toString().getBytes(StandardCharsets.UTF_8));
      return encode(signature.sign());
    }

    void send(String type, JSONObject data) throws Exception {
      // The pre-increment makes the first message number 1. The sent field is the drive clock in
      // seconds, with a fraction.
      outbox = new JSONArray().put(new JSONObject().put("n", ++sequence).put("sent", drive.now() / 1000.0)
          .put("to", phone).put("type", type).put("data", data.put("sid", sid)));
      drive.publish(sequence, outbox);
      published = System.nanoTime();
    }

    void request(KeyPair signer) throws Exception {
      // A new sid for each attempt lets next() ignore replies that belong to an earlier attempt.
      sid = hex(16);
      nonce = hex(16);
      send("request", new JSONObject().put("nonce", nonce)
          .put("key", encode(device.getPublic().getEncoded())).put("sig", sign(signer, "request")));
    }

    /** The phone's next message for this attempt, which must be of the given type. */
    JSONObject next(String type) throws Exception {
      // A one-element array, because the lambda cannot assign a local variable.
      JSONObject[] found = new JSONObject[1];
      TestSupport.await(() -> {
        try {
          // The presence is renewed so the phone keeps seeing this viewer.
          if (System.nanoTime() - published > 10_000_000_000L) {
            drive.publish(sequence, outbox);
            published = System.nanoTime();
          }
          drive.devices();
          JSONArray messages = drive.read(phone).getJSONArray("messages");
          for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.getJSONObject(index);
            // Skips messages addressed to other peers and those already seen. read advances even
            // for messages of other sessions, so each message is considered only once.
            if (!peer.equals(message.getString("to")) || message.getLong("n") <= read) continue;
            read = message.getLong("n");
            // If several messages for this session arrive in one poll, the last one is kept.
            if (sid.equals(message.getJSONObject("data").getString("sid"))) found[0] = message;
          }
          return found[0] != null;
        } catch (Exception failure) {
          throw new IllegalStateException(failure);
        }
      });
      // The type is checked only after the wait, so an unexpected message fails here with both
      // types shown.
      assertEquals(type, found[0].getString("type"));
      return found[0].getJSONObject("data");
    }

    void answer(String offer, KeyPair signer) throws Exception {
      // With an empty ICE server list, only local candidates are gathered.
      pc = PeerConnectionFactory.builder().createPeerConnectionFactory()
          .createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), this);
      pc.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.OFFER, offer));
      pc.createAnswer(new Sdp(), new MediaConstraints());
      // onIceCandidate ignores candidates, so the answer waits for gathering to finish and carries
      // every candidate in its SDP.
      TestSupport.await(() -> pc.getLocalDescription() != null
          && pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE);
      String sdp = pc.getLocalDescription().description;
      // The signature covers CastTrust.hash of the answer SDP, not the SDP text itself.
      send("answer", new JSONObject().put("sdp", sdp).put("sig", sign(signer, CastTrust.hash(sdp))));
    }

    private final class Sdp implements SdpObserver {
      /**
       * createAnswer only produces the answer; setting it as the local description here starts ICE
       * gathering.
       */
      @Override public void onCreateSuccess(SessionDescription description) { pc.setLocalDescription(this, description); }
      @Override public void onSetSuccess() {}
      @Override public void onCreateFailure(String error) {}
      @Override public void onSetFailure(String error) {}
    }

    @Override public void onDataChannel(DataChannel opened) { channel = opened; }
    @Override public void onIceCandidate(IceCandidate candidate) {}
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
    @Override public void onAddStream(MediaStream stream) {}
    @Override public void onRemoveStream(MediaStream stream) {}
    @Override public void onRenegotiationNeeded() {}
    @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
    @Override public void onIceConnectionReceivingChange(boolean receiving) {}
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
  }
}
