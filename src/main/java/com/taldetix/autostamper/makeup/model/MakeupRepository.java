/*
 * Manages makeup items on device and on the server. Local items come from asset folders and from
 * subfolders of files/makeup_v2, and only those with a readable config.json are kept. The server
 * list is downloaded to list.json in that same folder and parsed into remote items on request.
 * Downloads are tracked by zip path in a map; the caller removes finished ones. Each download is a
 * zip that is unpacked into the item's folder.
 */
package com.taldetix.autostamper.makeup.model;

import android.content.Context;

import com.melnetor.util.CommonUtil;
import com.melnetor.util.Downloader;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.makeup.widget.MakeListItemView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The makeup items: the local ones (assets and downloads) and the server's list, which the
 * makeup camera fetches ahead (loadResources) and the editor reads; and the downloads running.
 */
public class MakeupRepository {
    private final Context context;
    /**
     * files/makeup_v2 holds list.json, the downloaded zips while they arrive, and one folder per
     * downloaded item.
     */
    private final File dir;
    /**
     * Downloads in progress, keyed by each item's zip file path; entries are added by download and
     * removed only through removeDownload.
     */
    private final Map<String, MakeupItem> downloads = new HashMap<String, MakeupItem>();

    public MakeupRepository(Context context) {
        // The application context is kept so the repository does not hold an activity.
        this.context = context.getApplicationContext();
        dir = new File(this.context.getFilesDir(), MakeupItem.FOLDER);
    }

    /** Fetches the server's list in the background and keeps it for the editor. */
    public void loadResources() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchList();
            }
        }).start();
    }

    /**
     * Synchronized, so a background fetch and one started from getRemoteItems do not write
     * list.tmp at the same time.
     */
    private synchronized File fetchList() {
        File list = new File(dir, "list.json");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.server_url) + "makeup/list").openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            dir.mkdirs();
            // The response goes to a temporary file and is renamed over list.json only after a
            // full read, so a failed fetch leaves the old list intact.
            File tmp = new File(dir, "list.tmp");
            InputStream in = conn.getInputStream();
            copy(in, new FileOutputStream(tmp));
            in.close();
            tmp.renameTo(list);
        } catch (IOException e) {
            // offline: the list kept from before, if any, stays
        }
        // The path is returned even when nothing was fetched, so the file may not exist.
        return list;
    }

    /** The items in the assets (by name), then the downloaded ones. */
    public List<MakeupItem> loadLocalItems(Context context) {
        List<MakeupItem> items = new ArrayList<MakeupItem>();
        try {
            // the folder names, sorted (a listing may also name the files inside them)
            Set<String> names = new TreeSet<String>();
            // Folder names can repeat after the split; the TreeSet both removes duplicates and
            // sorts them.
            for (String name : context.getAssets().list(MakeupItem.FOLDER)) {
                names.add(name.split("/")[0]);
            }
            for (String name : names) {
                items.add(new MakeupItem(context, MakeupItem.FOLDER + "/" + name));
            }
        } catch (IOException e) {
        }
        // The listing also holds list.json and zips, but these fail the isValid check because no
        // config.json lies under them.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                items.add(new MakeupItem(context, file.getAbsolutePath()));
            }
        }
        List<MakeupItem> valid = new ArrayList<MakeupItem>();
        for (MakeupItem item : items) {
            if (item.isValid()) {
                valid.add(item);
            }
        }
        return valid;
    }

    /** The server's list, as kept by loadResources (fetched now if it never ran), or null. */
    public List<RemoteMakeupItem> getRemoteItems() {
        File list = new File(dir, "list.json");
        if (!list.exists()) {
            // When list.json is still missing after this fetch, opening it throws and the method
            // returns null.
            list = fetchList();
        }
        try {
            InputStream in = new FileInputStream(list);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            copy(in, data);
            in.close();
            // Expects {"items":[{"folder","name","thumb","zip"}]}, where thumb and zip are paths
            // appended to the server url.
            JSONArray array = new JSONObject(data.toString("UTF-8")).getJSONArray("items");
            String server = context.getString(R.string.server_url);
            List<RemoteMakeupItem> items = new ArrayList<RemoteMakeupItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // The item's folder lies under the local makeup directory, where unzip places its
                // files.
                items.add(new RemoteMakeupItem(context, new File(dir, o.getString("folder")).getAbsolutePath(),
                        o.getString("name"), server + o.getString("thumb"), server + o.getString("zip")));
            }
            return items;
        } catch (IOException e) {
            // A missing or unreadable list, or any item lacking a key, makes the whole result null
            // rather than partial.
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Downloads the item's zip and unpacks it into the item's folder; callbacks on the main thread. */
    public void download(MakeListItemView itemView, MakeupItem item, final Downloader.DownloadCallback callback) {
        // Only remote items can be downloaded; any other MakeupItem fails this cast.
        final RemoteMakeupItem remote = (RemoteMakeupItem) item;
        downloads.put(remote.getFilePath(), remote);
        dir.mkdirs();
        new Downloader().download(context, new Downloader.DownloadCallback() {
            @Override
            public void onSuccess() {
                File zip = new File(remote.getFilePath());
                // The zip is deleted whether or not unpacking worked; success requires a
                // config.json in the folder.
                boolean done = unzip(zip, new File(remote.getPath()));
                zip.delete();
                if (done) {
                    callback.onSuccess();
                } else {
                    callback.onFailure("bad zip");
                }
            }

            @Override
            public void onFailure(String info) {
                callback.onFailure(info);
            }

            @Override
            public void onProgress(int progress) {
                callback.onProgress(progress);
            }
        }, remote.getZipUrl(), remote.getFilePath());
    }

    public void removeDownload(String filePath) {
        downloads.remove(filePath);
    }

    public Map<String, MakeupItem> getDownloads() {
        return downloads;
    }

    private static boolean unzip(File zip, File folder) {
        try {
            ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
            folder.mkdirs();
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // Only each entry's last name segment is used, so "x/y/thumb.png" lands as
                    // thumb.png directly in the folder.
                    copy(in, new FileOutputStream(new File(folder, new File(entry.getName()).getName())));
                }
            }
            in.close();
            return new File(folder, MakeupItem.CONFIG).exists();
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies in to its end into out, and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads the whole stream into memory and writes it in one go, so each file must fit in
        // memory.
        out.write(CommonUtil.readBytes(in));
        out.close();
    }
}
