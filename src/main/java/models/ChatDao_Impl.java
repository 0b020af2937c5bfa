/*
 * Implements ChatDao over the chats table. Every method except getAllChatsLive passes a lambda to
 * DBUtil.performBlocking on the shared database. Reads are marked read-only with no transaction;
 * writes run inside a transaction. Each lambda prepares one statement, binds parameters by 1-based
 * index, steps it and closes it in finally. Row reads go through __readChatItem, which finds
 * columns by name and turns NULL text into null. getAllChatsLive instead registers the same
 * mapping with the invalidation tracker on chats. Single-id writes go through __execForChat.
 */
package models;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatDao_Impl implements ChatDao {
  // The database every call runs against. It is the same instance that created this DAO.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insertChat call.
  private final EntityInsertAdapter<ChatItem> __insertAdapterOfChatItem;

  public ChatDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfChatItem = new EntityInsertAdapter<ChatItem>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE carries out the REPLACE conflict strategy declared on insertChat. The twelve
        // placeholders are in column order and match bind indexes 1 to 12 below.
        return "INSERT OR REPLACE INTO `chats` (`chat_id`,`chat_type`,`chat_name`,`chat_peer`,`chat_owner`,`last_message`,`last_timestamp`,`avatar_url`,`avatar_updated_at`,`participants`,`is_pinned`,`unread_count`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final ChatItem entity) {
        statement.bindLong(1, entity.getChatId());
        statement.bindLong(2, entity.getChatType());
        // Nullable text fields are bound as SQL NULL instead of an empty string, so they read back
        // as null.
        if (entity.getChatName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getChatName());
        }
        statement.bindLong(4, entity.getChatPeer());
        statement.bindLong(5, entity.getChatOwner());
        if (entity.getLastMessage() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getLastMessage());
        }
        statement.bindLong(7, entity.getLastTimestamp());
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getAvatarUrl());
        }
        statement.bindLong(9, entity.getAvatarUpdatedAt());
        if (entity.getParticipants() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getParticipants());
        }
        // The boolean is stored as 1 or 0. __readChatItem turns it back with != 0, so any non-zero
        // value reads as pinned.
        final int _tmp = entity.isPinned() ? 1 : 0;
        statement.bindLong(11, _tmp);
        statement.bindLong(12, entity.getUnreadCount());
      }
    };
  }

  @Override
  public void insertChat(final ChatItem chat) {
    // The arguments are: not read-only, and run in a transaction. The adapter executes its INSERT
    // OR REPLACE with chat bound.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfChatItem.insert(_connection, chat);
      return null;
    });
  }

  @Override
  public ChatItem getChatById(final int chatId) {
    final String _sql = "SELECT * FROM chats WHERE chat_id = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, chatId);
        // step returns false when no row has this chat_id, and the method then returns null.
        return _stmt.step() ? __readChatItem(_stmt) : null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public ChatItem getChatByPeerId(final int peerId, final int chatType) {
    // Without ORDER BY, SQL does not specify which row comes first. If several chats share this
    // peer and type, any one of them may be returned.
    final String _sql = "SELECT * FROM chats WHERE chat_peer = ? AND chat_type = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, peerId);
        _stmt.bindLong(2, chatType);
        return _stmt.step() ? __readChatItem(_stmt) : null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public int chatExists(final int chatId) {
    final String _sql = "SELECT COUNT(*) FROM chats WHERE chat_id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, chatId);
        // COUNT(*) always yields one row. Since chat_id is the primary key, the value is 0 or 1.
        return _stmt.step() ? (int) (_stmt.getLong(0)) : 0;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<ChatItem> getAllChats() {
    final String _sql = "SELECT * FROM chats";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        return __readChatItems(_stmt);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public LiveData<List<ChatItem>> getAllChatsLive() {
    final String _sql = "SELECT * FROM chats ORDER BY is_pinned DESC, last_timestamp DESC";
    // Re-runs whenever the chats table is reported changed.
    return __db.getInvalidationTracker().createLiveData(new String[] {"chats"}, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        return __readChatItems(_stmt);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<Integer> getAllChatIds() {
    final String _sql = "SELECT chat_id FROM chats";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final List<Integer> _result = new ArrayList<Integer>();
        while (_stmt.step()) {
          // Values are cast back to int because chat ids are written from int getters.
          _result.add((int) (_stmt.getLong(0)));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateLastMessage(final int chatId, final String lastMessage, final long timestamp) {
    final String _sql = "UPDATE chats SET last_message = ?, last_timestamp = ? WHERE chat_id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A null lastMessage clears the column instead of failing.
        if (lastMessage == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, lastMessage);
        }
        _stmt.bindLong(2, timestamp);
        _stmt.bindLong(3, chatId);
        // step runs the UPDATE. If no row has this chat_id, nothing changes and no error is
        // raised.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void incrementUnreadCount(final int chatId) {
    // The increment happens inside SQLite, so there is no read-then-write in Java. A missing chat
    // is left untouched.
    __execForChat("UPDATE chats SET unread_count = unread_count + 1 WHERE chat_id = ?", chatId);
  }

  @Override
  public void resetUnread(final int chatId) {
    __execForChat("UPDATE chats SET unread_count = 0 WHERE chat_id = ?", chatId);
  }

  @Override
  public void pinChat(final int chatId) {
    __execForChat("UPDATE chats SET is_pinned = 1 WHERE chat_id = ?", chatId);
  }

  @Override
  public void unpinChat(final int chatId) {
    __execForChat("UPDATE chats SET is_pinned = 0 WHERE chat_id = ?", chatId);
  }

  @Override
  public void deleteChat(final int chatId) {
    // Removes only the chats row. Nothing here touches the chat_messages rows for that id.
    __execForChat("DELETE FROM chats WHERE chat_id = ?", chatId);
  }

  @Override
  public void clearAllChats() {
    // Empties only the chats table. AppDatabase.clearAllTables clears all three tables.
    final String _sql = "DELETE FROM chats";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Runs a write whose only parameter is the chat id.
  private void __execForChat(final String _sql, final int chatId) {
    // Same transaction flags as the other writes. The id is the only parameter, at index 1.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, chatId);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  private static List<ChatItem> __readChatItems(final SQLiteStatement _stmt) {
    final List<ChatItem> _result = new ArrayList<ChatItem>();
    // Each step moves to the next row. The loop ends after the last one and returns an empty list
    // for an empty table.
    while (_stmt.step()) {
      _result.add(__readChatItem(_stmt));
    }
    return _result;
  }

  // Maps the current row of a SELECT * on chats; columns are looked up by exact name.
  private static ChatItem __readChatItem(final SQLiteStatement _stmt) {
    final ChatItem _item = new ChatItem();
    // getColumnIndexOrThrow throws if the named column is missing from the result. This mapping
    // therefore needs a query that returns every chats column, such as SELECT *.
    _item.setChatId((int) (_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_id"))));
    _item.setChatType((int) (_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_type"))));
    _item.setChatName(__textOrNull(_stmt, SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_name")));
    _item.setChatPeer((int) (_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_peer"))));
    _item.setChatOwner((int) (_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_owner"))));
    _item.setLastMessage(__textOrNull(_stmt, SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_message")));
    _item.setLastTimestamp(_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_timestamp")));
    _item.setAvatarUrl(__textOrNull(_stmt, SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatar_url")));
    _item.setAvatarUpdatedAt(_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatar_updated_at")));
    _item.setParticipants(__textOrNull(_stmt, SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "participants")));
    _item.setPinned((int) (_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_pinned"))) != 0);
    _item.setUnreadCount((int) (_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "unread_count"))));
    return _item;
  }

  private static String __textOrNull(final SQLiteStatement _stmt, final int _index) {
    // A NULL column becomes null instead of being read as text.
    return _stmt.isNull(_index) ? null : _stmt.getText(_index);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // All chats columns map to int, long, boolean or String, so no type converter is needed.
    return Collections.emptyList();
  }
}
