/*
 * Derives stable per-install identifiers from one random 32-byte seed kept under the device key of
 * a private preferences file. Each public method hashes that seed with SHA-256, mixing in its own
 * label or a caller-supplied subject, so the values stay the same for as long as the seed is kept.
 */
package app.zerox.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

final class MobileDeviceIdentity {
    private MobileDeviceIdentity() {}

    /**
     * Synchronized so two first calls in this process cannot create and save two different seeds.
     */
    private static synchronized String seed(Context context) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences("MobileDriveActivity",
                Context.MODE_PRIVATE);
        String seed = preferences.getString("device", null);
        if (seed == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            seed = Base64.encodeToString(random, Base64.NO_WRAP);
            // commit() writes synchronously and reports failure, so a seed that could not be saved
            // is never handed out.
            if (!preferences.edit().putString("device", seed).commit()) {
                throw new IOException("Device identity could not be saved");
            }
        }
        return seed;
    }

    static String code(Context context) throws IOException, NoSuchAlgorithmException {
        // Nine-digit number derived from the first eight digest bytes.
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                ("zerox-mobile-id-v1\n" + seed(context)).getBytes(StandardCharsets.UTF_8));
        // Reads the first eight bytes as a big-endian number modulo 900,000,000, reducing after
        // each byte so value × 256 stays far below the long limit. Adding 100,000,000 gives
        // 100000000 to 999999999, always nine digits with a nonzero first digit. For example, a
        // digest starting 00 00 00 00 00 00 00 01 gives "100000001".
        long value = 0;
        for (int index = 0; index < 8; index++) {
            value = (value * 256 + (digest[index] & 0xff)) % 900_000_000L;
        }
        return String.valueOf(value + 100_000_000L);
    }

    /**
     * Splits an id into groups of three, three and the rest, so "123456789" becomes "123 456 789".
     * An id shorter than six characters throws.
     */
    static String grouped(String id) {
        return id.substring(0, 3) + " " + id.substring(3, 6) + " " + id.substring(6);
    }

    /**
     * Returns all 32 digest bytes as 64 lowercase hex characters, tied to both this install's seed
     * and the subject.
     */
    static String owner(Context context, String subject)
            throws IOException, NoSuchAlgorithmException {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                ("zerox-mobile-owner-v1\n" + seed(context) + "\n" + subject)
                        .getBytes(StandardCharsets.UTF_8));
        final StringBuilder hex = new StringBuilder(digest.length * 2);
        // Masking with 0xff stops negative bytes from being sign-extended, which would give more
        // than two hex digits.
        for (byte value : digest) {
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    /**
     * Hashes the seed and subject with no label and keeps only the first 16 bytes, giving 32 hex
     * characters.
     */
    static String forAccount(Context context, String subject)
            throws IOException, NoSuchAlgorithmException {
        final String seed = seed(context);
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (seed + "\n" + subject).getBytes(StandardCharsets.UTF_8));
        final StringBuilder key = new StringBuilder(32);
        for (int index = 0; index < 16; index++) {
            key.append(String.format(Locale.ROOT, "%02x", digest[index] & 0xff));
        }
        return key.toString();
    }
}
