/*
 * Reads and writes interactive objects as JSON text files. Loading goes through readText, then
 * JSONArray or JSONObject parsing, then ObjectDetectorSet.parseArray. Saving goes through each
 * object's toJson and writes either one array or one object keyed by page number. Errors are
 * printed and reported as null or false instead of being thrown.
 */
package com.obnomex.pdf.interactive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectFileIo {

    /**
     * Lines are joined with '\n', so line terminators are normalised and a trailing newline is
     * dropped. The result is null when opening the file fails before the builder is created.
     */
    public static String readText(File f, String encoding) {
        BufferedReader inr = null;
        StringBuilder sb = null;
        try {
            inr = new BufferedReader(new InputStreamReader(new FileInputStream(f), encoding));
            String line = inr.readLine();

            sb = new StringBuilder(line);
            while ((line = inr.readLine()) != null) {
                sb.append('\n');
                sb.append(line);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Closes the reader in finally; if opening failed the reader is null, and the
            // resulting exception is swallowed here.
            try {
                inr.close();
            } catch (Throwable t) {
            }
        }

        return (sb == null) ? null : sb.toString();
    }

    /**
     * Returns null on a read or top-level parse failure, while a bad element makes parseArray
     * return an empty list instead.
     */
    public static List<InteractiveObject> loadObjects(File file, ObjectDetectorSet detectorSet) {
        try {
            String data = readText(file, "utf-8");
            JSONArray objs = new JSONArray(data);
            return detectorSet.parseArray(objs);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * A null list produces an empty JSON array.
     */
    public static JSONArray toJsonArray(List<InteractiveObject> objects) {
        JSONArray jobj;
        jobj = new JSONArray();
        if (objects != null) {
            for (int oi = 0; oi < objects.size(); oi++) {
                jobj.put(objects.get(oi).toJson());
            }
        }
        return jobj;
    }

    public static JSONObject readJson(File f) {
        try {
            String data = readText(f, "utf-8");
            return new JSONObject(data);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Writes only the object's extra JSON; a null extra counts as success and leaves the file
     * untouched.
     */
    public static boolean saveObject(File toFile, InteractiveObject io) {
        try {
            JSONObject jobj = io.getExtraJson();
            if (jobj ==null)
                return true; //nothing to save yet.
            // FileOutputStream truncates any existing file before writing.
            PrintWriter pr = new PrintWriter(new OutputStreamWriter(new FileOutputStream(toFile)));
            pr.print(jobj.toString());
            pr.flush();
            pr.close();
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean saveObjectsByPage(File toFile, HashMap<Integer, List<InteractiveObject>> ioMap) {
        try {
            // Page numbers become string keys, for example page 3 is stored under "3" with its
            // array of objects.
            List<Integer> pages = new ArrayList<>(ioMap.keySet());
            Collections.sort(pages);
            JSONObject json = new JSONObject();
            for (int pi = 0; pi < pages.size(); pi++) {
                Integer key = pages.get(pi);
                JSONArray pageObjs = toJsonArray(ioMap.get(key));
                json.put(key.toString(), pageObjs);
            }
            String data = json.toString();
            PrintWriter pr = new PrintWriter(new OutputStreamWriter(new FileOutputStream(toFile)));
            pr.print(data);
            pr.flush();
            pr.close();
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        return true;

    }

    public static boolean saveObjects(File toFile, List<InteractiveObject> objects) {
        try {
            JSONArray ojbs = toJsonArray(objects);
            PrintWriter pr = new PrintWriter(new OutputStreamWriter(new FileOutputStream(toFile)));
            pr.print(ojbs.toString());
            pr.flush();
            pr.close();
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        return true;
    }


}
