package server;

// Stand-in for the backend's call signalling WebSocket wss://ws.callhub.example/ws_calls
// (notes/voip.md §2.A, VoIP/voipcalls_SignalingClient): relays between the two users of a call
// with the names the client reads, answers busy, pushes each incoming call to the callee (the client
// rings from the push) and keeps it for a callee that has no socket yet.

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CallHub {
    private static final long RING_MS = 60_000;

    private static class Call {
        String id;
        int caller, callee;
        boolean video, active, delivered;
        long created = System.currentTimeMillis();
        JsonObject incoming;
        final List<JsonObject> queued = new ArrayList<>(); // candidates sent before delivery
    }

    private final Main main;
    private final Map<Integer, Session> sockets = new ConcurrentHashMap<>();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "call-hub");
        t.setDaemon(true);
        return t;
    });

    CallHub(Main main) {
        this.main = main;
    }

    void stop() {
        timer.shutdownNow();
    }

    private boolean send(int userId, JsonObject frame) {
        Session s = sockets.get(userId);
        if (s == null || !s.isOpen()) return false;
        s.sendText(frame.toString(), Callback.NOOP);
        return true;
    }

    Session.Listener endpoint(int userId) {
        return new Endpoint(userId);
    }

    /** One socket of a user (public: Jetty calls its methods by reflection). */
    public class Endpoint extends Session.Listener.AbstractAutoDemanding {
        private final int userId;

        Endpoint(int userId) {
            this.userId = userId;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            super.onWebSocketOpen(session);
            sockets.put(userId, session); // the latest socket wins
            deliverPending(userId);
        }

        @Override
        public void onWebSocketText(String text) {
            try {
                onFrame(userId, JsonParser.parseString(text).getAsJsonObject());
            } catch (RuntimeException e) {
                Main.log("call ws: bad frame from " + userId + ": " + e);
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason, Callback callback) {
            callback.succeed();
            // a newer socket of the same user keeps its mapping
            if (!sockets.remove(userId, getSession())) return;
            timer.schedule(() -> dropCallsOf(userId), 15, TimeUnit.SECONDS);
        }
    }

    /** After a socket closed and none came back: its calls end for the peer. */
    private synchronized void dropCallsOf(int userId) {
        if (sockets.containsKey(userId)) return;
        for (Call c : new ArrayList<>(calls.values())) {
            if (c.caller != userId && !(c.callee == userId && c.delivered)) continue;
            calls.remove(c.id);
            send(c.caller == userId ? c.callee : c.caller, frame("end_call", c.id, userId));
            missedIfUnanswered(c);
        }
    }

    private synchronized void deliverPending(int userId) {
        for (Call c : calls.values()) {
            if (c.callee != userId || c.delivered) continue;
            if (System.currentTimeMillis() - c.created > RING_MS) continue;
            if (!send(userId, c.incoming)) return;
            c.delivered = true;
            for (JsonObject q : c.queued) send(userId, q);
            c.queued.clear();
        }
    }

    private boolean busy(int userId, String exceptCallId) {
        long now = System.currentTimeMillis();
        for (Call c : calls.values()) {
            if (c.id.equals(exceptCallId) || (c.caller != userId && c.callee != userId)) continue;
            if (c.active || now - c.created < RING_MS) return true;
        }
        return false;
    }

    private static JsonObject frame(String type, String callId, int fromId) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("call_id", callId);
        o.addProperty("from_id", fromId);
        return o;
    }

    private synchronized void onFrame(int me, JsonObject f) {
        String type = str(f, "type");
        if (type.equals("ping")) {
            JsonObject pong = new JsonObject();
            pong.addProperty("type", "pong");
            if (f.has("id")) pong.add("id", f.get("id"));
            send(me, pong);
            return;
        }
        int target = f.has("target_id") ? f.get("target_id").getAsInt() : -1;
        String callId = str(f, "call_id");
        boolean known;
        synchronized (main.db) {
            known = main.db.users.containsKey(target);
        }
        // end_call with target -1 after a reset, echoes, frames without a call: dropped
        if (target <= 0 || target == me || !known || callId.isEmpty()) return;
        Call call = calls.get(callId);
        switch (type) {
            case "offer":
                if (f.has("is_renegotiation") && f.get("is_renegotiation").getAsBoolean()) {
                    JsonObject out = frame("offer", callId, me);
                    out.add("sdp", f.get("sdp"));
                    out.addProperty("is_video", f.has("is_video") && f.get("is_video").getAsBoolean());
                    out.addProperty("is_renegotiation", true);
                    if (f.has("relay_candidates")) out.add("relay_candidates", f.get("relay_candidates"));
                    send(target, out);
                } else {
                    offer(me, target, callId, f, call);
                }
                break;
            case "answer":
                if (call == null) return;
                call.active = true;
                JsonObject answer = frame("call_answer", callId, me);
                answer.add("answer", f.get("sdp"));
                send(target, answer);
                break;
            case "ice_candidate": {
                JsonObject out = frame("ice_candidate", callId, me);
                out.add("candidate", f.get("candidate"));
                if (f.has("sdpMid")) out.add("sdpMid", f.get("sdpMid"));
                if (f.has("sdpMLineIndex")) out.add("sdpMLineIndex", f.get("sdpMLineIndex"));
                if (call != null && target == call.callee && !call.delivered) call.queued.add(out);
                else send(target, out);
                break;
            }
            case "reject_call":
            case "end_call":
                if (call == null) return;
                calls.remove(callId);
                if (target == call.caller || call.delivered) send(target, frame(type, callId, me));
                if (me == call.caller) missedIfUnanswered(call);
                break;
            case "video_status": {
                JsonObject out = frame("video_status", callId, me);
                out.addProperty("enabled", f.has("enabled") && f.get("enabled").getAsBoolean());
                send(target, out);
                break;
            }
            case "mute":
            case "unmute": {
                JsonObject out = frame(type.equals("mute") ? "peer_muted" : "peer_unmuted", callId, me);
                out.addProperty("enabled", f.has("enabled") && f.get("enabled").getAsBoolean());
                send(target, out);
                break;
            }
            default:
                break;
        }
    }

    private void offer(int me, int target, String callId, JsonObject f, Call existing) {
        if (existing != null) return; // the same offer again: delivered once
        if (busy(target, callId)) {
            JsonObject out = new JsonObject();
            out.addProperty("type", "call_busy");
            out.addProperty("call_id", callId);
            send(me, out);
            return;
        }
        Call c = new Call();
        c.id = callId;
        c.caller = me;
        c.callee = target;
        c.video = f.has("is_video") && f.get("is_video").getAsBoolean();
        String callerName;
        synchronized (main.db) {
            Db.User u = main.db.users.get(me);
            callerName = u != null ? u.name : "User " + me;
        }
        c.incoming = new JsonObject();
        c.incoming.addProperty("type", "incoming_call");
        c.incoming.addProperty("call_id", callId);
        c.incoming.addProperty("caller_id", me);
        c.incoming.addProperty("caller_name", callerName);
        c.incoming.add("offer", f.get("sdp"));
        c.incoming.addProperty("is_video", c.video);
        if (f.has("relay_candidates")) c.incoming.add("relay_candidates", f.get("relay_candidates"));
        calls.put(callId, c);
        c.delivered = send(target, c.incoming);
        JsonObject push = new JsonObject();
        push.addProperty("type", "incoming_call");
        push.addProperty("call_id", callId);
        push.addProperty("caller_id", me);
        push.addProperty("caller_name", callerName);
        push.addProperty("is_video", c.video ? "1" : "0");
        push.add("offer", f.get("sdp"));
        main.push.toUser(target, push);
        JsonObject ringing = new JsonObject();
        ringing.addProperty("type", "call_status");
        ringing.addProperty("status", "ringing");
        ringing.addProperty("call_id", callId);
        send(me, ringing);
    }

    /** A call that was never answered: a missed-call push. */
    private void missedIfUnanswered(Call c) {
        if (c.active) return;
        JsonObject push = new JsonObject();
        push.addProperty("type", "missed_call");
        push.addProperty("call_id", c.id);
        push.add("caller_name", c.incoming.get("caller_name"));
        push.addProperty("is_video", c.video ? "1" : "0");
        main.push.toUser(c.callee, push);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }
}
