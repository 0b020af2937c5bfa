// Stand-in for the Huawei HMS push SDK (com.huawei.hms.push), which is not served.
package com.huawei.hms.push;

public class RemoteMessage {

    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    /** The data message as the server sent it (a JSON object). */
    public String getData() {
        return data;
    }
}
