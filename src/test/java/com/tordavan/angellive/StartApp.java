/*
 * Runs the app once under Robolectric the way a device launcher would. The package manager
 * resolves the manifest's launcher activity, that class is built and brought to resumed, and the
 * screen's texts are printed before its view tree is drawn into an image file.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the stand-in server, launches the manifest's launcher activity,
 * prints the texts the screen shows and writes a PNG of it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first launcher match; if there is none the list is empty and the test
        // throws here.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Activity screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name), main).setup().get();
        waitUntil("the first frame", () -> true);

        String shown = screenText(screen);
        System.out.println("Stand-in server: " + server.baseUrl());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Shows: " + shown);

        View root = screen.getWindow().getDecorView();
        // Measuring and laying out at a fixed 480 by 800 gives the tree a size before drawing;
        // unmeasured views would have zero size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap png = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(png));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
        // This is checked last, so the texts and the picture are written even when another screen
        // comes up, and the failure message carries what was shown.
        assertTrue(shown, screen instanceof LaunchActivity);
    }
}
