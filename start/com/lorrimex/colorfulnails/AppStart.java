package com.lorrimex.colorfulnails;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.lorrimex.colorfulnails.jigsaw.Jigsaw;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: opens the gallery, the painter and the jigsaw and
 * writes a PNG of each screen under target/screens. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.prepare();
        // Another user shares two pictures first; then the gallery starts as a new user.
        Host.anotherUserShares(Host.picture(240, 240), Host.picture(120, 240));
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Rows exist only after the app's threads fetch the list, so the main looper is run until
        // more than two views are laid out.
        Host.idleUntil(() -> rows.getChildCount() > 2);
        snap(list, "list");
        snap(Robolectric.buildActivity(DrawActivity.class).setup().get(), "draw");
        snap(Robolectric.buildActivity(Jigsaw.class).setup().get(), "jigsaw");
    }

    static void snap(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the activity must already be set up and
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The result is ignored because mkdirs gives false when the folder already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
