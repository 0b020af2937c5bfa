/*
 * Gives Room access to the contacts table: single and bulk inserts that replace conflicting rows,
 * lookups and deletes by userId, lists ordered by recent activity, and in-place column updates for
 * the last message, blocked, favorite and nickname values.
 */
package models;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ContactDao {

    /**
     * REPLACE deletes any row that conflicts on a unique or primary key and then inserts the new
     * one, so a second insert for the same key overwrites the row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Contact contact);

    /**
     * Room runs a list insert inside one transaction, so either the whole list lands or none of it
     * does.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Contact> contacts);

    @Update
    void update(Contact contact);

    @Delete
    void delete(Contact contact);

    @Query("SELECT * FROM contacts WHERE userId = :userId")
    Contact getContactById(int userId);

    /**
     * The newest lastMessageTime comes first, and ties are sorted by username in ascending order;
     * the LiveData re-queries whenever the contacts table changes.
     */
    @Query("SELECT * FROM contacts ORDER BY lastMessageTime DESC, username ASC")
    LiveData<List<Contact>> getAllContactsLive();

    @Query("SELECT * FROM contacts WHERE userId = :userId")
    LiveData<Contact> getContactByIdLive(int userId);

    @Query("SELECT * FROM contacts ORDER BY lastMessageTime DESC, username ASC")
    List<Contact> getAllContactsSync();

    @Query("DELETE FROM contacts WHERE userId = :userId")
    void deleteByUserId(int userId);

    @Query("DELETE FROM contacts")
    void deleteAll();

    /**
     * SQLite returns 1 or 0 here, which Room maps to true or false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM contacts WHERE userId = :userId)")
    boolean isContactExists(int userId);

    /**
     * These UPDATE statements change nothing and raise no error when no row has the given userId.
     */
    @Query("UPDATE contacts SET lastMessage = :lastMessage, lastMessageTime = :timestamp WHERE userId = :userId")
    void updateLastMessage(int userId, String lastMessage, long timestamp);

    /**
     * Boolean columns are written as 1 and 0 in these flag updates.
     */
    @Query("UPDATE contacts SET isBlocked = 1 WHERE userId = :userId")
    void blockContact(int userId);

    @Query("UPDATE contacts SET isBlocked = 0 WHERE userId = :userId")
    void unblockContact(int userId);

    @Query("UPDATE contacts SET isFavorite = 1 WHERE userId = :userId")
    void addToFavorite(int userId);

    @Query("UPDATE contacts SET isFavorite = 0 WHERE userId = :userId")
    void removeFromFavorite(int userId);

    @Query("SELECT COUNT(*) FROM contacts")
    int getContactsCount();

    @Query("UPDATE contacts SET customNickname = :nickname WHERE userId = :userId")
    void updateCustomNickname(int userId, String nickname);
}
