package models;

/**
 * A contact offered for selection when creating a group. Selections are tracked by identity, so
 * equals and hashCode stay Object's.
 */
public class ContactItem {

    private int userId;
    private String userName;

    public ContactItem() {}

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
}
