/*
 * Turns a URL typed by the user into a bare HTTPS origin, or throws IllegalArgumentException with
 * a localized message. A null value fails at trim() before any check runs.
 */
package app.zerox.connect;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class ServiceAddress {
  static URI origin(String value) {
    try {
      // parseServerAuthority makes host and port parse strictly, or throws URISyntaxException,
      // which the catch below turns into the port message.
      URI uri = new URI(value.trim()).parseServerAuthority();
      String host = uri.getHost();
      String path = uri.getRawPath();
      int port = uri.getPort();
      // Accepts only an empty path, "/", "/app" or "/app/". It rejects user info, a query, a
      // fragment, port 0, a port above 65,535 and a bare trailing colon.
      if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null ||
          uri.getRawUserInfo() != null || uri.getRawQuery() != null ||
          uri.getRawFragment() != null || port == 0 || port > 65_535 ||
          uri.getRawAuthority().endsWith(":") ||
          !path.isEmpty() && !path.equals("/") &&
              !path.equals("/app") && !path.equals("/app/")) {
        throw new IllegalArgumentException(
            UiText.t("請輸入完整的 HTTPS 主機網址。", "Enter the full HTTPS host URL.")
        );
      }
      // The host is lower-cased and the default port 443 is dropped. Equal hosts therefore give
      // equal strings, which favorites and saved URLs compare.
      return new URI("https", null, host.toLowerCase(Locale.ROOT),
          port == 443 ? -1 : port, null, null, null);
    } catch (URISyntaxException ignored) {
      throw new IllegalArgumentException(
          UiText.t("請檢查網址與連接埠。", "Check the URL and port.")
      );
    }
  }
}
