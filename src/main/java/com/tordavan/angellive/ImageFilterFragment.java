/*
 * Wires three filter buttons after the activity exists and keeps them in mButtons, so that a tap
 * can redraw the highlight. The tapped view's id is mapped to a FilterType, and a new ImageFilter
 * is handed to ImageProcessActivity. After that the seek bar is hidden and strength 100 is passed
 * on, in that order. ImageFilter turns a type and a strength into a new bitmap in one of three
 * ways: rotation through a Matrix, a 3x3 sharpen over a pixel array, or a 4x5 colour matrix
 * applied pixel by pixel. The factory and the nested class hold no page state.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter page of ImageProcessActivity: original, black and white, and sepia. The chosen one is
 * drawn fully opaque and the others at 0.4 alpha. Also makes the filters the clarity and edit
 * pages use.
 */
public class ImageFilterFragment extends Fragment implements View.OnClickListener {

    private final static float SELECTED_ALPHA = 1f;
    private final static float NORMAL_ALPHA = 0.4f;
    /**
     * Filters of this page have no slider and apply at full strength.
     */
    private final static int FULL = 100;
    /**
     * Filled by initButton; onClick walks this list to set each button's alpha.
     */
    private List<View> mButtons = new ArrayList<View>();

    public enum FilterType {
        NORMAL, GRAYSCALE, SEPIA, TRANSFORM2D, BRIGHTNESS, CONTRAST, SHARPEN
    }

    /**
     * The context is not needed by these filters; it is part of the callers' form.
     */
    public static ImageFilter createFilterForType(Context context, FilterType type) {
        return new ImageFilter(type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_filter, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initButton(R.id.filter_normal);
        initButton(R.id.filter_grayscale);
        initButton(R.id.filter_sepia);
    }

    private void initButton(int id) {
        // getView() is the layout from onCreateView, so this must run after it. An id missing from
        // image_filter makes findViewById return null, and the next line throws.
        View button = getView().findViewById(id);
        button.setOnClickListener(this);
        // Every button starts dimmed; none is shown as chosen until the first tap.
        button.setAlpha(NORMAL_ALPHA);
        mButtons.add(button);
    }

    @Override
    public void onClick(View v) {
        for (View button : mButtons) {
            // The check compares identity, so only the tapped view gets alpha 1. For example,
            // tapping sepia sets it to 1 and the other two to 0.4.
            button.setAlpha(button == v ? SELECTED_ALPHA : NORMAL_ALPHA);
        }

        FilterType type;
        switch (v.getId()) {
            case R.id.filter_grayscale:
                type = FilterType.GRAYSCALE;
                break;
            case R.id.filter_sepia:
                type = FilterType.SEPIA;
                break;
            // Any other id, filter_normal among them, gives NORMAL, whose colour matrix is the
            // identity.
            default:
                type = FilterType.NORMAL;
                break;
        }
        // The cast ties this fragment to ImageProcessActivity; any other host makes it throw
        // ClassCastException.
        ImageProcessActivity activity = (ImageProcessActivity) getActivity();
        activity.switchFilter(createFilterForType(getActivity(), type));
        activity.showSeekBar(false);
        activity.onProgress(FULL);
    }

    /**
     * One filter with its strength, 0 to 100. apply() always starts from the given bitmap and
     * returns a new one, so filters do not add up.
     */
    public static class ImageFilter {
        private final FilterType mType;
        /**
         * This is 0 until setProgress is called. For GRAYSCALE, 0 means saturation 1, so colours
         * stay unchanged until a strength arrives.
         */
        private int mProgress;

        ImageFilter(FilterType type) {
            mType = type;
        }

        public void setProgress(int progress) {
            mProgress = progress;
        }

        public Bitmap apply(Bitmap source) {
            switch (mType) {
                case TRANSFORM2D:
                    // 0 to 100 turns the picture 0 to 360 degrees.
                    Matrix matrix = new Matrix();
                    // For example, 25 gives 90 degrees. At angles that are not multiples of 90,
                    // createBitmap returns the rotated picture's bounding box, which is larger
                    // than the source.
                    matrix.postRotate(mProgress * 3.6f);
                    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                case SHARPEN:
                    // Strength 0 to 100 becomes an amount of 0 to 1; at 0 every pixel keeps its
                    // value.
                    return sharpen(source, mProgress / 100f);
                default:
                    // NORMAL, GRAYSCALE, SEPIA, BRIGHTNESS and CONTRAST all take this path.
                    return applyColorMatrix(source, getColorMatrix());
            }
        }

        /**
         * Brightness and contrast leave the picture unchanged at 50. Brightness adds -127 to 127 to
         * each channel; contrast scales the channels 0 to 2 times around the middle grey.
         */
        private ColorMatrix getColorMatrix() {
            ColorMatrix colorMatrix = new ColorMatrix();
            switch (mType) {
                case GRAYSCALE:
                    // Strength 100 gives saturation 0, which is full grey; 50 gives half
                    // saturation.
                    colorMatrix.setSaturation(1f - mProgress / 100f);
                    break;
                case SEPIA:
                    colorMatrix.setSaturation(0f);
                    ColorMatrix tint = new ColorMatrix();
                    // After full desaturation, green is scaled by 0.95 and blue by 0.82, so a grey
                    // of 200 becomes (200, 190, 164).
                    tint.setScale(1f, 0.95f, 0.82f, 1f);
                    colorMatrix.postConcat(tint);
                    break;
                case BRIGHTNESS:
                    // For example, progress 75 gives an offset of 63.5, so a channel of 100
                    // becomes 163.5, which rounds to 164.
                    float offset = (mProgress - 50) * 2.54f;
                    colorMatrix.set(new float[]{
                            1, 0, 0, 0, offset,
                            0, 1, 0, 0, offset,
                            0, 0, 1, 0, offset,
                            0, 0, 0, 1, 0});
                    break;
                case CONTRAST:
                    // At progress 100, scale is 2 and translate is -128, so 200 becomes 272
                    // (clamped to 255) and 100 becomes 72. A value of 128 stays 128 at any scale.
                    float scale = mProgress / 50f;
                    float translate = 128 * (1 - scale);
                    colorMatrix.set(new float[]{
                            scale, 0, 0, 0, translate,
                            0, scale, 0, 0, translate,
                            0, 0, scale, 0, translate,
                            0, 0, 0, 1, 0});
                    break;
            }
            // NORMAL matches no case and keeps the identity matrix that new ColorMatrix() starts
            // with.
            return colorMatrix;
        }

        private static Bitmap applyColorMatrix(Bitmap source, ColorMatrix colorMatrix) {
            // getArray holds 20 values as four rows of five, in R, G, B, A order. The fifth value
            // of each row is an offset in 0 to 255 units.
            float[] m = colorMatrix.getArray();
            int width = source.getWidth();
            int height = source.getHeight();
            // The whole picture is copied at once into one int per pixel, width times height ints.
            int[] pixels = new int[width * height];
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                int r = Color.red(pixels[i]);
                int g = Color.green(pixels[i]);
                int b = Color.blue(pixels[i]);
                int a = Color.alpha(pixels[i]);
                // Color.argb takes alpha first, so the A row (indices 15 to 19) is passed before
                // the R row (0 to 4).
                pixels[i] = Color.argb(
                        clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]),
                        clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]),
                        clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]),
                        clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]));
            }
            // The result is ARGB_8888 whatever the source's config was.
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }

        /**
         * 3x3 sharpen kernel: the pixel times (1 + 4 x amount) less its four neighbours times the
         * amount. The border pixels are kept.
         */
        private static Bitmap sharpen(Bitmap source, float amount) {
            int width = source.getWidth();
            int height = source.getHeight();
            int[] pixels = new int[width * height];
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            // Neighbours are read from pixels while only result is written, so sharpened values
            // never feed later pixels. The clone also carries the border over unchanged.
            int[] result = pixels.clone();
            // Starting at 1 and stopping one short skips the edge rows and columns. A picture
            // under 3 pixels wide or high comes back unchanged.
            for (int y = 1; y < height - 1; y++) {
                for (int x = 1; x < width - 1; x++) {
                    int i = y * width + x;
                    int[] around = {pixels[i - width], pixels[i + width], pixels[i - 1], pixels[i + 1]};
                    // The weights sum to 1, so flat areas keep their value. For example, amount
                    // 0.5 on a pixel of 100 with four neighbours of 80 gives 300 - 160 = 140.
                    float r = (1 + 4 * amount) * Color.red(pixels[i]);
                    float g = (1 + 4 * amount) * Color.green(pixels[i]);
                    float b = (1 + 4 * amount) * Color.blue(pixels[i]);
                    for (int p : around) {
                        r -= amount * Color.red(p);
                        g -= amount * Color.green(p);
                        b -= amount * Color.blue(p);
                    }
                    // Alpha is copied from the centre pixel, not sharpened.
                    result[i] = Color.argb(Color.alpha(pixels[i]), clamp(r), clamp(g), clamp(b));
                }
            }
            return Bitmap.createBitmap(result, width, height, Bitmap.Config.ARGB_8888);
        }

        private static int clamp(float value) {
            // The value is rounded first, then held to 0 to 255; for example 272 gives 255 and -3
            // gives 0.
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }
}
