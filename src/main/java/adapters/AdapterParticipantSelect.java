/*
 * Lists chat members with a checkbox each, narrows them with filter, and reports each check change
 * to the listener as a user id and state. Both lists are private copies of the one passed in;
 * filter rebuilds the shown list from the full one and each bind reads checkedIds, so a member
 * checked before filtering stays checked after.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import classes.ChatAPI;

import com.mitetro.connect.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ChatMemberItem;

import settings.MySet;

/**
 * A selection list with text filtering. The checked user ids are kept here, so a rebound row shows
 * its box as the listener last heard it.
 */
public class AdapterParticipantSelect extends RecyclerView.Adapter<AdapterParticipantSelect.ViewHolder> {

    private final Context context;
    private final List<ChatMemberItem> originalList;
    private final List<ChatMemberItem> filteredList;
    private final OnCheckedChangeListener listener;
    private final Set<Integer> checkedIds = new HashSet<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public AdapterParticipantSelect(Context context, List<ChatMemberItem> list, OnCheckedChangeListener listener) {
        this.context = context;
        // Copied, so later changes to the caller's list do not reach this adapter; filter only
        // ever reads this copy.
        this.originalList = new ArrayList<>(list);
        this.filteredList = new ArrayList<>(list);
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chat_participant_select, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMemberItem item = filteredList.get(position);
        holder.nameView.setText(item.getName());

        // The listener is removed before setChecked, so restoring a recycled row does not report
        // a change to the listener.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedIds.contains(item.getUserId()));

        String iconUrl = "http://img.avatars.example/mitetro_connect_get_user_icon/" + item.getUserId() + "-" + MySet.setting_icon_user_size + ".jpg";
        String fileName = "user_icon_" + item.getUserId() + "_" + MySet.setting_icon_user_size + ".jpg";

        // Пока грузится — заглушка
        holder.avatarView.setImageResource(R.mipmap.messenger);
        holder.avatarView.setTag(R.id.tag_avatar_task, item.getUserId());

        // Асинхронно загружаем через ChatAPI
        ChatAPI.getCroppedBitmapByURLAsync(iconUrl, fileName, bitmap -> {
            // A late result is dropped once the row has been rebound to another participant.
            if (!Objects.equals(item.getUserId(), holder.avatarView.getTag(R.id.tag_avatar_task))) return;
            if (bitmap != null) {
                holder.avatarView.setImageBitmap(bitmap);
            }
        });

        // Attached after setChecked, so only a user change or the row click below updates
        // checkedIds and reaches the listener.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) checkedIds.add(item.getUserId()); else checkedIds.remove(item.getUserId());
            if (listener != null) {
                listener.onCheckedChanged(item.getUserId(), isChecked);
            }
        });

        // Tapping anywhere on the row toggles the box, which goes through the listener above.
        holder.itemView.setOnClickListener(v -> holder.checkBox.setChecked(!holder.checkBox.isChecked()));
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    public void filter(String query) {
        filteredList.clear();
        // A null, empty or blank query shows every member again.
        if (query == null || query.trim().isEmpty()) {
            filteredList.addAll(originalList);
        } else {
            // Case-insensitive substring match on the trimmed query: "  An " becomes "an" and
            // matches both "Anna" and "Ivan".
            String lower = query.toLowerCase().trim();
            for (ChatMemberItem item : originalList) {
                if (item.getName().toLowerCase().contains(lower)) {
                    filteredList.add(item);
                }
            }
        }
        // The whole list is rebound because rows may both disappear and appear.
        notifyDataSetChanged();
    }

    // Метод для корректного завершения работы экзекутора
    public void shutdown() {
        executor.shutdown();
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(int userId, boolean isChecked);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView nameView;
        ImageView avatarView;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBoxSelect);
            nameView = itemView.findViewById(R.id.tvName);
            avatarView = itemView.findViewById(R.id.ivAvatar);
        }
    }
}
