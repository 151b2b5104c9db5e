// Stand-in for Google Play services' Identity (com.google.android.gms:play-services-auth): the
// phone's Google sign-in service, which Play services is and these registries do not serve. It
// grants the requested scopes for the request's account without a consent screen: the token comes
// from the Google stand-in server (stubs/standins/GoogleServer.java) at
// https://www.googleapis.com/oauth2/v4/token, which remembers its account and scopes, and
// clearToken revokes it there. All network work runs on a background thread of its own.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class Identity {
  private static final String OAUTH = "https://www.googleapis.com/oauth2/v4/";
  private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
    Thread thread = new Thread(task, "Google sign-in");
    thread.setDaemon(true);
    return thread;
  });
  private static final AuthorizationClient CLIENT = new AuthorizationClient() {
    @Override public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
      return Tasks.call(BACKGROUND, () -> {
        List<String> scopes = new ArrayList<>();
        for (Scope scope : request.getRequestedScopes()) scopes.add(scope.getScopeUri());
        JSONObject grant = new JSONObject(post("token", "account=" + encode(request.getAccount().name)
            + "&scope=" + encode(String.join(" ", scopes))));
        return new AuthorizationResult(grant.getString("access_token"),
            Arrays.asList(grant.getString("scope").split(" ")));
      });
    }

    /** The consent screen's result intent carries the extras access_token and granted_scopes. */
    @Override public AuthorizationResult getAuthorizationResultFromIntent(Intent intent) {
      List<String> scopes = intent.getStringArrayListExtra("granted_scopes");
      return new AuthorizationResult(intent.getStringExtra("access_token"),
          scopes == null ? new ArrayList<>() : scopes);
    }

    @Override public Task<Void> clearToken(ClearTokenRequest request) {
      return Tasks.call(BACKGROUND, () -> {
        post("revoke", "token=" + encode(request.getToken()));
        return null;
      });
    }
  };

  private Identity() {}

  public static AuthorizationClient getAuthorizationClient(Activity activity) {
    return CLIENT;
  }

  public static AuthorizationClient getAuthorizationClient(Context context) {
    return CLIENT;
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static String post(String route, String form) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(OAUTH + route).openConnection();
    try {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(form.getBytes(StandardCharsets.UTF_8));
      }
      if (connection.getResponseCode() != 200) {
        throw new IOException("Google sign-in answered " + connection.getResponseCode());
      }
      try (InputStream input = connection.getInputStream()) {
        return new String(input.readAllBytes(), StandardCharsets.UTF_8);
      }
    } finally {
      connection.disconnect();
    }
  }
}
