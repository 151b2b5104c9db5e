// Stand-in support: the HTTPS listener that every stand-in server in stubs/ uses. Its key and
// certificate are made by keytool during the build (target/stub-tls.p12, system property
// stub.keystore); the build's test and start configuration trusts that certificate.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Tls {
  private Tls() {}

  /** An HTTPS server on this machine's loopback address, not yet started. */
  public static HttpsServer server(int port) throws IOException {
    try {
      char[] password = "changeit".toCharArray();
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream input = new FileInputStream(System.getProperty("stub.keystore"))) {
        store.load(input, password);
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      HttpsServer server = HttpsServer.create(
          new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
      server.setHttpsConfigurator(new HttpsConfigurator(context));
      server.setExecutor(Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "stand-in server " + port);
        thread.setDaemon(true);
        return thread;
      }));
      return server;
    } catch (IOException error) {
      throw error;
    } catch (Exception error) {
      throw new IOException(error);
    }
  }

  /** The fields of a URL-encoded form or query; an empty map for none. */
  public static Map<String, String> form(String encoded) {
    Map<String, String> values = new HashMap<>();
    if (encoded == null || encoded.isEmpty()) return values;
    for (String pair : encoded.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  public static String body(HttpExchange exchange) throws IOException {
    try (InputStream input = exchange.getRequestBody()) {
      return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Sends a reply with a Date header; a null body or status 204 sends none. */
  public static void reply(HttpExchange exchange, int status, String type, String body)
      throws IOException {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    reply(exchange, status, type, bytes);
  }

  public static void reply(HttpExchange exchange, int status, String type, byte[] bytes)
      throws IOException {
    exchange.getResponseHeaders().set("Date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
        .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
    if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
    boolean empty = status == 204 || bytes.length == 0;
    exchange.sendResponseHeaders(status, empty ? -1 : bytes.length);
    if (!empty) {
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(bytes);
      }
    }
    exchange.close();
  }
}
