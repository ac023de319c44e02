package com.melnetor.filter;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The filters in src/main/assets/filters: base/, particle/ and store/ hold one filter folder
 * each; every other folder is a group of filter items. The list shown is base, particle, the
 * group items and then the store filters.
 */
public class FilterManager {
    private static final List<Filter> baseFilters = new ArrayList<Filter>();
    private static final List<Filter> particleFilters = new ArrayList<Filter>();
    private static final List<Filter> storeFilters = new ArrayList<Filter>();
    private static final List<FilterGroup> filterGroups = new ArrayList<FilterGroup>();
    private static final List<FilterItem> filterItems = new ArrayList<FilterItem>();
    private static final List<Filter> filters = new ArrayList<Filter>();
    private static final List<Filter> allFilters = new ArrayList<Filter>();
    private static Context appContext;

    /** Loads the filters once per application. */
    public static synchronized void init(Context context) {
        if (context.getApplicationContext() == appContext) {
            return;
        }
        appContext = context.getApplicationContext();
        baseFilters.clear();
        particleFilters.clear();
        storeFilters.clear();
        filterGroups.clear();
        filterItems.clear();
        try {
            for (String folder : folders(context, "filters")) {
                String path = "filters/" + folder;
                if (folder.equals("base")) {
                    addFilters(context, path, baseFilters);
                } else if (folder.equals("particle")) {
                    addFilters(context, path, particleFilters);
                } else if (folder.equals("store")) {
                    addFilters(context, path, storeFilters);
                } else {
                    FilterGroup group = new FilterGroup(context, path);
                    filterGroups.add(group);
                    filterItems.addAll(group.getItems());
                }
            }
        } catch (IOException e) {
        }
        refresh();
    }

    private static void addFilters(Context context, String folder, List<Filter> list)
            throws IOException {
        for (String name : folders(context, folder)) {
            list.add(new Filter(context, folder + "/" + name));
        }
    }

    /**
     * The sorted folder names directly under an asset path. Some asset managers list the files
     * below it as relative paths, so each entry counts by its first segment.
     */
    static List<String> folders(Context context, String path) throws IOException {
        TreeSet<String> names = new TreeSet<String>();
        for (String entry : context.getAssets().list(path)) {
            names.add(entry.split("/")[0]);
        }
        return new ArrayList<String>(names);
    }

    /** Rebuilds the joined lists from the current parts; lock states are read anew by Filter. */
    public static synchronized void refresh() {
        filters.clear();
        filters.addAll(baseFilters);
        filters.addAll(particleFilters);
        filters.addAll(filterItems);
        allFilters.clear();
        allFilters.addAll(filters);
        allFilters.addAll(storeFilters);
    }

    /**
     * Called when the camera pauses. The filters hold no loaded resources (a matrix each), so the
     * lists stay for the views that show them.
     */
    public static void release() {
    }

    public static List<Filter> getBaseFilters() {
        return baseFilters;
    }

    public static List<Filter> getParticleFilters() {
        return particleFilters;
    }

    public static List<Filter> getStoreFilters() {
        return storeFilters;
    }

    public static List<FilterGroup> getFilterGroups() {
        return filterGroups;
    }

    public static List<FilterItem> getFilterItems() {
        return filterItems;
    }

    /** Base, particle and group filters. */
    public static List<Filter> getFilters() {
        return filters;
    }

    /** Every filter of the list, store filters last. */
    public static List<Filter> getAllFilters() {
        return allFilters;
    }
}
