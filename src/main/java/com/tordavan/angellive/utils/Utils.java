package com.tordavan.angellive.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Gson reads untyped JSON numbers as Double, and some servers send numbers as text, so both
     * forms give an int here; anything else gives 0.
     */
    public static int getInt(Object value) {
        return getInt(value, 0);
    }

    public static int getInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim()).intValue();
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static String decodeBase64(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static boolean endWithIgnoreCase(String text, String suffix) {
        if (text == null || suffix == null) {
            return false;
        }
        return text.toLowerCase(Locale.US).endsWith(suffix.toLowerCase(Locale.US));
    }

    /**
     * Milliseconds as hours, minutes and seconds, e.g. 3 725 000 gives "01:02:05".
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * The share of part in total as a whole percent, rounded down; 0 when total is 0.
     */
    public static int calPercentInt(int part, int total) {
        if (total == 0) {
            return 0;
        }
        return (int) (part * 100L / total);
    }

    /**
     * A time in epoch milliseconds (given as text) told relative to now: 剛剛, N分鐘前, N小時前,
     * N天前, and the date itself from 30 days on. Text that is not a number comes back unchanged.
     */
    public static String getPastString(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        long millis;
        try {
            millis = new BigDecimal(time.trim()).longValue();
        } catch (NumberFormatException e) {
            return time;
        }

        long past = System.currentTimeMillis() - millis;
        if (past < MINUTE) {
            return "剛剛";
        } else if (past < HOUR) {
            return (past / MINUTE) + "分鐘前";
        } else if (past < DAY) {
            return (past / HOUR) + "小時前";
        } else if (past < 30 * DAY) {
            return (past / DAY) + "天前";
        }
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(millis));
    }

    /**
     * An intent that lets the user pick one image; the picked image's Uri comes back as the result
     * data. With a title the apps are offered in a chooser under it.
     */
    public static Intent genImagePickerIntent(CharSequence title) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return title == null ? intent : Intent.createChooser(intent, title);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Decodes the stream at the largest power-of-two reduction that still covers width x height,
     * so a large photo is not decoded at full size. A size of 0 or less decodes it whole.
     */
    public static Bitmap getFitSampleBitmap(InputStream inputStream, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        byte[] data = out.toByteArray();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int sampleSize = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sampleSize * 2) >= width
                    && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Shows the menu overlay, fading it in over duration ms.
     */
    public static void popupMenu(View menu, long duration) {
        menu.setVisibility(View.VISIBLE);
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(duration);
        menu.startAnimation(fadeIn);
    }

    /**
     * Hides the menu overlay at once; its parent still draws the fade-out over duration ms.
     */
    public static void dismissMenu(View menu, long duration) {
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(duration);
        menu.startAnimation(fadeOut);
        menu.setVisibility(View.GONE);
    }

    /**
     * Adds the text on a line of its own; empty text adds nothing.
     */
    public static void appendStringWithNextLine(StringBuilder builder, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (builder.length() > 0) {
            builder.append("\n");
        }
        builder.append(text);
    }

    /**
     * The list itself, or an empty one in place of null, so callers can iterate without a check.
     */
    public static <T> List<T> safeGetArrayList(List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }

    public static int convertDpToPixel(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
