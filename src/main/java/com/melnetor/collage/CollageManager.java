package com.melnetor.collage;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera collage frames in src/main/assets/collage, in the order of collage/order.txt.
 * Listeners hear when the list is reloaded (an unlock changes lock states).
 */
public class CollageManager {
    public interface Listener {
        void onReloadCollages();
    }

    private static CollageManager instance;
    private final Context context;
    private final List<CollageConfig> collages = new ArrayList<CollageConfig>();
    private final List<Listener> listeners = new ArrayList<Listener>();

    private CollageManager(Context context) {
        this.context = context.getApplicationContext();
        load();
    }

    public static synchronized CollageManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CollageManager(context);
        }
        return instance;
    }

    private void load() {
        collages.clear();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("collage/order.txt"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > 0) {
                    collages.add(new CollageConfig(context, "collage/" + line));
                }
            }
            reader.close();
        } catch (Exception e) {
        }
    }

    public List<CollageConfig> getCollages() {
        return collages;
    }

    public int indexOf(CollageConfig collage) {
        return collages.indexOf(collage);
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Lock states are read anew from the collages; the listeners rebuild their lists. */
    public void refresh() {
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onReloadCollages();
        }
    }

    /** Drops the frames' loaded images (the camera pauses); the listeners stay registered. */
    public void release() {
        for (CollageConfig collage : collages) {
            collage.reset();
        }
    }
}
