package com.app.rcn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import server.ApiServer;

/**
 * The README's start command: runs the app in its host, Robolectric, from the manifest's launcher,
 * with the stand-in API server up, prints the texts of the screen left showing and saves a PNG of it
 * (target/screen.png).
 * Not part of the test run (the pom leaves it out; -Dtest=AppStart runs it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer.start(8089);
        Activity activity = Screens.launch();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : Screens.texts(root)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen.png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
        ShadowActivity.IntentForResult pending = shadowOf(activity).peekNextStartedActivityForResult();
        if (pending != null) {
            System.out.println("It has opened for a result: " + pending.intent.getComponent().getClassName());
        }
        ApiServer.stop();
    }
}
