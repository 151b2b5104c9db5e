/*
 * Keeps one presence file per device in a Google Drive appDataFolder, plus optional support-ID
 * claim files, through the Drive v3 REST API. Every call goes through request, which fetches a
 * token, caps bodies at MAX_BYTES, turns non-2xx replies into Failure and records the server clock
 * offset used by now(). read only resolves peers cached in visibleFiles by the latest devices()
 * call, so devices() must run first. publish creates its file once and then patches it by id, and
 * close deletes it. A sharing code and owner set by useSharingIdentity are reserved by a claim
 * file that verifySharingIdentity uploads when none exists.
 */
package app.zerox.connect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileDriveStore {
    private static final String KIND = "zerox-connect-presence-v1";
    /**
     * Applies to outgoing bodies and to responses alike: 240 * 1024 = 245,760 bytes.
     */
    private static final int MAX_BYTES = 240 * 1024;
    private final Credentials credentials;
    private final Connection connection;
    private final String peer, name;
    final String deviceKey;
    /**
     * Maps each peer's zxPeer value to its Drive file id, replaced wholesale by each devices()
     * call.
     */
    private final Map<String, String> visibleFiles = new HashMap<>();
    /**
     * Milliseconds added to the local clock so now() follows the server's Date header; stays 0
     * until a successful response carries a Date.
     */
    private long clockOffset;
    private String ownFile, fixedCode, fixedOwner;
    /**
     * createAttempted makes creation one-shot, so a failed create is never retried into a second
     * file; reserved records a passed claim check.
     */
    private boolean createAttempted, reserved;

    interface Credentials { String token() throws Exception; }
    interface Connection { HttpURLConnection open(String path) throws IOException; }

    MobileDriveStore(Credentials credentials, String peer, String deviceKey, String name) {
        // Default factory prefixes each path with the Drive API host; the other constructor
        // accepts any factory.
        this(credentials, peer, deviceKey, name, path ->
            (HttpsURLConnection) new URL("https://www.googleapis.com" + path).openConnection());
    }

    MobileDriveStore(Credentials credentials, String peer, String deviceKey, String name, Connection connection) {
        this.credentials = credentials; this.peer = peer; this.deviceKey = deviceKey; this.name = name; this.connection = connection;
    }

    long now() { return System.currentTimeMillis() + clockOffset; }
    private static String encode(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }
    void useSharingIdentity(String code, String owner) {
        // Code must be nine digits without a leading zero and owner 64 lowercase hex characters;
        // "123456789" passes, "012345678" throws.
        if (!code.matches("[1-9][0-9]{8}") || !owner.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
        fixedCode = code; fixedOwner = owner;
    }

    /**
     * Does nothing without a sharing identity. Succeeds only if at least one claim exists and
     * every claim names fixedOwner, so another owner's claim gives 409 even beside ours.
     */
    void verifySharingIdentity() throws Exception {
        if (fixedCode == null) return;
        JSONArray owners = claims(fixedCode).getJSONArray("owners");
        if (owners.length() == 0 && !reserved) {
            JSONObject props = new JSONObject().put("zxKind", "zerox-connect-support-id-v1")
                    .put("zxCode", fixedCode).put("zxOwner", fixedOwner);
            upload(new JSONObject().put("name", "ZeroX Connect device ID").put("appProperties", props)
                    .put("mimeType", "application/json").put("parents", new JSONArray().put("appDataFolder")),
                    new JSONObject().put("sequence", 0).put("messages", new JSONArray()), null);
            // Re-queried so the new claim, or a competing one, is what gets checked; the claim
            // file's id is not kept.
            owners = claims(fixedCode).getJSONArray("owners");
        }
        if (owners.length() == 0) throw new Failure(409);
        for (int i = 0; i < owners.length(); i++) if (!fixedOwner.equals(owners.optString(i))) throw new Failure(409);
        reserved = true;
    }

    private JSONObject request(String method, String path, String type, String body) throws Exception {
        String token = credentials.token();
        if (token == null || token.isEmpty()) throw new Failure(401);
        HttpURLConnection request = connection.open(path);
        try {
            // Not following redirects lets a 3xx fail the status check below instead of being
            // chased.
            request.setInstanceFollowRedirects(false); request.setUseCaches(false);
            request.setConnectTimeout(6500); request.setReadTimeout(8000);
            try { request.setRequestMethod(method); }
            catch (ProtocolException unsupported) {
                // PATCH is not supported by HttpURLConnection; tunnel it through POST
                if (!method.equals("PATCH")) throw unsupported;
                request.setRequestMethod("POST"); request.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            }
            request.setRequestProperty("Accept", "application/json");
            request.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Measured in UTF-8 bytes before anything is sent; fixed-length mode then sends
                // exactly that length.
                if (bytes.length > MAX_BYTES) throw new IOException("Too large");
                request.setDoOutput(true); request.setFixedLengthStreamingMode(bytes.length);
                request.setRequestProperty("Content-Type", type);
                try (OutputStream stream = request.getOutputStream()) { stream.write(bytes); }
            }
            int status = request.getResponseCode();
            // The status travels inside Failure so callers can branch on codes such as 401 or 409.
            if (status < 200 || status >= 300) throw new Failure(status);
            long date = request.getHeaderFieldDate("Date", 0);
            if (date > 0) clockOffset = date - System.currentTimeMillis();
            // A 204 has no body, so an empty object stands in for parsed JSON.
            if (status == 204) return new JSONObject();
            try (InputStream input = request.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write so the buffer never passes MAX_BYTES; 245,000
                    // bytes held plus a 4,096-byte read aborts.
                    if (output.size() + read > MAX_BYTES) throw new IOException("Oversized response");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { request.disconnect(); }
    }

    private JSONArray list(String query, String fields) throws Exception {
        // nextPageToken is requested in the field list so the check below can see it.
        JSONObject result = request("GET", "/drive/v3/files?spaces=appDataFolder&pageSize=100&q="
                + encode(query) + "&fields=" + encode("nextPageToken,files(" + fields + ")"), null, null);
        // more results than fit on one page are treated as too many
        if (result.has("nextPageToken")) throw new Failure(429);
        return result.getJSONArray("files");
    }

    JSONObject devices() throws Exception {
        // Formats in UTC; with server time 12:00:35 the cutoff is 12:00:00, so only files modified
        // in the last 35 seconds are listed.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String cutoff = fmt.format(new Date(now() - 35_000));
        String q = "trashed = false and appProperties has { key='zxKind' and value='" + KIND + "' } and modifiedTime > '" + cutoff + "'";
        JSONArray files = list(q, "id,name,modifiedTime,appProperties");
        // Listing allows 100 files, but more than 32 live presence files is rejected.
        if (files.length() > 32) throw new Failure(429);
        Map<String, String> byPeer = new HashMap<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i), props = file == null ? null : file.optJSONObject("appProperties");
            if (props == null || !KIND.equals(props.optString("zxKind"))) continue;
            String id = props.optString("zxPeer"), fileId = file.optString("id");
            // Malformed ids and this device's own peer are skipped; a second file for one peer
            // fails the whole call with 409, leaving the previous map intact.
            if (id.matches("[A-Za-z0-9_-]{24}") && fileId.matches("[A-Za-z0-9_-]{1,200}")
                && !peer.equals(id) && byPeer.put(id, fileId) != null) throw new Failure(409);
        }
        visibleFiles.clear(); visibleFiles.putAll(byPeer);
        // The raw list is returned, skipped entries included, with server-adjusted time.
        return new JSONObject().put("files", files).put("now", now());
    }

    JSONObject claims(String code) throws Exception {
        // The code is validated before being spliced into the query string.
        if (!code.matches("[1-9][0-9]{8}")) throw new Failure(400);
        JSONArray files = list("trashed = false and appProperties has { key='zxKind' and value='zerox-connect-support-id-v1' } and appProperties has { key='zxCode' and value='" + code + "' }", "appProperties");
        JSONArray owners = new JSONArray();
        // One owner per claim file, duplicates kept; a file missing zxOwner throws JSONException.
        for (int i = 0; i < files.length(); i++) owners.put(files.getJSONObject(i).getJSONObject("appProperties").getString("zxOwner"));
        return new JSONObject().put("owners", owners);
    }

    JSONObject read(String sender) throws Exception {
        // Unknown peers, or any peer before devices() has run, give 404.
        String id = visibleFiles.get(sender);
        if (id == null) throw new Failure(404);
        return request("GET", "/drive/v3/files/" + id + "?alt=media", null, null);
    }

    void publish(long sequence, JSONArray messages) throws Exception { publish(sequence, messages, false); }

    void publish(long sequence, JSONArray messages, boolean sharing) throws Exception {
        // Rejects negative sequences and more than 64 messages.
        if (sequence < 0 || messages.length() > 64) throw new Failure(400);
        JSONObject props = new JSONObject().put("zxKind", KIND).put("zxPeer", peer).put("zxDevice", deviceKey)
                .put("zxPlatform", "mobile").put("zxAvailable", "0").put("zxSharing", sharing ? "1" : "0").put("zxAudience", "*").put("zxProbe", "1")
                .put("zxSeq", String.valueOf(sequence))
                .put("zxHeartbeat", UUID.randomUUID().toString().substring(0, 8));
        if (sharing && fixedCode != null) {
            // The claim is checked on the first sharing publish; a 409 there aborts before
            // anything is uploaded.
            if (!reserved) verifySharingIdentity();
            props.put("zxFixedCode", fixedCode).put("zxOwner", fixedOwner);
        }
        JSONObject metadata = new JSONObject().put("name", name).put("mimeType", "application/json").put("appProperties", props);
        // Parents are sent only when creating; patches leave the file where it is.
        if (ownFile == null) {
            if (createAttempted) throw new Failure(410);
            createAttempted = true;
            metadata.put("parents", new JSONArray().put("appDataFolder"));
        }
        // If the create throws, ownFile stays null while createAttempted is true, so later
        // publishes fail with 410.
        ownFile = upload(metadata, new JSONObject().put("sequence", sequence).put("messages", messages)
                .put("audience", ""), ownFile);
    }

    private String upload(JSONObject metadata, JSONObject content, String fileId) throws Exception {
        String boundary = "zerox" + UUID.randomUUID().toString().replace("-", "");
        String part = "--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n";
        // A multipart/related body: metadata JSON part, then content JSON part, closed by the
        // boundary plus "--".
        String body = part + metadata + "\r\n" + part + content + "\r\n--" + boundary + "--\r\n";
        JSONObject result = request(fileId == null ? "POST" : "PATCH", "/upload/drive/v3/files"
            + (fileId == null ? "" : "/" + fileId) + "?uploadType=multipart&fields=id",
            "multipart/related; boundary=" + boundary, body);
        String id = result.getString("id");
        // A patch must return the id it targeted, and any id must look like a Drive id; otherwise
        // 409.
        if (!id.matches("[A-Za-z0-9_-]{1,200}") || (fileId != null && !fileId.equals(id))) throw new Failure(409);
        return id;
    }

    void close() throws Exception {
        // If the delete throws, ownFile is kept, so close can be called again.
        if (ownFile != null) request("DELETE", "/drive/v3/files/" + ownFile, null, null);
        ownFile = null;
    }

    /**
     * Carries HTTP statuses from Drive and also local rejections such as 400, 404, 409, 410 and
     * 429.
     */
    static final class Failure extends IOException {
        final int status;
        Failure(int status) { super("Drive " + status); this.status = status; }
    }
}
