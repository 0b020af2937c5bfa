// Stand-in for the Huawei AGConnect core SDK (com.huawei.agconnect), which is not served.
package com.huawei.agconnect;

import java.util.HashMap;
import java.util.Map;

public class AGConnectOptions {

    // The project ships no agconnect-services.json, so the app's AppGallery Connect settings live here.
    private final Map<String, String> values = new HashMap<>();

    AGConnectOptions() {
        values.put("client/app_id", "104857600");
    }

    /** The value at a path such as "client/app_id", or null. */
    public String getString(String path) {
        return values.get(path);
    }
}
