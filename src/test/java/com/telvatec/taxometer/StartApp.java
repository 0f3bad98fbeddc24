/*
 * Launches the activity with all permissions granted and GPS on, after storing the url of a
 * started DirectionsStandIn under DirectionsUrl so it is already in preferences when the activity
 * starts. It then prints every visible text and draws the decor view at 480×800 into
 * target/screen.png, and stops the directions object last.
 */
package com.telvatec.taxometer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import directions.DirectionsStandIn;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part and launches JordanTaxometerUI as the launcher would, then
 * prints what the screen shows and writes target/screen.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host().grantAll().gps(true);
        // The file name JordanTaxometerUI is the one Activity.getPreferences uses for this
        // activity, its class name without the package, so this is the store the activity reads.
        DirectionsStandIn directions = DirectionsStandIn.start();
        host.app.getSharedPreferences("JordanTaxometerUI", Context.MODE_PRIVATE).edit()
                .putString("DirectionsUrl", directions.url()).commit();
        JordanTaxometerUI activity = host.launch(null);

        View root = activity.getWindow().getDecorView();
        print(root);
        // Drawing needs a measured, laid-out tree; the exact specs fix it to the size of the
        // 480×800 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
        directions.stop();
    }

    /**
     * A view that is not shown is skipped with its whole subtree; buttons are TextViews, so their
     * captions print too.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
