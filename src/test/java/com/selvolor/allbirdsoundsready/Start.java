/*
 * Launches the screen through Device and prints the action bar title, each attached row's texts
 * and the music controls' texts. It then draws the whole window into a bitmap and saves it as a
 * PNG under target. Native graphics mode is what makes the draw produce real pixels. The texts
 * helper walks the view tree depth first.
 */
package com.selvolor.allbirdsoundsready;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app from its launcher intent on the device helper, prints what the screen shows and
 * draws it to target/screen.png. Not a test: run it with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Audio250999 screen = new Device().launch();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // Only rows attached as children are printed, which can be fewer than the adapter's items.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Controls: " + texts(screen.findViewById(R.id.music_controls)));
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size. The target folder must exist for the
        // file to open.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/screen.png");
    }

    /** The visible texts and buttons under view, in layout order. */
    private static String texts(View view) {
        // A hidden view adds nothing, and neither does its subtree. A TextView, buttons included,
        // gives its text in square brackets and ends the walk there. A view with a content
        // description gives that in parentheses instead of its children. Any other group joins its
        // children's texts in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "[" + ((TextView)view).getText() + "] ";
        }
        if (view.getContentDescription() != null) {
            return "(" + view.getContentDescription() + ") ";
        }
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                s.append(texts(((ViewGroup)view).getChildAt(i)));
            }
        }
        return s.toString();
    }
}
