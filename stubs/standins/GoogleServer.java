// Stand-in for Google's Drive API v3 (the app data folder, as MobileDriveStore and
// DirectGoogleSession call it) and OpenID userinfo, at https://www.googleapis.com and
// https://openidconnect.googleapis.com. It also issues the access tokens that the Play services
// stand-in (stubs/com/google/android/gms) grants, keeping each token's account and scopes:
//   POST /oauth2/v4/token   form account=…&scope=<space-separated>  a token for that account
//   POST /oauth2/v4/revoke  form token=…  the token stops working (200 also for unknown tokens)
// Each account has one app folder, so every phone signed in to it sees the same files. State lives
// in memory while the server runs.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleServer {
  private static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.appdata";
  private static final DateTimeFormatter RFC3339 =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  /** One term of a Drive files query as the app writes them, then "and" or the end. */
  private static final Pattern TERM = Pattern.compile("\\s*(?:trashed\\s*=\\s*(true|false)"
      + "|appProperties\\s+has\\s*\\{\\s*key\\s*=\\s*'([^']*)'\\s+and\\s+value\\s*=\\s*'([^']*)'\\s*\\}"
      + "|modifiedTime\\s*>\\s*'([^']*)')\\s*(?:and\\s+(?=\\S)|$)");
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Grant> tokens = new HashMap<>();
  private final Map<String, String> subjects = new HashMap<>();
  private final Map<String, Map<String, DriveFile>> folders = new HashMap<>();
  private Instant lastWrite = Instant.EPOCH;

  private record Grant(String email, String subject, Set<String> scopes) {}

  private static final class DriveFile {
    final String id;
    String name = "Untitled", mimeType = "application/octet-stream", content = "";
    Instant modified;
    final Map<String, String> appProperties = new LinkedHashMap<>();
    DriveFile(String id) { this.id = id; }
  }

  /** An answer other than JSON success: a status with Google's error body, or a body of its own. */
  private static final class Reply extends Exception {
    final int status;
    final String type, body;
    Reply(int status, String type, String body) {
      super(null, null, false, false);
      this.status = status; this.type = type; this.body = body;
    }
    Reply(int status, String message) {
      this(status, "application/json", new JSONObject(Map.of("error",
          Map.of("code", status, "message", message))).toString());
    }
  }

  private GoogleServer() {}

  public static GoogleServer start(int port) throws IOException {
    GoogleServer google = new GoogleServer();
    HttpsServer server = Tls.server(port);
    server.createContext("/", google::handle);
    server.start();
    return google;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = Tls.body(exchange);
    Reply reply;
    try {
      synchronized (this) {
        JSONObject answer = route(exchange, body);
        reply = new Reply(200, "application/json; charset=UTF-8", answer.toString());
      }
    } catch (Reply answer) {
      reply = answer;
    } catch (JSONException | NumberFormatException | DateTimeParseException malformed) {
      reply = new Reply(400, "Invalid Value");
    }
    Tls.reply(exchange, reply.status, reply.type, reply.body);
  }

  private JSONObject route(HttpExchange exchange, String body) throws Reply, JSONException {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
    String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
    if (method.equals("POST") && override != null) method = override;
    Map<String, String> query = Tls.form(exchange.getRequestURI().getRawQuery());
    if (method.equals("POST") && path.equals("/oauth2/v4/token")) return issue(Tls.form(body));
    // Google's revoke endpoint answers an unknown or already revoked token with 400, not the empty
    // success given here.
    if (method.equals("POST") && path.equals("/oauth2/v4/revoke")) {
      tokens.remove(Tls.form(body).get("token"));
      return new JSONObject();
    }
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    Grant grant = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
    if (grant == null) throw new Reply(401, "Invalid Credentials");
    if (method.equals("GET") && path.equals("/v1/userinfo")) {
      return new JSONObject().put("sub", grant.subject).put("email", grant.email).put("email_verified", true);
    }
    if (!grant.scopes.contains(DRIVE_SCOPE)) throw new Reply(403, "Insufficient Permission");
    Map<String, DriveFile> folder = folders.computeIfAbsent(grant.subject, account -> new LinkedHashMap<>());
    String fields = query.get("fields");
    if (method.equals("GET") && path.equals("/drive/v3/files")) return list(folder, query);
    if (method.equals("POST") && path.equals("/upload/drive/v3/files")) {
      List<String> parts = multipart(exchange, body);
      JSONObject metadata = new JSONObject(parts.get(0));
      // A token with only the app data scope can create files in the app folder alone.
      JSONArray parents = metadata.optJSONArray("parents");
      if (parents == null || !"appDataFolder".equals(parents.optString(0))) {
        throw new Reply(403, "The granted scopes do not allow use of the requested space.");
      }
      DriveFile file = write(new DriveFile(randomId(24)), metadata, parts.get(1));
      folder.put(file.id, file);
      return select(resource(file), fields);
    }
    Matcher upload = Pattern.compile("/upload/drive/v3/files/([\\w-]+)").matcher(path);
    Matcher file = Pattern.compile("/drive/v3/files/([\\w-]+)").matcher(path);
    DriveFile target = upload.matches() ? folder.get(upload.group(1)) : file.matches() ? folder.get(file.group(1)) : null;
    if (upload.matches() && method.equals("PATCH")) {
      List<String> parts = multipart(exchange, body);
      return select(resource(write(found(target, upload), new JSONObject(parts.get(0)), parts.get(1))), fields);
    }
    if (file.matches() && method.equals("GET") && "media".equals(query.get("alt"))) {
      throw new Reply(200, found(target, file).mimeType, target.content);
    }
    if (file.matches() && method.equals("DELETE")) {
      folder.remove(found(target, file).id);
      throw new Reply(204, null, null);
    }
    throw new Reply(404, "Not Found");
  }

  /** Grants the scopes asked for to the account; its subject stays the same for every token. */
  private JSONObject issue(Map<String, String> form) throws Reply, JSONException {
    String account = form.get("account"), scope = form.get("scope");
    if (account == null || account.isEmpty() || scope == null) throw new Reply(400, "account and scope are required");
    String subject = subjects.computeIfAbsent(account.toLowerCase(Locale.ROOT),
        email -> "1" + String.format(Locale.ROOT, "%020d", random.nextLong() & Long.MAX_VALUE));
    String token = "ya29." + randomId(32);
    tokens.put(token, new Grant(account, subject, Set.of(scope.split(" "))));
    // The answer says the token lasts 3599 seconds, but nothing here ever expires it and only
    // revoke ends it, while Google's access tokens stop working after that time.
    return new JSONObject().put("access_token", token).put("token_type", "Bearer")
        .put("expires_in", 3599).put("scope", scope);
  }

  private JSONObject list(Map<String, DriveFile> folder, Map<String, String> query) throws Reply, JSONException {
    Predicate<DriveFile> wanted = matcher(query.getOrDefault("q", ""));
    List<DriveFile> matched = new ArrayList<>();
    // Only the app data folder exists here; the other spaces hold none of this app's files.
    if ("appDataFolder".equals(query.get("spaces"))) {
      for (DriveFile file : folder.values()) if (wanted.test(file)) matched.add(file);
    }
    // The page token is the plain index of the next matched file, where Drive's page tokens are
    // opaque strings.
    int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
    int to = Math.min(matched.size(), from + Integer.parseInt(query.getOrDefault("pageSize", "100")));
    JSONArray files = new JSONArray();
    for (DriveFile file : matched.subList(Math.min(from, to), to)) files.put(resource(file));
    JSONObject answer = new JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false).put("files", files);
    if (to < matched.size()) answer.put("nextPageToken", String.valueOf(to));
    return select(answer, query.get("fields"));
  }

  /** Reads q term by term; files are never trashed here, as DELETE removes them at once. */
  private static Predicate<DriveFile> matcher(String q) throws Reply {
    Predicate<DriveFile> wanted = file -> true;
    Matcher term = TERM.matcher(q);
    for (int at = 0; at < q.length(); at = term.end()) {
      term.region(at, q.length());
      // Any query outside the three term forms that TERM knows, such as one using or, not, name or
      // parentheses, is a 400 here even where Drive would accept it.
      if (!term.lookingAt()) throw new Reply(400, "Invalid Value");
      if (term.group(1) != null) {
        boolean trashed = Boolean.parseBoolean(term.group(1));
        wanted = wanted.and(file -> !trashed);
      } else if (term.group(2) != null) {
        String key = term.group(2), value = term.group(3);
        wanted = wanted.and(file -> value.equals(file.appProperties.get(key)));
      } else {
        Instant after = OffsetDateTime.parse(term.group(4)).toInstant();
        wanted = wanted.and(file -> file.modified.isAfter(after));
      }
    }
    return wanted;
  }

  /** Metadata first, then the content: the parts of a multipart/related upload. */
  private static List<String> multipart(HttpExchange exchange, String body) throws Reply {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    Matcher boundary = Pattern.compile("multipart/related;\\s*boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
    // Only multipart uploads are taken, whatever uploadType the query names; Drive also accepts
    // simple media and resumable uploads, which get a 400 here.
    if (!boundary.lookingAt()) throw new Reply(400, "Multipart upload expected");
    List<String> parts = new ArrayList<>();
    String[] pieces = body.split(Pattern.quote("--" + boundary.group(1)), -1);
    for (int i = 1; i < pieces.length && !pieces[i].startsWith("--"); i++) {
      int content = pieces[i].indexOf("\r\n\r\n");
      if (content < 0 || !pieces[i].endsWith("\r\n")) throw new Reply(400, "Malformed multipart body");
      parts.add(pieces[i].substring(content + 4, pieces[i].length() - 2));
    }
    if (parts.size() != 2) throw new Reply(400, "Multipart upload needs metadata and media");
    return parts;
  }

  /** Applies metadata (appProperties merge key by key, null removes one) and new content. */
  private DriveFile write(DriveFile file, JSONObject metadata, String content) throws JSONException {
    file.name = metadata.optString("name", file.name);
    file.mimeType = metadata.optString("mimeType", file.mimeType);
    JSONObject properties = metadata.optJSONObject("appProperties");
    for (Iterator<String> keys = properties == null ? null : properties.keys(); keys != null && keys.hasNext(); ) {
      String key = keys.next();
      if (properties.isNull(key)) file.appProperties.remove(key);
      else file.appProperties.put(key, properties.getString(key));
    }
    file.content = content;
    // modifiedTime moves forward on every write, even on two writes in the same millisecond.
    Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    lastWrite = now.isAfter(lastWrite) ? now : lastWrite.plusMillis(1);
    file.modified = lastWrite;
    return file;
  }

  private static DriveFile found(DriveFile file, Matcher id) throws Reply {
    if (file == null) throw new Reply(404, "File not found: " + id.group(1) + ".");
    return file;
  }

  private static JSONObject resource(DriveFile file) throws JSONException {
    return new JSONObject().put("kind", "drive#file").put("id", file.id).put("name", file.name)
        .put("mimeType", file.mimeType).put("modifiedTime", RFC3339.format(file.modified))
        .put("appProperties", new JSONObject(file.appProperties));
  }

  /** Keeps only the fields that a partial-response selector such as "a,b(c,d)" names. */
  private static JSONObject select(JSONObject full, String fields) throws JSONException {
    // Without a fields parameter the whole resource comes back, modifiedTime and appProperties
    // included, whereas Drive v3 then returns only a default set of fields.
    if (fields == null) return full;
    JSONObject kept = new JSONObject();
    int depth = 0, start = 0;
    for (int i = 0; i <= fields.length(); i++) {
      char c = i < fields.length() ? fields.charAt(i) : ',';
      if (c == '(') depth++;
      if (c == ')') depth--;
      if (c != ',' || depth > 0) continue;
      String field = fields.substring(start, i).trim();
      start = i + 1;
      int open = field.indexOf('(');
      Object value = full.opt(open < 0 ? field : field.substring(0, open));
      if (value instanceof JSONArray && open >= 0) {
        JSONArray items = new JSONArray();
        for (int item = 0; item < ((JSONArray) value).length(); item++) {
          items.put(select(((JSONArray) value).getJSONObject(item), field.substring(open + 1, field.length() - 1)));
        }
        value = items;
      }
      // A field that the resource lacks is dropped without a word, where Drive answers such a
      // selector with 400.
      if (value != null) kept.put(open < 0 ? field : field.substring(0, open), value);
    }
    return kept;
  }

  private String randomId(int bytes) {
    byte[] id = new byte[bytes];
    random.nextBytes(id);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(id);
  }
}
