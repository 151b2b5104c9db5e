package app.zerox.connect;

import android.content.Context;

import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** The person's side of the shared-service stand-in: its browser forms, and a phone signed in. */
final class SharedService {
  static final URI ORIGIN = URI.create("https://localhost:8443");

  private SharedService() {}

  /** Sends a form to the stand-in as a browser would; fields come as name, value pairs. */
  static int post(String path, String... fields) throws Exception {
    StringBuilder form = new StringBuilder();
    for (int index = 0; index < fields.length; index += 2) {
      form.append(index == 0 ? "" : "&").append(fields[index]).append('=')
          .append(URLEncoder.encode(fields[index + 1], StandardCharsets.UTF_8));
    }
    HttpsURLConnection connection = (HttpsURLConnection) ORIGIN.resolve(path).toURL().openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream output = connection.getOutputStream()) {
      output.write(form.toString().getBytes(StandardCharsets.UTF_8));
    }
    return connection.getResponseCode();
  }

  /**
   * Signs in through the service as the phone's flow does, approving in the browser form, and
   * stores the session in the vault as ConnectActivity does. Returns the session's token.
   */
  static String signIn(Context context, String email) throws Exception {
    String verifier = HubClient.verifier();
    JSONObject start = HubClient.call(ORIGIN, "/android/login/start", null,
        new JSONObject().put("challenge", HubClient.challenge(verifier)));
    post(start.getString("browserPath"), "code", start.getString("userCode"), "email", email);
    String token = HubClient.call(ORIGIN, "/android/login/finish", null, new JSONObject()
        .put("requestId", start.getString("requestId")).put("verifier", verifier)).getString("token");
    AccountVault vault = new AccountVault(context);
    vault.configure(ORIGIN);
    vault.useHub(true);
    vault.write(ORIGIN, "session", new JSONObject().put("email", email).put("token", token));
    return token;
  }
}
