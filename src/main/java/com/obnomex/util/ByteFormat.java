package com.obnomex.util;

import android.text.Html;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.util.Locale;

/**
 * Formatting and text helpers: byte sizes, small text files, article text and a collator.
 */
public class ByteFormat {

    /**
     * Human readable size, e.g. 512 B, 1.5 KB, 23.4 MB or 1.2 GB.
     */
    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Drops HTML tags and decodes entities; line breaks are kept. Null stays null.
     */
    public static String cleanText(String text) {
        if (text == null) {
            return null;
        }
        return Html.fromHtml(text.replace("\n", "<br>")).toString().trim();
    }

    public static Collator getCollator() {
        return Collator.getInstance(Locale.getDefault());
    }
}
