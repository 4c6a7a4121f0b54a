/*
 * A single test starts the app through AppTestBase and waits for the home menu. It prints each
 * menu entry numbered from 1 and saves the whole window as a PNG.
 */
package net.jalrenex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The start command (README): runs the app in its host, prints the home menu, draws the screen to target/home.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        startApp();
        GridView grid = menuGrid();
        for (int i = 0; i < grid.getCount(); i++) {
            // With a null convertView the adapter builds a fresh item view, so each label is read
            // without depending on the grid's own layout.
            View item = grid.getAdapter().getView(i, null, grid);
            System.out.println((i + 1) + ". " + ((TextView) item.findViewById(R.id.MenuItemText)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // Native graphics mode makes draw produce real pixels; the bitmap takes the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/home.png");
    }
}
