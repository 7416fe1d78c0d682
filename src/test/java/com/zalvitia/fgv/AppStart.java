package com.zalvitia.fgv;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.icecream.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): launches the app from StartActivity with
 * the stand-ins running, answers the dialogs on the way as a user would, then prints what the first
 * screen shows and saves it as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ActivityController<LaunchPad> controller = AppHarness.launch();
        LaunchPad launchPad = controller.get();
        AppHarness.runUntil(() -> {
            if (AppHarness.alert() != null) AppHarness.alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            return launchPad.findViewById(R.id.etUrlSmall) != null && !LaunchPad.m_alWebView.isEmpty();
        }, 30000);
        AppHarness.runUntil(() -> false, 1000);
        View window = launchPad.getWindow().getDecorView();
        TextView title = launchPad.getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        System.out.println("Title bar: " + title.getText());
        System.out.println("URL bar: " + ((TextView) launchPad.findViewById(R.id.etUrlSmall)).getText());
        System.out.println("Tabs: " + ((TextView) launchPad.findViewById(R.id.tvTab)).getText());
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/first-screen.png");
        controller.pause().stop().destroy();
    }
}
