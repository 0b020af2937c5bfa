/*
 * Lets the user pick a translation language and an auto-download size limit, storing both in
 * SharedPreferences. onCreateView opens both preference files, wires the views, shows the stored
 * values and only then attaches the switch listener. The size dialog and the switch both write
 * through saveMaxSize, which redraws the switch and text from the stored value. The language list
 * is fetched from the server on each tap of the translation card and offered as a pick list.
 */
package ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import classes.ChatAPI;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mitetro.connect.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings the app reads: the translation language (chat_settings/translate_language, read by
 * OnOneChat) and the auto-download limit in MB (download_settings/auto_download_max_size_mb, int,
 * default 50, 0 = off, read by OnOneChat and PushNotificationHandler).
 */
public class SettingsFragment extends Fragment {

    /**
     * Also the value written when the switch is turned back on.
     */
    private static final int DEFAULT_MAX_SIZE_MB = 50;
    /**
     * The size dialog's item index maps straight into this array; for example item 3 saves 20.
     */
    private static final int[] SIZE_CHOICES_MB = {1, 5, 10, 20, 50, 100};

    private TextView tvTranslateLanguage;
    private TextView tvAutoDownloadSize;
    private CompoundButton switchAutoDownload;

    private SharedPreferences chatSettings;
    private SharedPreferences downloadSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        chatSettings = requireContext().getSharedPreferences("chat_settings", Context.MODE_PRIVATE);
        downloadSettings = requireContext().getSharedPreferences("download_settings", Context.MODE_PRIVATE);

        tvTranslateLanguage = view.findViewById(R.id.tv_translate_language);
        tvAutoDownloadSize = view.findViewById(R.id.tv_auto_download_size);
        switchAutoDownload = view.findViewById(R.id.switch_auto_download);

        view.findViewById(R.id.cardTranslation).setOnClickListener(v -> loadLanguages());
        tvAutoDownloadSize.setOnClickListener(v -> showSizeDialog());

        showLanguage();
        showAutoDownload();
        // Attached after showAutoDownload, so the first setChecked saves nothing.
        switchAutoDownload.setOnCheckedChangeListener((button, isChecked) -> {
            // Also called when showAutoDownload follows a size choice; only a change is saved.
            if (isChecked != (maxSizeMb() > 0)) saveMaxSize(isChecked ? DEFAULT_MAX_SIZE_MB : 0);
        });

        return view;
    }

    private void showLanguage() {
        String code = chatSettings.getString("translate_language", null);
        // Shows the stored code itself, since only the code is saved and not its display name.
        tvTranslateLanguage.setText(code != null ? code : getString(R.string.language_not_selected));
    }

    private int maxSizeMb() {
        return downloadSettings.getInt("auto_download_max_size_mb", DEFAULT_MAX_SIZE_MB);
    }

    private void showAutoDownload() {
        int maxSizeMb = maxSizeMb();
        // This setChecked runs the switch listener, which finds the state already matches the
        // stored value and saves nothing.
        switchAutoDownload.setChecked(maxSizeMb > 0);
        tvAutoDownloadSize.setText(maxSizeMb > 0
                ? getString(R.string.auto_download_set, maxSizeMb)
                : getString(R.string.auto_download_disabled));
    }

    private void saveMaxSize(int maxSizeMb) {
        downloadSettings.edit().putInt("auto_download_max_size_mb", maxSizeMb).apply();
        // getString needs an attached fragment, so the redraw is skipped once it is detached; the
        // value is still saved.
        if (isAdded()) showAutoDownload();
    }

    private void showSizeDialog() {
        String[] items = new String[SIZE_CHOICES_MB.length];
        for (int i = 0; i < items.length; i++) items[i] = SIZE_CHOICES_MB[i] + " MB";
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.max_size)
                .setItems(items, (dialog, which) -> saveMaxSize(SIZE_CHOICES_MB[which]))
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }

    /**
     * The server's list: entries {"code","name"}, or plain codes.
     */
    private void loadLanguages() {
        ChatAPI.getTranslateLanguages(new ChatAPI.GetLanguagesCallback() {
            @Override
            public void onSuccess(JSONArray languages) {
                // Both arrays are filled on the callback's thread; only the dialog is shown on the
                // UI thread.
                String[] codes = new String[languages.length()];
                String[] names = new String[languages.length()];
                for (int i = 0; i < languages.length(); i++) {
                    JSONObject lang = languages.optJSONObject(i);
                    // An entry may be an object or a plain string. An object without name shows
                    // its code, and one without code gets an empty code.
                    codes[i] = lang != null ? lang.optString("code") : languages.optString(i);
                    names[i] = lang != null ? lang.optString("name", codes[i]) : codes[i];
                }
                // Checked once before requireActivity, which throws when detached, and again on
                // the UI thread because the fragment can detach in between.
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (isAdded()) showLanguageDialog(codes, names);
                });
            }

            @Override
            public void onError(String error) {
                ChatAPI.loga("translate_languages error: " + error);
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (isAdded()) Toast.makeText(requireContext(), R.string.lang_error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void showLanguageDialog(String[] codes, String[] names) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.translate_language)
                .setItems(names, (dialog, which) -> {
                    // The item index serves both arrays, as they were filled in step.
                    chatSettings.edit().putString("translate_language", codes[which]).apply();
                    showLanguage();
                    Toast.makeText(requireContext(), R.string.language_changed, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }
}
