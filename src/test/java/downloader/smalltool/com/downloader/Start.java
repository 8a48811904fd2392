package downloader.smalltool.com.downloader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.downloader.AppTestCase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the host. It serves the stand-ins of stubs/ on 127.0.0.1 with the
 * server setting pointed at them and the network on Wi-Fi (AppTestCase), launches MainActivity,
 * lets the start-up work run and saves a picture of the screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestCase {

    /**
     * NATIVE graphics mode makes draw produce real pixels. The picture is written to
     * target/screen.png relative to the working directory, and its path is printed.
     */
    @Test
    public void start() throws Exception {
        MainActivity activity = startMain();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File screen = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(screen);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println(screen.getAbsolutePath());
    }
}
