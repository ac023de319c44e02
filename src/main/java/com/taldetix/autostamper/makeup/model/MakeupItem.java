package com.taldetix.autostamper.makeup.model;

import android.content.Context;

import com.melnetor.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A makeup item: a folder named ".../makeup_v2/<name>", in the assets (a relative path) or
 * downloaded to the files dir (an absolute path), holding config.json (the name and the
 * colours) and thumb.png (the preview).
 */
public class MakeupItem {
    public static final String FOLDER = "makeup_v2";
    public static final String CONFIG = "config.json";
    public static final String THUMB = "thumb.png";

    protected Context context;
    protected String path;
    protected String name;

    public MakeupItem(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        if (name == null) {
            JSONObject config = readConfig(context, path);
            name = config != null ? config.optString("name") : new File(path).getName();
        }
        return name;
    }

    public boolean isValid() {
        return readConfig(context, path) != null;
    }

    /** Opens a file of an item folder, from the assets or the file system. */
    public static InputStream open(Context context, String path) throws IOException {
        return path.startsWith("/") ? new FileInputStream(path) : context.getAssets().open(path);
    }

    /** The item's config.json, or null when the folder has none. */
    public static JSONObject readConfig(Context context, String path) {
        if (path == null) {
            return null;
        }
        try {
            InputStream in = open(context, path + "/" + CONFIG);
            byte[] config = CommonUtil.readBytes(in);
            in.close();
            return new JSONObject(new String(config, "UTF-8"));
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }
}
