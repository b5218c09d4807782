/*
 * Shared string keys: intent extra names and data-layer message paths. The listener service
 * matches MSG_PPT_PAGE and MSG_IS_ASUS by substring because text follows them, and matches the
 * other message paths exactly.
 */
package com.teltario.remotelink.full;

/**
 * Constants used across multiple files.
 */
public class Globals {
    static final String EVENT_KEY = "event";
    static final String PAGE_INFO = "page_info";
    static final String MSG_START_ACTIVITY = "/start-activity";
    static final String MSG_EXIT_ACTIVITY = "/exit-activity";
    static final String MSG_CONNECTED = "/connected";
    static final String MSG_DISCONNECTED = "/disconnected";

    static final String MSG_PPT_NEXT = "/ppt-next";
    static final String MSG_PPT_PREV = "/ppt-prev";
    static final String MSG_PPT_PAGE = "/page:";
    static final String MSG_PPT_GET_PAGE_INFO = "/get-page-info";

    static final String MSG_IS_ASUS = "/is-asus:";
}
