// Stand-in for the Huawei HMS SDK (com.huawei.hms.api), which is not served.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiMobileServicesUtil {

    /** 0 (success): this device is a Huawei phone with HMS Core and without Google services. */
    public static int isHuaweiMobileServicesAvailable(Context context) {
        // Always 0 whatever the device, unlike the real SDK, which checks HMS Core.
        return 0;
    }
}
