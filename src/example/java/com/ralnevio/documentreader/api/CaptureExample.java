package com.ralnevio.documentreader.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import model.DocumentPosition;

/**
 * Starts the capture screen as an app would and shows it a document through Robolectric's camera:
 * mvn -q -Pstart test -Dtest=CaptureExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureExample {

    private CaptureScreen screen;

    @Test
    public void capture() throws Exception {
        screen = new CaptureScreen("FullAuth", true);
        // the app's part: its completion callback
        ReaderCore.getInstance().completion = (action, result, error) -> {
            StringBuilder text = new StringBuilder("[app] action " + action);
            if (result != null && result.position != null) {
                DocumentPosition position = result.position;
                text.append(": document at ").append(position.angle).append("°, ").append(position.area)
                        .append("% of the frame");
            }
            if (result != null && result.textResult != null)
                text.append(", format ").append(result.getStringValue(1));
            if (error != null)
                text.append(", error ").append(error);
            System.out.println(text);
        };
        CaptureActivity3 activity = screen.open();
        System.out.println("[screen] opened, camera preview " + activity.cameraFragment.getFrameWidth() + "x"
                + activity.cameraFragment.getFrameHeight());
        show();
        for (int i = 0; i < 3; i++)
            screen.feed(CaptureScreen.frame(0, 0, 0)); // the screen skips the first three frames after an open
        step("an empty scene", CaptureScreen.frame(0, 0, 0));
        step("a small document", CaptureScreen.frame(160, 100, 0));
        step("a tilted document", CaptureScreen.frame(380, 240, 15));
        screenshot(activity, new File("target/capture-screen.png"));
        step("a document that fills the frame", CaptureScreen.frame(380, 250, 0));
        System.out.println("[screen] finishing: " + activity.isFinishing());
    }

    private void step(String scene, byte[] frame) throws Exception {
        System.out.println("[camera] " + scene);
        screen.feed(frame);
        show();
    }

    private void show() {
        System.out.println("[screen] status: " + screen.text(R.id.statusText) + " | result: "
                + screen.text(R.id.resultText));
    }

    private static void screenshot(CaptureActivity3 activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] screenshot: " + png);
    }
}
