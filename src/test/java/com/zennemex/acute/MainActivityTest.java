/*
 * Checks how MainActivity starts. The package's launch intent makes it finish and hand over to
 * ActivationActivity. The skip_first_run extra keeps it on its tab screen with an
 * InitializingFragment first. Each test launches its own activity, so no screen carries over
 * between tests.
 */
package com.zennemex.acute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Unwraps Host.launch's result into the started Activity that the assertions inspect.
     */
    private Activity launch(Intent intent) throws Exception {
        return Host.launch(intent).get();
    }

    @Test
    public void launcherLeadsToActivationInTheFreeBuild() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = launch(launcher);

        // The activity is finishing and has a queued next activity, so MainActivity passed the
        // launch straight on instead of showing a screen.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void skipFirstRunShowsTabsWithInitializingFragment() throws Exception {
        Activity main = launch(new Intent(context, MainActivity.class).putExtra("skip_first_run", true));

        assertEquals("Bladeren", main.getTitle().toString());
        Fragment first = ((AppCompatActivity) main).getSupportFragmentManager().getFragments().get(0);
        assertTrue(first instanceof InitializingFragment);
    }
}
