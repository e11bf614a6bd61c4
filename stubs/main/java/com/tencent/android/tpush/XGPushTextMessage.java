package com.tencent.android.tpush;

/**
 * Stand-in for Tencent XG's XGPushTextMessage (not served): a delivered text message.
 */
public class XGPushTextMessage {

    private final String title;
    private final String content;

    XGPushTextMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    /** @return the message's title */
    public String getTitle() {
        return title;
    }

    /** @return the message's text */
    public String getContent() {
        return content;
    }

}
