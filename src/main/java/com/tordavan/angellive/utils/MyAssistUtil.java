/*
 * Trims a cache directory once the total size of its plain files reaches a limit. Files are
 * deleted in the order AssistUtil.listFilesSortingByDate returns them until enough bytes are
 * freed, skipping any file whose name starts with gift_ani.
 */
package com.tordavan.angellive.utils;

import com.github.sahasbhop.apngview.ApngImageLoader;
import com.github.sahasbhop.apngview.assist.AssistUtil;
import com.github.sahasbhop.flog.FLog;

import java.io.File;

public class MyAssistUtil {

    public static final long MAX_SIZE = 100 * 1024 * 1024;
    public static final String giftAniFileName = "gift_ani";

    static public void checkCahceSize(File dir, long limit) {
        long size = getDirSize(dir);

        if (ApngImageLoader.enableVerboseLog)
            FLog.v("checkCacheSize: %d", size);

        // A limit below 1 means MAX_SIZE (100 MiB) is used instead. For example, a 120 MiB
        // directory with limit 0 asks cleanDir to free 20 MiB.
        if (limit < 1 && size >= MAX_SIZE) {
            cleanDir(dir, size - MAX_SIZE);
        } else if (limit > 0 && size >= limit) {
            cleanDir(dir, size - limit);
        }
    }

    static private long getDirSize(File dir) {
        File[] files = AssistUtil.listFilesSortingByDate(dir);
        long s = 0;
        for (File file : files) {
            if (file.isFile())
                s += file.length();
        }
        return s;
    }

    /**
     * Here limit is the number of bytes to free. Each file's length is added to the running total
     * before delete is attempted, and the loop stops once that total reaches the amount.
     */
    static private void cleanDir(File dir, long limit) {
        long total = 0;
        File[] files = AssistUtil.listFilesSortingByDate(dir);

        for (File file : files) {
            if (file.getName().startsWith(giftAniFileName))
                continue;

            total += file.length();

            boolean removed = file.delete();
            if (ApngImageLoader.enableVerboseLog)
                FLog.v("Delete(%s): %s", removed ? "success" : "failed", file.getPath());

            if (total >= limit)
                break;
        }
    }
}
