package com.ufotosoft.template;

import android.content.Context;

import com.taldetix.autostamper.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Reads the templates in src/main/assets/collage and the server's template list. */
public class TemplateLoader {

	private static final String ASSET_DIR = "collage";

	/**
	 * The asset templates that fit photoCount photos, by name: one photo fits every template,
	 * more need exactly that many cells.
	 */
	public static List<CollageTemplate> loadTemplates(Context context, int photoCount) {
		List<CollageTemplate> list = new ArrayList<CollageTemplate>();
		try {
			// the folder names, also where the listing holds each file's path below the folder
			Set<String> names = new TreeSet<String>();
			for (String name : context.getAssets().list(ASSET_DIR)) {
				names.add(name.split("/")[0]);
			}
			for (String name : names) {
				CollageTemplate template = load(context, ASSET_DIR + "/" + name);
				if (template != null && template.getImageCount() > 0
						&& (photoCount == 1 || template.getImageCount() == photoCount)) {
					list.add(template);
				}
			}
		} catch (Exception e) {
		}
		return list;
	}

	/** The template in the folder at path, or null when it holds no template.json. */
	static CollageTemplate load(Context context, String path) {
		try {
			return new CollageTemplate(path, TemplateAssets.readText(context, path + "/" + TemplateAssets.TEMPLATE_FILE));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The server's templates (server_url + "collage/templates"), each as an OnlineTemplate;
	 * empty when the server cannot be reached. Runs on a worker thread.
	 */
	public static List<CollageTemplate> loadOnlineTemplates(Context context) {
		List<CollageTemplate> list = new ArrayList<CollageTemplate>();
		String base = context.getString(R.string.server_url);
		File dir = TemplateAssets.getDownloadDir(context);
		try {
			HttpURLConnection conn = (HttpURLConnection)new URL(base + "collage/templates").openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			String json = TemplateAssets.readAll(in);
			in.close();
			JSONArray array = new JSONObject(json).getJSONArray("templates");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				list.add(new OnlineTemplate(item.getString("name"), item.getInt("count"), item.optBoolean("funny"),
						base + item.getString("url"), base + item.getString("thumb"), dir));
			}
		} catch (Exception e) {
		}
		return list;
	}
}
