package com.elmevia.compactbtle.monitor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elmevia.compactbtle.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's start: Robolectric launches the manifest's launcher activity, with CompactBTLE as the
 * application and the stand-in monitor in range, and saves the screen to target/screen.png.
 * Run with: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        CompactMonitor.preparePhone(RuntimeEnvironment.getApplication(), true, true, true);
        new CompactMonitor("C0:FF:EE:00:00:01", "CO-1234", 4000).setInRange(true);
        NavigationActivity activity = Robolectric.setupActivity(NavigationActivity.class);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
