package com.ufotosoft.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * A photo-collage layout: a folder (in the assets, or unpacked from a download) holding
 * template.json (aspect, funny, disabled, cells as [left, top, right, bottom] fractions),
 * thumb.png and, for some funny ones, cover.png drawn over the photos.
 */
public class CollageTemplate {

	protected String name;
	protected String path;
	protected boolean funny = false;
	protected boolean disabled = false;
	protected float aspect = 1f;
	protected RectF[] cells = new RectF[0];
	private Bitmap thumb = null;

	protected CollageTemplate() {
	}

	/** path is an asset folder ("collage/c_2_1") or an absolute folder path. */
	public CollageTemplate(String path, String json) throws JSONException {
		this.path = path;
		this.name = path.substring(path.lastIndexOf('/') + 1);
		JSONObject root = new JSONObject(json);
		funny = root.optBoolean("funny", false);
		disabled = root.optBoolean("disabled", false);
		aspect = (float)root.optDouble("aspect", 1.0);
		JSONArray array = root.getJSONArray("cells");
		cells = new RectF[array.length()];
		for (int i = 0; i < cells.length; i++) {
			JSONArray cell = array.getJSONArray(i);
			cells[i] = new RectF((float)cell.getDouble(0), (float)cell.getDouble(1), (float)cell.getDouble(2), (float)cell.getDouble(3));
		}
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean isFunny() {
		return funny;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public int getImageCount() {
		return cells.length;
	}

	public RectF[] getCells() {
		return cells;
	}

	public float getAspect() {
		return aspect;
	}

	public Bitmap getThumb(Context context) {
		if (thumb == null) {
			thumb = loadImage(context, "thumb.png");
		}
		return thumb;
	}

	/** The frame drawn over the photos, or null when the template has none. */
	public Bitmap loadCover(Context context) {
		return loadImage(context, "cover.png");
	}

	private Bitmap loadImage(Context context, String file) {
		try {
			InputStream in = TemplateAssets.open(context, path + "/" + file);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
