package jp.co.taltaza.parkksbapp;

import static jp.co.taltaza.parkksbapp.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, as its users run it: the launcher entry of the manifest under Robolectric, against the API
 * stand-in. Prints each screen it reaches with its texts and writes the last one to target/start-screen.png.
 * Run with: mvn -q test -Dtest=StartRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void run() throws Exception {
        server();
        Activity screen = launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        print(screen);
        Intent next;
        while ((next = awaitNextActivity()) != null) {
            if (next.getComponent() == null) {
                // The system's permission request, or another app's screen: the app stays where it is.
                System.out.println("== outside the app: " + next.getAction());
                continue;
            }
            screen = launch(next);
            print(screen);
        }
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== last screen written to target/start-screen.png");
    }

    /** The next activity the app starts within a few seconds, or null when it stays where it is. */
    private static Intent awaitNextActivity() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        System.out.print(texts(screen));
    }
}
