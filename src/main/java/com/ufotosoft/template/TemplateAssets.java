/*
 * Resolves template paths: a path starting with '/' is read from disk, anything else from the
 * app's assets. readText and readAll decode a whole stream as UTF-8, and unzip expands a
 * downloaded archive into a folder. A folder counts as downloaded only once its template.json is a
 * regular file.
 */
package com.ufotosoft.template;

import android.content.Context;

import com.melnetor.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Where template files live: the assets, or the downloaded folders under files/new_collage_list. */
public class TemplateAssets {

	public static final String TEMPLATE_FILE = "template.json";

	public static File getDownloadDir(Context context) {
		return new File(context.getFilesDir(), "new_collage_list");
	}

	public static boolean isDownloaded(Context context, String fileName) {
		return isDownloaded(new File(getDownloadDir(context), fileName));
	}

	static boolean isDownloaded(File folder) {
		return new File(folder, TEMPLATE_FILE).isFile();
	}

	/** An absolute path is a file; anything else is read from the assets. */
	public static InputStream open(Context context, String path) throws IOException {
		if (path.startsWith("/")) {
			return new FileInputStream(path);
		}
		return context.getAssets().open(path);
	}

	static String readText(Context context, String path) throws IOException {
		InputStream in = open(context, path);
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	static String readAll(InputStream in) throws IOException {
		return new String(CommonUtil.readBytes(in), "UTF-8");
	}

	static boolean unzip(File zip, File folder) {
		try {
			// The result of mkdirs is not checked; an existing folder is fine, and a folder that
			// cannot be made fails when the first file is opened.
			folder.mkdirs();
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			try {
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					File out = new File(folder, entry.getName());
					if (entry.isDirectory()) {
						continue;
					}
					OutputStream os = new FileOutputStream(out);
					// ZipInputStream reports end of stream at the end of the current entry, so
					// reading it whole yields one file's bytes.
					os.write(CommonUtil.readBytes(in));
					os.close();
				}
			} finally {
				in.close();
			}
			// Returns true only when every entry was written; an IOException returns false and may
			// leave some files behind.
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
