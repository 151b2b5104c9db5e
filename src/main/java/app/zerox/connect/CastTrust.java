/*
 * Keeps a per-account list of casting devices and checks signed cast requests against their public
 * keys. Each device id is the 64-character lowercase SHA-256 hex of its encoded key, as
 * fingerprint produces. Each id maps to a small JSON record: approve writes a display name and
 * trust flag, and forget writes a revoked marker. key parses and checks a device's encoded public
 * key, and verifies checks an ECDSA signature over a fixed JSON array of session fields.
 */
package app.zerox.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CastTrust {
    private final SharedPreferences records;

    CastTrust(Context context, String account) {
        // The file name carries the account's SHA-256 hex, so each account gets its own store
        // without the account text appearing in the name.
        records = context.getSharedPreferences("view-trust-" + hash(account), Context.MODE_PRIVATE);
    }

    private JSONObject record(String id) {
        // An id outside the hash format, or a stored value that fails to parse, reads as an empty
        // record, so revoked and trusted both report false for it.
        if (id == null || !id.matches("[0-9a-f]{64}")) return new JSONObject();
        try {
            return new JSONObject(records.getString(id, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    boolean revoked(String id) {
        return record(id).optBoolean("revoked");
    }

    boolean trusted(String id) {
        JSONObject value = record(id);
        // A record counts only when it is not revoked and holds both a boolean trust field and a
        // string name; a bare revoked marker has neither.
        return !value.optBoolean("revoked")
                && value.opt("trust") instanceof Boolean
                && value.opt("name") instanceof String;
    }

    boolean approve(String id, String label, boolean unlock) {
        if (id == null || !id.matches("[0-9a-f]{64}")) return false;
        // A revoked id keeps its marker and the call still reports true without writing, unless
        // unlock asks to replace the marker with a fresh approval.
        if (revoked(id) && !unlock) return true;
        try {
            return records.edit()
                    .putString(id, new JSONObject().put("name", label).put("trust", true).toString())
                    .commit();
        } catch (Exception failure) {
            return false;
        }
    }

    Map<String, String> approved() {
        Map<String, String> devices = new LinkedHashMap<>();
        for (String id : records.getAll().keySet()) {
            try {
                // trusted also rejects keys that are not 64-character hex, so other entries in the
                // file never reach the map.
                if (trusted(id)) {
                    devices.put(id, new JSONObject(records.getString(id, "{}"))
                            .optString("name", UiText.t("裝置", "Device")));
                }
            } catch (Exception ignored) {
                // Corrupt rows are skipped.
            }
        }
        return devices;
    }

    void forget(String id) {
        records.edit().putString(id, "{\"revoked\":true}").commit();
    }

    static String hash(String value) {
        return digest(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String digest(byte[] bytes) {
        try {
            StringBuilder text = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                // Each digest byte becomes two lowercase hex digits, high nibble first; the mask
                // after the shift drops sign extension, so byte 0xA7 gives "a7" and 32 bytes give
                // 64 characters.
                text.append("0123456789abcdef".charAt((value >>> 4) & 15))
                        .append("0123456789abcdef".charAt(value & 15));
            }
            return text.toString();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    static String fingerprint(PublicKey key) {
        return digest(key.getEncoded());
    }

    static PublicKey key(String value) throws Exception {
        // 122 unpadded base64url characters decode to 91 bytes, the size of an X.509
        // SubjectPublicKeyInfo for an uncompressed P-256 point, so other key sizes fail before
        // parsing.
        if (value.length() != 122 || !value.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException();
        }
        byte[] encoded = Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(encoded));
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec p256 = parameters.getParameterSpec(ECParameterSpec.class);
        // Matching the group order to secp256r1 keeps out keys on other curves, and re-encoding
        // must give back the exact input bytes, so each key is accepted in only one encoding.
        if (!key.getParams().getOrder().equals(p256.getOrder()) || !Arrays.equals(encoded, key.getEncoded())) {
            throw new IllegalArgumentException();
        }
        return key;
    }

    static boolean verifies(
            PublicKey key, String session, String client, String caster, String receiver,
            String cast, String signature
    ) {
        try {
            // 86 unpadded base64url characters carry 64 bytes: a 32-byte big-endian r followed by
            // a 32-byte s.
            if (!signature.matches("[A-Za-z0-9_-]{86}")) return false;
            byte[] concatenated = Base64.decode(
                    signature, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            if (concatenated.length != 64) return false;
            // Reading each half as unsigned gives a minimal two's-complement INTEGER: leading
            // zeros are dropped, and a 0x00 is prepended when the top bit is set, so a half
            // starting 0x80 becomes 33 bytes. Each part is at most 33 bytes, so the body is at
            // most 70 bytes and fits the single-byte DER length.
            byte[] r = new BigInteger(1, Arrays.copyOfRange(concatenated, 0, 32)).toByteArray();
            byte[] s = new BigInteger(1, Arrays.copyOfRange(concatenated, 32, 64)).toByteArray();
            // Re-encode the raw r||s signature as a DER SEQUENCE of two INTEGERs.
            byte[] der = new byte[6 + r.length + s.length];
            int position = 0;
            der[position++] = 0x30;
            der[position++] = (byte) (der.length - 2);
            der[position++] = 0x02;
            der[position++] = (byte) r.length;
            System.arraycopy(r, 0, der, position, r.length);
            position += r.length;
            der[position++] = 0x02;
            der[position++] = (byte) s.length;
            System.arraycopy(s, 0, der, position, s.length);
            // The signed message is the JSON text of a versioned array of the six fields in this
            // order, so any difference in order or field text fails verification.
            byte[] message = new JSONArray()
                    .put("zerox-view-v1").put(session).put(client).put(caster)
                    .put(receiver).put(cast).toString()
                    .getBytes(StandardCharsets.UTF_8);
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(message);
            return verifier.verify(der);
        } catch (Exception ignored) {
            return false;
        }
    }
}
