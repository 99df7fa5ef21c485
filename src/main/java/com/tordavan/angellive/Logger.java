/*
 * Wraps Android logging so every tag gets a fixed prefix, and also appends timestamped lines to a
 * file on external storage. Verbose, debug and the throwable form of error are dropped unless
 * setDebuggable(true) was called. Info, warning and plain error always reach logcat. File output
 * needs setContext to set sAppFilePath first; until then log, clear and the file writes return at
 * once.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    private static Context sContext;
    private static boolean sDebuggable = false;

    /**
     * Full path of the log file. It is null until setContext runs and finds external storage, and
     * every file operation checks it first.
     */
    public static String sAppFilePath = null;
    private static final String LOG_TAG = "[ANGEL][140]";
    public static void setContext(Context context) {
        sContext = context;
        // The directory is created first, then the field is pointed at the file inside it, so
        // sAppFilePath ends up as the file path rather than the folder.
        if (Environment.getExternalStorageDirectory() != null) {
            sAppFilePath = String.format("%s/.angellive",
                    Environment.getExternalStorageDirectory().getAbsolutePath());
            (new File(sAppFilePath)).mkdir();
            sAppFilePath = String.format("%s/.angellive/log.txt",
                    Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        // Logged through d, so this line only appears if debugging was enabled before setContext.
        d(LOG_TAG,"sAppFilePath:" + sAppFilePath);
    }

    public static void setDebuggable(boolean debuggable) {
        sDebuggable = debuggable;
    }

    public static void v(String tag, String msg) {
        if(!sDebuggable) {
            return;
        }

        Log.v(LOG_TAG + tag, msg);
    }

    public static void d(String tag, String msg) {
        if(!sDebuggable) {
            return;
        }

        Log.d(LOG_TAG + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(LOG_TAG + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(LOG_TAG + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(LOG_TAG + tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if(!sDebuggable) {
            return;
        }

        Log.e(LOG_TAG + tag, msg, tr);
    }

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Skips the first three stack entries and numbers the rest from zero; with depth 2, entries 3
     * and 4 print as [0] and [1]. Output goes through d, so nothing appears unless debugging is
     * enabled.
     */
    public static void showCallStack(String tag, int depth) {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        if(stackTraceElements != null
            && stackTraceElements.length > 3) {

            for (int i = 3; i < stackTraceElements.length && i - 3 < depth; i++) {
                d(tag, "["+(i-3)+"]" + stackTraceElements[i].toString());
            }
        }
    }
    public static void clear() {
        if(sAppFilePath == null) return;

        (new File(sAppFilePath)).delete();
    }

    private static void log2File(String s) {
        if(sAppFilePath == null) return;

        // Once the file passes 10*1024*1024 = 10,485,760 bytes it is deleted, and the append below
        // starts a new file.
        if ((new File(sAppFilePath)).length() > 10*1024*1024) {
            clear();
        }

        FileWriter fw = null;
        try {
            // The second argument opens the file for appending. If write throws, the stream is
            // still closed in finally.
            fw = new FileWriter(sAppFilePath, true);
            fw.write(s);
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
            e(LOG_TAG, "[ERROR]" + e.getMessage());
        } finally {

            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void log(String title, String message) {
        // Builds one line of the form timestamp [pid] prefix title: message, followed by the
        // platform line separator.
        String log = String.format("%s [%d] %s %s: %s %n"
                , new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
                , android.os.Process.myPid()
                , LOG_TAG
                , title
                , message);
        log2File(log);
    }

    /**
     * Writes every frame to logcat at error level, which is not gated by the debug flag, and to
     * the log file, each tagged CallStack[n].
     */
    public static void showCallStack(String TAG, Exception e) {
        StackTraceElement[] stackTraceElements = e.getStackTrace();

        if(stackTraceElements == null) {
            e(TAG, "uncaughtException elements is null");
            Logger.log(TAG, "uncaughtException elements is null");
            return;
        }

        int idx = 0;
        for(StackTraceElement element : stackTraceElements) {
            e(TAG, "CallStack["+idx+"]"+element.toString());
            Logger.log(TAG, "CallStack["+idx+"]"+element.toString());
            idx++;
        }
    }
}
