// Stand-in for Google Play services' ClearTokenRequest (com.google.android.gms:play-services-auth):
// the access token to drop.
package com.google.android.gms.auth.api.identity;

public final class ClearTokenRequest {
  private final String token;

  private ClearTokenRequest(String token) {
    this.token = token;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getToken() {
    return token;
  }

  public static final class Builder {
    private String token;

    public Builder setToken(String token) {
      this.token = token;
      return this;
    }

    public ClearTokenRequest build() {
      return new ClearTokenRequest(token);
    }
  }
}
