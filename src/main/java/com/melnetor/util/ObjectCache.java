/*
 * Serializes one object per key into a file named "objcache_<key>" in the app's cache directory
 * and reads it back with Java serialization. put overwrites any earlier value for the key, and get
 * checks the class before casting.
 */
package com.melnetor.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Keeps Serializable objects in the app's cache folder under a key. */
public class ObjectCache {

    private static File file(Context context, String key) {
        return new File(context.getCacheDir(), "objcache_" + key);
    }

    /** The cached object, or null when there is none of that class. */
    public static <T> T get(Context context, String key, Class<T> cls) {
        File f = file(context, key);
        if (!f.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(f));
            Object obj = in.readObject();
            // A stored object of another class gives null instead of a ClassCastException at the
            // caller.
            return cls.isInstance(obj) ? cls.cast(obj) : null;
        } catch (Exception e) {
            // A corrupt file, or a class whose serialized form no longer matches, also ends here
            // and reads as a miss.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void put(Context context, String key, Object value) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file(context, key)));
            // value must be Serializable; otherwise writeObject throws, the error is printed, and
            // the file may be left unreadable, which get then reports as null.
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
