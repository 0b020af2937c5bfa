package server;

// Stand-in for the push services (FCM/HMS) the backend would send through: a queue per push
// token (tokens saved by savepushtoken) that the HMS stand-in pulls. See Main for the endpoint.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Push {
    private final Main main;
    private final Map<String, Deque<JsonObject>> queues = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Push(Main main) {
        this.main = main;
    }

    /** Queues a data message for every push token of the user; every value becomes a string. */
    void toUser(int userId, JsonObject payload) {
        JsonObject flat = new JsonObject();
        for (Map.Entry<String, JsonElement> e : payload.entrySet()) {
            if (e.getValue().isJsonNull()) continue;
            flat.addProperty(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
        List<String> tokens = new ArrayList<>();
        synchronized (main.db) {
            for (Db.PushToken t : main.db.pushTokens.values()) if (t.userId == userId) tokens.add(t.token);
        }
        synchronized (this) {
            for (String t : tokens) queues.computeIfAbsent(t, k -> new ArrayDeque<>()).add(flat);
            if (!tokens.isEmpty()) notifyAll();
        }
    }

    /** Returns and removes what is queued for the token, waiting up to waitMs for something. */
    synchronized JsonArray pull(String token, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.min(Math.max(waitMs, 0), 60_000);
        Deque<JsonObject> q;
        while ((q = queues.get(token)) == null || q.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return new JsonArray();
            wait(left);
        }
        JsonArray out = new JsonArray();
        while (!q.isEmpty()) out.add(q.poll());
        return out;
    }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder("hms-");
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
