/*
 * Runs one guest invitation against the hub, with at most one room at a time held in the static
 * current. create asks the hub for a code, token and ICE servers, then poll repeats every 1.25
 * seconds to learn the viewer's account, device proof, answer SDP and viewer limit. The expected
 * order is create, a poll naming the viewer, approve sending accept, claim marking the room as
 * sharing, the peer's offer, a poll delivering the answer, and viewerConnected storing the
 * remember choice. Hub calls run on one background thread and their results are handled on the
 * main looper. end is the single exit: it stops polling, closes the peer and service, tells the
 * hub and shuts down the executor.
 */
package app.zerox.connect;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GuestCastRoom {
    /**
     * Runs on the main looper with the hub response; any exception it throws ends the room with
     * the incomplete-invitation message.
     */
    interface Done { void accept(JSONObject object) throws Exception; }

    /**
     * Set by create and cleared by end; while it is non-null, create refuses to start another
     * room.
     */
    static GuestCastRoom current;
    /**
     * Holds the reason passed to the last end, and create resets it to empty.
     */
    static String result = "";

    private final Context appContext;
    private final AccountVault vault;
    /**
     * Random per-room value that claim must be given back before it hands the room out.
     */
    final String handle = UUID.randomUUID().toString();
    final URI origin;
    private final SharedPreferences trustedGuests;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs hub calls in submission order, so the end notification queued by end
     * runs after calls already pending.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Monotonic clock used for the five-minute expiry, unaffected by changes to the wall clock.
     */
    private final long created = SystemClock.elapsedRealtime();
    GuestCastPeer connection;
    Runnable stopService;
    /**
     * Volatile because call reads it on the io thread while end sets it on the main thread.
     */
    private volatile boolean ended;
    private boolean approved, claimed, rememberDevice;
    private GuestDeviceProof device;
    /**
     * Written on the io thread by the create response and read on the main thread by payload,
     * hence volatile.
     */
    private volatile String code = "", token = "";
    /**
     * Session token captured by create; session rejects every later call made with a different
     * token.
     */
    private volatile String accountToken = "";
    String viewer = "";
    String description = UiText.t("正在建立一次性邀請…", "Creating a one-time invitation…");
    JSONArray ice = new JSONArray();

    private GuestCastRoom(Context context) {
        appContext = context.getApplicationContext();
        vault = new AccountVault(appContext);
        origin = vault.origin();
        trustedGuests = appContext.getSharedPreferences("guest-view-trust-v1", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when a room already exists, PhoneShareService.active is set, or the vault has
     * no origin or does not use the hub. The room becomes current and is returned before the hub
     * answers, while its description still says it is being created.
     */
    static GuestCastRoom create(Context context) {
        if (current != null || PhoneShareService.active) return null;
        GuestCastRoom room = new GuestCastRoom(context);
        if (room.origin == null || !room.vault.usesHub()) return null;
        current = room; result = "";
        room.call("create", new JSONObject(), object -> {
            // A response without iceServers throws inside Done, which ends the room.
            room.ice = object.getJSONArray("iceServers");
            room.description = UiText.t("請將這組邀請碼交給想邀請的人。", "Give this code to the person you want to invite.");
            room.poll();
        });
        return room;
    }

    String code() { return code; }
    boolean canApprove() { return !viewer.isEmpty() && !approved && !ended; }
    String trustKey() { return device == null ? "" : device.preferenceKey; }
    boolean previouslyTrusted() { return device != null && trustedGuests.contains(device.preferenceKey); }
    /**
     * Without a device proof any answer passes this check; with one, the device must have signed a
     * hash of this exact SDP.
     */
    boolean verifiesAnswer(String sdp, JSONObject proof) { return device == null || device.binds(sdp, proof); }

    void viewerConnected() {
        // Only a viewer that was approved and claimed and came with a device proof is recorded.
        // Its key is stored when remember was chosen and removed otherwise, so declining remember
        // also forgets an earlier choice.
        if (device == null || !claimed || !approved || ended) return;
        SharedPreferences.Editor editor = trustedGuests.edit();
        if (rememberDevice) editor.putBoolean(device.preferenceKey, true);
        else editor.remove(device.preferenceKey);
        editor.apply();
    }
    boolean isSharing() { return claimed; }

    private String session() throws Exception {
        // Fails with 401 when hub use was switched off, the vault origin changed since the room
        // was made, no session is saved, or the token differs from the one create used.
        if (!vault.usesHub() || !origin.equals(vault.origin())) throw new HubClient.Failure(401);
        JSONObject saved = vault.read(origin, "session");
        if (saved == null) throw new HubClient.Failure(401);
        String value = HubClient.opaque(saved, "token");
        if (!accountToken.isEmpty() && !value.equals(accountToken)) throw new HubClient.Failure(401);
        return value;
    }
    private JSONObject payload() {
        // JSONException is not expected from putting two non-null strings, so it is rethrown
        // unchecked.
        try { return new JSONObject().put("code", code).put("token", token); }
        catch (JSONException error) { throw new IllegalStateException(error); }
    }

    private void call(String route, JSONObject body, Done done) {
        // ended is checked before queueing and again on the io thread because end can run between
        // the two; the result is dropped on the main thread as well if the room ended meanwhile.
        if (ended) return;
        io.execute(() -> {
            if (ended) return;
            try {
                String accessToken = session();
                if (route.equals("create")) accountToken = accessToken;
                JSONObject result = HubClient.call(origin, "/guest/" + route, accessToken, body);
                if (route.equals("create")) {
                    String parsedCode = result.getString("code");
                    // The code must be exactly 24 lowercase hex characters, so
                    // "0123456789abcdef01234567" passes and an uppercase or 23-character value
                    // throws.
                    if (!parsedCode.matches("[0-9a-f]{24}")) throw new IllegalArgumentException();
                    code = parsedCode;
                    token = HubClient.opaque(result, "token");
                }
                main.post(() -> {
                    if (ended) return;
                    try { done.accept(result); }
                    catch (Exception exception) {
                        end(UiText.t("邀請資料不完整，請重新建立。", "Invitation information is incomplete. Create a new invitation."));
                    }
                });
            } catch (Exception error) {
                main.post(() -> end(UiText.t(
                        "連線已結束。請確認登入與網路，再建立新的邀請。",
                        "Connection ended. Check your sign-in and network, then create a new invitation."
                )));
            }
        });
    }

    private void poll() {
        if (ended) return;
        // Each poll ends the invitation if the phone is locked.
        if (appContext.getSystemService(KeyguardManager.class).isKeyguardLocked()) {
            end(UiText.t("手機已鎖定，本次邀請已結束。", "Phone locked. The invitation has ended."));
            return;
        }
        // Only unapproved invitations expire: after 300000 ms, five minutes, from creation; once
        // approved there is no limit.
        if (!approved && SystemClock.elapsedRealtime() - created > 300000L) {
            end(UiText.t("邀請已到期。", "Invitation expired."));
            return;
        }
        call("poll", payload(), object -> {
            boolean offered = !object.optString("sdp").isEmpty();
            if (!object.isNull("peer")) {
                // The peer string is wrapped in an object so HubClient.email can check its format.
                String email = HubClient.email(new JSONObject().put("email", object.getString("peer")));
                // A different account appearing after one was shown ends the invitation, so
                // approve cannot apply to a swapped viewer.
                if (!viewer.isEmpty() && !viewer.equals(email)) {
                    end(UiText.t("觀看帳號已變更，本次邀請已結束。", "The viewer account changed. The invitation has ended."));
                    return;
                }
                // The device proof is read only when the viewer first appears; a proof that fails
                // verification throws inside Done and ends the room.
                if (viewer.isEmpty() && object.has("deviceProof")) {
                    device = GuestDeviceProof.verify(origin, object.getString("trustScope"), code,
                            object.getJSONObject("deviceProof"));
                }
                viewer = email;
                if (!approved) description = UiText.t("請確認觀看者的 Google 帳號。", "Check the viewer’s Google Account.");
            }
            // Passed on for each poll carrying an SDP; the peer ignores all but the first.
            if (connection != null && offered) connection.answer(object.getString("sdp"), object.optJSONObject("answerProof"));
            // Forwarded only once sharing is approved and claimed, and only when the field is a
            // real boolean rather than absent or a string.
            if (approved && claimed && connection != null && object.opt("viewerLimited") instanceof Boolean) {
                connection.viewerLimited(object.getBoolean("viewerLimited"));
            }
            // The next poll is scheduled only after this response is handled, so polls never
            // overlap; a failed call ends the room instead of rescheduling.
            if (!ended) main.postDelayed(this::poll, 1250L);
        });
    }

    void approve(String account, boolean remember, Runnable whenApproved) {
        // account must equal the viewer currently shown, so an approval given on screen cannot
        // land on a different viewer.
        if (!canApprove() || !viewer.equals(account) || PhoneShareService.active) return;
        approved = true;
        // Remembering is possible only with a device proof, since the stored key comes from it.
        rememberDevice = device != null && remember;
        description = UiText.t("等待 Android 螢幕分享確認…", "Waiting for Android screen sharing approval…");
        // whenApproved runs only after the hub confirms accept.
        call("accept", payload(), object -> whenApproved.run());
    }

    /**
     * Hands the current room out once: claimed is set here, so a second claim with the same handle
     * returns null.
     */
    static GuestCastRoom claim(String handle) {
        GuestCastRoom room = current;
        if (room == null || !room.handle.equals(handle) || !room.approved || room.claimed ||
                room.ended || room.viewer.isEmpty()) return null;
        room.claimed = true;
        return room;
    }

    /**
     * Sends the peer's offer with the invitation code and token; the hub's reply is not used.
     */
    void offer(String sdp) {
        JSONObject body = payload();
        try { body.put("sdp", sdp); }
        catch (JSONException error) {
            end(UiText.t("無法建立影像連線。", "Could not connect the video stream.")); return;
        }
        call("offer", body, object -> {});
    }

    void end(String reason) {
        // Repeated calls do nothing. current is cleared and pending polls are removed first, then
        // the peer is closed and stopService runs at most once.
        if (ended) return;
        ended = true; current = null; result = reason; main.removeCallbacksAndMessages(null);
        GuestCastPeer peer = connection; connection = null;
        if (peer != null) peer.close();
        Runnable stop = stopService; stopService = null;
        if (stop != null) stop.run();
        io.execute(() -> {
            // The hub is told only if create got that far, and any error is ignored since the room
            // is already over.
            if (!code.isEmpty() && !token.isEmpty() && !accountToken.isEmpty()) {
                try { HubClient.call(origin, "/guest/end", accountToken, payload()); }
                catch (Exception ignored) {}
            }
        });
        // shutdown still runs the queued end notification but no new work can be submitted, which
        // is why call returns early once ended is set.
        io.shutdown();
    }
}
