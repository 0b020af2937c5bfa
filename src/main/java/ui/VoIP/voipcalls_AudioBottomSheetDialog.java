/*
 * A bottom sheet that lets the user pick the call's audio route. The constructor reads the current
 * device state from voipcalls_AudioManager, hides the Bluetooth and wired options when those
 * devices are absent, and highlights the active route. A tap then reports one ROUTE_* code to the
 * caller's listener and dismisses the sheet. The dialog never switches the route itself. refresh()
 * repeats the visibility, highlight and logging steps while the sheet is shown, so the caller can
 * call it when devices change.
 */
package ui.VoIP;

import static classes.ChatAPI.loga;

import VoIP.voipcalls_AudioManager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mitetro.connect.R;

public class voipcalls_AudioBottomSheetDialog extends BottomSheetDialog {

    // Audio route types
    public static final int ROUTE_EARPIECE = 0;
    /**
     * These codes are the only values passed to AudioRouteSelectedListener; the receiver maps them
     * to actual routing.
     */
    public static final int ROUTE_SPEAKER = 1;
    public static final int ROUTE_BLUETOOTH = 2;
    public static final int ROUTE_WIRED = 3;


    // Listener interface
    public interface AudioRouteSelectedListener {
        void onAudioRouteSelected(int route);
    }

    // UI Elements
    private MaterialButton optionEarpiece;
    private MaterialButton optionSpeaker;
    private MaterialButton optionBluetooth;
    private MaterialButton optionWired;
    private MaterialButton optionCancel;

    // Audio manager reference
    private voipcalls_AudioManager audioManager;

    public voipcalls_AudioBottomSheetDialog(@NonNull Context context,
                                      voipcalls_AudioManager audioManager,
                                      AudioRouteSelectedListener listener) {
        // The dialog keeps the passed audioManager for later refresh() calls, but it keeps no
        // field for the listener: the click lambdas capture it.
        super(context, R.style.BottomSheetDialogTheme);

        this.audioManager = audioManager;

        // The layout is inflated with a null parent because the dialog, not a view group, hosts
        // it.
        View view = LayoutInflater.from(context).inflate(R.layout.voipcalls_dialog_select_audio, null);
        setContentView(view);

        // Инициализация UI элементов
        optionEarpiece = view.findViewById(R.id.voipcalls_option_earpiece);
        optionSpeaker = view.findViewById(R.id.voipcalls_option_speaker);
        optionBluetooth = view.findViewById(R.id.voipcalls_option_bluetooth);
        optionWired = view.findViewById(R.id.voipcalls_option_wired);
        optionCancel = view.findViewById(R.id.voipcalls_option_cancel);

        // Показываем/скрываем варианты в зависимости от доступности устройств
        updateDeviceVisibility();

        // Подсвечиваем текущий выбор
        highlightCurrentOption();

        // 🔧 Логируем текущее состояние аудио-устройств
        logAudioDevices();

        // Установка обработчиков
        optionEarpiece.setOnClickListener(v -> {
            // The listener is called before dismiss(), so it runs while the sheet is still
            // attached.
            listener.onAudioRouteSelected(ROUTE_EARPIECE);
            dismiss();
        });

        optionSpeaker.setOnClickListener(v -> {
            listener.onAudioRouteSelected(ROUTE_SPEAKER);
            dismiss();
        });

        optionBluetooth.setOnClickListener(v -> {
            listener.onAudioRouteSelected(ROUTE_BLUETOOTH);
            dismiss();
        });

        optionWired.setOnClickListener(v -> {
            listener.onAudioRouteSelected(ROUTE_WIRED);
            dismiss();
        });


        // Cancel closes the sheet without calling the listener, so the route stays unchanged.
        optionCancel.setOnClickListener(v -> dismiss());

    }



    /**
     * Обновление видимости опций в зависимости от доступности устройств
     */
    private void updateDeviceVisibility() {
        // Visibility must be set before highlightCurrentOption runs, because the highlight checks
        // whether the Bluetooth and wired options are visible.
        boolean bluetoothAvailable = audioManager.isBluetoothAvailable();
        boolean wiredPlugged = audioManager.isWiredHeadsetPlugged();

        // Bluetooth и Wired показываются только при наличии устройства
        optionBluetooth.setVisibility(bluetoothAvailable ? View.VISIBLE : View.GONE);
        // GONE removes the button from the layout, so the remaining options close up instead of
        // leaving a gap.
        optionWired.setVisibility(wiredPlugged ? View.VISIBLE : View.GONE);

        loga("🎧 BottomSheet visibility: Bluetooth=" + bluetoothAvailable +
                ", Wired=" + wiredPlugged);
    }

    /**
     * Подсвечивает текущий выбор
     */
    private void highlightCurrentOption() {
        // Bluetooth counts as active only when SCO is on; a paired device that is not carrying
        // call audio does not count.
        boolean isSpeaker = audioManager.isSpeakerPhoneOn();
        boolean isBluetooth = audioManager.isBluetoothScoOn(); // ✅ Только SCO!
        // Wired counts as active only when neither SCO nor the speaker is on. For example, with a
        // headset plugged in and the speaker on, the speaker option gets the highlight.
        boolean isWired = audioManager.isWiredHeadsetPlugged() && !isBluetooth && !isSpeaker;

        // Сбрасываем стиль всех кнопок
        resetButtonStyle(optionEarpiece);
        resetButtonStyle(optionSpeaker);
        resetButtonStyle(optionBluetooth);
        resetButtonStyle(optionWired);

        // Подсвечиваем активную
        if (isBluetooth && optionBluetooth.getVisibility() == View.VISIBLE) {
            applySelectedStyle(optionBluetooth);
            loga("🎧 Active: Bluetooth");
        } else if (isSpeaker) {
            applySelectedStyle(optionSpeaker);
            loga("🎧 Active: Speaker");
        } else if (isWired && optionWired.getVisibility() == View.VISIBLE) {
            applySelectedStyle(optionWired);
            loga("🎧 Active: Wired headset");
        } else {
            applySelectedStyle(optionEarpiece);
            loga("🎧 Active: Earpiece");
        }
    }

    /**
     * Сбрасывает стиль кнопки к обычному
     */
    private void resetButtonStyle(MaterialButton button) {
        // A null button is skipped, so a layout without one of the options does not fail here.
        if (button != null) {
            button.setBackgroundResource(R.drawable.bg_voip_button);
            button.setTextColor(Color.parseColor("#4286F5"));
            button.setIconTint(ColorStateList.valueOf(Color.parseColor("#4286F5")));
        }
    }

    /**
     * Применяет стиль "выбранная" кнопка
     */
    private void applySelectedStyle(MaterialButton button) {
        if (button != null) {
            button.setBackgroundResource(R.drawable.bg_voip_button_selected);
            button.setTextColor(Color.WHITE);
            button.setIconTint(ColorStateList.valueOf(Color.WHITE));
        }
    }

    /**
     * 🔧 Логирование состояния аудио-устройств
     */
    public void logAudioDevices() {
        // With no audio manager, the method logs nothing and returns.
        if (audioManager == null) return;

        loga("📊 Audio Devices Status:");
        loga("   - Bluetooth available: " + audioManager.isBluetoothAvailable());
        loga("   - Bluetooth SCO on: " + audioManager.isBluetoothScoOn());
        loga("   - Wired headset plugged: " + audioManager.isWiredHeadsetPlugged());
        loga("   - Speakerphone on: " + audioManager.isSpeakerPhoneOn());
        loga("   - Active device: " + audioManager.getActiveDeviceName());
    }

    /**
     * 🔧 Обновление состояния диалога, если он показан
     */
    public void refresh() {
        // When the sheet is not showing, nothing is updated; the state is read fresh on the next
        // construction.
        if (!isShowing()) return;
        updateDeviceVisibility();
        highlightCurrentOption();
        logAudioDevices();
    }

}
