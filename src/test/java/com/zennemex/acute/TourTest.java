/*
 * Opens TourActivity directly and walks its five-page pager. Each page must load a file that
 * exists under src/main/assets, and a view_page tracker hit must carry the page's 1-based number
 * as its label. Back then finishes the tour and logs a dismiss event.
 */
package com.zennemex.acute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** The tour's five pages from the assets, each logging its view, and Back logging the dismissal. */
public class TourTest extends AppTest {
    @Test
    public void fivePagesFromTheAssetsLogTheirViewsAndBackLogsTheDismissal() throws Exception {
        TourActivity tour = (TourActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), TourActivity.class)).get();
        ViewPager pager = tour.findViewById(R.id.fragment_pager);
        assertEquals(5, pager.getAdapter().getCount());

        for (int page = 0; page < 5; page++) {
            pager.setCurrentItem(page);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            String url = shadowOf((WebView) fragment.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
            // Stripping the android_asset URL prefix maps the loaded page to its source file,
            // resolved relative to the working directory.
            assertTrue(url, new File("src/main/assets", url.substring("file:///android_asset/".length())).isFile());
            String number = String.valueOf(page + 1);
            // Matching the number followed by a comma keeps page 1 from matching a label such as
            // 10.
            assertTrue(ShadowLog.getLogsForTag("Tracker").stream()
                    .anyMatch(item -> item.msg.contains("&ea=view_page") && item.msg.contains("&el=" + number + ",")));
        }

        tour.onBackPressed();
        assertTrue(tour.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(item -> item.msg.contains("&ea=dismiss")));
    }
}
