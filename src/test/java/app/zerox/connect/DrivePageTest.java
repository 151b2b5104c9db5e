/*
 * Tests MobileDriveActivity, which hosts the device page in a WebView. The first test signs in,
 * connects by device ID and opens the page. It then fetches the page's files through the
 * WebViewClient's request interception, checks them against the assets, and calls the ZeroXAndroid
 * bridge ops directly, reading each reply from the last script the activity evaluated. A second
 * MobileDriveStore on the same token plays a sharing phone to check that list, claims, read and
 * write reflect Drive. A separate test checks a signature made in the page against CastTrust.
 */
package app.zerox.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The device page's host: its files served from assets/drive and its bridge ops answered from Drive. */
@RunWith(RobolectricTestRunner.class)
public final class DrivePageTest {
  /**
   * Prefix of the URLs the client intercepts; get() appends a file name to it.
   */
  private static final String BASE = "https://appassets.androidplatform.net/drive/";
  private WebView web;
  private ShadowWebView shadow;
  private MobileDriveActivity.LocalBridge bridge;
  /**
   * Numbers each bridge call, so call() can match the reply carrying the same number.
   */
  private int calls;

  @Test
  public void signedInConnectOpensThePageAndItsBridgeAnswersFromDrive() throws Exception {
    Activity connect = AppStart.launch();
    connect.findViewById(R.id.sign_in).performClick();
    ShadowActivity screen = shadowOf(connect);
    // Returns a Google account to the sign-in request, as the account chooser would.
    screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
        .putExtra("authAccount", "page" + System.nanoTime() + "@example.com").putExtra("accountType", "com.google"));
    // Signed in, the app opens the page by itself once; the chooser is the other started screen.
    TestSupport.await(() -> { Intent next = screen.getNextStartedActivity(); return next != null && next.hasExtra("deviceId"); });
    ((EditText) connect.findViewById(R.id.device_id)).setText("482913570");
    connect.findViewById(R.id.connect_id).performClick();
    // The Intent started by the connect button opens the page activity.
    Activity page = Robolectric.buildActivity(MobileDriveActivity.class, screen.getNextStartedActivity()).setup().get();
    // The WebView is expected to be the first child of the content view.
    web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    shadow = shadowOf(web);

    String index = new String(get("index.html"), StandardCharsets.UTF_8);
    // The served index.html must equal the source asset, read relative to the module directory,
    // character for character.
    assertEquals(Files.readString(Path.of("src/main/assets/drive/index.html")), index);
    Matcher scripts = Pattern.compile("<script src=\"([^\"]+)\"").matcher(index);
    while (scripts.find()) get(scripts.group(1));

    // A phone of the same account shares its screen under its claimed ID and has a message here.
    bridge = (MobileDriveActivity.LocalBridge) shadow.getJavascriptInterface("ZeroXAndroid");
    // The start reply supplies the page's own peer, the device ID it was opened with, and ownCode.
    JSONObject start = call("start", "{}");
    // The phone uses the page's token, so it writes into the same account's app folder.
    String token = DirectGoogleSession.current().accessToken, phonePeer = "p".repeat(24);
    MobileDriveStore phone = new MobileDriveStore(() -> token, phonePeer, "b".repeat(32), "Pixel 8 · Android");
    phone.useSharingIdentity("482913570", "a".repeat(64));
    // The message is addressed to the page's peer, which is why read returns it below.
    phone.publish(1, new JSONArray().put(new JSONObject().put("n", 1).put("to", start.getString("peer"))), true);
    assertEquals("482913570", start.getString("deviceId"));
    assertEquals(MobileDeviceIdentity.code(page), start.getString("ownCode"));

    // The account is new for this run, so only the page's and the phone's presence files are
    // expected.
    assertEquals(2, call("list", "{}").getJSONArray("files").length());
    assertEquals("[\"" + "a".repeat(64) + "\"]",
        call("claims", "{\"code\":\"482913570\"}").getJSONArray("owners").toString());
    assertEquals(1, call("read", "{\"peer\":\"" + phonePeer + "\"}").getJSONArray("messages").length());
    // The page writes message 1. The phone refreshes its device list and then reads sequence 1
    // from the page's peer.
    call("write", "{\"sequence\":1,\"messages\":[{\"n\":1}]}");
    phone.devices();
    assertEquals(1, phone.read(start.getString("peer")).getLong("sequence"));
  }

  /** A key and request signature that the page's viewer-trust.js made with WebCrypto. */
  @Test
  public void pageSignaturesPassCastTrust() throws Exception {
    // These fixed values are all part of the signed statement, so each must match what the page
    // signed; changing any one makes verification fail.
    String sid = "0123456789abcdef".repeat(2), nonce = "fedcba9876543210".repeat(2);
    assertTrue(CastTrust.verifies(CastTrust.key("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE--_nvaKStO2gdtrMVsjHB8dcrbRnkCy"
        + "NJpzpW3o9wR67gGNJxMkZEyMTQjvlFNPloeB048r9jkPc0QlzsQ1ZOg"), sid, "viewer-peer_____________",
        "phone-peer______________", nonce, "request", "uo1xR8G4e5T7DswdOlruGIqtfm_JuqUXT0ap2OCGricLNMsZs_F1"
        + "DJxZ98wNl7ghoFeqFAW8POP7N3QrXtzFeg"));
  }

  private byte[] get(String name) throws Exception {
    // Calls shouldInterceptRequest directly with a minimal GET request, so the file comes from the
    // client and not from the network.
    WebResourceResponse response = shadow.getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(BASE + name); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
    // The file name is the assertion message, so a failing file is named.
    assertEquals(name, 200, response.getStatusCode());
    return response.getData().readAllBytes();
  }

  /** Calls an op as the page does and waits for the reply that the activity evaluates in it. */
  private JSONObject call(String op, String payload) throws Exception {
    bridge.call(++calls, op, payload);
    // Replies take the form window.ZeroXReply(id,200,<string literal>). Because the prefix
    // includes status 200, an error reply never matches and the wait runs out.
    String prefix = "window.ZeroXReply(" + calls + ",200,";
    TestSupport.await(() -> String.valueOf(shadow.getLastEvaluatedJavascript()).startsWith(prefix));
    String reply = shadow.getLastEvaluatedJavascript();
    // Drops the prefix and the final closing parenthesis, then nextValue reads the string literal.
    // For example "{\"files\":[]}" yields {"files":[]}, which is parsed as the reply object.
    return new JSONObject((String) new JSONTokener(reply.substring(prefix.length(), reply.length() - 1)).nextValue());
  }
}
