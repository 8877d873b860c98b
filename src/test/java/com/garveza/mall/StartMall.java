/*
 * A Robolectric test, run with native graphics on a fixed 411x891 dp xxhdpi screen, that opens the
 * screen Screen.start() gives, prints its visible texts and writes its drawing to a PNG, all while
 * SymvitaService answers requests.
 */
package com.garveza.mall;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start example: mvn -q test -Dtest=StartMall prints the launcher's texts and saves target/start.png,
 * with the live service's stand-in running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartMall {
    @Test public void start() throws Exception {
        SymvitaService service = SymvitaService.start(org.robolectric.RuntimeEnvironment.getApplication());
        // The finally block frees port 443 even when show() throws, so a later start in this JVM
        // can bind it again.
        try { show(); } finally { service.stop(); }
    }

    private void show() throws Exception {
        Screen screen = Screen.start();
        print(screen.activity.getWindow().getDecorView());
        Bitmap image = screen.draw();
        // Android ignores the quality value 100 for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Saved target/start.png");
    }

    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
