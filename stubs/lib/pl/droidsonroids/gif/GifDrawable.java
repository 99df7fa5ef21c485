// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable; its native decoder cannot load here):
// shows the GIF's first frame, decoded with BitmapFactory, and reports the animation's length read from the
// frame delays in the file. Frames after the first are not drawn. Only the members the app calls.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

public class GifDrawable extends Drawable {

    private final Bitmap mFirstFrame;
    private final int mDuration;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GifDrawable(File file) throws IOException {
        byte[] data = readAll(new FileInputStream(file));
        mFirstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (mFirstFrame == null)
            throw new IOException("cannot decode " + file);
        mDuration = readDuration(data);
    }

    /**
     * The length of one play in ms: the sum of the frame delays.
     */
    public int getDuration() {
        return mDuration;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mFirstFrame, null, getBounds(), mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mFirstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mFirstFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Walks the GIF blocks and adds up the delays (in 1/100 s) of the graphic control extensions.
     */
    private static int readDuration(byte[] data) {
        int total = 0;
        // Header (6) and logical screen descriptor (7), then the global colour table if flagged.
        int pos = 13;
        if (data.length < pos)
            return 0;
        int packed = data[10] & 0xff;
        if ((packed & 0x80) != 0)
            pos += 3 * (1 << ((packed & 0x07) + 1));

        while (pos < data.length) {
            int block = data[pos] & 0xff;
            if (block == 0x21 && pos + 1 < data.length) {
                int label = data[pos + 1] & 0xff;
                if (label == 0xF9 && pos + 5 < data.length) {
                    total += ((data[pos + 4] & 0xff) | ((data[pos + 5] & 0xff) << 8)) * 10;
                }
                pos = skipSubBlocks(data, pos + 2);
            } else if (block == 0x2C && pos + 9 < data.length) {
                int imagePacked = data[pos + 9] & 0xff;
                pos += 10;
                if ((imagePacked & 0x80) != 0)
                    pos += 3 * (1 << ((imagePacked & 0x07) + 1));
                // LZW minimum code size, then the image data sub-blocks.
                pos = skipSubBlocks(data, pos + 1);
            } else {
                // 0x3B is the trailer; anything else is not a GIF block.
                break;
            }
        }
        return total;
    }

    private static int skipSubBlocks(byte[] data, int pos) {
        while (pos < data.length) {
            int size = data[pos] & 0xff;
            pos += 1 + size;
            if (size == 0)
                break;
        }
        return pos;
    }
}
