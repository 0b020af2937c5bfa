package models;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room entity for one contact, keyed by userId. Column names are the ones ContactDao's queries use.
 */
@Entity(tableName = "contacts")
public class Contact {

    @PrimaryKey
    @ColumnInfo(name = "userId")
    private int userId;

    @ColumnInfo(name = "username")
    private String userName;

    @ColumnInfo(name = "customNickname")
    private String customNickname;

    @ColumnInfo(name = "isBlocked")
    private boolean blocked;

    @ColumnInfo(name = "isFavorite")
    private boolean favorite;

    @ColumnInfo(name = "lastMessage")
    private String lastMessage;

    @ColumnInfo(name = "lastMessageTime")
    private long lastMessageTime;

    public Contact() {}

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getCustomNickname() { return customNickname; }
    public void setCustomNickname(String customNickname) { this.customNickname = customNickname; }

    public boolean isBlocked() { return blocked; }
    public void setBlocked(boolean blocked) { this.blocked = blocked; }

    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    public String getLastMessage() { return lastMessage; }
    public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }

    public long getLastMessageTime() { return lastMessageTime; }
    public void setLastMessageTime(long lastMessageTime) { this.lastMessageTime = lastMessageTime; }

    // The nickname the user gave, else the contact's own name
    public String getDisplayName() {
        if (customNickname != null && !customNickname.isEmpty()) return customNickname;
        return userName;
    }
}
