/*
 * Checks the signed proofs a viewer's device sends for one invitation. verify hashes the
 * invitation code, uses the first 32 characters of that hash as sid and the rest as nonce, and
 * requires a signature over the target "request". binds then requires a signature from the same
 * key, sid and nonce over the hash of an answer SDP. preferenceKey joins the origin hash, the
 * scope and the key fingerprint, so a remembered device is tied to all three.
 */
package app.zerox.connect;

import java.net.URI;
import java.security.PublicKey;

import org.json.JSONObject;

final class GuestDeviceProof {
    private static final String SOURCE = "guest-source";
    private static final String VIEWER = "guest-viewer";

    final String preferenceKey;
    private final PublicKey key;
    private final String nonce;
    private final String sid;

    private GuestDeviceProof(PublicKey key, String sid, String nonce, URI origin, String scope) {
        this.key = key; this.sid = sid; this.nonce = nonce;
        preferenceKey = CastTrust.hash(origin.toASCIIString()) + "." + scope +
                "." + CastTrust.fingerprint(key);
    }

    static GuestDeviceProof verify(URI origin, String scope, String code, JSONObject proof)
            throws Exception {
        // The scope must be 64 lowercase hex characters and the code 24.
        if (!scope.matches("[a-f0-9]{64}") || !code.matches("[a-f0-9]{24}")) {
            throw new IllegalArgumentException();
        }
        String seed = CastTrust.hash("zerox-guest-device-v1/" + code);
        GuestDeviceProof parsed = new GuestDeviceProof(CastTrust.key(proof.getString("key")),
                seed.substring(0, 32), seed.substring(32), origin, scope);
        if (!parsed.verifies(proof, "request")) throw new IllegalArgumentException();
        return parsed;
    }

    boolean binds(String sdp, JSONObject proof) {
        return verifies(proof, CastTrust.hash(sdp));
    }

    /**
     * A null proof, or a sid or nonce that differs from the derived values, fails before the
     * signature is checked.
     */
    private boolean verifies(JSONObject proof, String target) {
        return proof != null && sid.equals(proof.optString("sid")) &&
                nonce.equals(proof.optString("nonce")) &&
                CastTrust.verifies(key, SOURCE, VIEWER, sid, nonce, target, proof.optString("sig"));
    }
}
