package models;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Room DAO for the chats table, keyed by chat_id. Apart from the LiveData query, every method runs
 * synchronously and must be called off the main thread.
 */
@Dao
public interface ChatDao {

    // An existing row with the same chat id is replaced
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertChat(ChatItem chat);

    @Query("SELECT * FROM chats WHERE chat_id = :chatId LIMIT 1")
    ChatItem getChatById(int chatId);

    /**
     * More than one row may match, and without ORDER BY it is not fixed which one comes back.
     * Returns null when nothing matches.
     */
    @Query("SELECT * FROM chats WHERE chat_peer = :peerId AND chat_type = :chatType LIMIT 1")
    ChatItem getChatByPeerId(int peerId, int chatType);

    /**
     * Returns 0 or 1, since chat_id is the primary key.
     */
    @Query("SELECT COUNT(*) FROM chats WHERE chat_id = :chatId")
    int chatExists(int chatId);

    @Query("SELECT * FROM chats")
    List<ChatItem> getAllChats();

    // Pinned chats first, then the most recent
    @Query("SELECT * FROM chats ORDER BY is_pinned DESC, last_timestamp DESC")
    LiveData<List<ChatItem>> getAllChatsLive();

    @Query("SELECT chat_id FROM chats")
    List<Integer> getAllChatIds();

    /**
     * An unknown chat_id changes no row and raises no error.
     */
    @Query("UPDATE chats SET last_message = :lastMessage, last_timestamp = :timestamp WHERE chat_id = :chatId")
    void updateLastMessage(int chatId, String lastMessage, long timestamp);

    @Query("UPDATE chats SET unread_count = unread_count + 1 WHERE chat_id = :chatId")
    void incrementUnreadCount(int chatId);

    @Query("UPDATE chats SET unread_count = 0 WHERE chat_id = :chatId")
    void resetUnread(int chatId);

    @Query("UPDATE chats SET is_pinned = 1 WHERE chat_id = :chatId")
    void pinChat(int chatId);

    @Query("UPDATE chats SET is_pinned = 0 WHERE chat_id = :chatId")
    void unpinChat(int chatId);

    @Query("DELETE FROM chats WHERE chat_id = :chatId")
    void deleteChat(int chatId);

    @Query("DELETE FROM chats")
    void clearAllChats();
}
