/*
 * Answers the backend's form actions. handle takes a parsed Form, runs dispatch while holding the
 * Db lock, and calls main.changed() after each success. Four actions need no session; every other
 * action needs a token from db.sessions whose user id equals the posted id. Handlers read and
 * change Db's maps and lists in place, build Gson replies, and send events to chat members through
 * main.chats, also passing them to main.push for users that main.chats reports offline. Replies
 * use HTTP 200 with the outcome in the body's "error" field; the one exception is turn_servers
 * without a session, which gets HTTP 401.
 */
package server;

// Stand-in for the backend's form actions (notes/data.md §3.1-3.3): auth on /connect/ of
// api.chatservice.example, contacts on /connect/ of api.messenger.example, the gateway on
// api.chat-backend.example/gateway/ and turn_servers on api.voip-service.example/api/. Every
// action is answered on any of them. Success is "error":200; error text goes under both
// "error_message" and "message"; timestamps are milliseconds.

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Api {
    /** A posted form: string fields (repeatable) and file parts. */
    static class Form {
        /**
         * Each name maps to every value posted under it, in the order add received them, so
         * repeated fields such as participant_ids[] or user_ids[] collect into one list.
         */
        final Map<String, List<String>> fields = new HashMap<>();
        /**
         * File parts keyed by part name; send reads "file" and groupAvatar reads "avatar".
         */
        final Map<String, Upload> files = new HashMap<>();

        void add(String name, String value) {
            // The list is created on the first value of a name, so later values with the same name
            // are appended rather than replacing it.
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        String str(String name) {
            List<String> v = fields.get(name);
            // Gives only the first value, and "" when the field is absent or has no values, so
            // callers can trim and compare without checking for null.
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        List<String> all(String name) {
            // Gives the stored list when the name exists, otherwise an immutable empty list, so
            // callers can loop over the result without a null check.
            return fields.getOrDefault(name, List.of());
        }

        long lng(String name) {
            try {
                // Surrounding whitespace is trimmed first, so " 42 " parses as 42.
                return Long.parseLong(str(name).trim());
            } catch (NumberFormatException e) {
                // An absent field gives "" from str, which fails to parse, so a missing value and
                // a non-numeric value both come back as -1.
                return -1;
            }
        }

        int num(String name) {
            // The narrowing cast keeps only the low 32 bits, so 4294967297 becomes 1; -1 stays -1.
            return (int) lng(name);
        }
    }

    /**
     * One posted file part: the file name and content type as sent, plus the raw bytes.
     * groupAvatar treats zero-length bytes as no image.
     */
    static class Upload {
        String fileName, contentType;
        byte[] bytes;
    }

    /** An HTTP status and the JSON body. */
    static class Reply {
        /**
         * This is the HTTP status. Almost every reply uses 200 and reports the real outcome
         * through the body's "error" code.
         */
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * Pairs of code and display name; translate_languages returns them in this order.
     */
    private static final String[][] LANGUAGES = {{"en", "English"}, {"ru", "Russian"}, {"de", "German"},
            {"fr", "French"}, {"es", "Spanish"}, {"it", "Italian"}, {"pt", "Portuguese"}, {"uk", "Ukrainian"},
            {"tr", "Turkish"}, {"ar", "Arabic"}, {"zh", "Chinese"}, {"ja", "Japanese"}};

    private final Main main;
    private final Db db;
    private final SecureRandom random = new SecureRandom();
    /**
     * HMAC key for the TURN credentials. It is refilled with random bytes every time an Api is
     * constructed, so credentials issued by an earlier instance were signed with a different key.
     */
    private final byte[] turnSecret = new byte[20];

    Api(Main main) {
        this.main = main;
        this.db = main.db;
        random.nextBytes(turnSecret);
    }

    /**
     * The base success body; handlers add their result fields to it.
     */
    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("error", 200);
        return o;
    }

    /**
     * Error replies still use HTTP 200; the code goes in "error" and the text goes under both
     * message keys.
     */
    static Reply err(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("error_message", message);
        o.addProperty("message", message);
        return new Reply(200, o);
    }

    private static Reply reply(JsonObject o) {
        return new Reply(200, o);
    }

    Reply handle(Form f) {
        String action = f.str("action");
        Reply r;
        // Holding the db lock makes every dispatch run one at a time against the shared maps.
        // markRead locks db again, which Java's reentrant monitors allow when dispatch reaches it.
        synchronized (db) {
            r = dispatch(action, f);
        }
        // main.changed() runs only for bodies with error 200; replies built by err skip it.
        if (r.body.has("error") && r.body.get("error").getAsInt() == 200) main.changed();
        return r;
    }

    private Reply dispatch(String action, Form f) {
        // Actions that work without a session; every other action needs a logged-in user.
        switch (action) {
            case "authorization": return authorization(f);
            case "reguser": return reguser(f);
            case "recoverpass": return recoverpass(f);
            case "translate_languages": return languages();
            default: break;
        }
        // The token maps to a user id, and that id must equal the posted "id", so a token sent
        // with a different id is refused. Integer == int unboxes and compares values: with
        // token→7, id "7" passes, while a missing id gives -1 and fails.
        Integer sessionUser = db.sessions.get(f.str("token"));
        Db.User me = sessionUser != null && sessionUser == f.num("id") ? db.users.get(sessionUser) : null;
        if (me == null) {
            // turn_servers alone gets a real HTTP 401, carrying the same body that err builds.
            if (action.equals("turn_servers")) {
                return new Reply(401, err(401, "Not authorized").body);
            }
            return err(401, "Not authorized");
        }
        // Every handler below is given a non-null, authenticated me.
        switch (action) {
            case "getcontacts": return getcontacts(me);
            case "addcontact": return addcontact(me, f);
            case "deletecontact": return deletecontact(me, f);
            case "editcontactname": return editcontactname(me, f);
            case "searchusers": return searchusers(me, f);
            case "blockcontact": return block(me, f, true);
            case "unblockcontact": return block(me, f, false);
            case "removeselffromcontact": return removeself(me, f);
            case "savepushtoken": return savepushtoken(me, f);
            // The session is checked, but the offer is stored from the form fields alone; me is
            // not passed in.
            case "save_call_offer": return saveCallOffer(f);
            case "getchatlist": return getchatlist(me);
            case "sendmsg": return send(me, f, null);
            // Same path as sendmsg. With no "file" part, upload is null and the request is handled
            // as a text message.
            case "uploadchatfile": return send(me, f, f.files.get("file"));
            case "update_message_status": return markRead(me, f.lng("message_id"), f.num("chat_id"));
            case "createchat": return createchat(me, f);
            case "check_contact_exists": return checkContactExists(me, f);
            case "add_contact_silent": return addContactSilent(me, f);
            case "getchatparticipants": return participants(me, f);
            case "leavechat": return leavechat(me, f);
            case "addparticipant": return addparticipant(me, f);
            case "getonechathistory": return history(me, f);
            case "getchataddableusers": return addable(me, f);
            case "translation_text": return translate(f);
            case "checkchat": return checkchat(me, f);
            case "report_user": return report(me, f);
            case "update_group_name": return renameGroup(me, f);
            case "remove_participant": return removeParticipant(me, f);
            case "set_admin_status": return setAdmin(me, f);
            case "transfer_ownership": return transferOwnership(me, f);
            case "update_group_avatar": return groupAvatar(me, f);
            case "turn_servers": return turnServers(me);
            // An unknown action from a caller without a session gets 401 above, not this 400.
            default: return err(400, "Unknown action: " + action);
        }
    }

    // ---- auth ----

    private Reply authorization(Form f) {
        // The login is trimmed but the password is not, so whitespace in the password counts
        // toward the hash.
        Db.User u = db.userByEmail(f.str("login").trim());
        // An unknown e-mail and a wrong password give the same 403, so the reply does not show
        // which one failed.
        if (u == null || !u.passHash.equals(hash(u.salt, f.str("pass")))) return err(403, "Wrong e-mail or password");
        // 24 random bytes give a 48-character hex token. Each login adds a new session, and
        // earlier tokens stay in db.sessions.
        String token = randomHex(24);
        db.sessions.put(token, u.id);
        JsonObject o = ok();
        o.addProperty("id", u.id);
        o.addProperty("token", token);
        o.addProperty("name", u.name);
        return reply(o);
    }

    private Reply reguser(Form f) {
        String email = f.str("email").trim();
        // Each check has its own code: 100 for a malformed address and 101 for one already
        // registered.
        if (!EMAIL.matcher(email).matches()) return err(100, "Invalid e-mail");
        if (db.userByEmail(email) != null) return err(101, "This e-mail is already registered");
        Db.User u = new Db.User();
        // Post-increment: the user takes the current counter value, and the counter moves on for
        // the next user.
        u.id = db.nextUserId++;
        u.email = email;
        u.name = email.substring(0, email.indexOf('@'));
        // A six-digit access code with leading zeros, so 4217 becomes "004217". addcontact
        // requires this code.
        u.code = String.format("%06d", random.nextInt(1_000_000));
        u.lang = f.str("lang");
        u.created = System.currentTimeMillis();
        db.users.put(u.id, u);
        // newPassword sets the salt and hash on the user. The plain password exists only in this
        // mail.
        String pass = newPassword(u);
        main.mail(email, pass, "Welcome! Your password: " + pass + "  (user id " + u.id + ", access code " + u.code + ")");
        return reply(ok());
    }

    /**
     * Anyone who knows a registered e-mail can trigger this. The old password stops matching at
     * once, while existing sessions are left in place.
     */
    private Reply recoverpass(Form f) {
        Db.User u = db.userByEmail(f.str("email").trim());
        if (u == null) return err(404, "User not found");
        String pass = newPassword(u);
        main.mail(u.email, pass, "Your new password: " + pass + "  (user id " + u.id + ", access code " + u.code + ")");
        return reply(ok());
    }

    /**
     * The 56-character alphabet leaves out l, o, I, O, 0 and 1. Ten characters are drawn, a fresh
     * 8-byte salt (16 hex characters) is set, and the hash is stored. The plain text is returned
     * only to the caller.
     */
    private String newPassword(Db.User u) {
        String alphabet = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        u.salt = randomHex(8);
        u.passHash = hash(u.salt, sb.toString());
        return sb.toString();
    }

    private Reply languages() {
        JsonArray list = new JsonArray();
        for (String[] l : LANGUAGES) {
            JsonObject o = new JsonObject();
            o.addProperty("code", l[0]);
            o.addProperty("name", l[1]);
            list.add(o);
        }
        JsonObject o = ok();
        o.add("languages", list);
        return reply(o);
    }

    // ---- contacts ----

    private Reply getcontacts(Db.User me) {
        JsonArray list = new JsonArray();
        // A linear scan over every contact entry, keeping those owned by me. A blocked contact
        // shows status 1, any other shows 0.
        for (Db.Contact c : db.contacts) {
            if (c.ownerId != me.id) continue;
            JsonObject o = new JsonObject();
            o.addProperty("idcontact", c.contactId);
            o.addProperty("name", db.nameFor(me.id, c.contactId));
            o.addProperty("status", c.blocked ? 1 : 0);
            list.add(o);
        }
        JsonObject o = ok();
        o.add("contacts", list);
        return reply(o);
    }

    private Reply addcontact(Db.User me, Form f) {
        int cid = f.num("contact_id");
        // Checked before the lookup, so adding yourself is refused even with a correct code.
        if (cid == me.id) return err(400, "You cannot add yourself");
        Db.User target = db.users.get(cid);
        if (target == null) return err(404, "User not found");
        // The posted code is trimmed and must equal the target's access code exactly.
        if (!target.code.equals(f.str("contact_code").trim())) return err(403, "Wrong access code");
        addContact(me.id, cid, f.str("name").trim());
        return reply(ok());
    }

    private void addContact(int owner, int cid, String name) {
        // An existing entry for the same owner and contact is reused, so each pair has at most one
        // Contact.
        Db.Contact c = db.contact(owner, cid);
        if (c == null) {
            c = new Db.Contact();
            c.ownerId = owner;
            c.contactId = cid;
            db.contacts.add(c);
        }
        // A non-empty name always overwrites. An empty name only fills in a missing one, using the
        // target's profile name: an existing "Bob" plus "" stays "Bob". Callers check that cid is
        // a user first, because db.users.get(cid) is read here.
        if (!name.isEmpty() || c.name == null) c.name = name.isEmpty() ? db.users.get(cid).name : name;
    }

    private Reply deletecontact(Db.User me, Form f) {
        Db.Contact c = db.contact(me.id, f.num("contact_id"));
        if (c == null) return err(404, "Contact not found");
        // Removes only my entry; the other user's entry for me is untouched.
        db.contacts.remove(c);
        return reply(ok());
    }

    private Reply editcontactname(Db.User me, Form f) {
        Db.Contact c = db.contact(me.id, f.num("contact_id"));
        if (c == null) return err(404, "Contact not found");
        String name = f.str("name").trim();
        if (name.isEmpty()) return err(400, "Empty name");
        c.name = name;
        return reply(ok());
    }

    private Reply searchusers(Db.User me, Form f) {
        // The query is lowercased and then matched against the exact id string, the e-mail
        // ignoring case, or any part of the name. For example, "ann" finds "Joanna". An empty
        // query returns an empty list, not every user.
        String q = f.str("query").trim().toLowerCase();
        JsonArray list = new JsonArray();
        if (!q.isEmpty()) {
            for (Db.User u : db.users.values()) {
                if (u.id == me.id) continue;
                if (String.valueOf(u.id).equals(q) || u.email.equalsIgnoreCase(q) || u.name.toLowerCase().contains(q)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("user_id", u.id);
                    o.addProperty("name", u.name);
                    list.add(o);
                }
            }
        }
        JsonObject o = ok();
        o.add("users", list);
        return reply(o);
    }

    private Reply block(Db.User me, Form f, boolean blocked) {
        int cid = f.num("contact_id");
        Db.Contact c = db.contact(me.id, cid);
        if (c == null) {
            // Blocking someone not yet in my contacts first adds them, provided they exist and are
            // not me. Unblocking needs an existing entry.
            if (!blocked || !db.users.containsKey(cid) || cid == me.id) return err(404, "Contact not found");
            addContact(me.id, cid, "");
            c = db.contact(me.id, cid);
        }
        c.blocked = blocked;
        return reply(ok());
    }

    private Reply removeself(Db.User me, Form f) {
        // The arguments are reversed here: this finds the entry owned by contact_id that points at
        // me, and removes me from their list.
        Db.Contact c = db.contact(f.num("contact_id"), me.id);
        if (c == null) return err(404, "You are not in this user's contacts");
        db.contacts.remove(c);
        return reply(ok());
    }

    private Reply checkContactExists(Db.User me, Form f) {
        JsonObject o = ok();
        o.addProperty("exists", db.contact(me.id, f.num("contact_id")) != null);
        return reply(o);
    }

    /**
     * Unlike addcontact, no access code is asked for; the user only has to exist and not be me.
     */
    private Reply addContactSilent(Db.User me, Form f) {
        int cid = f.num("contact_id");
        if (cid == me.id) return err(400, "You cannot add yourself");
        if (!db.users.containsKey(cid)) return err(404, "User not found");
        addContact(me.id, cid, f.str("name").trim());
        return reply(ok());
    }

    // ---- push tokens, calls ----

    private Reply savepushtoken(Db.User me, Form f) {
        String token = f.str("pushtoken").trim();
        if (token.isEmpty()) return err(400, "Empty push token");
        // Keyed by the token string, so saving the same token as another user reassigns it to that
        // user instead of adding a second record.
        Db.PushToken t = db.pushTokens.computeIfAbsent(token, k -> new Db.PushToken());
        t.token = token;
        t.userId = me.id;
        // A missing or non-numeric tokentype is stored as -1.
        t.type = f.num("tokentype");
        t.locale = f.str("locale");
        return reply(ok());
    }

    /**
     * Fields that are absent are stored as "". LinkedHashMap keeps the keys in this listed order,
     * and a repeated call_id replaces the earlier offer.
     */
    private Reply saveCallOffer(Form f) {
        if (f.str("call_id").isEmpty()) return err(400, "No call_id");
        Map<String, String> offer = new LinkedHashMap<>();
        for (String k : new String[]{"call_id", "offer", "caller_id", "caller_name", "callee_id", "is_video", "candidates"}) {
            offer.put(k, f.str(k));
        }
        db.callOffers.put(f.str("call_id"), offer);
        return reply(ok());
    }

    private Reply turnServers(Db.User me) {
        // TURN REST style credentials: "<expiry s>:<user id>" signed with the server's secret
        String username = (System.currentTimeMillis() / 1000 + 86400) + ":" + me.id;
        String credential;
        try {
            // HmacSHA1 is an algorithm every Java platform must provide, so the catch below only
            // wraps unexpected failures.
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(turnSecret, "HmacSHA1"));
            // The credential is the Base64 of the HMAC-SHA1 over the UTF-8 username, made with
            // this instance's turnSecret.
            credential = Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        JsonArray list = new JsonArray();
        JsonObject stun = new JsonObject();
        // The STUN entry has no credentials. Both TURN entries, UDP and TCP, share the same
        // username and credential.
        stun.addProperty("urls", "stun:api.voip-service.example:3478");
        list.add(stun);
        for (String url : new String[]{"turn:api.voip-service.example:3478?transport=udp", "turn:api.voip-service.example:3478?transport=tcp"}) {
            JsonObject turn = new JsonObject();
            turn.addProperty("urls", url);
            turn.addProperty("username", username);
            turn.addProperty("credential", credential);
            list.add(turn);
        }
        JsonObject o = ok();
        o.add("iceservers", list);
        return reply(o);
    }

    // ---- chats ----

    private Reply getchatlist(Db.User me) {
        JsonArray list = new JsonArray();
        for (Db.Chat c : db.chats.values()) {
            if (!c.members.containsKey(me.id)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("chat_id", c.id);
            o.addProperty("chat_type", c.type);
            o.addProperty("chat_name", chatName(c, me.id));
            // Only private chats (type 1) report a peer; groups send -1.
            o.addProperty("chat_peer", c.type == 1 ? db.peerOf(c, me.id) : -1);
            o.addProperty("chat_owner", c.ownerId);
            Db.Message last = db.lastMessage(c.id);
            o.addProperty("last_message_type", last != null ? last.type : 0);
            o.addProperty("last_message", last != null && last.content != null ? last.content : "");
            o.addProperty("last_message_filename", last != null && last.fileName != null ? last.fileName : "");
            // A chat with no messages reports its creation time, so it still sorts by time.
            o.addProperty("last_timestamp", last != null ? last.timestamp : c.created);
            o.addProperty("avatar_url", "");
            o.addProperty("avatar_updated_at", c.avatarUpdatedAt);
            // Member ids as the set's toString without spaces, for example "[3, 7]" becomes
            // "[3,7]".
            o.addProperty("participants", c.members.keySet().toString().replace(" ", ""));
            list.add(o);
        }
        JsonObject o = ok();
        o.add("chats", list);
        return reply(o);
    }

    private String chatName(Db.Chat c, int userId) {
        // A private chat is named by what the viewer calls the peer, so each side can see a
        // different name; a group uses its stored name.
        return c.type == 1 ? db.nameFor(userId, db.peerOf(c, userId)) : c.name;
    }

    /** The chat if userId is a member, else null. */
    private Db.Chat memberChat(Db.User me, int chatId) {
        Db.Chat c = db.chats.get(chatId);
        return c != null && c.members.containsKey(me.id) ? c : null;
    }

    private Reply send(Db.User me, Form f, Upload upload) {
        Db.Chat c = db.chats.get(f.num("chat_id"));
        if (c == null) return err(404, "Chat not found");
        if (c.type == 1 && (c.userA == me.id || c.userB == me.id)) {
            int peer = db.peerOf(c, me.id);
            Db.Contact theirs = db.contact(peer, me.id);
            if (theirs != null && theirs.blocked) return err(403, "This user has blocked you");
            // a private chat comes back to whoever of the two had left it
            c.members.putIfAbsent(me.id, "member");
            c.members.putIfAbsent(peer, "member");
        }
        // For groups, membership is required; in a private chat this passes because of the re-adds
        // above.
        if (!c.members.containsKey(me.id)) return err(403, "You are not a member of this chat");
        String uuid = f.str("message_uuid");
        // Resending with the same sender and uuid returns the earlier message's reply and creates
        // nothing new. It scans all messages in the database.
        if (!uuid.isEmpty()) {
            for (Db.Message m : db.messages.values()) {
                if (m.senderId == me.id && uuid.equals(m.uuid)) return reply(sent(m));
            }
        }
        Db.Message m = new Db.Message();
        if (upload == null) {
            m.content = f.str("text");
            // Whitespace-only text is refused, but accepted text is stored untrimmed. Text
            // messages leave m.type at the Message default.
            if (m.content.trim().isEmpty()) return err(400, "Empty message");
        } else {
            int type = f.num("message_type");
            // Only types 1 to 3 are kept; anything else, including a missing value (-1), becomes
            // 2.
            m.type = type >= 1 && type <= 3 ? type : 2;
            m.content = "";
            Db.FileRec file = main.storeFile(upload);
            m.fileName = file.name;
            m.fileSize = file.size;
            m.fileUrl = main.fileUrl(file);
        }
        long replyTo = f.lng("reply_to");
        // A missing reply_to (-1) or an unknown id finds nothing. A message from another chat is
        // ignored, so quotes never cross chats.
        Db.Message r = db.messages.get(replyTo);
        if (r != null && r.chatId == c.id) {
            m.replyTo = replyTo;
            m.replyToName = r.senderId == 0 ? "System" : db.nameFor(me.id, r.senderId);
            // Types 1 to 3 quote the file name instead of the content.
            m.replyToText = r.type == 1 || r.type == 2 || r.type == 3 ? r.fileName : r.content;
        }
        // The id is taken only after every check has passed, so a refused message uses no id.
        m.id = db.nextMessageId++;
        m.chatId = c.id;
        m.senderId = me.id;
        m.uuid = uuid.isEmpty() ? null : uuid;
        m.timestamp = System.currentTimeMillis();
        db.messages.put(m.id, m);
        JsonObject frame = messageJson(m, c);
        frame.addProperty("type", "new_message");
        // The frame goes to every member, the sender included. Push goes only to other members
        // whom main.chats reports offline.
        for (int uid : c.members.keySet()) {
            main.chats.send(uid, frame);
            if (uid != me.id && !main.chats.online(uid)) main.push.toUser(uid, frame);
        }
        return reply(sent(m));
    }

    /**
     * The sender's reply: the server id, timestamp and any file details, so the client can match
     * its pending copy by uuid.
     */
    private static JsonObject sent(Db.Message m) {
        JsonObject o = ok();
        o.addProperty("message_id", m.id);
        o.addProperty("timestamp", m.timestamp);
        if (m.uuid != null) o.addProperty("message_uuid", m.uuid);
        if (m.fileUrl != null) {
            o.addProperty("file_url", m.fileUrl);
            o.addProperty("file_name", m.fileName);
            o.addProperty("file_size", m.fileSize);
        }
        return o;
    }

    /** A message as new_message carries it (also the history element). */
    JsonObject messageJson(Db.Message m, Db.Chat c) {
        JsonObject o = new JsonObject();
        // The id is sent under both "id" and "message_id"; history uses the same object.
        o.addProperty("id", m.id);
        o.addProperty("message_id", m.id);
        o.addProperty("chat_id", m.chatId);
        o.addProperty("chat_type", c.type);
        o.addProperty("sender_id", m.senderId);
        Db.User sender = db.users.get(m.senderId);
        o.addProperty("sender_name", sender != null ? sender.name : "System");
        // the client reads "messagetype"; "message_type" is the name used everywhere else
        o.addProperty("messagetype", m.type);
        o.addProperty("message_type", m.type);
        if (m.uuid != null) o.addProperty("message_uuid", m.uuid);
        o.addProperty("content", m.content);
        o.addProperty("timestamp", m.timestamp);
        if (m.fileUrl != null) {
            o.addProperty("file_url", m.fileUrl);
            o.addProperty("file_name", m.fileName);
            o.addProperty("file_size", m.fileSize);
        }
        // Reply fields appear only when replyTo is positive, and the id is sent under both
        // reply_to_id and reply_to.
        if (m.replyTo > 0) {
            o.addProperty("reply_to_id", m.replyTo);
            o.addProperty("reply_to", m.replyTo);
            o.addProperty("reply_to_name", m.replyToName);
            o.addProperty("reply_to_text", m.replyToText);
        }
        return o;
    }

    /** update_message_status and WS mark_read: read by userId, the author hears message_read. */
    Reply markRead(int userId, long messageId, int chatId) {
        Db.Message m;
        // Locks db itself because this runs outside handle as well (WS mark_read). Inside handle
        // the lock is simply taken again.
        synchronized (db) {
            m = db.messages.get(messageId);
            Db.Chat c = db.chats.get(chatId);
            // A wrong chat, a chat that is gone, and a reader who is not a member all give the
            // same 404.
            if (m == null || m.chatId != chatId || c == null || !c.members.containsKey(userId)) return err(404, "Message not found");
            // Reading your own message, or reading one again, succeeds without an event and keeps
            // the first read time.
            if (m.senderId == userId || m.readBy.containsKey(userId)) return reply(ok());
            m.readBy.put(userId, System.currentTimeMillis());
        }
        // State is flagged and the frame is sent after the lock is released.
        main.changed();
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "message_read");
        frame.addProperty("message_id", m.id);
        frame.addProperty("chat_id", m.chatId);
        frame.addProperty("reader_id", userId);
        frame.addProperty("read_at", m.readBy.get(userId));
        // Only the author is told; other members get no message_read.
        main.chats.send(m.senderId, frame);
        return reply(ok());
    }

    private Reply markRead(Db.User me, long messageId, int chatId) {
        return markRead(me.id, messageId, chatId);
    }

    /** A system line in the chat, to every member and to the extra users given. */
    private void systemMessage(Db.Chat c, String text, int... alsoTo) {
        // A system line has type -1 and leaves senderId unset. messageJson names it "System" when
        // no user matches the sender id.
        Db.Message m = new Db.Message();
        m.id = db.nextMessageId++;
        m.chatId = c.id;
        m.type = -1;
        m.content = text;
        m.timestamp = System.currentTimeMillis();
        db.messages.put(m.id, m);
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "system_message");
        frame.addProperty("chat_id", c.id);
        frame.addProperty("text", text);
        frame.addProperty("timestamp", m.timestamp);
        frame.addProperty("id", m.id);
        List<Integer> to = new ArrayList<>(c.members.keySet());
        // alsoTo reaches users no longer in members, such as someone just removed, without sending
        // them the frame twice.
        for (int u : alsoTo) if (!to.contains(u)) to.add(u);
        for (int uid : to) {
            main.chats.send(uid, frame);
            // Unlike send, the actor is also pushed to when main.chats reports them offline.
            if (!main.chats.online(uid)) main.push.toUser(uid, frame);
        }
    }

    private Reply createchat(Db.User me, Form f) {
        int type = f.num("chat_type");
        JsonObject o = ok();
        if (type == 1) {
            int partner = f.num("partner_id");
            // When partner_id is absent (-1), the first participant_ids[] value is used.
            // Integer.parseInt is not caught here.
            if (partner <= 0 && !f.all("participant_ids[]").isEmpty()) partner = Integer.parseInt(f.all("participant_ids[]").get(0).trim());
            if (partner == me.id || !db.users.containsKey(partner)) return err(404, "User not found");
            // An existing private chat between the two users is reused, so each pair gets one
            // chat.
            Db.Chat c = db.privateChat(me.id, partner);
            if (c == null) {
                c = newChat(1, me.id, "");
                c.userA = me.id;
                c.userB = partner;
                c.members.put(me.id, "member");
                c.members.put(partner, "member");
            }
            // A caller who had left rejoins here. The partner is added back only by send.
            c.members.putIfAbsent(me.id, "member");
            o.addProperty("chat_id", c.id);
            o.addProperty("chat_type", 1);
            o.addProperty("chat_name", chatName(c, me.id));
            o.addProperty("chat_peer", partner);
            return reply(o);
        }
        if (type != 2) return err(400, "Unknown chat type");
        List<Integer> ids = new ArrayList<>();
        for (String s : f.all("participant_ids[]")) {
            try {
                int id = Integer.parseInt(s.trim());
                // Silently drops me, unknown ids, duplicates, and (below) non-numeric values.
                if (id != me.id && db.users.containsKey(id) && !ids.contains(id)) ids.add(id);
            } catch (NumberFormatException ignored) {
                // skipped
            }
        }
        if (ids.isEmpty()) return err(400, "No participants");
        String name = f.str("chat_name").trim();
        // An empty name becomes "Group". The creator is owner and everyone else is a member.
        Db.Chat c = newChat(2, me.id, name.isEmpty() ? "Group" : name);
        c.members.put(me.id, "owner");
        for (int id : ids) c.members.put(id, "member");
        systemMessage(c, me.name + " created the group \"" + c.name + "\"");
        o.addProperty("chat_id", c.id);
        o.addProperty("chat_type", 2);
        o.addProperty("chat_name", c.name);
        return reply(o);
    }

    private Db.Chat newChat(int type, int owner, String name) {
        Db.Chat c = new Db.Chat();
        // Chat ids come from a counter in Db, so they are unique for as long as that counter is
        // kept.
        c.id = db.nextChatId++;
        c.type = type;
        c.ownerId = owner;
        c.name = name;
        c.created = System.currentTimeMillis();
        db.chats.put(c.id, c);
        return c;
    }

    private Reply participants(Db.User me, Form f) {
        Db.Chat c = memberChat(me, f.num("chat_id"));
        if (c == null) return err(404, "Chat not found");
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, String> e : c.members.entrySet()) {
            JsonObject p = new JsonObject();
            p.addProperty("user_id", e.getKey());
            p.addProperty("name", e.getKey() == me.id ? me.name : db.nameFor(me.id, e.getKey()));
            p.addProperty("member_role", e.getValue());
            list.add(p);
        }
        JsonObject o = ok();
        o.addProperty("chat_owner", c.ownerId);
        o.add("participants", list);
        return reply(o);
    }

    private Reply leavechat(Db.User me, Form f) {
        Db.Chat c = memberChat(me, f.num("chat_id"));
        if (c == null) return err(404, "Chat not found");
        c.members.remove(me.id);
        // When the last member leaves, the chat and all its messages are deleted and no system
        // line is sent.
        if (c.members.isEmpty()) {
            db.chats.remove(c.id);
            db.messages.values().removeIf(m -> m.chatId == c.id);
            return reply(ok());
        }
        if (c.type == 2) {
            if (c.ownerId == me.id) {
                // A departing owner passes ownership to the first admin in c.members iteration
                // order, or to the first remaining member if there is no admin. members is not
                // empty here.
                int next = c.members.keySet().iterator().next();
                for (Map.Entry<Integer, String> e : c.members.entrySet()) {
                    if (e.getValue().equals("admin")) {
                        next = e.getKey();
                        break;
                    }
                }
                c.ownerId = next;
                c.members.put(next, "owner");
            }
            // Only groups announce a departure; leaving a private chat is silent, and send re-adds
            // both sides.
            systemMessage(c, me.name + " left the group");
        }
        return reply(ok());
    }

    /** The group if me may manage it (owner, or admin when adminToo), else an error reply. */
    private Object managed(Db.User me, Form f, boolean adminToo) {
        Db.Chat c = memberChat(me, f.num("chat_id"));
        if (c == null) return err(404, "Chat not found");
        if (c.type != 2) return err(400, "Not a group");
        String role = c.members.get(me.id);
        if (!role.equals("owner") && !(adminToo && role.equals("admin"))) {
            return err(403, adminToo ? "Only the owner or an admin can do this" : "Only the owner can do this");
        }
        return c;
    }

    private Reply addparticipant(Db.User me, Form f) {
        Object g = managed(me, f, true);
        if (g instanceof Reply) return (Reply) g;
        Db.Chat c = (Db.Chat) g;
        List<String> names = new ArrayList<>();
        for (String s : f.all("user_ids[]")) {
            int id;
            try {
                id = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // Skips unknown users and users already in the group. Non-numeric ids were skipped
            // just above.
            if (!db.users.containsKey(id) || c.members.containsKey(id)) continue;
            c.members.put(id, "member");
            names.add(db.nameFor(me.id, id));
        }
        // Fails only when nobody new was added; one line then announces every name added.
        if (names.isEmpty()) return err(400, "No one to add");
        systemMessage(c, me.name + " added " + String.join(", ", names));
        return reply(ok());
    }

    private Reply history(Db.User me, Form f) {
        Db.Chat c = memberChat(me, f.num("chat_id"));
        if (c == null) return err(404, "Chat not found");
        JsonArray list = new JsonArray();
        // All messages of the chat in db.messages iteration order, with no paging.
        for (Db.Message m : db.messages.values()) {
            if (m.chatId != c.id) continue;
            JsonObject o = messageJson(m, c);
            boolean readByOther = false;
            // Status 3 when anyone besides the sender has read the message, otherwise 1. markRead
            // never records the sender, so any reader counts.
            for (int r : m.readBy.keySet()) readByOther |= r != m.senderId;
            o.addProperty("status", readByOther ? 3 : 1);
            list.add(o);
        }
        JsonObject o = ok();
        o.add("messages", list);
        return reply(o);
    }

    private Reply addable(Db.User me, Form f) {
        Db.Chat c = memberChat(me, f.num("chat_id"));
        if (c == null) return err(404, "Chat not found");
        JsonArray list = new JsonArray();
        for (Db.Contact k : db.contacts) {
            // Offers my contacts who are not in the chat and whose user record still exists.
            if (k.ownerId != me.id || c.members.containsKey(k.contactId) || !db.users.containsKey(k.contactId)) continue;
            JsonObject u = new JsonObject();
            u.addProperty("user_id", k.contactId);
            u.addProperty("name", db.nameFor(me.id, k.contactId));
            list.add(u);
        }
        JsonObject o = ok();
        o.add("users", list);
        return reply(o);
    }

    private Reply translate(Form f) {
        String text = f.str("user_text");
        String lang = f.str("target_lang").trim();
        if (text.isEmpty() || lang.isEmpty()) return err(400, "Nothing to translate");
        // no translation engine here: the text comes back marked with the target language
        JsonObject o = ok();
        // For example, "hi" with "de" comes back as "[de] hi".
        o.addProperty("translation", "[" + lang + "] " + text);
        return reply(o);
    }

    private Reply checkchat(Db.User me, Form f) {
        int cid = f.num("contact_id");
        if (!db.users.containsKey(cid)) return err(404, "User not found");
        JsonObject o = ok();
        Db.Contact theirs = db.contact(cid, me.id);
        Db.Chat c = db.privateChat(me.id, cid);
        if (theirs != null && theirs.blocked) {
            o.addProperty("status", "blocked");
        } else if (c != null && c.members.containsKey(me.id)) {
            o.addProperty("status", "exists");
            o.addProperty("chat_id", c.id);
            o.addProperty("chat_name", chatName(c, me.id));
        } else {
            o.addProperty("status", "not_exists");
        }
        return reply(o);
    }

    private Reply report(Db.User me, Form f) {
        if (f.str("report_text").trim().isEmpty()) return err(400, "Empty report");
        Db.Report r = new Db.Report();
        r.reporterId = me.id;
        r.peerId = f.num("peer_id");
        r.chatId = f.num("chat_id");
        r.text = f.str("report_text");
        // report_time is the client's value, and -1 when missing; received is the server's clock.
        r.reportTime = f.lng("report_time");
        r.messageContent = f.str("message_content");
        r.received = System.currentTimeMillis();
        db.reports.add(r);
        Main.log("report from " + me.id + " about " + r.peerId + ": " + r.text);
        return reply(ok());
    }

    private Reply renameGroup(Db.User me, Form f) {
        Object g = managed(me, f, true);
        if (g instanceof Reply) return (Reply) g;
        Db.Chat c = (Db.Chat) g;
        String name = f.str("new_name").trim();
        if (name.isEmpty()) return err(400, "Empty name");
        c.name = name;
        systemMessage(c, me.name + " renamed the group to \"" + name + "\"");
        return reply(ok());
    }

    private Reply removeParticipant(Db.User me, Form f) {
        Object g = managed(me, f, true);
        if (g instanceof Reply) return (Reply) g;
        Db.Chat c = (Db.Chat) g;
        int uid = f.num("user_id");
        String role = c.members.get(uid);
        if (role == null) return err(404, "Not a member");
        // Nobody may remove themselves or the owner, and only the owner may remove an admin.
        if (uid == me.id || role.equals("owner") || (role.equals("admin") && !c.members.get(me.id).equals("owner"))) {
            return err(403, "This member cannot be removed by you");
        }
        c.members.remove(uid);
        // The removed user is passed as alsoTo, so they still get the notice after leaving
        // members.
        systemMessage(c, me.name + " removed " + db.nameFor(me.id, uid), uid);
        return reply(ok());
    }

    private Reply setAdmin(Db.User me, Form f) {
        // Owner only (adminToo is false). An is_admin value other than exactly "1" demotes to
        // member.
        Object g = managed(me, f, false);
        if (g instanceof Reply) return (Reply) g;
        Db.Chat c = (Db.Chat) g;
        int uid = f.num("user_id");
        String role = c.members.get(uid);
        if (role == null) return err(404, "Not a member");
        if (role.equals("owner")) return err(400, "The owner's role cannot change");
        boolean admin = f.str("is_admin").equals("1");
        c.members.put(uid, admin ? "admin" : "member");
        systemMessage(c, db.nameFor(me.id, uid) + (admin ? " is now an admin" : " is no longer an admin"));
        return reply(ok());
    }

    private Reply transferOwnership(Db.User me, Form f) {
        Object g = managed(me, f, false);
        if (g instanceof Reply) return (Reply) g;
        Db.Chat c = (Db.Chat) g;
        int uid = f.num("new_owner_id");
        if (uid == me.id || !c.members.containsKey(uid)) return err(404, "Not a member");
        // The old owner becomes an admin, not a plain member, and ownerId moves to the new owner.
        c.members.put(me.id, "admin");
        c.members.put(uid, "owner");
        c.ownerId = uid;
        systemMessage(c, db.nameFor(me.id, uid) + " is now the owner");
        return reply(ok());
    }

    private Reply groupAvatar(Db.User me, Form f) {
        Object g = managed(me, f, true);
        if (g instanceof Reply) return (Reply) g;
        Db.Chat c = (Db.Chat) g;
        Upload up = f.files.get("avatar");
        if (up == null || up.bytes.length == 0) return err(400, "No image");
        // Stores the file's id; getchatlist reports the time from avatarUpdatedAt.
        c.avatarFileId = main.storeFile(up).id;
        c.avatarUpdatedAt = System.currentTimeMillis();
        systemMessage(c, me.name + " changed the group photo");
        return reply(ok());
    }

    // ---- helpers ----

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // Formatter prints a byte as unsigned, so (byte) -1 becomes "ff"; n bytes give 2n
        // characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String hash(String salt, String pass) {
        try {
            // SHA-256 of "salt:pass" in UTF-8, written as 64 lowercase hex characters. For
            // example, salt "ab12" and password "x" hash the string "ab12:x".
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + pass).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
