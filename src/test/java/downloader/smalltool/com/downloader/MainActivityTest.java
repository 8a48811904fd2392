/*
 * Checks the browser home that MainActivity opens with: the search box and the home list are
 * visible with eight sites, and the list still holds eight after the activity is recreated.
 */
package downloader.smalltool.com.downloader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.downloader.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsBrowserWithTheEightDefaultSites() throws Exception {
        MainActivity activity = startMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_search).getVisibility());
        RecyclerView home = (RecyclerView) activity.findViewById(R.id.recyclerview_home);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals(8, home.getAdapter().getItemCount());
        // Rows exist only after layout, so layout(home) runs before the first site's name is read.
        layout(home);
        assertEquals("微博视频", ((TextView) home.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void recreatedActivityShowsTheSitesAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // recreate() replaces the activity with a new instance, and the list of that new instance
        // is checked.
        controller.recreate();
        settle();
        RecyclerView home = (RecyclerView) controller.get().findViewById(R.id.recyclerview_home);
        assertEquals(8, home.getAdapter().getItemCount());
    }
}
