package com.melnetor.event;

/**
 * What ShareDispatcher shares: a link, and a title for the system chooser.
 */
public class ShareParams {
    public String url;
    public String title;
}
