// Stand-in for Google Play services' AuthorizationClient (com.google.android.gms:play-services-auth).
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public interface AuthorizationClient {
  Task<AuthorizationResult> authorize(AuthorizationRequest request);

  AuthorizationResult getAuthorizationResultFromIntent(Intent intent);

  Task<Void> clearToken(ClearTokenRequest request);
}
