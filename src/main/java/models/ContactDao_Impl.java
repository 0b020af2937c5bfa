package models;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactDao_Impl implements ContactDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<Contact> __insertAdapterOfContact;

  private final EntityDeleteOrUpdateAdapter<Contact> __updateAdapterOfContact;

  private final EntityDeleteOrUpdateAdapter<Contact> __deleteAdapterOfContact;

  public ContactDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfContact = new EntityInsertAdapter<Contact>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `contacts` (`userId`,`username`,`customNickname`,`isBlocked`,`isFavorite`,`lastMessage`,`lastMessageTime`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Contact entity) {
        __bindContact(statement, entity);
      }
    };
    this.__updateAdapterOfContact = new EntityDeleteOrUpdateAdapter<Contact>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `contacts` SET `userId` = ?,`username` = ?,`customNickname` = ?,`isBlocked` = ?,`isFavorite` = ?,`lastMessage` = ?,`lastMessageTime` = ? WHERE `userId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Contact entity) {
        // Indexes 1 to 7 follow the SET list; index 8 is the WHERE key.
        __bindContact(statement, entity);
        statement.bindLong(8, entity.getUserId());
      }
    };
    this.__deleteAdapterOfContact = new EntityDeleteOrUpdateAdapter<Contact>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `contacts` WHERE `userId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Contact entity) {
        statement.bindLong(1, entity.getUserId());
      }
    };
  }

  // Binds the seven columns in the order of the INSERT and UPDATE column lists.
  private static void __bindContact(final SQLiteStatement statement, final Contact entity) {
    statement.bindLong(1, entity.getUserId());
    if (entity.getUserName() == null) {
      statement.bindNull(2);
    } else {
      statement.bindText(2, entity.getUserName());
    }
    if (entity.getCustomNickname() == null) {
      statement.bindNull(3);
    } else {
      statement.bindText(3, entity.getCustomNickname());
    }
    statement.bindLong(4, entity.isBlocked() ? 1 : 0);
    statement.bindLong(5, entity.isFavorite() ? 1 : 0);
    if (entity.getLastMessage() == null) {
      statement.bindNull(6);
    } else {
      statement.bindText(6, entity.getLastMessage());
    }
    statement.bindLong(7, entity.getLastMessageTime());
  }

  @Override
  public void insert(final Contact contact) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfContact.insert(_connection, contact);
      return null;
    });
  }

  @Override
  public void insertAll(final List<Contact> contacts) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfContact.insert(_connection, contacts);
      return null;
    });
  }

  @Override
  public void update(final Contact contact) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfContact.handle(_connection, contact);
      return null;
    });
  }

  @Override
  public void delete(final Contact contact) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfContact.handle(_connection, contact);
      return null;
    });
  }

  @Override
  public Contact getContactById(final int userId) {
    final String _sql = "SELECT * FROM contacts WHERE userId = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, userId);
        return _stmt.step() ? __readContact(_stmt) : null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public LiveData<List<Contact>> getAllContactsLive() {
    final String _sql = "SELECT * FROM contacts ORDER BY lastMessageTime DESC, username ASC";
    return __db.getInvalidationTracker().createLiveData(new String[] {"contacts"}, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        return __readContacts(_stmt);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public LiveData<Contact> getContactByIdLive(final int userId) {
    final String _sql = "SELECT * FROM contacts WHERE userId = ?";
    return __db.getInvalidationTracker().createLiveData(new String[] {"contacts"}, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, userId);
        return _stmt.step() ? __readContact(_stmt) : null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<Contact> getAllContactsSync() {
    final String _sql = "SELECT * FROM contacts ORDER BY lastMessageTime DESC, username ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        return __readContacts(_stmt);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteByUserId(final int userId) {
    __execForUser("DELETE FROM contacts WHERE userId = ?", userId);
  }

  @Override
  public void deleteAll() {
    final String _sql = "DELETE FROM contacts";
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

  @Override
  public boolean isContactExists(final int userId) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM contacts WHERE userId = ?)";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, userId);
        return _stmt.step() && _stmt.getLong(0) != 0;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateLastMessage(final int userId, final String lastMessage, final long timestamp) {
    final String _sql = "UPDATE contacts SET lastMessage = ?, lastMessageTime = ? WHERE userId = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (lastMessage == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, lastMessage);
        }
        _stmt.bindLong(2, timestamp);
        _stmt.bindLong(3, userId);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void blockContact(final int userId) {
    __execForUser("UPDATE contacts SET isBlocked = 1 WHERE userId = ?", userId);
  }

  @Override
  public void unblockContact(final int userId) {
    __execForUser("UPDATE contacts SET isBlocked = 0 WHERE userId = ?", userId);
  }

  @Override
  public void addToFavorite(final int userId) {
    __execForUser("UPDATE contacts SET isFavorite = 1 WHERE userId = ?", userId);
  }

  @Override
  public void removeFromFavorite(final int userId) {
    __execForUser("UPDATE contacts SET isFavorite = 0 WHERE userId = ?", userId);
  }

  @Override
  public int getContactsCount() {
    final String _sql = "SELECT COUNT(*) FROM contacts";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        return _stmt.step() ? (int) (_stmt.getLong(0)) : 0;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateCustomNickname(final int userId, final String nickname) {
    final String _sql = "UPDATE contacts SET customNickname = ? WHERE userId = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (nickname == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, nickname);
        }
        _stmt.bindLong(2, userId);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Runs a write whose only parameter is the user id.
  private void __execForUser(final String _sql, final int userId) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, userId);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  private static List<Contact> __readContacts(final SQLiteStatement _stmt) {
    final List<Contact> _result = new ArrayList<Contact>();
    while (_stmt.step()) {
      _result.add(__readContact(_stmt));
    }
    return _result;
  }

  // Maps the current row of a SELECT * on contacts; columns are looked up by exact name.
  private static Contact __readContact(final SQLiteStatement _stmt) {
    final Contact _item = new Contact();
    _item.setUserId((int) (_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userId"))));
    _item.setUserName(__textOrNull(_stmt, SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "username")));
    _item.setCustomNickname(__textOrNull(_stmt, SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "customNickname")));
    _item.setBlocked((int) (_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isBlocked"))) != 0);
    _item.setFavorite((int) (_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isFavorite"))) != 0);
    _item.setLastMessage(__textOrNull(_stmt, SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessage")));
    _item.setLastMessageTime(_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageTime")));
    return _item;
  }

  private static String __textOrNull(final SQLiteStatement _stmt, final int _index) {
    return _stmt.isNull(_index) ? null : _stmt.getText(_index);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
