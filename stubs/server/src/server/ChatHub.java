package server;

// Stand-in for the backend's chat WebSocket wss://ws.chatapp.example/ws_chat?user_id=&token=
// (notes/data.md §3.4, services/WebSocketService): client frames carry "action", server frames
// carry "type"; delivery goes by chat membership.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ChatHub {
    private final Main main;
    private final Map<Integer, Set<Session>> conns = new ConcurrentHashMap<>();

    ChatHub(Main main) {
        this.main = main;
    }

    boolean online(int userId) {
        Set<Session> s = conns.get(userId);
        return s != null && !s.isEmpty();
    }

    void send(int userId, JsonObject frame) {
        Set<Session> s = conns.get(userId);
        if (s == null) return;
        String text = frame.toString();
        for (Session session : s) if (session.isOpen()) session.sendText(text, Callback.NOOP);
    }

    /** Users who share a chat or a contact entry with userId: they see its presence. */
    private Set<Integer> related(int userId) {
        Set<Integer> out = new HashSet<>();
        Db db = main.db;
        synchronized (db) {
            for (Db.Chat c : db.chats.values()) if (c.members.containsKey(userId)) out.addAll(c.members.keySet());
            for (Db.Contact c : db.contacts) {
                if (c.ownerId == userId) out.add(c.contactId);
                if (c.contactId == userId) out.add(c.ownerId);
            }
        }
        out.remove(userId);
        return out;
    }

    private static JsonObject presence(String type, int userId, long lastSeen) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("user_id", userId);
        if (lastSeen > 0) o.addProperty("last_seen", lastSeen);
        return o;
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
            Set<Session> mine = conns.computeIfAbsent(userId, k -> new CopyOnWriteArraySet<>());
            boolean first = mine.isEmpty();
            mine.add(session);
            for (int other : related(userId)) {
                if (!online(other)) continue;
                if (first) send(other, presence("user_online", userId, 0));
                session.sendText(presence("user_online", other, 0).toString(), Callback.NOOP);
            }
        }

        @Override
        public void onWebSocketText(String text) {
            try {
                onFrame(userId, getSession(), JsonParser.parseString(text).getAsJsonObject());
            } catch (RuntimeException e) {
                Main.log("chat ws: bad frame from " + userId + ": " + e);
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason, Callback callback) {
            callback.succeed();
            Set<Session> mine = conns.get(userId);
            if (mine == null) return;
            mine.remove(getSession());
            if (!mine.isEmpty()) return;
            long now = System.currentTimeMillis();
            synchronized (main.db) {
                Db.User u = main.db.users.get(userId);
                if (u != null) u.lastSeen = now;
            }
            main.changed();
            for (int other : related(userId)) send(other, presence("user_offline", userId, now));
        }
    }

    private void onFrame(int me, Session session, JsonObject f) {
        // A user action arrives as {"type":"user_action","action":"recording_voice",...}.
        if ("user_action".equals(str(f, "type"))) {
            JsonObject out = f.deepCopy();
            out.addProperty("user_id", me);
            toOtherMembers(me, num(f, "chat_id"), out);
            return;
        }
        switch (str(f, "action")) {
            case "ping": {
                JsonObject pong = new JsonObject();
                pong.addProperty("type", "pong");
                session.sendText(pong.toString(), Callback.NOOP);
                break;
            }
            case "join_chat":
                sendChatStatus(me, session, num(f, "chat_id"));
                break;
            case "typing": {
                JsonObject out = new JsonObject();
                out.addProperty("type", "typing");
                out.addProperty("chat_id", num(f, "chat_id"));
                out.addProperty("is_typing", f.has("is_typing") && f.get("is_typing").getAsBoolean());
                // the client reads the typist's id under "peerId"
                out.addProperty("peerId", me);
                out.addProperty("peer_id", me);
                out.addProperty("user_id", me);
                toOtherMembers(me, num(f, "chat_id"), out);
                break;
            }
            case "mark_read":
                main.api.markRead(me, f.get("message_id").getAsLong(), num(f, "chat_id"));
                break;
            case "get_user_status": {
                int uid = num(f, "user_id");
                JsonObject out = new JsonObject();
                out.addProperty("type", "user_status");
                out.addProperty("user_id", uid);
                out.addProperty("online", online(uid));
                synchronized (main.db) {
                    Db.User u = main.db.users.get(uid);
                    out.addProperty("last_seen", u != null ? u.lastSeen : 0);
                }
                session.sendText(out.toString(), Callback.NOOP);
                break;
            }
            default:
                // pong, leave_chat: nothing to do (delivery goes by membership)
                break;
        }
    }

    /** Answers join_chat with the online state of the chat's other members. */
    private void sendChatStatus(int me, Session session, int chatId) {
        JsonArray participants = new JsonArray();
        synchronized (main.db) {
            Db.Chat c = main.db.chats.get(chatId);
            if (c == null || !c.members.containsKey(me)) return;
            for (int uid : c.members.keySet()) {
                if (uid == me) continue;
                Db.User u = main.db.users.get(uid);
                JsonObject p = new JsonObject();
                p.addProperty("user_id", uid);
                p.addProperty("online", online(uid));
                p.addProperty("last_seen", u != null ? u.lastSeen : 0);
                participants.add(p);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("type", "chat_status");
        out.addProperty("chat_id", chatId);
        out.add("participants", participants);
        session.sendText(out.toString(), Callback.NOOP);
    }

    private void toOtherMembers(int me, int chatId, JsonObject frame) {
        Set<Integer> members;
        synchronized (main.db) {
            Db.Chat c = main.db.chats.get(chatId);
            if (c == null || !c.members.containsKey(me)) return;
            members = new HashSet<>(c.members.keySet());
        }
        members.remove(me);
        for (int uid : members) send(uid, frame);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : -1;
    }
}
