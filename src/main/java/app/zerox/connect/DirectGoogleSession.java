/*
 * Obtains a Google access token for a chosen account through the Play services authorization
 * client. It checks the token against the userinfo and Drive appDataFolder endpoints, then keeps
 * the result as a process-wide Grant. Interactive sign-in calls signIn, which may throw Consent
 * for the activity to launch, and then calls finish with the returned intent. forDrive reuses a
 * recent grant or reauthorizes silently from the account remembered in AccountVault. grant and
 * epoch are guarded by the class lock, and clear bumps epoch so a validation already in flight
 * cannot store its result.
 */
package app.zerox.connect;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class DirectGoogleSession {
    private static final URI ISSUER = URI.create("https://accounts.google.com");
    private static final String GOOGLE = "com.google";
    private static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    private static final String USERINFO = "https://openidconnect.googleapis.com/v1/userinfo";
    private static final String APP_DATA = "https://www.googleapis.com/drive/v3/files?spaces=appDataFolder&pageSize=1&fields=kind";

    private static Grant grant;
    /**
     * Only clear increments this. acquire and finish capture it at their start, and validate
     * discards the token if it has changed, so a sign-out during the network checks wins.
     */
    private static int epoch;

    static final class Grant {
        final String accessToken;
        final String subject;
        final String email;
        /**
         * Taken from the monotonic elapsed clock when the grant is built, so forDrive's age check
         * is not affected by wall-clock changes.
         */
        private final long checked = SystemClock.elapsedRealtime();
        private Grant(String accessToken, String subject, String email) {
            this.accessToken = accessToken;
            this.subject = subject;
            this.email = email;
        }
    }

    /**
     * Carries the consent screen that only an interactive call can show; the caller launches it
     * and passes the returned intent to finish.
     */
    static final class Consent extends IOException {
        final PendingIntent resolution;
        Consent(PendingIntent resolution) {
            this.resolution = resolution;
        }
    }

    static final class Interaction extends IOException {
        /**
         * Thrown whenever silent authorization cannot go on, with text asking the user to pick the
         * account and authorize again.
         */
        Interaction() { super(UiText.t("請重新選擇 Google 帳號並完成授權。", "Choose your Google Account and complete authorization.")); }
    }

    static Intent chooser() {
        return AccountManager.newChooseAccountIntent(
                null, null, new String[] {GOOGLE}, UiText.t("選擇與 Windows 相同的 Google 帳號", "Choose the Google Account used on your computer"), null, null, null);
    }

    static synchronized Grant current() { return grant; }
    private static synchronized int version() { return epoch; }

    static JSONObject remembered(Context context) throws Exception {
        return new AccountVault(context).read(ISSUER, "direct_account");
    }

    static synchronized void clear(Context context) {
        // clear and validate's final step share the class lock, and epoch is bumped first. A
        // validation in progress therefore either stores its grant before this wipes it, or sees
        // the new epoch and fails.
        epoch++;
        context.stopService(new Intent(context, PhoneShareService.class));
        Grant removed = grant;
        grant = null;
        new AccountVault(context).clear("direct_account");
        if (removed != null) {
            Identity.getAuthorizationClient(context).clearToken(
                    ClearTokenRequest.builder().setToken(removed.accessToken).build());
        }
    }

    static synchronized void invalidate(Context context, String token) {
        // The cache is dropped only when it holds this exact token, so invalidating an older token
        // keeps a newer grant.
        if (grant != null && grant.accessToken.equals(token)) grant = null;
        Identity.getAuthorizationClient(context).clearToken(
                ClearTokenRequest.builder().setToken(token).build());
    }

    static Grant forDrive(Context context) throws Exception {
        if (new AccountVault(context).usesHub()) throw new Interaction();
        Grant cached = current();
        // A grant younger than 240000 ms (four minutes) is returned without any network check.
        if (cached != null && SystemClock.elapsedRealtime() - cached.checked < 240_000) {
            return cached;
        }
        JSONObject account = remembered(context);
        if (account == null) throw new Interaction();
        // Silent reauthorization passes the remembered subject, so validate refuses a token whose
        // userinfo subject differs from the stored one.
        return acquire(context, null, account.getString("account"), account.getString("sub"));
    }

    static Grant signIn(Activity activity, String account, String subject) throws Exception {
        return acquire(activity, activity, account, subject);
    }

    static Grant finish(Activity activity, String account, Intent data) throws Exception {
        int started = version();
        return validate(activity, Identity.getAuthorizationClient(activity)
                .getAuthorizationResultFromIntent(data), account, null, started);
    }

    private static Grant acquire(
            Context context, Activity interactive, String account, String expectedSubject
    ) throws Exception {
        int started = version();
        if (account == null || account.trim().isEmpty() || account.length() > 320) {
            throw new Interaction();
        }
        Account selected = new Account(account, GOOGLE);
        AuthorizationClient client = interactive == null
                ? Identity.getAuthorizationClient(context)
                : Identity.getAuthorizationClient(interactive);
        AuthorizationRequest request = AuthorizationRequest.builder()
                .setAccount(selected)
                .setRequestedScopes(Arrays.asList(
                        new Scope("openid"), new Scope("https://www.googleapis.com/auth/userinfo.email"), new Scope(DRIVE_SCOPE)))
                .build();
        // There are at most two rounds. A 401 on the first round clears that token so the second
        // authorize call can get a fresh one. A 403 ends with Interaction, and a second 401 or any
        // other status is rethrown.
        for (int attempt = 0; attempt < 2; attempt++) {
            AuthorizationResult authorization = Tasks.await(client.authorize(request), 35, TimeUnit.SECONDS);
            if (authorization.hasResolution()) {
                // A needed resolution becomes Consent only when an Activity can launch it;
                // background calls get Interaction instead.
                if (interactive != null && authorization.getPendingIntent() != null) {
                    throw new Consent(authorization.getPendingIntent());
                }
                throw new Interaction();
            }
            try {
                return validate(context, authorization, account, expectedSubject, started);
            } catch (RejectedToken failure) {
                if (failure.status == 403) throw new Interaction();
                if (failure.status != 401 || attempt != 0) throw failure;
                Tasks.await(client.clearToken(ClearTokenRequest.builder()
                        .setToken(authorization.getAccessToken()).build()), 12, TimeUnit.SECONDS);
            }
        }
        throw new Interaction();
    }

    private static Grant validate(
            Context context, AuthorizationResult authorization, String account, String expectedSubject, int started
    ) throws Exception {
        String token = authorization.getAccessToken();
        // The token is placed in an Authorization header, so line breaks in it are refused. The
        // Drive appdata scope must be among the scopes actually granted.
        if (token == null || token.length() < 8 || token.indexOf('\r') >=0 || token.indexOf('\n') >= 0 || !authorization.getGrantedScopes().contains(DRIVE_SCOPE)) {
            throw new Interaction();
        }
        JSONObject identity = getJson(USERINFO, token);
        String subject = identity.getString("sub");
        String email = identity.getString("email");
        // Userinfo must report a verified email equal to the account, ignoring case. The subject
        // must be 1 to 255 URL-safe characters and must equal expectedSubject when one is given.
        if (!identity.optBoolean("email_verified", false) || !subject.matches("[A-Za-z0-9_-]{1,255}")
                || !email.equalsIgnoreCase(account) || email.length() > 320
                || expectedSubject != null && !subject.equals(expectedSubject)) {
            throw new Interaction();
        }
        // A successful appDataFolder listing returns kind "drive#fileList", which shows the token
        // reaches Drive before it is stored.
        if (!"drive#fileList".equals(getJson(APP_DATA, token).optString("kind"))) throw new Interaction();
        synchronized (DirectGoogleSession.class) {
            // This runs under the same class lock as clear, so storing cannot interleave with a
            // sign-out. A changed epoch, or the vault reporting usesHub, throws away this token.
            if (started != epoch || new AccountVault(context).usesHub()) throw new Interaction();
            JSONObject selected = new JSONObject().put("account", account).put("sub", subject).put("email", email);
            new AccountVault(context).write(ISSUER, "direct_account", selected);
            grant = new Grant(token, subject, email);
            return grant;
        }
    }

    private static final class RejectedToken extends IOException {
        final int status;
        RejectedToken(int status) { super(UiText.t("Google 回覆 ", "Google response ") + status); this.status = status; }
    }

    private static JSONObject getJson(String url, String token) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(12_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            // Any non-200 status becomes RejectedToken carrying the code, which acquire uses to
            // choose between a retry and Interaction.
            if (status != HttpsURLConnection.HTTP_OK) throw new RejectedToken(status);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[1024];
                for (;;) {
                    int read = input.read(chunk);
                    if (read == -1) break;
                    // Responses are capped at 32768 bytes. The check runs before each write, so an
                    // oversized body fails without being buffered whole.
                    if (buffer.size() + read > 32768) throw new IOException(UiText.t("Google 回覆過長", "Google response too large"));
                    buffer.write(chunk, 0, read);
                }
                return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
