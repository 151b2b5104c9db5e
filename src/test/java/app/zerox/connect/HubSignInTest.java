/*
 * Robolectric tests of signing in through a shared service at localhost:8443. They drive the app's
 * settings dialogs and buttons, answer the browser page by posting forms through SharedService,
 * and use TestSupport.await to run the main looper until the screen shows the result. startSignIn
 * sets the service address and returns the approval page the app opened. press clicks a button of
 * the newest dialog and runs the work that click posted, and started waits for the next activity
 * the app asked to start. Besides the sign-in flow, the tests cover a canceled request, a token
 * the service no longer accepts and the address rules of ServiceAddress.origin.
 */
package app.zerox.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public final class HubSignInTest {
  @Test
  public void signsInWithTheSharedServiceAndOpensADevice() throws Exception {
    Activity activity = AppStart.launch();
    TextView code = activity.findViewById(R.id.code_display);
    Uri page = startSignIn(activity);
    // The code on screen is expected to be exactly eight digits, and the same text is posted back
    // with the approval form.
    assertTrue(code.getText().toString().matches("[0-9]{8}"));
    // Approves as a browser would: the path comes from the page the app opened, and 200 means the
    // service took the form.
    assertEquals(200, SharedService.post(page.getPath(),
        "code", code.getText().toString(), "email", "ana@example.com", "action", "confirm"));
    // The card shows only after the app sees the approval, so this waits instead of checking at
    // once.
    TestSupport.await(() -> activity.findViewById(R.id.device_card).getVisibility() == View.VISIBLE);
    TextView status = activity.findViewById(R.id.account_status);
    assertEquals("ana@example.com", status.getText().toString());

    // The device is registered under the same email before its ID is typed, so that connecting can
    // find it.
    SharedService.post("/devices/register", "email", "ana@example.com", "deviceId", "123456789");
    EditText device = activity.findViewById(R.id.device_id);
    device.setText("123456789");
    activity.findViewById(R.id.connect_id).performClick();
    // The link is expected on the service's /android/go/ path with 43 URL-safe characters, the
    // length of 32 bytes in base64 without padding.
    assertTrue(started(activity).getData().toString()
        .matches("https://localhost:8443/android/go/[A-Za-z0-9_-]{43}"));
    // These add a second device for the same account and one for another account, so the directory
    // must list only the account's own two.
    SharedService.post("/devices/register", "email", "ana@example.com", "deviceId", "234567891");
    SharedService.post("/devices/register", "email", "ben@example.com", "deviceId", "345678912");
    activity.findViewById(R.id.directory).performClick();
    // The directory page's body is fetched straight from the URL the app started and read as
    // UTF-8.
    String list = new String(new URL(started(activity).getData().toString()).openStream().readAllBytes(),
        StandardCharsets.UTF_8);
    assertTrue(list, list.contains("123456789") && list.contains("234567891") && !list.contains("345678912"));
    // This ID was never registered, so the status is expected to report that no device or service
    // was found.
    device.setText("987654321");
    activity.findViewById(R.id.connect_id).performClick();
    TestSupport.await(() -> status.getText().toString().startsWith("找不到裝置或服務"));

    // The token is read from the vault before signing out, so that afterwards the test can show
    // the service rejects it.
    String token = new AccountVault(activity).read(SharedService.ORIGIN, "session").getString("token");
    activity.findViewById(R.id.settings).performClick();
    press(AlertDialog.BUTTON_NEUTRAL); // Account & connection
    press(AlertDialog.BUTTON_POSITIVE); // Sign out on this phone
    TestSupport.await(() -> status.getText().toString().equals("已登出。"));
    // After sign-out the old token must fail on /android/session with status 401, which shows the
    // service revoked it and not just the phone.
    HubClient.Failure revoked = assertThrows(HubClient.Failure.class,
        () -> HubClient.call(SharedService.ORIGIN, "/android/session", token, null));
    assertEquals(401, revoked.status);
  }

  @Test
  public void aCanceledSignInRequestEndsPolling() throws Exception {
    Activity activity = AppStart.launch();
    // Cancel is posted to the approval page in place of confirm.
    SharedService.post(startSignIn(activity).getPath(), "action", "cancel");
    // The code display going away marks that the app stopped waiting on the request.
    TestSupport.await(() -> activity.findViewById(R.id.code_display).getVisibility() == View.GONE);
    assertEquals("登入要求已取消或到期，請重新登入。",
        ((TextView) activity.findViewById(R.id.account_status)).getText().toString());
  }

  @Test
  public void aSessionTheServiceNoLongerAcceptsIsDropped() throws Exception {
    // The key store and servers are set up here because the sign-in below runs before the app is
    // launched.
    TestSupport.host();
    String token = SharedService.signIn(RuntimeEnvironment.getApplication(), "ben@example.com");
    // Signed out from elsewhere, so the service revoked the token.
    HubClient.call(SharedService.ORIGIN, "/android/logout", token, new JSONObject());
    Activity activity = AppStart.launch();
    TextView status = activity.findViewById(R.id.account_status);
    // Waits for any status text, then checks that it reports an expired sign-in and that the vault
    // no longer holds the session.
    TestSupport.await(() -> status.getText().length() > 0);
    assertEquals("登入已到期，請重新登入。", status.getText().toString());
    assertNull(new AccountVault(activity).read(SharedService.ORIGIN, "session"));
  }

  @Test
  public void serviceAddressTakesOnlyAnHttpsOrigin() {
    // Expected: surrounding spaces trimmed, scheme and host lowercased and the /app/ path dropped.
    assertEquals("https://localhost:8443", ServiceAddress.origin(" HTTPS://LocalHost:8443/app/ ").toString());
    // The default port 443 is left out of the origin.
    assertEquals("https://hub.example", ServiceAddress.origin("https://hub.example:443/").toString());
    // Each of these must be rejected: plain http, user info, a query, the path /admin and an empty
    // port.
    for (String address : new String[] { "http://localhost:8443", "https://ana@localhost",
        "https://localhost/?next=1", "https://localhost/admin", "https://localhost:" }) {
      assertThrows(address, IllegalArgumentException.class, () -> ServiceAddress.origin(address));
    }
  }

  /**
   * Sets the service in the app's settings dialogs, starts sign-in and opens the browser; returns
   * the page the browser was sent to.
   */
  private static Uri startSignIn(Activity activity) throws Exception {
    activity.findViewById(R.id.settings).performClick();
    press(AlertDialog.BUTTON_NEUTRAL); // Account & connection
    press(AlertDialog.BUTTON_NEUTRAL); // Custom shared service
    AlertDialog service = ShadowAlertDialog.getLatestAlertDialog();
    // The address field is the first child of the custom-service dialog's view.
    EditText address = (EditText) ((ViewGroup) shadowOf(service).getView()).getChildAt(0);
    address.setText("https://localhost:8443");
    press(AlertDialog.BUTTON_POSITIVE);
    // The first click starts the request and brings up the code, and the second, after it shows,
    // opens the browser.
    activity.findViewById(R.id.sign_in).performClick();
    TestSupport.await(() -> activity.findViewById(R.id.code_display).getVisibility() == View.VISIBLE);
    activity.findViewById(R.id.sign_in).performClick();
    Uri page = started(activity).getData();
    assertTrue(page.toString().startsWith("https://localhost:8443/android/approve/"));
    return page;
  }

  private static void press(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    // Idling the main looper runs what the click posted, so the next dialog exists before the next
    // press.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Intent started(Activity activity) throws InterruptedException {
    // A one-element array lets the lambda hand back the intent it found; each poll takes an intent
    // off the queue, so the first non-null one is kept.
    Intent[] next = new Intent[1];
    TestSupport.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
    return next[0];
  }
}
