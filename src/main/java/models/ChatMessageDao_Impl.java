/*
 * Stores and reads chat message rows in the SQLite table chat_messages through Room, turning each
 * row into a ChatMessageItem and back. Whole-row writes go through two adapters built once in the
 * constructor: one inserts or replaces a row, and one rewrites a row matched by local_id. A few
 * single-statement updates and deletes sit alongside them, and every write runs in a transaction
 * through DBUtil.performBlocking. Row-returning reads prepare a statement, bind arguments, look up
 * all 21 column indexes by name, copy each row into a new ChatMessageItem, and close the statement
 * in a finally block. One query is wrapped in LiveData that reruns when the table changes; every
 * other query and write blocks the calling thread until it finishes.
 */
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

/**
 * Implements ChatMessageDao over one RoomDatabase. It keeps no cache of rows, so each call goes to
 * the database. Every read builds new ChatMessageItem objects that belong to the caller.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatMessageDao_Impl implements ChatMessageDao {
  // Database that every method runs against. performBlocking takes its connections from it, and
  // its invalidation tracker drives the LiveData query.
  private final RoomDatabase __db;

  // Built once in the constructor and reused on every insertMessage call. It pairs the INSERT OR
  // REPLACE statement with the binding of all 21 columns from one entity.
  private final EntityInsertAdapter<ChatMessageItem> __insertAdapterOfChatMessageItem;

  // Built once in the constructor and reused on every updateMessage call. It rewrites all columns
  // of the row whose local_id equals the entity's local id.
  private final EntityDeleteOrUpdateAdapter<ChatMessageItem> __updateAdapterOfChatMessageItem;

  // Only stores the database and builds the two adapters. No SQL runs here; statements are
  // prepared later, on the connection each call receives.
  public ChatMessageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfChatMessageItem = new EntityInsertAdapter<ChatMessageItem>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row that breaks a uniqueness rule of the table is removed and this
        // row written in its place, instead of the insert failing. nullif(?, 0) sends a localId of
        // 0 to local_id as NULL rather than as the number 0. Any other localId is written as
        // given, so inserting an item whose localId already exists replaces that stored row.
        return "INSERT OR REPLACE INTO `chat_messages` (`local_id`,`server_message_id`,`chat_id`,`file_url`,`file_path`,`file_downloaded`,`content`,`timestamp`,`sender_id`,`sender_name`,`status`,`message_type`,`file_name`,`file_size`,`read_at`,`message_uuid`,`retry_count`,`download_id`,`reply_to_id`,`reply_to_name`,`reply_to_text`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ChatMessageItem entity) {
        // Bind positions must match the column list in createQuery one to one. Adding or moving a
        // column means renumbering every later bind call here, in the update adapter, and in the
        // SQL text.
        statement.bindLong(1, entity.getLocalId());
        statement.bindLong(2, entity.getServerMessageId());
        statement.bindLong(3, entity.getChatId());
        // Each nullable String field has its own null branch, so a null field is stored as SQL
        // NULL and reads back as null in every query below.
        if (entity.getFileUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getFileUrl());
        }
        if (entity.getFilePath() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getFilePath());
        }
        // The boolean is stored as 1 or 0. The readers turn any nonzero value back into true.
        final int _tmp = entity.isFileDownloaded() ? 1 : 0;
        statement.bindLong(6, _tmp);
        if (entity.getContent() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getContent());
        }
        statement.bindLong(8, entity.getTimestamp());
        statement.bindLong(9, entity.getSenderId());
        if (entity.getSenderName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getSenderName());
        }
        // status and message_type are stored as plain integers. The queries below compare them
        // against literal values (0, -1 and 1 for status, -3 for message_type), so the numbers
        // written here decide which queries see a row.
        statement.bindLong(11, entity.getStatus());
        statement.bindLong(12, entity.getMessageType());
        if (entity.getFileName() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getFileName());
        }
        statement.bindLong(14, entity.getFileSize());
        statement.bindLong(15, entity.getReadAt());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getMessageUuid());
        }
        statement.bindLong(17, entity.getRetryCount());
        statement.bindLong(18, entity.getDownloadId());
        statement.bindLong(19, entity.getReplyToId());
        if (entity.getReplyToName() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getReplyToName());
        }
        if (entity.getReplyToText() == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.getReplyToText());
        }
      }
    };
    this.__updateAdapterOfChatMessageItem = new EntityDeleteOrUpdateAdapter<ChatMessageItem>() {
      @Override
      @NonNull
      protected String createQuery() {
        // UPDATE OR ABORT stops this statement on a constraint violation and undoes its changes,
        // and the error reaches the caller of updateMessage as an exception. Every column is
        // rewritten from the entity, so fields left at their defaults overwrite what was stored.
        // The row is matched by local_id; when no row matches, nothing changes and no error is
        // raised.
        return "UPDATE OR ABORT `chat_messages` SET `local_id` = ?,`server_message_id` = ?,`chat_id` = ?,`file_url` = ?,`file_path` = ?,`file_downloaded` = ?,`content` = ?,`timestamp` = ?,`sender_id` = ?,`sender_name` = ?,`status` = ?,`message_type` = ?,`file_name` = ?,`file_size` = ?,`read_at` = ?,`message_uuid` = ?,`retry_count` = ?,`download_id` = ?,`reply_to_id` = ?,`reply_to_name` = ?,`reply_to_text` = ? WHERE `local_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ChatMessageItem entity) {
        // Positions 1 to 21 follow the SET list in the same order as the insert binding. local_id
        // is set to the same value it is matched on, so this path never moves a row to another
        // key.
        statement.bindLong(1, entity.getLocalId());
        statement.bindLong(2, entity.getServerMessageId());
        statement.bindLong(3, entity.getChatId());
        if (entity.getFileUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getFileUrl());
        }
        if (entity.getFilePath() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getFilePath());
        }
        final int _tmp = entity.isFileDownloaded() ? 1 : 0;
        statement.bindLong(6, _tmp);
        if (entity.getContent() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getContent());
        }
        statement.bindLong(8, entity.getTimestamp());
        statement.bindLong(9, entity.getSenderId());
        if (entity.getSenderName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getSenderName());
        }
        statement.bindLong(11, entity.getStatus());
        statement.bindLong(12, entity.getMessageType());
        if (entity.getFileName() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getFileName());
        }
        statement.bindLong(14, entity.getFileSize());
        statement.bindLong(15, entity.getReadAt());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getMessageUuid());
        }
        statement.bindLong(17, entity.getRetryCount());
        statement.bindLong(18, entity.getDownloadId());
        statement.bindLong(19, entity.getReplyToId());
        if (entity.getReplyToName() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getReplyToName());
        }
        if (entity.getReplyToText() == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.getReplyToText());
        }
        // Position 22 is the WHERE argument and reuses getLocalId. An entity whose localId is not
        // stored in the table updates no row.
        statement.bindLong(22, entity.getLocalId());
      }
    };
  }

  // Runs the insert adapter inside a write transaction (read-only false, in-transaction true) and
  // returns the rowid SQLite reports for the written row. This method does not write that id back
  // into message, so a caller that inserted with localId 0 must keep the returned value to find or
  // update the row later.
  @Override
  public long insertMessage(final ChatMessageItem message) {
    // The lambda receives the connection chosen by performBlocking. The adapter prepares and runs
    // its statement on that connection, inside the transaction the flags request.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfChatMessageItem.insertAndReturnId(_connection, message);
    });
  }

  // Runs the whole-row update in a write transaction. The number of changed rows that handle
  // returns is dropped and null is returned from the lambda, so the caller gets no sign of whether
  // a row matched.
  @Override
  public void updateMessage(final ChatMessageItem message) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfChatMessageItem.handle(_connection, message);
      return null;
    });
  }

  // Returns every row of one chat, oldest first, leaving out rows whose message_type is -3. The
  // list is empty, never null, when nothing matches. Rows with equal timestamps come back in
  // whatever order SQLite produces.
  @Override
  public List<ChatMessageItem> getChatHistory(final int chatId) {
    // A row whose message_type is NULL is also left out, because NULL != -3 is not true in SQL.
    // The adapters always bind an int there, though.
    final String _sql = "SELECT * FROM chat_messages WHERE chat_id = ? AND message_type != -3 ORDER BY timestamp ASC";
    // The flags true and false mean read-only and no transaction. The call still blocks the
    // calling thread until every row has been copied.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, chatId);
        // Indexes are looked up by name once per call and reused for every row, so the column
        // order of SELECT * does not matter. A missing column makes getColumnIndexOrThrow throw
        // before any row is read.
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_id");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_message_id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_id");
        final int _columnIndexOfFileUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_url");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_path");
        final int _columnIndexOfFileDownloaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_downloaded");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_id");
        final int _columnIndexOfSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_name");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMessageType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_type");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_name");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size");
        final int _columnIndexOfReadAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read_at");
        final int _columnIndexOfMessageUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_uuid");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfDownloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "download_id");
        final int _columnIndexOfReplyToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_id");
        final int _columnIndexOfReplyToName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_name");
        final int _columnIndexOfReplyToText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_text");
        final List<ChatMessageItem> _result = new ArrayList<ChatMessageItem>();
        // step() moves to the next row and returns false after the last one, so an empty result
        // skips the loop and returns the empty list.
        while (_stmt.step()) {
          final ChatMessageItem _item;
          _item = new ChatMessageItem();
          _item.setLocalId(_stmt.getLong(_columnIndexOfLocalId));
          _item.setServerMessageId(_stmt.getLong(_columnIndexOfServerMessageId));
          // Integer columns come back as long and are narrowed for int fields. A stored value
          // outside the int range keeps only its low 32 bits; for example, 4294967297 becomes 1.
          _item.setChatId((int) (_stmt.getLong(_columnIndexOfChatId)));
          final String _tmp;
          // Text columns are checked for NULL before reading, so a stored NULL becomes Java null
          // in the item instead of reaching getText.
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfFileUrl);
          }
          _item.setFileUrl(_tmp);
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFilePath);
          }
          _item.setFilePath(_tmp_1);
          final boolean _tmp_2;
          // The stored value is narrowed to int and compared with 0, so 1, or any other nonzero
          // value, gives true.
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFileDownloaded)) != 0;
          _item.setFileDownloaded(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfContent);
          }
          _item.setContent(_tmp_3);
          // Numeric columns are read with getLong and no NULL check. SQLite reports NULL as 0 for
          // integer reads, so a NULL timestamp would come back as 0.
          _item.setTimestamp(_stmt.getLong(_columnIndexOfTimestamp));
          _item.setSenderId((int) (_stmt.getLong(_columnIndexOfSenderId)));
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfSenderName);
          }
          _item.setSenderName(_tmp_4);
          _item.setStatus((int) (_stmt.getLong(_columnIndexOfStatus)));
          _item.setMessageType((int) (_stmt.getLong(_columnIndexOfMessageType)));
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfFileName);
          }
          _item.setFileName(_tmp_5);
          _item.setFileSize(_stmt.getLong(_columnIndexOfFileSize));
          _item.setReadAt(_stmt.getLong(_columnIndexOfReadAt));
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfMessageUuid)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfMessageUuid);
          }
          _item.setMessageUuid(_tmp_6);
          _item.setRetryCount((int) (_stmt.getLong(_columnIndexOfRetryCount)));
          _item.setDownloadId(_stmt.getLong(_columnIndexOfDownloadId));
          _item.setReplyToId(_stmt.getLong(_columnIndexOfReplyToId));
          final String _tmp_7;
          if (_stmt.isNull(_columnIndexOfReplyToName)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfReplyToName);
          }
          _item.setReplyToName(_tmp_7);
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfReplyToText);
          }
          _item.setReplyToText(_tmp_8);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when reading throws, for example
        // on a missing column, so the connection is not left holding it.
        _stmt.close();
      }
    });
  }

  // Pages backwards through one chat: it returns rows strictly older than beforeTimestamp, newest
  // first, and at most limit of them. With stored timestamps 100, 200 and 300, a beforeTimestamp
  // of 300 and a limit of 1, only the 200 row comes back. Rows with message_type -3 are included
  // here, unlike in getChatHistory.
  @Override
  public List<ChatMessageItem> getOlderMessages(final int chatId, final long beforeTimestamp,
      final int limit) {
    // DESC puts the newest of the older rows first. A caller that wants them oldest first has to
    // reverse the list itself.
    final String _sql = "SELECT * FROM chat_messages WHERE chat_id = ? AND timestamp < ? ORDER BY timestamp DESC LIMIT ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, chatId);
        _argIndex = 2;
        // The comparison is strict. Passing the timestamp of the oldest row already shown does not
        // return that row again, but it also skips any other row with exactly the same timestamp.
        _stmt.bindLong(_argIndex, beforeTimestamp);
        _argIndex = 3;
        // limit is bound as a number. A limit of 0 returns no rows, and SQLite treats a negative
        // LIMIT as no limit at all.
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_id");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_message_id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_id");
        final int _columnIndexOfFileUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_url");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_path");
        final int _columnIndexOfFileDownloaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_downloaded");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_id");
        final int _columnIndexOfSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_name");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMessageType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_type");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_name");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size");
        final int _columnIndexOfReadAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read_at");
        final int _columnIndexOfMessageUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_uuid");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfDownloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "download_id");
        final int _columnIndexOfReplyToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_id");
        final int _columnIndexOfReplyToName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_name");
        final int _columnIndexOfReplyToText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_text");
        // The list is filled in the order the rows are stepped, so it keeps the newest-first order
        // of the SQL.
        final List<ChatMessageItem> _result = new ArrayList<ChatMessageItem>();
        while (_stmt.step()) {
          final ChatMessageItem _item;
          _item = new ChatMessageItem();
          _item.setLocalId(_stmt.getLong(_columnIndexOfLocalId));
          _item.setServerMessageId(_stmt.getLong(_columnIndexOfServerMessageId));
          _item.setChatId((int) (_stmt.getLong(_columnIndexOfChatId)));
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfFileUrl);
          }
          _item.setFileUrl(_tmp);
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFilePath);
          }
          _item.setFilePath(_tmp_1);
          final boolean _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFileDownloaded)) != 0;
          _item.setFileDownloaded(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfContent);
          }
          _item.setContent(_tmp_3);
          _item.setTimestamp(_stmt.getLong(_columnIndexOfTimestamp));
          _item.setSenderId((int) (_stmt.getLong(_columnIndexOfSenderId)));
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfSenderName);
          }
          _item.setSenderName(_tmp_4);
          _item.setStatus((int) (_stmt.getLong(_columnIndexOfStatus)));
          _item.setMessageType((int) (_stmt.getLong(_columnIndexOfMessageType)));
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfFileName);
          }
          _item.setFileName(_tmp_5);
          _item.setFileSize(_stmt.getLong(_columnIndexOfFileSize));
          _item.setReadAt(_stmt.getLong(_columnIndexOfReadAt));
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfMessageUuid)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfMessageUuid);
          }
          _item.setMessageUuid(_tmp_6);
          _item.setRetryCount((int) (_stmt.getLong(_columnIndexOfRetryCount)));
          _item.setDownloadId(_stmt.getLong(_columnIndexOfDownloadId));
          _item.setReplyToId(_stmt.getLong(_columnIndexOfReplyToId));
          final String _tmp_7;
          if (_stmt.isNull(_columnIndexOfReplyToName)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfReplyToName);
          }
          _item.setReplyToName(_tmp_7);
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfReplyToText);
          }
          _item.setReplyToText(_tmp_8);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts all rows of one chat, including those with message_type -3 that getChatHistory hides.
  // The count can therefore be larger than the size of that list.
  @Override
  public int getMessageCount(final int chatId) {
    final String _sql = "SELECT COUNT(*) FROM chat_messages WHERE chat_id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, chatId);
        final int _result;
        // COUNT(*) yields one row even for a chat with no messages, so an empty chat normally
        // reads 0 from that row. The else branch gives the same 0 if no row comes back.
        if (_stmt.step()) {
          // The count is narrowed from long to int, so it is exact only while a chat has fewer
          // rows than the int range allows.
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the row with the largest timestamp in the chat, or null when the chat has no rows.
  // Rows with message_type -3 can be returned here. When two rows share the top timestamp, SQLite
  // decides which one comes first.
  @Override
  public ChatMessageItem getLastMessage(final int chatId) {
    final String _sql = "SELECT * FROM chat_messages WHERE chat_id = ? ORDER BY timestamp DESC LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, chatId);
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_id");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_message_id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_id");
        final int _columnIndexOfFileUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_url");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_path");
        final int _columnIndexOfFileDownloaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_downloaded");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_id");
        final int _columnIndexOfSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_name");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMessageType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_type");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_name");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size");
        final int _columnIndexOfReadAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read_at");
        final int _columnIndexOfMessageUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_uuid");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfDownloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "download_id");
        final int _columnIndexOfReplyToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_id");
        final int _columnIndexOfReplyToName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_name");
        final int _columnIndexOfReplyToText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_text");
        final ChatMessageItem _result;
        // Only one row is read. A false step() means no match and leaves the result null, so
        // callers must check for null before using it.
        if (_stmt.step()) {
          _result = new ChatMessageItem();
          _result.setLocalId(_stmt.getLong(_columnIndexOfLocalId));
          _result.setServerMessageId(_stmt.getLong(_columnIndexOfServerMessageId));
          _result.setChatId((int) (_stmt.getLong(_columnIndexOfChatId)));
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfFileUrl);
          }
          _result.setFileUrl(_tmp);
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFilePath);
          }
          _result.setFilePath(_tmp_1);
          final boolean _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFileDownloaded)) != 0;
          _result.setFileDownloaded(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfContent);
          }
          _result.setContent(_tmp_3);
          _result.setTimestamp(_stmt.getLong(_columnIndexOfTimestamp));
          _result.setSenderId((int) (_stmt.getLong(_columnIndexOfSenderId)));
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfSenderName);
          }
          _result.setSenderName(_tmp_4);
          _result.setStatus((int) (_stmt.getLong(_columnIndexOfStatus)));
          _result.setMessageType((int) (_stmt.getLong(_columnIndexOfMessageType)));
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfFileName);
          }
          _result.setFileName(_tmp_5);
          _result.setFileSize(_stmt.getLong(_columnIndexOfFileSize));
          _result.setReadAt(_stmt.getLong(_columnIndexOfReadAt));
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfMessageUuid)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfMessageUuid);
          }
          _result.setMessageUuid(_tmp_6);
          _result.setRetryCount((int) (_stmt.getLong(_columnIndexOfRetryCount)));
          _result.setDownloadId(_stmt.getLong(_columnIndexOfDownloadId));
          _result.setReplyToId(_stmt.getLong(_columnIndexOfReplyToId));
          final String _tmp_7;
          if (_stmt.isNull(_columnIndexOfReplyToName)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfReplyToName);
          }
          _result.setReplyToName(_tmp_7);
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfReplyToText);
          }
          _result.setReplyToText(_tmp_8);
        } else {
          // null, not an empty item, signals that the chat has no rows.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Collects rows whose status is exactly 0 or -1 from every chat, not from one chat, in timestamp
  // order. Rows with any other status, including NULL, are left out.
  @Override
  public List<ChatMessageItem> getPendingMessages() {
    final String _sql = "SELECT * FROM chat_messages WHERE status = 0 OR status = -1 ORDER BY timestamp ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The query has no placeholders, so column lookup starts straight away with nothing bound.
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_id");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_message_id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_id");
        final int _columnIndexOfFileUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_url");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_path");
        final int _columnIndexOfFileDownloaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_downloaded");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_id");
        final int _columnIndexOfSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_name");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMessageType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_type");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_name");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size");
        final int _columnIndexOfReadAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read_at");
        final int _columnIndexOfMessageUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_uuid");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfDownloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "download_id");
        final int _columnIndexOfReplyToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_id");
        final int _columnIndexOfReplyToName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_name");
        final int _columnIndexOfReplyToText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_text");
        final List<ChatMessageItem> _result = new ArrayList<ChatMessageItem>();
        while (_stmt.step()) {
          final ChatMessageItem _item;
          _item = new ChatMessageItem();
          _item.setLocalId(_stmt.getLong(_columnIndexOfLocalId));
          _item.setServerMessageId(_stmt.getLong(_columnIndexOfServerMessageId));
          _item.setChatId((int) (_stmt.getLong(_columnIndexOfChatId)));
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfFileUrl);
          }
          _item.setFileUrl(_tmp);
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFilePath);
          }
          _item.setFilePath(_tmp_1);
          final boolean _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFileDownloaded)) != 0;
          _item.setFileDownloaded(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfContent);
          }
          _item.setContent(_tmp_3);
          _item.setTimestamp(_stmt.getLong(_columnIndexOfTimestamp));
          _item.setSenderId((int) (_stmt.getLong(_columnIndexOfSenderId)));
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfSenderName);
          }
          _item.setSenderName(_tmp_4);
          _item.setStatus((int) (_stmt.getLong(_columnIndexOfStatus)));
          _item.setMessageType((int) (_stmt.getLong(_columnIndexOfMessageType)));
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfFileName);
          }
          _item.setFileName(_tmp_5);
          _item.setFileSize(_stmt.getLong(_columnIndexOfFileSize));
          _item.setReadAt(_stmt.getLong(_columnIndexOfReadAt));
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfMessageUuid)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfMessageUuid);
          }
          _item.setMessageUuid(_tmp_6);
          _item.setRetryCount((int) (_stmt.getLong(_columnIndexOfRetryCount)));
          _item.setDownloadId(_stmt.getLong(_columnIndexOfDownloadId));
          _item.setReplyToId(_stmt.getLong(_columnIndexOfReplyToId));
          final String _tmp_7;
          if (_stmt.isNull(_columnIndexOfReplyToName)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfReplyToName);
          }
          _item.setReplyToName(_tmp_7);
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfReplyToText);
          }
          _item.setReplyToText(_tmp_8);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Looks up one row by local_id, the same column that updateMessage, updateMessageStatusAndTime
  // and incrementRetryCount match on. Returns null when no row has that id.
  @Override
  public ChatMessageItem getMessageByLocalId(final long localId) {
    final String _sql = "SELECT * FROM chat_messages WHERE local_id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, localId);
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_id");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_message_id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_id");
        final int _columnIndexOfFileUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_url");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_path");
        final int _columnIndexOfFileDownloaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_downloaded");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_id");
        final int _columnIndexOfSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_name");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMessageType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_type");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_name");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size");
        final int _columnIndexOfReadAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read_at");
        final int _columnIndexOfMessageUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_uuid");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfDownloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "download_id");
        final int _columnIndexOfReplyToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_id");
        final int _columnIndexOfReplyToName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_name");
        final int _columnIndexOfReplyToText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_text");
        final ChatMessageItem _result;
        // The match is on local_id alone, so at most the first stepped row is turned into an item
        // and the statement is closed without reading further.
        if (_stmt.step()) {
          _result = new ChatMessageItem();
          _result.setLocalId(_stmt.getLong(_columnIndexOfLocalId));
          _result.setServerMessageId(_stmt.getLong(_columnIndexOfServerMessageId));
          _result.setChatId((int) (_stmt.getLong(_columnIndexOfChatId)));
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfFileUrl);
          }
          _result.setFileUrl(_tmp);
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFilePath);
          }
          _result.setFilePath(_tmp_1);
          final boolean _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFileDownloaded)) != 0;
          _result.setFileDownloaded(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfContent);
          }
          _result.setContent(_tmp_3);
          _result.setTimestamp(_stmt.getLong(_columnIndexOfTimestamp));
          _result.setSenderId((int) (_stmt.getLong(_columnIndexOfSenderId)));
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfSenderName);
          }
          _result.setSenderName(_tmp_4);
          _result.setStatus((int) (_stmt.getLong(_columnIndexOfStatus)));
          _result.setMessageType((int) (_stmt.getLong(_columnIndexOfMessageType)));
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfFileName);
          }
          _result.setFileName(_tmp_5);
          _result.setFileSize(_stmt.getLong(_columnIndexOfFileSize));
          _result.setReadAt(_stmt.getLong(_columnIndexOfReadAt));
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfMessageUuid)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfMessageUuid);
          }
          _result.setMessageUuid(_tmp_6);
          _result.setRetryCount((int) (_stmt.getLong(_columnIndexOfRetryCount)));
          _result.setDownloadId(_stmt.getLong(_columnIndexOfDownloadId));
          _result.setReplyToId(_stmt.getLong(_columnIndexOfReplyToId));
          final String _tmp_7;
          if (_stmt.isNull(_columnIndexOfReplyToName)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfReplyToName);
          }
          _result.setReplyToName(_tmp_7);
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfReplyToText);
          }
          _result.setReplyToText(_tmp_8);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // The query has no LIMIT, but only the first row produced is read. If several rows share a
  // server_message_id, the rest are ignored, and the SQL does not fix which one comes first.
  // Returns null when none match.
  @Override
  public ChatMessageItem getMessageByServerId(final long serverMessageId) {
    final String _sql = "SELECT * FROM chat_messages WHERE server_message_id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, serverMessageId);
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_id");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_message_id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_id");
        final int _columnIndexOfFileUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_url");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_path");
        final int _columnIndexOfFileDownloaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_downloaded");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_id");
        final int _columnIndexOfSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_name");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMessageType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_type");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_name");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size");
        final int _columnIndexOfReadAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read_at");
        final int _columnIndexOfMessageUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_uuid");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfDownloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "download_id");
        final int _columnIndexOfReplyToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_id");
        final int _columnIndexOfReplyToName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_name");
        final int _columnIndexOfReplyToText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_text");
        final ChatMessageItem _result;
        // step() is called once, so any further matching rows stay unread before the statement is
        // closed in finally.
        if (_stmt.step()) {
          _result = new ChatMessageItem();
          _result.setLocalId(_stmt.getLong(_columnIndexOfLocalId));
          _result.setServerMessageId(_stmt.getLong(_columnIndexOfServerMessageId));
          _result.setChatId((int) (_stmt.getLong(_columnIndexOfChatId)));
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfFileUrl);
          }
          _result.setFileUrl(_tmp);
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFilePath);
          }
          _result.setFilePath(_tmp_1);
          final boolean _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFileDownloaded)) != 0;
          _result.setFileDownloaded(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfContent);
          }
          _result.setContent(_tmp_3);
          _result.setTimestamp(_stmt.getLong(_columnIndexOfTimestamp));
          _result.setSenderId((int) (_stmt.getLong(_columnIndexOfSenderId)));
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfSenderName);
          }
          _result.setSenderName(_tmp_4);
          _result.setStatus((int) (_stmt.getLong(_columnIndexOfStatus)));
          _result.setMessageType((int) (_stmt.getLong(_columnIndexOfMessageType)));
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfFileName);
          }
          _result.setFileName(_tmp_5);
          _result.setFileSize(_stmt.getLong(_columnIndexOfFileSize));
          _result.setReadAt(_stmt.getLong(_columnIndexOfReadAt));
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfMessageUuid)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfMessageUuid);
          }
          _result.setMessageUuid(_tmp_6);
          _result.setRetryCount((int) (_stmt.getLong(_columnIndexOfRetryCount)));
          _result.setDownloadId(_stmt.getLong(_columnIndexOfDownloadId));
          _result.setReplyToId(_stmt.getLong(_columnIndexOfReplyToId));
          final String _tmp_7;
          if (_stmt.isNull(_columnIndexOfReplyToName)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfReplyToName);
          }
          _result.setReplyToName(_tmp_7);
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfReplyToText);
          }
          _result.setReplyToText(_tmp_8);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Finds a row by its download_id. If more than one row holds the same value, only the first one
  // SQLite produces is returned; if none does, null is returned.
  @Override
  public ChatMessageItem getMessageByDownloadId(final long downloadId) {
    final String _sql = "SELECT * FROM chat_messages WHERE download_id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, downloadId);
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_id");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_message_id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_id");
        final int _columnIndexOfFileUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_url");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_path");
        final int _columnIndexOfFileDownloaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_downloaded");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_id");
        final int _columnIndexOfSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_name");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMessageType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_type");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_name");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size");
        final int _columnIndexOfReadAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read_at");
        final int _columnIndexOfMessageUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_uuid");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfDownloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "download_id");
        final int _columnIndexOfReplyToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_id");
        final int _columnIndexOfReplyToName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_name");
        final int _columnIndexOfReplyToText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_text");
        final ChatMessageItem _result;
        // A single step decides between a filled item and null, the same way as the other
        // single-row lookups.
        if (_stmt.step()) {
          _result = new ChatMessageItem();
          _result.setLocalId(_stmt.getLong(_columnIndexOfLocalId));
          _result.setServerMessageId(_stmt.getLong(_columnIndexOfServerMessageId));
          _result.setChatId((int) (_stmt.getLong(_columnIndexOfChatId)));
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfFileUrl);
          }
          _result.setFileUrl(_tmp);
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFilePath);
          }
          _result.setFilePath(_tmp_1);
          final boolean _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFileDownloaded)) != 0;
          _result.setFileDownloaded(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfContent);
          }
          _result.setContent(_tmp_3);
          _result.setTimestamp(_stmt.getLong(_columnIndexOfTimestamp));
          _result.setSenderId((int) (_stmt.getLong(_columnIndexOfSenderId)));
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfSenderName);
          }
          _result.setSenderName(_tmp_4);
          _result.setStatus((int) (_stmt.getLong(_columnIndexOfStatus)));
          _result.setMessageType((int) (_stmt.getLong(_columnIndexOfMessageType)));
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfFileName);
          }
          _result.setFileName(_tmp_5);
          _result.setFileSize(_stmt.getLong(_columnIndexOfFileSize));
          _result.setReadAt(_stmt.getLong(_columnIndexOfReadAt));
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfMessageUuid)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfMessageUuid);
          }
          _result.setMessageUuid(_tmp_6);
          _result.setRetryCount((int) (_stmt.getLong(_columnIndexOfRetryCount)));
          _result.setDownloadId(_stmt.getLong(_columnIndexOfDownloadId));
          _result.setReplyToId(_stmt.getLong(_columnIndexOfReplyToId));
          final String _tmp_7;
          if (_stmt.isNull(_columnIndexOfReplyToName)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfReplyToName);
          }
          _result.setReplyToName(_tmp_7);
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfReplyToText);
          }
          _result.setReplyToText(_tmp_8);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Runs the same SQL with the same parameter order as getOlderMessages, so both return the same
  // rows for the same arguments: strictly older than beforeTimestamp, newest first, capped at
  // limit, with message_type -3 rows included.
  @Override
  public List<ChatMessageItem> getMessagesBeforeTime(final int chatId, final long beforeTimestamp,
      final int limit) {
    final String _sql = "SELECT * FROM chat_messages WHERE chat_id = ? AND timestamp < ? ORDER BY timestamp DESC LIMIT ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, chatId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, beforeTimestamp);
        _argIndex = 3;
        // Arguments are bound by placeholder position: the chat at 1, the cutoff at 2 and the
        // limit at 3. Reordering the WHERE clause means renumbering these calls.
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_id");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_message_id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_id");
        final int _columnIndexOfFileUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_url");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_path");
        final int _columnIndexOfFileDownloaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_downloaded");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_id");
        final int _columnIndexOfSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_name");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMessageType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_type");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_name");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size");
        final int _columnIndexOfReadAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read_at");
        final int _columnIndexOfMessageUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_uuid");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfDownloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "download_id");
        final int _columnIndexOfReplyToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_id");
        final int _columnIndexOfReplyToName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_name");
        final int _columnIndexOfReplyToText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_text");
        final List<ChatMessageItem> _result = new ArrayList<ChatMessageItem>();
        while (_stmt.step()) {
          final ChatMessageItem _item;
          _item = new ChatMessageItem();
          _item.setLocalId(_stmt.getLong(_columnIndexOfLocalId));
          _item.setServerMessageId(_stmt.getLong(_columnIndexOfServerMessageId));
          _item.setChatId((int) (_stmt.getLong(_columnIndexOfChatId)));
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfFileUrl);
          }
          _item.setFileUrl(_tmp);
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFilePath);
          }
          _item.setFilePath(_tmp_1);
          final boolean _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFileDownloaded)) != 0;
          _item.setFileDownloaded(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfContent);
          }
          _item.setContent(_tmp_3);
          _item.setTimestamp(_stmt.getLong(_columnIndexOfTimestamp));
          _item.setSenderId((int) (_stmt.getLong(_columnIndexOfSenderId)));
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfSenderName);
          }
          _item.setSenderName(_tmp_4);
          _item.setStatus((int) (_stmt.getLong(_columnIndexOfStatus)));
          _item.setMessageType((int) (_stmt.getLong(_columnIndexOfMessageType)));
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfFileName);
          }
          _item.setFileName(_tmp_5);
          _item.setFileSize(_stmt.getLong(_columnIndexOfFileSize));
          _item.setReadAt(_stmt.getLong(_columnIndexOfReadAt));
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfMessageUuid)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfMessageUuid);
          }
          _item.setMessageUuid(_tmp_6);
          _item.setRetryCount((int) (_stmt.getLong(_columnIndexOfRetryCount)));
          _item.setDownloadId(_stmt.getLong(_columnIndexOfDownloadId));
          _item.setReplyToId(_stmt.getLong(_columnIndexOfReplyToId));
          final String _tmp_7;
          if (_stmt.isNull(_columnIndexOfReplyToName)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfReplyToName);
          }
          _item.setReplyToName(_tmp_7);
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfReplyToText);
          }
          _item.setReplyToText(_tmp_8);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Selects rows of one chat from one sender whose status is exactly 1. There is no ORDER BY, so
  // the list comes back in whatever order SQLite produces; sort by timestamp if order matters.
  @Override
  public List<ChatMessageItem> getUnreadMessagesFromUser(final int chatId, final int senderId) {
    final String _sql = "SELECT * FROM chat_messages WHERE chat_id = ? AND sender_id = ? AND status = 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, chatId);
        _argIndex = 2;
        // senderId is bound as the second placeholder, after chatId, matching their order in the
        // WHERE clause.
        _stmt.bindLong(_argIndex, senderId);
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_id");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_message_id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_id");
        final int _columnIndexOfFileUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_url");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_path");
        final int _columnIndexOfFileDownloaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_downloaded");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_id");
        final int _columnIndexOfSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_name");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMessageType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_type");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_name");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size");
        final int _columnIndexOfReadAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read_at");
        final int _columnIndexOfMessageUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_uuid");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfDownloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "download_id");
        final int _columnIndexOfReplyToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_id");
        final int _columnIndexOfReplyToName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_name");
        final int _columnIndexOfReplyToText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_text");
        final List<ChatMessageItem> _result = new ArrayList<ChatMessageItem>();
        while (_stmt.step()) {
          final ChatMessageItem _item;
          _item = new ChatMessageItem();
          _item.setLocalId(_stmt.getLong(_columnIndexOfLocalId));
          _item.setServerMessageId(_stmt.getLong(_columnIndexOfServerMessageId));
          _item.setChatId((int) (_stmt.getLong(_columnIndexOfChatId)));
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfFileUrl);
          }
          _item.setFileUrl(_tmp);
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFilePath);
          }
          _item.setFilePath(_tmp_1);
          final boolean _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFileDownloaded)) != 0;
          _item.setFileDownloaded(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfContent);
          }
          _item.setContent(_tmp_3);
          _item.setTimestamp(_stmt.getLong(_columnIndexOfTimestamp));
          _item.setSenderId((int) (_stmt.getLong(_columnIndexOfSenderId)));
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfSenderName);
          }
          _item.setSenderName(_tmp_4);
          _item.setStatus((int) (_stmt.getLong(_columnIndexOfStatus)));
          _item.setMessageType((int) (_stmt.getLong(_columnIndexOfMessageType)));
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfFileName);
          }
          _item.setFileName(_tmp_5);
          _item.setFileSize(_stmt.getLong(_columnIndexOfFileSize));
          _item.setReadAt(_stmt.getLong(_columnIndexOfReadAt));
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfMessageUuid)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfMessageUuid);
          }
          _item.setMessageUuid(_tmp_6);
          _item.setRetryCount((int) (_stmt.getLong(_columnIndexOfRetryCount)));
          _item.setDownloadId(_stmt.getLong(_columnIndexOfDownloadId));
          _item.setReplyToId(_stmt.getLong(_columnIndexOfReplyToId));
          final String _tmp_7;
          if (_stmt.isNull(_columnIndexOfReplyToName)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfReplyToName);
          }
          _item.setReplyToName(_tmp_7);
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfReplyToText);
          }
          _item.setReplyToText(_tmp_8);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // A null uuid is bound as SQL NULL, and message_uuid = NULL is never true in SQL, so a null
  // argument always returns null, even when rows have no uuid. LIMIT 1 makes the first matching
  // row the answer if a uuid appears more than once.
  @Override
  public ChatMessageItem getMessageByUuid(final String uuid) {
    final String _sql = "SELECT * FROM chat_messages WHERE message_uuid = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (uuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, uuid);
        }
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_id");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_message_id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_id");
        final int _columnIndexOfFileUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_url");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_path");
        final int _columnIndexOfFileDownloaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_downloaded");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_id");
        final int _columnIndexOfSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_name");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMessageType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_type");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_name");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size");
        final int _columnIndexOfReadAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read_at");
        final int _columnIndexOfMessageUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_uuid");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfDownloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "download_id");
        final int _columnIndexOfReplyToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_id");
        final int _columnIndexOfReplyToName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_name");
        final int _columnIndexOfReplyToText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_text");
        final ChatMessageItem _result;
        // With LIMIT 1 in the SQL, step() yields at most one row. False means no row has that
        // uuid, and null is returned.
        if (_stmt.step()) {
          _result = new ChatMessageItem();
          _result.setLocalId(_stmt.getLong(_columnIndexOfLocalId));
          _result.setServerMessageId(_stmt.getLong(_columnIndexOfServerMessageId));
          _result.setChatId((int) (_stmt.getLong(_columnIndexOfChatId)));
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfFileUrl);
          }
          _result.setFileUrl(_tmp);
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFilePath);
          }
          _result.setFilePath(_tmp_1);
          final boolean _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFileDownloaded)) != 0;
          _result.setFileDownloaded(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfContent);
          }
          _result.setContent(_tmp_3);
          _result.setTimestamp(_stmt.getLong(_columnIndexOfTimestamp));
          _result.setSenderId((int) (_stmt.getLong(_columnIndexOfSenderId)));
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfSenderName);
          }
          _result.setSenderName(_tmp_4);
          _result.setStatus((int) (_stmt.getLong(_columnIndexOfStatus)));
          _result.setMessageType((int) (_stmt.getLong(_columnIndexOfMessageType)));
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfFileName);
          }
          _result.setFileName(_tmp_5);
          _result.setFileSize(_stmt.getLong(_columnIndexOfFileSize));
          _result.setReadAt(_stmt.getLong(_columnIndexOfReadAt));
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfMessageUuid)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfMessageUuid);
          }
          _result.setMessageUuid(_tmp_6);
          _result.setRetryCount((int) (_stmt.getLong(_columnIndexOfRetryCount)));
          _result.setDownloadId(_stmt.getLong(_columnIndexOfDownloadId));
          _result.setReplyToId(_stmt.getLong(_columnIndexOfReplyToId));
          final String _tmp_7;
          if (_stmt.isNull(_columnIndexOfReplyToName)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfReplyToName);
          }
          _result.setReplyToName(_tmp_7);
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfReplyToText);
          }
          _result.setReplyToText(_tmp_8);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns LiveData for the same rows and order as getChatHistory, including the exclusion of
  // message_type -3. The query does not run when this method is called. Room runs it off the main
  // thread once the LiveData becomes active, and again whenever chat_messages changes, for example
  // after insertMessage or deleteByChatId, posting a fresh list each time.
  @Override
  public LiveData<List<ChatMessageItem>> getMessagesByChatIdLive(final int chatId) {
    final String _sql = "SELECT * FROM chat_messages WHERE chat_id = ? AND message_type != -3 ORDER BY timestamp ASC";
    // The table array tells the invalidation tracker what to watch, and false means the query runs
    // outside a transaction. A query reading other tables would need them listed here to refresh
    // when they change.
    return __db.getInvalidationTracker().createLiveData(new String[] {"chat_messages"}, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, chatId);
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_id");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_message_id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chat_id");
        final int _columnIndexOfFileUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_url");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_path");
        final int _columnIndexOfFileDownloaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_downloaded");
        final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_id");
        final int _columnIndexOfSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sender_name");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMessageType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_type");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_name");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "file_size");
        final int _columnIndexOfReadAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "read_at");
        final int _columnIndexOfMessageUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message_uuid");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retry_count");
        final int _columnIndexOfDownloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "download_id");
        final int _columnIndexOfReplyToId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_id");
        final int _columnIndexOfReplyToName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_name");
        final int _columnIndexOfReplyToText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reply_to_text");
        // A new list is built on each rerun, so observers receive a new list on every refresh
        // rather than an edited one.
        final List<ChatMessageItem> _result = new ArrayList<ChatMessageItem>();
        while (_stmt.step()) {
          final ChatMessageItem _item;
          _item = new ChatMessageItem();
          _item.setLocalId(_stmt.getLong(_columnIndexOfLocalId));
          _item.setServerMessageId(_stmt.getLong(_columnIndexOfServerMessageId));
          _item.setChatId((int) (_stmt.getLong(_columnIndexOfChatId)));
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfFileUrl);
          }
          _item.setFileUrl(_tmp);
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFilePath);
          }
          _item.setFilePath(_tmp_1);
          final boolean _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFileDownloaded)) != 0;
          _item.setFileDownloaded(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfContent);
          }
          _item.setContent(_tmp_3);
          _item.setTimestamp(_stmt.getLong(_columnIndexOfTimestamp));
          _item.setSenderId((int) (_stmt.getLong(_columnIndexOfSenderId)));
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfSenderName);
          }
          _item.setSenderName(_tmp_4);
          _item.setStatus((int) (_stmt.getLong(_columnIndexOfStatus)));
          _item.setMessageType((int) (_stmt.getLong(_columnIndexOfMessageType)));
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfFileName);
          }
          _item.setFileName(_tmp_5);
          _item.setFileSize(_stmt.getLong(_columnIndexOfFileSize));
          _item.setReadAt(_stmt.getLong(_columnIndexOfReadAt));
          final String _tmp_6;
          if (_stmt.isNull(_columnIndexOfMessageUuid)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfMessageUuid);
          }
          _item.setMessageUuid(_tmp_6);
          _item.setRetryCount((int) (_stmt.getLong(_columnIndexOfRetryCount)));
          _item.setDownloadId(_stmt.getLong(_columnIndexOfDownloadId));
          _item.setReplyToId(_stmt.getLong(_columnIndexOfReplyToId));
          final String _tmp_7;
          if (_stmt.isNull(_columnIndexOfReplyToName)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfReplyToName);
          }
          _item.setReplyToName(_tmp_7);
          final String _tmp_8;
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfReplyToText);
          }
          _item.setReplyToText(_tmp_8);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Rewrites three columns of one row in a write transaction and leaves the other 18 as stored,
  // unlike updateMessage. The row's timestamp is replaced by serverTimestamp, which can move it
  // within the timestamp-ordered lists above.
  @Override
  public void updateMessageStatusAndTime(final long localId, final long newServerId,
      final int newStatus, final long serverTimestamp) {
    final String _sql = "UPDATE chat_messages SET status = ?, server_message_id = ?, timestamp = ? WHERE local_id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Bind positions follow the SQL, not the parameter list: newStatus goes to 1, newServerId
        // to 2, serverTimestamp to 3, and localId to the WHERE at 4. Reordering the SET list means
        // rebinding.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, newStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, newServerId);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, serverTimestamp);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, localId);
        // A single step() runs the UPDATE. No row count is read, so an unknown localId changes
        // nothing and raises no error.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes every row of one chat in a write transaction. Active LiveData from
  // getMessagesByChatIdLive for that chat then posts an empty list.
  @Override
  public void deleteByChatId(final int chatId) {
    final String _sql = "DELETE FROM chat_messages WHERE chat_id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, chatId);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes every row in the table for all chats in one statement. Nothing is returned, and an
  // already empty table is not an error.
  @Override
  public void clearAllMessages() {
    final String _sql = "DELETE FROM chat_messages";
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

  // Adds one in SQL, so the read and the write happen in one statement and no count is read into
  // Java. Two calls in a row add two; for example, a retry_count of 2 becomes 4. An unknown
  // localId changes nothing.
  @Override
  public void incrementRetryCount(final long localId) {
    final String _sql = "UPDATE chat_messages SET retry_count = retry_count + 1 WHERE local_id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, localId);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns an empty list because every field maps straight to an integer or text column, so this
  // class uses no type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
