/*
 * Shows a group chat's members in a RecyclerView and turns taps into member actions reported
 * through OnMemberActionListener. Each row shows the name, marks the current user with a suffix,
 * shows an owner or admin label, and loads the avatar in the background. Tapping another member's
 * row asks to message them; its menu button opens a popup whose entries depend on whether the
 * current user owns the chat, is an admin, or neither. updateParticipants swaps in a new list and
 * owner id and lets DiffUtil update only changed rows.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import classes.ChatAPI;

import com.mitetro.connect.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import models.ChatMemberItem;

import settings.MySet;

public class AdapterGroupMember extends RecyclerView.Adapter<AdapterGroupMember.ViewHolder> {

    /**
     * Replaced, never edited in place, by updateParticipants; the popup reads it at tap time to
     * find the current user's admin flag.
     */
    private List<ChatMemberItem> participants;
    private final Context context;
    private final OnMemberActionListener listener;
    private final int currentUserId;
    /**
     * Compared with currentUserId to decide owner rights; updated together with the list.
     */
    private int chatOwner;

    public interface OnMemberActionListener {
        void onSendMessage(ChatMemberItem member);
        void onMakeAdmin(ChatMemberItem member);
        void onRemoveAdmin(ChatMemberItem member);
        void onRemoveMember(ChatMemberItem member);
        void onTransferOwnership(ChatMemberItem member);
    }

    public AdapterGroupMember(Context context,
                              List<ChatMemberItem> participants,
                              int currentUserId,
                              int chatOwner,
                              OnMemberActionListener listener) {
        this.context = context;
        // A null list becomes empty, so getItemCount and the diff never see null.
        this.participants = participants != null ? participants : new ArrayList<>();
        this.currentUserId = currentUserId;
        this.chatOwner = chatOwner;
        this.listener = listener;
    }

    public void updateParticipants(List<ChatMemberItem> newParticipants, int newChatOwner) {
        if (newParticipants == null) newParticipants = new ArrayList<>();

        // The diff is computed against the old list before the field is replaced, since it needs
        // both lists.
        GroupMemberDiffCallback diffCallback = new GroupMemberDiffCallback(participants, newParticipants);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        participants = newParticipants;
        chatOwner = newChatOwner;

        // Dispatched after the assignment so rows bound by these updates read the new list and
        // owner.
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group_member, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMemberItem member = participants.get(position);
        holder.bind(member);
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView avatar;
        private final TextView name;
        private final TextView role;
        private final ImageButton menuButton;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.memberAvatar);
            name = itemView.findViewById(R.id.memberName);
            role = itemView.findViewById(R.id.memberRole);
            menuButton = itemView.findViewById(R.id.memberMenu);
        }

        void bind(ChatMemberItem member) {
            boolean isMe = member.getUserId() == currentUserId;

            // Имя
            if (isMe) {
                // The current user's row shows the name plus the localized "you" label in
                // parentheses.
                name.setText(member.getName() + " (" + context.getString(R.string.you) + ")");
            } else {
                name.setText(member.getName());
            }

            // Роль
            if (member.isOwner()) {
                role.setText(R.string.role_owner);
                role.setVisibility(View.VISIBLE);
            } else if (member.isAdmin()) {
                role.setText(R.string.role_admin);
                role.setVisibility(View.VISIBLE);
            } else {
                role.setVisibility(View.GONE);
            }

            loadAvatar(member.getUserId());

            // Для себя - строка неактивна
            if (isMe) {
                menuButton.setVisibility(View.GONE);
                // The listener, enabled state and alpha are set in both branches because recycled
                // holders may still carry another member's settings; the current user's own row is
                // dimmed to 70% with no menu or click action.
                itemView.setOnClickListener(null);
                itemView.setEnabled(false);
                itemView.setAlpha(0.7f);
            } else {
                // Для других - показываем меню и обрабатываем клики
                menuButton.setVisibility(View.VISIBLE);
                menuButton.setOnClickListener(v -> showPopupMenu(v, member));

                // Клик на строку — отправить сообщение
                itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onSendMessage(member);
                    }
                });
                itemView.setEnabled(true);
                itemView.setAlpha(1.0f);
            }
        }

        /**
         * true if the current user is the group's owner or one of its admins
         */
        private boolean isCurrentUserAdmin() {
            // Владелец группы имеет все права
            if (currentUserId == chatOwner) return true;

            // Only the first entry with the current user's id counts; if the user is absent from
            // the list the answer is false.
            for (ChatMemberItem p : participants) if (p.getUserId() == currentUserId) return p.isAdmin();
            return false;
        }

        private void showPopupMenu(View anchorView, ChatMemberItem member) {
            // The menu is built on each tap, so it reflects chatOwner and the admin flags at that
            // moment.
            PopupMenu popup = new PopupMenu(context, anchorView);
            // Item ids: 1 send message, 2 toggle admin, 3 remove member, 4 transfer ownership.
            popup.getMenu().add(0, 1, 0, R.string.send_message);

            // Если текущий пользователь — владелец
            if (currentUserId == chatOwner) {
                if (!member.isOwner()) {
                    // Можно назначить/снять админа только не владельцу
                    if (member.isAdmin()) {
                        popup.getMenu().add(0, 2, 1, R.string.remove_admin);
                    } else {
                        popup.getMenu().add(0, 2, 1, R.string.make_admin);
                    }
                    popup.getMenu().add(0, 3, 2, R.string.remove_member);
                    popup.getMenu().add(0, 4, 3, R.string.transfer_ownership);
                }
            }
            // Иначе — только удаление обычных участников
            else if (isCurrentUserAdmin()) {
                if (!member.isAdmin() && !member.isOwner()) {
                    popup.getMenu().add(0, 3, 2, R.string.remove_member);
                }
            }

            popup.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();
                if (id == 1) {
                    if (listener != null) listener.onSendMessage(member);
                    return true;
                } else if (id == 2) {
                    // Id 2 picks make or remove from the member's admin flag, the same flag that
                    // chose the label when the menu was built.
                    if (member.isAdmin()) {
                        if (listener != null) listener.onRemoveAdmin(member);
                    } else {
                        if (listener != null) listener.onMakeAdmin(member);
                    }
                    return true;
                } else if (id == 3) {
                    if (listener != null) listener.onRemoveMember(member);
                    return true;
                } else if (id == 4) {
                    if (listener != null) listener.onTransferOwnership(member);
                    return true;
                }
                return false;
            });

            popup.show();
        }

        private void loadAvatar(int userId) {
            String iconUrl = "http://img.avatars.example/mitetro_connect_get_user_icon/" + userId + "-" + MySet.setting_icon_user_size + ".jpg";
            String fileName = "user_icon_" + userId + "_" + MySet.setting_icon_user_size + ".jpg";

            // The placeholder is set first so a recycled row never shows the previous member's
            // avatar while loading.
            avatar.setImageResource(R.mipmap.one_pixel_foreground);
            avatar.setTag(R.id.tag_avatar_task, userId);

            // A late result is dropped once this holder has been rebound to another member.
            ChatAPI.getCroppedBitmapByURLAsync(iconUrl, fileName, bitmap -> {
                if (!Objects.equals(userId, avatar.getTag(R.id.tag_avatar_task))) return;
                if (bitmap != null && !bitmap.isRecycled()) {
                    avatar.setImageBitmap(bitmap);
                } else {
                    avatar.setImageResource(R.mipmap.logo_main_foreground);
                }
            });
        }
    }

    private static class GroupMemberDiffCallback extends DiffUtil.Callback {
        private final List<ChatMemberItem> oldList;
        private final List<ChatMemberItem> newList;

        GroupMemberDiffCallback(List<ChatMemberItem> oldList, List<ChatMemberItem> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() { return oldList.size(); }

        @Override
        public int getNewListSize() { return newList.size(); }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Rows are matched by user id, so a renamed or promoted member updates in place
            // instead of being removed and re-added.
            return oldList.get(oldItemPosition).getUserId() == newList.get(newItemPosition).getUserId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            ChatMemberItem oldItem = oldList.get(oldItemPosition);
            ChatMemberItem newItem = newList.get(newItemPosition);
            // Only role and name are compared; a change of chatOwner alone rebinds no rows, while
            // the popup reads chatOwner on each tap.
            return oldItem.getRole().equals(newItem.getRole()) &&
                    oldItem.getName().equals(newItem.getName());
        }
    }
}
