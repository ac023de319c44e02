package com.ufotosoft.template;

import java.io.File;

/**
 * A template listed by the server and not yet unpacked: its zip is downloaded to
 * {@code <dir>/<fileName>.zip} and unpacked into {@code <dir>/<fileName>/}.
 */
public class OnlineTemplate extends CollageTemplate {

	private final String url;
	private final String thumbUrl;
	private final File dir;

	public OnlineTemplate(String name, int imageCount, boolean funny, String url, String thumbUrl, File dir) {
		this.name = name;
		this.path = url;
		this.funny = funny;
		this.cells = new android.graphics.RectF[imageCount];
		this.url = url;
		this.thumbUrl = thumbUrl;
		this.dir = dir;
	}

	public String getUrl() {
		return url;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getFileName() {
		return name;
	}

	/**
	 * The local template, unpacking the downloaded zip first if needed. A zip that cannot be
	 * read gives a template without cells, which no list or view takes.
	 */
	public CollageTemplate toTemplate() {
		File folder = new File(dir, name);
		File zip = new File(dir, name + ".zip");
		if (!TemplateAssets.isDownloaded(folder) && zip.exists()) {
			TemplateAssets.unzip(zip, folder);
			zip.delete();
		}
		CollageTemplate template = TemplateLoader.load(null, folder.getAbsolutePath());
		if (template == null) {
			template = new CollageTemplate();
			template.name = name;
			template.path = folder.getAbsolutePath();
			template.funny = funny;
		}
		return template;
	}
}
