// Stand-in for the self-hosted shared service (https://localhost:8443): browser sign-in with a
// PKCE challenge, account sessions, opening a registered device, and one-time guest invitations.
// An empty deviceId in POST /android/open opens the signed-in account's device list: the
// /android/go/ page lists that account's registered IDs. State lives in memory while the server
// runs. Besides the routes the app calls, it has plain routes for the parts outside this repo:
//   POST /devices/register  form email=…&deviceId=<nine digits>  registers a device for that
//                           account, as the Windows host would (204)
//   POST /viewer/join       JSON {"code", "email", "deviceProof"?}  the invited person joins an
//                           invitation as that account, optionally proving a device (204; 404
//                           unknown code, 409 another account joined, 410 ended)
//   POST /viewer/offer      JSON {"code", "email"}  the joined guest reads the host's offer:
//                           {"approved", "sdp"} with sdp null until the host offered (403 not the
//                           joined account)
//   POST /viewer/answer     JSON {"code", "email", "sdp", "answerProof"?, "viewerLimited"?}  the
//                           guest answers the offer (204; 409 before an offer)
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HubServer {
  private static final long LIFETIME = 300;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Login> logins = new HashMap<>();
  private final Map<String, String> sessions = new HashMap<>();
  private final Map<String, String> devices = new HashMap<>();
  private final Map<String, String> openings = new HashMap<>(); // device ID, or account for its list
  private final Map<String, Invitation> invitations = new HashMap<>();

  private static final class Login {
    String challenge, userCode, email;
    long expires;
  }

  private static final class Invitation {
    String owner, token, peer, trustScope, offer, answer;
    JSONObject deviceProof, answerProof;
    boolean approved, ended, viewerLimited;
  }

  /** A status with an optional body: JSON for the API, HTML for the browser pages. */
  private static final class Reply extends Exception {
    final int status;
    final String body;
    Reply(int status, String body) { super(null, null, false, false); this.status = status; this.body = body; }
  }

  private HubServer() {}

  public static HubServer start(int port) throws IOException {
    HubServer hub = new HubServer();
    HttpsServer server = Tls.server(port);
    server.createContext("/", hub::handle);
    server.start();
    return hub;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    boolean page = path.startsWith("/android/approve/") || path.startsWith("/android/go/");
    String body = Tls.body(exchange);
    Reply reply;
    try {
      synchronized (this) {
        reply = route(exchange, path, body);
      }
    } catch (Reply answer) {
      reply = answer;
    } catch (Exception malformed) {
      reply = new Reply(400, null);
    }
    String content = page && reply.body == null ? html("Error " + reply.status) : reply.body;
    Tls.reply(exchange, reply.status,
        content == null ? null : page ? "text/html; charset=utf-8" : "application/json", content);
  }

  private Reply route(HttpExchange exchange, String path, String body) throws Exception {
    String method = exchange.getRequestMethod();
    if (path.startsWith("/android/approve/")) {
      String id = path.substring("/android/approve/".length());
      Login login = login(id);
      if (method.equals("GET")) {
        return new Reply(200, html("<form method=\"post\">"
            + "<p><label>Sign-in code <input name=\"code\" inputmode=\"numeric\"></label></p>"
            + "<p><label>Account email <input name=\"email\" type=\"email\"></label></p>"
            + "<p><button name=\"action\" value=\"confirm\">Confirm sign-in</button> "
            + "<button name=\"action\" value=\"cancel\">Cancel</button></p></form>"));
      }
      Map<String, String> form = Tls.form(body);
      if ("cancel".equals(form.get("action"))) {
        logins.remove(id);
        return new Reply(200, html("<p>Sign-in canceled.</p>"));
      }
      if (!login.userCode.equals(form.get("code"))) throw new Reply(403, html("<p>Wrong code.</p>"));
      login.email = email(form.get("email"));
      return new Reply(200, html("<p>Signed in. Return to the app.</p>"));
    }
    if (path.startsWith("/android/go/") && method.equals("GET")) {
      String device = openings.get(path.substring("/android/go/".length()));
      if (device == null) throw new Reply(404, null);
      if (device.contains("@")) { // the account's device list
        StringBuilder list = new StringBuilder("<p>Your devices</p><ul>");
        devices.forEach((id, owner) -> { if (owner.equals(device)) list.append("<li>").append(id).append("</li>"); });
        return new Reply(200, html(list + "</ul>"));
      }
      return new Reply(200, html("<p>Connecting to device " + device + "…</p>"));
    }
    if (path.equals("/devices/register") && method.equals("POST")) {
      Map<String, String> form = Tls.form(body);
      String device = form.get("deviceId");
      if (device == null || !device.matches("[0-9]{9}")) throw new Reply(400, null);
      devices.put(device, email(form.get("email")));
      return new Reply(204, null);
    }
    if (path.startsWith("/viewer/") && method.equals("POST")) return viewer(path, new JSONObject(body));
    if (path.startsWith("/guest/") && method.equals("POST")) return guest(exchange, path, new JSONObject(body));
    JSONObject request = method.equals("POST") ? new JSONObject(body) : null;
    switch (method + " " + path) {
      case "POST /android/login/start": {
        String challenge = request.getString("challenge");
        if (!challenge.matches("[A-Za-z0-9_-]{43}")) throw new Reply(400, null);
        Login login = new Login();
        login.challenge = challenge;
        login.userCode = String.format("%08d", random.nextInt(100_000_000));
        login.expires = System.currentTimeMillis() + LIFETIME * 1000;
        String id = opaque();
        logins.put(id, login);
        return json(new JSONObject().put("requestId", id).put("userCode", login.userCode)
            .put("browserPath", "/android/approve/" + id).put("expiresIn", LIFETIME));
      }
      case "POST /android/login/finish": {
        String id = request.getString("requestId");
        Login login = login(id);
        if (!login.challenge.equals(challenge(request.getString("verifier")))) throw new Reply(403, null);
        if (login.email == null) return new Reply(202, null);
        logins.remove(id);
        String token = opaque();
        sessions.put(token, login.email);
        return json(new JSONObject().put("email", login.email).put("token", token));
      }
      case "GET /android/session":
        return json(new JSONObject().put("email", account(exchange)));
      case "POST /android/open": {
        String account = account(exchange), device = request.getString("deviceId");
        if (!device.isEmpty() && !account.equals(devices.get(device))) throw new Reply(404, null);
        String id = opaque();
        openings.put(id, device.isEmpty() ? account : device);
        return json(new JSONObject().put("browserPath", "/android/go/" + id));
      }
      case "POST /android/logout":
        account(exchange);
        sessions.remove(bearer(exchange));
        return new Reply(204, null);
      default:
        throw new Reply(404, null);
    }
  }

  /** The owner's routes: only the bearer token that created an invitation may act on it. */
  private Reply guest(HttpExchange exchange, String path, JSONObject request) throws Exception {
    if (!"account".equals(exchange.getRequestHeaders().getFirst("X-Remote-Client"))) throw new Reply(403, null);
    account(exchange);
    if (path.equals("/guest/create")) {
      Invitation invitation = new Invitation();
      invitation.owner = bearer(exchange);
      invitation.token = opaque();
      byte[] bytes = new byte[12];
      random.nextBytes(bytes);
      String code = hex(bytes);
      invitations.put(code, invitation);
      return new Reply(201, new JSONObject().put("code", code).put("token", invitation.token)
          .put("iceServers", new JSONArray().put(new JSONObject().put("urls", "stun:localhost:3478")))
          .toString());
    }
    Invitation invitation = invitations.get(request.getString("code"));
    if (invitation == null) throw new Reply(404, null);
    if (!invitation.owner.equals(bearer(exchange)) || !invitation.token.equals(request.getString("token")))
      throw new Reply(403, null);
    if (invitation.ended) throw new Reply(410, null);
    switch (path) {
      case "/guest/poll": {
        JSONObject state = new JSONObject()
            .put("peer", invitation.peer == null ? JSONObject.NULL : invitation.peer)
            .put("viewerLimited", invitation.viewerLimited);
        if (invitation.deviceProof != null) {
          state.put("deviceProof", invitation.deviceProof).put("trustScope", invitation.trustScope);
        }
        if (invitation.answer != null) state.put("sdp", invitation.answer).putOpt("answerProof", invitation.answerProof);
        return json(state);
      }
      case "/guest/accept":
        if (invitation.peer == null) throw new Reply(409, null);
        invitation.approved = true;
        return new Reply(204, null);
      case "/guest/offer":
        if (!invitation.approved) throw new Reply(409, null);
        invitation.offer = request.getString("sdp");
        return new Reply(204, null);
      case "/guest/end":
        invitation.ended = true;
        return new Reply(204, null);
      default:
        throw new Reply(404, null);
    }
  }

  /** The invited person's side, which a browser outside this repo would take. */
  private Reply viewer(String path, JSONObject request) throws Exception {
    Invitation invitation = invitations.get(request.getString("code"));
    if (invitation == null) throw new Reply(404, null);
    if (invitation.ended) throw new Reply(410, null);
    String email = email(request.getString("email"));
    if (path.equals("/viewer/join")) {
      if (invitation.peer != null && !invitation.peer.equals(email)) throw new Reply(409, null);
      invitation.peer = email;
      invitation.deviceProof = request.optJSONObject("deviceProof");
      // The guest's trust scope is the same for every invitation, so a remembered device is
      // recognised next time.
      invitation.trustScope = hex(MessageDigest.getInstance("SHA-256")
          .digest(email.getBytes(StandardCharsets.UTF_8)));
      return new Reply(204, null);
    }
    if (!email.equals(invitation.peer)) throw new Reply(403, null);
    switch (path) {
      case "/viewer/offer":
        return json(new JSONObject().put("approved", invitation.approved)
            .put("sdp", invitation.offer == null ? JSONObject.NULL : invitation.offer));
      case "/viewer/answer":
        if (invitation.offer == null) throw new Reply(409, null);
        invitation.answer = request.getString("sdp");
        invitation.answerProof = request.optJSONObject("answerProof");
        invitation.viewerLimited = request.optBoolean("viewerLimited");
        return new Reply(204, null);
      default:
        throw new Reply(404, null);
    }
  }

  private Login login(String id) throws Reply {
    Login login = logins.get(id);
    if (login == null) throw new Reply(404, null);
    if (System.currentTimeMillis() >= login.expires) throw new Reply(410, null);
    return login;
  }

  private static String bearer(HttpExchange exchange) {
    String value = exchange.getRequestHeaders().getFirst("Authorization");
    return value != null && value.startsWith("Bearer ") ? value.substring(7) : "";
  }

  /** The account that the request's bearer token signed in as; 401 for any other token. */
  private String account(HttpExchange exchange) throws Reply {
    String email = sessions.get(bearer(exchange));
    if (email == null) throw new Reply(401, null);
    return email;
  }

  private static String email(String value) throws Reply {
    if (value == null || !value.matches("[^\\s@]+@[^\\s@]+")) throw new Reply(400, null);
    return value;
  }

  private static String challenge(String verifier) throws Exception {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
        .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
  }

  private String opaque() {
    byte[] value = new byte[32];
    random.nextBytes(value);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte value : bytes) text.append(String.format("%02x", value));
    return text.toString();
  }

  private static Reply json(JSONObject value) {
    return new Reply(200, value.toString());
  }

  private static String html(String content) {
    return "<!doctype html><meta charset=\"utf-8\"><title>Shared service</title>" + content;
  }
}
