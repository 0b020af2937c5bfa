/*
 * Shows a chat's participants as rows holding a name and an avatar, and starts a private chat when
 * another participant's row is tapped. Binding a row sets its name, starts an avatar download and,
 * for any participant but the current user, attaches a click handler. A tap calls
 * openChatWithUser, which asks ChatAPI whether a private chat exists. Depending on the answer it
 * opens OnOneChat, offers createChat, or shows a blocked notice. Every server callback switches
 * back to the UI thread before it touches dialogs or starts activities, so the context must be an
 * Activity.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import classes.ChatAPI;
import classes.PreferencesManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mitetro.connect.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ChatMemberItem;
import models.ChatMessageItem;

import org.json.JSONObject;

import settings.MySet;

import ui.chat.OnOneChat;

public class AdapterParticipantView extends RecyclerView.Adapter<AdapterParticipantView.ViewHolder> {

    /**
     * Used for inflating views and dialogs and for starting activities, and cast to Activity
     * inside the ChatAPI callbacks.
     */
    private final Context context;
    private final List<ChatMemberItem> users;
    /**
     * Identifies the current user's own row, which is drawn faded and cannot be tapped.
     */
    private final int currentUserId;


    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    /**
     * Looks up a row's name and avatar views once when the row is inflated, so rebinding a
     * recycled row does not search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView avatarView;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            avatarView = itemView.findViewById(R.id.avatar);
        }
    }

    public AdapterParticipantView(Context context, List<ChatMemberItem> users, int currentUserId) {
        this.context = context;
        // The list is copied, so later changes to the caller's list never reach this adapter and
        // the item count stays fixed.
        this.users = new ArrayList<>(users);
        this.currentUserId = currentUserId;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.chat_view_item_participant_in_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatMemberItem user = users.get(position);
        holder.nameView.setText(user.getName());
        loadAvatarAsync(holder.avatarView, user.getUserId());
        // Recycled holders keep their old state, so both branches must set enabled, alpha and the
        // listener explicitly.
        if (user.getUserId() == currentUserId) {
            holder.itemView.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setOnClickListener(null);
        } else {
            holder.itemView.setEnabled(true);
            holder.itemView.setAlpha(1f);
            holder.itemView.setOnClickListener(v -> {
                openChatWithUser(user.getUserId(), user.getName());
            });
        }
    }


    /**
     * Builds the icon URL and cache name from the user id and the size setting. For user 42, the
     * cache name is user_icon_42_ followed by the size setting and .jpg.
     */
    private void loadAvatarAsync(ImageView imageView, int userId) {
        String url = "http://img.example-host.example/mitetro_connect_get_user_icon/"
                + userId + "-" + MySet.setting_icon_user_size + ".jpg";
        String cacheName = "user_icon_" + userId + "_" + MySet.setting_icon_user_size + ".jpg";


        // Clears any avatar left over from the previous user of a recycled row while the download
        // runs.
        imageView.setImageResource(R.mipmap.one_pixel_foreground);
        // Tags the view with the user it now shows, so the callback can tell whether its result
        // still belongs to this row.
        imageView.setTag(R.id.tag_avatar_task, userId);

        ChatAPI.getCroppedBitmapByURLAsync(url, cacheName, bitmap -> {
            // A late result is dropped once the row has been rebound to another user.
            if (!Objects.equals(userId, imageView.getTag(R.id.tag_avatar_task))) return;
            // A null or recycled bitmap leaves the placeholder in place.
            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
            }
        });
    }


    /**
     * Shows a progress dialog, then lets the server status decide whether to open, offer to
     * create, or refuse a private chat with userId.
     */
    private void openChatWithUser(int userId, String userName) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View progressView = inflater.inflate(R.layout.dialog_progress, null);
        TextView progressText = progressView.findViewById(R.id.message_dialog_progress);
        progressText.setText(R.string.checking);

        // setCancelable(false) stops the user from dismissing the dialog, so it stays up until a
        // callback dismisses it.
        AlertDialog progressDialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setView(progressView)
                .show();

        // The callbacks may arrive on any thread, so each one posts its UI work through
        // runOnUiThread.
        ChatAPI.checkChat(userId, new ChatAPI.CheckChatCallback() {
            @Override
            public void onSuccess(String status, int chatId, String chatName) {
                ((Activity) context).runOnUiThread(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Any status other than the three handled values only dismisses the progress
                    // dialog.
                    switch (status) {
                        case "exists":

                            // Opens the existing private chat, passing the chat id, name and peer
                            // id that OnOneChat reads as extras.
                            Intent intent = new Intent(context, OnOneChat.class);
                            intent.putExtra("chatId", chatId);
                            intent.putExtra("chat_type", ChatMessageItem.CHAT_TYPE_PRIVATE);
                            intent.putExtra("chat_name", chatName);
                            intent.putExtra("peer_id", userId);
                            context.startActivity(intent);
                            break;

                        case "not_exists":

                            // Asks for confirmation before creating a chat; only the positive
                            // button calls createChat, and cancel does nothing.
                            new MaterialAlertDialogBuilder(context)
                                    .setTitle(PreferencesManager.getInstance()
                                            .getContext().getString(R.string.create_chat))
                                    .setMessage(String.format(PreferencesManager.getInstance()
                                            .getContext().getString(R.string.chat_not_exists), userName))
                                    .setPositiveButton(PreferencesManager.getInstance()
                                            .getContext().getString(R.string.create),
                                            (dialog, which) -> createChat(userId, userName))
                                    .setNegativeButton(PreferencesManager.getInstance()
                                            .getContext().getString(R.string.lang_cancel), null)
                                    .show();
                            break;

                        case "blocked":

                            // Shows a fixed notice with a single OK button.
                            new MaterialAlertDialogBuilder(context)
                                    .setTitle("Доступ запрещён")
                                    .setMessage("Вы заблокированы этим пользователем")
                                    .setPositiveButton("OK", null)
                                    .show();
                            break;
                    }
                });
            }

            @Override
            public void onError() {
                ((Activity) context).runOnUiThread(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A failed status check shows the same message as a failed chat creation.
                    Toast.makeText(context, context.getString(R.string.failed_to_create_chat), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Shows its own progress dialog, asks ChatAPI for a new private chat, and on success opens it
     * as if it had already existed.
     */
    private void createChat(int userId, String userName) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View progressView = inflater.inflate(R.layout.dialog_progress, null);
        TextView progressText = progressView.findViewById(R.id.message_dialog_progress);
        progressText.setText(R.string.creating_chat);

        AlertDialog progressDialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setView(progressView)
                .show();

        ChatAPI.createPrivateChat(userId, new ChatAPI.CreateChatCallback() {
            @Override
            public void onSuccess(int chatId, JSONObject response) {
                ((Activity) context).runOnUiThread(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Intent intent = new Intent(context, OnOneChat.class);
                    intent.putExtra("chatId", chatId);
                    intent.putExtra("chat_type", ChatMessageItem.CHAT_TYPE_PRIVATE);
                    // If the response has no chat_name field, the tapped participant's name is
                    // used as the chat title instead.
                    intent.putExtra("chat_name", response.optString("chat_name", userName));
                    intent.putExtra("peer_id", userId);
                    context.startActivity(intent);
                });
            }

            @Override
            public void onError() {
                ((Activity) context).runOnUiThread(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // On failure the user stays on the participant list and can tap the row again.
                    Toast.makeText(context, R.string.failed_to_create_chat, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the copy made in the constructor, not the caller's list.
        return users.size();
    }

    /**
     * Stops the adapter's four-thread pool from accepting new work; the adapter's owner should
     * call this when it is done with the adapter.
     */
    public void shutdown() {
        executor.shutdown();
    }
}
