package models;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Room DAO for the messages table. Methods that return a plain value or list run synchronously, so
 * they must be called off the main thread. The LiveData query is the exception: Room runs it in
 * the background and re-emits whenever the messages table changes.
 */
@Dao
public interface ChatMessageDao {

    // Chat ID'sine göre mesaj geçmişini getir
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp ASC")
    List<ChatMessageItem> getChatHistory(int chatId);

    // Chat için son mesajı al
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp DESC LIMIT 1")
    ChatMessageItem getLastMessage(int chatId);

    // Belirli bir chat'in tüm mesajlarını sil
    @Query("DELETE FROM messages WHERE chatId = :chatId")
    void deleteByChatId(int chatId);

    // Mesaj sayısını getir
    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatId")
    int getMessageCount(int chatId);

    // LiveData ile gerçek zamanlı mesaj güncellemeleri
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp ASC")
    LiveData<List<ChatMessageItem>> getMessagesByChatIdLive(int chatId);

    // Mesajı local ID ile bul
    @Query("SELECT * FROM messages WHERE local_id = :localId LIMIT 1")
    ChatMessageItem getMessageByLocalId(long localId);

    // Mesajı server ID ile bul
    @Query("SELECT * FROM messages WHERE serverMessageId = :serverMessageId " +
            "AND serverMessageId > 0 LIMIT 1")
    ChatMessageItem getMessageByServerId(long serverMessageId);

    // Mesajı UUID ile bul
    @Query("SELECT * FROM messages WHERE messageUuid = :uuid LIMIT 1")
    ChatMessageItem getMessageByUuid(String uuid);

    // Chat'te belirli bir zamandan önceki mesajları getir
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND timestamp < :timestamp " +
            "ORDER BY timestamp DESC LIMIT :limit")
    List<ChatMessageItem> getMessagesBeforeTime(int chatId, long timestamp, int limit);

    // Bekleyen mesajları getir (status = 0)
    @Query("SELECT * FROM messages WHERE status = 0 ORDER BY timestamp ASC")
    List<ChatMessageItem> getPendingMessages();

    // Mesaj durumunu, sunucu ID'sini ve zamanını güncelle
    @Query("UPDATE messages SET status = :status, serverMessageId = :serverMessageId, timestamp = :timestamp WHERE local_id = :localId")
    void updateMessageStatusAndTime(long localId, long serverMessageId, int status, long timestamp);

    // Önceki mesajları getir (pagination için)
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND timestamp < :timestamp " +
            "ORDER BY timestamp DESC LIMIT :limit")
    List<ChatMessageItem> getOlderMessages(int chatId, long timestamp, int limit);

    // Mesajın retry sayısını artır
    @Query("UPDATE messages SET retryCount = retryCount + 1 WHERE local_id = :localId")
    void incrementRetryCount(long localId);

    // Tüm mesajları temizle
    @Query("DELETE FROM messages")
    void clearAllMessages();

    // Mesaj ekle ve ID döndür
    @Insert
    long insertMessage(ChatMessageItem message);

    // Mesaj güncelle
    @Update
    void updateMessage(ChatMessageItem message);

    // Download ID ile mesajı al
    @Query("SELECT * FROM messages WHERE downloadId = :downloadId LIMIT 1")
    ChatMessageItem getMessageByDownloadId(long downloadId);

    // Okunmamış mesajları belirli bir göndericiden getir
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND senderId = :senderId AND status != 3")
    List<ChatMessageItem> getUnreadMessagesFromUser(int chatId, int senderId);
}
