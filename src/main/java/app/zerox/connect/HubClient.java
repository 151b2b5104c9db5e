/*
 * HTTPS client for the hub plus small format checks for its values. verifier makes 32 random bytes
 * as unpadded base64url, and challenge is the same encoding of the SHA-256 of that verifier. call
 * sends JSON to a path resolved against the origin and returns the parsed JSON reply. The status
 * it accepts and its size cap depend on the path. opaque, email and browserPath reject values that
 * do not match fixed patterns.
 */
package app.zerox.connect;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class HubClient {
    static final class Failure extends IOException {
        /**
         * The HTTP status, or 401 when callers refuse a session before sending.
         */
        final int status;
        Failure(int code) { super("Hub status " + code); status = code; }
    }

    /**
     * 32 bytes encode to 43 base64url characters without padding, the same length opaque and call
     * require.
     */
    static String verifier() {
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        return url64(value);
    }

    static String challenge(String verifier) throws Exception {
        return url64(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    private static String url64(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static String opaque(JSONObject object, String key) throws JSONException {
        String value = object.getString(key);
        // Exactly 43 characters from the base64url alphabet, with no padding.
        if (!value.matches("[A-Za-z0-9_-]{43}")) throw new JSONException("Invalid opaque value");
        return value;
    }

    static String email(JSONObject object) throws JSONException {
        String value = object.getString("email");
        // At most 254 characters, a single @, and no whitespace or control characters, with at
        // least one character on each side: "a@b" passes, "a b@c" and "a@b@c" fail.
        if (value.length() > 254 || !value.matches("[^\\p{C}\\s@]+@[^\\p{C}\\s@]+")) throw new JSONException("Invalid email");
        return value;
    }

    static URI browserPath(URI origin, String path, boolean login) throws IOException {
        String prefix = login ? "/android/approve/" : "/android/go/";
        // The path must be the prefix followed by exactly one 43-character opaque value before it
        // is resolved against the origin.
        if (!path.startsWith(prefix) || !path.substring(prefix.length()).matches("[A-Za-z0-9_-]{43}"))
            throw new IOException("Invalid browser path");
        return origin.resolve(path);
    }

    /**
     * POSTs the body when one is given and otherwise uses the connection's default GET.
     */
    static JSONObject call(URI origin, String path, String token, JSONObject body)
            throws Exception {
        // Only these five guest routes get the X-Remote-Client header, the 204 handling and the
        // larger size cap.
        boolean guest = path.matches("/guest/(create|poll|accept|offer|end)");
        URI requestUri = origin.resolve(path);
        HttpsURLConnection connection = (HttpsURLConnection) requestUri.toURL().openConnection();
        try {
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(9000);
            // Redirects are not followed, so a 3xx reply falls through to Failure.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Origin", origin.toString());
            if (guest) connection.setRequestProperty("X-Remote-Client", "account");
            if (token != null) {
                // A token of the wrong shape fails as 401 before anything is sent.
                if (!token.matches("[A-Za-z0-9_-]{43}")) throw new Failure(401);
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            // A 202 from login finish returns null, and a 204 from logout or any guest route
            // returns an empty object.
            if (status == 202 && path.equals("/android/login/finish")) return null;
            if (status == 204 && (path.equals("/android/logout") || guest)) return new JSONObject();
            // Apart from those, only 200 is accepted, plus 201 for guest create.
            if (status != 200 && !(status == 201 && path.equals("/guest/create")))
                throw new Failure(status);
            // Guest responses may be larger; all others are capped at 16 KiB.
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Checked before each write, so a reply of exactly 65536 bytes is accepted and
                    // one more byte fails.
                    if (output.size() + read > (guest ? 65536 : 16384))
                        throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }
}
