package models;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room entity for one chat of the chat list, keyed by the server's chat id.
 */
@Entity(tableName = "chats")
public class ChatItem {

    @PrimaryKey
    @ColumnInfo(name = "chat_id")
    private int chatId;

    // 1 = private, 2 = group
    @ColumnInfo(name = "chat_type")
    private int chatType;

    @ColumnInfo(name = "chat_name")
    private String chatName;

    // Other user of a private chat; 0 or less when unknown
    @ColumnInfo(name = "chat_peer")
    private int chatPeer;

    @ColumnInfo(name = "chat_owner")
    private int chatOwner;

    @ColumnInfo(name = "last_message")
    private String lastMessage;

    @ColumnInfo(name = "last_timestamp")
    private long lastTimestamp;

    @ColumnInfo(name = "avatar_url")
    private String avatarUrl;

    @ColumnInfo(name = "avatar_updated_at")
    private long avatarUpdatedAt;

    // Raw JSON text as the server sends it
    @ColumnInfo(name = "participants")
    private String participants;

    @ColumnInfo(name = "is_pinned")
    private boolean pinned;

    @ColumnInfo(name = "unread_count")
    private int unreadCount;

    public ChatItem() {}

    public int getChatId() { return chatId; }
    public void setChatId(int chatId) { this.chatId = chatId; }

    public int getChatType() { return chatType; }
    public void setChatType(int chatType) { this.chatType = chatType; }

    public String getChatName() { return chatName; }
    public void setChatName(String chatName) { this.chatName = chatName; }

    public int getChatPeer() { return chatPeer; }
    public void setChatPeer(int chatPeer) { this.chatPeer = chatPeer; }

    public int getChatOwner() { return chatOwner; }
    public void setChatOwner(int chatOwner) { this.chatOwner = chatOwner; }

    public String getLastMessage() { return lastMessage; }
    public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }

    public long getLastTimestamp() { return lastTimestamp; }
    public void setLastTimestamp(long lastTimestamp) { this.lastTimestamp = lastTimestamp; }

    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }

    public long getAvatarUpdatedAt() { return avatarUpdatedAt; }
    public void setAvatarUpdatedAt(long avatarUpdatedAt) { this.avatarUpdatedAt = avatarUpdatedAt; }

    public String getParticipants() { return participants; }
    public void setParticipants(String participants) { this.participants = participants; }

    public boolean isPinned() { return pinned; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }

    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
}
