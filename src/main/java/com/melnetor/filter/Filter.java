package com.melnetor.filter;

import android.content.Context;
import android.graphics.ColorMatrix;

import com.melnetor.util.AppUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * A filter read from its asset folder (such as filters/particle/Aurora): config.json holds its
 * name, lock type (0 free, 1 share to unlock, 2 from the store), type (0 colour, 1 particle) and
 * a 4x5 colour matrix. Filters are equal by path.
 */
public class Filter {
    protected String path;
    protected String name;
    protected int lockType;
    protected int type;
    protected float[] matrix;
    private Context context;

    public Filter(Context context, String path) {
        this.path = path;
        this.context = context.getApplicationContext();
        name = path.substring(path.lastIndexOf('/') + 1);
        JSONObject config = readConfig(context, path);
        if (config != null) {
            name = config.optString("name", name);
            lockType = config.optInt("lock", 0);
            type = config.optInt("type", 0);
            JSONArray values = config.optJSONArray("matrix");
            if (values != null && values.length() == 20) {
                matrix = new float[20];
                for (int i = 0; i < 20; i++) {
                    matrix[i] = (float) values.optDouble(i);
                }
            }
        }
    }

    static JSONObject readConfig(Context context, String path) {
        try {
            InputStream in = context.getAssets().open(path + "/config.json");
            byte[] data = new byte[in.available()];
            int n = in.read(data);
            in.close();
            return new JSONObject(new String(data, 0, Math.max(n, 0), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getLockType() {
        // A share-to-unlock filter is free once a share unlocked the filters.
        if (lockType == 1 && AppUtil.isUnlocked(context, 2)) {
            return 0;
        }
        return lockType;
    }

    public int getType() {
        return type;
    }

    /** The filter's full-strength colour matrix (identity when it has none). */
    public ColorMatrix getColorMatrix() {
        ColorMatrix colorMatrix = new ColorMatrix();
        if (matrix != null) {
            colorMatrix.set(matrix);
        }
        return colorMatrix;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Filter && path.equals(((Filter) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
