/*
 * Tests Google sign-in through DirectGoogleSession and the Drive app folder it opens. The tests
 * cover the account chooser's answers, the refusal of grants that name another account or lack
 * scopes, and the restoring of a remembered account from AccountVault. They also cover sign-out
 * and its token revocation. The last test builds three MobileDriveStore instances from Identity
 * tokens, two on one account and one on another, and checks that device lists, reads and device-ID
 * claims stay within each account. unique() adds nanoTime to every address, so each test uses its
 * own accounts.
 */
package app.zerox.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in with Google sync, the checks on its grant, and the account's Drive app folder. */
@RunWith(RobolectricTestRunner.class)
public final class GoogleSignInTest {
  /**
   * Scope for the app data folder; it is the only scope store() asks for.
   */
  private static final String DRIVE = "https://www.googleapis.com/auth/drive.appdata";
  /**
   * The full scope set a grant must carry to be accepted.
   */
  private static final String[] SCOPES = {"openid", "https://www.googleapis.com/auth/userinfo.email", DRIVE};

  @Test
  public void signInWithGoogleOpensTheAccountsDevices() throws Exception {
    Activity connect = AppStart.launch();
    String email = unique("ann");
    choose(connect, email, "com.google");
    ShadowActivity screen = shadowOf(connect);
    TestSupport.await(() -> screen.peekNextStartedActivity() != null);
    // The first activity started after sign-in is the device page.
    assertEquals(MobileDriveActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    assertEquals(email, text(connect, R.id.account_status));
  }

  @Test
  public void chooserAnswersOtherThanAGoogleAccountAreRefused() throws Exception {
    Activity connect = AppStart.launch();
    choose(connect, "ann@example.com", "com.example.mail");
    // UiText.t picks the Chinese or English text for the selected language, so the check holds in
    // either.
    assertEquals(UiText.t("請選擇手機上的 Google 帳號。", "Choose a Google Account on this phone."), text(connect, R.id.account_status));
    connect.findViewById(R.id.sign_in).performClick();
    ShadowActivity screen = shadowOf(connect);
    // Canceling the chooser leaves the status at Sign-in canceled, starts no other screen and
    // remembers no account.
    screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertEquals(UiText.t("已取消登入。", "Sign-in canceled."), text(connect, R.id.account_status));
    assertNull(screen.peekNextStartedActivity());
    assertNull(DirectGoogleSession.remembered(connect));
  }

  @Test
  public void rememberedAccountIsVerifiedAgainUntilSignOut() throws Exception {
    Activity first = AppStart.launch();
    String email = unique("ben");
    DirectGoogleSession.Grant grant = DirectGoogleSession.signIn(first, email, null);
    // Dropping the cached grant leaves the sealed account record as the only memory of it.
    DirectGoogleSession.invalidate(first, grant.accessToken);
    Activity connect = AppStart.launch();
    TestSupport.await(() -> email.equals(text(connect, R.id.account_status)));
    // The session is restored from the vault with a token, and its subject matches the first
    // grant.
    String token = DirectGoogleSession.current().accessToken;
    assertEquals(grant.subject, DirectGoogleSession.current().subject);

    connect.findViewById(R.id.settings).performClick();
    // In the settings dialog the neutral button leads to sign-out and the positive button confirms
    // it.
    click(AlertDialog.BUTTON_NEUTRAL);
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals(UiText.t("已登出。", "Signed out."), text(connect, R.id.account_status));
    assertNull(DirectGoogleSession.current());
    assertNull(DirectGoogleSession.remembered(connect));
    // Signing out also revokes the token at Google.
    TestSupport.await(() -> userinfo(token) == 401);
  }

  @Test
  public void grantsThatDoNotProveTheChosenAccountAreRefused() throws Exception {
    Activity connect = AppStart.launch();
    String ann = unique("ann"), eve = unique("eve");
    assertThrows(DirectGoogleSession.Interaction.class,
        () -> DirectGoogleSession.finish(connect, ann, consent(token(eve, SCOPES), SCOPES)));
    assertThrows(DirectGoogleSession.Interaction.class,
        () -> DirectGoogleSession.finish(connect, ann, consent(token(ann, "openid"), "openid")));
    Exception unknown = assertThrows(Exception.class,
        () -> DirectGoogleSession.finish(connect, ann, consent("ya29.revoked-or-made-up", SCOPES)));
    assertEquals(UiText.t("Google 回覆 ", "Google response ") + 401, unknown.getMessage());
    assertNull(DirectGoogleSession.remembered(connect));

    // A remembered account whose Google subject has changed is not restored.
    DirectGoogleSession.clear(connect);
    // The record under the Google issuer and direct_account names ann with a subject that her
    // Google account will not report.
    new AccountVault(connect).write(URI.create("https://accounts.google.com"), "direct_account",
        new JSONObject().put("account", ann).put("sub", "1234567890"));
    Activity restored = AppStart.launch();
    TestSupport.await(() -> text(restored, R.id.account_status).equals(UiText.t(
        "請選擇與另一台裝置相同的帳號，並允許同步應用程式資料。",
        "Choose the account used on your other device and allow app data sync.")));
    assertNull(DirectGoogleSession.current());
  }

  @Test
  public void phonesOnOneAccountShareDevicesAndOneDeviceIdHasOneOwner() throws Exception {
    TestSupport.host();
    String ann = unique("ann"), eve = unique("eve");
    // letter.repeat gives each store a 24-character peer ID and a 64-character second argument,
    // for example "a" times 24 for the phone.
    MobileDriveStore phone = store(ann, "a"), tablet = store(ann, "b"), stranger = store(eve, "c");
    tablet.publish(3, new JSONArray().put(new JSONObject().put("type", "hello")));
    stranger.publish(1, new JSONArray());
    phone.publish(0, new JSONArray());
    JSONArray files = phone.devices().getJSONArray("files");
    Set<String> peers = new HashSet<>();
    for (int i = 0; i < files.length(); i++) peers.add(files.getJSONObject(i).getJSONObject("appProperties").getString("zxPeer"));
    // The phone sees the two devices on its account but not eve's stranger.
    assertEquals(Set.of("a".repeat(24), "b".repeat(24)), peers);
    assertEquals("hello", phone.read("b".repeat(24)).getJSONArray("messages").getJSONObject(0).getString("type"));
    // The stranger's outbox is in another account's folder, so reading it from ann's store gives
    // 404.
    assertEquals(404, assertThrows(MobileDriveStore.Failure.class, () -> phone.read("c".repeat(24))).status);

    phone.useSharingIdentity("123456789", "a".repeat(64));
    phone.verifySharingIdentity();
    tablet.useSharingIdentity("123456789", "b".repeat(64));
    // The phone claimed 123456789 first, so a second owner for that ID on the same account gets
    // 409.
    assertEquals(409, assertThrows(MobileDriveStore.Failure.class, tablet::verifySharingIdentity).status);
    // Another account's app folder holds claims of its own.
    stranger.useSharingIdentity("123456789", "c".repeat(64));
    stranger.verifySharingIdentity();
  }

  private static String unique(String name) {
    return name + System.nanoTime() + "@example.com";
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** Taps Sign in and answers the account chooser as Android does. */
  private static void choose(Activity connect, String account, String type) {
    connect.findViewById(R.id.sign_in).performClick();
    ShadowActivity screen = shadowOf(connect);
    Intent chooser = screen.getNextStartedActivity();
    // The chooser must offer only Google accounts.
    assertArrayEquals(new String[] {"com.google"}, chooser.getStringArrayExtra("allowableAccountTypes"));
    screen.receiveResult(chooser, Activity.RESULT_OK,
        new Intent().putExtra("authAccount", account).putExtra("accountType", type));
  }

  private static void click(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    // Running the main looper lets the dialog's click handlers finish before the next step.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A token that the phone's Google sign-in service grants for the account. */
  private static String token(String email, String... scopes) throws Exception {
    // Blocks for up to 30 seconds for the authorization result.
    return Tasks.await(Identity.getAuthorizationClient(RuntimeEnvironment.getApplication())
        .authorize(AuthorizationRequest.builder().setAccount(new Account(email, "com.google"))
            .setRequestedScopes(Arrays.stream(scopes).map(Scope::new).collect(Collectors.toList())).build()),
        30, TimeUnit.SECONDS).getAccessToken();
  }

  /** The result that Google's consent screen returns. */
  private static Intent consent(String token, String... scopes) {
    // Carries the extras that DirectGoogleSession.finish reads: the token and the granted scopes.
    return new Intent().putExtra("access_token", token)
        .putStringArrayListExtra("granted_scopes", new ArrayList<>(Arrays.asList(scopes)));
  }

  private static MobileDriveStore store(String email, String letter) throws Exception {
    String token = token(email, DRIVE);
    // The token is fetched once and the supplier returns that same value on every call.
    return new MobileDriveStore(() -> token, letter.repeat(24), letter.repeat(64), "Phone " + letter);
  }

  private static int userinfo(String token) {
    try {
      HttpURLConnection request = (HttpURLConnection) new URL("https://openidconnect.googleapis.com/v1/userinfo").openConnection();
      request.setRequestProperty("Authorization", "Bearer " + token);
      // Only the status code is read. Any exception becomes an AssertionError, so a failure inside
      // await stops the test.
      return request.getResponseCode();
    } catch (Exception failure) {
      throw new AssertionError(failure);
    }
  }
}
