/*
 * Displays one chat's messages in a RecyclerView, choosing one of eleven row layouts from the
 * message type and whether the current user sent it. The adapter owns the message list and changes
 * it through a DiffUtil replace, appends, page inserts at the top, and status or upload-progress
 * updates that notify only the affected row; isSame (local id, else UUID) decides message identity
 * everywhere. Binding fills a single holder class whose unused views stay null; avatars, images
 * and voice durations load off the main thread and post back, with view tags discarding results
 * for rows that were recycled meanwhile. Voice rows share one MediaPlayer, and a 200 ms runnable
 * drives the playing row's seek bar, while taps go to listeners set by the host.
 * onActivityDestroyed sets isDestroyed so late callbacks drop their results, and stops the
 * executor so no further loads start.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import classes.ChatAPI;
import classes.ChatFileHelper;
import classes.ImageCache;

import com.mitetro.connect.R;
import com.mitetro.connect.databinding.ItemFileReceivedBinding;
import com.mitetro.connect.databinding.ItemFileSentBinding;
import com.mitetro.connect.databinding.ItemImageReceivedBinding;
import com.mitetro.connect.databinding.ItemImageSentBinding;
import com.mitetro.connect.databinding.ItemMessageReceivedBinding;
import com.mitetro.connect.databinding.ItemMessageSentBinding;
import com.mitetro.connect.databinding.ItemSystemMessageBinding;
import com.mitetro.connect.databinding.ItemVoiceReceivedBinding;
import com.mitetro.connect.databinding.ItemVoiceSentBinding;
import com.mitetro.connect.databinding.LayoutQuotePreviewBinding;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ChatMessageItem;

import settings.MySet;

/**
 * Messages of one chat for OnOneChat. Sent and received rows for text, image, file and voice,
 * visible system rows, and an empty row for hidden system messages (-3).
 */
public class AdapterMessage extends RecyclerView.Adapter<AdapterMessage.MessageHolder> {

    /**
     * Callback for every tap and long press a row forwards; the listener receives the message
     * bound to that row at the time of the last bind.
     */
    public interface OnMessageClickListener {
        void onMessageClick(ChatMessageItem message);
    }

    /**
     * Row types returned by getItemViewType and switched on when inflating and binding; each
     * sent/received pair differs in extras only, sent rows having a status icon and received rows
     * an avatar.
     */
    private static final int VIEW_TEXT_SENT = 0;
    private static final int VIEW_TEXT_RECEIVED = 1;
    private static final int VIEW_IMAGE_SENT = 2;
    private static final int VIEW_IMAGE_RECEIVED = 3;
    private static final int VIEW_FILE_SENT = 4;
    private static final int VIEW_FILE_RECEIVED = 5;
    private static final int VIEW_VOICE_SENT = 6;
    private static final int VIEW_VOICE_RECEIVED = 7;
    private static final int VIEW_SYSTEM = 8;
    private static final int VIEW_SYSTEM_NOTIFICATION = 9;
    private static final int VIEW_HIDDEN = 10;

    /**
     * Sentinel compared by identity in the payload list; a row notified with it refreshes only its
     * progress bar instead of doing a full rebind.
     */
    private static final Object PAYLOAD_PROGRESS = new Object();

    private final Context context;
    private final int currentUserId;
    /**
     * Replaced wholesale by setMessages and mutated in place by the other update methods; indexes
     * into it are adapter positions.
     */
    private List<ChatMessageItem> messages = new ArrayList<>();
    /**
     * Used only by findHolder so playback ticks can reach the visible row; while it is null, live
     * seek bar updates are skipped until the row is next bound.
     */
    private RecyclerView recyclerView;

    private OnMessageClickListener translateClickListener;
    private OnMessageClickListener imageClickListener;
    private OnMessageClickListener fileClickListener;
    private OnMessageClickListener imageLongClickListener;
    private OnMessageClickListener fileLongClickListener;
    private OnMessageClickListener messageLongClickListener;

    // Upload progress (0..100) by local id, kept until the status leaves pending.
    private final Map<Long, Integer> uploadProgress = new HashMap<>();
    // Voice length in ms by file path.
    private final Map<String, Long> voiceDurations = new ConcurrentHashMap<>();

    /**
     * Two worker threads shared by image decoding and voice duration reads; shut down in
     * onActivityDestroyed, after which loadImage and loadDuration stop submitting tasks.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Results from worker threads and the playback ticks are posted here, so views are only
     * touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked by every asynchronous callback before it touches a view; set once and never cleared.
     */
    private boolean isDestroyed = false;

    /**
     * At most one player exists for the whole adapter; playingMessage names the message it holds,
     * and both are null when nothing is loaded.
     */
    private MediaPlayer mediaPlayer;
    private ChatMessageItem playingMessage;
    /**
     * Refreshes the playing row's seek bar and elapsed time, reposting itself every 200 ms only
     * while the player is playing, so a pause or completion ends the loop without further work.
     */
    private final Runnable playbackUpdater = new Runnable() {
        @Override
        public void run() {
            // Guards against a tick that runs after the player was released or the adapter
            // destroyed.
            if (mediaPlayer == null || playingMessage == null || isDestroyed) return;
            MessageHolder holder = findHolder(playingMessage);
            if (holder != null && holder.seekBar != null) {
                // The maximum is reapplied on every tick, so a row rebound during playback still
                // gets the correct range.
                holder.seekBar.setMax(mediaPlayer.getDuration());
                holder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
                holder.textDuration.setText(formatDuration(mediaPlayer.getCurrentPosition()));
            }
            if (mediaPlayer.isPlaying()) mainHandler.postDelayed(this, 200);
        }
    };

    /**
     * currentUserId decides, through isMine, whether each row uses the sent or the received
     * layout.
     */
    public AdapterMessage(Context context, int currentUserId) {
        this.context = context;
        this.currentUserId = currentUserId;
    }

    /**
     * Must be called for live playback progress; without it findHolder returns null and only full
     * rebinds update voice rows.
     */
    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    // No row offers translation itself; the message menu of OnOneChat does.
    public void setOnTranslateClickListener(OnMessageClickListener listener) { translateClickListener = listener; }
    public void setOnImageClickListener(OnMessageClickListener listener) { imageClickListener = listener; }
    public void setOnFileClickListener(OnMessageClickListener listener) { fileClickListener = listener; }
    public void setOnImageLongClickListener(OnMessageClickListener listener) { imageLongClickListener = listener; }
    public void setOnFileLongClickListener(OnMessageClickListener listener) { fileLongClickListener = listener; }
    public void setOnMessageLongClickListener(OnMessageClickListener listener) { messageLongClickListener = listener; }

    /**
     * Replaces the list with the chat history (ascending by time).
     */
    public void setMessages(List<ChatMessageItem> newMessages) {
        // The caller's list is copied, so later changes to the adapter's list never reach it; null
        // is treated as an empty history.
        List<ChatMessageItem> newList = newMessages != null ? new ArrayList<>(newMessages) : new ArrayList<>();
        // The diff compares the current list with the new one before the swap, then dispatches
        // only the changed positions; rows are matched by isSame and compared by
        // MessageDiffCallback.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MessageDiffCallback(messages, newList));
        messages = newList;
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Adds a message at the bottom, or replaces the row of the same message (same UUID or local
     * id), since OnOneChat adds a sent message before and after it is stored.
     */
    public void addMessage(ChatMessageItem message) {
        if (message == null) return;
        // Matching uses isSame; for example, a message first shown with local id 0 and later added
        // again with local id 5 and the same UUID replaces its row instead of adding a second one.
        int index = indexOf(message);
        if (index >= 0) {
            messages.set(index, message);
            notifyItemChanged(index);
        } else {
            messages.add(message);
            // The new message is appended without sorting, so it lands at the bottom whatever its
            // timestamp.
            notifyItemInserted(messages.size() - 1);
        }
    }

    /**
     * Puts an older page (ascending by time) above the list, skipping messages already shown.
     */
    public void addMessagesAtTop(List<ChatMessageItem> olderMessages) {
        if (olderMessages == null) return;
        List<ChatMessageItem> toAdd = new ArrayList<>();
        // Each candidate is checked with a linear indexOf against the current list, so the cost
        // grows with page size times list size.
        for (ChatMessageItem m : olderMessages) {
            if (indexOf(m) < 0) toAdd.add(m);
        }
        if (toAdd.isEmpty()) return;
        // Inserting the filtered page at index 0 keeps its ascending order above the existing
        // rows, and one range notification covers all of them.
        messages.addAll(0, toAdd);
        notifyItemRangeInserted(0, toAdd.size());
    }

    /**
     * Only the first row with this local id is updated, and the shared item object itself is
     * changed. Any status other than pending drops the stored upload percent; for example, 40%
     * stored and then STATUS_SENT removes the entry, and the bar hides on rebind.
     */
    public void updateMessageStatusByLocalId(long localId, int status) {
        for (int i = 0; i < messages.size(); i++) {
            ChatMessageItem m = messages.get(i);
            if (m.getLocalId() == localId) {
                m.setStatus(status);
                if (status != ChatMessageItem.STATUS_PENDING) uploadProgress.remove(localId);
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * The percent is stored even if no row has this id yet, and it is shown when such a row binds
     * while pending; a matching row gets only the progress payload.
     */
    public void updateUploadProgress(long localId, int progress) {
        uploadProgress.put(localId, progress);
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getLocalId() == localId) {
                notifyItemChanged(i, PAYLOAD_PROGRESS);
                return;
            }
        }
    }

    /**
     * Ticks are removed first so playbackUpdater never reads a released player. stop may throw in
     * some player states, so it is caught and release still runs.
     */
    public void releaseMediaPlayer() {
        mainHandler.removeCallbacks(playbackUpdater);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                ChatAPI.loga("MediaPlayer stop error: " + e.getMessage());
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // playingMessage is cleared before the notify, so bindVoice rebinds that row as not
        // current, with a play icon and the seek bar at zero.
        ChatMessageItem stopped = playingMessage;
        playingMessage = null;
        if (stopped != null) {
            int index = indexOf(stopped);
            if (index >= 0) notifyItemChanged(index);
        }
    }

    /**
     * Removes every pending post on the main handler, including playback ticks and queued image
     * and duration results; shutdownNow also interrupts running workers. The player itself is
     * released only by releaseMediaPlayer.
     */
    public void onActivityDestroyed() {
        isDestroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // System types map to their own rows whoever sent them; any type not listed, including
        // plain text, falls back to the text rows.
        ChatMessageItem m = messages.get(position);
        boolean mine = m.isMine(currentUserId);
        switch (m.getMessageType()) {
            case ChatMessageItem.TYPE_SYSTEM_VISIBLE: return VIEW_SYSTEM;
            case ChatMessageItem.TYPE_SYSTEM_VISIBLE_NOTIFICATION: return VIEW_SYSTEM_NOTIFICATION;
            case ChatMessageItem.TYPE_SYSTEM_HIDDEN: return VIEW_HIDDEN;
            case ChatMessageItem.TYPE_IMAGE: return mine ? VIEW_IMAGE_SENT : VIEW_IMAGE_RECEIVED;
            case ChatMessageItem.TYPE_FILE: return mine ? VIEW_FILE_SENT : VIEW_FILE_RECEIVED;
            case ChatMessageItem.TYPE_VOICE: return mine ? VIEW_VOICE_SENT : VIEW_VOICE_RECEIVED;
            default: return mine ? VIEW_TEXT_SENT : VIEW_TEXT_RECEIVED;
        }
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each case inflates its binding and passes the shared views to the holder constructor;
        // the extra views are assigned only where the layout has them, and the rest stay null for
        // the binders to skip.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        MessageHolder h;
        switch (viewType) {
            case VIEW_TEXT_SENT: {
                ItemMessageSentBinding b = ItemMessageSentBinding.inflate(inflater, parent, false);
                h = new MessageHolder(b.getRoot(), b.bubbleLayout, b.textMessage, b.textTime, b.textSenderName, b.replyQuoteLayout);
                h.imageStatus = b.imageStatus;
                break;
            }
            case VIEW_TEXT_RECEIVED: {
                ItemMessageReceivedBinding b = ItemMessageReceivedBinding.inflate(inflater, parent, false);
                h = new MessageHolder(b.getRoot(), b.bubbleLayout, b.textMessage, b.textTime, b.textSenderName, b.replyQuoteLayout);
                h.imageAvatar = b.imageAvatar;
                break;
            }
            case VIEW_IMAGE_SENT: {
                ItemImageSentBinding b = ItemImageSentBinding.inflate(inflater, parent, false);
                h = new MessageHolder(b.getRoot(), b.imageContainer, b.textMessage, b.textTime, b.textSenderName, b.replyQuoteLayout);
                h.imageStatus = b.imageStatus;
                h.imageContent = b.imageContent;
                h.imageError = b.imageError;
                h.buttonDownload = b.buttonDownload;
                h.progressBar = b.progressBar;
                break;
            }
            case VIEW_IMAGE_RECEIVED: {
                ItemImageReceivedBinding b = ItemImageReceivedBinding.inflate(inflater, parent, false);
                h = new MessageHolder(b.getRoot(), b.imageContainer, b.textMessage, b.textTime, b.textSenderName, b.replyQuoteLayout);
                h.imageAvatar = b.imageAvatar;
                h.imageContent = b.imageContent;
                h.imageError = b.imageError;
                h.buttonDownload = b.buttonDownload;
                h.progressBar = b.progressBar;
                break;
            }
            case VIEW_FILE_SENT: {
                ItemFileSentBinding b = ItemFileSentBinding.inflate(inflater, parent, false);
                h = new MessageHolder(b.getRoot(), b.fileContainer, b.textMessage, b.textTime, b.textSenderName, b.replyQuoteLayout);
                h.imageStatus = b.imageStatus;
                h.fileName = b.fileName;
                h.fileSize = b.fileSize;
                h.imageFileIcon = b.imageFileIcon;
                h.buttonFileAction = b.buttonFileAction;
                h.progressBar = b.progressBar;
                break;
            }
            case VIEW_FILE_RECEIVED: {
                ItemFileReceivedBinding b = ItemFileReceivedBinding.inflate(inflater, parent, false);
                h = new MessageHolder(b.getRoot(), b.fileContainer, b.textMessage, b.textTime, b.textSenderName, b.replyQuoteLayout);
                h.imageAvatar = b.imageAvatar;
                h.fileName = b.fileName;
                h.fileSize = b.fileSize;
                h.imageFileIcon = b.imageFileIcon;
                h.buttonFileAction = b.buttonFileAction;
                h.progressBar = b.progressBar;
                break;
            }
            case VIEW_VOICE_SENT: {
                ItemVoiceSentBinding b = ItemVoiceSentBinding.inflate(inflater, parent, false);
                h = new MessageHolder(b.getRoot(), b.fileContainer, b.textMessage, b.textTime, b.textSenderName, b.replyQuoteLayout);
                h.imageStatus = b.imageStatus;
                h.buttonFileAction = b.buttonFileAction;
                h.seekBar = b.seekBar;
                h.textDuration = b.textDuration;
                break;
            }
            case VIEW_VOICE_RECEIVED: {
                ItemVoiceReceivedBinding b = ItemVoiceReceivedBinding.inflate(inflater, parent, false);
                h = new MessageHolder(b.getRoot(), b.fileContainer, b.textMessage, b.textTime, b.textSenderName, b.replyQuoteLayout);
                h.imageAvatar = b.imageAvatar;
                h.buttonFileAction = b.buttonFileAction;
                h.seekBar = b.seekBar;
                h.textDuration = b.textDuration;
                break;
            }
            case VIEW_SYSTEM:
            case VIEW_SYSTEM_NOTIFICATION: {
                ItemSystemMessageBinding b = ItemSystemMessageBinding.inflate(inflater, parent, false);
                // System rows have no bubble, sender name or quote, so those holder views are
                // null; onBindViewHolder returns before it would use them.
                h = new MessageHolder(b.getRoot(), null, b.textSystemMessage, b.textTime, null, null);
                break;
            }
            default: {
                // Hidden system message: an empty row of no height.
                View empty = new View(parent.getContext());
                // Zero height and GONE make the row take no space; every holder view is null, and
                // binding returns at once for VIEW_HIDDEN.
                empty.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                empty.setVisibility(View.GONE);
                h = new MessageHolder(empty, null, null, null, null, null);
                break;
            }
        }
        return h;
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position, @NonNull List<Object> payloads) {
        // A partial bind happens only when the progress payload is present and the row has a
        // progress bar; text and voice rows have none, so they get a full bind, as does any call
        // with an empty payload list.
        if (payloads.contains(PAYLOAD_PROGRESS) && holder.progressBar != null) {
            bindProgress(holder.progressBar, messages.get(position));
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder h, int position) {
        ChatMessageItem m = messages.get(position);
        // The row type is read from the holder, so binding always matches the layout that was
        // actually inflated.
        int viewType = h.getItemViewType();
        if (viewType == VIEW_HIDDEN) return;

        // The time is set before the system check, so system rows show it as well.
        h.textTime.setText(formatTime(m.getTimestamp()));
        if (viewType == VIEW_SYSTEM || viewType == VIEW_SYSTEM_NOTIFICATION) {
            h.textMessage.setText(m.getText());
            return;
        }

        boolean mine = m.isMine(currentUserId);
        h.textSenderName.setText(m.getSenderName());
        // The sender name is shown only on other people's messages that carry a non-empty name.
        h.textSenderName.setVisibility(mine || TextUtils.isEmpty(m.getSenderName()) ? View.GONE : View.VISIBLE);
        if (h.imageAvatar != null) loadAvatar(h.imageAvatar, m.getSenderId());
        if (h.imageStatus != null) bindStatus(h.imageStatus, m.getStatus());
        // quote is non-null for every non-system layout, which are the only rows that reach this
        // point.
        bindQuote(h.quote, m);

        if (viewType == VIEW_TEXT_SENT || viewType == VIEW_TEXT_RECEIVED) {
            h.textMessage.setText(m.getText());
            h.textMessage.setVisibility(View.VISIBLE);
            // Listeners are reassigned on every bind because holders are recycled, and each lambda
            // captures the message of this bind.
            h.content.setOnLongClickListener(v -> fire(messageLongClickListener, m));
            return;
        }

        // Image, file and voice: the text is an optional caption.
        h.textMessage.setText(m.getText());
        // An empty caption collapses the text view, so media rows without text show no blank gap.
        h.textMessage.setVisibility(TextUtils.isEmpty(m.getText()) ? View.GONE : View.VISIBLE);
        if (viewType == VIEW_IMAGE_SENT || viewType == VIEW_IMAGE_RECEIVED) {
            bindImage(h, m);
        } else if (viewType == VIEW_FILE_SENT || viewType == VIEW_FILE_RECEIVED) {
            bindFile(h, m);
        } else {
            bindVoice(h, m);
        }
    }

    private void bindImage(MessageHolder h, ChatMessageItem m) {
        // hasLocal needs both the message flag and the file on disk, so a deleted file brings back
        // the placeholder and the download button.
        boolean hasLocal = hasLocalFile(m);
        h.imageError.setVisibility(m.getStatus() == ChatMessageItem.STATUS_ERROR ? View.VISIBLE : View.GONE);
        // Shown only when there is no local file, a remote URL exists, and no download is running;
        // for example, download id 12 with the file not yet downloaded hides the button and shows
        // the indeterminate bar instead.
        h.buttonDownload.setVisibility(!hasLocal && !TextUtils.isEmpty(m.getFileUrl()) && !isDownloading(m)
                ? View.VISIBLE : View.GONE);
        bindProgress(h.progressBar, m);
        if (hasLocal) {
            loadImage(h.imageContent, m.getFilePath());
        } else {
            // Clearing the tag makes a decode still running for a previous path drop its result,
            // because loadImage compares the tag with its path.
            h.imageContent.setTag(null);
            h.imageContent.setImageResource(R.drawable.ic_image_placeholder);
        }
        h.content.setOnClickListener(v -> fire(imageClickListener, m));
        // The download button reports through the same image listener as a tap on the image; the
        // host decides what that tap does.
        h.buttonDownload.setOnClickListener(v -> fire(imageClickListener, m));
        h.content.setOnLongClickListener(v -> fire(imageLongClickListener, m));
    }

    private void bindFile(MessageHolder h, ChatMessageItem m) {
        // A missing file name falls back to the generic file label so the row is never blank.
        h.fileName.setText(!TextUtils.isEmpty(m.getFileName()) ? m.getFileName() : context.getString(R.string.file));
        h.fileSize.setText(ChatFileHelper.formatFileSize(m.getFileSize()));
        h.imageFileIcon.setImageResource(fileIcon(m.getFileName()));
        // Icon precedence is: a running download shows stop, otherwise a local file shows open,
        // otherwise download.
        h.buttonFileAction.setImageResource(isDownloading(m) ? R.drawable.ic_stop
                : hasLocalFile(m) ? R.drawable.ic_open : R.drawable.ic_download);
        bindProgress(h.progressBar, m);
        // A tap opens, downloads, or cancels a running download (OnOneChat decides).
        h.content.setOnClickListener(v -> fire(fileClickListener, m));
        h.buttonFileAction.setOnClickListener(v -> fire(fileClickListener, m));
        h.content.setOnLongClickListener(v -> fire(fileLongClickListener, m));
    }

    private void bindVoice(MessageHolder h, ChatMessageItem m) {
        // The row counts as current only if this message is the one loaded in the player; a paused
        // player still counts, so the row keeps its position.
        boolean current = isSame(m, playingMessage) && mediaPlayer != null;
        if (isDownloading(m)) {
            h.buttonFileAction.setImageResource(R.drawable.ic_stop);
        } else if (!hasLocalFile(m)) {
            h.buttonFileAction.setImageResource(R.drawable.ic_download);
        } else {
            h.buttonFileAction.setImageResource(current && mediaPlayer.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        }

        // The old listener is removed before setting progress, so the values set during rebinding
        // do not reach the listener of a previous message; the new one also ignores changes not
        // made by the user.
        h.seekBar.setOnSeekBarChangeListener(null);
        if (current) {
            h.seekBar.setMax(mediaPlayer.getDuration());
            h.seekBar.setProgress(mediaPlayer.getCurrentPosition());
            h.textDuration.setText(formatDuration(mediaPlayer.getCurrentPosition()));
        } else {
            h.seekBar.setProgress(0);
            if (hasLocalFile(m)) {
                loadDuration(h.textDuration, m.getFilePath());
            } else {
                h.textDuration.setTag(null);
                // Without a local file there is no duration to read, so the row shows the file
                // size, and clearing the tag drops any pending duration result.
                h.textDuration.setText(ChatFileHelper.formatFileSize(m.getFileSize()));
            }
        }
        h.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seeking only affects the message loaded in the player; dragging another row's
                // bar moves just that bar.
                if (fromUser && mediaPlayer != null && isSame(m, playingMessage)) {
                    mediaPlayer.seekTo(progress);
                    h.textDuration.setText(formatDuration(progress));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        h.buttonFileAction.setOnClickListener(v -> toggleVoice(m));
        h.content.setOnLongClickListener(v -> fire(messageLongClickListener, m));
    }

    private void toggleVoice(ChatMessageItem m) {
        // Without the file (or while it downloads) the tap goes to OnOneChat like a file tap.
        if (!hasLocalFile(m) || isDownloading(m)) {
            fire(fileClickListener, m);
            return;
        }
        // A tap on the loaded message toggles pause and resume on the same player; ticks stop on
        // pause and restart on resume.
        if (mediaPlayer != null && isSame(m, playingMessage)) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mainHandler.removeCallbacks(playbackUpdater);
            } else {
                mediaPlayer.start();
                mainHandler.post(playbackUpdater);
            }
            int index = indexOf(m);
            if (index >= 0) notifyItemChanged(index);
            return;
        }

        // A different message releases the old player, which rebinds the old row, and the new file
        // is prepared synchronously on the main thread.
        releaseMediaPlayer();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(m.getFilePath());
            // When playback completes, the player is released and the row returns to the play icon
            // with its duration.
            mediaPlayer.setOnCompletionListener(mp -> releaseMediaPlayer());
            mediaPlayer.prepare();
            mediaPlayer.start();
            // playingMessage is set only after start succeeds, so after a failure nothing counts
            // as playing and the row below rebinds with a play icon.
            playingMessage = m;
            mainHandler.post(playbackUpdater);
        } catch (Exception e) {
            ChatAPI.loga("Voice playback error: " + e.getMessage());
            releaseMediaPlayer();
            Toast.makeText(context, R.string.lang_error, Toast.LENGTH_SHORT).show();
        }
        // The rebind shows the pause icon and, through bindVoice, the player's duration and
        // position.
        int index = indexOf(m);
        if (index >= 0) notifyItemChanged(index);
    }

    /**
     * An own pending message shows a determinate bar with the stored percent, or an indeterminate
     * one before the first report; for example, after updateUploadProgress(7, 40) the row with
     * local id 7 shows 40. Otherwise a running download shows an indeterminate bar, and every
     * other case hides it.
     */
    private void bindProgress(ProgressBar progressBar, ChatMessageItem m) {
        Integer progress = uploadProgress.get(m.getLocalId());
        if (m.isMine(currentUserId) && m.getStatus() == ChatMessageItem.STATUS_PENDING) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(progress == null);
            if (progress != null) progressBar.setProgress(progress);
        } else if (isDownloading(m)) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void bindStatus(ImageView imageStatus, int status) {
        // The tint is cleared first because a recycled holder may still carry the read colour. Any
        // status not listed below shows the error icon.
        imageStatus.clearColorFilter();
        switch (status) {
            case ChatMessageItem.STATUS_PENDING:
                imageStatus.setImageResource(R.drawable.ic_time);
                break;
            case ChatMessageItem.STATUS_SENT:
                imageStatus.setImageResource(R.drawable.ic_check);
                break;
            case ChatMessageItem.STATUS_DELIVERED:
                imageStatus.setImageResource(R.drawable.ic_double_check);
                break;
            case ChatMessageItem.STATUS_READ:
                imageStatus.setImageResource(R.drawable.ic_double_check);
                imageStatus.setColorFilter(ContextCompat.getColor(context, R.color.link_color));
                break;
            default:
                imageStatus.setImageResource(R.drawable.ic_error);
                break;
        }
    }

    private void bindQuote(LayoutQuotePreviewBinding quote, ChatMessageItem m) {
        // A reply id of 0 means the message quotes nothing, and the preview is hidden.
        if (m.getReplyToId() != 0) {
            quote.getRoot().setVisibility(View.VISIBLE);
            quote.textReplyName.setText(m.getReplyToName());
            quote.textReplyMessage.setText(m.getReplyToText());
        } else {
            quote.getRoot().setVisibility(View.GONE);
        }
    }

    private void loadAvatar(ImageView avatar, int userId) {
        String iconUrl = "http://img.avatars.example/mitetro_connect_get_user_icon/" + userId + "-" + MySet.setting_icon_user_size + ".jpg";
        String fileName = "user_icon_" + userId + "_" + MySet.setting_icon_user_size + ".jpg";
        // The tag records which user this row currently shows; the cache key combines the user id
        // with the icon size setting.
        avatar.setTag(R.id.tag_avatar_task, userId);
        Bitmap cached = ImageCache.getInstance(context).getBitmapFromMemCache(fileName);
        if (cached != null) {
            avatar.setImageBitmap(cached);
            return;
        }
        // A placeholder replaces the image at once, so a recycled row does not show the previous
        // sender's avatar while loading.
        avatar.setImageResource(R.mipmap.one_pixel_foreground);
        ChatAPI.getCroppedBitmapByURLAsync(iconUrl, fileName, bitmap -> {
            // The row may show another sender by now.
            if (isDestroyed || !Objects.equals(userId, avatar.getTag(R.id.tag_avatar_task))) return;
            // Only a usable bitmap is cached and shown; a failed load shows the app logo instead.
            if (bitmap != null && !bitmap.isRecycled()) {
                ImageCache.getInstance(context).addBitmapToMemoryCache(fileName, bitmap);
                avatar.setImageBitmap(bitmap);
            } else {
                avatar.setImageResource(R.mipmap.logo_main_foreground);
            }
        });
    }

    private void loadImage(ImageView imageView, String path) {
        // The path serves both as the view tag and as the cache key, and a cache hit is applied
        // synchronously with no worker task.
        imageView.setTag(path);
        Bitmap cached = ImageCache.getInstance(context).getBitmapFromMemCache(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(R.drawable.ic_image_placeholder);
        // After destruction the executor is shut down, so no task is submitted and the placeholder
        // stays.
        if (isDestroyed) return;
        executor.execute(() -> {
            Bitmap bitmap = decodeSampled(path, 800);
            // The bitmap is cached even if the row has since moved on, so a later bind of that
            // path hits the cache.
            if (bitmap != null) ImageCache.getInstance(context).addBitmapToMemoryCache(path, bitmap);
            mainHandler.post(() -> {
                if (isDestroyed || bitmap == null || !path.equals(imageView.getTag())) return;
                imageView.setImageBitmap(bitmap);
            });
        });
    }

    /**
     * Decodes in two passes: first bounds only, then pixels with a power-of-two sample. With
     * maxSide 800, a 4000x3000 file tries 2 (2000 ≥ 800), then 4 (1000 ≥ 800), stops at 4 since
     * 500 and 375 fall below, and yields about 1000x750. A 1200x900 file keeps sample 1; a failed
     * final decode returns null, which loadImage skips.
     */
    private static Bitmap decodeSampled(String path, int maxSide) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= maxSide || opts.outHeight / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options finalOpts = new BitmapFactory.Options();
        finalOpts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, finalOpts);
    }

    private void loadDuration(TextView textDuration, String path) {
        // A cached duration shows at once, otherwise 0:00 until the worker finishes; each path is
        // read once, and a failed read caches 0, so it is not retried.
        textDuration.setTag(path);
        Long known = voiceDurations.get(path);
        textDuration.setText(formatDuration(known != null ? known : 0));
        if (known != null || isDestroyed) return;
        executor.execute(() -> {
            long duration = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (value != null) duration = Long.parseLong(value);
            } catch (Exception e) {
                ChatAPI.loga("Voice duration error: " + e.getMessage());
            } finally {
                // The retriever is released in finally whatever happened, and an error while
                // releasing is ignored.
                try { retriever.release(); } catch (Exception ignored) { }
            }
            long finalDuration = duration;
            voiceDurations.put(path, finalDuration);
            mainHandler.post(() -> {
                // The tag check drops the result if the text view was rebound to another path or
                // cleared meanwhile.
                if (!isDestroyed && path.equals(textDuration.getTag())) textDuration.setText(formatDuration(finalDuration));
            });
        });
    }

    private static int fileIcon(String fileName) {
        // The extension is the text after the last dot, lowercased with the root locale:
        // "Report.PDF" gives pdf, "backup.tar.gz" gives gz and the archive icon, and a null name
        // or a name without a dot gets the generic icon.
        String name = fileName != null ? fileName.toLowerCase(Locale.ROOT) : "";
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "pdf": return R.drawable.ic_pdf;
            case "doc": case "docx": case "txt": case "rtf": case "odt": return R.drawable.ic_doc;
            case "xls": case "xlsx": case "csv": case "ods": return R.drawable.ic_excel;
            case "zip": case "rar": case "7z": case "tar": case "gz": return R.drawable.ic_zip;
            case "mp3": case "m4a": case "aac": case "ogg": case "wav": return R.drawable.ic_audio;
            case "mp4": case "mkv": case "avi": case "mov": case "3gp": return R.drawable.ic_video;
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp": return R.drawable.ic_image_placeholder;
            default: return R.drawable.ic_file;
        }
    }

    private static boolean hasLocalFile(ChatMessageItem m) {
        // Both the message flag and the file's existence are required; the disk check runs on the
        // main thread on every bind that calls it.
        return m.hasLocalFile() && new File(m.getFilePath()).exists();
    }

    private static boolean isDownloading(ChatMessageItem m) {
        // A download is running when a download id has been assigned and the file is not yet
        // marked as downloaded.
        return m.getDownloadId() > 0 && !m.isFileDownloaded();
    }

    private static boolean fire(OnMessageClickListener listener, ChatMessageItem m) {
        // Always returns true, so it can serve directly as a long-click handler that consumes the
        // event; with no listener set, the tap does nothing.
        if (listener != null) listener.onMessageClick(m);
        return true;
    }

    private static String formatTime(long timestamp) {
        // A new formatter is created on each call and gives 24-hour time in the device's default
        // time zone.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }

    private static String formatDuration(long ms) {
        // Whole seconds are split into minutes and zero-padded seconds; 75500 ms gives "1:15", and
        // minutes are not capped, so 3725000 ms gives "62:05".
        long seconds = ms / 1000;
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Same message: the same local id once both are stored, else the same UUID (a sent message
     * is shown before it has a local id).
     */
    private static boolean isSame(ChatMessageItem a, ChatMessageItem b) {
        if (a == null || b == null) return false;
        if (a == b) return true;
        // Once both ids are stored, only the ids count; ids 5 and 6 with the same UUID are
        // different messages.
        if (a.getLocalId() > 0 && b.getLocalId() > 0) return a.getLocalId() == b.getLocalId();
        return !TextUtils.isEmpty(a.getMessageUuid()) && a.getMessageUuid().equals(b.getMessageUuid());
    }

    private int indexOf(ChatMessageItem message) {
        // A linear scan that returns the first match, or -1.
        for (int i = 0; i < messages.size(); i++) {
            if (isSame(messages.get(i), message)) return i;
        }
        return -1;
    }

    private MessageHolder findHolder(ChatMessageItem message) {
        int index = indexOf(message);
        // Returns null with no RecyclerView attached, for a message not in the list, or for a row
        // that is not currently laid out.
        if (recyclerView == null || index < 0) return null;
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
        return holder instanceof MessageHolder ? (MessageHolder) holder : null;
    }

    /**
     * One holder for all rows; the views a row type lacks stay null.
     */
    static class MessageHolder extends RecyclerView.ViewHolder {
        /**
         * The tappable bubble or container that long-press and tap listeners attach to; null for
         * system and hidden rows.
         */
        final View content;
        final TextView textMessage;
        final TextView textTime;
        final TextView textSenderName;
        final LayoutQuotePreviewBinding quote;
        ImageView imageStatus;
        ImageView imageAvatar;
        ImageView imageContent;
        ImageView imageError;
        ImageView buttonDownload;
        ProgressBar progressBar;
        TextView fileName;
        TextView fileSize;
        ImageView imageFileIcon;
        ImageButton buttonFileAction;
        SeekBar seekBar;
        TextView textDuration;

        MessageHolder(View itemView, View content, TextView textMessage, TextView textTime,
                      TextView textSenderName, LayoutQuotePreviewBinding quote) {
            super(itemView);
            this.content = content;
            this.textMessage = textMessage;
            this.textTime = textTime;
            this.textSenderName = textSenderName;
            this.quote = quote;
        }
    }

    /**
     * Used only by setMessages to diff the current list against its replacement.
     */
    private static class MessageDiffCallback extends DiffUtil.Callback {
        private final List<ChatMessageItem> oldList;
        private final List<ChatMessageItem> newList;

        MessageDiffCallback(List<ChatMessageItem> oldList, List<ChatMessageItem> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override public int getOldListSize() { return oldList.size(); }
        @Override public int getNewListSize() { return newList.size(); }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return isSame(oldList.get(oldItemPosition), newList.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            ChatMessageItem o = oldList.get(oldItemPosition);
            ChatMessageItem n = newList.get(newItemPosition);
            // A matched row is rebound only when one of these fields differs; a change to any
            // other field alone, such as the sender name or the reply quote, leaves the row as it
            // is.
            return o.getStatus() == n.getStatus()
                    && o.getMessageType() == n.getMessageType()
                    && o.isFileDownloaded() == n.isFileDownloaded()
                    && o.getDownloadId() == n.getDownloadId()
                    && o.getFileSize() == n.getFileSize()
                    && o.getTimestamp() == n.getTimestamp()
                    && TextUtils.equals(o.getText(), n.getText())
                    && TextUtils.equals(o.getFilePath(), n.getFilePath())
                    && TextUtils.equals(o.getFileUrl(), n.getFileUrl())
                    && TextUtils.equals(o.getFileName(), n.getFileName());
        }
    }
}
