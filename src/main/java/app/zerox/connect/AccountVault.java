/*
 * Stores account records in a private preferences file, each encrypted with an AES-GCM key held in
 * the Android keystore and bound to a service origin and slot name. The stored origin gates
 * access: every slot except "direct_account" is refused when the caller's origin differs from it.
 * Setting a new origin with configure wipes the "session" and "pending" slots. usesHub reports the
 * login mode, inferring it from the stored records when no mode was ever saved.
 */
package app.zerox.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AccountVault {
    private static final String KEY = "zerox.connect.account.v1";
    private final SharedPreferences prefs;

    AccountVault(Context context) {
        prefs = context.getSharedPreferences("native_account", Context.MODE_PRIVATE);
    }

    boolean usesHub() {
        // An explicit mode wins. Without one, hub mode is assumed only when an origin is set and a
        // session or pending record exists.
        if (prefs.contains("login_mode")) return "hub".equals(prefs.getString("login_mode", ""));
        return origin() != null && (prefs.contains("session") || prefs.contains("pending"));
    }

    void useHub(boolean value) {
        prefs.edit().putString("login_mode", value ? "hub" : "direct").apply();
    }

    URI origin() {
        String raw = prefs.getString("origin", "");
        return raw.isEmpty() ? null : ServiceAddress.origin(raw);
    }

    void configure(URI value) throws IOException {
        // commit runs synchronously, so a failed write surfaces as IOException. Dropping "session"
        // and "pending" here means no record tied to the previous origin stays behind.
        if (!prefs.edit().remove("session").remove("pending")
                .putString("origin", value.toString()).commit()) {
            throw new IOException();
        }
    }

    /**
     * Reuses the keystore entry named KEY when it exists. Otherwise it generates an AES key
     * restricted to GCM with no padding, so later calls get the same key.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey existing = (SecretKey) store.getKey(KEY, null);
        if (existing != null) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * Origin and slot joined by a newline form the GCM associated data. A value copied into
     * another slot, or read under another origin, fails the tag check in doFinal and throws.
     */
    private byte[] aad(URI origin, String slot) {
        return (origin.toString() + "\n" + slot).getBytes(StandardCharsets.UTF_8);
    }

    JSONObject read(URI origin, String slot) throws Exception {
        String value = prefs.getString(slot, null);
        // && binds tighter than ||. The method returns null when nothing is stored, or when the
        // slot is not "direct_account" and the origin differs from the configured one.
        // "direct_account" is therefore read under any origin.
        if (value == null || !slot.equals("direct_account")
                && !origin.equals(origin())) return null;
        // Stored form is base64 IV, a dot, then base64 ciphertext with tag. The -1 limit keeps
        // empty trailing parts, so "abc." still yields two parts and fails later rather than here.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 2) throw new IOException();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        cipher.updateAAD(aad(origin, slot));
        return new JSONObject(new String(cipher.doFinal(
                Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    void write(URI origin, String slot, JSONObject value) throws Exception {
        if (!slot.equals("direct_account") && !origin.equals(origin())) {
            throw new IOException("Service changed");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh one. getIV then reads it back to store
        // beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(aad(origin, slot));
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." +
                Base64.encodeToString(cipher.doFinal(value.toString()
                        .getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        SharedPreferences.Editor editor = prefs.edit().putString(slot, encoded);
        // Saving a session also drops "pending" in the same commit, so both change together or
        // neither does.
        if (slot.equals("session")) editor.remove("pending");
        if (!editor.commit()) throw new IOException();
    }

    void clear(String slot) {
        // apply writes asynchronously and reports no failure, unlike configure and write.
        prefs.edit().remove(slot).apply();
    }
}
