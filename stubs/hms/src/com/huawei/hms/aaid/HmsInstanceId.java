// Stand-in for the Huawei HMS push SDK (com.huawei.hms.aaid), which is not served.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsPushQueue;

public class HmsInstanceId {

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /**
     * This app's push token on this device: issued once by the push server and kept with the app's
     * data; the app hands it to its backend (savepushtoken). Delivery of its queue starts here.
     */
    public String getToken(String appId, String scope) throws ApiException {
        // appId and scope are ignored here, unlike the real SDK, which asks HMS Core for a token
        // for that app.
        SharedPreferences prefs = context.getSharedPreferences("hms_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            try {
                token = HmsPushQueue.newToken();
            } catch (Exception e) {
                throw new ApiException(-1, "push server unreachable: " + e.getMessage());
            }
            prefs.edit().putString("token", token).apply();
        }
        HmsPushQueue.start(context, token);
        return token;
    }
}
