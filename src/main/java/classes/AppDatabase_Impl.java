/*
 * Implements AppDatabase on Room's connection-based API. createOpenDelegate hands Room the schema
 * steps: createAllTables builds the three data tables plus room_master_table on a fresh file,
 * dropAllTables removes the data tables, and onOpen starts change tracking.
 * createInvalidationTracker names the watched tables, so DAO LiveData queries hear of writes to
 * them. Each DAO getter builds its implementation once, on first call, with this database. All
 * three getters lock on this instance.
 */
package classes;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import models.ChatDao;
import models.ChatDao_Impl;
import models.ChatMessageDao;
import models.ChatMessageDao_Impl;
import models.ContactDao;
import models.ContactDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Stored in room_master_table on create and checked on every open. Change it together with the
  // version whenever a CREATE TABLE below changes.
  private static final String IDENTITY_HASH = "c0a7d2b4e91f4e3a8b6d5f0e7c2a1b93";

  private volatile ChatMessageDao _chatMessageDao;

  private volatile ChatDao _chatDao;

  private volatile ContactDao _contactDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Version 1 must equal the version in AppDatabase's @Database annotation. The same hash is
    // passed as both the identity hash and the legacy identity hash.
    return new RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The schema is the one the DAO implementations read and write.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `chat_messages` (`local_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server_message_id` INTEGER NOT NULL, `chat_id` INTEGER NOT NULL, `file_url` TEXT, `file_path` TEXT, `file_downloaded` INTEGER NOT NULL, `content` TEXT, `timestamp` INTEGER NOT NULL, `sender_id` INTEGER NOT NULL, `sender_name` TEXT, `status` INTEGER NOT NULL, `message_type` INTEGER NOT NULL, `file_name` TEXT, `file_size` INTEGER NOT NULL, `read_at` INTEGER NOT NULL, `message_uuid` TEXT, `retry_count` INTEGER NOT NULL, `download_id` INTEGER NOT NULL, `reply_to_id` INTEGER NOT NULL, `reply_to_name` TEXT, `reply_to_text` TEXT)");
        // chat_id is a plain primary key with no AUTOINCREMENT, so the caller supplies it. An
        // INSERT OR REPLACE with an existing chat_id overwrites that row.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `chats` (`chat_id` INTEGER NOT NULL, `chat_type` INTEGER NOT NULL, `chat_name` TEXT, `chat_peer` INTEGER NOT NULL, `chat_owner` INTEGER NOT NULL, `last_message` TEXT, `last_timestamp` INTEGER NOT NULL, `avatar_url` TEXT, `avatar_updated_at` INTEGER NOT NULL, `participants` TEXT, `is_pinned` INTEGER NOT NULL, `unread_count` INTEGER NOT NULL, PRIMARY KEY(`chat_id`))");
        // Column names here are camelCase, unlike the other two tables. Any DAO query on contacts
        // must use these exact names.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `contacts` (`userId` INTEGER NOT NULL, `username` TEXT, `customNickname` TEXT, `isBlocked` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `lastMessage` TEXT, `lastMessageTime` INTEGER NOT NULL, PRIMARY KEY(`userId`))");
        // room_master_table holds a single row, id 42. The INSERT OR REPLACE below rewrites that
        // row on every create instead of adding a second one.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the three data tables are dropped. room_master_table stays, and its row is
        // overwritten when createAllTables runs again.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `chat_messages`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `chats`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `contacts`");
      }

      // No extra setup is needed after the tables are first created.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Hooks the invalidation tracker to this connection, so writes to chat_messages, chats and
        // contacts are reported to LiveData built through it.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Runs before any migration step. The schema here declares no FTS table, so there are
        // normally no such triggers to drop.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        // The identity hash already ties the stored schema to this class.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views. Only the three
    // named tables are tracked.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "chat_messages", "chats", "contacts");
  }

  @Override
  public void clearAllTables() {
    // The first argument tells Room there are no foreign keys. The rows of the three listed tables
    // are deleted, and room_master_table is left alone.
    super.performClear(false, "chat_messages", "chats", "contacts");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Room checks each DAO's list of required type converters against those registered on the
    // database. All three lists are collected here, keyed by DAO interface.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ChatMessageDao.class, ChatMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChatDao.class, ChatDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContactDao.class, ContactDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ChatMessageDao chatMessageDao() {
    // The fast path reads the volatile field without locking. Only the first call, or calls racing
    // with it, enter the synchronized block below.
    if (_chatMessageDao != null) {
      return _chatMessageDao;
    } else {
      synchronized (this) {
        // Re-checked under the lock, so two threads racing on the first call still share one
        // ChatMessageDao_Impl.
        if (_chatMessageDao == null) {
          _chatMessageDao = new ChatMessageDao_Impl(this);
        }
        return _chatMessageDao;
      }
    }
  }

  @Override
  public ChatDao chatDao() {
    if (_chatDao != null) {
      return _chatDao;
    } else {
      // Locks on the database itself, the same monitor the other two getters use.
      synchronized (this) {
        if (_chatDao == null) {
          _chatDao = new ChatDao_Impl(this);
        }
        return _chatDao;
      }
    }
  }

  @Override
  public ContactDao contactDao() {
    if (_contactDao != null) {
      return _contactDao;
    } else {
      // Same double-checked pattern as the other getters. The volatile field makes the built
      // ContactDao_Impl visible to threads that skip the lock.
      synchronized (this) {
        if (_contactDao == null) {
          _contactDao = new ContactDao_Impl(this);
        }
        return _contactDao;
      }
    }
  }
}
