// Stand-in for Google Play services' AuthorizationResult (com.google.android.gms:play-services-auth):
// a granted access token with its scopes. This stand-in grants without a consent screen, so it
// never carries a resolution.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import java.util.List;

public final class AuthorizationResult {
  private final String accessToken;
  private final List<String> grantedScopes;

  AuthorizationResult(String accessToken, List<String> grantedScopes) {
    this.accessToken = accessToken;
    this.grantedScopes = grantedScopes;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public List<String> getGrantedScopes() {
    return grantedScopes;
  }

  public boolean hasResolution() {
    return false;
  }

  public PendingIntent getPendingIntent() {
    return null;
  }
}
