// Stand-in for the Huawei AGConnect core SDK (com.huawei.agconnect), which is not served.
package com.huawei.agconnect;

public class AGConnectInstance {

    private static final AGConnectInstance INSTANCE = new AGConnectInstance();
    private final AGConnectOptions options = new AGConnectOptions();

    public static AGConnectInstance getInstance() {
        return INSTANCE;
    }

    public AGConnectOptions getOptions() {
        return options;
    }
}
