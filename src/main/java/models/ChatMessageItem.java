/*
 * Stores one chat message as a Room row in the chat_messages table, holding its send/read status,
 * message kind, attached file details and the message it replies to. Both helper constructors
 * stamp the current time and start the message as pending text, and the file-based one then adds
 * the file fields and the message type. The helper predicates at the end are read-only checks: the
 * status ones compare the status field with the constants, and the file ones test the URL or path
 * strings for null or empty.
 */
package models;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room reads and writes each private field through its matching getter and setter, so a new column
 * needs both methods as well as a ColumnInfo name.
 */
@Entity(tableName = "chat_messages")
public class ChatMessageItem {

    // 📊 Durum sabitleri
    public static final int STATUS_PENDING = 0;       // Sunucuya gönderilmeyi bekliyor
    /**
     * Status values climb from 0 to 3 as the message moves forward, while STATUS_ERROR (-1) sits
     * outside that range, so an errored message makes isPending, isSent, isDelivered and isRead
     * all return false.
     */
    public static final int STATUS_SENT = 1;          // Sunucuya ulaştı
    public static final int STATUS_DELIVERED = 2;     // Alıcıya ulaştı
    public static final int STATUS_READ = 3;          // Alıcı okudu
    public static final int STATUS_ERROR = -1;        // Hata oluştu

    // 📨 Mesaj türleri
    public static final int TYPE_TEXT = 0;
    /**
     * Media types are 0 to 3 and the system types are negative, so the two groups never share a
     * value in messageType.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_VOICE = 3;

    // 📝 Sistem mesaj türleri
    /** Görünür sistem mesajı */
    public static final int TYPE_SYSTEM_VISIBLE = -1;
    /** Görünür sistem bildirimi mesajı */
    public static final int TYPE_SYSTEM_VISIBLE_NOTIFICATION = -2;
    /** Gizli sistem talimatı (UI'da gösterilmez) */
    public static final int TYPE_SYSTEM_HIDDEN = -3;

    // 🗨️ Sohbet türleri
    public static final int CHAT_TYPE_PRIVATE = 1;
    public static final int CHAT_TYPE_GROUP = 2;

    // 📋 Ana alanlar
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "local_id")
    private long localId;

    // Sunucudan gelen unique mesaj ID'si
    @ColumnInfo(name = "server_message_id") // Veritabanında sütun adı
    private long serverMessageId;

    @ColumnInfo(name = "chat_id")
    private int chatId;

    @ColumnInfo(name = "content")
    private String content;

    @ColumnInfo(name = "timestamp")
    private long timestamp;

    @ColumnInfo(name = "sender_id")
    private int senderId;

    @ColumnInfo(name = "sender_name")
    private String senderName;

    /**
     * The no-argument constructor leaves this default in place, so a bare object counts as pending
     * until a stored value or a setter replaces it.
     */
    @ColumnInfo(name = "status")
    private int status = STATUS_PENDING;

    @ColumnInfo(name = "message_type")
    private int messageType = TYPE_TEXT;

    // 📎 Dosya ile ilgili alanlar
    @ColumnInfo(name = "file_name")
    private String fileName;

    @ColumnInfo(name = "file_size")
    private long fileSize;

    @ColumnInfo(name = "file_path")
    private String filePath; // Dosya yolu/URI'si

    @ColumnInfo(name = "message_uuid")
    private String messageUuid;

    /**
     * isFileDownloaded and isDownloaded both return this same flag.
     */
    @ColumnInfo(name = "file_downloaded")
    private boolean fileDownloaded = false;

    @ColumnInfo(name = "retry_count")
    private int retryCount = 0;

    /**
     * Starts at -1 rather than 0 for a freshly built object.
     */
    @ColumnInfo(name = "download_id")
    private long downloadId = -1;

    /**
     * Defaults to 0 for a message that was built without reply details.
     */
    @ColumnInfo(name = "reply_to_id")
    private long replyToId = 0;

    @ColumnInfo(name = "reply_to_name")
    private String replyToName;

    @ColumnInfo(name = "reply_to_text")
    private String replyToText;

    /**
     * Stays 0 until setReadAt is called.
     */
    @ColumnInfo(name = "read_at")
    private long readAt = 0;

    // --- Room için boş constructor ---
    public ChatMessageItem() {}

    // --- Yardımcı constructor ---
    public ChatMessageItem(int chatId, String content, int senderId, String senderName) {
        this.chatId = chatId;
        this.content = content;
        this.senderId = senderId;
        this.senderName = senderName;
        // The message time is the moment of construction in epoch milliseconds, and localId stays
        // 0 so Room's autoGenerate key assigns a real id on insert.
        this.timestamp = System.currentTimeMillis();
        this.status = STATUS_PENDING;
        this.messageType = TYPE_TEXT; // Varsayılan tip metin
    }

    // Mesaj tipi ile birlikte kullanılan constructor
    public ChatMessageItem(int chatId, String content, String filePath, String fileName, long fileSize, int messageType, int senderId, String senderName) {
        // The constructor chains to the four-argument one first, so time and pending status are
        // set, and then it overwrites the type; for example, passing TYPE_IMAGE (1) gives a
        // pending image message that carries the current time. fileUrl is not set here, so hasFile
        // returns false until setFileUrl is called.
        this(chatId, content, senderId, senderName);
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.messageType = messageType;
    }

    // --- Getter ve Setter Metodları ---

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public long getServerMessageId() {
        return serverMessageId;
    }

    public void setServerMessageId(long serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public int getChatId() {
        return chatId;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    /**
     * This field is declared among the methods but is still a mapped column, and it is the only
     * field that hasFile checks.
     */
    @ColumnInfo(name = "file_url")
    private String fileUrl; // Sunucudan gelen dosya URL'si

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * This holds the local path or URI, which is separate from fileUrl; hasLocalFile tests this
     * field instead.
     */
    public String getFilePath() { // Tek bir path veya URI'si döndürür
        return filePath;
    }

    public void setFilePath(String filePath) { // Tek bir path veya URI'si ayarlar
        this.filePath = filePath;
    }


    public boolean isFileDownloaded() {
        return fileDownloaded;
    }

    public void setFileDownloaded(boolean fileDownloaded) {
        this.fileDownloaded = fileDownloaded;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    // content için takma ad
    public String getText() {
        // This is an alias for content: getText/getContent and setText/setContent read and write
        // the same field.
        return content;
    }

    public void setText(String text) {
        this.content = text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getMessageUuid() {
        return messageUuid;
    }

    public void setMessageUuid(String messageUuid) {
        this.messageUuid = messageUuid;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public long getReplyToId() {
        return replyToId;
    }

    public void setReplyToId(long replyToId) {
        this.replyToId = replyToId;
    }

    public String getReplyToName() {
        return replyToName;
    }

    public void setReplyToName(String replyToName) {
        this.replyToName = replyToName;
    }

    public String getReplyToText() {
        return replyToText;
    }

    public void setReplyToText(String replyToText) {
        this.replyToText = replyToText;
    }

    public long getReadAt() {
        return readAt;
    }

    public void setReadAt(long readAt) {
        this.readAt = readAt;
    }

    public boolean isDownloaded() {
        return this.fileDownloaded;
    }

    // --- Yardımcı metodlar ---

    public boolean isPending() {
        // Each of these status checks is an exact match, so only one of them can be true for a
        // given status.
        return status == STATUS_PENDING;
    }

    public boolean isSent() {
        return status == STATUS_SENT;
    }

    public boolean isDelivered() {
        return status == STATUS_DELIVERED;
    }

    public boolean isRead() {
        return status == STATUS_READ;
    }

    /**
     * A message with a local filePath but no fileUrl returns false here; both null and "" count as
     * having no file.
     */
    public boolean hasFile() {
        // Dosya var mı kontrolü, fileUrl null veya boş değilse true döner.
        return fileUrl != null && !fileUrl.isEmpty();
    }

    /**
     * Mesajın yerel bir dosyası olup olmadığını kontrol eden yardımcı metot.
     * Bu, filePath'in null veya boş olup olmadığını kontrol eder.
     * @return Mesaj için yerel bir dosya yolu/URI'sinin olup olmadığı
     */
    public boolean hasLocalFile() {
        return filePath != null && !filePath.isEmpty();
    }


    /**
     * The check compares senderId with the given id, so it returns true only when the current user
     * sent the message.
     */
    public boolean isMine(int currentUserId) {
        return this.senderId == currentUserId;
    }
}
