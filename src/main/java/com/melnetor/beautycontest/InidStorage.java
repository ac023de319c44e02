package com.melnetor.beautycontest;

import com.melnetor.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the last Instagram id given to the contest in one small file.
 */
public class InidStorage {

    /** The saved id, or "" when there is none yet (so that the first id given is saved too). */
    public static String read(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                return new String(CommonUtil.readBytes(in), "UTF-8").trim();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
    }

    public static void write(String path, String id) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(id.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void delete(String path) {
        new File(path).delete();
    }
}
