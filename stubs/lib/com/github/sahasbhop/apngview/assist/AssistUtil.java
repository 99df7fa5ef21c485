// Stand-in for com.github.sahasbhop.apngview.assist.AssistUtil (APNG view library, not served here): file
// helpers for the animation cache. Only the members the app calls.
package com.github.sahasbhop.apngview.assist;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class AssistUtil {

    /**
     * The files of dir, oldest first (by last-modified time). A missing or unreadable dir gives an
     * empty array.
     */
    public static File[] listFilesSortingByDate(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return new File[0];

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
        return files;
    }
}
