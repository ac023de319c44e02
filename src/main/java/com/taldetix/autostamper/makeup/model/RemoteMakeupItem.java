package com.taldetix.autostamper.makeup.model;

import android.content.Context;

/**
 * An item of the server's list that is not on the device yet: it is downloaded as a zip to
 * getFilePath() and unpacked into getPath().
 */
public class RemoteMakeupItem extends MakeupItem {
    private final String thumbUrl;
    private final String zipUrl;

    public RemoteMakeupItem(Context context, String path, String name, String thumbUrl, String zipUrl) {
        super(context, path);
        this.name = name;
        this.thumbUrl = thumbUrl;
        this.zipUrl = zipUrl;
    }

    public String getFilePath() {
        return path + ".zip";
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getZipUrl() {
        return zipUrl;
    }
}
