package models;

import java.io.Serializable;

/**
 * One participant of a group chat. Serializable because the list travels as an Intent extra.
 */
public class ChatMemberItem implements Serializable {

    private final int userId;
    private final String name;
    // "owner", "admin" or "member"; never null
    private String role = "member";

    public ChatMemberItem(int userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public int getUserId() { return userId; }

    public String getName() { return name; }

    public String getRole() { return role; }

    public void setRole(String role) { this.role = role != null ? role : "member"; }

    public boolean isAdmin() { return "admin".equals(role); }

    public boolean isOwner() { return "owner".equals(role); }
}
