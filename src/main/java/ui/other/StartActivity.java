/*
 * Acts as the launch screen: it registers notification channels and then routes the user by the
 * stored credentials. With a user id and token present it registers for push and opens the main
 * screen after two seconds. Otherwise it clears the local database and shows a button card that
 * switches between login, registration and password-recovery cards. Each form posts a multipart
 * request with an "action" field on a new thread, then returns to the UI thread to re-enable the
 * buttons and act on the JSON "error" code, where 200 means success. A successful login stores the
 * credentials, clears the database, and only then starts the socket service and the main screen.
 */
package ui.other;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import classes.AppDatabase;
import classes.ChatAPI;
import classes.HuaweiPushManager;
import classes.NotificationSettings;
import classes.PreferencesManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mitetro.connect.R;

import java.util.Locale;

import org.json.JSONObject;

import services.WebSocketService;

import ui.MainActivity;

public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo);

        // Channels are created on every launch, before either branch runs.
        NotificationSettings.createAllChannels(StartActivity.this);

        PreferencesManager prefs = PreferencesManager.getInstance();
        int id = prefs.getUserId();
        String idtoken = prefs.getUserToken();

        // A user id of 0 or an empty token means no one is logged in, and the form branch runs.
        if(id != 0 && !idtoken.isEmpty()) {
            ChatAPI.loga("id+token");

            // Push registration starts at once; the delayed jump to the main screen does not wait
            // for it.
            saveToken();

            // The logo stays on screen for 2000 ms. finish removes this screen from the back
            // stack, so pressing back from the main screen does not return here.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }, 2000);
        } else {
            ChatAPI.loga("no id+token");
            // With no credentials, the local database is cleared before any form is shown.
            AppDatabase.clearDatabase(StartActivity.this);

            CardView block_buttons = findViewById(R.id.block_buttons);
            CardView block_login = findViewById(R.id.block_login);
            CardView block_reg = findViewById(R.id.block_reg);
            CardView block_recover = findViewById(R.id.block_recover);

            // Only one of the four cards is visible at a time. Every listener below sets all four,
            // so no leftover state depends on the order of clicks.
            block_buttons.setVisibility(View.VISIBLE);
            block_login.setVisibility(View.GONE);
            block_reg.setVisibility(View.GONE);
            block_recover.setVisibility(View.GONE);

            Button buttonlogin = findViewById(R.id.buttonlogin);
            Button buttonreg = findViewById(R.id.buttonreg);
            Button buttonrecover = findViewById(R.id.buttonpassrec);


            buttonlogin.setOnClickListener(v -> {
                block_buttons.setVisibility(View.GONE);
                block_login.setVisibility(View.VISIBLE);
                block_reg.setVisibility(View.GONE);
                block_recover.setVisibility(View.GONE);
            });

            buttonreg.setOnClickListener(v -> {
                block_buttons.setVisibility(View.GONE);
                block_login.setVisibility(View.GONE);
                block_reg.setVisibility(View.VISIBLE);
                block_recover.setVisibility(View.GONE);
            });

            buttonrecover.setOnClickListener(v -> {
                block_buttons.setVisibility(View.GONE);
                block_login.setVisibility(View.GONE);
                block_reg.setVisibility(View.GONE);
                block_recover.setVisibility(View.VISIBLE);
            });


            ImageView ivBackLogin = findViewById(R.id.iv_back_login);
            ImageView ivBackReg = findViewById(R.id.iv_back_reg);
            ImageView ivBackRecover = findViewById(R.id.iv_back_recover);

            // One shared handler serves all three back icons and returns to the button card.
            View.OnClickListener backClick = v -> {
                block_buttons.setVisibility(View.VISIBLE);
                block_login.setVisibility(View.GONE);
                block_reg.setVisibility(View.GONE);
                block_recover.setVisibility(View.GONE);
            };

            ivBackLogin.setOnClickListener(backClick);
            ivBackReg.setOnClickListener(backClick);
            ivBackRecover.setOnClickListener(backClick);

            // Обработчик для кнопки "Войти"
            MaterialButton btnLogin = findViewById(R.id.btn_login);
            btnLogin.setOnClickListener(v -> {
                TextInputEditText etEmail = findViewById(R.id.login_email_signip);
                TextInputEditText etPassword = findViewById(R.id.login_password_signin);

                // A null text is treated as empty. The email is trimmed but the password is not,
                // so spaces inside the password are sent as typed.
                String email = etEmail.getText() != null ? etEmail.getText().toString().trim() : "";
                String password = etPassword.getText() != null ? etPassword.getText().toString() : "";

                if (!ChatAPI.isValidEmail(email)) {
                    Toast.makeText(StartActivity.this,
                            R.string.lang_email, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (password.isEmpty()) {
                    Toast.makeText(StartActivity.this,
                            R.string.lang_password, Toast.LENGTH_SHORT).show();
                    return;
                }

                // All six buttons are disabled, so no second request can start while this one is
                // in flight. Every UI callback below re-enables them, whatever the outcome.
                setButtonsEnabled(false);

                // The request uses OkHttp's blocking execute, so it runs on a plain thread rather
                // than the UI thread.
                new Thread(() -> {
                    String response = "";
                    try {

                        okhttp3.RequestBody requestBody = new okhttp3.MultipartBody.Builder()
                                .setType(okhttp3.MultipartBody.FORM)
                                .addFormDataPart("login", email)
                                .addFormDataPart("pass", password)
                                .addFormDataPart("auth", String.valueOf(0))
                                .addFormDataPart("action", "authorization")
                                .addFormDataPart("app_ver", ChatAPI.getver())
                                .build();

                        okhttp3.Request httpRequest = new okhttp3.Request.Builder()
                                .url("https://api.chatservice.example/connect/")
                                .post(requestBody)
                                .build();

                        // The call uses the shared client from ChatAPI, so any settings it
                        // carries, such as timeouts, apply to this request too.
                        okhttp3.Response httpResponse = ChatAPI.httpClient.newCall(httpRequest).execute();

                        if (httpResponse.body() != null) {
                            response = httpResponse.body().string();
                        }

                        // The response is closed after the body is read, which frees the
                        // connection.
                        httpResponse.close();

                    } catch (Exception e) {
                        // On any exception the response stays an empty string, and the length
                        // check below then ignores it.
                        ChatAPI.loga("Login error: " + e.getMessage());
                    }
                    final String finalResponse = response;
                    runOnUiThread(() -> {
                        setButtonsEnabled(true);

                        // Responses of 10 characters or fewer, including the empty string after a
                        // network failure, are dropped without any message.
                        if (finalResponse.length() > 10) {
                            try {
                                JSONObject json = new JSONObject(finalResponse);
                                // A reply without an "error" key is ignored; only a code of 200
                                // counts as a successful login.
                                if (json.has("error")) {
                                    int errorCode = json.getInt("error");

                                    if (errorCode == 200) {
                                        // The id and token from the reply are stored first, so
                                        // later calls read the new account.
                                        PreferencesManager.getInstance().saveUserData(
                                                json.getInt("id"),
                                                json.getString("token"),
                                                ""
                                        );
                                        // The call manager is given the same id and token straight
                                        // from the reply.
                                        VoIP.voipcalls_CallManager.getInstance().init(StartActivity.this, json.getInt("id"), json.getString("token"));

                                        // Push registration, starting the socket service and
                                        // opening the main screen happen only inside the callback,
                                        // after clearing has finished. This keeps the new session
                                        // from starting over data left by a previous account.
                                        AppDatabase.clearDatabase(StartActivity.this, () -> {
                                            saveToken();
                                            Intent intent = new Intent(StartActivity.this, WebSocketService.class);
                                            intent.setAction("START_CONNECTION");
                                            startService(intent);

                                            Intent mainIntent = new Intent(StartActivity.this, MainActivity.class);
                                            startActivity(mainIntent);
                                            finish();
                                        });
                                    } else {
                                        // Any code other than 200 shows the same login error
                                        // dialog.
                                        new MaterialAlertDialogBuilder(StartActivity.this)
                                                .setTitle(R.string.lang_errorlogin)
                                                .setPositiveButton(R.string.lang_ok, null)
                                                .show();
                                    }
                                }
                            } catch (Exception e) {
                                // A malformed reply is only logged; the buttons were already
                                // re-enabled above.
                                ChatAPI.loga("JSON parse error: " + e.getMessage());
                            }
                        }
                    });

                }).start();
            });

            // Обработчик для ссылки на политику конфиденциальности
            TextView privacyPolicyLink = findViewById(R.id.link_privacy_policy);
            privacyPolicyLink.setOnClickListener(v -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://chatservice.example/#privacy"));
                startActivity(browserIntent);
            });
            // The link is drawn blue and underlined so it looks like a link; tapping it opens an
            // external browser.
            privacyPolicyLink.setTextColor(Color.parseColor("#0078D7"));
            privacyPolicyLink.setPaintFlags(privacyPolicyLink.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);

            // Обработчик для кнопки регистрации
            MaterialButton btnRegister = findViewById(R.id.btn_register);
            btnRegister.setOnClickListener(v -> {
                CheckBox checkboxPrivacyPolicy = findViewById(R.id.checkbox_privacy_policy);

                // Registration is blocked until the privacy checkbox is ticked, and the check runs
                // before the email is even read.
                if (!checkboxPrivacyPolicy.isChecked()) {
                    new MaterialAlertDialogBuilder(StartActivity.this)
                            .setTitle(R.string.lang_warning)
                            .setMessage(R.string.privacy_policy_required_message)
                            .setPositiveButton(R.string.lang_ok, null)
                            .show();
                    return;
                }

                TextInputEditText etEmail = findViewById(R.id.reg_email_signup);
                String email = etEmail.getText() != null ? etEmail.getText().toString().trim() : "";

                // Only the email is checked here; the registration request sends no password
                // field.
                if (!ChatAPI.isValidEmail(email)) {
                    Toast.makeText(StartActivity.this,
                            R.string.lang_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                setButtonsEnabled(false);
                new Thread(() -> {
                    String response = "";
                    try {
                        okhttp3.RequestBody requestBody = new okhttp3.MultipartBody.Builder()
                                .setType(okhttp3.MultipartBody.FORM)
                                .addFormDataPart("action", "reguser")
                                .addFormDataPart("email", email)
                                .addFormDataPart("auth", String.valueOf(0))
                                .addFormDataPart("lang", Locale.getDefault().getLanguage())
                                .addFormDataPart("app_ver", ChatAPI.getver())
                                .build();

                        okhttp3.Request httpRequest = new okhttp3.Request.Builder()
                                .url("https://api.chatservice.example/connect/")
                                .post(requestBody)
                                .build();

                        okhttp3.Response httpResponse = ChatAPI.httpClient.newCall(httpRequest).execute();

                        if (httpResponse.body() != null) {
                            response = httpResponse.body().string();
                        }

                        httpResponse.close();

                    } catch (Exception e) {
                        ChatAPI.loga("Registration error: " + e.getMessage());
                    }

                    // Сохраняем final копию response
                    final String finalResponse = response;

                    runOnUiThread(() -> {
                        setButtonsEnabled(true);

                        if (finalResponse.length() > 10) {
                            try {
                                JSONObject json = new JSONObject(finalResponse);
                                if (json.has("error")) {
                                    int errorCode = json.getInt("error");

                                    // The success dialog cannot be cancelled, so its OK button is
                                    // the only way out. That button switches to the login card and
                                    // fills in the registered email.
                                    if (errorCode == 200) {
                                        new MaterialAlertDialogBuilder(StartActivity.this)
                                                .setTitle(R.string.lang_regbutton)
                                                .setMessage(R.string.reg_success_info)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.lang_ok, (dialog, which) -> {
                                                    block_reg.setVisibility(View.GONE);
                                                    block_login.setVisibility(View.VISIBLE);

                                                    TextInputEditText loginEmail = findViewById(R.id.login_email_signip);
                                                    loginEmail.setText(email);
                                                })
                                                .show();
                                    } else if (errorCode == 101) {
                                        new MaterialAlertDialogBuilder(StartActivity.this)
                                                .setTitle(R.string.error)
                                                .setMessage(R.string.regemailexist)
                                                .setPositiveButton(R.string.lang_ok, null)
                                                .show();
                                    }
                                }
                            } catch (Exception e) {
                                ChatAPI.loga("JSON parse error: " + e.getMessage());
                            }
                        }
                    });

                }).start();
            });

// Обработчик для кнопки восстановления пароля
            MaterialButton btnRecover = findViewById(R.id.btn_recover);
            btnRecover.setOnClickListener(v -> {
                // Recovery uses its own email field, separate from the login and registration
                // fields.
                TextInputEditText etEmail = findViewById(R.id.onrecover_email);
                String email = etEmail.getText() != null ? etEmail.getText().toString().trim() : "";

                if (!ChatAPI.isValidEmail(email)) {
                    Toast.makeText(StartActivity.this,
                            R.string.lang_email, Toast.LENGTH_SHORT).show();
                    return;
                }
                setButtonsEnabled(false);
                new Thread(() -> {
                    String response = "";
                    try {
                        okhttp3.RequestBody requestBody = new okhttp3.MultipartBody.Builder()
                                .setType(okhttp3.MultipartBody.FORM)
                                .addFormDataPart("action", "recoverpass")
                                .addFormDataPart("email", email)
                                .addFormDataPart("auth", String.valueOf(0))
                                .addFormDataPart("lang", Locale.getDefault().getLanguage())
                                .addFormDataPart("app_ver", ChatAPI.getver())
                                .build();

                        okhttp3.Request httpRequest = new okhttp3.Request.Builder()
                                .url("https://api.chatservice.example/connect/")
                                .post(requestBody)
                                .build();

                        okhttp3.Response httpResponse = ChatAPI.httpClient.newCall(httpRequest).execute();

                        if (httpResponse.body() != null) {
                            response = httpResponse.body().string();
                        }

                        httpResponse.close();

                    } catch (Exception e) {
                        ChatAPI.loga("Recovery error: " + e.getMessage());
                    }

                    final String finalResponse = response;
                    runOnUiThread(() -> {
                        setButtonsEnabled(true); // Включаем кнопки после завершения

                        if (finalResponse.length() > 10) {
                            try {
                                JSONObject json = new JSONObject(finalResponse);
                                if (json.has("error")) {
                                    int errorCode = json.getInt("error");

                                    // Code 200 shows the sent-code message; any other code is
                                    // shown as user not found.
                                    if (errorCode == 200) {
                                        new MaterialAlertDialogBuilder(StartActivity.this)
                                                .setTitle(R.string.lang_recovery)
                                                .setMessage(R.string.regcodesend)
                                                .setPositiveButton(R.string.lang_ok, null)
                                                .show();
                                    } else {
                                        new MaterialAlertDialogBuilder(StartActivity.this)
                                                .setTitle(R.string.lang_recovery)
                                                .setMessage(R.string.lang_usernotfound)
                                                .setPositiveButton(R.string.lang_ok, null)
                                                .show();
                                    }
                                }
                            } catch (Exception e) {
                                ChatAPI.loga("JSON parse error: " + e.getMessage());
                            }
                        }
                    });

                }).start();
            });

        }
    }

    /**
     * The views are looked up on each call. Both the three menu buttons and the three form buttons
     * are covered, so the user cannot switch cards during a request.
     */
    private void setButtonsEnabled(boolean enabled) {
        findViewById(R.id.btn_login).setEnabled(enabled);
        findViewById(R.id.btn_register).setEnabled(enabled);
        findViewById(R.id.btn_recover).setEnabled(enabled);
        findViewById(R.id.buttonlogin).setEnabled(enabled);
        findViewById(R.id.buttonreg).setEnabled(enabled);
        findViewById(R.id.buttonpassrec).setEnabled(enabled);
    }

    private void saveToken() {
        try {
            // Проверяем, какой сервис включен
            if (isServiceEnabled("services.ServiceFCM")) {
                ChatAPI.loga("📱 FCM is enabled, getting token");
                // Firebase is initialized before FirebaseMessaging.getInstance is called.
                FirebaseApp.initializeApp(this);
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                String token = task.getResult();
                                ChatAPI.saveTokenFCM_HPK(token, 1);
                                ChatAPI.loga("✅ FCM token saved: " + token);
                            } else {
                                ChatAPI.loga("❌ FCM Token failed: " + task.getException());
                            }
                        });
            } else if (isServiceEnabled("services.HuaweiPushService")) {
                ChatAPI.loga("📱 Huawei Push is enabled, initializing");
                try {
                    // Huawei setup failures are caught here so they are not passed to the outer
                    // handler.
                    HuaweiPushManager.init(this);
                } catch (Exception e) {
                    ChatAPI.loga("❌ Huawei init failed: " + e.getMessage());
                }
            } else {
                ChatAPI.loga("⚠️ No push services enabled");
            }
        } catch (Exception e) {
            ChatAPI.loga("saveToken error: " + e.getMessage());
        }
    }

    private boolean isServiceEnabled(String className) {
        try {
            // The component is named by its class name within this app's package.
            android.content.ComponentName component = new android.content.ComponentName(this, className);
            int status = getPackageManager().getComponentEnabledSetting(component);
            // Only an explicit runtime enabled state counts. A component left in its manifest
            // default state reports COMPONENT_ENABLED_STATE_DEFAULT and yields false here.
            return status == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception e) {
            // An unknown class name makes the package manager throw, and that is reported as not
            // enabled.
            return false;
        }
    }

}
