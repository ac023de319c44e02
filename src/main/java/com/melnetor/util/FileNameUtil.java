package com.melnetor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileNameUtil {

    /** The path of a new photo in the app's folder, named after the time it was taken. */
    public static String createFileName(long dateTaken) {
        String name = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(dateTaken));
        return StorageUtil.DIRECTORY + "/" + name + ".jpg";
    }
}
