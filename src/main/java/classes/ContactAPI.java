/*
 * Wraps the server's contact actions as static, asynchronous calls. Each request method submits a
 * task to ChatAPI.networkExecutor that builds a multipart form with the user's id and token from
 * PreferencesManager, auth set to 1, an action name and the app version, posts it through
 * ChatAPI.httpClient and parses the JSON reply. Only an error field equal to 200 counts as
 * success; any other value, an unreadable body or a network failure ends in the callback's
 * onError. Callbacks run on executor threads, not on the caller's thread. syncContacts chains
 * getContacts with a rewrite of the local ContactDao table on AppDatabase.databaseWriteExecutor.
 */
package classes;

import android.content.Context;

import models.Contact;
import models.ContactDao;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state; every method returns at once and reports later through its callback, which may
 * be null when the caller does not need the result.
 */
public class ContactAPI {

    // Interface for get-contacts callback
    public interface GetContactsCallback {
        /**
         * Gets the server's contacts array unchanged; syncContacts reads idcontact, name and an
         * optional status from each element.
         */
        void onSuccess(JSONArray contacts);

        void onError();
    }

    // Interface for add-contact callback
    public interface AddContactCallback {
        /**
         * Receives the whole parsed reply object rather than one field taken out of it.
         */
        void onSuccess(JSONObject data);

        void onError();
    }

    // Interface for delete-contact callback
    public interface DeleteContactCallback {
        void onSuccess();

        void onError();
    }

    // Interface for edit-contact-name callback
    public interface EditContactCallback {
        /**
         * Receives the name the caller passed in, not a value read back from the server.
         */
        void onSuccess(String newName);

        void onError();
    }

    // Interface for searching users callback
    public interface SearchUsersCallback {
        void onSuccess(JSONArray users);

        void onError();
    }

    // Interface for blocking contact callback
    public interface BlockContactCallback {
        void onSuccess();

        void onError();
    }

    // Interface for unblocking contact callback
    public interface UnblockContactCallback {
        void onSuccess();

        void onError();
    }

    // Interface for syncing contacts callback
    public interface SyncContactsCallback {
        /**
         * count is the length of the server's array, and it is reported only after every entry was
         * inserted.
         */
        void onSuccess(int count);

        void onError();
    }

    /**
     * Get all contacts for the current user.
     * HTTP endpoint: POST /connect/ with action=getcontacts
     */
    public static void getContacts(GetContactsCallback callback) {
        // Returns at once; the request, the parsing and the callback all run on the executor
        // thread.
        ChatAPI.networkExecutor.execute(() -> {
            try {
                MultipartBody.Builder body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "getcontacts")
                        .addFormDataPart("app_ver", ChatAPI.getver());

                // Every request in this class posts to the same endpoint, and the action field
                // alone selects the operation.
                Request request = new Request.Builder()
                        .url("https://api.messenger.example/connect/")
                        .post(body.build())
                        .build();

                // execute blocks this executor thread until the reply arrives, and
                // try-with-resources closes the response; the HTTP status is never checked here,
                // only the JSON.
                try (Response response = ChatAPI.httpClient.newCall(request).execute()) {
                    // A missing body becomes an empty string, which new JSONObject rejects, so the
                    // call ends in the catch and onError.
                    String responseBody = (response.body() != null) ? response.body().string() : "";
                    ChatAPI.loga(responseBody);

                    JSONObject json = new JSONObject(responseBody);
                    // A reply without an error field reads as -1 and so fails the 200 check.
                    int error = json.optInt("error", -1);
                    // A 200 reply without a contacts key is still treated as an error.
                    if (error == 200 && json.has("contacts")) {
                        if (callback != null) callback.onSuccess(json.getJSONArray("contacts"));
                    } else {
                        if (callback != null) callback.onError();
                    }
                }
            } catch (Exception e) {
                // This catch also receives exceptions thrown by callback.onSuccess, so a callback
                // that throws gets onError right after its own onSuccess.
                ChatAPI.loga("getContacts error: " + e.getMessage());
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Add a contact to current user's list.
     * HTTP endpoint: POST /connect/ with action=addcontact
     */
    public static void addContact(String customName, int contactId, String contactCode, AddContactCallback callback) {
        ChatAPI.networkExecutor.execute(() -> {
            try {
                // A null customName is sent as an empty name; contactId and contactCode are sent
                // alongside it unchanged.
                MultipartBody.Builder body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("action", "addcontact")
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("contact_id", String.valueOf(contactId))
                        .addFormDataPart("contact_code", contactCode)
                        .addFormDataPart("name", customName != null ? customName : "")
                        .addFormDataPart("app_ver", ChatAPI.getver());

                Request request = new Request.Builder()
                        .url("https://api.messenger.example/connect/")
                        .post(body.build())
                        .build();

                try (Response response = ChatAPI.httpClient.newCall(request).execute()) {
                    String responseBody = (response.body() != null) ? response.body().string() : "";
                    ChatAPI.loga(responseBody);

                    JSONObject json = new JSONObject(responseBody);
                    int error = json.optInt("error", -1);
                    if (error == 200) {
                        // On success the full reply goes to the caller, who reads any further
                        // fields from it.
                        if (callback != null) callback.onSuccess(json);
                    } else {
                        // The server message is not handed to the callback; onError carries no
                        // detail.
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }
            } catch (Exception e) {
                ChatAPI.loga("addContact error: " + e.getMessage());
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Delete a contact.
     * HTTP endpoint: POST /connect/ with action=deletecontact
     */
    public static void deleteContact(int idcontact, DeleteContactCallback callback) {
        // Sends only contact_id besides the common fields; the local ContactDao table stays as it
        // was until the next syncContacts.
        ChatAPI.networkExecutor.execute(() -> {
            try {
                MultipartBody.Builder body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "deletecontact")
                        .addFormDataPart("contact_id", String.valueOf(idcontact))
                        .addFormDataPart("app_ver", ChatAPI.getver());

                Request request = new Request.Builder()
                        .url("https://api.messenger.example/connect/")
                        .post(body.build())
                        .build();

                try (Response response = ChatAPI.httpClient.newCall(request).execute()) {
                    String responseBody = (response.body() != null) ? response.body().string() : "";
                    // Unlike getContacts, the reply is parsed without being logged first.
                    JSONObject json = new JSONObject(responseBody);
                    int error = json.optInt("error", -1);
                    if (error == 200) {
                        if (callback != null) callback.onSuccess();
                    } else {
                        if (callback != null) callback.onError();
                    }
                }
            } catch (Exception e) {
                ChatAPI.loga("deleteContact error: " + e.getMessage());
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Change contact name.
     * HTTP endpoint: POST /connect/ with action=editcontactname
     */
    public static void editContactName(int idcontact, String newName, EditContactCallback callback) {
        ChatAPI.networkExecutor.execute(() -> {
            try {
                // newName goes out unchanged in the name field, with no trimming or empty check
                // here.
                MultipartBody.Builder body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("action", "editcontactname")
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("contact_id", String.valueOf(idcontact))
                        .addFormDataPart("name", newName)
                        .addFormDataPart("app_ver", ChatAPI.getver());

                Request request = new Request.Builder()
                        .url("https://api.messenger.example/connect/")
                        .post(body.build())
                        .build();

                try (Response response = ChatAPI.httpClient.newCall(request).execute()) {
                    String responseBody = (response.body() != null) ? response.body().string() : "";
                    JSONObject json = new JSONObject(responseBody);
                    int error = json.optInt("error", -1);
                    if (error == 200) {
                        // Echoes the requested name; the reply body is only checked for error 200.
                        if (callback != null) callback.onSuccess(newName);
                    } else {
                        if (callback != null) callback.onError();
                    }
                }
            } catch (Exception e) {
                ChatAPI.loga("editContactName error: " + e.getMessage());
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Search users.
     * HTTP endpoint: POST /connect/ with action=searchusers
     */
    public static void searchUsers(String input, SearchUsersCallback callback) {
        ChatAPI.networkExecutor.execute(() -> {
            try {
                // The search text goes out unchanged in the query field; no trimming or length
                // limit is applied here.
                MultipartBody.Builder body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("action", "searchusers")
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("query", input)
                        .addFormDataPart("app_ver", ChatAPI.getver());

                Request request = new Request.Builder()
                        .url("https://api.messenger.example/connect/")
                        .post(body.build())
                        .build();

                try (Response response = ChatAPI.httpClient.newCall(request).execute()) {
                    String responseBody = (response.body() != null) ? response.body().string() : "";
                    JSONObject json = new JSONObject(responseBody);
                    int error = json.optInt("error", -1);
                    // The users array is handed over as received; a 200 reply without it counts as
                    // an error.
                    if (error == 200 && json.has("users")) {
                        if (callback != null) callback.onSuccess(json.getJSONArray("users"));
                    } else {
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }
            } catch (Exception e) {
                ChatAPI.loga("searchUsers error: " + e.getMessage());
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Block a contact.
     * HTTP endpoint: POST /connect/ with action=blockcontact
     */
    public static void blockContact(int idcontact, BlockContactCallback callback) {
        // Block and unblock leave the local table unchanged; syncContacts later reads the blocked
        // state from each entry's status.
        ChatAPI.networkExecutor.execute(() -> {
            try {
                MultipartBody.Builder body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("action", "blockcontact")
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("contact_id", String.valueOf(idcontact))
                        .addFormDataPart("app_ver", ChatAPI.getver());

                Request request = new Request.Builder()
                        .url("https://api.messenger.example/connect/")
                        .post(body.build())
                        .build();

                try (Response response = ChatAPI.httpClient.newCall(request).execute()) {
                    String responseBody = (response.body() != null) ? response.body().string() : "";
                    JSONObject json = new JSONObject(responseBody);
                    int error = json.optInt("error", -1);
                    if (error == 200) {
                        if (callback != null) callback.onSuccess();
                    } else {
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }
            } catch (Exception e) {
                ChatAPI.loga("blockContact error: " + e.getMessage());
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Unblock a contact.
     * HTTP endpoint: POST /connect/ with action=unblockcontact
     */
    public static void unblockContact(int idcontact, UnblockContactCallback callback) {
        // Same request shape as blockContact except for the action name.
        ChatAPI.networkExecutor.execute(() -> {
            try {
                MultipartBody.Builder body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("action", "unblockcontact")
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("contact_id", String.valueOf(idcontact))
                        .addFormDataPart("app_ver", ChatAPI.getver());

                Request request = new Request.Builder()
                        .url("https://api.messenger.example/connect/")
                        .post(body.build())
                        .build();

                try (Response response = ChatAPI.httpClient.newCall(request).execute()) {
                    String responseBody = (response.body() != null) ? response.body().string() : "";
                    JSONObject json = new JSONObject(responseBody);
                    int error = json.optInt("error", -1);
                    if (error == 200) {
                        if (callback != null) callback.onSuccess();
                    } else {
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }
            } catch (Exception e) {
                ChatAPI.loga("unblockContact error: " + e.getMessage());
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Sync contacts from server to local database.
     */
    public static void syncContacts(Context context, SyncContactsCallback callback) {
        // Two hops: getContacts fetches on the network executor, and its onSuccess hands the
        // database work to AppDatabase.databaseWriteExecutor so that the table rewrite runs on the
        // write executor rather than on the network thread.
        getContacts(new GetContactsCallback() {
            @Override
            public void onSuccess(JSONArray contacts) {
                AppDatabase.databaseWriteExecutor.execute(() -> {
                    try {
                        // context is captured from the outer call and used only here, on the write
                        // executor thread.
                        ContactDao dao = AppDatabase.getDatabase(context).contactDao();
                        // Clear old contacts and insert new ones
                        dao.deleteAll();
                        // Each server entry becomes one Contact row. An entry missing idcontact or
                        // name makes getInt or getString throw, which stops the loop and calls
                        // onError, leaving the table cleared and holding only the rows inserted so
                        // far.
                        for (int i = 0; i < contacts.length(); i++) {
                            JSONObject contact = contacts.getJSONObject(i);
                            Contact contactEntity = new Contact();
                            contactEntity.setUserId(contact.getInt("idcontact"));
                            contactEntity.setUserName(contact.getString("name"));
                            // Only status 1 marks a contact blocked; any other value, or no status
                            // at all, means not blocked.
                            contactEntity.setBlocked(contact.optInt("status", 0) == 1);
                            dao.insert(contactEntity);
                        }
                        // Runs on the write executor thread once every row is inserted.
                        if (callback != null) callback.onSuccess(contacts.length());
                    } catch (Exception e) {
                        ChatAPI.loga("syncContacts error: " + e.getMessage());
                        if (callback != null) callback.onError();
                    }
                });
            }

            @Override
            public void onError() {
                // A failed fetch leaves the local table untouched, because deleteAll runs only
                // inside the success path.
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Remove self from contact
     */
    public static void removeSelfFromContact(int idcontactOwner, RemoveSelfCallback callback) {
        // idcontactOwner is sent as contact_id with the action removeselffromcontact; the local
        // table is not changed.
        ChatAPI.networkExecutor.execute(() -> {
            try {
                MultipartBody.Builder body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("contact_id", String.valueOf(idcontactOwner))
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "removeselffromcontact")
                        .addFormDataPart("app_ver", ChatAPI.getver());

                Request request = new Request.Builder()
                        .url("https://api.messenger.example/connect/")
                        .post(body.build())
                        .build();

                try (Response response = ChatAPI.httpClient.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    // The raw reply is logged before any check, so non-2xx replies are logged too.
                    ChatAPI.loga("📡 removeSelfFromContact RAW RESPONSE: " + responseBody);

                    // Unlike the other requests here, a non-2xx HTTP status fails at once, before
                    // the body is parsed.
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(responseBody);
                        int error = json.optInt("error", -1);
                        if (error == 200) {
                            if (callback != null) callback.onSuccess();
                        } else {
                            if (callback != null) callback.onError();
                        }
                    } else {
                        if (callback != null) callback.onError();
                    }
                }
            } catch (Exception e) {
                ChatAPI.loga("removeSelfFromContact error: " + e.getMessage());
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Same two outcomes as DeleteContactCallback, but a separate type, so the two cannot be passed
     * in place of each other.
     */
    public interface RemoveSelfCallback {
        void onSuccess();

        void onError();
    }
}
