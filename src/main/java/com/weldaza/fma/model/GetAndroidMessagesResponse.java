package com.weldaza.fma.model;

import java.util.List;

/**
 * One page of the user's push messages, with the number of messages on all pages.
 */
public class GetAndroidMessagesResponse {

    private int total;
    private List<GCMMessage> messages;

    public int getTotal() {
        return total;
    }

    public List<GCMMessage> getMessages() {
        return messages;
    }
}
