package com.renvator.myjoxko;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): the host's part, not a test. It launches the app
 * under Robolectric from SplashScreenActivity, with the backend replacement running, lets it run for
 * -Dapp.seconds (default 10), and saves a PNG of each screen shown in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private int shown = 0;

    @Test
    public void run() throws InterruptedException {
        File folder = new File("target/screens");
        folder.mkdirs();
        AppHost host = new AppHost();
        host.onShown = activity -> save(activity, new File(folder, String.format("%02d-%s.png", ++shown, activity.getClass().getSimpleName())));
        host.start();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 10);
        while (System.currentTimeMillis() < end) { // not host.waitUntil, which gives up after 20 s
            host.step();
            Thread.sleep(20);
        }
        if (host.top() != null) {
            host.onShown.accept(host.top());
        }
        host.stop();
        System.out.println("Screens saved in " + folder.getAbsolutePath());
    }

    private static void save(Activity activity, File file) {
        View view = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
