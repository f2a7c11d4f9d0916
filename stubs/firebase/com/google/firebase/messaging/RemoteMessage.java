// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's push service, not to be had
// here): one push message as the push service delivers it.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String to;
    private final String messageId;
    private final Map<String, String> data;

    public RemoteMessage(String to, String messageId, Map<String, String> data) {
        this.to = to;
        this.messageId = messageId;
        this.data = new HashMap<String, String>(data);
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getTo() {
        return to;
    }

    public String getMessageId() {
        return messageId;
    }
}
