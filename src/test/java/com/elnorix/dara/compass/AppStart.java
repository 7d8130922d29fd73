/*
 * Starts whichever activity the manifest declares for the launcher, runs it through Robolectric's
 * full setup, draws its decor view into a bitmap saved as start.png, and prints every visible
 * non-empty text. The qualifiers fix the screen at 360x640 dp and xhdpi, and native graphics mode
 * lets the drawing produce real pixels.
 */
package com.elnorix.dara.compass;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: launches the manifest's launcher activity in Robolectric, saves its window as a PNG and prints its texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Limiting the query to this package keeps it to the app's own launcher entry; get(0)
        // takes the first match and throws if there is none.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // The explicit component makes the intent passed to the activity name the class it is
        // launched as.
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so the window is
        // laid out before it is measured below.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this needs the decor view to have been
        // given a size by setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The buildDir system property chooses the folder; without it the file goes to target
        // under the working directory.
        File png = new File(System.getProperty("buildDir", "target"), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + info.activityInfo.name + ", screen saved to " + png.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Walks the tree depth first and skips any view that is not VISIBLE together with all of its
     * children, so hidden texts are never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
