package server;

// Stand-in for the app's backend database (notes/data.md §3.8): the whole state as plain objects,
// kept in memory and, when the server has a data folder, saved to state.json after changes.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Db {
    static class User {
        int id;
        String email, passHash, salt, name, code, lang;
        long created, lastSeen;
    }

    static class Contact {
        int ownerId, contactId;
        String name;
        boolean blocked;
    }

    static class Chat {
        int id, type, ownerId;
        int userA, userB; // the two users of a private chat (type 1)
        String name;
        long created, avatarUpdatedAt;
        Integer avatarFileId;
        // user id -> "owner" | "admin" | "member", in joining order
        LinkedHashMap<Integer, String> members = new LinkedHashMap<>();
    }

    static class Message {
        long id, timestamp, replyTo;
        int chatId, senderId, type;
        String content, uuid, fileUrl, fileName, replyToName, replyToText;
        long fileSize;
        Map<Integer, Long> readBy = new HashMap<>();
    }

    static class PushToken {
        String token, locale;
        int userId, type;
    }

    static class Report {
        int reporterId, peerId, chatId;
        String text, messageContent;
        long reportTime, received;
    }

    static class FileRec {
        int id;
        String name, mime;
        long size;
    }

    int nextUserId = 1001, nextChatId = 1, nextFileId = 1;
    long nextMessageId = 1;
    Map<Integer, User> users = new LinkedHashMap<>();
    Map<String, Integer> sessions = new HashMap<>();
    List<Contact> contacts = new ArrayList<>();
    Map<Integer, Chat> chats = new LinkedHashMap<>();
    Map<Long, Message> messages = new LinkedHashMap<>();
    Map<String, PushToken> pushTokens = new HashMap<>();
    List<Report> reports = new ArrayList<>();
    Map<Integer, FileRec> files = new HashMap<>();
    Map<String, Map<String, String>> callOffers = new HashMap<>();

    private static final Gson GSON = new GsonBuilder().enableComplexMapKeySerialization().create();

    static Db load(Path file) throws IOException {
        if (file == null || !Files.exists(file)) return new Db();
        return GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Db.class);
    }

    // Called with the Db lock held.
    void save(Path file) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(this), StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    Contact contact(int ownerId, int contactId) {
        for (Contact c : contacts) if (c.ownerId == ownerId && c.contactId == contactId) return c;
        return null;
    }

    /** The private chat between two users, whoever of them is still a member. */
    Chat privateChat(int a, int b) {
        for (Chat c : chats.values()) {
            if (c.type != 1) continue;
            if ((c.userA == a && c.userB == b) || (c.userA == b && c.userB == a)) return c;
        }
        return null;
    }

    /** For a private chat: the other of its two users. */
    int peerOf(Chat c, int userId) {
        return c.userA == userId ? c.userB : c.userA;
    }

    /** The name userId sees for other: their own contact name for them, else the user's name. */
    String nameFor(int userId, int other) {
        Contact c = contact(userId, other);
        if (c != null && c.name != null && !c.name.isEmpty()) return c.name;
        User u = users.get(other);
        return u != null ? u.name : "User " + other;
    }

    Message lastMessage(int chatId) {
        Message last = null;
        for (Message m : messages.values()) if (m.chatId == chatId) last = m;
        return last;
    }
}
