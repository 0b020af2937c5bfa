/*
 * Picks which push-receiving service component stays active on this device and switches the other
 * off through PackageManager. configurePushServices checks Google Play Services first and the
 * manufacturer second, so a Huawei or Honor device with working Google services still gets FCM.
 * Each switch reads the current component state and writes only when it differs, then the final
 * states of both components are logged. The component states written here persist across app
 * restarts, so this call decides which service receives pushes until it runs again.
 */
package classes;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

public class PushServiceManager {

    /**
     * Resolved against the context's package by ComponentName(context, name), so these must equal
     * the class names of services declared in the manifest.
     */
    private static final String FCM_SERVICE = "services.ServiceFCM";
    private static final String HUAWEI_SERVICE = "services.HuaweiPushService";

    private final Context context;

    public PushServiceManager(Context context) {
        // Only used to reach the PackageManager and to build component names.
        this.context = context;
    }

    /**
     * Основной метод для настройки push сервисов
     */
    public void configurePushServices() {
        boolean hasGoogleServices = isGooglePlayServicesAvailable();
        boolean isHuaweiDevice = isHuaweiDevice();

        ChatAPI.loga("🔧 Configuring push services:");
        ChatAPI.loga("   hasGoogleServices = " + hasGoogleServices);
        ChatAPI.loga("   isHuaweiDevice = " + isHuaweiDevice);

        // Google is checked first, so FCM wins whenever Play Services work, whatever the
        // manufacturer.
        if (hasGoogleServices) {
            // Есть Google Play Services → включаем ТОЛЬКО FCM
            ChatAPI.loga("✅ Google device detected - enabling FCM, disabling Huawei");
            enableService(FCM_SERVICE);
            disableService(HUAWEI_SERVICE);

        } else if (isHuaweiDevice) {
            // Huawei устройство без сервисов → включаем ТОЛЬКО Huawei
            ChatAPI.loga("✅ Huawei device without Google - enabling Huawei, disabling FCM");
            disableService(FCM_SERVICE);
            enableService(HUAWEI_SERVICE);

        } else {
            // Ни того, ни другого → отключаем ВСЕ
            ChatAPI.loga("⚠️ No push services available - disabling both");
            // With neither service, both components are disabled, so the app receives no push
            // messages at all.
            disableService(FCM_SERVICE);
            disableService(HUAWEI_SERVICE);
        }

        // Логируем финальное состояние
        logServicesStatus();
    }

    /**
     * Проверяет доступность Google Play Services
     * @return true если доступны и работоспособны
     */

    private boolean isGooglePlayServicesAvailable() {
        try {
            GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();

            // Получаем код результата
            int resultCode = gapi.isGooglePlayServicesAvailable(context);
            // Any code other than SUCCESS, such as an out-of-date Play Services version, counts as
            // unavailable.
            boolean available = (resultCode == ConnectionResult.SUCCESS);

            ChatAPI.loga("📡 Google Play Services check: " +
                    (available ? "AVAILABLE" : "NOT available (code=" + resultCode + ")"));

            return available;
        } catch (Exception e) {
            // A failed check returns false, so the decision falls through to the manufacturer
            // test.
            ChatAPI.loga("❌ Google Play Services check failed: " + e.getMessage());
            return false;
        }
    }

    // Метод для проверки производителя
    private boolean isHuaweiDevice() {
        // Locale.ROOT keeps lowercasing independent of the device language, and contains also
        // matches names such as "HUAWEI" or "HONOR".
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        boolean isHuawei = manufacturer.contains("huawei") || manufacturer.contains("honor");
        ChatAPI.loga("📱 Device manufacturer: " + manufacturer + ", isHuawei=" + isHuawei);
        return isHuawei;
    }

    /**
     * Включает Service
     */
    private void enableService(String serviceName) {
        try {
            ComponentName component = new ComponentName(context, serviceName);

            int currentState = context.getPackageManager()
                    .getComponentEnabledSetting(component);

            // The manifest default state is not ENABLED, so it is written explicitly;
            // DONT_KILL_APP keeps the running process alive while the state changes.
            if (currentState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                context.getPackageManager().setComponentEnabledSetting(
                        component,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP
                );
                ChatAPI.loga("   ✅ ENABLED: " + serviceName);
            } else {
                ChatAPI.loga("   ⏭️ Already enabled: " + serviceName);
            }
        } catch (Exception e) {
            // Errors such as an unknown component are logged and swallowed, so
            // configurePushServices goes on to the other service.
            ChatAPI.loga("   ❌ Failed to enable " + serviceName + ": " + e.getMessage());
        }
    }

    /**
     * Выключает Service
     */
    private void disableService(String serviceName) {
        try {
            ComponentName component = new ComponentName(context, serviceName);

            int currentState = context.getPackageManager()
                    .getComponentEnabledSetting(component);

            // Any state other than DISABLED, including the manifest default, is overwritten with
            // DISABLED.
            if (currentState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                context.getPackageManager().setComponentEnabledSetting(
                        component,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                );
                ChatAPI.loga("   ❌ DISABLED: " + serviceName);
            } else {
                ChatAPI.loga("   ⏭️ Already disabled: " + serviceName);
            }
        } catch (Exception e) {
            ChatAPI.loga("   ❌ Failed to disable " + serviceName + ": " + e.getMessage());
        }
    }

    /**
     * Логирует текущее состояние всех push сервисов
     */
    private void logServicesStatus() {
        ChatAPI.loga("📊 Current push services status:");

        logServiceStatus(FCM_SERVICE, "FCM");
        logServiceStatus(HUAWEI_SERVICE, "Huawei");
    }

    private void logServiceStatus(String serviceName, String displayName) {
        try {
            ComponentName component = new ComponentName(context, serviceName);
            int state = context.getPackageManager().getComponentEnabledSetting(component);

            String status;
            switch (state) {
                case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                    status = "ENABLED";
                    break;
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                    status = "DISABLED";
                    break;
                // The manifest default and any other state, such as disabled by user, are both
                // reported as DEFAULT.
                default:
                    status = "DEFAULT";
            }

            ChatAPI.loga("   " + displayName + ": " + status);
        } catch (Exception e) {
            ChatAPI.loga("   " + displayName + ": ERROR - " + e.getMessage());
        }
    }

}
