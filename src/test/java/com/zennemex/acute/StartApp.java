/*
 * Runs the app once from its launch intent and follows every activity that finishes and hands on.
 * It waits for the search index, then prints the captured log, the state flags and the visible
 * texts of the final screen, and saves a 1080 by 1920 PNG of it. printTexts walks the view tree
 * depth first and skips any view that is not VISIBLE together with its children.
 */
package com.zennemex.acute;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennemex.printviewer.SearchIndexer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: launches the app as a device's launcher would, does the host's part, then
 * prints what the screen shows and writes a PNG of it (target/screen.png, or -Dstart.png=…).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The cast to AcuteApplication gives access to bundleUsable for the report below.
        AcuteApplication app = (AcuteApplication) RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Host.launch(launcher).get();
        // An activity that hands over to another and finishes is followed, as the screen would be.
        while (activity.isFinishing()) {
            activity = Host.followStartedActivity(activity);
        }
        // Resetting the flag first means the wait ends only when the index sets it again after
        // this point, up to the 30000 limit.
        SearchIndexer.getInstance().searchUsable = false;
        Host.runUntil(() -> SearchIndexer.getInstance().searchUsable, 30000);

        System.out.println("== Log ==");
        // Every captured log line is printed with its tag before the screen report.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        System.out.println("== Screen ==");
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Bundle usable: " + app.bundleUsable + ", search usable: "
                + SearchIndexer.getInstance().searchUsable);
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);

        // Measuring with EXACTLY and laying out at the same size gives the decor the bitmap's 1080
        // by 1920 before draw, so the drawing covers the whole image.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The start.png system property overrides the path, and a relative path resolves against
        // the working directory.
        File png = new File(System.getProperty("start.png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Invisible and gone views return here, so none of their children are printed either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still show their prompt;
            // if both are empty, nothing is printed.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("Text: " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
