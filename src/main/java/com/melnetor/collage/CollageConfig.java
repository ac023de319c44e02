package com.melnetor.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.melnetor.util.AppUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * A camera collage frame read from its asset folder (such as collage/4_3_1_1): config.json gives
 * its id, lock type (0 free, 1 share to unlock), aspect ratio, label and grid (rows, cols), and per
 * cell the cell's aspect ratio, variant (the zoom of the preview frame, 1 = the largest frame) and
 * optional emoji and cover images. The same object serves every cell; the camera addresses a cell
 * by its index. Equal by path.
 */
public class CollageConfig {
    private final Context context;
    private final String path;
    private String id;
    private int lockType;
    private double aspectRatio = 0.75;
    private String ratioLabel;
    private int rows = 1;
    private int columns = 1;
    private double[] cellAspects = new double[0];
    private float[] variants = new float[0];
    private String[] emojis = new String[0];
    private String[] covers = new String[0];
    private Bitmap[] emojiBitmaps;
    private Bitmap[] coverBitmaps;

    public CollageConfig(Context context, String path) {
        this.context = context.getApplicationContext();
        this.path = path;
        this.id = path.substring(path.lastIndexOf('/') + 1);
        try {
            InputStream in = context.getAssets().open(path + "/config.json");
            byte[] data = new byte[in.available()];
            int n = in.read(data);
            in.close();
            JSONObject config = new JSONObject(new String(data, 0, Math.max(n, 0), "UTF-8"));
            id = config.optString("id", id);
            lockType = config.optInt("lock", 0);
            aspectRatio = config.optDouble("ratio", aspectRatio);
            ratioLabel = config.optString("label", id);
            rows = config.optInt("rows", 1);
            columns = config.optInt("cols", 1);
            JSONArray cells = config.getJSONArray("cells");
            int count = cells.length();
            cellAspects = new double[count];
            variants = new float[count];
            emojis = new String[count];
            covers = new String[count];
            for (int i = 0; i < count; i++) {
                JSONObject cell = cells.getJSONObject(i);
                cellAspects[i] = cell.optDouble("aspect", aspectRatio);
                variants[i] = (float) cell.optDouble("variant", 1.0);
                emojis[i] = cell.has("emoji") ? path + "/" + cell.getString("emoji") : null;
                covers[i] = cell.has("cover") ? path + "/" + cell.getString("cover") : null;
            }
        } catch (Exception e) {
        }
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public int getLockType() {
        if (lockType == 1 && AppUtil.isUnlocked(context, 1)) {
            return 0;
        }
        return lockType;
    }

    public int getCellCount() {
        return cellAspects.length;
    }

    /** Width over height of the whole frame. */
    public double getAspectRatio() {
        return aspectRatio;
    }

    /** Width over height of one cell. */
    public double getAspectRatio(int cell) {
        return cellAspects[cell];
    }

    /** A cell's place in the frame, as fractions of its width and height (cells row by row). */
    public RectF getCellRect(int cell) {
        int row = cell / columns, column = cell % columns;
        return new RectF((float) column / columns, (float) row / rows,
                (float) (column + 1) / columns, (float) (row + 1) / rows);
    }

    public String getRatioLabel() {
        return ratioLabel;
    }

    /** The collage that shoots the given cell: this one, addressed by the cell index. */
    public CollageConfig getCell(int cell) {
        return this;
    }

    public float getVariant(int cell) {
        return variants[cell];
    }

    /** The emoji image paths, one per cell (null for a cell without emoji). */
    public String[] getEmojis() {
        return emojis;
    }

    public Bitmap getEmoji(int cell) {
        prepare();
        return emojiBitmaps[cell];
    }

    public Bitmap getCover(int cell) {
        prepare();
        return coverBitmaps[cell];
    }

    /** The frame's icon with the given cell marked. */
    public Bitmap getPreviewBitmap(int cell) {
        Bitmap bitmap = load(path + "/preview_" + cell + ".png");
        return bitmap != null ? bitmap : load(path + "/icon.png");
    }

    public Bitmap getIcon() {
        return load(path + "/icon.png");
    }

    /** Loads the cells' emoji and cover images. */
    public void prepare() {
        if (emojiBitmaps == null) {
            emojiBitmaps = new Bitmap[emojis.length];
            coverBitmaps = new Bitmap[covers.length];
            for (int i = 0; i < emojis.length; i++) {
                emojiBitmaps[i] = emojis[i] == null ? null : load(emojis[i]);
                coverBitmaps[i] = covers[i] == null ? null : load(covers[i]);
            }
        }
    }

    /** Drops the loaded images; prepare loads them again. */
    public void reset() {
        emojiBitmaps = null;
        coverBitmaps = null;
    }

    private Bitmap load(String asset) {
        try {
            InputStream in = context.getAssets().open(asset);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CollageConfig && path.equals(((CollageConfig) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
